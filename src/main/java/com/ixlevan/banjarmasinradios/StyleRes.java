package com.ixlevan.banjarmasinradios;

public final class StyleRes
{
	public static final class Styleables
	{
		// Index 0 is the scrim drawable.
		public static final int[] ScrimInsetsFrameLayout = { R.attr.insetForeground };
	}
}
