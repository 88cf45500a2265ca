/*
 * Shows a fixed-size ad banner in a WebView laid over an activity's content view. The ad markup is
 * generated into a local ads.html file from an ad unit id and a partners value, which are saved in
 * default shared preferences along with the banner's x and y offsets. setupFile rewrites the file
 * only when either value changes, setupAd creates or reuses the WebView and loads the file, and
 * showAd attaches it to the content root at the stored or default position. All view work is
 * posted to the UI thread, and getWebView rebuilds the file and the view whenever the WebView
 * reference is null.
 */
package com.lorvenix.plugins;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;

public class AdsModel {
	/**
	 * Used by setupFile when a null ad unit id or partners value is passed.
	 */
	private static final String AD_UID = "AD_UNIT_ID_PLACEHOLDER";
	private static final String PARTNERS = "1234567890";
	/**
	 * Cached copies of the stored values; null means they have not yet been read from preferences.
	 */
	private String ad_uid = null;
	private String partners = null;
	/**
	 * Cached offsets in pixels; null means not yet read, and a stored -1 selects the default
	 * placement.
	 */
	private Integer posX = null;
	private Integer posY = null;
	// Variable TAG
	private final int ID_TAG = 1000;
	// Variable ADS
	private final int AD_WIDTH = 320;
	/**
	 * Banner size in dp; getDP converts it to pixels for the layout and for default positioning.
	 */
	private final int AD_HEIGHT = 50;
	// Variable PArent
	private Activity activity = null;
	/**
	 * Only its current width and height are read, to compute the default banner position.
	 */
	private View rootWebView = null;
	private WebView webView = null;
	private ViewGroup rootView = null;
	private SharedPreferences _preferences = null;

	// Constructor
	public AdsModel(Activity activity, View rootWebView) {
		this.activity = activity;
		this.rootWebView = rootWebView;
	}

	/**
	 * Metodos Publicos Para la administracion del Ads
	 */

