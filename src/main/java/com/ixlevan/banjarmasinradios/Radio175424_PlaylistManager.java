/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in the
 * status field and in private shared preferences, so the static status helpers can read progress
 * from other components. Cancel requests act at once on the main thread in onStartCommand: they
 * set volatile flags and cancel the live loader or builder, and the worker checks these after each
 * operation. A loaded or expanded playlist becomes the static current playlist, which expand and
 * save then take as their input; with none set, they broadcast an error.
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

public class Radio175424_PlaylistManager extends IntentService {
	/**
	 * Private preferences file that holds the persisted status under the STATUS key; saveStatus
	 * and getStatus must both use this same name.
	 */
	private static final String PREFS_NAME = "com.ixlevan.banjarmasinradios.Radio175424.PlaylistManager";
    private static final String STATUS = "STATUS";
	private static final String ACTION_LOAD = "com.ixlevan.banjarmasinradios.Radio175424.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ixlevan.banjarmasinradios.Radio175424.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ixlevan.banjarmasinradios.Radio175424.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ixlevan.banjarmasinradios.Radio175424.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED =
		"com.ixlevan.banjarmasinradios.Radio175424.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
		"com.ixlevan.banjarmasinradios.Radio175424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
		"com.ixlevan.banjarmasinradios.Radio175424.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED =
		"com.ixlevan.banjarmasinradios.Radio175424.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.ixlevan.banjarmasinradios.Radio175424.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.banjarmasinradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.ixlevan.banjarmasinradios.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.banjarmasinradios.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.banjarmasinradios.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.ixlevan.banjarmasinradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.ixlevan.banjarmasinradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.ixlevan.banjarmasinradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Default maximum playlist age for LOAD intents that lack the extra: 24 × 60 × 60 × 1000 ms.
	 */
	private static final long ONE_DAY_MILLISECS = 86400000L;
    /**
     * Shared across service instances and threads: the worker writes it after a load or expand,
     * and expand, save and other package code read it.
     */
    private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Radio175424_PlaylistManager() {
		super("Radio175424_PlaylistManager");
	}

