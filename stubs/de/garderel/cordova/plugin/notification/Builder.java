// Stand-in for the local-notification plugin's Builder (that plugin is served nowhere, see README).
package de.garderel.cordova.plugin.notification;

import android.content.Context;

public class Builder
{
	private final Context context;
	private final Options options;
	private Class<?> triggerReceiver;

	public Builder(Context context, Options options)
	{
		this.context = context;
		this.options = options;
	}

	public Builder setTriggerReceiver(Class<?> receiver)
	{
		triggerReceiver = receiver;
		return this;
	}

	public Notification build()
	{
		return new Notification(context, options, triggerReceiver);
	}
}
