/*
 * Runs under Robolectric with native graphics so the decor view really renders. The @Before and
 * @After methods bracket each test with two RadioServer instances, and the test checks the list's
 * seven titles and which activity a tap starts.
 */
package com.ixlevan.banjarmasinradios;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.RadioServer;

/**
 * Starts the app at its launcher with the stand-in stations running, saves a picture of its
 * screen to target/launcher.png and opens a station screen from it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLaunchTest
{
	private final List<RadioServer> stations = new ArrayList<RadioServer>();

	@Before
	public void startStations() throws Exception
	{
		// These are fixed ports 8000 and 8001, so nothing else may hold them while the test runs.
		stations.add(RadioServer.start(8000, "Station One", 128, "Song One", 100));
		stations.add(RadioServer.start(8001, "Station Two", 64, "Song Two", 50));
	}

	@After
	public void stopStations()
	{
		for(RadioServer station : stations)
		{
			// Each server started in @Before is closed here, which frees its port for the next
			// test.
			station.close();
		}
	}

	@Test
	public void launcherListsTheScreensAndStartsTheTappedOne() throws Exception
	{
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		View decor = activity.getWindow().getDecorView();
		// setupActivity has already laid out the window, so the decor has a non-zero size for the
		// bitmap.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The relative path needs an existing target directory under the working directory.
		try(OutputStream out = new FileOutputStream("target/launcher.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(7, list.getAdapter().getCount());
		for(int i = 0; i < 7; i++)
		{
			// Row i should show the title string of Radio1754 followed by 23 + i, so rows 0 to 6
			// map to Radio175423 through Radio175429.
			int title = activity.getResources().getIdentifier("Radio1754" + (23 + i) + "_activity_title", "string",
					activity.getPackageName());
			assertEquals(activity.getString(title), list.getAdapter().getItem(i));
		}

		// By the same 23 + i rule, position 5 is Radio175428.
		list.performItemClick(null, 5, 5);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.ixlevan.banjarmasinradios.Radio175428", started.getComponent().getClassName());
	}
}
