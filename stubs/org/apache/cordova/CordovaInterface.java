// Stand-in for Apache Cordova's CordovaInterface (the framework can't run here, see README):
// what the host hands its plugins, with only the members this project calls.
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

public class CordovaInterface
{
	private final Activity activity;

	public CordovaInterface(Activity activity)
	{
		this.activity = activity;
	}

	public Activity getActivity()
	{
		return activity;
	}

	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode)
	{
		activity.startActivityForResult(intent, requestCode);
	}
}
