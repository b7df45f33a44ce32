/*
 * Linear layout that paints a drawable over the strips of its area covered by system window
 * insets, taking the insets from fitSystemWindows. It reads the same styleable attribute as the
 * frame-layout variant to get the drawable. Nothing extra is drawn until insets are known; after
 * that each draw covers the top, bottom, left and right strips above the children. The drawable's
 * callback points at the view only between attach and detach.
 */
package com.ixlevan.banjarmasinradios;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout
{
	/**
	 * The scrim drawable; a null value keeps the view from ever painting strips.
	 */
	private Drawable backgroundDrawable;
	private Rect insets;
	/**
	 * One rectangle reused for all four strips, avoiding allocation inside draw.
	 */
	private Rect scrimBounds = new Rect() ;
	private InsetsCallback insetsCallback;

	public ScrimInsetsLinearLayout(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		initAttributes(context, attributeSet, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attributeSet, int defStyle)
	{
		super(context, attributeSet, defStyle);
		initAttributes(context, attributeSet, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attributeSet, int defStyle)
	{
		TypedArray typedArray;

		// The drawable is read before the array is recycled; it cannot be read after
		// recycle.
		typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);

		if(typedArray != null)
		{
			backgroundDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
			typedArray.recycle();
			// Starts as willNotDraw; fitSystemWindows enables drawing when there are insets and a
			// drawable.
			setWillNotDraw(true);
		}
	}

	@Override
	public void draw(Canvas canvas)
	{
		// The scrim is painted after the children so it covers them.
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();

		if((insets != null) && (backgroundDrawable != null))
		{
			// Full-width top and bottom strips plus side strips between them avoid painting the
			// corners twice; for a 720 by 1280 view with insets top 50, bottom 96, left 0 and
			// right 0, top is (0,0,720,50), bottom (0,1184,720,1280), and the side strips have
			// zero width.
			int restoreToCount = canvas.save();

			// Offsets the scroll so the strips stay at the visible edges rather than moving with
			// scrolled content.
			canvas.translate(getScrollX(), getScrollY());

			// Top
			scrimBounds.set(0, 0, width, insets.top);
			backgroundDrawable.setBounds(scrimBounds);
			backgroundDrawable.draw(canvas);

			// Bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
			backgroundDrawable.setBounds(scrimBounds);
			backgroundDrawable.draw(canvas);

			// Left
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			backgroundDrawable.setBounds(scrimBounds);
			backgroundDrawable.draw(canvas);

			// Right
			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			backgroundDrawable.setBounds(scrimBounds);
			backgroundDrawable.draw(canvas);

			canvas.restoreToCount(restoreToCount);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect rect)
	{
		// Stored as a copy so the caller's rect can change freely; returning true marks the insets
		// consumed, keeping children from applying them.
		insets = new Rect(rect);
		setWillNotDraw(backgroundDrawable == null);
		ViewCompat.postInvalidateOnAnimation(this);

		return true;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if(backgroundDrawable != null)
		{
			// While attached, the drawable can invalidate this view; the callback is removed on
			// detach so the drawable no longer holds the view.
			backgroundDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if(backgroundDrawable != null)
		{
			backgroundDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(InsetsCallback callback)
	{
		insetsCallback = callback;
	}

	// Inner and Anonymous Classes

	public static interface InsetsCallback
	{
	}
}
