package com.miritix.drtumi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that sizes itself from its drawable's aspect ratio, optionally capped by a scaled
 * size of one ancestor.
 */
public class AspectRatioImageView extends ImageView
{
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust is a flag set: bit 1 adjusts the width and bit 2 the height. Both may be
		// set.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// View.NO_ID means there is no ancestor limit.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		double parentWidthSize = widthSize;
		double parentHeightSize = heightSize;
		
		int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
		
		parentWidthSize = widthSize - paddingWidth;
		parentHeightSize = heightSize - paddingHeight;
		
		// With both ratios at 1.0 the ancestor is never looked up, even if an id is given.
		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			// If an ancestor with the given id exists, limit the available size to its scaled size
			ViewParent ancestor = getParent();
			// Stops at the first matching ancestor or at the first parent that is not a View.
			while (ancestor instanceof View)
			{
				View parent = (View)ancestor;
				if (parent.getId() == parentId)
				{
					ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
					if (parentLayoutParams != null)
					{
						// Only a fixed size in the layout params is positive. MATCH_PARENT and
						// WRAP_CONTENT fall back to the measured size, which may come from an
						// earlier pass. Example: width 400, widthRatio 0.5 and padding 20 give a
						// limit of 180.
						double width = (parentLayoutParams.width > 0) ? parentLayoutParams.width : parent.getMeasuredWidth();
						double limitWidth = width * widthRatio - paddingWidth;
						double height = (parentLayoutParams.height > 0) ? parentLayoutParams.height : parent.getMeasuredHeight();
						double limitHeight = height * heightRatio - paddingHeight;

						// A limit only ever shrinks the space, and it is ignored when zero or
						// negative.
						if (limitWidth > 0 && parentWidthSize > limitWidth) parentWidthSize = limitWidth;
						if (limitHeight > 0 && parentHeightSize > limitHeight) parentHeightSize = limitHeight;
					}
					break;
				}
				
				ancestor = parent.getParent();
			}
		}

		Drawable d = this.getDrawable();

		if (d != null)
		{
			if (adjustWidth && adjustHeight)
			{
				// scale width and height (have to do a little math here, in
				// order to determine the scale factor such that the image does not exceed either the width or height
				double dwidth = d.getIntrinsicWidth();
				double dheight = d.getIntrinsicHeight();
				
				// Drawables without an intrinsic size report -1 and get standard measuring.
				if (dwidth > 0 && dheight > 0)
				{
					// The smaller scale keeps both sides in bounds. Example: with 300x200
					// available and a 100x50 drawable, scale is min(3, 4) = 3, giving 300x150 plus
					// padding.
					double scale = Math.min(Math.abs(parentWidthSize / dwidth), Math.abs(parentHeightSize / dheight));
	
					// round to nearest pixel
					dwidth = (int)((dwidth * scale) + 0.5);
					dheight = (int)((dheight * scale) + 0.5);
					
					widthSize = (int)dwidth + paddingWidth;
					heightSize = (int)dheight + paddingHeight;
					
					super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
					return;
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}
			
			if (adjustWidth)
			{
				// scale only width, and we have a width to work from...
				double dwidth = d.getIntrinsicWidth();
				double dheight = d.getIntrinsicHeight();

				if (dwidth > 0)
				{
					// The width spec passes through unchanged. The height is fixed at the drawable
					// height scaled to the available width. Example: 300 wide and a 100x50
					// drawable give a height of 150 plus padding.
					double scale = parentWidthSize / dwidth;
					dwidth *= scale;
					dheight *= scale;
					
					// round to nearest pixel
					dwidth = (int)(dwidth + 0.5);
					dheight = (int)(dheight + 0.5);
	
					heightSize = (int)dheight + paddingHeight;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
					return;
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}
			else if (adjustHeight)
			{
				// scale only height, and we have a height to work from...
				double dwidth = d.getIntrinsicWidth();
				double dheight = d.getIntrinsicHeight();

				if (dheight > 0)
				{
					// The height spec passes through unchanged. The width is fixed at the drawable
					// width scaled to the available height.
					double scale = parentHeightSize / dheight;

					dwidth *= scale;
					dheight *= scale;
					
					// round to nearest pixel
					dwidth = (int)(dwidth + 0.5);
					dheight = (int)(dheight + 0.5);
	
					widthSize = (int)dwidth + paddingWidth;
					super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			}
			else
			{
				// Take the standard measure calculations
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;		
		}
	}
}