    /**
     * Builds a LOAD request whose max age of zero makes loadPlaylist accept the file however old
     * it is.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
		final Intent intent =
			new Intent(ACTION_LOAD, null, context, Radio175424_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		//Establish the local broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Cancel must act here, on the main thread, because onHandleIntent runs queued intents one
		// at a time and would only reach a CANCEL after the current work had ended.
		if(intent != null) {
			final String action = intent.getAction();
			
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if(loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				
				if(builder != null) {
					builder.cancel();
				}
				
				// Stopping leads to onDestroy, which also cancels a loader or builder that is
				// still running.
				stopSelf();
			}
		}
		
		// The intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; buildLoadIntent
				// always passes 0.
				final long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				
				// A null or empty name fails at once with ERROR_LOADING, before any loader is
				// created.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Cancellation is checked before the result, so a cancelled load reports
				// CANCELLED_LOADING even if a playlist came back. A cancelled loader that did not
				// fail leaves the status at LOADING until this point.
				if(cancelled || (loader != null && loader.isCancelled()) ||
				   (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if(playlist == null) {
					// The status extra carries whatever loadPlaylist recorded, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
				else if(playlist != null) {
					//Playlist loaded. Make it the current playlist and announce it.
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist = getCurrentPlaylist();
				Playlist playlist = null;
				
				if(basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String basePlaylistID = basePlaylist.id;
					// All four IDs must name string-array resources; the default 0 is not a valid
					// ID, so getStringArray would throw Resources.NotFoundException.
					final int filesResID =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// The FILENAME extra names the target for the optional save of the expanded
					// playlist.
					final String expandedFilename =
						intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
						!"".equals(expandedFilename) &&
						intent.getBooleanExtra
						(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrived before this expand started ends it here and reports
					// the base playlist's ID.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if(basePlaylist != null) {
						final Resources res = getResources();

						if(res != null) {
							// Stored in the field before the work starts, so that onStartCommand
							// or onDestroy can cancel this builder from the main thread.
							builder =
								new Playlist.PlaylistBuilder
								(basePlaylist.id, basePlaylist.title);
							
							if(builder != null) {
								final String[] files =
									res.getStringArray(filesResID);
								final String[] titles =
									res.getStringArray(titlesResID);
								final String[] descriptions =
									res.getStringArray(descriptionsResID);
								final String[] trackTypes =
									res.getStringArray(trackTypesResID);
								
								final Playlist.PlaylistBuilder playlistBuilder = builder;
								// Metadata is copied from the base playlist; only the tracks come
								// from the resource arrays.
								playlistBuilder.description = basePlaylist.description;
								playlistBuilder.author = basePlaylist.author;
								playlistBuilder.genre = basePlaylist.genre;
								playlistBuilder.artworkUrl = basePlaylist.artworkUrl;
								
								playlist =
									playlistBuilder.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					
					// As with loading, builder cancellation takes priority over a built result.
					if(builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistID);
					}
					else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service receives the base playlist, before the expanded one
						// replaces the current playlist.
						AudioService.onPlaylistExpanded(basePlaylist);
						
						if(playlist != null) {
							//The expanded playlist becomes the current playlist.
							final Intent playlistIntent = new Intent();
							playlistIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistIntent);
						}
						
						// Saving runs after the EXPANDED broadcast, so receivers see that
						// broadcast first, then SAVED or an error.
						if(saveAfterExpanding) {
							savePlaylist(playlist, expandedFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistID);
					}
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist
				(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action)) {
			
			}
		}
	}
	
	/**
	 * Updates memory and commits to preferences synchronously, so the static status helpers see
	 * the change as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}
	
	/**
	 * Loads filename through a new PlaylistLoader held in the shared loader field and returns the
	 * playlist only when it is fresh enough, recording FRESH, STALE, NOT_FOUND or ERROR_LOADING;
	 * it returns null otherwise.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null) {
			try {
				// The time is taken before load, so the file's age counts from the start of the
				// request.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if(!loader.isCancelled() && !loader.hasFailed()) {
					final long filetimeAge = now - loader.timestamp;
					
					// A max age of 0 or less disables the check. Example: max age 86,400,000 with
					// a timestamp 7,200,000 ms before now gives age 7,200,000, so the file is
					// FRESH; a timestamp after now gives a negative age, which counts as STALE.
					if(maxAgeMillisecs <= 0 || (filetimeAge >= 0 && filetimeAge <= maxAgeMillisecs)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						//Hand the loaded playlist to the audio service.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if(loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch(FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first for NOT_FOUND to be recorded.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Writes playlist to filename and broadcasts SAVED. A null playlist, a null or empty filename,
	 * or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader; onDestroy skips cancelling it while the status is
			// SAVING, so a save in progress can finish.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				}
				catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastSaved(final String filename) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction(ACTION_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}
	
	/**
	 * Sends ERROR with the current status name so receivers can tell which step failed; the
	 * filename and playlist ID are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		
		if(playlistID != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	@Override
	public void onDestroy() {
		// A load that is still running or pending is cancelled when the service stops, except
		// during SAVING.
		if(status != PlaylistStatus.SAVING && loader != null) {
			final boolean inProgress = loader.isRunning() || loader.isPending();
			
			if(inProgress) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
		}
		
		if(builder != null) {
			final boolean inProgress = builder.isRunning() || builder.isPending();
	
			if(inProgress) {
				builder.cancel();
			}
		}
		
		super.onDestroy();
	}
 
	/**
	 * These helpers read the persisted status, so they work from any component even when the
	 * service is not running, and they return the last state recorded.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored; valueOf needs the stored text to be an enum
     * constant name, which saveStatus ensures by writing status.name().
     */
    static PlaylistStatus getStatus(final ContextWrapper context) { 
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if(prefs != null && prefs.contains(STATUS)) {
            status =
                PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
	
	/**
	 * Prefix shared by every ACTION_ constant; the EXTRA_ keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.ixlevan.banjarmasinradios.Radio175424.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Radio175424_PlaylistManager.currentPlaylist = playlist;
	}
 
	static Playlist getCurrentPlaylist() {
		return Radio175424_PlaylistManager.currentPlaylist;
	}
 
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
}
