/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast whose action begins with PREFIX. Each step records
 * a PlaylistStatus in a volatile field and in private shared preferences, so static helpers such
 * as getStatus and isLoading can report progress to other components. A successful load or expand
 * replaces the static currentPlaylist, and later EXPAND and SAVE requests read it, so a playlist
 * must be loaded before it can be expanded or saved. A CANCEL intent is caught in onStartCommand,
 * which sets flags that the worker checks after each step.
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
 * An IntentService that loads, expands and saves playlists in
 * a background worker thread.
 * <p/>
 * Results are reported via
 * {@link android.support.v4.content.LocalBroadcastManager}.
 * <p/>
 * The status of the last operation is kept in the shared preferences.
 *
 * @see android.support.v4.content.LocalBroadcastManager
 */
public class Radio175427_PlaylistManager extends IntentService {
    private static final String PACKAGENAME = "com.ixlevan.banjarmasinradios";
    /**
     * Also used as the shared-preferences file name, so getStatus and writeStatus read and write
     * the same store.
     */
    private static final String CLASSNAME   = PACKAGENAME + ".Radio175427" + ".PlaylistManager";

    /**
     * Broadcast actions are PREFIX plus "broadcast." plus a name, for example PREFIX +
     * "broadcast.PLAYLIST_LOADED"; getPrefix exposes this so receivers can match them.
     */
    private static final String PREFIX = PACKAGENAME + ".Radio175427" + ".PlaylistManager.";

    private static final String ACTION_PREFIX = PREFIX + "action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    /**
     * Acted on in onStartCommand on the main thread, not in onHandleIntent.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    // Extras use a prefix without the ".Radio175427" part
    private static final String EXTRA_PREFIX = PACKAGENAME + ".PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Read as a long: 0 turns off the staleness check in loadPlaylist, and a missing extra falls
     * back to 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * These four ids name string-array resources, and an EXPAND request needs all of them; a
     * missing id defaults to 0 and is passed straight to getStringArray.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String KEY_STATUS = "STATUS";

    /*
     * STATICS
     */
    public static String getPrefix() {
        return PREFIX;
    }


    /*
     * CLASS PROPERTIES
     */
    private static Playlist currentPlaylist = null;


    /*
     * INSTANCE PROPERTIES
     */

    /* Loads and saves the playlist file */
    private volatile Playlist.PlaylistLoader loader;

    /* Builds the expanded playlist from resource arrays */
    private volatile Playlist.PlaylistBuilder expander;

