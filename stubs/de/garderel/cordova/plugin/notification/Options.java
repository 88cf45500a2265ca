// Stand-in for the local-notification plugin's Options (that plugin is served nowhere, see README):
// the tapped notification's settings, read from its JSON.
package de.garderel.cordova.plugin.notification;

import java.util.Arrays;

import org.json.JSONObject;

public class Options
{
	// the intent extra that carries the notification's JSON
	public static final String EXTRA = "NOTIFICATION_OPTIONS";

	private final JSONObject options;

	public Options(JSONObject options)
	{
		this.options = options;
	}

	public int getId()
	{
		return options.optInt("id", 0);
	}

	public boolean isOngoing()
	{
		return options.optBoolean("ongoing", false);
	}

	public String getCategory()
	{
		return options.optString("category", "");
	}

	// "every" is a number of minutes, or minute, hour, day or week; 0 when it does not repeat
	public long getRepeatInterval()
	{
		String every = options.optString("every", "");
		int unit = Arrays.asList("minute", "hour", "day", "week").indexOf(every);
		if (unit >= 0)
		{
			return new long[] { 1, 60, 1440, 10080 }[unit];
		}
		return every.matches("\\d+") ? Long.parseLong(every) : 0;
	}
}
