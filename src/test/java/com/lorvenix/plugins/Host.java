package com.lorvenix.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The Cordova host's part, for the tests and example/Start.java: the app's web view records the scripts the page is sent. */
public class Host
{
	/**
	 * Every URL the app web view is told to load, in order. Plugin results and page events arrive
	 * here as javascript: URLs.
	 */
	public final List<String> scripts = new ArrayList<>();
	public final Activity activity;
	public final CordovaInterface cordova;
	public final CordovaWebView webView;
	public final LorveNix plugin = new LorveNix();
	/**
	 * One thread, so plugin calls run one at a time and off the main looper, as they do under
	 * Cordova.
	 */
	private final ExecutorService pluginThread = Executors.newSingleThreadExecutor();

	public Host()
	{
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
		activity = controller.get();
		webView = new CordovaWebView(activity)
		{
			@Override
			public void loadUrl(String url)
			{
				scripts.add(url);
				super.loadUrl(url);
			}
		};
		activity.setContentView(webView);
		// The web view becomes the content before visible(), so it is laid out and has a width and
		// height, which tests read.
		controller.start().resume().visible();
		cordova = new CordovaInterface(activity);
		plugin.initialize(cordova, webView);
		// Runs whatever initialize posted to the main looper.
		idle();
	}

	public boolean call(String action, String args) throws Exception
	{
		boolean handled = callOnPluginThread(action, args);
		// Work that execute posted to the UI thread has run before the caller asserts.
		idle();
		return handled;
	}

	// as Cordova calls execute, on a thread of its own: what it posts to the UI thread waits for idle()
	public boolean callOnPluginThread(String action, String args) throws Exception
	{
		// get() blocks until execute returns and rethrows its failure wrapped in
		// ExecutionException. Tests expect the callback id "LorveNix1" in results.
		return pluginThread.submit(() -> plugin.execute(action, new JSONArray(args), new CallbackContext("LorveNix1", webView))).get();
	}

	public String lastScript()
	{
		// Throws IndexOutOfBoundsException while nothing has been loaded.
		return scripts.get(scripts.size() - 1);
	}

	public static void idle()
	{
		// Runs only main-looper tasks due now. Delayed ones need the clock moved, as
		// idleMainLooper(500, …) does.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
