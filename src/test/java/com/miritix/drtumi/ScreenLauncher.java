/*
 * A manual tool: it launches the screen named by the "screen" system property, waits for its list
 * to fill, prints the toolbar title, the visible rows and the track line, and saves a PNG of the
 * window. Because it passes true to ScreenHarness, it uses a server that is already running on the
 * port instead of failing.
 */
package com.miritix.drtumi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts one screen as the launcher does (through ScreenHarness), prints what it shows and writes
 * target/SCREEN.png. Not part of `mvn test`; run it with
 * {@code mvn -q test -Dtest=ScreenLauncher -Dscreen=Audio543434 -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScreenHarness.ManagedDialogs.class)
public class ScreenLauncher
{
	@Test
	@SuppressWarnings("unchecked")
	public void launch() throws Exception
	{
		String name = System.getProperty("screen", "Audio543434");
		ScreenHarness harness = new ScreenHarness(true);
		Activity activity = harness.launch((Class<? extends Activity>) Class.forName("com.miritix.drtumi." + name), null);
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Up to 50 rounds of idle plus a 100 ms sleep (about 5 s). The loop stops as soon as the
		// adapter has items; the sleep gives threads outside Robolectric's queues real time to
		// answer.
		for (int round = 0; round < 50 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); round++)
		{
			harness.idle();
			Thread.sleep(100);
		}
		System.out.println(name + ": " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		// Only rows already laid out as children are printed, not every adapter item.
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View row = list.getChildAt(i);
			System.out.println("  " + text(row, R.id.row_title) + " | " + text(row, R.id.row_description));
		}
		System.out.println("Track: " + text(activity.getWindow().getDecorView(), R.id.track_title) + "  "
				+ text(activity.getWindow().getDecorView(), R.id.time_current) + " / " + text(activity.getWindow().getDecorView(), R.id.time_total));
		View decor = activity.getWindow().getDecorView();
		// NATIVE graphics mode makes draw put real pixels into the bitmap; the quality value 100
		// has no effect for PNG.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/" + name + ".png");
		harness.close();
	}

	private static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
