/*
 * Static helpers that read one theme attribute at a time through obtainStyledAttributes, each
 * recycling the TypedArray right after its single read.
 */
package com.miritix.drtumi;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes: resources and colours the screens tint their controls with.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/** The resource id the theme attribute points to, 0 if unset. */
	public static int getAttrResourceId(Context context, int attr)
	{
		// Resolves against the context's own theme, so pass a context from getThemeAttributes to
		// read another theme.
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int resId = a.getResourceId(0, 0);
		a.recycle();
		return resId;
	}

	/** The context with the given theme (or theme overlay) applied. */
	public static Context getThemeAttributes(Context context, int themeRes)
	{
		// A new wrapper on each call, with its theme layered over the base context's.
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The theme's primary text colour. */
	public static int getPrimaryTextColor(Context themed)
	{
		return getColorAttribute(themed, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text colour, or the active colour at half alpha if it has none. */
	public static int getInactiveColor(Context themed, int activeColor)
	{
		TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		// E.g. active 0xFF3F51B5 with no secondary colour gives 0x803F51B5: the RGB part is kept
		// and the alpha set to 0x80.
		int color = a.getColor(0, (activeColor & 0x00FFFFFF) | 0x80000000);
		a.recycle();
		return color;
	}

	/** The colour of a theme attribute, 0 if unset. */
	public static int getColorAttribute(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}
}
