// Stand-in for Apache Cordova's CallbackContext (the framework can't run here, see README):
// hands a call's result to the page that made it, through the app's web view.
package org.apache.cordova;

import org.json.JSONObject;

public class CallbackContext
{
	private final String callbackId;
	private final CordovaWebView webView;

	public CallbackContext(String callbackId, CordovaWebView webView)
	{
		this.callbackId = callbackId;
		this.webView = webView;
	}

	public void success()
	{
		sendResult("");
	}

	public void success(JSONObject message)
	{
		sendResult(message.toString());
	}

	public void success(String message)
	{
		sendResult(JSONObject.quote(message));
	}

	private void sendResult(String message)
	{
		webView.loadUrl("javascript:cordova.callbackFromNative('" + callbackId + "',true,1,[" + message + "],false);");
	}
}
