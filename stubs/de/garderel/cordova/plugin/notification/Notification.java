// Stand-in for the local-notification plugin's Notification (that plugin is served nowhere, see README):
// the tapped notification, which can be cleared off the status bar or cancelled with its schedule.
package de.garderel.cordova.plugin.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class Notification
{
	private final Context context;
	private final Options options;
	private final Class<?> triggerReceiver;

	Notification(Context context, Options options, Class<?> triggerReceiver)
	{
		this.context = context;
		this.options = options;
		this.triggerReceiver = triggerReceiver;
	}

	public Options getOptions()
	{
		return options;
	}

	public boolean isRepeating()
	{
		return options.getRepeatInterval() > 0;
	}

	// off the status bar; its schedule is kept
	public void clear()
	{
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(options.getId());
	}

	// off the status bar, and the alarm that would show it again dropped
	public void cancel()
	{
		clear();
		if (triggerReceiver != null)
		{
			Intent intent = new Intent(context, triggerReceiver);
			PendingIntent alarm = PendingIntent.getBroadcast(context, options.getId(), intent, PendingIntent.FLAG_IMMUTABLE);
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm);
		}
	}
}
