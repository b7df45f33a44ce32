/*
 * Runs playlist loading, expansion and saving as queued background work, records each step's
 * status in private shared preferences, and reports every outcome through local broadcasts.
 * onHandleIntent picks the work by intent action: LOAD goes through loadPlaylist; EXPAND builds a
 * new playlist from the static current playlist plus four string-array resources and may then save
 * it; SAVE writes the current playlist. The static currentPlaylist is the state shared with
 * callers: it is the input to EXPAND and SAVE, and successful load and expand broadcasts replace
 * it. Cancellation arrives in onStartCommand on the main thread, which sets volatile flags that
 * the worker thread checks after its work.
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

public class Radio175428_PlaylistManager extends IntentService {
    public Radio175428_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio175428_PlaylistManager");
    }

    ////////////////////////
    // STATIC ATTRIBUTES

    private static final String prefs = "com.ixlevan.banjarmasinradios.Radio175428.PlaylistManager";

    /**
     * Action strings start with prefs and then ".action.", so ACTION_LOAD is prefs followed by
     * ".action.LOAD".
     */
    private static final String ACTION = ".action.";
    private static final String ACTION_PREFIX = prefs + ACTION;
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String BROADCAST = ".broadcast.";
    private static final String BROADCAST_PREFIX = prefs + BROADCAST;
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String EXTRA = ".extra.";
    /**
     * Extra keys use their own base string rather than prefs, so they don't share the action and
     * broadcast prefix.
     */
    private static final String EXTRA_PREFIX = "com.ixlevan.banjarmasinradios.PlaylistManager" + EXTRA;
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with callers. It is set by
     * setCurrentPlaylist and by the loaded and expanded broadcasts, and read as the input for
     * EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    ////////////////////////
    //  INSTANCE ATTRIBUTES

    private static final String SHARED_PREF_STATUS ="STATUS";
    /**
     * Holds the last value given to setStatus. It is volatile because onDestroy reads it on the
     * main thread while the worker thread writes it; the broadcast methods copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status =  UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Written by onStartCommand on the main thread and checked by the worker thread between steps.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    ////////////////////////
    // STATIC HELPER METHODS

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio175428_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns the staleness check off, because loadPlaylist only tests the age
        // when it is above 0. If this extra were absent, onHandleIntent would use its default of
        // 86400000 ms.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        // Gives UNKNOWN when the key was never written. valueOf throws if the stored text is not a
        // constant name.
        SharedPreferences prefs = context.getSharedPreferences(Radio175428_PlaylistManager.prefs, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        // Both action and broadcast strings begin with prefs plus ".", so this one prefix matches
        // either kind.
        return prefs + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted status, not an instance field, so they work without a
        // running service. They report the last write, even if it came from a run that has ended.
        return readStatus(context) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    ////////////////////////
    // LIFECYCLE METHODS

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtain a LocalBroadcastManager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is flagged cancelled only while it is busy and the service is not saving, so
        // destroying the service does not abandon a save in progress. The builder is cancelled
        // whenever it is still running or pending.
        if (status != SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect at once instead of waiting behind queued LOAD or EXPAND work. The intent still
        // goes to super and reaches onHandleIntent, which ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null)
                playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stopping the service leads to onDestroy, which repeats the cancellation for any task
            // still busy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the default max age is one day; createLoadIntent always
            // passes 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
            // A null or empty filename skips loading and gives ERROR_LOADING. If the filename is
            // null, the error broadcast has no filename extra.
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked first because loadPlaylist returns null on cancel and
                // leaves the status at LOADING. The expander is checked too, since the field may
                // still hold a builder cancelled during an earlier EXPAND in this same instance.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // Covers STALE, NOT_FOUND and ERROR_LOADING. EXTRA_STATUS tells receivers
                    // which one.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else {
                setStatus(ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(EXPANDING);
            Playlist playlist = null;
            // EXPAND takes no playlist from the intent. Its input is whatever was made current by
            // an earlier load, expand or setCurrentPlaylist call.
            final Playlist inputPlaylist = getCurrentPlaylist();
            if (inputPlaylist == null) {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String inputPlaylistId = inputPlaylist.id;
            // Obtain arguments from intent.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test. If the save extra is true, savePlaylist then
            // rejects the null filename, setting ERROR_SAVING and broadcasting an error.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, inputPlaylist.id);
                return;
            } else if (inputPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The new playlist keeps the input playlist's id and title; the metadata,
                    // settings, options and extras assigned below come from the input playlist
                    // too.
                    expander = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.title);
                    if (expander != null) {
                        // Expand playlist.
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.metadata = inputPlaylist.metadata;
                        expander.settings = inputPlaylist.settings;
                        expander.options = inputPlaylist.options;
                        expander.extras = inputPlaylist.extras;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancelled builder outranks a built playlist, so a cancel that arrives mid-build is
            // reported as CANCELLED_EXPANDING.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, inputPlaylistId);
            } else if (playlist != null){
                setStatus(EXPANDED);
                // AudioService is told before the broadcast, and the broadcast also makes the
                // expanded playlist current.
                AudioService.onPlaylistExpanded(inputPlaylist);
                broadcastPlaylistExpanded(playlist);
                // The save runs after the expanded broadcast, so the status goes from EXPANDED to
                // SAVING, then to SAVED or ERROR_SAVING, and receivers get the expanded broadcast
                // before the saved or error one.
                if (saveAfterExpanding)
                    savePlaylist(playlist, filename);
            } else {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, inputPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(SAVING);
            // SAVE always writes the static current playlist; savePlaylist reports ERROR_SAVING if
            // it or the filename is missing.
            final Playlist playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand().
        }
    }

    ////////////////////////
    // INSTANCE HELPER METHODS

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // Returns null when the loader was cancelled, in which case the status stays LOADING. It
        // also returns null when the data is stale, not found or unreadable.
        Playlist playlist = null;
        // Each load makes a new loader and stores it in the field, so onStartCommand and onDestroy
        // cancel the one in use.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Record the start time.
                long loadStartTime = System.currentTimeMillis();

                // Perform the loading.
                playlistStore.load(this, filename);

                // Unless the loader was cancelled or is done, build the playlist.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Calculate the age of the saved information.
                    long ageOfSavedInfo = loadStartTime - playlistStore.timestamp;
                    // If the age is not in the range we're looking for, set the appropriate current status and return null.
                    if (maxAgeMilliseconds > 0
                            && (ageOfSavedInfo < 0 || ageOfSavedInfo > maxAgeMilliseconds)) {
                        // Example: with a max age of 86400000 and a timestamp 90000000 ms before
                        // the load started, the age is above the limit, so the data is STALE. A
                        // negative age, meaning the timestamp is after the start time, is stale
                        // too.
                        setStatus(STALE);
                        // playlist is still null here, so the caller sees no playlist and
                        // broadcasts not-loaded with STALE.
                        return playlist;
                    }
                    // Continue loading by parsing the new file info into a playlist.
                    playlist = playlistStore.readPlaylist(this);
                    setStatus(FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistStore.hasFailed()) {
                    // If the loader was cancelled, neither branch runs and the status stays
                    // LOADING for the caller's cancellation check.
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // If the saved file isn't found, it's not really an error.
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                // Only IOExceptions other than FileNotFoundException reach this handler, because
                // that subclass is caught first; reversing the two catch clauses would not
                // compile.
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist inputPlaylist, String filename) {
        // Invalid input is rejected before the status moves to SAVING.
        if (inputPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(SAVING);
        // This replaces playlistStore, so a cancel from onStartCommand now targets the save.
        // onDestroy leaves it alone while the status is SAVING.
        playlistStore = new Playlist.PlaylistLoader(inputPlaylist);
        if (playlistStore == null)
            return;
        try {
            playlistStore.save(this, filename);
            setStatus(SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds this instance's broadcasts; the preference copy feeds the static status
     * readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(SHARED_PREF_STATUS, status);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error carries the status name, so receivers can tell the causes apart, for example
        // CANCELLED_LOADING from ERROR_LOADING or ERROR_SAVING.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before sending. LocalBroadcastManager delivers
            // later on the main thread, so receivers that call getCurrentPlaylist see the new
            // playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status at send time tells receivers why nothing was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // No status extra is sent; the action itself means SAVED.
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(Radio175428_PlaylistManager.prefs, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next broadcast is sent, and receivers that call readStatus see it.
                editor.commit();
            }
        }
    }
}
