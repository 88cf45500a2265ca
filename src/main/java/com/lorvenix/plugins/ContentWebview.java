/*
 * Shows pages in a second, native Android WebView stacked over the Cordova app's web view, and
 * reports what happens there to the Cordova page as DOM events run through javascript: URLs.
 * loadPage stores the ad list and calls loadWebViewUrl. That method throws away the previous
 * content view and then builds the container stack lazily in the activity's content root: a web
 * view layer, a context menu layer and a spinner layer. It then loads the URL and sets the
 * container's margins. CustomWebViewClient toggles the spinner, keeps the margins in step with
 * each URL and sends the load events, while backWebview walks back through history or tears the
 * view down. A small HTML menu in its own WebView is toggled by shareMenu, and most view changes
 * are posted through runOnUiThread.
 */
package com.lorvenix.plugins;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.gson.JsonArray;

import org.apache.cordova.CordovaWebView;

public class ContentWebview
{
	private final int WEB_RELATIVELAYOUT_ID=4100;
	/**
	 * Fixed view ids. The contextual menu id is how shareMenu, hideContextualMenu and
	 * setupContextualMenuWebview find the menu overlay inside the root view.
	 */
	private final int LAYOUT_CONTEXTUAL_MENU_ID=9100;
	private Activity activity;
	private CordovaWebView AppWebview;
	private WebView contentWebview;
	private ViewGroup rootView;
	private RelativeLayout spinnerRelativeLayout;
	private RelativeLayout contextMenuRelativeLayout;
	private RelativeLayout webviewRelativeLayout;
	private RelativeLayout contentWebRelativeLayout;
	private FrameLayout rlcontextualMenu;
	private WebView contextualMenuWebView;
	private View loadingSpinner;
	/**
	 * When true, resizeContentWebview reserves a 75 dp bottom margin. It is set when a URL
	 * contains any noAd entry and cleared for URLs containing exchange.
	 */
	private boolean adFlag=false;
	private String url = "";
	private String urlFroo = "";
	private String appCode = "";
	private boolean taxBar, askQuestionBar, askCategoryBar;
	static final int MIN_DISTANCE = 300;
	/**
	 * URL substrings that turn on the bottom margin. loadPage never leaves this null, so the loop
	 * in resizeContentWebview needs no null check.
	 */
	private JsonArray noAd= new JsonArray();

	private final DisplayMetrics displaymetrics;
	private final int screenWidth;
	private final int screenHeight;
	/**
	 * Width in dp of the contextual menu, the same as the 160px width in the menu's CSS.
	 */
	private static final int TOP_MENU_WIDTH=160;

	public ContentWebview(Activity activity, CordovaWebView webview)
	{
		this.activity = activity;
		AppWebview = webview;
		displaymetrics = new DisplayMetrics();
		this.activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Pixels are divided by density to get dp, e.g. 1080 px at density 3.0 gives 360 dp. The
		// values are read once here and are final, so later display changes are not reflected.
		screenWidth =Math.round(displaymetrics.widthPixels/displaymetrics.density);
		screenHeight=Math.round(displaymetrics.heightPixels/displaymetrics.density);
	}

