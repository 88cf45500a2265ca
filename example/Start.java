import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lorvenix.plugins.Host;

import de.garderel.cordova.plugin.localnotification.ClickActivity;
import de.garderel.cordova.plugin.localnotification.LocalNotification;
import de.garderel.cordova.plugin.notification.Options;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: does the Cordova host's part under Robolectric (Host: an activity showing the app's web view, LorveNix
 * initialized as Cordova does; and LocalNotification too), then runs the lines of the file named by -Dcalls=FILE:
 *   ACTION JSON-ARRAY            the page's call cordova.exec(ok, fail, "LorveNix", ACTION, ARGS)
 *   tap TEXT                     a tap on the dialog row or button that shows TEXT
 *   link URL                     a tap on a link to URL in the top web view that LorveNix shows
 *   click OPTIONS-JSON [ACTION]  a tap on that notification, or on its action button ACTION
 * and prints what each line gave: the scripts the page was sent, the activities started, the dialog left showing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	private Host host;

	@Test
	public void run() throws Exception
	{
		host = new Host();
		new LocalNotification().initialize(host.cordova, host.webView);

		int callbackId = 0;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls"))))
		{
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] words = line.trim().split(" ", 2);
			String rest = words.length > 1 ? words[1].trim() : "";
			System.out.println("> " + line);
			if (words[0].equals("tap"))
				tap(rest);
			else if (words[0].equals("link"))
				link(rest);
			else if (words[0].equals("click"))
				click(rest);
			else if (!host.plugin.execute(words[0], new JSONArray(rest.isEmpty() ? "[]" : rest), new CallbackContext("LorveNix" + ++callbackId, host.webView)))
				System.out.println("  execute returned false");
			Host.idle();
			report();
		}
	}

	private void report()
	{
		for (String script : host.scripts)
			System.out.println("  page: " + script);
		host.scripts.clear();
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			System.out.println("  started: " + describe(started));
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			List<TextView> texts = new ArrayList<>();
			collect(dialog.getWindow().getDecorView(), texts);
			StringBuilder line = new StringBuilder("  dialog:");
			for (TextView text : texts)
				line.append(" [").append(text.getText()).append("]");
			System.out.println(line);
		}
	}

	private static String describe(Intent intent)
	{
		StringBuilder s = new StringBuilder(String.valueOf(intent.getAction()));
		if (intent.getComponent() != null)
			s.append(" ").append(intent.getComponent().getShortClassName());
		if (intent.getType() != null)
			s.append(" type=").append(intent.getType());
		if (intent.getData() != null)
			s.append(" data=").append(intent.getData());
		Bundle extras = intent.getExtras();
		if (extras != null)
			for (String key : extras.keySet())
			{
				Object value = extras.get(key);
				s.append(" ").append(key).append("=").append(value instanceof Intent ? "(" + describe((Intent) value) + ")" : value);
			}
		return s.toString();
	}

	// the texts a person sees in a dialog, rows of lists included
	private static void collect(View view, List<TextView> texts)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof AdapterView)
		{
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				collect(list.getAdapter().getView(i, null, list), texts);
		}
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add((TextView) view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}

	private void tap(String text)
	{
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
	}

	private static void tap(View view, String text)
	{
		if (view instanceof AdapterView)
		{
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++)
			{
				List<TextView> texts = new ArrayList<>();
				View row = list.getAdapter().getView(i, null, list);
				collect(row, texts);
				if (texts.get(0).getText().toString().startsWith(text))
					list.performItemClick(row, i, i);
			}
		}
		else if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			view.performClick();
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				tap(((ViewGroup) view).getChildAt(i), text);
	}

	// the link goes to the client of the last web view shown over the app's; one it lets through is loaded
	private void link(String url)
	{
		List<WebView> webViews = new ArrayList<>();
		findWebViews(host.activity.findViewById(android.R.id.content), webViews);
		WebView top = webViews.get(webViews.size() - 1);
		WebViewClient client = shadowOf(top).getWebViewClient();
		if (!client.shouldOverrideUrlLoading(top, url))
		{
			top.loadUrl(url);
			client.onPageStarted(top, url, null);
			client.onPageFinished(top, url);
		}
	}

	private void findWebViews(View view, List<WebView> webViews)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof WebView && view != host.webView)
			webViews.add((WebView) view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				findWebViews(((ViewGroup) view).getChildAt(i), webViews);
	}

	private void click(String rest) throws Exception
	{
		int end = rest.lastIndexOf('}') + 1;
		Intent tap = new Intent(host.activity, ClickActivity.class);
		tap.putExtra(Options.EXTRA, rest.substring(0, end));
		String action = rest.substring(end).trim();
		if (!action.isEmpty())
			tap.putExtra(de.garderel.cordova.plugin.notification.ClickActivity.EXTRA_ACTION, action);
		Robolectric.buildActivity(ClickActivity.class, tap).setup();
		Host.idle();
		report();
		System.out.println("  badge: " + host.activity.getSharedPreferences("badge", Activity.MODE_PRIVATE).getInt("badge", 0));
	}
}
