package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the obfuscated support name {@code a_2} (ContextCompat) that the screens call:
 * hands on to the real {@link ContextCompat} of the support library.
 */
public final class a_2
{
	private a_2()
	{
	}

	public static int checkSelfPermission(Context context, String permission)
	{
		return ContextCompat.checkSelfPermission(context, permission);
	}
}
