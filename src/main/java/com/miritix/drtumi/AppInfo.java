/*
 * Two static helpers read the application's label: getAppLabelId returns its string resource id
 * from the ApplicationInfo, and getAppName resolves such an id to text.
 */
package com.miritix.drtumi;

import android.content.Context;

/**
 * The application's label.
 */
public final class AppInfo
{
	private AppInfo()
	{
	}

	/** The string id of the application label. */
	public static int getAppLabelId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	/** The text of that label. */
	public static String getAppName(Context context, int appLabelId)
	{
		return context.getString(appLabelId);
	}
}