    /* LocalBroadcastManager instance for use by this class */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Never reset within an instance; a CANCEL also calls stopSelf, and a new service instance
     * starts with the flag false.
     */
    private volatile boolean cancelled;
    /**
     * Copy of the persisted status, read when error and not-loaded broadcasts are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /*
     * STATIC SHORTHAND METHODS
     */
    public Radio175427_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Radio175427_PlaylistManager");
    }

    static Intent createLoadIntent(Context c, String filename) {
        // No age limit
        final long maxAgeMillisecs = 0;
        // Explicit intent aimed at this service; pass it to startService to queue a load that
        // accepts a file of any age.
        Intent i = new Intent(ACTION_LOAD, null, c, Radio175427_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        return i;
    }

    /*
     * STATIC HELPER METHODS
     */

    static PlaylistStatus getStatus(ContextWrapper c) {
        // Returns UNKNOWN when nothing has been stored yet; otherwise the stored enum name is
        // parsed with valueOf.
        PlaylistStatus rv = PlaylistStatus.UNKNOWN;

        String status_str = PlaylistStatus.UNKNOWN.name();
        SharedPreferences p = c.getSharedPreferences(CLASSNAME, Context.MODE_PRIVATE);
        if (p != null) {
            if (p.contains(KEY_STATUS)) {
                status_str = p.getString(KEY_STATUS, status_str);
                rv = PlaylistStatus.valueOf(status_str);
            }
        }
        return rv;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus s = getStatus(c);
        // EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving
        // both return true.
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus s = getStatus(c);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }


    /*
     * PRIVATE HELPER METHODS
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist rv = null;
        // Kept in the field so that a CANCEL or onDestroy on the main thread can flag this load.
        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return rv;
        }

        try {
            // The start time is taken before the load, so the age compares the file's timestamp
            // with the moment the request began.
            long timestamp_start = System.currentTimeMillis();
            loader.load(this, filename);

            if (!loader.isCancelled() && !loader.hasFailed()) {
                final long ageMillisecs = timestamp_start - loader.timestamp;

                // STALE
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return rv;
                }

                // This is the only path that returns a non-null playlist; AudioService is told
                // before the caller sets currentPlaylist and broadcasts.
                rv = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(rv);
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return rv;
    }

    private void savePlaylist(Playlist pl, String filename) {
        // A null playlist or an empty filename fails before any file is touched, and ERROR_SAVING
        // goes out in the broadcast.
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Wraps the playlist in a new loader, which replaces any loader left from an earlier load.
        loader = new Playlist.PlaylistLoader(pl);

        if (loader == null) {
            return;
        }

        try {
            // SAVED and the PLAYLIST_SAVED broadcast follow only a save that returned without an
            // IOException.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends PREFIX + "broadcast.ERROR" with the current status name, which lets receivers tell
     * kinds of failure apart; filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The field is set first so that a broadcast built straight afterwards carries the new status,
     * and then the status is persisted.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences p = getSharedPreferences(CLASSNAME, Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(key, value.name());
                // commit writes synchronously, so once this returns, getStatus called from
                // elsewhere sees the new value.
                e.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any intent is handled; every broadcast method depends on this being set.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags a pending or running loader as cancelled unless the status is SAVING, which lets a
        // save carry on; an active builder is always cancelled.
        if (this.status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     *
     * @param intent The value passed to {@link Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so even a rejected request changes
            // the persisted status.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The 24-hour default (86400000 ms) applies only when the extra is absent;
            // createLoadIntent always sends 0.
            final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist pl = loadPlaylist(filename, max_age);

            // Checked after loading because cancellation comes from the main thread; when it
            // applies, it overrides any status loadPlaylist set.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // status here is whatever loadPlaylist set.
            if (pl == null) {
                // PLAYLIST_NOT_LOADED carries the status, such as STALE, NOT_FOUND or
                // ERROR_LOADING, so receivers can tell why nothing was loaded.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            if (pl != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced only after a successful load, so a failed load keeps the previous
                // playlist.
                currentPlaylist = pl;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", pl.id);
                localBroadcastManager.sendBroadcast(loadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on the playlist from the last successful load or expand.
            Playlist pl = currentPlaylist;

            if (pl == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Captured before expanding, so error broadcasts sent after expandList carry the id of
            // the source playlist.
            final String old_playlist_id = pl.id;

            final int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename       = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist rv;
            // The cancel flag is checked here before any work starts; the builder's own flag is
            // checked after expandList returns.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, pl.id);
                return;
            } else {
                rv = expandList(pl, filesResId, titlesResId, descriptionsResId, trackTypesResId);
            }

            // CHECK FOR INTERRUPTION
            if ((expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, old_playlist_id);
                return;
            }

            // expandList returns null when getResources gives null.
            if (rv == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, old_playlist_id);
                return;
            }

            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(pl);

            if (rv != null) {
                Intent expandedIntent = new Intent();
                expandedIntent.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist becomes the expanded list, so a later SAVE writes that list.
                currentPlaylist = rv;
                expandedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", rv.id);
                localBroadcastManager.sendBroadcast(expandedIntent);
            }

            if (saveAfterExpanding) {
                // Runs in the same worker pass after PLAYLIST_EXPANDED has been sent, and moves
                // the status on to SAVING and then SAVED or ERROR_SAVING.
                savePlaylist(rv, filename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds at the moment this intent reaches the worker.
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            Playlist pl = currentPlaylist;
            savePlaylist(pl, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand()
        }
    }

    private Playlist expandList(Playlist pl,
                                int filesResId,
                                int titlesResId,
                                int descriptionsResId,
                                int trackTypesResId) {
        Playlist rv = null;
        Resources res = getResources();

        if (res == null) {
            return rv;
        }

        // The builder keeps the source playlist's id and title, and sits in the field so
        // onStartCommand or onDestroy can cancel it.
        expander = new Playlist.PlaylistBuilder(pl.id, pl.title);

        if (expander == null) {
            return rv;
        }
        // Track data from string-array resources
        final String[] files        = res.getStringArray(filesResId);
        final String[] titles       = res.getStringArray(titlesResId);
        final String[] descr        = res.getStringArray(descriptionsResId);
        final String[] track_types  = res.getStringArray(trackTypesResId);
        Playlist.PlaylistBuilder builder = expander;
        // The artist flags are copied so the expanded list keeps the source playlist's artist
        // settings.
        builder.hasArtists = pl.hasArtists;
        builder.artistsAreGroups = pl.artistsAreGroups;
        builder.artistsAsArtistName = pl.artistsAsArtistName;
        builder.artistsAreChannels = pl.artistsAreChannels;
        // The four arrays are passed to addTracks together, and build then produces the new
        // playlist that is returned.
        rv = builder.addTracks(files, titles, descr, track_types)
                    .build();


        return rv;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches work already
        // running on the worker instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf with no start id ends the service, and its onDestroy also flags the loader
            // and the builder.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
