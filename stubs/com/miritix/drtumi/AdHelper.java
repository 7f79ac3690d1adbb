package com.miritix.drtumi;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: no network, no ads. Loading leaves the ad
 * container empty and reloading does nothing.
 */
public final class AdHelper
{
	private AdHelper()
	{
	}

	/** Would load a content ad into the container (may be null); leaves it empty. */
	public static void loadContentAd(Activity activity, LinearLayout container)
	{
	}

	/** Would reload the ads; there are none. */
	public static void reload()
	{
	}
}
