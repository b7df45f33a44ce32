package com.ixlevan.banjarmasinradios;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.RadioServer;

/**
 * Runs one station screen as the app joins it: the stand-in stations on ports 8000 and 8001, their
 * streams known to the media player, AudioService bound for real, and every service intent the
 * screen starts delivered to the real service (AudioService, the screen's PlaylistManager).
 * close() stops all of it.
 */
final class ScreenTestSupport<A extends Activity>
{
	private static final long TIMEOUT_MS = 20000;

	final Application app = RuntimeEnvironment.getApplication();
	/** Every service intent delivered so far, in order. */
	final List<Intent> delivered = new ArrayList<Intent>();
	final AudioService audio;
	ActivityController<A> controller;

	private final Class<A> screen;
	private final List<RadioServer> stations = new ArrayList<RadioServer>();
	private final Map<String, ServiceController<? extends Service>> services =
			new HashMap<String, ServiceController<? extends Service>>();

	/**
	 * Starts the stations and registers each entry of the screen's files array, and the /stream of
	 * its server, with the media player.
	 */
	ScreenTestSupport(Class<A> screen, int filesArray) throws IOException
	{
		this.screen = screen;
		stations.add(RadioServer.start(8000, "Station One", 128, "Song One", 100));
		stations.add(RadioServer.start(8001, "Station Two", 64, "Song Two", 50));
		for(String file : app.getResources().getStringArray(filesArray))
		{
			URL url = new URL(file);
			addMedia(file);
			addMedia(url.getProtocol() + "://" + url.getAuthority() + "/stream");
		}
		audio = (AudioService) service(AudioService.class.getName());
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audio.onBind(new Intent(app, AudioService.class)));
	}

	private static void pause(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch(InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}

	private static void addMedia(String url)
	{
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 0));
	}

	private Service service(String className)
	{
		ServiceController<? extends Service> service = services.get(className);
		if(service == null)
		{
			try
			{
				service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
			}
			catch(ClassNotFoundException e)
			{
				throw new AssertionError(e);
			}
			services.put(className, service);
		}
		return service.get();
	}

	/**
	 * Starts the launcher, taps the row at the position and returns the intent it starts.
	 */
	Intent openFromLauncher(int position)
	{
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ListView screens = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		screens.performItemClick(null, position, position);
		return shadowOf(main).getNextStartedActivity();
	}

	/**
	 * Launches the screen (intent may be null) and waits until the condition holds.
	 */
	A launch(Intent intent, BooleanSupplier ready)
	{
		controller = Robolectric.buildActivity(screen, intent).setup();
		waitFor(ready);
		return controller.get();
	}

	A activity()
	{
		return controller.get();
	}

	/**
	 * Delivers the started service intents and runs the main looper, until the condition holds;
	 * fails after TIMEOUT_MS.
	 */
	void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while(true)
		{
			Intent intent;
			while((intent = shadowOf(app).getNextStartedService()) != null)
			{
				delivered.add(intent);
				service(intent.getComponent().getClassName()).onStartCommand(intent, 0, delivered.size());
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if(condition.getAsBoolean())
			{
				return;
			}
			if(System.currentTimeMillis() > end)
			{
				fail("timed out waiting");
			}
			pause(10);
		}
	}

	/**
	 * True once a service intent with the action was delivered.
	 */
	boolean wasDelivered(String action)
	{
		for(Intent intent : delivered)
		{
			if(action.equals(intent.getAction()))
			{
				return true;
			}
		}
		return false;
	}

	RecyclerView list()
	{
		return (RecyclerView) activity().findViewById(R.id.recycler);
	}

	/**
	 * The row view at the position, once the list has laid it out.
	 */
	View row(int position)
	{
		final RecyclerView list = list();
		waitFor(() -> list.getLayoutManager().findViewByPosition(position) != null);
		return list.getLayoutManager().findViewByPosition(position);
	}

	boolean clickMenu(int id)
	{
		return shadowOf(activity()).clickMenuItem(id);
	}

	/**
	 * Builds the row's context menu and selects its entry of the group.
	 */
	boolean clickContextItem(int position, int group)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(activity());
		row(position).createContextMenu(menu);
		for(int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			if(item.getGroupId() == group)
			{
				return activity().onContextItemSelected(item);
			}
		}
		throw new AssertionError("no context entry in group " + group);
	}

	/**
	 * Selects the row's "Track info" entry (group 6) and waits until the info dialog shows.
	 */
	Dialog openTrackInfo(int position)
	{
		if(!clickContextItem(position, 6))
		{
			fail("track info not handled");
		}
		waitFor(() -> latestDialog() != null && latestDialog().findViewById(R.id.shoutcast_text) != null
				&& latestDialog().isShowing());
		return latestDialog();
	}

	/**
	 * Asserts that the info dialog shows station one's status: its max listeners, bitrate and song.
	 */
	static void assertStationOneInfo(Dialog dialog)
	{
		Context c = dialog.getContext();
		String info = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(info, info.contains(c.getString(R.string.metadata_max_listeners, 100)));
		assertTrue(info, info.contains(c.getString(R.string.metadata_bitrate, 128)));
		String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
		assertTrue(title, title.startsWith("Station One") && title.endsWith("Song One"));
	}

	static CharSequence latestToast()
	{
		return ShadowToast.getTextOfLatestToast();
	}

	static Dialog latestDialog()
	{
		return ShadowDialog.getLatestDialog();
	}

	/** Takes the station at the index (0 for port 8000) off the air, so lookups on it fail. */
	void closeStation(int index)
	{
		stations.get(index).close();
	}

	/**
	 * Destroys the screen first: its receivers leave LocalBroadcastManager, which outlives the test.
	 */
	void close()
	{
		try
		{
			if(controller != null)
			{
				controller.pause().stop().destroy();
			}
			for(ServiceController<? extends Service> service : services.values())
			{
				service.destroy();
			}
		}
		finally
		{
			for(RadioServer station : stations)
			{
				station.close();
			}
		}
	}
}
