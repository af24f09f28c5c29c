package com.lorrerel.rashed_almajid2;

import android.content.Context;

/** The app's display name, for the share text. */
public class AppIdentity {
	/** The string resource of the app's label. */
	public static int getDefaultId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int id) {
		return context.getString(id);
	}
}
