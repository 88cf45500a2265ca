/*
 * Cordova plugin that receives named actions from the web page and hands each one to a native
 * helper: a pull-out menu, a content web view, ads, sharing, an in-app browser or one of three
 * pop-up dialogs. execute() matches the action name, reads its arguments by position and calls a
 * private or public method. Those methods get their helpers from lazy getters, so each helper is
 * built once per plugin instance and then reused. Only the ads helper is dropped again, by
 * removeAd. Work that touches views is posted to the UI thread. The dialog actions return their
 * result later, through a broadcast receiver or the dialog itself, that holds the callback of the
 * call that opened it.
 */
package com.lorvenix.plugins;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LorveNix extends CordovaPlugin
{
	public static final String TAG = "LorveNix";

	/**
	 * Built on first use by getWebContainerModel and then kept; closeWebView calls removeWeb but
	 * keeps this instance for later loads.
	 */
	private ContentWebview _webContainerModel;

	private PullOutMenu _sideModel;
	private SurveyShare _surveyShare;
	/**
	 * The only helper reset to null (in removeAd), so the next ad action after a removal builds a
	 * new AdsModel.
	 */
	private AdsModel _adsModel;
	private InAppWebBrowser _inAppWebBrowser;

	private static final String ACTION_SETUP_AD = "setupAd";
	private static final String ACTION_SHOW_AD = "showAd";
	private static final String ACTION_HIDE_AD = "hideAd";
	private static final String ACTION_REFRESH_AD = "refreshAd";
	private static final String ACTION_REMOVE_AD = "removeAd";
	private static final String ACTION_LOAD_WEBVIEW = "loadPage";
	private static final String ACTION_LOAD_WEBVIEWURL = "loadWebViewUrl";
	private static final String ACTION_BACK_WEBVIEW = "backWebview";
	private static final String ACTION_CLOSE_WEBVIEW = "closeWebview";
	private static final String ACTION_SHARE_MENU = "menuWebview";
	private static final String ACTION_START_WORK = "startWork";
	private static final String ACTION_STOP_WORK = "stopWork";
	private static final String ACTION_SHARE = "share";
	private static final String ACTION_SETUP_SIDE_MENU = "setupSideMenu";
	private static final String ACTION_TOOGLE_SIDE_MENU = "toogleSideMenu";
	private static final String ACTION_SAVE_TO_CLOUD = "saveToCloud";
	private static final String ACTION_SHOW_IN_APP_WEBVIEW = "showInAppWebView";
	private static final String ACTION_SHOW_SIDE_MENU = "showSideMenu";
	private static final String ACTION_HIDE_SIDE_MENU = "hideSideMenu";
	private static final String ACTION_QUIT_APP = "quitApp";
	private static final String ACTION_SHOW_CONDITIONS_VIEW = "showConditionsView";
	private static final String ACTION_SHOW_TANDC_VIEW = "showTandCView";
	private static final String ACTION_SHOW_LOCATIONS_VIEW = "showLocationsView";

	/****************** share *************************/
	private static final int SHARING_ID = 1000;

	/**
	 * Replaced on every execute() call; startWork and stopWork reply through it, so they answer
	 * the most recent call.
	 */
	public CallbackContext callbackContext;

	// Condition Dialog
	private static final int DIALOG_ID = 12000;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView)
	{
		super.initialize(cordova, webView);
		// Applies the Holo Light theme to the host activity once, when Cordova creates the plugin.
		cordova.getActivity().setTheme(android.R.style.Theme_Holo_Light);
	}

	/**
	 * Arguments are read by position; getString and getInt throw JSONException when an index is
	 * missing or the wrong type, and that exception goes back to Cordova. Unknown actions return
	 * false; every matched action returns true, even when its result is sent later or not by this
	 * class.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
	{
		this.callbackContext = callbackContext;

		if (ACTION_START_WORK.equals(action))
		{
			startWork(args.getString(0));
		}
		else if (ACTION_STOP_WORK.equals(action))
		{
			stopWork();
		}
		else if (ACTION_SHARE.equals(action))
		{
			share(args.getString(0));
		}
		else if (ACTION_SETUP_SIDE_MENU.equals(action))
		{
			setupSideMenu(args.getString(0));
		}
		else if (ACTION_TOOGLE_SIDE_MENU.equals(action))
		{
			toogleSideMenu();
		}
		else if (ACTION_SHOW_SIDE_MENU.equals(action))
		{
			showSideMenu();
		}
		else if (ACTION_HIDE_SIDE_MENU.equals(action))
		{
			hideSideMenu();
		}
		else if (ACTION_LOAD_WEBVIEW.equals(action))
		{
			loadPage(args.getString(0));
		}
		else if (ACTION_LOAD_WEBVIEWURL.equals(action))
		{
			loadWebViewUrl(args.getString(0));
		}
		else if (ACTION_BACK_WEBVIEW.equals(action))
		{
			backWebView();
		}
		else if (ACTION_CLOSE_WEBVIEW.equals(action))
		{
			closeWebView();
		}
		else if (ACTION_SHARE_MENU.equals(action))
		{
			shareMenu();
		}
		else if (ACTION_SAVE_TO_CLOUD.equals(action))
		{
			saveToCloud(args.getString(0));
			Log.d(TAG, "saveToCloud");
		}
		else if (ACTION_SETUP_AD.equals(action))
		{
			// Expected argument order: uid, partners, x position, y position.
			String uid = args.getString(0);
			String partners = args.getString(1);
			int posX = args.getInt(2);
			int posY = args.getInt(3);

			setupAd(uid, partners, posX, posY);
		}
		else if (ACTION_SHOW_AD.equals(action))
		{
			showAd();
		}
		else if (ACTION_HIDE_AD.equals(action))
		{
			hideAd();
		}
		else if (ACTION_REFRESH_AD.equals(action))
		{
			refreshAd();
		}
		else if (ACTION_REMOVE_AD.equals(action))
		{
			removeAd();
		}
		else if (ACTION_SHOW_IN_APP_WEBVIEW.equals(action))
		{
			// Six positional arguments: title, url, x, y, width, height.
			String title = args.getString(0);
			String url = args.getString(1);
			int posX = args.getInt(2);
			int posY = args.getInt(3);
			int width = args.getInt(4);
			int height = args.getInt(5);

			showInAppWebView(title, url, posX, posY, width, height);
		}
		else if (ACTION_QUIT_APP.equals(action))
		{
			quitApp();
		}
		else if (ACTION_SHOW_CONDITIONS_VIEW.equals(action))
		{
			String json = args.getString(0);

			// The call's own callbackContext is passed on, so the dialog's result reaches this
			// call and not a later one.
			showConditionsView(json, callbackContext);
		}
		else if (ACTION_SHOW_LOCATIONS_VIEW.equals(action))
		{
			String json = args.getString(0);

			showLocationsView(json, callbackContext);
		}
		else if (ACTION_SHOW_TANDC_VIEW.equals(action))
		{
			String json = args.getString(0);

			showTandCView(json, callbackContext);
		}
		else
		{
			return false;
		}

		return true;
	}

	/********************** life cycle ***********************/

	private void startWork(String data) throws JSONException
	{
		Log.d(TAG, "startWork");

		JSONObject result = new JSONObject();
		// Example: "abc" gives {"dateStr":"ABC"}; Locale.US keeps the case mapping the same on
		// devices set to other languages.
		result.put("dateStr", data.toUpperCase(Locale.US));
		callbackContext.success(result);
	}

	private void stopWork()
	{
		Log.d(TAG, "stopWork");

		callbackContext.success();
	}

	/********************* share ****************************/
	private void share(String json)
	{
		ArticleInternal article = null;
		try
		{
			Gson gson = new Gson();
			// Maps the JSON fields subject, emailCopy and content onto an ArticleInternal; a parse
			// failure is only printed.
			article = gson.fromJson(json, ArticleInternal.class);
		}
		catch (Exception e)
		{
			System.err.println("Failed to create JSON");
			System.err.println(e.toString());
		}

		String subject = article.subject;
		String copy = article.emailCopy;
		String link = article.content;

		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/html");
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		// Body is the copy, a blank line, then the link, e.g. copy "Read" and link "x" give
		// "Read\n\nx".
		i.putExtra(Intent.EXTRA_TEXT, copy + "\n\n" + link);

		// Opens the system chooser; the result returns to this plugin with request code
		// SHARING_ID, the same code SurveyShare is built with.
		cordova.startActivityForResult(this, Intent.createChooser(i, "Share using"), SHARING_ID);
	}

	public void saveToCloud(String json)
	{
		ArticleInternal article = null;
		try
		{
			Gson gson = new Gson();
			article = gson.fromJson(json, ArticleInternal.class);
		}
		catch (Exception e)
		{
			System.err.println("Failed to create JSON");
			System.err.println(e.toString());
		}

		// The article's action field picks the route: "cloud" saves, "email" sends by mail, and
		// any other value does nothing.
		if (article.action.equals("cloud"))
		{
			System.err.println("Sending to cloud");
			getSurveyShare().cloudSave(article);
		}
		else if (article.action.equals("email"))
		{
			getSurveyShare().sendViaEmail(article);
		}
	}

	/*************************** Pull-out menu ***********************/
	private void setupSideMenu(String data) throws JSONException
	{
		Log.d(TAG, "setupSideMenu");

		// The argument must be a JSON object with an "html" key; a missing key throws
		// JSONException back through execute().
		JSONObject jsonObj = new JSONObject(data);
		String html = jsonObj.getString("html");

		getSideMenuModel().setup(html);
	}

	private void toogleSideMenu()
	{
		Log.d(TAG, "toogleSideMenu");

		getSideMenuModel().toogleSideMenu();
	}

	private void showSideMenu()
	{
		getSideMenuModel().showSideMenu();
	}

	private void hideSideMenu()
	{
		getSideMenuModel().hideSideMenu();
	}

	/*********************** web view ***************************/
	private void loadPage(String dataString)
	{
		JsonParser parser = new JsonParser();
		JsonElement data = parser.parse(dataString);
		// Only "url" is required; urlFroo and appCode default to empty strings and adPages to
		// null. Example: {"url":"a"} leads to loadPage("a", null, "", "").
		String url = data.getAsJsonObject().get("url").getAsString();

		String urlFroo = "";
		if (data.getAsJsonObject().get("urlFroo") != null)
			urlFroo = data.getAsJsonObject().get("urlFroo").getAsString();

		String appCode = "";
		if (data.getAsJsonObject().get("appCode") != null)
			appCode = data.getAsJsonObject().get("appCode").getAsString();

		JsonArray array = null;
		if (data.getAsJsonObject().get("adPages") != null)
			array = data.getAsJsonObject().get("adPages").getAsJsonArray();

		getWebContainerModel().loadPage(url, array, urlFroo, appCode);
	}

	private void loadWebViewUrl(String url)
	{
		getWebContainerModel().loadWebViewUrl(url);
	}

	private void backWebView()
	{
		getWebContainerModel().backWebview();
	}

	private void closeWebView()
	{
		getWebContainerModel().removeWeb();
	}

	private void shareMenu()
	{
		getWebContainerModel().shareMenu();
	}

	/************************** ads ************************/
	private void setupAd(String uid, String partners, int posX, int posY)
	{
		AdsModel adsModel = getAdsModel();
		adsModel.setupFile(uid, partners);
		adsModel.setPosX(posX);
		adsModel.setPosY(posY);
		// setupAd runs only after the file and the position are set on the model.
		adsModel.setupAd();
	}

	public void showAd()
	{
		getAdsModel().showAd();
	}

	public void hideAd()
	{
		getAdsModel().hideAd();
	}

	public void refreshAd()
	{
		getAdsModel().refreshAd();
	}

	public void removeAd()
	{
		getAdsModel().removeAd();
		// Dropping the reference makes getAdsModel create a fresh model on the next ad action.
		setAdsModel(null);
	}

	/****************************** in app webview ***********************************/
	public void showInAppWebView(final String title, final String url, final int posX, final int posY, final int width, final int height)
	{
		// Android views may only be changed on the UI thread, and Cordova does not call execute()
		// on that thread, so the work is posted there.
		cordova.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				InAppWebBrowser iwb = getInAppWebBrowser();
				iwb.setup(title, url, posX, posY, width, height);
				// The Cordova web view is passed on each show, since the browser is built with
				// only the activity.
				iwb.setWebview(webView);
				iwb.show();
			}
		});
	}

	/******************************** Conditions View ***************************************/
	public void showConditionsView(String json, final CallbackContext callbackContext) throws JSONException
	{
		// Parsed on the calling thread before posting, so malformed JSON throws from execute()
		// instead of failing inside the runnable.
		final JSONObject condition = new JSONObject(json);

		cordova.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				ViewGroup vg = cordova.getActivity().findViewById(android.R.id.content);
				if (vg.findViewById(DIALOG_ID) == null)
				{
					try
					{
						ConditionsPopUpDialog dialog = new ConditionsPopUpDialog(cordova.getActivity(), condition);

						dialog.show();

						/*** Listening the condition close broadcast***/
						DialogConditionReceiver conditionReceiver = new DialogConditionReceiver(callbackContext);

						// Registered after the dialog is shown; RECEIVER_NOT_EXPORTED means only
						// broadcasts sent from inside this app reach it.
						IntentFilter intentFilter = new IntentFilter("com.lorvenix.pluginis.broadcast.conditionslistening");

						dialog.getContext().registerReceiver(conditionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
					}
					catch (JSONException e)
					{
						// If the dialog cannot be built from the JSON, the trace is printed and
						// the call gets no result.
						e.printStackTrace();
					}
				}
			}
		});
	}

	/******************************** Locations Preferences View ***************************************/
	public void showLocationsView(String json, final CallbackContext callbackContext) throws JSONException
	{
		final JSONObject condition = new JSONObject(json);

		cordova.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				ViewGroup vg = cordova.getActivity().findViewById(android.R.id.content);
				if (vg.findViewById(DIALOG_ID) == null)
				{
					try
					{
						LocationsPopUpDialog dialog = new LocationsPopUpDialog(cordova.getActivity(), condition);

						dialog.show();

						/*** Listening the condition close broadcast***/
						DialogConditionReceiver conditionReceiver = new DialogConditionReceiver(callbackContext);

						// Same action string as the conditions dialog, so both dialogs report
						// through the same kind of broadcast and receiver.
						IntentFilter intentFilter = new IntentFilter("com.lorvenix.pluginis.broadcast.conditionslistening");

						dialog.getContext().registerReceiver(conditionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Waits for the dialog's close broadcast and sends its "condition" extra to the JavaScript
	 * call that opened the dialog.
	 */
	private class DialogConditionReceiver extends BroadcastReceiver
	{
		// the call that showed the dialog gets its result, whatever the page called since
		private final CallbackContext callbackContext;

		DialogConditionReceiver(CallbackContext callbackContext)
		{
			this.callbackContext = callbackContext;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Unregisters before handling the intent, so each receiver answers at most one
			// broadcast.
			cordova.getActivity().unregisterReceiver(this);

			String conditionString = intent.getStringExtra("condition");
			try
			{
				JSONObject result = new JSONObject();
				// The extra must hold JSON object text; the reply is {"condition": {...}}, and
				// text that does not parse is printed with no reply sent.
				result.put("condition", new JSONObject(conditionString));
				callbackContext.success(result);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the host activity; the terms-and-conditions dialog uses it to find the content root
	 * and as the dialog's context.
	 */
	public Activity getWebActivity()
	{
		return this.cordova.getActivity();
	}

	/******************************* TandC View **********************************************/
	public void showTandCView(final String htmlString, final CallbackContext callbackContext)
	{

		// Unlike the other dialogs, the string is handed over unparsed and the dialog itself gets
		// the callback.
		cordova.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				ViewGroup vg = getWebActivity().findViewById(android.R.id.content);
				if (vg.findViewById(DIALOG_ID) == null)
				{
					TandCPopUpDialog dialog = new TandCPopUpDialog(getWebActivity(), htmlString, callbackContext);

					dialog.setTitle("Terms and Conditions");
					// Not cancelable, so the back key and touches outside the dialog do not close
					// it.
					dialog.setCancelable(false);

					/*** set title gravity centered ***/
					TextView title = dialog.findViewById(android.R.id.title);
					// Centers the text of the dialog's title view, found by the platform title id.
					title.setGravity(Gravity.CENTER);

					/*** to give dialog demension of the parent***/
					WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					// Starts from the window's current attributes and widens width and height to
					// fill the parent.
					lp.copyFrom(dialog.getWindow().getAttributes());
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					lp.height = WindowManager.LayoutParams.MATCH_PARENT;

					dialog.show();

					// The full-size layout is applied once the dialog is already showing.
					dialog.getWindow().setAttributes(lp);
				}
			}
		});

	}

	/*********************************** quit app ***********************************/
	public void quitApp()
	{
		// Finishing the Cordova host activity closes the app's screen along with every view and
		// dialog attached to it.
		cordova.getActivity().finish();
	}

	/**************************** objects ***********************************/
	private PullOutMenu getSideMenuModel()
	{
		// All getters below follow the same rule: build the helper on first request, then return
		// the stored instance.
		if (_sideModel == null)
		{
			_sideModel = new PullOutMenu(cordova.getActivity(), webView);
		}

		return _sideModel;
	}

	private SurveyShare getSurveyShare()
	{
		if (_surveyShare == null)
		{
			// SurveyShare receives SHARING_ID, the same request code used by share().
			_surveyShare = new SurveyShare(cordova.getActivity(), SHARING_ID, webView);
		}

		return _surveyShare;
	}

	private ContentWebview getWebContainerModel()
	{
		if (_webContainerModel == null)
		{
			_webContainerModel = new ContentWebview(cordova.getActivity(), webView);
		}

		return _webContainerModel;
	}

	private AdsModel getAdsModel()
	{
		if (_adsModel == null)
		{
			_adsModel = new AdsModel(cordova.getActivity(), webView);
		}

		return _adsModel;
	}

	private void setAdsModel(AdsModel adsModel)
	{
		_adsModel = adsModel;
	}

	private InAppWebBrowser getInAppWebBrowser()
	{
		if (_inAppWebBrowser == null)
			_inAppWebBrowser = new InAppWebBrowser(cordova.getActivity());

		return _inAppWebBrowser;
	}
}
