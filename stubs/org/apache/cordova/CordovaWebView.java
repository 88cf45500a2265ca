// Stand-in for Apache Cordova's CordovaWebView (the framework can't run here, see README):
// the app's web view, a WebView as in Cordova 3, with only the members this project calls.
package org.apache.cordova;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

public class CordovaWebView extends WebView
{
	public CordovaWebView(Context context)
	{
		super(context);
	}

	public View getView()
	{
		return this;
	}
}
