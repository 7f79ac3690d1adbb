/*
 * Measures AspectRatioImageView with a 100x50 drawable. The adjust attribute says which side
 * follows the drawable's 2:1 ratio, and widthRatio with parentId caps the width to a fraction of a
 * named ancestor's width. Each case builds its attributes in code instead of inflating a layout.
 */
package com.miritix.drtumi;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** A 100x50 drawable. */
	private static Drawable drawable()
	{
		ColorDrawable d = new ColorDrawable(0xFF0000FF) {
			@Override public int getIntrinsicWidth() { return 100; }
			@Override public int getIntrinsicHeight() { return 50; }
		};
		return d;
	}

	private AspectRatioImageView inflate(String adjust, String widthRatio)
	{
		// widthRatio and parentId are always added together; parentId names the ancestor whose
		// width the ratio scales.
		Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
		if (widthRatio != null)
		{
			builder.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.parentId, "@android:id/content");
		}
		AttributeSet attrs = builder.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		view.setImageDrawable(drawable());
		return view;
	}

	@Test
	public void sizesFromTheDrawableRatio()
	{
		AspectRatioImageView width = inflate("width", null);
		// The width is fixed at 300, so the height follows the 2:1 ratio: 300 / 2 = 150, well
		// under the 1000 limit.
		width.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(300, width.getMeasuredWidth());
		assertEquals(150, width.getMeasuredHeight());

		AspectRatioImageView both = inflate("width|height", null);
		// Both sides may shrink: the height is held to 100, so the width becomes 100 * 2 = 200,
		// inside the 300 limit.
		both.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
		assertEquals(200, both.getMeasuredWidth());
		assertEquals(100, both.getMeasuredHeight());
	}

	@Test
	public void isCappedByTheScaledAncestor()
	{
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(android.R.id.content);
		// The ancestor is never measured; it only has 400x400 layout params.
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		AspectRatioImageView view = inflate("width", "0.5");
		ancestor.addView(view);
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		// 400 * 0.5 = 200 wide at most, so 100 high.
		assertEquals(100, view.getMeasuredHeight());
	}
}
