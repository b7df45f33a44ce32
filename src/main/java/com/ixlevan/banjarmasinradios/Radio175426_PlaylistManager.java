/*
 * Runs playlist work as a queued background service: each LOAD, EXPAND or SAVE intent is handled
 * in turn by onHandleIntent, and CANCEL is caught in onStartCommand so it takes effect without
 * waiting in that queue. Every step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so static helpers such as readStatus and isExpanding can query
 * progress from any context without a service instance. Results go out as local broadcasts that
 * carry the filename, playlist id and status name. A load stores its result in the static
 * currentPlaylist, which expand and save then read, so a load must succeed first.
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

public class Radio175426_PlaylistManager extends IntentService {
	
	/**
	 * Trimmed of its trailing dot, this prefix also names the preferences file:
	 * "com.ixlevan.banjarmasinradios.Radio175426.PlaylistManager".
	 */
	static final String ACTION_PREFIX = "com.ixlevan.banjarmasinradios.Radio175426.PlaylistManager.";
	
	// input actions
	// parameters = filename, max age
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    // parameters = resource ids for files, titles, descriptions and track types, filename, save flag
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    // parameters = filename
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Acted on in onStartCommand, so it never waits behind a long load or expand.
     */
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
	// output broadcasts
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// parameters
	static final String EXTRA_FILENAME = "com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.banjarmasinradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.ixlevan.banjarmasinradios.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.ixlevan.banjarmasinradios.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.ixlevan.banjarmasinradios.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.banjarmasinradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.banjarmasinradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.banjarmasinradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// local broadcast manager
	private LocalBroadcastManager broadcastManager;
	
	// direct references for later cancellation
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Kept so that onStartCommand and onDestroy, which run outside the worker thread, can reach
	 * the running task; that is why both fields are volatile.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	// the current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// current playlist
	private static Playlist currentPlaylist = null;
	
	/**
	 * Only ever set to true, and only in onStartCommand; the LOAD and EXPAND branches check it.
	 */
	private volatile boolean cancelled = false;
	
	public Radio175426_PlaylistManager() {
		super("Radio175426_PlaylistManager");
	}

	/**
	 * Creates an intent to load a playlist
	 */
	static Intent createLoadIntent(Context context, String localFileName) {
		// Max age 0 makes loadPlaylist skip its staleness check, so a playlist from this intent is
		// never reported as STALE; the 24 hour default applies only when the extra is missing.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio175426_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, localFileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Loads a playlist
	 */
	private Playlist loadPlaylist(String localFileName, long maxAgeMs) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the time spent loading does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, localFileName);
				
				// load neither cancelled nor failed
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// a playlist older than the maximum age is reported as stale
					if (maxAgeMs > 0) {
						// Example: maxAgeMs 86400000 and a timestamp 25 hours old give 90000000,
						// which exceeds the limit, so the status becomes STALE and null is
						// returned. A timestamp in the future gives a negative value and is
						// treated as stale too.
						long msSinceLastReload = now - loader.timestamp;
						if (msSinceLastReload < 0 || msSinceLastReload > maxAgeMs) {
							// cached playlist is too old...
							setStatus(PlaylistStatus.STALE);
							return pl;
						}
					}
					
					// When the loader was cancelled, no status is set here, and the caller's LOADING
					// stays until it reports CANCELLED_LOADING.
					pl = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// The audio service is told before onHandleIntent broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(pl);
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// A missing file gets its own status, so receivers of PLAYLIST_NOT_LOADED can tell
				// it apart from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}

	/**
	 * Reads the stored status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored string must be the exact name of a PlaylistStatus constant, because
			// valueOf accepts nothing else.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Stores the current playlist
	 */
	static void setCurrentPlaylist(Playlist pl) {
		// The field is static, so the playlist outlives this service instance and is shared by
		// every later intent and caller in the process.
		currentPlaylist = pl;
	}
	
	/**
	 * Saves a playlist to the file system
	 */
	private void savePlaylist(Playlist playlist, String localFileName) {
		// Sets the status before broadcasting, because broadcastError copies the current status
		// into the intent.
		if (playlist == null || localFileName == null || "".equals(localFileName)) {
			// if there is no filename, don't even continue
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(localFileName, null);
			return;
		}
		
		// While the status is SAVING, onDestroy leaves the loader running, so a save already under
		// way is not cut short.
		setStatus(PlaylistStatus.SAVING);
		
		// save the new playlist
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			// A new loader wraps the playlist just for this write and replaces any earlier loader
			// in the field.
			loader.save(this, localFileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(localFileName);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(localFileName, null);
		}
	}

	/**
	 * Each change is written to preferences at once, so the static query methods always see the
	 * latest step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String localFileName) {
		Intent playlistSaved = new Intent();
		playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSaved.putExtra(EXTRA_FILENAME, localFileName);
		broadcastManager.sendBroadcast(playlistSaved);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after this returns
				// already sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the cause of the failure only from this status name, so every caller
		// must call setStatus first.
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than the instance field, so they work from any
	 * context even when the service is not running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts stay inside the app's process, and every result of this service goes
		// out through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save still in progress is not cancelled, so a partly written playlist file is avoided.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// IntentService calls this on one worker thread, one intent at a time, in the order
			// the intents arrived.
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String localFileName = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age: 24 hours
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips the load entirely and ends with ERROR_LOADING
				// instead.
				if (localFileName != null && !"".equals(localFileName)) {
					Playlist playlist = loadPlaylist(localFileName, maxAge);
					
					// if the load was cancelled, report it as an error
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Any of three signs counts: the service flag, the loader's own cancel
						// state, or a cancelled expander left from an earlier expand.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(localFileName, null);
						return;
					}
					else if (playlist != null) {
						// playlist was loaded
						if (playlist != null) {
							Intent playlistLoaded = new Intent();
							playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only after a successful, uncancelled
							// load.
							setCurrentPlaylist(playlist);
							playlistLoaded.putExtra(EXTRA_FILENAME, localFileName);
							playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistLoaded);
						}
					}
					else {
						// playlist was not loaded
						Intent playlistNotLoaded = new Intent();
						playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is STALE, NOT_FOUND or ERROR_LOADING.
						playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoaded.putExtra(EXTRA_FILENAME, localFileName);
						broadcastManager.sendBroadcast(playlistNotLoaded);
						// A stale or failed load leaves currentPlaylist unchanged, so an earlier
						// playlist stays available.
						return;
					}
				}
				else {
					// no filename
					// unable to load playlist
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(localFileName, null);
					return;
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is persisted first, so isExpanding and isLoadingOrExpanding report it
				// while the tracks are added.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist newPlaylist = null;
				// This local copy shadows the static field and keeps the playlist as it was before
				// expansion.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					// the playlist hasn't been loaded yet, simple error
					// and exit
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String oldPlaylistId = currentPlaylist.id;
				// All four resource ids must be supplied; the default 0 names no string array, so
				// getStringArray would throw.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String localFileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename still passes this test and reads the flag; savePlaylist then
				// ends with ERROR_SAVING.
				if (!"".equals(localFileName)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				// a cancelled expand is reported and ends here
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else if (currentPlaylist != null) {
					// get resources
					Resources resources = getResources();
					if (resources != null) {
						// expand playlist
						expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
				
						if (expander != null) {
							// The builder starts from the current playlist's id and title, and the
							// four arrays supply the added tracks.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Copying these four fields keeps the expanded playlist tied to the
							// same remote source, local file and image.
							expander.lastUpdated = currentPlaylist.lastUpdated;
							expander.remoteUrl = currentPlaylist.remoteUrl;
							expander.localFile = currentPlaylist.localFile;
							expander.remoteImageUrl = currentPlaylist.remoteImageUrl;
							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();							
						}
					}
				}

				// if the expand was cancelled, don't attempt to save anything
				if (expander != null && expander.isCancelled()) {
					// No save happens here, so a partly expanded playlist never reaches disk.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// The audio service receives the pre-expansion playlist held in the local
					// variable, not the new one.
					AudioService.onPlaylistExpanded(currentPlaylist);
					
					if (newPlaylist != null) {
						Intent playlistExpanded = new Intent();
						playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes current before the broadcast goes out, so
						// receivers that call getCurrentPlaylist see it.
						setCurrentPlaylist(newPlaylist);
						playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(playlistExpanded);
					}
					
					// automatically save the playlist if requested
					if (saveAfterExpanding) {
						// savePlaylist reports its own result, so a save failure broadcasts
						// ERROR_SAVING after the earlier PLAYLIST_EXPANDED.
						savePlaylist(newPlaylist, localFileName);
					}
				}
				else {
					// unable to expand playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
				return;
			}
			else if (ACTION_SAVE.equals(action)) {
				// With no playlist loaded, savePlaylist moves this SAVING to ERROR_SAVING and
				// broadcasts the error.
				setStatus(PlaylistStatus.SAVING);
				final String localFileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), localFileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// we cancel the task from onStartCommand()
				// therefore the case for this option should never execute
			}
		}
	}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as each intent arrives, before the intent is queued for
		// onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			// cancel right away instead of waiting for the queued intents
			if (ACTION_CANCEL.equals(action)) {
				// The flag is set before the running tasks are cancelled, so the worker thread's
				// checks see a cancel even if its task has already finished.
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels the loader and expander again unless
				// a save is running.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, but the ACTION_CANCEL branch of
		// onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}


}