	// load the WebView from the main thread.
	public void loadPage(String url, JsonArray noAd, String urlFroo, String appCode)
	{
		this.url = url;
		// A null list is replaced by an empty one.
		this.noAd = noAd != null ? noAd : new JsonArray();
		this.urlFroo = urlFroo;
		this.appCode = appCode;
		loadWebViewUrl(this.url);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void setupContentWebview()
	{
		// Builds the content view once, until removeWeb destroys it. It goes into the web view
		// layer, which reaches the screen only through getContentWebRelativeLayout.
		if (null==contentWebview)
		{
			contentWebview = new RxExternalWebView(activity,AppWebview);
			contentWebview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			contentWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			contentWebview.setWebViewClient(new CustomWebViewClient(activity));
			// Lets page scripts call WebAppInterface.saveFax as faxData.saveFax; the scripts
			// injected on form pages rely on this name.
			contentWebview.addJavascriptInterface(new WebAppInterface(), "faxData");
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			getWebviewRelativeLayout().addView(contentWebview, params);
			WebSettings webviewSettings = contentWebview.getSettings();
			webviewSettings.setJavaScriptEnabled(true);
			// Pages receive the default user agent with a fixed suffix appended.
			webviewSettings.setUserAgentString(contentWebview.getSettings().getUserAgentString()+"/friggapp/friggask");
		}
	}

	/**
	 * Returns the overlay already in the root view, found by its id, or builds a new full-screen
	 * one. The overlay is clickable, so a tap anywhere outside the menu closes the menu.
	 */
	public FrameLayout setupContextualMenuWebview()
	{
		FrameLayout flcontextualMenulocal=getRootView().findViewById(LAYOUT_CONTEXTUAL_MENU_ID);
		if(null==flcontextualMenulocal)
		{
			contextualMenuWebView = new WebView(activity);
			contextualMenuWebView.setWebViewClient(new ContextualMenuWebViewClient());
			contextualMenuWebView.setVerticalScrollBarEnabled(false);
			String htmlMenu="<html><head><title>Mobile Menu</title><style>"+
					".androidMenu "+
					"{"+
					"display: block;"+
					"position: absolute;"+
					"background-color: #0BB1AE;"+
					"top: 0px;"+
					"left:0px;"+
					"z-index: 1000;"+
					"text-align: left;"+
					"width: 160px;"+
					"}"+
					".androidMenu .androidShare {"+
					"display: block;"+
					"height: 40px;"+
					"text-align: left;"+
					"line-height: 40px;"+
					"font-size: 16px;"+
					"color: #FFFFFF;"+
					"border-top:1px solid white!important;"+
					"padding-left: 12px;"+
					"padding-right: 12px;"+
					"}"+
					"a {"+
					"text-decoration:none;"+
					"font-family: 'Helvetica Neue', Helvetica, Arial, sans-serif;"+
					"}"+
					"</style></head><body><div class='androidMenu' id='contentMenu'>"+
					"<a class='androidShare' href='menuAction://share' id='sharePage' name='sharePage'>Share</a>"+
					"<a class='androidShare'  href='menuAction://save' id='savePage' name='savePage'>Add to Favorites</a>"+
					"<a class='androidShare'  href='menuAction://settings' id='goToSettings' name='goToSettings'>Settings</a>"+
					"</div></body></html>";
			contextualMenuWebView.loadData(htmlMenu, "text/html", "UTF-8");
			FrameLayout.LayoutParams layout_webView = new FrameLayout.LayoutParams(getDP(TOP_MENU_WIDTH), getDP(126), Gravity.TOP);
			// Places the menu at the right edge, 56 dp down. On a 360 dp wide screen the left
			// margin is getDP(200). screenWidth is already in dp, so getDP turns it back into
			// pixels.
			layout_webView.setMargins(getDP(screenWidth-TOP_MENU_WIDTH),getDP(56),0, 0);
			contextualMenuWebView.setLayoutParams(layout_webView);
			flcontextualMenulocal = new FrameLayout(activity);
			flcontextualMenulocal.setId(LAYOUT_CONTEXTUAL_MENU_ID);
			flcontextualMenulocal.setClickable(true);
			flcontextualMenulocal.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					hideContextualMenu();
				}
			});
			FrameLayout.LayoutParams relativeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			flcontextualMenulocal.setLayoutParams(relativeParams);
			flcontextualMenulocal.addView(contextualMenuWebView);
		}
		return flcontextualMenulocal;
	}

	/**
	 * removeWeb posts its teardown before this method posts the load, so the old view is destroyed
	 * before getContentWebview builds a new one. With no connection only the alert is shown and
	 * nothing loads.
	 */
	public void loadWebViewUrl(final String urlLoad)
	{
		removeWeb();
		if (checkInternetConnection())
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					getContentWebview().loadUrl(urlLoad);
					resizeContentWebview(url);
					getContentWebRelativeLayout().setVisibility(View.VISIBLE);
				}
			});
		}else
		 {
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					networkAlert();
				}
			});
		 }
	}

	/**
	 * True only when an active network exists and reports both available and connected.
	 */
	public boolean checkInternetConnection()
	{
		ConnectivityManager con_manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (con_manager.getActiveNetworkInfo() != null && con_manager.getActiveNetworkInfo().isAvailable()
				&& con_manager.getActiveNetworkInfo().isConnected())
		{
			return true;
		}
		return false;
	}



	/**
	 * The dialog cannot be cancelled by back or outside taps; the OK button just dismisses it.
	 */
	private void networkAlert()
	{
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
				alertDialog.setTitle("Connectivity Error"); 
				alertDialog.setMessage("No network connection detected.  Please check the network connection and try again.");
				alertDialog.setCancelable(false);
				alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
				alertDialog.setNeutralButton("OK",
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int which)
							{
								
							}
						});
				alertDialog.show();
	}

	
	/**
	 * Destroys the content web view and hides the container, but keeps the container and its
	 * layers. getContentWebRelativeLayout can then reuse them, and the next getContentWebview call
	 * builds a fresh view.
	 */
	public void removeWeb()
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(null!=contextualMenuWebView)
				{
					getRootView().removeView(contextualMenuWebView);
					contextualMenuWebView=null;
				}
				if(null!=contentWebRelativeLayout)
				{
					if(null!=contentWebview)
					{
						webviewRelativeLayout.removeView(contentWebview);
						contentWebview.destroy();
						contentWebview=null;
					}
					contentWebRelativeLayout.setVisibility(View.GONE);
				}
			}
		});

	}

	/**
	 * Closes the menu, then goes back in content history if possible. Otherwise it tears the view
	 * down and sends myplugin.pageClose to the Cordova page with dismissed set to true.
	 */
	public void backWebview()
	{
		hideContextualMenu();
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (getContentWebview().canGoBack())
				{
					getContentWebview().goBack();
				} else
				{
					removeWeb();
					String js = "javascript:var e = document.createEvent('Events');"+
							"e.initEvent('myplugin.pageClose',true,true);"+
							"e.dismissed=%s;"+
							"document.dispatchEvent(e);";
					js = String.format(js, "true");
					// Loading a javascript: URL in the Cordova view runs the script in its current
					// page, which dispatches the event there.
					AppWebview.loadUrl(js);
				}
			}
		});
	}

	/**
	 * Caches the activity's content root, which every overlay is added to and removed from.
	 */
	private ViewGroup getRootView()
	{
		if(null==rootView)
		{
			 rootView = activity.findViewById(android.R.id.content);
			return rootView;
		}
		return rootView;
	}
	
	private WebView getContentWebview()
	{
		if (null == contentWebview)
		{
			setupContentWebview();
		}
		return contentWebview;
	}
	
	/**
	 * Returns the menu overlay, using setupContextualMenuWebview to find or build it when the
	 * field is unset.
	 */
	private View getContextualMenu()
	{
		FrameLayout view = rlcontextualMenu;
		if(null==rlcontextualMenu)
		{
			view=setupContextualMenuWebview();
		}
		return view;
	}
	
	/**
	 * Converts dp to pixels with the display density and truncates the result, e.g. 56 dp at
	 * density 2.75 gives 154 px.
	 */
	private int getDP(int dpValue)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dpValue, activity.getResources().getDisplayMetrics());
		
	}
	
	/**
	 * Top margin is 56 dp, plus 30 dp on URLs containing field_conditions. Bottom margin is 75 dp
	 * when adFlag is set. If a URL has no exchange and matches no noAd entry, adFlag keeps its
	 * previous value. Example: a field_conditions URL matching a noAd entry gets top 86 dp and
	 * bottom 75 dp.
	 */
	public void resizeContentWebview(String url)
	{
		taxBar=url.contains("field_conditions");
		askQuestionBar=url.contains("askrx");
		if (!url.contains("exchange"))
		{
			for (int i = 0; i < noAd.size(); i++)
			{
				if (url.contains(noAd.get(i).getAsString()))
				{
					adFlag = true;
					break;
				}
			}

		} else
		{
			adFlag = false;
		}
		int topMargin = 56;
		topMargin=topMargin+(taxBar ? 30 : 0);
		int botMargin = (adFlag ? 75 : 0 );
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(0, getDP(topMargin), 0, getDP(botMargin));
		
		getContentWebRelativeLayout().setLayoutParams(params);
	}

	/**
	 * Adds the overlay on the UI thread, so it draws above the content container already in the
	 * root.
	 */
	private void showContextualMenu()
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				getRootView().addView(getContextualMenu());
			}
		});
	}

	private void hideContextualMenu()
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				getRootView().removeView(getRootView().findViewById(LAYOUT_CONTEXTUAL_MENU_ID));
			}
		});
	}

	/**
	 * Toggles the menu: the overlay's presence in the root, looked up by id, decides whether to
	 * show or hide it.
	 */
	public void shareMenu()
	{
		if(null==getRootView().findViewById(LAYOUT_CONTEXTUAL_MENU_ID))
		{
			showContextualMenu();
		}else
		{
			hideContextualMenu();
		}
	}
	
	/**
	 * Created once. The web view, context menu and spinner layers are added in that order, so the
	 * spinner draws on top. It starts GONE and is attached to the root here; loadWebViewUrl later
	 * makes it visible.
	 */
	private RelativeLayout getContentWebRelativeLayout()
	{
		if(null==contentWebRelativeLayout)
		{
			
			contentWebRelativeLayout=new RelativeLayout(activity);
			contentWebRelativeLayout.setId(WEB_RELATIVELAYOUT_ID);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			contentWebRelativeLayout.addView(getWebviewRelativeLayout(),params);
			contentWebRelativeLayout.addView(getContextMenuRelativeLayout(),params);
			contentWebRelativeLayout.addView(getSpinnerRelativeLayout(),params);
			contentWebRelativeLayout.setVisibility(View.GONE);
			getRootView().addView(contentWebRelativeLayout);
		}
		return contentWebRelativeLayout;
	}
	
	private RelativeLayout getWebviewRelativeLayout()
	{
		if(null==webviewRelativeLayout)
		{
			webviewRelativeLayout=new RelativeLayout(activity);
		}
		return webviewRelativeLayout;
	}
	
	private RelativeLayout getContextMenuRelativeLayout()
	{
		if(null==contextMenuRelativeLayout)
		{
			contextMenuRelativeLayout=new RelativeLayout(activity);
		}
		return contextMenuRelativeLayout;
	}
	
	private RelativeLayout getSpinnerRelativeLayout()
	{
		if(null==spinnerRelativeLayout)
		{
			spinnerRelativeLayout=new RelativeLayout(activity);
		}
		return spinnerRelativeLayout;
	}
	
	/**
	 * On first use, puts a tinted full-size overlay with a centred, indeterminate large progress
	 * bar into the spinner layer. onPageStarted and onPageFinished toggle its visibility.
	 */
	private View getLoadingSpinner()
	{
		if(null==loadingSpinner)
		{

			RelativeLayout spinnerLayout = new RelativeLayout(activity);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			spinnerLayout.setBackgroundColor(0xB2FFFFFF);
			ProgressBar spiner = new ProgressBar(activity, null,android.R.attr.progressBarStyleLarge);
			spiner.setIndeterminate(true);
			RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			spinnerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			spinnerLayout.addView(spiner, spinnerParams);
			getSpinnerRelativeLayout().addView(spinnerLayout, params);
			loadingSpinner=spinnerLayout;
		}
		return loadingSpinner;
	}
	
	/**
	 * Turns every menu link into a myplugin.pageMenuAction event on the Cordova page and closes
	 * the menu. Returning true keeps the menu view from loading the link.
	 */
	private class ContextualMenuWebViewClient extends WebViewClient
	{	

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{			
			String action=url.substring(url.indexOf("//")+2);
			String js = "javascript:var e = document.createEvent('Events');"+
					"e.initEvent('myplugin.pageMenuAction',true,true); "+
					"e.action='%s'; "+
					"document.dispatchEvent(e);";
			js = String.format(js,action);
			AppWebview.loadUrl(js);
			hideContextualMenu();
			return true;
		}
	}
	
	private class CustomWebViewClient extends WebViewClient
	{
		private Activity activity;

		public CustomWebViewClient(Activity activity)
		{
			this.activity = activity;
		}

		/**
		 * With a connection, a link whose host is null or outside the allowed domains opens in
		 * another app and is consumed. Allowed hosts return false and load here. Without a
		 * connection the alert is shown and navigation is cancelled. Any exception, such as no app
		 * handling the intent, returns false so the view loads the URL itself.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{	
			try
			{
				if(checkInternetConnection())
				{
					// links outside the site are handed to the external browser
					boolean handled =false;
					String host = Uri.parse(url).getHost();
					// matches() must cover the whole host, and the optional prefix must end in a
					// dot. So sub.<domain>.com passes, but x<domain>.com and
					// <domain>.com.other.org do not.
					if(host == null || !host.matches("(.*\\.)?(lorvenix|dailyrx)\\.com"))
					{
						handled =true;
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						activity.startActivity(i);
					}
					return handled;
				}else
				{
					networkAlert();
					return true;
				}
			} catch(Exception e)
			{
				return false;
			}
		}

		@Override
		public void onPageStarted(WebView view, final String url, Bitmap favIcon)
		{
			// Runs on each navigation, so margins and the spinner follow redirects and in-page
			// links, not just loadPage.
			resizeContentWebview(url);
			hideContextualMenu();
			getLoadingSpinner().setVisibility(View.VISIBLE);
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					String js = "javascript: var e = document.createEvent('Events');"+
							"e.initEvent('myplugin.contentwebview_shouldStartLoadWithRequest',true,true);"+
							"e.url='%s';"+
							"document.dispatchEvent(e);";
					// Backslashes are doubled before quotes are escaped, so the URL stays inside
					// one single-quoted JS string. The reverse order would double the backslashes
					// added for the quotes.
					js = String.format(js, url.replace("\\", "\\\\").replace("'", "\\'"));
					AppWebview.loadUrl(js);
				}
			});

		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Hides the spinner, then reports the page to the Cordova view.
			super.onPageFinished(view, url);
			getLoadingSpinner().setVisibility(View.GONE);
			final String loadFinishedURl = url.replace("\\", "\\\\").replace("'", "\\'");
			final String title;
			StringBuilder titleBuilder = new StringBuilder();
			try{
			// The page name is the title text before the first |. For example, 'Dosing | Site'
			// gives 'Dosing '. With a null title or no | (indexOf -1), the call throws and the
			// name stays empty.
			titleBuilder =  new StringBuilder(view.getTitle().substring(0, view.getTitle().indexOf("|")));
			}
			catch(Exception e){
				
			}
	
			// Escapes the title for the single-quoted pageName string in the pageLoaded script.
			title = titleBuilder.toString().replace("\\", "\\\\").replace("'", "\\'").replace("?", "\\?").replace("\"", "\\\"");
			
			if (url.contains("caas.lorvenix.com"))
			{
				// Pads the page's wrapper element by 13px. The trailing void 0 keeps the
				// javascript: URL from replacing the page with the script's result.
				String js = "javascript: document.getElementById(\"wrapper\").style.padding=\"13px\"; void 0";
				getContentWebview().loadUrl(js);
			}
			
			if(url.contains("form/"))
			{
				// On form pages, 500 ms after the page finishes, the script uses the page's $
				// function to write the device ANDROID_ID into the deviceUuid field. It also makes
				// the prescriptionSubmitted through prescriptionSubmitted4 events pass each
				// event's dataObj, as JSON, to saveFax.
				final String android_id = Settings.Secure.getString(getRootView().getContext().getContentResolver(),Settings.Secure.ANDROID_ID); 

				new Handler().postDelayed(new Runnable() {

					@Override
					public void run()
					{
						String	js = "javascript: $('#deviceUuid').attr('value','"+android_id+"');"+
								"window.addEventListener('prescriptionSubmitted', function(e){"+
								"faxData.saveFax(JSON.stringify(e.dataObj));"+
								"});" +
								"window.addEventListener('prescriptionSubmitted1', function(e){"+
								"faxData.saveFax(JSON.stringify(e.dataObj));"+
								"});" +
								"window.addEventListener('prescriptionSubmitted2', function(e){"+
								"faxData.saveFax(JSON.stringify(e.dataObj));"+
								"});" +
								"window.addEventListener('prescriptionSubmitted3', function(e){"+
								"faxData.saveFax(JSON.stringify(e.dataObj));"+
								"});" +
								"window.addEventListener('prescriptionSubmitted4', function(e){"+
								"faxData.saveFax(JSON.stringify(e.dataObj));"+
								"});";
						getContentWebview().loadUrl(js);
							
					}
				}, 500);
			}
				
			// Sends myplugin.pageLoaded with the escaped URL and page name, then gives focus back
			// to the Cordova view.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					String js = "javascript:var e = document.createEvent('Events'); e.initEvent('myplugin.pageLoaded',true,true); e.pageUrl='%s'; e.pageName='%s'; document.dispatchEvent(e);";
					js = String.format(js, loadFinishedURl, title);
					AppWebview.loadUrl(js);
				}
			});
			AppWebview.getView().requestFocus();
		}
	}	
	

	public class WebAppInterface {
	    @JavascriptInterface
	    public void saveFax(String faxData) {
	    	Log.d("plugin","SaveFax called within Android");

	    	// escaped so the page's data stays inside the JS string literal
	    	final String escapedFaxData = faxData == null ? null : faxData.replace("\\", "\\\\").replace("'", "\\'");
	    	// Bridge calls arrive off the UI thread, so the Cordova view is touched only inside a
	    	// posted runnable. A null argument ends up as the text null in faxId.
	    	activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Log.d("plugin","event runnable triggered");
					String js = "javascript:var ev = document.createEvent('Events');"+
							"ev.initEvent('faxTransaction',true,true);"+
							"ev.faxId = '"+escapedFaxData+"';"+
							"document.dispatchEvent(ev);";
							AppWebview.loadUrl(js);
				}
			});

	    }
	}
}
