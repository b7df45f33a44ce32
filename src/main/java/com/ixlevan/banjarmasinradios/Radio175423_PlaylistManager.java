/*
 * Runs playlist work (loading, expanding and saving) on the IntentService worker thread, one
 * request at a time, and reports each outcome as a local broadcast. onHandleIntent dispatches on
 * the intent action: LOAD reads a file through a loader and checks its age, EXPAND builds a fuller
 * playlist from string-array resources using the current playlist, and SAVE writes the current
 * playlist to a file. The latest playlist sits in a static field that other components can read or
 * replace. Each status change goes through setStatus into a volatile field and into private
 * SharedPreferences, so other code can poll it through the static readers. CANCEL is caught in
 * onStartCommand on the main thread, ahead of the queue, and sets flags that the worker checks
 * after loading or building.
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

public class Radio175423_PlaylistManager extends IntentService {

    /**
     * Replaced on every load and every save; volatile because onStartCommand and onDestroy read it
     * on the main thread while the worker writes it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set by a CANCEL request on the main thread; the worker reads it after a load and before an
     * expand.
     */
    private volatile boolean cancelRequested;
    /**
     * Mirrors the last value persisted by setStatus; broadcasts copy its name into the STATUS
     * extra, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives a single service instance; replaced after each successful
     * load or expand and through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio175423_PlaylistManager() {
        super("Radio175423_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist stored in
     * the given file.
     * 
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this class, so startService queues it here; the action
        // string is the one the LOAD branch of onHandleIntent matches.
        Intent intent =
                new Intent("com.ixlevan.banjarmasinradios.Radio175423.PlaylistManager.action.LOAD", null,
                        context,
                        Radio175423_PlaylistManager.class);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // 0: never treat as stale
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and onCreate runs before any request is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An unfinished load is marked cancelled unless the status is SAVING, in which case the
        // loader field holds a saving loader that is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic. So,
     * if this code takes a long time, it will hold up other requests to the
     * same IntentService, but it will not hold up anything else. When all
     * requests have been handled, the IntentService stops itself, so you should
     * not call {link #stopSelf}.
     * 
     * @param intent The value passed to
     *            {link android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlevan.banjarmasinradios.Radio175423.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILENAME");
                // Defaults to one day only when the extra is absent; createLoadIntent always
                // passes 0, so its loads skip the age check.
                long maxAge =
                        intent.getLongExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L); // one day

                Playlist playlist = null;
                // A null or empty filename ends the request with ERROR_LOADING; when it is null
                // the error broadcast carries no FILENAME extra.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loadPlaylist returns, so a playlist read while a cancel arrived is
                // discarded, and CANCELLED_LOADING overwrites whatever status the load left.
                if (cancelRequested || (loader != null && loader.isCancelled())
                        || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(
                                "com.ixlevan.banjarmasinradios.Radio175423.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent
                                .addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast is sent, so
                        // receivers that call getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);

                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(
                            "com.ixlevan.banjarmasinradios.Radio175423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent
                            .addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    // Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if ("com.ixlevan.banjarmasinradios.Radio175423.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so the whole expansion works on one playlist even
                // if setCurrentPlaylist replaces it meanwhile.
                Playlist currentPlaylist_ = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (currentPlaylist_ != null) {
                    playlistId = currentPlaylist_.id;
                    // Each resource ID defaults to 0 when its extra is absent.
                    final int playlistFilesResId =
                            intent.getIntExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int playlistTitlesResId =
                            intent.getIntExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int playlistDescriptionsResId =
                            intent.getIntExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    final int playlistTrackTypesResId =
                            intent.getIntExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);

                    String filename = intent.getStringExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILENAME");
                    // Saving needs both a non-empty filename and the flag. A null filename passes
                    // the empty check here, but savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfter =
                            !"".equals(filename)
                            && intent.getBooleanExtra(
                                    "com.ixlevan.banjarmasinradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Only the CANCEL flag is checked before building; a cancel that arrives
                    // during the build is caught by the builder check below.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist_.id);
                        return;
                    } else if (currentPlaylist_ != null) {

                        Resources playlistRes = getResources();
                        if (playlistRes != null) {
                            // expand playlist
                            builder =
                                    new Playlist.PlaylistBuilder(currentPlaylist_.id,
                                            currentPlaylist_.title);
                            if (builder != null) {
                                final String[] playlistFiles =
                                        playlistRes.getStringArray(playlistFilesResId);
                                final String[] playlistTitles =
                                        playlistRes.getStringArray(playlistTitlesResId);
                                final String[] playlistDescriptions = playlistRes.getStringArray(
                                        playlistDescriptionsResId);
                                final String[] playlistTrackTypes = playlistRes.getStringArray(
                                        playlistTrackTypesResId);
                                // Reads the volatile field once and configures that same builder
                                // throughout.
                                Playlist.PlaylistBuilder builder_ = builder;
                                // Base URL, root path, extension and track count are copied from
                                // the current playlist so the built playlist keeps them alongside
                                // the added tracks.
                                builder_.baseUrl = currentPlaylist_.baseUrl;
                                builder_.rootPath = currentPlaylist_.rootPath;
                                builder_.extension = currentPlaylist_.extension;
                                builder_.trackCount = currentPlaylist_.trackCount;
                                expandedPlaylist =
                                        builder_.addTracks(
                                                playlistFiles, playlistTitles,
                                                playlistDescriptions,
                                                playlistTrackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled during the build yields CANCELLED_EXPANDING, and neither
                    // the playlist nor any success broadcast is published.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the snapshot taken before expansion, and is
                        // called before the static field is replaced.
                        AudioService.onPlaylistExpanded(currentPlaylist_);

                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(
                                    "com.ixlevan.banjarmasinradios.Radio175423.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);

                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status moves EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when there is no current playlist; playlistId is still null, so the
                    // error broadcast has no PLAYLIST_ID extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.ixlevan.banjarmasinradios.Radio175423.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist_ = currentPlaylist;
                String filename = intent.getStringExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILENAME");
                // A null current playlist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(currentPlaylist_, filename);
            } else if ("com.ixlevan.banjarmasinradios.Radio175423.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled
     * or reports hasFailed. Example: with maxAge 86400000, a file modified 90000000 ms earlier is
     * STALE. A negative age (timestamp in the future) is also STALE. A maxAge of 0 or less skips
     * the check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
        // A new loader per call, kept in the field so onStartCommand and onDestroy can mark it
        // cancelled.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before the load, so the age is measured from when the request
                // started, not from when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader that has not failed takes neither branch: the status stays
                // LOADING and null is returned, and the caller's cancel check then sets
                // CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMsecs > 0 && (age < 0 || age > maxAgeMsecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist before the caller stores it or
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it reports ERROR_SAVING with
     * the filename when one was given.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again here because the EXPAND path reaches this method with the status still
            // EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds a saving loader, which onDestroy leaves alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can reach a
     * load or build that is in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlevan.banjarmasinradios.Radio175423.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // The CANCEL intent is still passed to super below, so it is queued like any
                // other, and its branch in onHandleIntent does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.banjarmasinradios.Radio175423.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * STATUS is the status name at call time; every caller calls setStatus first. FILENAME and
     * PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.banjarmasinradios.Radio175423.PlaylistManager.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The static readers work from the persisted preference, so callers need only a context, not a
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A missing key gives UNKNOWN; a stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences("com.ixlevan.banjarmasinradios.Radio175423.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            final String statusStr =
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences("com.ixlevan.banjarmasinradios.Radio175423.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus on any thread right after sees the
                // new value.
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio175423_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * The field and the preference are updated together, so broadcasts and the static readers
     * report the same status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Matches the start of the action and broadcast names used here, but not the extra keys, which
     * use a different prefix.
     */
    public static String getPrefix() {
        return "com.ixlevan.banjarmasinradios.Radio175423.PlaylistManager.";
    }

}
