/*
 * A WebView that passes back-key releases to the Cordova app view while that view has history, and
 * otherwise handles keys as a normal WebView.
 */
package com.lorvenix.plugins;

import android.app.Activity;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.apache.cordova.CordovaWebView;

public class RxExternalWebView extends WebView {
	
	private CordovaWebView appView;

   public RxExternalWebView(Activity activity, CordovaWebView appView) {
        super(activity);
        this.appView = appView;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && appView.canGoBack()) {
        	// The event goes to the app view's underlying Android view, so the back navigation
        	// happens there; returning true keeps this WebView from also handling the key.
        	appView.getView().dispatchKeyEvent(event);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

}
