// Stand-in for the local-notification plugin's TriggerReceiver (that plugin is served nowhere, see README):
// the receiver of a notification's alarm. Showing the notification when it fires is the plugin's part,
// which this project does not stand in for; the project only names the class.
package de.garderel.cordova.plugin.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TriggerReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
