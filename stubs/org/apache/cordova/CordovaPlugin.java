// Stand-in for Apache Cordova's CordovaPlugin (the framework can't run here, see README):
// the base of the app's plugins, with only the members this project calls.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin
{
	public CordovaInterface cordova;
	public CordovaWebView webView;

	public void initialize(CordovaInterface cordova, CordovaWebView webView)
	{
		this.cordova = cordova;
		this.webView = webView;
	}

	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
	{
		return false;
	}
}
