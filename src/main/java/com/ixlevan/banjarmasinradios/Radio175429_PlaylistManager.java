/*
 * Loads, expands and saves the app's playlist, one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each request sets a PlaylistStatus
 * that is held in a volatile field and also persisted in SharedPreferences, so the static status
 * queries can read it without a service instance. The loaded or expanded playlist lives in a
 * static field that other code reads and replaces through the static accessors. Expand and save
 * both work on that field, so a load or setCurrentPlaylist must come first. Cancel requests are
 * acted on in onStartCommand on the main thread, which sets flags and cancels the loader and
 * builder that the busy worker is using.
 */
package com.ixlevan.banjarmasinradios;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.ixlevan.banjarmasinradios.PlaylistStatus.*;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Radio175429_PlaylistManager extends IntentService
{
	/**
	 * Shared-preferences file name and the base of every action string; for example ACTION_LOAD is
	 * NAME followed by ".action.LOAD", and broadcasts use NAME + ".broadcast." plus an event name.
	 */
	private static final String NAME = "com.ixlevan.banjarmasinradios.Radio175429.PlaylistManager";
	private static final String ACTION_PREFIX = NAME + ".";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Extra keys use this separate prefix, so senders and receivers must build keys from it, such
	 * as EXTRA_PREFIX + "FILENAME", and not from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.ixlevan.banjarmasinradios.PlaylistManager.extra.";

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; once set it stays set for the life of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Each new request replaces these, and they are kept in fields so onStartCommand and onDestroy
	 * can cancel the running work from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Last status written by setStatus; broadcastError and the not-loaded broadcast read it, so
	 * they must run after the matching setStatus.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	/**
	 * Static so it outlives this service instance and is shared with callers of getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Radio175429_PlaylistManager()
	{
		super("Radio175429_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio175429_PlaylistManager.class);

		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		// A max age of 0 turns off the age check in loadPlaylist, so intents built here load a
		// file whatever its timestamp; an intent without this extra gets the one-day default
		// instead.
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, too old, or the loader failed or was
	 * cancelled; in the last case the status is left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				if(! loader.isCancelled() && ! loader.hasFailed())
				{
					long ageMillis = now - loader.timestamp;

					// For example, with maxAgeMillis 86400000 and a file stamped 90000000 ms
					// before now, ageMillis exceeds the limit and the result is STALE with no
					// playlist; a negative age, from a timestamp in the future, is also STALE.
					if((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis)))
					{
						setStatus(STALE);
					}
					else
					{
						playlist = loader.readPlaylist(this);
						setStatus(FRESH);
						// AudioService is told only on a fresh load, before onHandleIntent
						// publishes the playlist and sends its broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(loader.hasFailed())
				{
					setStatus(ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = UNKNOWN;
		// Reads the persisted status and not the instance field, so it works from any context
		// without a running service; valueOf needs the stored text to be a constant name, which
		// saveStatus writes with name().
		SharedPreferences preferences = contextWrapper.getSharedPreferences(NAME, Context.MODE_PRIVATE);

		if(preferences != null)
		{
			if(preferences.contains("STATUS"))
			{
				String statusName = preferences.getString("STATUS", UNKNOWN.name());

				currentStatus = PlaylistStatus.valueOf(statusName);
			}
		}

		return currentStatus;
	}

	/**
	 * Lets receivers build broadcast actions, for example getActionPrefix() +
	 * "broadcast.PLAYLIST_LOADED".
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean playlistSaved = false;

		// A null playlist, null filename or empty filename skips saving and falls through to
		// ERROR_SAVING with an error broadcast.
		if((playlist != null) && (filename != null) && (! "".equals(filename)))
		{
			setStatus(SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null)
			{
				try
				{
					loader.save(this, filename);
					playlistSaved = true;
					setStatus(SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch(IOException e)
				{
					// An IOException leaves playlistSaved false, so the failure is reported below
					// as ERROR_SAVING.
					e.printStackTrace();
				}
			}
		}

		if(! playlistSaved)
		{
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Persists with commit, which writes synchronously, so the static queries see the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();

		broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		broadcaster.sendBroadcast(broadcast);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings;

		settings = getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if(settings != null)
		{
			SharedPreferences.Editor editor;

			editor = settings.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Receivers tell cancelled, loading, expanding and saving failures apart by the status name
	 * carried here; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent broadcast = new Intent();

		broadcast.setAction(BROADCAST_PREFIX + "ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if(filename != null)
		{
			broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if(id != null)
		{
			broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", id);
		}

		broadcaster.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);

		return ((status == LOADING) || (status == EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);

		return ((status == SAVING) || (status == EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Created before any intent is handled; every broadcast helper depends on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish: the loader is only marked cancelled when the
		// status is not SAVING, while a running or pending builder is cancelled regardless.
		if(status != SAVING)
		{
			if(loader != null)
			{
				if(loader.isRunning() || loader.isPending())
				{
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
			}
		}

		if(expander != null)
		{
			if(expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action))
			{
				Playlist playlist;
				String filename;
				long maxAgeMillis;

				// LOADING is persisted before the filename is checked, so a bad request still
				// passes through LOADING to ERROR_LOADING.
				setStatus(LOADING);
				filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// defaults to one day
				maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
				if((filename != null) && (! "".equals(filename)))
				{
					playlist = loadPlaylist(filename, maxAgeMillis);

					// A cancel from onStartCommand may land during loadPlaylist; any of the three
					// cancellation signals turns the result into CANCELLED_LOADING, overwriting
					// whatever status loadPlaylist set.
					if(! cancelled &&
					   ((loader == null || ! loader.isCancelled())) &&
					   ((expander == null || ! expander.isCancelled())))
					{
						if(playlist != null)
						{
							if(playlist != null)
							{
								Intent broadcast = new Intent();

								broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is published before the broadcast goes out, so
								// receivers calling getCurrentPlaylist see it.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
								broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}
						}
						else
						{
							Intent broadcast = new Intent();

							broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why loading failed: NOT_FOUND, STALE or
							// ERROR_LOADING.
							broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
							broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
							broadcaster.sendBroadcast(broadcast);
						}
					}
					else
					{
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				Playlist playlist;
				Playlist expandedPlaylist = null;

				// Expansion builds a new playlist from the current one plus tracks from four
				// string-array resources whose ids arrive as extras.
				setStatus(EXPANDING);
				playlist = currentPlaylist;
				if(playlist != null)
				{
					Resources resources;
					String currentPlaylistId = playlist.id;
					int fileNamesId;
					int titlesId;
					int descriptionsId;
					int trackTypesId;
					String expandedPlaylistFileName;
					boolean saveAfterExpanding;

					fileNamesId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
					titlesId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
					descriptionsId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					trackTypesId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					expandedPlaylistFileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					// Saving needs both a non-empty filename and the flag; a null filename passes
					// the first test, and savePlaylist then rejects it with ERROR_SAVING.
					saveAfterExpanding = !("".equals(expandedPlaylistFileName)) &&
								   intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
					// A cancel that arrived before building stops here without creating a builder.
					if(cancelled)
					{
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if((resources = getResources()) != null)
					{
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if(expander != null)
						{
							String[] fileNames = resources.getStringArray(fileNamesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] trackTypes = resources.getStringArray(trackTypesId);

							// The builder carries over the current playlist's id, title,
							// description, image, author and link, and takes its tracks from the
							// four arrays passed to addTracks.
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.author = playlist.author;
							expander.link = playlist.link;

							expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
						}
					}

					// A cancel during the build is checked first, so a result is discarded even if
					// build returned one.
					if((expander != null) && expander.isCancelled())
					{
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if(expandedPlaylist != null)
					{
						setStatus(EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if(expandedPlaylist != null)
						{
							Intent broadcast = new Intent();

							broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the current one before the broadcast
							// and before the optional save, which writes this new playlist.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}

						if(saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, expandedPlaylistFileName);
						}
					}
					else
					{
						setStatus(ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else
				{
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				String playlistFileName;

				// Saves whatever playlist is current; a null one is reported as ERROR_SAVING.
				setStatus(SAVING);
				playlistFileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				savePlaylist(currentPlaylist, playlistFileName);
			}
			else if(ACTION_CANCEL.equals(action))
			{
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			// Cancel is handled here because onHandleIntent runs queued requests one by one and
			// would reach this intent only after the running one ends; setting the flags here
			// reaches the busy worker at once.
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(loader != null)
				{
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels a loader or builder still
				// running; the intent is still passed to super, and onHandleIntent does nothing
				// for it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
