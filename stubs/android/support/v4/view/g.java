package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

/**
 * Stand-in for the obfuscated support name {@code g} (MenuItemCompat) that the screens call to
 * show and hide the refresh spinner: hands on to the real {@link MenuItemCompat}.
 */
public final class g
{
	private g()
	{
	}

	/** Shows a spinner in place of the item's icon. */
	public static MenuItem b(MenuItem item)
	{
		return MenuItemCompat.setActionView(item, com.miritix.drtumi.R.layout.refresh_progress);
	}

	/** Puts the item's icon back. */
	public static MenuItem a(MenuItem item)
	{
		return MenuItemCompat.setActionView(item, (View) null);
	}
}