	public void setupAd() {
		final LocalFile file = new LocalFile(this.activity, "ads.html");
		this.activity.runOnUiThread(new Runnable() {
			@SuppressLint("SetJavaScriptEnabled")
			@Override
			public void run() {
				// Reuses a WebView already attached under ID_TAG, so a repeated setup does not
				// create a second banner.
				webView = getRootView().findViewById(ID_TAG);
				if (webView == null) {
					webView = new WebView(activity);
					webView.getSettings().setJavaScriptEnabled(true);
					webView.setWebViewClient(new CustomWebViewClient(activity));
					webView.getSettings().setDatabaseEnabled(true);
					// Points WebView database storage at a databases folder beside the app's files
					// directory.
					String databasePath = activity.getApplicationContext()
							.getFilesDir().getParentFile().getPath()
							+ File.separator + "databases";
					webView.getSettings().setDomStorageEnabled(true);
					webView.getSettings().setDatabasePath(databasePath);
					// The id lets showAd and later setupAd calls find the view once it is in the
					// layout.
					webView.setId(ID_TAG);

				}
				// Loads the generated ads.html even for a reused view, so rewritten markup is
				// picked up.
				webView.loadUrl("file:///" + file.getPathFile());
				webView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Returning false leaves the touch unconsumed, so the WebView still
						// handles it normally.
						return false;
					}
				});
			}
		});
	}

	public void showAd() {
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebView wb = getWebView();
				// The view is added only when nothing with ID_TAG is attached yet; otherwise it is
				// just made visible again.
				if (getRootView().findViewById(ID_TAG) == null) {
					if (wb != null) {
						FrameLayout.LayoutParams lay_wb = new FrameLayout.LayoutParams(
								getDP(AD_WIDTH), getDP(AD_HEIGHT),
								Gravity.TOP) ;
						wb.setLayoutParams(lay_wb);
						// Margins go on the same params object already set on the view, giving
						// pixel offsets from the top-left of the content root.
						lay_wb.setMargins(getPosX(),getPosY(),0,0);
						getRootView().addView(wb);
					}
				}
				if (wb != null) {
					wb.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void hideAd() {
		this.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				getWebView().setVisibility(View.INVISIBLE);
			}
		});
	}

	public void refreshAd() {
		// If the stored values are already set, setupFile finds no change and leaves the file
		// alone; the reload still requests the markup again.
		this.setupFile(this.getadUID(), this.getPartners());
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getWebView().reload();
			}
		});
	}

	public void removeAd() {
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getRootView().removeView(getWebView());
				// Clearing the reference makes the next getWebView call rebuild both the file and
				// the view.
				setWebView(null);
			}
		});
	}

	private void refreshFileAd(String adUID, String partners) {
		// The current time in milliseconds fills every cb parameter, so each rewrite produces
		// distinct request URLs.
		String randomNumber = String.valueOf(System.currentTimeMillis());
		LocalFile file = new LocalFile(this.activity, "ads.html");
		// Placeholders are filled in order: adUID, partners, adUID, cb, partners, cb, adUID, cb,
		// partners. The doubled percent signs come out as literal percent signs in the CSS.
		String output = String
				.format("<style type=\"text/css\">html,body{width:100%%;height:100%%;margin:0px;padding:0px;}</style><script type=\"text/javascript\">if(!window.OX_ads){OX_ads=[];}OX_ads.push({\"auid\":\"%s\", \"vars\":{\"partners\":\"%s\"}});</script><script type=\"text/javascript\">document.write('<scr'+'ipt src=\"https://ox-d.ads.example/mw/1.0/jstag\"><\\/scr'+'ipt>');</script><noscript><iframe id=\"518912dae4d53\" name=\"518912dae4d53\" src=\"https://ox-d.ads.example/mw/1.0/afr?auid=%s&cb=%s&partners=%s\" frameborder=\"0\" scrolling=\"no\" width=\"320\" height=\"50\"><a href=\"https://ox-d.ads.example/mw/1.0/rc?cs=518912dae4d53&cb=%s\"> <img src=\"https://ox-d.ads.example/mw/1.0/ai?auid=%s&cs=518912dae4d53&cb=%s&partners=%s\" border=\"0\" alt=\"\"> </a></iframe></noscript>",
						adUID, partners, adUID, randomNumber, partners,
						randomNumber, adUID, randomNumber, partners);
		file.writefile(output);
	}

	/**
	 * Metodos Getter && Setter
	 */
	private ViewGroup getRootView() {
		if (rootView == null) {
			rootView = this.activity
					.findViewById(android.R.id.content);
		}
		return rootView;
	}

	private WebView getWebView() {
		// Inside a UI-thread runnable, runOnUiThread runs setupAd at once, so webView is set
		// before it is returned; from another thread the setup is only queued.
		if (webView == null) {
			this.setupFile(this.getadUID(), this.getPartners());
			this.setupAd();
		}
		return webView;
	}

	private void setWebView(WebView view) {
		webView = view;
	}

	public void setupFile(String adUID, String partners) {
		if (adUID == null) {
			adUID = AD_UID;
		}
		if (partners == null) {
			partners = PARTNERS;
		}
		// Example: on first run both stored values are null, so equals is false and the file is
		// written and both values saved; a repeat call with the same values does nothing.
		if (!adUID.equals(this.getadUID())
				|| !partners.equals(this.getPartners())) {
			this.refreshFileAd(adUID, partners);
			this.setPartners(partners);
			this.setadUID(adUID);
		}
	}

	private String getadUID() {
		if (this.ad_uid == null) {
			this.ad_uid = getPreferences().getString("ad_uid", null);
		}
		return this.ad_uid;
	}

	private void setadUID(String adUID) {
		this.ad_uid = adUID;
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString("ad_uid", adUID);
		// commit writes synchronously, so the value is stored before the call returns.
		editor.commit();
	}

	private String getPartners() {
		if (this.partners == null) {
			this.partners = getPreferences().getString("partners", null);
		}
		return this.partners;
	}

	private void setPartners(String partners) {
		this.partners = partners;
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString("partners", partners);
		editor.commit();
	}

	public int getPosX() {
		if (this.posX == null) {
			posX = getPreferences().getInt("pos_X", -1);
		}
		int position;
		// Example: a 1080 px wide root at density 3 gives (1080 - 960) / 2 = 60 px from the left.
		if (this.posX == -1) {
			// No stored position: center horizontally
			int width = rootWebView.getWidth();
			position = (width - getDP(AD_WIDTH)) / 2;
		} else {
			position = this.posX;
		}
		return position;
	}

	public void setPosX(Integer posX) {
		this.posX = posX;
		SharedPreferences.Editor editor = getPreferences().edit();
		// posX is unboxed here, so it must be non-null; storing -1 restores centering.
		editor.putInt("pos_X", posX);
		editor.commit();
	}

	public int getPosY() {
		if (this.posY == null) {
			this.posY = getPreferences().getInt("pos_Y", -1);
		}
		int position;
		if (this.posY == -1) {
			// No stored position: place at the bottom
			int height = rootWebView.getHeight();
			// Example: a 1920 px tall root at density 3 gives 1920 - 150 = 1770, so the banner's
			// bottom edge meets the root's bottom.
			position = height - getDP(AD_HEIGHT);
		} else {
			position = this.posY;
		}
		return position;
	}

	public void setPosY(Integer posY) {
		this.posY = posY;
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt("pos_Y", posY);
		editor.commit();
	}

	private SharedPreferences getPreferences() {
		if (_preferences == null) {
			_preferences = PreferenceManager
					.getDefaultSharedPreferences(activity);
		}
		return _preferences;
	}

	private int getDP(int dpValue) {
		// Converts dp to pixels by display density and truncates, e.g. 50 dp at density 2.625
		// gives 131.25, returned as 131.
		return (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dpValue, activity.getResources()
						.getDisplayMetrics());
	}

	/**
	 * Sends every URL the page navigates to out through an ACTION_VIEW intent; returning true
	 * keeps the WebView from loading it itself.
	 */
	private class CustomWebViewClient extends WebViewClient {
		private Activity activity = null;

		public CustomWebViewClient(Activity activity) {
			this.activity = activity;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(i);
			return true;
		}
	}
}
