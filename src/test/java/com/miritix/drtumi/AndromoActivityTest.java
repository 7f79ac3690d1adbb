/*
 * Checks AndromoActivity through a minimal subclass under Robolectric. Building with setup() runs
 * the full create, start and resume path. After that the layout's toolbar must carry the screen's
 * title string, and the swatch callback must have reported the toolbar's background colour.
 */
package com.miritix.drtumi;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.Toolbar;
import android.os.Bundle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest
{
	/** The smallest screen: audio_main and a title, like the audio screens. */
	public static class Screen extends AndromoActivity
	{
		/**
		 * Stays -1 until onToolbarSwatchReady runs, so an unchanged value shows the callback never
		 * came.
		 */
		int swatch = -1;

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setToolbarTitle(R.string.Audio543434_activity_title);
		}

		/**
		 * Only the layout and the swatch hook matter to the test; the other overrides return fixed
		 * values.
		 */
		@Override protected void setContentView() { setContentView(R.layout.audio_main); }
		@Override protected void onToolbarSwatchReady(int backgroundColor, int titleColor) { swatch = backgroundColor; }
		@Override protected String getActivityTitleForAnalytics() { return ""; }
		@Override protected String getActivityTypeForAnalytics() { return ""; }
		@Override protected boolean getHandleCustomWindowColor() { return false; }
		@Override public String[] getParentClassNamesArray() { return new String[0]; }
		@Override protected boolean isDetailActivity() { return false; }
		@Override protected boolean isParentReachable() { return false; }
		@Override protected boolean isToolbarEnabled() { return true; }
	}

	@Test
	public void layoutToolbarIsTheActionBarAndShowsTheTitle()
	{
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

		Toolbar toolbar = screen.findViewById(R.id.toolbar);
		assertEquals("Audio 1", String.valueOf(toolbar.getTitle()));
		// The screen gets the toolbar's colour (the theme's colorPrimary) after its onCreate.
		assertEquals(0xFF3F51B5, screen.swatch);
	}
}
