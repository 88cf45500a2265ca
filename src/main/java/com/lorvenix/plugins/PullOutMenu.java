package com.lorvenix.plugins;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.apache.cordova.CordovaWebView;

public class PullOutMenu {

	private Activity activity;
	private CordovaWebView rootWebView;

	/**
	 * Used as view ids so that findViewById can find views added earlier.
	 */
	private final int SIDE_MENU_TAG = 99999999;
	private final int GRAY_OVERLAY_TAG = 9999999;

	private View grayOverlayView;

	private WebView sideMenuWebView;

	private ViewGroup rootView;
	
	/**
	 * Kept so that getWebView can build the menu if the web view does not exist yet.
	 */
	private String backupMenu;

	public PullOutMenu(final Activity activity, final CordovaWebView rootWebView) {
		this.activity = activity;
		this.rootWebView = rootWebView;
	}

	public void setup(String html) {
		backupMenu = html;

		setupWeb(html);
	}

	public void drawGrey() {
		
		activity.runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {

				grayOverlayView = getRootView().findViewById(GRAY_OVERLAY_TAG);

				if (grayOverlayView == null) {

					grayOverlayView = new View(activity);

					grayOverlayView.setId(GRAY_OVERLAY_TAG);
					// Black at alpha 128, about half opaque.
					grayOverlayView.setBackgroundColor(Color.argb(128, 0, 0, 0));
				}

				// Set again even on a reused overlay, so tapping the overlay closes the menu.
				grayOverlayView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						hideSideMenu();

					}
				});
				
				DisplayMetrics displaymetrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				int height = Math.round(displaymetrics.heightPixels/displaymetrics.density);
				
				// Overlay width is 38% of the screen width in dp plus 10, starting 260 dp from the
				// left, where the 260 dp menu ends. E.g. 1080 px at density 3 gives round(136.8) =
				// 137, so the overlay is 147 dp wide. Math.round on a double returns a long, hence
				// the cast.
				int menuWidth = (int) Math.round(displaymetrics.widthPixels*0.38/displaymetrics.density);
				int marginLeft = 260;

				// Height is the screen height in dp less 56, with a matching 56 dp top margin so
				// the overlay lines up with the menu.
				FrameLayout.LayoutParams lay_wb = new FrameLayout.LayoutParams(getDP(menuWidth + 10), getDP(height-56), Gravity.TOP);
				lay_wb.setMargins(getDP(marginLeft), getDP(56), 0, 0);

				// Skips adding when the overlay found by id is already attached.
				if (grayOverlayView.getParent() == null) {
					activity.addContentView(grayOverlayView, lay_wb);
				}

			}
		});
	}

	public void removeGrey() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				getRootView().removeView(grayOverlayView);
				// Cleared so that the next drawGrey looks the overlay up again or creates a new
				// one.
				grayOverlayView = null;
			}
		});
	}
	
	public void hideBack() {
		
	}
	
	public void showBack() {

	}
	
	public void toogleSideMenu() {
		// not set up yet on the UI thread: not showing
		if (sideMenuWebView == null || getWebView().getVisibility() != View.VISIBLE) {
			showSideMenu();
		} else {
			hideSideMenu();
		}
		
	}

	public void showSideMenu() {
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				Utils.hideKeyboard(activity);
				getWebView().setVisibility(View.VISIBLE);
				drawGrey();

				// Raised above its sibling views in the root content view.
				getWebView().bringToFront();

				// event on webpage
				String js = "javascript:var e = document.createEvent('Events');" + "e.initEvent('myplugin.showSideMenu',true,true);" + "document.dispatchEvent(e);";

				rootWebView.loadUrl(js);
			}
		});
	}

	public void hideSideMenu() {
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				getWebView().setVisibility(View.GONE);

				// event on webpage
				String js = "javascript:var e = document.createEvent('Events');" + "e.initEvent('myplugin.hideSideMenu',true,true);" + "document.dispatchEvent(e);";

				rootWebView.loadUrl(js);
			}
		});

		// Called outside the posted runnable; removeGrey posts its own removal.
		removeGrey();
	}

	public void setupWeb(String ht) {
		// local file
		final LocalFile file = new LocalFile(activity, "menu.html");

		activity.runOnUiThread(new Runnable() {

			@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
			@Override
			public void run() {

				sideMenuWebView = getRootView().findViewById(SIDE_MENU_TAG);

				if (sideMenuWebView == null) {
					sideMenuWebView = new WebView(activity);
					sideMenuWebView.getSettings().setJavaScriptEnabled(true);
					sideMenuWebView.setWebViewClient(new CustomWebViewClient());
					sideMenuWebView.setVerticalScrollBarEnabled(false);
					sideMenuWebView.setId(SIDE_MENU_TAG);
				}

				// Writes the stored backupMenu text, so setup must have run for the menu to have
				// content.
				file.writefile(backupMenu);

				sideMenuWebView.loadUrl("file:///" + file.getPathFile());

				// Attaches the web view only if it is not already in the root view.
				if (getRootView().findViewById(SIDE_MENU_TAG) == null && sideMenuWebView != null) {

					getRootView().addView(sideMenuWebView);
				}

				DisplayMetrics displaymetrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				int height = Math.round(displaymetrics.heightPixels/displaymetrics.density);
				
				int menuWidth = 260;
				// The menu is 260 dp wide and as tall as the screen less 56 dp. The margin set
				// below changes this same params object, which is already assigned to the view.
				FrameLayout.LayoutParams lay_wb = new FrameLayout.LayoutParams(getDP(menuWidth), getDP(height - 56), Gravity.TOP);
				sideMenuWebView.setLayoutParams(lay_wb);

				activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				lay_wb.setMargins(0, getDP(56), 0, 0);
				
				// Starts hidden until showSideMenu makes it visible.
				sideMenuWebView.setVisibility(View.GONE);
			}

		});

	}

	private int getDP(int dpValue) {
		
		return (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, activity.getResources()
						.getDisplayMetrics());
	}

	private ViewGroup getRootView() {
		if (rootView == null) {
			// Cached after the first lookup of the activity's content frame.
			rootView = activity.findViewById(android.R.id.content);
		}

		return rootView;
	}

	private WebView getWebView() {
		
		if (sideMenuWebView == null) {
			setupWeb(backupMenu);
		}

		return sideMenuWebView;

	}

	@SuppressWarnings("unused")
	private void setWebView(WebView view) {
		sideMenuWebView = view;
	}

	private class CustomWebViewClient extends WebViewClient {

		public CustomWebViewClient() {

			super();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			super.shouldOverrideUrlLoading(view, url);

			if (url.startsWith("pulloutmenu")) {
				
				url = url.replace("pulloutmenu://", "javascript:");
				rootWebView.loadUrl(url);
				hideSideMenu();

				return true;
			}
			return false;
		}
	}

	/**
	 * Methods marked JavascriptInterface are called on a background thread, so loadMenu posts its
	 * work to the UI thread.
	 */
	public class WebAppInterface {

		@JavascriptInterface
		public void loadMenu(String menuElement) {

			final String testJS = menuElement;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// The string from the page runs as JavaScript in the root web view before the
					// menu is hidden.
					String js = "javascript: "+testJS;
					rootWebView.loadUrl(js);

					sideMenuWebView.setVisibility(View.GONE);

					hideSideMenu();

				}
			});
		}
	}
}
