/*
 * Drives the LorveNix plugin through a fresh Host from setUp and checks what each action leaves
 * behind: the callback and event scripts sent to the app's web view, activities started, views
 * added to the content frame under fixed ids, dialogs, files and preferences. host.call runs
 * execute on Host's plugin thread and then idles the main looper, so any UI work the plugin posts
 * has run before the asserts. Helpers look views up by the plugin's ids, rebuild the expected
 * callback script, and tap dialog buttons by their text.
 */
package com.lorvenix.plugins;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LorveNixTest
{
	/**
	 * The single %s fills "action"; for example, String.format(ARTICLE, "email") yields action
	 * "email". The tests use title and survey for the cloud save, subject and emailCopy for share
	 * and email, and content after a blank line in both.
	 */
	private static final String ARTICLE = "{\"title\":\"Flu\",\"subject\":\"Flu season\",\"emailCopy\":\"Read this:\","
			+ "\"survey\":\"Survey 3\",\"content\":\"https://www.lorvenix.com/flu\",\"action\":\"%s\"}";
	/**
	 * The %s slot takes either a "day" entry with its trailing comma or nothing, which decides
	 * whether a selection is highlighted. selectedLoc "b" is South; North's empty address_2 checks
	 * that a blank second line is left out of the row.
	 */
	private static final String LOCATIONS = "{\"selectedLoc\":\"b\",%s\"color\":{\"a\":255,\"r\":0,\"g\":128,\"b\":255},\"locations\":["
			+ "{\"uuid\":\"a\",\"name\":\"North\",\"address\":{\"address_1\":\"1 Main St\",\"address_2\":\"\",\"city\":\"Town\",\"state\":\"TX\",\"zip\":\"75001\"}},"
			+ "{\"uuid\":\"b\",\"name\":\"South\",\"address\":{\"address_1\":\"9 Oak Rd\",\"address_2\":\"Suite 2\",\"city\":\"Town\",\"state\":\"TX\",\"zip\":\"75002\"}}]}";

	private Host host;
	private Activity activity;

	@Before
	public void setUp()
	{
		host = new Host();
		activity = host.activity;
	}

	/**
	 * The plugin adds its views to this frame, beside the app web view that Host set as the
	 * content view.
	 */
	private ViewGroup content()
	{
		return activity.findViewById(android.R.id.content);
	}

	/**
	 * Converts dp to pixels and truncates; at a density of 1.5, dp(56) gives 84.
	 */
	private int dp(int value)
	{
		return (int) (value * activity.getResources().getDisplayMetrics().density);
	}

	/**
	 * Rebuilds the script CallbackContext sends on success: callback id LorveNix1, which
	 * callOnPluginThread always uses, status 1 (OK), the message as the only array element, and
	 * keepCallback false. result("") gives an empty argument array, which is how stopWork answers.
	 */
	private String result(String json)
	{
		return "javascript:cordova.callbackFromNative('LorveNix1',true,1,[" + json + "],false);";
	}

	private static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), UTF_8);
	}

	@Test
	public void startAndStopWorkAnswerThePage() throws Exception
	{
		assertTrue(host.call("startWork", "[\"hello\"]"));
		// The argument comes back upper-cased under dateStr.
		assertEquals(result("{\"dateStr\":\"HELLO\"}"), host.lastScript());

		assertTrue(host.call("stopWork", "[]"));
		assertEquals(result(""), host.lastScript());
	}

	@Test
	public void shareOffersTheArticleForResult() throws Exception
	{
		host.call("share", "[" + String.format(ARTICLE, "") + "]");

		// Share goes out under request code 1000, wrapped in a chooser whose intent rides in
		// EXTRA_INTENT.
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1000, started.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
		assertEquals("Share using", started.intent.getCharSequenceExtra(Intent.EXTRA_TITLE));
		Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/html", send.getType());
		assertEquals("Flu season", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// Share uses emailCopy, not survey, before the blank line and content, and sends it as
		// text/html.
		assertEquals("Read this:\n\nhttps://www.lorvenix.com/flu", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void saveToCloudSendsToTheCloudOrByEmailAndIgnoresOtherActions() throws Exception
	{
		// The article's action field picks the route: "cloud" gives the chooser, "email" gives a
		// direct mailto: intent, and anything else starts nothing.
		host.call("saveToCloud", "[" + String.format(ARTICLE, "cloud") + "]");
		IntentForResult cloud = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1000, cloud.requestCode);
		Intent send = cloud.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Flu", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The cloud route takes title and survey, unlike share.
		assertEquals("Survey 3\n\nhttps://www.lorvenix.com/flu", send.getStringExtra(Intent.EXTRA_TEXT));

		host.call("saveToCloud", "[" + String.format(ARTICLE, "email") + "]");
		IntentForResult email = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1000, email.requestCode);
		// The email route starts ACTION_SENDTO directly, with no chooser around it.
		assertEquals(Intent.ACTION_SENDTO, email.intent.getAction());
		assertEquals("mailto:", email.intent.getDataString());
		assertEquals("Flu season", email.intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Read this:\n\nhttps://www.lorvenix.com/flu", email.intent.getStringExtra(Intent.EXTRA_TEXT));

		host.call("saveToCloud", "[" + String.format(ARTICLE, "print") + "]");
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		// no app takes mailto: nothing is started and the app goes on
		shadowOf(activity.getApplication()).checkActivities(true);
		// With checkActivities on, Robolectric throws ActivityNotFoundException for an unresolved
		// intent, so this call passes only if the email path catches it.
		host.call("saveToCloud", "[" + String.format(ARTICLE, "email") + "]");
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	private WebView setupSideMenu() throws Exception
	{
		host.call("setupSideMenu", "[{\"html\":\"<a href='pulloutmenu://go()'>Go</a>\"}]");
		// The side menu web view has id 99999999 (eight nines); its overlay has 9999999 (seven).
		return content().findViewById(99999999);
	}

	@Test
	public void setupSideMenuLoadsTheHtmlInAHiddenSideWebView() throws Exception
	{
		WebView side = setupSideMenu();

		File menu = new File(activity.getFilesDir(), "menu.html");
		assertEquals("<a href='pulloutmenu://go()'>Go</a>", read(menu));
		// An absolute path already starts with '/', so the URL begins with four slashes.
		assertEquals("file:///" + menu.getAbsolutePath(), shadowOf(side).getLastLoadedUrl());
		assertEquals(View.GONE, side.getVisibility());
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) side.getLayoutParams();
		// 260 dp wide and 56 dp below the top, so the bar above it stays uncovered.
		assertEquals(dp(260), params.width);
		assertEquals(dp(56), params.topMargin);
	}

	@Test
	public void sideMenuShowsHidesAndToggles() throws Exception
	{
		WebView side = setupSideMenu();

		host.call("showSideMenu", "[]");
		assertEquals(View.VISIBLE, side.getVisibility());
		// Showing also adds the tap-catching overlay, and removing it again on hide is checked
		// below.
		assertNotNull(content().findViewById(9999999));
		assertTrue(host.lastScript().contains("initEvent('myplugin.showSideMenu'"));
		// A second show keeps the menu visible rather than flipping it.
		host.call("showSideMenu", "[]");
		assertEquals(View.VISIBLE, side.getVisibility());

		host.call("hideSideMenu", "[]");
		assertEquals(View.GONE, side.getVisibility());
		assertNull(content().findViewById(9999999));
		assertTrue(host.lastScript().contains("initEvent('myplugin.hideSideMenu'"));

		// The action name is spelled as the plugin registers it.
		host.call("toogleSideMenu", "[]");
		assertEquals(View.VISIBLE, side.getVisibility());
		host.call("toogleSideMenu", "[]");
		assertEquals(View.GONE, side.getVisibility());
	}

	@Test
	public void aToggleBeforeTheMenuIsSetUpOnTheUiThreadShowsIt() throws Exception
	{
		// With no idle between the two calls, both calls' UI work waits on the main looper, and it
		// runs in call order at idle(). The menu ends visible, so the toggle found the menu
		// already set up.
		host.callOnPluginThread("setupSideMenu", "[{\"html\":\"<a href='pulloutmenu://go()'>Go</a>\"}]");
		host.callOnPluginThread("toogleSideMenu", "[]");
		Host.idle();
		assertEquals(View.VISIBLE, content().findViewById(99999999).getVisibility());
	}

	@Test
	public void sideMenuLinkRunsItsCodeAndAnOverlayTapHidesTheMenu() throws Exception
	{
		WebView side = setupSideMenu();
		host.call("showSideMenu", "[]");

		assertTrue(shadowOf(side).getWebViewClient().shouldOverrideUrlLoading(side, "pulloutmenu://go()"));
		Host.idle();
		assertTrue(host.scripts.contains("javascript:go()"));
		assertEquals(View.GONE, side.getVisibility());
		// Any other link returns false, so the side web view loads it itself.
		assertFalse(shadowOf(side).getWebViewClient().shouldOverrideUrlLoading(side, "https://www.lorvenix.com/"));

		host.call("showSideMenu", "[]");
		content().findViewById(9999999).performClick();
		Host.idle();
		assertEquals(View.GONE, side.getVisibility());
	}

	private WebView contentWebView()
	{
		// The page web view sits two levels down: container 4100, then its first child layout,
		// then that layout's first child.
		ViewGroup webviewLayout = (ViewGroup) ((ViewGroup) content().findViewById(4100)).getChildAt(0);
		return (WebView) webviewLayout.getChildAt(0);
	}

	@Test
	public void loadPageShowsTheUrlBelowTheBarWithRoomForAds() throws Exception
	{
		host.call("loadPage", "[{\"url\":\"https://www.lorvenix.com/news\"}]");
		View container = content().findViewById(4100);
		assertEquals(View.VISIBLE, container.getVisibility());
		assertEquals("https://www.lorvenix.com/news", shadowOf(contentWebView()).getLastLoadedUrl());
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
		// A page not named in adPages sits 56 dp down with no bottom margin.
		assertEquals(dp(56), params.topMargin);
		assertEquals(0, params.bottomMargin);

		host.call("loadPage", "[{\"url\":\"https://www.lorvenix.com/field_conditions/flu\",\"adPages\":[\"flu\"]}]");
		params = (FrameLayout.LayoutParams) container.getLayoutParams();
		// Naming the page in adPages widens the top margin to 86 dp and keeps 75 dp free at the
		// bottom for ads.
		assertEquals(dp(86), params.topMargin);
		assertEquals(dp(75), params.bottomMargin);

		// loadWebViewUrl takes a bare URL string and reuses the same page web view and container.
		host.call("loadWebViewUrl", "[\"https://www.dailyrx.com/a\"]");
		assertEquals("https://www.dailyrx.com/a", shadowOf(contentWebView()).getLastLoadedUrl());
		assertEquals(View.VISIBLE, container.getVisibility());
	}

	@Test
	public void contentPageSendsEventsOpensOutsideLinksInTheBrowserAndReportsFaxes() throws Exception
	{
		host.call("loadPage", "[{\"url\":\"https://www.lorvenix.com/form/refill\"}]");
		WebView page = contentWebView();
		WebViewClient client = shadowOf(page).getWebViewClient();

		client.onPageStarted(page, "https://www.lorvenix.com/form/refill", null);
		Host.idle();
		assertTrue(host.lastScript().contains("initEvent('myplugin.contentwebview_shouldStartLoadWithRequest',true,true);e.url='https://www.lorvenix.com/form/refill'"));
		client.onPageFinished(page, "https://www.lorvenix.com/form/refill");
		Host.idle();
		assertTrue(host.lastScript().contains("initEvent('myplugin.pageLoaded',true,true); e.pageUrl='https://www.lorvenix.com/form/refill'"));
		// The fax hook is injected after a delay, so the looper clock is advanced by 500 ms to run
		// it; it turns the page's event data into a call on the faxData interface.
		ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("faxData.saveFax(JSON.stringify(e.dataObj))"));

		((ContentWebview.WebAppInterface) shadowOf(page).getJavascriptInterface("faxData")).saveFax("{'id':7}");
		Host.idle();
		// The fax JSON arrives in single quotes and is escaped to \' inside the event script.
		assertTrue(host.lastScript().contains("ev.initEvent('faxTransaction',true,true);ev.faxId = '{\\'id\\':7}';"));

		// a quote in the address or a backslash in the title stays inside the script's strings
		client.onPageStarted(page, "https://www.lorvenix.com/it's", null);
		Host.idle();
		assertTrue(host.lastScript().contains("e.url='https://www.lorvenix.com/it\\'s';"));
		shadowOf(page).pushEntryToHistory("A \\' B | Site");
		client.onPageFinished(page, "https://www.lorvenix.com/it's");
		Host.idle();
		// The title is cut at '|', keeping the space before it; its backslash is doubled and its
		// quote escaped, so A \' B becomes 'A \\\' B '.
		assertTrue(host.lastScript().contains("e.pageUrl='https://www.lorvenix.com/it\\'s'; e.pageName='A \\\\\\' B ';"));

		// The dailyrx link stays in the page and nothing is started.
		assertFalse(client.shouldOverrideUrlLoading(page, "https://www.dailyrx.com/b"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// A link to another site is consumed and opened as ACTION_VIEW, even with lorvenix in its
		// query string.
		assertTrue(client.shouldOverrideUrlLoading(page, "https://www.example.com/?from=lorvenix"));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.example.com/?from=lorvenix", browser.getDataString());

		shadowOf(host.webView).pushEntryToHistory("file:///android_asset/www/a.html");
		shadowOf(host.webView).pushEntryToHistory("file:///android_asset/www/b.html");
		// With history pushed onto the app web view, the page's back key is reported as handled.
		assertTrue(page.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
	}

	@Test
	public void withoutANetworkAConnectivityErrorIsShownInstead() throws Exception
	{
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the plugin sees no connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		host.call("loadPage", "[{\"url\":\"https://www.lorvenix.com/news\"}]");

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Connectivity Error", shadowOf(alert).getTitle());
		// The alert replaces the page, so no container is ever added.
		assertNull(content().findViewById(4100));
	}

	@Test
	public void backWebviewGoesBackThenClosesThePage() throws Exception
	{
		host.call("loadPage", "[{\"url\":\"https://www.lorvenix.com/a\"}]");
		WebView page = contentWebView();
		shadowOf(page).pushEntryToHistory("https://www.lorvenix.com/a");
		shadowOf(page).pushEntryToHistory("https://www.lorvenix.com/b");

		host.call("backWebview", "[]");
		// While the page has history, back goes back inside it and sends no script to the app
		// page.
		assertEquals(1, shadowOf(page).getGoBackInvocations());
		assertTrue(host.scripts.isEmpty());

		host.call("backWebview", "[]");
		// Once the first call has used the history, the second closes the page and reports
		// pageClose with dismissed=true.
		assertTrue(host.lastScript().contains("initEvent('myplugin.pageClose',true,true);e.dismissed=true;"));
		assertEquals(View.GONE, content().findViewById(4100).getVisibility());
		// Closing detaches the page web view, so the next loadPage builds a new one.
		assertNull(page.getParent());
	}

	@Test
	public void closeWebviewRemovesThePage() throws Exception
	{
		host.call("loadPage", "[{\"url\":\"https://www.lorvenix.com/a\"}]");
		WebView page = contentWebView();

		host.call("closeWebview", "[]");

		// closeWebview detaches and hides just as a final back does, but the test checks for no
		// pageClose event.
		assertNull(page.getParent());
		assertEquals(View.GONE, content().findViewById(4100).getVisibility());
	}

	@Test
	public void menuWebviewTogglesTheContextualMenuAndSendsItsItems() throws Exception
	{
		host.call("menuWebview", "[]");
		FrameLayout menu = content().findViewById(9100);
		WebView items = (WebView) menu.getChildAt(0);
		assertTrue(shadowOf(items).getLastLoadData().data.contains("href='menuAction://settings'"));
		host.call("menuWebview", "[]");
		// A second call while the menu shows removes frame 9100, so the action toggles.
		assertNull(content().findViewById(9100));

		host.call("menuWebview", "[]");
		menu = content().findViewById(9100);
		items = (WebView) menu.getChildAt(0);
		assertTrue(shadowOf(items).getWebViewClient().shouldOverrideUrlLoading(items, "menuAction://save"));
		Host.idle();
		assertTrue(host.lastScript().contains("initEvent('myplugin.pageMenuAction',true,true); e.action='save';"));
		assertNull(content().findViewById(9100));

		host.call("menuWebview", "[]");
		// A tap on the frame outside the items closes the menu as well.
		content().findViewById(9100).performClick();
		Host.idle();
		assertNull(content().findViewById(9100));
	}

	@Test
	public void adIsSetUpShownHiddenRefreshedAndRemoved() throws Exception
	{
		host.call("setupAd", "[\"uid7\",\"p9\",10,20]");
		String page = read(new File(activity.getFilesDir(), "ads.html"));
		assertTrue(page.contains("OX_ads.push({\"auid\":\"uid7\", \"vars\":{\"partners\":\"p9\"}})"));
		// The generated page holds no http: reference.
		assertFalse(page.contains("http:"));
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// The setup values are kept in default shared preferences under these keys for later
		// showAd calls.
		assertEquals("uid7", preferences.getString("ad_uid", null));
		assertEquals("p9", preferences.getString("partners", null));
		assertEquals(10, preferences.getInt("pos_X", 0));
		assertEquals(20, preferences.getInt("pos_Y", 0));

		host.call("showAd", "[]");
		WebView ad = content().findViewById(1000);
		assertEquals(View.VISIBLE, ad.getVisibility());
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ad.getLayoutParams();
		// Size is 320 by 50 dp, but the margins below are the raw setup values, with no dp
		// scaling.
		assertEquals(dp(320), params.width);
		assertEquals(dp(50), params.height);
		assertEquals(10, params.leftMargin);
		assertEquals(20, params.topMargin);

		// Ad links are consumed and opened outside the app.
		assertTrue(shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "https://ads.example/click"));
		assertEquals("https://ads.example/click", shadowOf(activity).getNextStartedActivity().getDataString());

		host.call("setupAd", "[\"uid8\",\"p9\",10,20]");
		// A second setupAd rewrites ads.html with the new unit id.
		assertTrue(read(new File(activity.getFilesDir(), "ads.html")).contains("\"auid\":\"uid8\""));

		host.call("hideAd", "[]");
		// hideAd uses INVISIBLE, so the ad keeps its place in the layout; removeAd takes it out of
		// the content frame.
		assertEquals(View.INVISIBLE, ad.getVisibility());
		host.call("refreshAd", "[]");
		assertEquals(1, shadowOf(ad).getReloadInvocations());
		host.call("removeAd", "[]");
		assertNull(content().findViewById(1000));
	}

	@Test
	public void adWithoutAPositionIsCentredAtTheBottom() throws Exception
	{
		host.call("setupAd", "[\"uid7\",\"p9\",-1,-1]");
		host.call("showAd", "[]");

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content().findViewById(1000).getLayoutParams();
		// Position -1,-1 centres the ad across the app web view's width and pins it to the bottom;
		// with a width of 480 px and a density of 1, the left margin is (480 - 320) / 2 = 80.
		assertEquals((host.webView.getWidth() - dp(320)) / 2, params.leftMargin);
		assertEquals(host.webView.getHeight() - dp(50), params.topMargin);
	}

	@Test
	public void showInAppWebViewShowsTheUrlUnderItsTitleAtItsPlace() throws Exception
	{
		host.call("showInAppWebView", "[\"Help\",\"https://www.lorvenix.com/help\",10,20,300,400]");

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Help", shadowOf(dialog).getTitle());
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		// Unlike the ad position, all four numbers are dp, so the window attributes hold dp() of
		// each.
		assertEquals(dp(10), params.x);
		assertEquals(dp(20), params.y);
		assertEquals(dp(300), params.width);
		assertEquals(dp(400), params.height);
		WebView browser = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://www.lorvenix.com/help", shadowOf(browser).getLastLoadedUrl());

		// Back dismisses the dialog.
		dialog.onBackPressed();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void quitAppFinishesTheActivity() throws Exception
	{
		host.call("quitApp", "[]");
		assertTrue(activity.isFinishing());
	}

	private ListView dialogList()
	{
		// The list view is the first child of view 12000 in the latest dialog.
		return (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(12000)).getChildAt(0);
	}

	private static TextView row(ListView list, int position)
	{
		// A null convertView builds a fresh row each time, and each row is a TextView.
		return (TextView) list.getAdapter().getView(position, null, list);
	}

	private static int background(TextView row)
	{
		return ((ColorDrawable) row.getBackground()).getColor();
	}

	@Test
	public void conditionsListShowsDisplayedTermsWithTheCurrentHighlightedAndReturnsTheTapped() throws Exception
	{
		host.call("showConditionsView", "[{\"currentTID\":3,\"favterms\":[{\"tid\":1,\"name\":\"Asthma\",\"display\":true},"
				+ "{\"tid\":2,\"name\":\"Gout\",\"display\":false},{\"tid\":3,\"name\":\"Flu\",\"display\":true}]}]");

		ListView list = dialogList();
		// Gout has display false, so only two of the three terms are listed, in their given order.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Asthma", row(list, 0).getText().toString());
		assertEquals(Color.WHITE, background(row(list, 0)));
		assertEquals("Flu", row(list, 1).getText().toString());
		// The row whose tid equals currentTID is light grey; the others are white.
		assertEquals(Color.LTGRAY, background(row(list, 1)));

		// another call while the list shows: the tap still answers the call that showed it
		host.plugin.execute("startWork", new JSONArray("[\"x\"]"), new CallbackContext("LorveNix2", host.webView));
		list.performItemClick(row(list, 1), 1, 1);
		Host.idle();
		// The answer carries the whole tapped term object, under callback id LorveNix1 and not
		// LorveNix2, and the tap dismisses the dialog.
		assertEquals(result("{\"condition\":{\"tid\":3,\"name\":\"Flu\",\"display\":true}}"), host.lastScript());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void locationsListHighlightsTheSelectedInItsColourAndReturnsTheTapped() throws Exception
	{
		host.call("showLocationsView", "[" + String.format(LOCATIONS, "\"day\":\"mon\",") + "]");

		ListView list = dialogList();
		TextView north = row(list, 0);
		TextView south = row(list, 1);
		assertEquals("North\n1 Main St\nTown, TX, 75001", north.getText().toString());
		// Each row is name, then address_1 joined to a non-empty address_2 with ", ", then city,
		// state and zip.
		assertEquals("South\n9 Oak Rd, Suite 2\nTown, TX, 75002", south.getText().toString());
		// A row with no typeface set counts as normal.
		assertEquals(Typeface.NORMAL, north.getTypeface() == null ? Typeface.NORMAL : north.getTypeface().getStyle());
		assertEquals(Color.WHITE, background(north));
		assertEquals(Typeface.BOLD, south.getTypeface().getStyle());
		// The selected location is bold on the colour built from the a, r, g and b fields.
		assertEquals(Color.argb(255, 0, 128, 255), background(south));

		list.performItemClick(south, 1, 1);
		Host.idle();
		assertTrue(host.lastScript().startsWith("javascript:cordova.callbackFromNative('LorveNix1',true,1,[{\"condition\":{\"uuid\":\"b\",\"name\":\"South\""));
	}

	@Test
	public void locationsWithoutADayHighlightNone() throws Exception
	{
		host.call("showLocationsView", "[" + String.format(LOCATIONS, "") + "]");

		ListView list = dialogList();
		// With no day, even selectedLoc b stays white.
		assertEquals(Color.WHITE, background(row(list, 0)));
		assertEquals(Color.WHITE, background(row(list, 1)));
	}

	@Test
	public void locationsWithoutAColourShowTheirTextAndTheSelectedInGrey() throws Exception
	{
		host.call("showLocationsView", "[" + String.format(LOCATIONS, "\"day\":\"mon\",").replace("\"color\":{\"a\":255,\"r\":0,\"g\":128,\"b\":255},", "") + "]");

		TextView south = row(dialogList(), 1);
		assertEquals("South\n9 Oak Rd, Suite 2\nTown, TX, 75002", south.getText().toString());
		// With no colour given, the selected row falls back to light grey.
		assertEquals(Color.LTGRAY, background(south));
	}

	/**
	 * Walks the tree depth first and clicks every TextView whose text matches exactly; dialog
	 * buttons are TextViews, so they are found this way.
	 */
	private static void tap(View view, String text)
	{
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			view.performClick();
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				tap(((ViewGroup) view).getChildAt(i), text);
	}

	@Test
	public void termsDialogReturnsDeclineOrAccept() throws Exception
	{
		host.call("showTandCView", "[\"<p>Use at your own risk.</p>\"]");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Terms and Conditions", shadowOf(dialog).getTitle());
		// The terms dialog is stretched to the full window width.
		assertEquals(WindowManager.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().width);

		tap(dialog.getWindow().getDecorView(), "Decline");
		// The button answers during performClick itself, so no idle is needed before reading the
		// script.
		assertEquals(result("\"disagreeButton\""), host.lastScript());
		assertFalse(dialog.isShowing());

		host.call("showTandCView", "[\"<p>Use at your own risk.</p>\"]");
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Accept");
		// A new call opens a new dialog, and Accept answers it with agreeButton.
		assertEquals(result("\"agreeButton\""), host.lastScript());
	}

	@Test
	public void anUnknownActionIsNotHandled() throws Exception
	{
		// execute returns false for a name it does not know, and nothing is sent to the page.
		assertFalse(host.call("nosuchAction", "[]"));
		assertTrue(host.scripts.isEmpty());
	}
}
