/*
 * Base activity that the app's screens extend. onCreate calls the screen's setContentView hook.
 * When isToolbarEnabled is true, it then installs R.id.toolbar as the support action bar and shows
 * Up according to isParentReachable. onPostCreate runs after the subclass's onCreate, passes the
 * theme's colorPrimary to onToolbarSwatchReady, and posts onDelayedAdLoad so that it runs
 * afterwards. Up navigation starts the first name from getParentClassNamesArray.
 * ParentNavigationHelper checks those names against loadable classes and the activities declared
 * for this app.
 */
package com.miritix.drtumi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the screen's content view through a hook, makes the layout's
 * toolbar the action bar (with Up when a parent screen is reachable), hands the toolbar colour to
 * the screen once it is built and then lets it load its ad.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Tells whether a screen's Up target is a screen of this app.
	 */
	public static class ParentNavigationHelper
	{
		public ParentNavigationHelper()
		{
		}

		/**
		 * True when the activity's parent class names name an activity of this app other than the
		 * activity itself. The style ("material") is the Up-arrow style and does not change the
		 * answer.
		 */
		public boolean isReachable(AndromoActivity activity, String style)
		{
			// Tries the names in order. The first name that loads, is an Activity subclass other
			// than this screen's own class, and is declared for this app makes the answer true.
			for (String name : activity.getParentClassNamesArray())
			{
				try
				{
					Class<?> parent = Class.forName(name);
					// Skipping the screen's own class stops a screen from counting as its own
					// parent. The isAssignableFrom check drops names of classes that are not
					// activities.
					if (parent != activity.getClass() && Activity.class.isAssignableFrom(parent))
					{
						// getActivityInfo throws NameNotFoundException when the class is not
						// declared as an activity of this package, and the catch treats that like
						// an unknown name. The returned info itself is not used.
						activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
						return true;
					}
				}
				catch (ClassNotFoundException | PackageManager.NameNotFoundException e)
				{
					// Not a screen of this app: try the next name.
				}
			}
			// Also reached for an empty array, so a screen that lists no parents is never
			// reachable.
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The hook must run before the toolbar lookup, because findViewById only finds the toolbar
		// once the layout is set.
		setContentView();
		if (isToolbarEnabled())
		{
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			// Relies on the toolbar installed just above, so a screen returning true from
			// isToolbarEnabled must have a layout holding R.id.toolbar.
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// The screen's views exist now (its onCreate has run), so it can colour them.
		onToolbarSwatchReady(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary), -1);
		// Posting to this thread's queue runs onDelayedAdLoad later, after onPostCreate and the
		// rest of the current message have returned.
		new Handler().post(new Runnable()
		{
			@Override
			public void run()
			{
				onDelayedAdLoad();
			}
		});
	}

	/** Sets the action bar's title. */
	protected void setToolbarTitle(int resId)
	{
		// Needs an action bar, so it is only for screens whose isToolbarEnabled is true.
		getSupportActionBar().setTitle(resId);
	}

	/**
	 * Called by the screens after inflating their own menu; the base adds no items of its own.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaultItems)
	{
		// Returning true keeps the menu shown. The inflater, menu and flag are not used here.
		return true;
	}

	/** Called once after the screen is created, so it can load its ad; nothing to load here. */
	public void onDelayedAdLoad()
	{
	}

	/** Up starts the first parent screen, clearing the screens above it. */
	@Override
	public boolean onSupportNavigateUp()
	{
		String[] parents = getParentClassNamesArray();
		// With no parents listed, the default Up behaviour of AppCompatActivity applies.
		if (parents.length == 0)
		{
			return super.onSupportNavigateUp();
		}
		// Only the first name is used. FLAG_ACTIVITY_CLEAR_TOP closes the screens above an
		// existing instance of that screen in the task instead of stacking a new copy on top.
		startActivity(new Intent().setClassName(this, parents[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		// Finishing this screen as well keeps it off the back stack even when the parent was not
		// below it.
		finish();
		return true;
	}

	/** Sets the screen's layout (one that holds the R.id.toolbar Toolbar). */
	protected abstract void setContentView();

	/** Toolbar colours for the screen's own views; -1 means none for either. */
	protected abstract void onToolbarSwatchReady(int backgroundColor, int titleColor);

	/** Title of the screen for analytics (no analytics service is built in). */
	protected abstract String getActivityTitleForAnalytics();

	/** Type of the screen for analytics. */
	protected abstract String getActivityTypeForAnalytics();

	/** Whether the screen sets its own window colour; the base leaves it alone either way. */
	protected abstract boolean getHandleCustomWindowColor();

	/** Class names of the screens Up leads to, first one used; empty for none. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	/** Whether Up is shown. */
	protected abstract boolean isParentReachable();

	/** Whether the layout's toolbar becomes the action bar. */
	protected abstract boolean isToolbarEnabled();
}
