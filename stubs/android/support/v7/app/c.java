package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the obfuscated support name {@code c} (AlertDialog) and its builder {@code c.a_2}
 * that the screens call: hands on to the real {@link AlertDialog.Builder} of the support library.
 */
public final class c
{
	private c()
	{
	}

	public static class a_2
	{
		private final AlertDialog.Builder builder;

		public a_2(Context context)
		{
			builder = new AlertDialog.Builder(context);
		}

		/** Makes the dialog cancelable. */
		public a_2 a()
		{
			builder.setCancelable(true);
			return this;
		}

		/** Sets the dialog's view. */
		public a_2 a(View view)
		{
			builder.setView(view);
			return this;
		}

		/** Sets the positive (OK) button's listener. */
		public a_2 a(DialogInterface.OnClickListener listener)
		{
			builder.setPositiveButton(android.R.string.ok, listener);
			return this;
		}

		public a_2 a(DialogInterface.OnCancelListener listener)
		{
			builder.setOnCancelListener(listener);
			return this;
		}

		public a_2 b(CharSequence message)
		{
			builder.setMessage(message);
			return this;
		}

		/** Sets the negative (Cancel) button's listener. */
		public a_2 b(DialogInterface.OnClickListener listener)
		{
			builder.setNegativeButton(android.R.string.cancel, listener);
			return this;
		}

		/** Creates the dialog. */
		public AlertDialog b()
		{
			return builder.create();
		}
	}
}
