/*
 * TextView that always reports being focused, so focus-dependent TextView behaviour such as
 * marquee scrolling runs without real focus.
 */
package com.ixlevan.banjarmasinradios;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{
	public ScrollingTextView(Context context)
	{
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
	}

	public ScrollingTextView(Context context, AttributeSet attributeSet, int defStyleAttr)
	{
		super(context, attributeSet, defStyleAttr);
	}

	@Override
	public boolean isFocused()
	{
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
		// Focus losses are not passed on, so TextView never runs its focus-lost handling; gains go
		// through as usual.
		if(focused)
		{
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean focused)
	{
		// Window focus losses are dropped in the same way, and gains reach TextView.
		if(focused)
		{
			super.onWindowFocusChanged(focused);
		}
	}
}
