/*
 * Runs playlist load, expand and save jobs one at a time on the service's worker thread and
 * reports each outcome as a local broadcast carrying the filename, playlist id or status. Each job
 * moves a status through setStatus, which keeps it in a volatile field and writes it to shared
 * preferences under "STATUS", so the static checks can read progress from any context. A loaded or
 * expanded playlist is kept in a static field that later expand and save requests read, so those
 * depend on an earlier load or on setLoadedPlaylist. Cancel requests are caught in onStartCommand
 * on the main thread, which flags the active loader or builder; the worker checks those flags
 * after its job returns.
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

/**
 * An IntentService subclass for handling asynchronous task requests in a service
 * on a separate handler thread.
 */
public class Radio175425_PlaylistManager
		extends IntentService {

	// PlaylistManager is an IntentService, which runs in its own thread.
	// To cancel loading a playlist, we need a reference to the PlaylistLoader
	// that is doing the loading. The loader runs on the manager's thread, so if
	// the manager's thread is blocked (like it is while loading a playlist), we
	// won't be able to receive another intent to cancel loading. Instead, we
	// keep a reference to the PlaylistLoader.

	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set in onCreate; every broadcast this service sends goes through it, so only receivers in
	 * the same app see them.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Builder of the current expand job, volatile so onStartCommand and onDestroy on the main
	 * thread see the instance the worker created.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set to true only in onStartCommand; it is checked after a load and before an expand starts
	 * building.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status set; broadcastError and the not-loaded broadcast read it
	 * for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/**
	 * Static, so the playlist outlives this service instance and is readable through
	 * getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * LOAD, EXPAND and SAVE are handled in onHandleIntent; CANCEL takes effect in onStartCommand.
	 */
	static final String ACTION_LOAD =
			"com.ixlevan.banjarmasinradios.Radio175425.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND =
			"com.ixlevan.banjarmasinradios.Radio175425.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE =
			"com.ixlevan.banjarmasinradios.Radio175425.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL =
			"com.ixlevan.banjarmasinradios.Radio175425.PlaylistManager.action.CANCEL";
	static final String EXTRA_FILENAME =
			"com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS =
			"com.ixlevan.banjarmasinradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS =
			"com.ixlevan.banjarmasinradios.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID =
			"com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
			"com.ixlevan.banjarmasinradios.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.ixlevan.banjarmasinradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.ixlevan.banjarmasinradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID =
			"com.ixlevan.banjarmasinradios.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.ixlevan.banjarmasinradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Broadcasts are sent with CATEGORY_DEFAULT; error and not-loaded broadcasts carry the status
	 * name.
	 */
	static final String BROADCAST_PLAYLIST_LOADED =
			"com.ixlevan.banjarmasinradios.Radio175425.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.ixlevan.banjarmasinradios.Radio175425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.ixlevan.banjarmasinradios.Radio175425.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
			"com.ixlevan.banjarmasinradios.Radio175425.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR =
			"com.ixlevan.banjarmasinradios.Radio175425.PlaylistManager.broadcast.ERROR";

	public Radio175425_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio175425_PlaylistManager");
	}


	static Intent createLoadIntent(Context context, String pathname) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio175425_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, pathname);

		// A max age of 0 means the playlist never goes stale.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Returns the playlist only when the load finished, was not cancelled and passed the age
	 * check; otherwise returns null with the reason left in the status. A cancelled load sets no
	 * status here, leaving LOADING for onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(String path, long maxAgeMillisecs) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before loading, so age is measured from when the request started.
				long now = System.currentTimeMillis();
				this.loader.load(this, path);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// Example: with maxAge 86400000 and a timestamp 1000 ms before now, age is
					// 1000 and the playlist is read; a timestamp after now gives a negative age
					// and counts as stale. A maxAge of 0 skips the check.
					long age = now - loader.timestamp;
					if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					result = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}


	/**
	 * Reads the status persisted by saveStatus, returning UNKNOWN when nothing has been stored
	 * yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Dropping the trailing dot from the prefix gives the same preferences file name that
		// saveStatus writes to.
		SharedPreferences sharedPreferences =
				context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1),
						Context.MODE_PRIVATE);

		if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(
					sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}


	public static String getPrefix() {
		return "com.ixlevan.banjarmasinradios.Radio175425.PlaylistManager.";
	}


	/**
	 * Lets other code supply the playlist that expand and save requests work on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		Radio175425_PlaylistManager.loadedPlaylist = playlist;
	}


	/**
	 * A null playlist or a null or empty filename fails with ERROR_SAVING before anything is
	 * written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onDestroy can see it; onDestroy leaves it running while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}


	/**
	 * The field is updated before persisting, and broadcastError reads the field, so callers set
	 * the status before broadcasting an error.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so getStatus on another thread sees the new value once this
	 * returns.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences =
				getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1),
						Context.MODE_PRIVATE);
		if (sharedPreferences == null) {
			return;
		}
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, status.name());
		editor.commit();
	}


	/**
	 * Path and playlist id are optional extras, added only when non-null.
	 */
	private void broadcastError(String path, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (path != null) {
			intent.putExtra(EXTRA_FILENAME, path);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}


	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These checks read the persisted status, so callers need no reference to a running service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (PlaylistStatus.LOADING == status)
				|| (PlaylistStatus.EXPANDING == status);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (PlaylistStatus.SAVING == status)
				|| (PlaylistStatus.EXPANDING == status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Flags a loader or builder that is still pending or running so the worker's job can stop; a
	 * save in progress is not interrupted.
	 */
	@Override
	public void onDestroy() {
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)
				&& (this.loader.isRunning() || this.loader.isPending())) {
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}

		if ((this.expander != null)
				&& (this.expander.isPending() || this.expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService calls this on its worker thread for one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms, one day, when the extra is absent; createLoadIntent
				// always sends 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancellation signals, including one set by onStartCommand
					// during the load, turns the result into CANCELLED_LOADING.
					if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
						// Loading was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {

						// No playlist without cancellation: the status left by loadPlaylist, such
						// as STALE or NOT_FOUND, tells receivers why.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, this.status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					} else {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so receivers can fetch it through
							// getLoadedPlaylist at once.
							loadedPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Expanding builds from the playlist kept by an earlier load or by
				// setLoadedPlaylist.
				Playlist origPlaylist = Radio175425_PlaylistManager.getLoadedPlaylist();
				if (origPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String id = origPlaylist.id;

				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving requires the flag and a filename other than the empty string; a null
				// filename passes this test and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylist.id);
					return;
				} else if (origPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {

						// The new playlist keeps the original id and title, and the lines below
						// copy its other metadata.
						expander = new Playlist.PlaylistBuilder(origPlaylist.id, origPlaylist.title);
						if (expander != null) {

							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							expander.description = origPlaylist.description;
							expander.language = origPlaylist.language;
							expander.genre = origPlaylist.genre;
							expander.country = origPlaylist.country;

							// Tracks come from four resource string arrays passed by id in the
							// intent extras.
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if ((expander != null) && expander.isCancelled()) {
					// Expanding was cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the original playlist, before the static field is
					// replaced by the expanded one.
					AudioService.onPlaylistExpanded(origPlaylist);
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(i);
					}
					if (saveAfterExpanding) {
						// Runs on the same worker thread after the expanded broadcast, so the
						// status goes EXPANDED, SAVING, then SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is currently in the static field.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}


	/**
	 * Runs on the main thread as each intent arrives, so a cancel reaches the loader or builder
	 * even while the worker is blocked in a job. stopSelf then leads to onDestroy.
	 */
	@Override
	public int onStartCommand(
			Intent intent,
			int flags,
			int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;

				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}
		// The superclass still queues every intent, cancels included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
