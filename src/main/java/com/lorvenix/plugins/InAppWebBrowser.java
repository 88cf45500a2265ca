/*
 * A dialog that shows one page in its own web view over a chosen region of the activity. Callers
 * set title, URL, position and size with setup and the app's web view with setWebview before show.
 * show then builds the page and places the window on the UI thread, and onStop hands focus back to
 * the app's web view.
 */
package com.lorvenix.plugins;

import android.app.Activity;
import android.app.Dialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class InAppWebBrowser extends Dialog
{
	private Activity activity;
	private WebView appWebView;
	private String title;
	private String url;
	private int posX, posY, width, height;

	public InAppWebBrowser(Activity activity)
	{
		super(activity);
		this.activity = activity;
	}

	public void setup(String title, String url, int posX, int posY, int width, int height)
	{
		this.title = title;
		this.url = url;
		this.posX = posX;
		this.posY = posY;
		this.width = width;
		this.height = height;
	}

	public void setWebview(WebView webView)
	{
		appWebView = webView;
	}

	@Override
	public void show()
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				WebView browser = new WebView(activity);
				// A plain WebViewClient keeps links the page follows loading inside this web view.
				browser.setWebViewClient(new WebViewClient());
				browser.loadUrl(url);
				setContentView(browser);
				setTitle(title);

				/*** placed over the app's web view at posX,posY with size width x height ***/
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				// With top-left gravity, x and y count from the window's top-left corner.
				lp.gravity = Gravity.TOP | Gravity.LEFT;
				lp.x = getDP(posX);
				lp.y = getDP(posY);
				lp.width = getDP(width);
				lp.height = getDP(height);
				getWindow().setAttributes(lp);

				// Calls Dialog's show; a bare show() would re-enter this override.
				InAppWebBrowser.super.show();
			}
		});
	}

	// left with the back key: the app's web view takes the focus again
	@Override
	protected void onStop()
	{
		super.onStop();
		appWebView.requestFocus();
	}

	private int getDP(int dpValue)
	{
		// At density 2, for example, 40 dp gives 80 pixels; the cast drops any fraction.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, activity.getResources().getDisplayMetrics());
	}
}
