package com.miritix.drtumi;

/**
 * Styleable arrays of the app's custom views.
 */
public final class ViewStyleables
{
	public static final class Styleable
	{
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
