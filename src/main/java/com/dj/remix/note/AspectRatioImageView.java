package com.dj.remix.note;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that first caps its available size at a fraction of a chosen ancestor's size. It then
 * sizes itself to the drawable's aspect ratio on the axes its flags select.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of the adjust attribute sets adjustWidth and bit 2 sets adjustHeight, so a value of
		// 3 turns on both.
		adjustWidth  = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// NO_ID means no ancestor is given, and the ancestor-based cap below is skipped.
		parentViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_ancestor, NO_ID);
		widthRatio   = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio  = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		attributes.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int	widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int	heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int	widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int	heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int	paddingWidth = getPaddingLeft() + getPaddingRight();
		final int	paddingHeight = getPaddingTop() + getPaddingBottom();
		double rawWidth = widthSize - paddingWidth;
		double rawHeight = heightSize - paddingHeight;
		ViewParent parent = getParent();

		// Limit the available size to a fraction of the size
		// of the given ancestor view.
		
		if (this.parentViewId != NO_ID &&
			(this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
			// Get the specified parent view.
			
			View container;
			
	        // The nearest ancestor with a matching id is used. If none matches, the available size
	        // stays as given.
	        for (container = (View)parent; container != null; container = container.getParent() instanceof View ? (View)container.getParent() : null) {
	        	if (container.getId() == this.parentViewId) {
					ViewGroup.LayoutParams lp = container.getLayoutParams();
					
					if (lp != null) {
						// A fixed positive layout size is preferred, otherwise the ancestor's last
						// measured size. Example: 1000 px wide, ratio 0.5, padding 20 gives a cap
						// of 480.
						double r = lp.width > 0? lp.width: container.getMeasuredWidth();
						
						r *= this.widthRatio;
						r -= paddingWidth;
						
						// A non-positive cap is ignored, and the cap can only shrink the size,
						// never grow it.
						if (r > 0. && rawWidth > r) {
							rawWidth = r;
						}
						
						r = lp.height > 0? lp.height: container.getMeasuredHeight();
						
						r *= this.heightRatio;
						r -= paddingHeight;

						if (r > 0. && rawHeight > r) {
							rawHeight = r;
						}
					}
					break;
	        	}
	        }
		}
		
		// Adjust the measured size to match the aspect ratio
		// of the drawable.
		
		final Drawable drawable = getDrawable();

		if (drawable != null) {
			if (this.adjustWidth && this.adjustHeight) {
				final double rawDrawableWidth = drawable.getIntrinsicWidth();
				final double rawDrawableHeight = drawable.getIntrinsicHeight();

				if (rawDrawableWidth > 0 && rawDrawableHeight > 0 &&
					(widthMode != MeasureSpec.UNSPECIFIED || heightMode != MeasureSpec.UNSPECIFIED)) {
					// Both axes get one scale, so the image fits inside. Example: room 400x300,
					// drawable 200x100 gives scales 2 and 3; 2 wins, giving 400x200 plus padding.
					// An UNSPECIFIED axis (a scroll container's) sets no limit.
					final double scaleWidth = widthMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(rawWidth / rawDrawableWidth);
					final double scaleHeight = heightMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(rawHeight / rawDrawableHeight);
					final double imageScale = Math.min(scaleWidth, scaleHeight);

					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int)(rawDrawableWidth * imageScale + 0.5d) + paddingWidth,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
									(int)(rawDrawableHeight * imageScale + 0.5d) + paddingHeight,
									MeasureSpec.EXACTLY));
				} else {
					// Drawables without an intrinsic size report -1, and with no limit on either axis
					// there is nothing to fit, so default measuring is used.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.adjustWidth) {
				final double rawDrawableWidth = drawable.getIntrinsicWidth();

				if (rawDrawableWidth > 0) {					
					final double rawDrawableHeight = drawable.getIntrinsicHeight();
					// Height follows from width at the drawable's ratio. Example: width 300,
					// drawable 600x400 gives 200.5, stored as 200. The width spec passes through
					// unchanged.
					final double height = 0.5d + rawWidth * rawDrawableHeight / rawDrawableWidth;
					
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int)height + paddingHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.adjustHeight) {
				final double rawDrawableHeight = drawable.getIntrinsicHeight();

				if (rawDrawableHeight > 0) {
					final double rawDrawableWidth = drawable.getIntrinsicWidth();
					// Width follows from height at the drawable's ratio, and the height spec
					// passes through unchanged.
					final double width = 0.5d + rawHeight * rawDrawableWidth / rawDrawableHeight;
					
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)width + paddingWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
