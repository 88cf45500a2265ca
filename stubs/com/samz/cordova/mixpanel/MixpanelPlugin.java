// Stand-in for the app's version of cordova-plugin-mixpanel (it can't be had, see README):
// only the shared Mixpanel instance that the published plugin keeps private.
package com.samz.cordova.mixpanel;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

public class MixpanelPlugin
{
	public static MixpanelAPI mixpanel;
}
