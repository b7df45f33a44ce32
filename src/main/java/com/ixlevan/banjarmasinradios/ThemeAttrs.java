/*
 * Reads text colours from the style that a theme attribute points to: getThemeResId finds the
 * style, obtainAttributes loads its two colours, and the two getters pick one of them by index.
 */
package com.ixlevan.banjarmasinradios;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

public final class ThemeAttrs
{
	private ThemeAttrs()
	{
	}

	/**
	 * The style the attribute names in the activity theme, or 0.
	 */
	public static int getThemeResId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if(context.getTheme().resolveAttribute(attr, value, true))
		{
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * The style's primary (index 0) and secondary (index 1) text colours.
	 */
	public static TypedArray obtainAttributes(Context context, int style)
	{
		// The order of this array fixes the indexes the getters use; the caller should recycle the
		// returned TypedArray when done.
		return context.obtainStyledAttributes(style,
				new int[] { android.R.attr.textColorPrimary, android.R.attr.textColorSecondary });
	}

	public static int getIconColor(TypedArray attributes)
	{
		return attributes.getColor(0, 0xDFFFFFFF);
	}

	public static int getSecondaryColor(TypedArray attributes, int fallback)
	{
		return attributes.getColor(1, fallback);
	}
}
