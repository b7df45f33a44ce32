/*
 * Checks that the audio_main layout's root does not draw until it receives insets. After
 * fitSystemWindows with a 20 px top and 10 px bottom inset, it draws the scrim colour over just
 * those bands.
 */
package com.ixlevan.banjarmasinradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes draw really rasterize into the bitmap, so the pixels can be read
 * back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsTest
{
	@Test
	public void consumesInsetsAndDrawsScrimOverThem()
	{
		View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.audio_main, null);
		ScrimInsetsFrameLayout scrim = (ScrimInsetsFrameLayout) root;
		assertTrue(scrim.willNotDraw());

		assertTrue(scrim.fitSystemWindows(new Rect(0, 20, 0, 10)));
		assertFalse(scrim.willNotDraw());

		scrim.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		scrim.layout(0, 0, 100, 100);
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		scrim.draw(new Canvas(bitmap));

		int scrimColor = RuntimeEnvironment.getApplication().getResources().getColor(R.color.scrim);
		// y = 5 lies in the 20 px top band, y = 95 lies in the bottom band (90–100), and y = 50
		// lies outside both.
		assertEquals(scrimColor, bitmap.getPixel(50, 5));
		assertEquals(scrimColor, bitmap.getPixel(50, 95));
		assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
	}
}
