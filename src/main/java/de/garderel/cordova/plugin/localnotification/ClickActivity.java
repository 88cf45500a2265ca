/*
 * Handles a tap on a posted notification, including taps on its action buttons, by chaining four
 * steps. It sends a "Notification" event to Mixpanel that carries the notification category and an
 * action label. It forwards the tap to the JavaScript side through LocalNotification.fireEvent and
 * lowers or resets a launcher badge count kept in SharedPreferences. Finally it hands control to
 * the parent class. The inherited actionIdentifier field decides between the button-action path
 * and the plain-click path.
 */
package de.garderel.cordova.plugin.localnotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.samz.cordova.mixpanel.MixpanelPlugin;

import de.garderel.cordova.plugin.notification.Builder;
import de.garderel.cordova.plugin.notification.Notification;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class ClickActivity extends de.garderel.cordova.plugin.notification.ClickActivity
{

    @Override
    public void onClick(Context c, Notification notification)
    {
        // Ongoing notifications skip tracking, forwarding and badge changes and go straight to the
        // parent handler at the end.
        if (!notification.getOptions().isOngoing())
        {

            // Event to fire once the click has been handled
            String action;

            // The chosen word serves twice: it picks clear() or cancel() on the action path, and
            // it names the event fired last.
            if (notification.isRepeating())
            {
                action = "clear";
            } else
            {
                action = "cancel";
            }

            // Read once, so every forwarding branch below uses the same background flag.
            Boolean appInBackground = LocalNotification.isInBackground;

            // Mixpanel tracking special:
            if (actionIdentifier != null) {
                String ReminderType = notification.getOptions().getCategory();

                // Calculate Action property:
                String Action = actionIdentifier;

                try {
                    Action = Action.toLowerCase();
                    // Capitalises only the first letter, e.g. "REFILL" becomes "Refill". An empty
                    // identifier makes substring throw, the catch below swallows it, and nothing
                    // is tracked.
                    Action = Action.substring(0, 1).toUpperCase() + Action.substring(1).toLowerCase();

                    JSONObject MixpanelData = new JSONObject();
                    MixpanelData.put("ReminderType", ReminderType);
                    MixpanelData.put("Action", Action);

                    // The Mixpanel instance is a shared static, so it is created once from the
                    // manifest's MIXPANEL_TOKEN metadata and reused by later clicks. Any exception
                    // in this block ends the tracking attempt silently.
                    if (MixpanelPlugin.mixpanel == null) {
                        ApplicationInfo ai = null;
                        try {
                            ai = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
                        } catch (PackageManager.NameNotFoundException e) {
                            // nothing
                        }
                        final String MIXPANEL_API_KEY = ai.metaData.getString("MIXPANEL_TOKEN");
                        MixpanelPlugin.mixpanel = MixpanelAPI.getInstance(c, MIXPANEL_API_KEY);
                    }

                    MixpanelPlugin.mixpanel.track("Notification", MixpanelData);
                } catch (Exception e) {
                    // nothing
                }
            } else {
                String ReminderType = notification.getOptions().getCategory();
                // A plain tap on the notification body is always recorded with the fixed label
                // "Click".
                String Action = "Click";

                try {
                    JSONObject MixpanelData = new JSONObject();
                    MixpanelData.put("ReminderType", ReminderType);
                    MixpanelData.put("Action", Action);

                    if (MixpanelPlugin.mixpanel == null) {
                        ApplicationInfo ai = null;
                        try {
                            ai = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
                        } catch (PackageManager.NameNotFoundException e) {
                            // nothing
                        }
                        final String MIXPANEL_API_KEY = ai.metaData.getString("MIXPANEL_TOKEN");
                        MixpanelPlugin.mixpanel = MixpanelAPI.getInstance(c, MIXPANEL_API_KEY);
                    }

                    MixpanelPlugin.mixpanel.track("Notification", MixpanelData);
                } catch (Exception e) {
                    // nothing
                }
            }

            // Send actions forward:
            if (actionIdentifier != null) {
                // REFILL and IGNORE both fire the refill events, split by background state. Any
                // other identifier fires the generic "action" event.
                if (actionIdentifier.equals("REFILL")) {
                    if (appInBackground) {
                        LocalNotification.fireEvent("actionRefillBackground", notification, actionIdentifier);
                    } else {
                        LocalNotification.fireEvent("actionRefillForeground", notification, actionIdentifier);
                    }
                } else if (actionIdentifier.equals("IGNORE")) {
                    if (appInBackground) {
                        LocalNotification.fireEvent("actionRefillBackground", notification, actionIdentifier);
                    } else {
                        LocalNotification.fireEvent("actionRefillForeground", notification, actionIdentifier);
                    }
                } else {
                    LocalNotification.fireEvent("action", notification, actionIdentifier);
                }

                // Only the action path clears or cancels the notification here. The plain click
                // path only fires "click".
                if (action == "clear") {
                    notification.clear();
                } else {
                    notification.cancel();
                }
            } else {
                LocalNotification.fireEvent("click", notification);
            }

            // Do correct badge behaviour
            String notification_category = notification.getOptions().getCategory();

            // The count lives under key "badge" in the private preferences file "badge". It reads
            // as 0 when absent.
            SharedPreferences badge_settings = c.getSharedPreferences("badge", Context.MODE_PRIVATE);
            int current_badge_counter = badge_settings.getInt("badge", 0);
            int updated_badge_counter = 0;

            // With a stored count of 3, a PILL_COMBINED tap sets it to 0 and any other category
            // sets it to 2. A stored 0 stays 0, so the count never goes negative.
            if (notification_category.equals("PILL_COMBINED")) {
                // Reset badge back to zero
                updated_badge_counter = 0;
            } else {
                if (current_badge_counter > 0) {
                    // Something to clear, update it:
                    updated_badge_counter = current_badge_counter - 1;
                } // if already zero, keep it zero.
            }

            // The new count is saved with apply(), which writes asynchronously, and is then shown
            // on the launcher icon through ShortcutBadger.
            SharedPreferences.Editor editor = c.getSharedPreferences("badge", Context.MODE_PRIVATE).edit();
            editor.putInt("badge", updated_badge_counter);
            editor.apply();
            ShortcutBadger.applyCount(c, updated_badge_counter);

            // Fire event
            LocalNotification.fireEvent(action, notification);
        }

        // Runs for every tap, ongoing or not, after any tracking and events above.
        super.onClick(c, notification);
    }

    @Override
    public Notification buildNotification(Builder builder)
    {
        // Notifications rebuilt by this class are given the notification package's
        // TriggerReceiver.
        return builder
                .setTriggerReceiver(de.garderel.cordova.plugin.notification.TriggerReceiver.class)
                .build();
    }
}
