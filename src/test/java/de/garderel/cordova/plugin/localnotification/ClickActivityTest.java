/*
 * Robolectric tests of what a notification tap does. Each test seeds the badge count in shared
 * preferences, sometimes arms a trigger alarm, then starts the activity with the notification's
 * JSON and an optional action identifier. It then checks the page scripts the host records, the
 * badge left behind, the alarms still scheduled and the Mixpanel instance. setUp runs before each
 * test and resets the static state the tests share.
 */
package de.garderel.cordova.plugin.localnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lorvenix.plugins.Host;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.samz.cordova.mixpanel.MixpanelPlugin;

import de.garderel.cordova.plugin.notification.Options;
import de.garderel.cordova.plugin.notification.TriggerReceiver;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClickActivityTest
{
	private Host host;
	private AlarmManager alarms;

	@Before
	public void setUp()
	{
		// The field is static, so it is cleared here; otherwise a test could pass on an instance
		// set by an earlier one.
		MixpanelPlugin.mixpanel = null;
		host = new Host();
		// Initializing stores the web view that fireEvent writes to and sets isInBackground back
		// to false, which undoes the change made in
		// actionButtonsFireTheirEventByIdentifierAndAppState.
		new LocalNotification().initialize(host.cordova, host.webView);
		alarms = (AlarmManager) host.activity.getSystemService(Context.ALARM_SERVICE);
	}

	private void setBadge(int count)
	{
		host.activity.getSharedPreferences("badge", Context.MODE_PRIVATE).edit().putInt("badge", count).commit();
	}

	private int badge()
	{
		// -1 marks a badge that was never written.
		return host.activity.getSharedPreferences("badge", Context.MODE_PRIVATE).getInt("badge", -1);
	}

	// the alarm that shows the notification again, as the plugin schedules it
	private void schedule(int id)
	{
		Intent trigger = new Intent(host.activity, TriggerReceiver.class);
		// The request code is the notification id, and the intent and flags match
		// Notification.cancel, so that cancel can find and drop this exact alarm.
		alarms.set(AlarmManager.RTC_WAKEUP, 1000, PendingIntent.getBroadcast(host.activity, id, trigger, PendingIntent.FLAG_IMMUTABLE));
	}

	// a tap on the notification, or on its action button, as Android starts the activity for it
	private ClickActivity tap(String options, String action)
	{
		Intent intent = new Intent(host.activity, ClickActivity.class).putExtra(Options.EXTRA, options);
		if (action != null)
			intent.putExtra(ClickActivity.EXTRA_ACTION, action);
		ClickActivity activity = Robolectric.buildActivity(ClickActivity.class, intent).setup().get();
		Host.idle();
		return activity;
	}

	private static String event(String name, int id, String data)
	{
		// Mirrors LocalNotification.fireEvent: event("click", 1, "") gives
		// fireEvent('click',1,"").
		return "javascript:cordova.plugins.notification.local.core.fireEvent('" + name + "'," + id + ",\"" + data + "\")";
	}

	@Test
	public void tapOnARepeatingNotificationTracksItAndClearsIt()
	{
		setBadge(2);
		schedule(1);

		ClickActivity activity = tap("{\"id\":1,\"category\":\"PILL\",\"every\":\"day\"}", null);

		// "every":"day" gives an interval of 1440 minutes, so the notification repeats. The tap is
		// expected to clear it, leave its alarm armed and lower the badge from 2 to 1.
		assertEquals(Arrays.asList(event("click", 1, ""), event("clear", 1, "")), host.scripts);
		assertEquals(1, badge());
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		assertNotNull(MixpanelPlugin.mixpanel);
		assertSame(MixpanelAPI.getInstance(activity, "MIXPANEL_TOKEN_PLACEHOLDER"), MixpanelPlugin.mixpanel);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refillOnAOneOffCombinedNotificationCancelsItsTriggerAndResetsTheBadge()
	{
		setBadge(3);
		schedule(2);

		tap("{\"id\":2,\"category\":\"PILL_COMBINED\"}", "REFILL");

		// Without "every" the notification is one-off, so the tap is expected to cancel it, drop
		// its alarm and reset the badge to 0.
		assertEquals(Arrays.asList(event("actionRefillForeground", 2, "REFILL"), event("cancel", 2, "")), host.scripts);
		assertEquals(0, badge());
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		assertNotNull(MixpanelPlugin.mixpanel);
	}

	@Test
	public void actionButtonsFireTheirEventByIdentifierAndAppState()
	{
		tap("{\"id\":3,\"category\":\"PILL\"}", "IGNORE");
		tap("{\"id\":3,\"category\":\"PILL\"}", "SNOOZE");
		// With isInBackground set, REFILL is expected to fire the background variant of the refill
		// event.
		LocalNotification.isInBackground = true;
		tap("{\"id\":3,\"category\":\"PILL\"}", "REFILL");

		assertEquals(Arrays.asList(event("actionRefillForeground", 3, "IGNORE"), event("cancel", 3, ""),
				event("action", 3, "SNOOZE"), event("cancel", 3, ""),
				event("actionRefillBackground", 3, "REFILL"), event("cancel", 3, "")), host.scripts);
	}

	@Test
	public void theBadgeNeverGoesBelowZero()
	{
		setBadge(0);
		tap("{\"id\":4,\"category\":\"PILL\"}", null);
		assertEquals(0, badge());
	}

	@Test
	public void anOngoingNotificationIsLeftAlone()
	{
		setBadge(2);
		tap("{\"id\":5,\"category\":\"PILL\",\"ongoing\":true}", null);
		assertTrue(host.scripts.isEmpty());
		assertEquals(2, badge());
	}
}
