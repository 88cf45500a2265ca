// Stand-in for the local-notification plugin's ClickActivity (that plugin is served nowhere, see README):
// the activity Android starts on a tap on a notification or one of its action buttons.
package de.garderel.cordova.plugin.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class ClickActivity extends Activity
{
	// the intent extra that carries the tapped action button's identifier
	public static final String EXTRA_ACTION = "NOTIFICATION_ACTION_IDENTIFIER";

	protected String actionIdentifier;

	@Override
	protected void onCreate(Bundle state)
	{
		super.onCreate(state);
		try
		{
			Options options = new Options(new JSONObject(getIntent().getStringExtra(Options.EXTRA)));
			Notification notification = buildNotification(new Builder(this, options));
			actionIdentifier = getIntent().getStringExtra(EXTRA_ACTION);
			onClick(this, notification);
		}
		catch (JSONException e)
		{
			finish();
		}
	}

	public Notification buildNotification(Builder builder)
	{
		return builder.build();
	}

	// brings the app up, then clears a repeating notification or cancels a one-off one
	public void onClick(Context context, Notification notification)
	{
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launch != null)
		{
			launch.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(launch);
		}
		if (!notification.getOptions().isOngoing())
		{
			if (notification.isRepeating())
			{
				notification.clear();
			}
			else
			{
				notification.cancel();
			}
		}
		finish();
	}
}
