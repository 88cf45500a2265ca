// Stand-in for the local-notification plugin's LocalNotification (that plugin is served nowhere, see README):
// the Cordova plugin that sends notification events to the app's page.
package de.garderel.cordova.plugin.localnotification;

import de.garderel.cordova.plugin.notification.Notification;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

public class LocalNotification extends CordovaPlugin
{
	// true until the host starts the app's page and its plugins
	public static Boolean isInBackground = true;

	private static CordovaWebView appView;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView)
	{
		super.initialize(cordova, webView);
		appView = webView;
		isInBackground = false;
	}

	public static void fireEvent(String event, Notification notification)
	{
		fireEvent(event, notification, "");
	}

	public static void fireEvent(String event, Notification notification, String data)
	{
		if (appView != null)
		{
			appView.loadUrl("javascript:cordova.plugins.notification.local.core.fireEvent('" + event + "',"
					+ notification.getOptions().getId() + "," + JSONObject.quote(data) + ")");
		}
	}
}
