/*
 * Shows a station playlist in a RecyclerView, drives playback through a bound AudioService, and
 * answers list and menu actions for track info, sharing, setting device sounds and cache
 * downloads. The playlist is either built at once from resource arrays or loaded and expanded by
 * Radio175424_PlaylistManager, which returns it through its static current-playlist slot and a
 * local broadcast handled by PlaylistManagerReceiver. onStart binds the service and registers the
 * receivers, and onStop saves, unbinds and unregisters them, so service-driven UI updates arrive
 * only between those two calls. Sound requests carry pendingPermissionType and pendingItemId
 * through the permission prompts, and track info lookups carry pendingItem and pendingTask from
 * the progress dialog (id 3) to the info dialog (id 2).
 */
package com.ixlevan.banjarmasinradios;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the playback buttons and as the adapter's row-click and
 * context-menu listener; refreshAdapter passes this instance to the adapter for those roles.
 */
public class Radio175424 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {

    private static boolean verboseLogging = true;
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate; saveListState reads its first fully visible row and restoreListPosition
     * scrolls back to the saved row.
     */
    protected LinearLayoutManager layoutManager;

    // Navigation helper
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    // Resources
    private int toolbarColor;

    /**
     * Set in onCreate, before onStart registers the receivers with it; every receiver here is
     * local, so only broadcasts sent through LocalBroadcastManager in this process reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * When set, onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;

    /**
     * -1 until onCreate replaces it with the default station id; the share actions use it to name
     * the station when no track text is available.
     */
    int stationId;
    /**
     * Sound type waiting on a permission prompt, using the menu group codes 1 (ringtone), 2
     * (notification) and 3 (alarm); -1 means nothing is pending. It doubles as the request code
     * given to requestPermissions, which onRequestPermissionsResult switches on.
     */
    private int pendingPermissionType;
    /**
     * Playlist position of the track waiting to be set as a sound, read back once permission
     * arrives; -1 when nothing is pending.
     */
    private int pendingItemId;
    /**
     * Each of these three receivers is non-null only while registered, from onStart to onStop,
     * which lets onStart skip registering one that is already set.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Player state
    private PlayerMode playerType;
    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one on
     * screen instead of queueing another toast.
     */
    private Toast toast;
    /**
     * Tint for the play, pause and stop icons and the title and time text; applyToolbarColor
     * replaces it with the theme or swatch color.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
     * only while it is false.
     */
    private boolean audioBound;
    /**
     * onStop unbinds when either this or audioBound is set, since a bind can still be waiting for
     * its connection.
     */
    private boolean bindRequested; // set when we request binding to the service
    /**
     * Set by cacheConnection; while it is null the download and delete actions fall back to
     * sending intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingLoader;
    /**
     * These four flags gate the context menu entries and their handlers; the constructor disables
     * the three sound options and enables sharing.
     */
    private boolean ringtoneAllowed;
    private boolean notificationSoundAllowed;
    private boolean alarmSoundAllowed;
    private boolean shareAllowed;
    private boolean showShareAction;
    private boolean blinkVisible;  // used to blink the time indicator when paused
    /**
     * Created with the activity on the main thread, so runnables posted here touch the views on
     * that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Scroll offset of the track info dialog, saved in instance state and applied by
     * refreshTrackInfoViews.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo, kept across recreation in the saved state,
     * and rendered by refreshTrackInfoViews, where a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel; refreshTrackInfoViews
     * does nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Compared by differsFromLastBad: a live stream whose uri equals it skips the stream lookup
     * and shows only its own data. It is kept in instance state under "LastBad7Html", and volatile
     * makes a write from one thread visible to reads on another.
     */
    volatile String lastBadPage;
    /**
     * Track whose info lookup is waiting or running; saved in instance state so a recreated
     * activity counts the lookup as still pending.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    InfoTask pendingTask;
    /**
     * Last text given to setTrackTitle, saved and restored so the title survives recreation;
     * compared with the no_track string when deciding whether to blank the title.
     */
    private String statusText;
    // Track which index to auto-play when service connects
    private int autoPlayIndex = -1;
    // Kept as long-lived view references so we don't have to do findViewById on
    // every UI update
    private TextView trackTitleView;
    /**
     * Found lazily by setTimeText and kept; progressUpdater and the blinker use it directly.
     */
    private TextView timeCurrentView;
    /**
     * Found lazily by resetProgress and cleared in onStop; when it is null the progress and
     * position updates change only the time text.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Null when the refresh action is not needed or the menu has not been built yet;
     * showRefreshProgress then sets startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;    // the refresh action item
    /**
     * Taken from the binder in onServiceConnected; it stays set after a disconnect and is cleared
     * only in onDestroy, so each use checks it for null.
     */
    private AudioService audioService;
    /**
     * Inflated in onCreateDialog for dialog 2 and searched by refreshTrackInfoViews and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Set in onCreate from the default display's rotation.
     */
    private int displayRotation = -1; // initialize to unusable rotation
    // Whether the refresh action should show progress as soon as it's ready
    private boolean startProgressWhenReady;
    // Whether the refresh action is shown
    private boolean needRefreshAction;
    /**
     * Playlist shown in the list; it is replaced when the manager broadcasts a loaded or expanded
     * list, and can stay null until then for an expandable playlist.
     */
    private Playlist playlist;
    // Whether we're re-creating the activity after a configuration change
    private boolean retainingConfig;
    // Whether the playlist can be expanded
    private boolean playlistExpandable;
    // Whether playback should start once the service is connected
    private boolean shouldAutoPlay;

    // ServiceConnection for binding to audio service
    final private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef yields the service; the null checks
            // below cover a reference that returns null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            // The UI syncs first, from whatever playlist the service holds, before the playlists
            // are reconciled below.
            syncPlayerUi();
            // A service paused on this playlist restarts the blinking time text that marks a
            // paused state.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciliation needs both a playlist and a service; without a playlist, auto-play
            // waits for refreshAdapter after the manager delivers one.
            if (playlist != null && audioService != null) {
                // If the service has a playlist, use that to re-sync with the
                // playlist UI. If it does not, set it from the playlist held here.
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty playlist is adopted only when it is the same
                // playlist; a different one is left playing untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Sharing the service's instance keeps the current index and player state the
                    // service is using, so the list highlights the right track.
                    if (playlist.isSame(servicePlaylist)) {
                        // Use the one from the service
                        playlist = servicePlaylist;
                        // Player type 3 matches the PLAYER_TYPE extra of 3 put on the intents
                        // here; auto-play in the service is turned off so it does not start a
                        // track by itself.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Populate service with playlist we're started with
                    audioService.setPlaylist(playlist);
                    // Same player type and auto-play setting as the branch above.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Playback is never interrupted: it starts only if the service is stopped, or
                // paused on another playlist.
                final boolean startPlayback = audioService.isStopped() || (audioService.isPaused() && !playlist.isSame(audioService.getPlaylist()));
                // If we should auto-play a specific track
                if (autoPlayIndex >= 0) {
                    // Example: service stopped and autoPlayIndex 4 gives playTrack(4); a service
                    // playing any playlist gives no call. Either way the index is consumed below.
                    if (startPlayback) {
                        playTrack(autoPlayIndex);
                    }
                    // Both auto-play requests are cleared, so a later refreshAdapter cannot start
                    // playback again, and the return skips the first-track branch.
                    autoPlayIndex = -1;
                    shouldAutoPlay = false;
                    return;
                }
                // shouldAutoPlay is true only for a fresh launch not opened from a notification.
                if (shouldAutoPlay) {
                    // Auto-play first track
                    if (startPlayback) {
                        // With no requested track, playback starts from index 0 under the same
                        // stopped-or-paused-elsewhere rule.
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            audioBound = false;
        }
    };

    final private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // Same binder pattern as the audio connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is set before the activity's own cache file name is handed to
            // startMergeAndDelete.
            audioCacheService.setCurrentFile("audio_cache.dat");

            // Merge this activity's cache file into the current one
            audioCacheService.startMergeAndDelete("Radio175424_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The loader reference belongs to the bound cache service, so it goes with it.
            pendingLoader = null;
        }
    };
    /**
     * Redraws the position and reposts itself every 1000 ms while the service reports playing;
     * after a pause or stop the next run does not repost, which ends the chain.
     */
    private final Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Without a service there is no position, and the chain ends here.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int time = audioService.getPosition();
                // A position of -1 means the service has none; the text shows "0:00" and
                // setProgress with -1 is clamped by the progress bar to its minimum.
                if (time != -1) {
                    seekBar.setProgress(time);
                    setTimeText(TimeFormat.format(time));
                } else {
                    seekBar.setProgress(time);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Reposting on the view's own handler keeps the chain on the main thread.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int time = audioService.getPosition();
                if (time != -1) {
                    setTimeText(TimeFormat.format(time));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Without a seek bar the time view carries the chain.
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * BlinkTask runs the runnable repeatedly while started. blinkVisible starts false, so the
     * first tick hides the time, the next shows it, and so on until stopBlinking restores
     * visibility.
     */
    private BlinkTask blinker = new BlinkTask(new Runnable() {

        @Override
        public void run() {
            // Ticks before the time view is found do nothing and do not toggle the flag.
            if (timeCurrentView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Defaults are set here, before onCreate; -1 in stationId, autoPlayIndex and the pending
     * fields means unset.
     */
    public Radio175424() {
        stationId = -1;
        playerType = PlayerMode.STREAM;
        toast = null;
        // Default color is translucent white in case it's never set
        primaryColor = 0xdfffffff;
        // 0xdf in the top byte is the alpha of this ARGB color.
        secondaryColor = 0xdfffffff;
        audioBound = false;
        bindRequested = false;
        ringtoneAllowed = false;
        notificationSoundAllowed = false;
        alarmSoundAllowed = false;
        shareAllowed = true;            // change this to false to disable sharing
        showShareAction = true;        // show sharing action buttons
        blinkVisible = false;
        // autoPlayIndex is set again in onCreate from the launch intent.
        autoPlayIndex = -1;
        pendingPermissionType = -1;
        pendingItemId = -1;

    }

    // Creates a "listening to" message from the given item, suitable for sharing
    // with another app
    private String describeItem(final AudioItem item) {
        // The result goes through the listening_to format, and stays empty with an empty message.
        // Example: title "Song", artist "A", year "1999", with a source, gives "Song (A, 1999) "
        // followed by the uri.
        String message = "";
        // A null item gives an empty string, which callers replace with the station name.
        if (item != null) {
            String title = item.title;
            // If the item has a title, then also include the artist, album, and year of the item
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                // Empty strings count as missing, the same as null.
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                // Append the artist, album, and year, in parentheses
                if (hasArtist || hasAlbum || hasYear) {
                    // Example: title "Song" with only album "B" becomes "Song (B)"; with only year
                    // "1999" it becomes "Song (1999)". Without artist, album and year no
                    // parentheses are added.
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Append the uri if the item has a source
                if (item.isRemote()) {
                    // The space separates the uri from the title text before it.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                message = title;
            } else {
                // Just use the uri
                final String uri = item.uri;
                // With neither a title nor a uri the message stays empty.
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }
        // Only a non-empty message is wrapped in the listening_to string, so callers can test the
        // length to decide on the station-name fallback.
        return message.length() > 0 ? getString(R.string.listening_to, message) : message;
    }

    // Checks the storage permission before setting the given item as a sound
    private void saveAudioWithPermission(final int ringtoneType, final int itemId) {
        // The pending values are stored first because the permission result arrives later in a
        // callback that reads them instead of these parameters.
        pendingPermissionType = ringtoneType;
        pendingItemId = itemId;
        // Check whether we have permission first
        final int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Writing the sound file needs external storage write permission; once it is granted, the
        // work happens in setAudioAsRingtone.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Need to request permission. See if we should show a rationale for the permission first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's OK sends the request with pendingPermissionType as
                // request code; Cancel or dismissing the dialog clears both pending values.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int button) {
                        switch (button) {
                            // Any other button counts as cancel.
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK
                                // Show the permission prompt
                                ActivityCompat.requestPermissions(Radio175424.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                // onRequestPermissionsResult completes the action with the stored
                                // item.
                                break;
                            default:
                                // Cancel
                                pendingPermissionType = -1;
                                // Clearing the pending values keeps a later settings result from
                                // replaying this request.
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Back press or touching outside clears the request the same way as
                        // Cancel.
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                // No need to show rationale, can request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Permission for storage has already been granted, use it
            switch (ringtoneType) {
                // The menu codes map to sound codes: 1 stays 1, 2 stays 2, and alarm 3 becomes 4,
                // the code setAudioAsRingtone and ringtoneTypeName accept.
                case 1:
                    setAudioAsRingtone(itemId, 1);
                    break;
                case 2:
                    setAudioAsRingtone(itemId, 2);
                    break;
                case 3:
                    setAudioAsRingtone(itemId, 4);
                    break;
                // Any other type does nothing but still clears the pending values.
                default:
                    break;
            }
            // The action ran synchronously here, so nothing remains pending.
            pendingPermissionType = -1;
            pendingItemId = -1;
        }
    }

    // Sends an intent to the playlist manager to load the persisted
    // playlist, passing how recent (in msecs) the saved playlist should be.
    private void loadPlaylistIfStale(final long maxAgeMillis) {
        // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver; not loaded triggers expandPlaylist.
        final Intent intent = new Intent("com.ixlevan.banjarmasinradios.Radio175424.PlaylistManager.action.LOAD", null, this, Radio175424_PlaylistManager.class);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILENAME", "Radio175424_playlist.json");
        // onCreate and onRestart pass 86,400,000 ms, that is 24 hours, and onCreate passes 0 while
        // track info is pending.
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Displays current track information
    void showTrackInfo(final AudioItem item, final ResolvedItem streamInfo) {
        // Pending state is cleared before the post, so a cancel arriving meanwhile finds no task
        // to cancel.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            // Posting moves the dialog work onto the handler's main thread, so lookup callbacks
            // running on other threads can call this.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Removing the progress dialog, rather than only dismissing it, drops the
                    // managed instance, and a later showDialog(3) builds a new one.
                    Radio175424.this.removeDialog(3);
                    // The fields are set before showDialog(2) because onPrepareDialog for that id
                    // calls refreshTrackInfoViews, which reads them and also needs
                    // showingTrackInfo true.
                    setTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;  // start scrolled to the top of dialog
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Drops the pending item and task reference without cancelling the task, which keeps running.
     */
    void cancelTrackInfoRequest() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Only resets the stored scroll offset; the next refreshTrackInfoViews with a description
     * scrolls the dialog to the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // Fills in the track info dialog from the trackInfo fields
    void refreshTrackInfoViews() {
        // Fill in dialog view
        if (!this.showingTrackInfo || this.trackInfoView == null) {
            // Skips the work when the dialog was closed or never inflated.
            return;
        }

        // Set the title
        TextView text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (text != null) {
            // A null or empty title shows the track_has_no_title string; the title row itself is
            // never hidden.
            text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }

        // Set the optional artist if available and hide the label if none
        View heading = this.trackInfoView.findViewById(R.id.artist_heading);
        View line = this.trackInfoView.findViewById(R.id.artist_line);
        text = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each optional section shows or hides its heading, divider line and text together; GONE
        // also frees the layout space, so the dialog holds no empty rows.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(trackInfoArtist);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }

        // Set the optional album if available and hide the label if none
        heading = this.trackInfoView.findViewById(R.id.album_heading);
        line = this.trackInfoView.findViewById(R.id.album_line);
        text = (TextView) trackInfoView.findViewById(R.id.album_text);
        // Album follows the artist pattern; setTrackInfo clears it to empty, so this section is
        // hidden unless restored state holds a value.
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(trackInfoAlbum);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }

        // Set the optional year if available and hide the label if none
        heading = this.trackInfoView.findViewById(R.id.year_heading);
        line = this.trackInfoView.findViewById(R.id.year_line);
        text = (TextView) trackInfoView.findViewById(R.id.year_text);
        // Year follows the same pattern and is also cleared by setTrackInfo.
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(trackInfoYear);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }

        // Set the optional shoutcast info if available and hide the label if none
        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        line = this.trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        // Filled only for a resolved live stream, with the status and listener lines built by
        // setTrackInfo.
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(trackInfoShoutcast);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }

        // Set the optional extra description if available and hide the label if none
        heading = this.trackInfoView.findViewById(R.id.description_heading);
        line = this.trackInfoView.findViewById(R.id.description_line);
        text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        // Only this section restores the scroll position, so with no description the dialog opens
        // at the top.
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(trackInfoDescription);
                text.setVisibility(View.VISIBLE);

                // Scroll the dialog to the last-known scroll position
                final ScrollView vScrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                // Posting defers the scroll until the new text has been laid out, because
                // ScrollView clamps scrollTo to its current content height.
                if (vScrollView != null) {
                    vScrollView.post(new Runnable() {

                        @Override
                        public void run() {
                            vScrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
    }

    // Fills in the track info values from the given item and stream info
    private void setTrackInfo(final AudioItem item, final ResolvedItem streamInfo) {
        String shoutcast;
        // Both null and the ResolvedItem.empty() value passed for skipped stream lookups take the
        // plain branch.
        if (streamInfo != null && streamInfo != ResolvedItem.empty()) {
            // The platform line separator, "\n" on Android.
            final String line = System.getProperty("line.separator");
            // Example: title "Morning" with description "Live news" gives "Morning", two line
            // breaks, then "Live news"; an empty description leaves just the title.
            trackInfoTitle = streamInfo.getDescription().length() > 0 ? item.title + line + line + streamInfo.getDescription() : item.title;
            // Five lines in order: online or offline status, current and unique listeners, peak
            // listeners, maximum listeners, and bitrate.
            shoutcast = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line
                    + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + line
                    + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + line
                    + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + line
                    + getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared here, so the dialog hides those sections for freshly
        // fetched info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the playlist item even when the stream lookup succeeded.
        trackInfoDescription = item.description;
    }

    // Shows a yes/no dialog with the given message
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener callback, final DialogInterface.OnCancelListener cancelCallback) {
        // Both buttons share one listener, which tells OK from Cancel by the button code; back
        // press or outside touch goes to cancelCallback instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelCallback)
                .create()
                .show();
    }

    // Updates the Play/Pause buttons
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Show pause button only if is playing AND playing this playlist
        isPlaying = isPlaying && isPlayingPlaylist();

        // The view is looked up once and kept.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            // Exactly one of play and pause is visible when both exist. Example: the service plays
            // another playlist, so isPlaying turns false above and the play button shows.
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Returns whether the cached file at the given path exists
    private boolean isCachedFileAvailable(final String path) {
        // False without a bound cache service or with an empty path; otherwise it checks whether
        // the file at the service's path exists on disk.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Returns whether the given page differs from the last bad page
    private boolean differsFromLastBad(final String page) {
        // A null page never differs; while lastBadPage is null, any non-null page does.
        return page != null && !page.equals(lastBadPage);
    }

    // Presents a permission request for permission to write settings
    private void requestWriteSettings(final int ringtoneType, final int itemId) {
        // Stored first because the answer comes back in onActivityResult with request code 50,
        // which reads these values.
        pendingPermissionType = ringtoneType;
        pendingItemId = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK
                        // Show the system settings screen
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens this app's own entry on the write-settings screen.
                        intent.setData(Uri.parse("package:com.ixlevan.banjarmasinradios"));
                        // onActivityResult rechecks canWriteSettings for code 50, since the
                        // settings screen returns no grant result.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        // Cancel
                        pendingPermissionType = -1;
                        // Clearing makes a later result for code 50 do nothing.
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemId = -1;
            }
        });
    }

    // Hands the new playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Without a service or a new playlist nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.ensureInitialized() runs before any comparison below, whenever the
                // service holds a playlist.
                Playlist.ensureInitialized();
                // When the service's playlist matches the current one, the index search is skipped
                // and only state and playlist are handed over; otherwise a service on a different
                // playlist keeps it and the method returns.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // Find where the service's current track ended up in the new playlist
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item is the one playing;
                    // otherwise the current item is searched in the new list, first as an item and
                    // then by uri.
                    if (serviceIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        final AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // Example: a playing item at index 3 of the old list that now sits at
                            // index 5 gives serviceIndex 5.
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // isValidIndex guards the -1 "not found" result, so a track missing from the
                    // new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // Copying the service state lets saveListState persist the real player state with
                // this list.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service held no playlist, in which case the new one is handed
            // over as is.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Displays a toast
    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Created with empty text and reused by later calls; setText replaces the message.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Sets the control colors
    private void applyToolbarColor(final int swatchColor) {
        // If no swatch color given (-1), use the toolbar_theme referenced in the activity's theme.
        if (swatchColor == -1) {
            // A zero resource id means the theme sets no toolbar_theme, and primaryColor keeps its
            // previous value, the translucent white default on first use.
            final int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeAttrs.getIconColor(ThemeAttrs.obtainAttributes(this, toolbarTheme));
            }
        } else {
            primaryColor = swatchColor;
        }

        // The secondary color defaults to the primary one and is refined from the toolbar theme
        // when one is set.
        secondaryColor = primaryColor;
        final int toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.obtainAttributes(this, toolbarTheme), primaryColor);
        }

        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN replaces the icon's colors with primaryColor while keeping its shape and
            // transparency.
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply color to controls and indicators
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        final ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Saves the given audio item as the device sound of the given type
    // (1 ringtone, 2 notification sound, 4 alarm sound).
    private void setAudioAsRingtone(final int itemId, final int ringtoneType) {
        // Check for external storage
        if (!isExternalStorageMounted()) {
            // Checks run in order storage, playlist, item, live stream, telephony; each failure
            // shows a long toast and returns before the service is started.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // isValidIndex is checked before getItem, so an out-of-range position becomes the
        // "could not get item" message instead of a lookup.
        final AudioItem item = (this.playlist.isValidIndex(itemId)) ? this.playlist.getItem(itemId) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Disallow setting a live stream as a sound
        if (item.type.isLiveStream()) {
            // The toast names the sound type, so this code must be one ringtoneTypeName accepts:
            // 1, 2 or 4.
            final String typeName = ringtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
            return;
        }

        // Ringtone not supported on devices without telephony
        final boolean hasTelephony = hasTelephony();
        // Only the ringtone type needs telephony; notification and alarm sounds go ahead on
        // devices without it.
        if (!hasTelephony && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Service will take care of all the work
        final Intent intent = new Intent(this, SetRingtoneService.class);
        // The item, the playlist folder and the sound type go to SetRingtoneService, whose result
        // broadcasts SetRingtoneReceiver accepts and ignores.
        intent.putExtra("com.ixlevan.banjarmasinradios.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixlevan.banjarmasinradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixlevan.banjarmasinradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    protected void setTimeText(final String text) {
        // Looked up once and kept for later calls.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // Starts the given track number.
    private void playTrack(final int trackIndex) {

        // The index is set before the checks below, so the selection is kept even when nothing can
        // play yet.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView is set in onCreate; the track comes from the adapter, so a missing adapter
        // or item stops here.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item == null) {
            return;
        }

        // Without a bound service only the index changes.
        if (audioService == null) {
            return;
        }

        // Set the playlist first so service has it when it's ready
        audioService.setPlaylist(playlist);
        // The playlist is handed over before the play intent so the service resolves the index
        // against this list.
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        // Start the play intent, passing the index to play.
        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // The service plays the track at this index.
        intent.putExtra("com.ixlevan.banjarmasinradios.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Clearing the cached view makes syncPlayerUi set the title from the service, because it
        // sets it only while this reference is null.
        trackTitleView = null;

        // Bind if necessary
        if (!audioBound) {
            // The play intent doubles as the bind intent; onServiceConnected then syncs the UI.
            bindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            // Already bound, so the UI syncs at once.
            syncPlayerUi();
        }
    }

    // Sets the track info text
    private void setTrackTitle(String text) {
        statusText = text;  // cache for later restoration
        // Lazily looked up; onStop and playTrack clear the reference.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Returns the display name of the given sound type
    private String ringtoneTypeName(final int ringtoneType) {
        int resId;
        // Only codes 1, 2 and 4 are valid, so the menu's alarm code 3 must be mapped to 4 first;
        // any other value throws, e.g. 3 gives "Invalid type: 3".
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // Asks the playlist manager to expand the playlist from the resources
    private void expandPlaylist() {
        // The application context builds the intent; the manager service receives it.
        final Intent intent = new Intent("com.ixlevan.banjarmasinradios.Radio175424.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio175424_PlaylistManager.class);
        // The builder repeats the name and modes of the resource playlist from onCreate, with the
        // saved shuffle mode, and the manager gets it through setCurrentPlaylist before the intent
        // starts.
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Radio175424/radio_playlist_1";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio175424_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four resource arrays describe the tracks the manager expands.
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio175424_track_files);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio175424_track_titles);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio175424_track_descriptions);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio175424_track_types);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILENAME", "Radio175424_playlist.json");
        // The manager is asked to save the list after expanding.
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress lasts until PLAYLIST_EXPANDED, an ERROR broadcast with status ERROR_EXPANDING,
        // or onStop hides it.
        showRefreshProgress();
    }

    // Sets the playlist on the list adapter and handles pending auto-play
    private void refreshAdapter() {
        // Nothing happens before onCreate has found the list.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter, passing this activity as context and as both
            // listeners; later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio175424));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The list scrolls to the saved row each time the playlist is set.
        restoreListPosition();
        // Auto-play here covers a playlist that arrives after the service is connected; in
        // onCreate the service is not bound yet, so onServiceConnected handles that case.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                final boolean isServicePlaylist = playlist.isSame(audioService.getPlaylist());
                // && binds tighter than ||, so the test is stopped, or paused on another playlist.
                // Example: paused on this playlist gives false, so the paused track is not
                // restarted.
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(autoPlayIndex);
                }
                // The requested index is consumed even when playback did not start.
                autoPlayIndex = -1;
            } else {
                // Without a pending request nothing is played.
                if (!shouldAutoPlay) {
                    return;
                }
                final boolean isServicePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(0);
                }
            }
            // Both auto-play paths reach this line, so auto-play happens at most once per launch.
            shouldAutoPlay = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Named preference file shared by the shuffle and repeat settings, separate from the
        // activity's own preferences used for the list position.
        return getSharedPreferences("com.ixlevan.banjarmasinradios.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        final String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException on a name no constant has; a missing preference
        // gives null and the fallbacks below.
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        // Fallback order: this playlist, then the service, then SEQUENTIAL.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // Scrolls the list to the saved position
    private void restoreListPosition() {
        // getPreferences reads the file private to this activity, where saveListState writes
        // listIndex.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // 0, the top row, when nothing was saved.
            final int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    // Saves the list position and player state
    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and the top row is stored instead.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The player state name and current index are stored alongside the list
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the shuffle mode on this playlist and on the service's playlist, persists it under
     * PLAYLIST_MODE, and toasts the message if there is one.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        final Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode through the service and on this playlist, persists it under
     * REPEAT_MODE, and toasts the message if there is one.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Stops blinking the time indicator
    private void stopBlinking() {
        // After stopping, the time is forced visible so a blink cannot leave it hidden.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Starts blinking the time indicator
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Puts the seek bar and time text back to the start position.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // Returns whether the audio service is playing this activity's playlist
    private boolean isPlayingPlaylist() {
        // False when no service or playlist is set; otherwise it asks whether both playlists are
        // the same.
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 writing system settings needs no runtime grant, so it counts as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service counts as telephony present; only PHONE_TYPE_NONE reports
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Read-only storage reports MEDIA_MOUNTED_READ_ONLY, which does not equal MEDIA_MOUNTED,
        // so it counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshProgress() {
        boolean startLater;
        // Before the menu exists the request is remembered, and onCreateOptionsMenu starts the
        // progress once the refresh item is found.
        if (refreshMenuItem != null) {
            // Expanding the refresh item shows its action view.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // A remembered request is dropped as well.
        startProgressWhenReady = false;
    }

    // Syncs the title, time and buttons with the audio service
    private void syncPlayerUi() {
        // Updates only while the service plays this playlist; otherwise the controls are left as
        // they are.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                // The title is set only while the cached view is null, which happens after
                // playTrack or onStop clear it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int time = audioService.getPosition();
                setTimeText(time != -1 ? TimeFormat.format(time) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Starts the progressUpdater chain when the service is playing.
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            // Play and pause are updated whether or not the service is active.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The playlist is handed over through the manager's static slot before the SAVE intent
        // starts the service.
        final Intent intent = new Intent("com.ixlevan.banjarmasinradios.Radio175424.PlaylistManager.action.SAVE", null, this, Radio175424_PlaylistManager.class);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILENAME", "Radio175424_playlist.json");
        Radio175424_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions such as RecyclerView's NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position) {
        // Entries are added only for a valid position; each carries the position as its item id
        // and an action code as its group id, which onContextItemSelected decodes.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            // Get the selected track's title
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is the track info entry, offered only when the item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Group 1, ringtone, also needs telephony; group 2 is the notification sound, 3 the
            // alarm and 4 sharing.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio175424_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names read from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettings.
        if (requestCode == 50) {
            // The user can return without granting, so the permission is checked again.
            if (canWriteSettings()) {
                // Permission was granted
                if (pendingPermissionType != -1 && pendingItemId != -1) {
                    // With write-settings granted, the request continues to the storage permission
                    // step.
                    saveAudioWithPermission(pendingPermissionType, pendingItemId);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemId = -1;
            }
        }

        // Every request code, 50 included, also reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }

        // Handle controls
        final int id = v.getId();
        // Play resumes from the playlist's current index, or 0 without a playlist, handing the
        // playlist over first.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.ixlevan.banjarmasinradios.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.ixlevan.banjarmasinradios.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only while it plays this playlist; otherwise the
            // local index moves and the list redraws to show the new current row.
            if (isPlayingPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // If current mode is sequential, change to shuffle. Otherwise change
            // to sequential mode.
            final Playlist.ShuffleMode mode = getPlaylistMode();
            // Any mode other than SEQUENTIAL, SHUFFLE included, switches to SEQUENTIAL.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the mode
            // counts as OFF, so the click selects ONE_TRACK.
            final Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the position of the selected track
        final int position = item.getItemId();
        // -1 marks an item not built from a list position, so the base class handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        final int group = item.getGroupId();
        // Track info: the item is kept in pendingItem, and showDialog(3) makes onPrepareDialog
        // start the lookup.
        if (group == 6) {
            // Request full info for item
            if (this.playlist != null) {
                final AudioItem trackInfoItem = this.playlist.getItem(position);
                if (trackInfoItem != null) {
                    // Item must be saved for later use in displaying the track info
                    this.pendingItem = trackInfoItem;
                    showDialog(3);  // getting media info
                }
            }
            return true;
        }

        // Groups 1 to 3 first need the write-settings grant, then storage permission. Example:
        // group 3 leads to saveAudioWithPermission(3, position), which calls setAudioAsRingtone
        // with code 4.
        switch (group) {
            case 1: {
                // Set as ringtone; needs write settings permission
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        saveAudioWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            }
            case 2: {
                // Set as notification sound
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        saveAudioWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            }
            case 3: {
                // Set as alarm sound
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        saveAudioWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            }
            case 4: {
                // Share the item
                if (shareAllowed) {
                    // intent stays null when the playlist or item is missing, so only the toast
                    // shows.
                    Intent intent = null;

                    if (this.playlist != null) {
                        final AudioItem shareItem = this.playlist.getItem(position);
                        if (shareItem != null) {
                            String listeningTo = describeItem(shareItem);
                            // If we don't have anything, then use the station name
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppUtils.getStationName(this, stationId));
                            }

                            // Plain text goes out with ACTION_SEND to an app that accepts
                            // text/plain.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Group 11 handles only downloadable items that are not live streams; the play intent
            // is wrapped in a PendingIntent and handed to the cache service along with the
            // download.
            case 11: {
                // Download the item and play it when done
                if (this.playlist != null) {
                    final AudioItem playItem = this.playlist.getItem(position);
                    if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep the two PendingIntents apart,
                        // since PendingIntents differing only in extras count as the same.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = playItem.title;
                        // The play intent names AudioService directly and carries index, player
                        // type, playlist id, manager action prefix, optional title and a
                        // PendingIntent for the manager's load intent.
                        final Intent playIntent = new Intent("com.ixlevan.banjarmasinradios.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.banjarmasinradios.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ixlevan.banjarmasinradios.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlevan.banjarmasinradios.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlevan.banjarmasinradios.extra.PLAYLIST_MANAGER_PREFIX", Radio175424_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.banjarmasinradios.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio175424_PlaylistManager.buildLoadIntent(this, "Radio175424_playlist.json");
                        playIntent.putExtra("com.ixlevan.banjarmasinradios.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // With flags 0, getService returns an existing matching PendingIntent
                        // unchanged, old extras included; the fresh request code avoids such a
                        // match.
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service gets the download call directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true starts it.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(playItem.uri, false, true, autoplayIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.ixlevan.banjarmasinradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.banjarmasinradios.extra.FROM_URI", playItem.uri);
                                downloadIntent.putExtra("com.ixlevan.banjarmasinradios.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.banjarmasinradios.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download the item
                if (this.playlist != null) {
                    final AudioItem downloadItem = this.playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        // Group 12 downloads without playing, by intent when unbound or by direct
                        // call when bound.
                        if (audioCacheService == null) {
                            final Intent downloadIntent = new Intent("com.ixlevan.banjarmasinradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.banjarmasinradios.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.ixlevan.banjarmasinradios.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(downloadItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel the download
                if (this.playlist != null && this.audioCacheService != null) {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    final AudioItem cancelItem = this.playlist.getItem(position);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the track at this position.
            case 14:
            case 15: {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause the item if it's the current one
                if (audioService != null && this.playlist != null
                        && this.playlist.isSame(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    // Groups 16 and 17 act only on the service's current track of this playlist.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                // Stop the item if it's the current one
                if (audioService != null && this.playlist != null
                        && this.playlist.isSame(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 18: {
                // Remove the item from the cache, stopping it first if it's playing
                if (audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // The playing track is stopped before its cache size is set to 0; any other
                    // track only has its size reset, which needs the cache service.
                    if (this.playlist.isSame(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(this.playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(this.playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    // The list redraws only when something changed.
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete the downloaded file
                if (this.playlist != null) {
                    final AudioItem deleteItem = this.playlist.getItem(position);
                    if (deleteItem != null) {
                        // Group 19 deletes by direct call when bound, by DELETE intent otherwise.
                        if (audioCacheService == null) {
                            final Intent deleteIntent = new Intent("com.ixlevan.banjarmasinradios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlevan.banjarmasinradios.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCache(deleteItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group returns true, including when its guards skipped the action.
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onStart, where the receivers are registered with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio175424_activity_title);

        // The stub is inflated with the radio_controls layout; if inflation yields nothing the
        // stub is hidden.
        final ViewStub playbackControls = (ViewStub) findViewById(R.id.music_controls);
        if (playbackControls != null) {
            // Show the appropriate music layout
            playbackControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the ids from the controls' own layout, so findViewById below can find them.
            playbackControls.setInflatedId(View.NO_ID);
            final View controls = playbackControls.inflate();
            if (controls == null) {
                // Hide the view stub if we aren't using it
                playbackControls.setVisibility(View.GONE);
            }
        }

        // Hook up the control buttons
        if (playButton == null) {
            // Each button is looked up once and given this activity as click listener; missing
            // buttons are skipped.
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list must exist in audio_main; fixed size tells RecyclerView that adapter changes do
        // not alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Replaced only while unset.
        if (stationId == -1) {
            stationId = AppUtils.getDefaultStationId(this);
        }

        // Whether track info is being shown or fetched
        boolean trackInfoPending;
        // Restored state counts track info as pending if the dialog was showing or a lookup item
        // was saved.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadPage = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is applied at once.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Check if we have auto-play extras
        boolean fromNotification;
        final Intent intent = getIntent();
        if (intent != null) {
            // The launch intent may request a track; -1 means none.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Auto-play if not restored from saved state and not from notification
        shouldAutoPlay = savedInstanceState == null && !fromNotification;
        // Unless the manager is loading or expanding, an expandable playlist is loaded
        // asynchronously through the manager. A non-expandable one is built from the resource
        // arrays at once.
        if (!Radio175424_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio175424_track_types, R.array.Radio175424_track_files);
            if (playlistExpandable) {
                // Mark the refresh action as needing to be displayed
                needRefreshAction = true;

                // Load the saved playlist; accept any age while track info is shown
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown; the service is not bound yet, so auto-play waits for
                // onServiceConnected.
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Radio175424/radio_playlist_1";
                final Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Radio175424_track_files, R.array.Radio175424_track_titles, R.array.Radio175424_track_descriptions, R.array.Radio175424_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // When the manager is busy, a fresh start recomputes the expandable flag and a restore
            // keeps the saved one; the busy manager's broadcast supplies the list.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio175424_track_types, R.array.Radio175424_track_files);
            }

            // Show progress if currently expanding
            if (Radio175424_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume controls change the music volume
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the toolbar_theme color.
        applyToolbarColor(-1); // uses toolbar_theme color
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 inflates trackInfoView once per dialog instance; OK and cancel both clear
            // showingTrackInfo so later refreshes stop.
            case 2:
                final LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                Radio175424.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                Radio175424.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Dialog 3 is an indeterminate progress dialog; cancelling it cancels the task
                // with interruption and removes the dialog, but only when a task is pending.
                final ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(this.getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // User cancelled. Cancel our task and dismiss the dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            Radio175424.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show or hide the Share action
        if (this.showShareAction) {
            // The share item is pinned to the toolbar with its icon, or removed when the action is
            // disabled.
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Set the icon
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A refresh request made before the menu existed starts now that the item is known.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class builds the rest of the menu without plugin items.
        return super.onCreateOptionsMenu(menuInflater, menu, false /*addPluginMenuItems*/);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The running lookup is cancelled with interruption and its item dropped.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        // Only the reference is dropped; unbinding already happened in onStop.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean success;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so refreshAdapter restores it once
                // the expanded playlist arrives.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                success = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat entries need a playlist; without one, success stays false and the base
                // class sees the item.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                    break;
                }
                success = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                    break;
                }
                success = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                    break;
                }
                success = false;
                break;
            }
            case R.id.share: {
                // Create a "listening to" message from the title and media link if
                // available. Otherwise, use the station name.
                String listeningTo = "";
                // An active service supplies the now-playing text, skipping the no_track
                // placeholder, plus a remote item's uri. Example: "Song" with a remote uri gives
                // the listening_to text for "Song", a space, then the uri.
                if (audioService != null && audioService.isActive()) {
                    // Only use the listening to string if we have a real track title.
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Use the current playlist item.
                    listeningTo = describeItem(this.playlist.getCurrentItem());
                }

                // If we don't have anything, then use the station name
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppUtils.getStationName(this, stationId));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                success = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // success stays false for the shuffle entries, so the base class also receives
                // them after the mode changes.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                success = true;
                break;
            }
            default: {
                success = false;
                break;
            }
        }

        // The base class runs only when this switch did not handle the item.
        return success || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so the latest position is stored before the activity may be
        // destroyed.
        saveListState();

        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 refreshes its views from the trackInfo fields; dialog 3 starts the lookup for
        // pendingItem each time it is shown.
        if (id == 2) {
            refreshTrackInfoViews();
        } else if (id == 3) {
            // Start fetching the info for the pending item
            final AudioItem item = pendingItem;
            // The failure runnable is posted rather than run during dialog preparation.
            if (item == null) {
                // No pending item, nothing to fetch
                if (handler != null) {
                    handler.post(new Radio175424_ShowInfoFailedRunnable(this));
                }
                return;
            }

            // If the item is a stream type, then fetch the stream information
            if (item.type.isLiveStream()) {
                // A live stream whose uri equals lastBadPage skips the stream lookup and shows the
                // item's own data with an empty resolved item.
                if (differsFromLastBad(item.uri)) {
                    pendingItem = item;

                    // The task is stored in pendingTask before it runs, so the dialog's cancel can
                    // reach it.
                    final StreamInfoTask streamTask = new StreamInfoTask(new Radio175424_TrackLookupCallback(this, item));
                    pendingTask = streamTask;
                    streamTask.execute(item.uri);
                    return;
                }
                // Show what we have for the item
                showTrackInfo(item, ResolvedItem.empty());
                return;
            }

            // Other items use the loaded-info callback.
            pendingItem = item;
            final InfoCallback listener = new Radio175424_TrackInfoLoadedCallback(this, item);

            // If the item is an asset, then read its info from its file descriptor
            if (item.isAsset()) {
                final AssetInfoTask assetTask = new AssetInfoTask(listener);
                pendingTask = assetTask;
                try {
                    final String uri = item.uri;
                    final String folder = this.playlist.folder;
                    // Example: folder "audio" with uri "a.mp3" opens "audio/a.mp3"; a null or
                    // empty folder opens the uri alone.
                    final String resourcePath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    // openFd throws when the asset is missing or stored compressed.
                    assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(resourcePath)});
                    return;
                } catch (IOException e) {
                    // On failure the pending lookup is cleared and the item is shown with the data
                    // it has.
                    e.printStackTrace();
                    pendingTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Radio175424_ShowTrackInfoRunnable(this, item));
                    }
                    return;
                }
            }

            // Any other item is looked up by uri through the cache info task.
            final CacheInfoTask cacheInfoTask = new CacheInfoTask(listener);
            pendingTask = cacheInfoTask;
            cacheInfoTask.execute(item.uri);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The request codes are the menu types from saveAudioWithPermission; type 3 becomes sound
        // code 4.
        switch (requestCode) {
            case 1:
                // Save the ringtone if we got permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingItemId, 1);
                }
                break;
            case 2:
                // Save the notification sound if we got permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingItemId, 2);
                }
                break;
            case 3:
                // Save the alarm sound if we got permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingItemId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending values
        pendingPermissionType = -1;
        // Pending values are cleared whatever the outcome, so a denial leaves nothing pending.
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio175424_PlaylistManager.getStatus(this);
            // An EXPANDED status expands again; a SAVED status reloads the saved list with the
            // 24-hour limit.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Indicate that we're in the middle of a configuration change
        this.retainingConfig = true;
        // onPause clears the flag again.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);
        // Only a pending item is stored; onCreate treats its presence as a lookup still pending.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        state.putString("LastBad7Html", this.lastBadPage);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll position is read from the dialog so it can be restored.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            // Get the scroll position of the info dialog
            final View vScrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (vScrollView != null) {
                this.trackInfoScrollY = vScrollView.getScrollY();
                state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", this.needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        state.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player mode preference is read on every start.
        playerType = PodcastPreferences.getPlayerMode(this);
        // Bind to the audio service
        if (!audioBound && !bindRequested) {
            // Marked before binding, so a second onStart before the connection does not bind
            // twice.
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running.
            final Intent intent = new Intent("com.ixlevan.banjarmasinradios.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.banjarmasinradios.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Start listening for playback state changes
        if (audioServiceReceiver == null) {
            // Playback state, now-playing text, position, track changes and errors from the
            // service.
            final IntentFilter serviceFilter = new IntentFilter("com.ixlevan.banjarmasinradios.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.ixlevan.banjarmasinradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.ixlevan.banjarmasinradios.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.ixlevan.banjarmasinradios.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.ixlevan.banjarmasinradios.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Listen for events from the ringtone/sound service
            final IntentFilter serviceFilter = new IntentFilter("com.ixlevan.banjarmasinradios.SetRingtoneService.RINGTONE_SET");
            serviceFilter.addAction("com.ixlevan.banjarmasinradios.SetRingtoneService.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, serviceFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Listen for events from the playlist manager
            final IntentFilter serviceFilter = new IntentFilter("com.ixlevan.banjarmasinradios.Radio175424.PlaylistManager.broadcast.PLAYLIST_LOADED");
            serviceFilter.addAction("com.ixlevan.banjarmasinradios.Radio175424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            serviceFilter.addAction("com.ixlevan.banjarmasinradios.Radio175424.PlaylistManager.broadcast.PLAYLIST_SAVED");
            serviceFilter.addAction("com.ixlevan.banjarmasinradios.Radio175424.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            serviceFilter.addAction("com.ixlevan.banjarmasinradios.Radio175424.PlaylistManager.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, serviceFilter);
            }
        }

        syncPlayerUi();  // manually sync once since receiver not registered yet
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless a save is already pending
        if (playlistExpandable && !Radio175424_PlaylistManager.isSavingOrExpanding(this)) {
            // Saved unless the manager is already saving or expanding.
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind, because we can bind again if the activity is restarted.
        if (audioBound || bindRequested) {
            // The connection is unbound even when only requested, and both flags reset so the next
            // onStart binds again.
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear long-lived view references
        trackTitleView = null;
        // The seek bar is looked up again on next use; timeCurrentView stays cached.
        seekBar = null;

        // Also drops a remembered progress request.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int secondaryColor) {
        // -1 means the swatch has no color, so the controls background is left unchanged; the
        // secondary color then tints the controls, with -1 falling back to the toolbar theme.
        if (primaryColor != -1) {
            // Apply the color to the music controls background
            this.toolbarColor = primaryColor;
            final LinearLayout vMusicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (vMusicControls != null) {
                vMusicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        // Apply the colors to the controls
        applyToolbarColor(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Receives broadcasts from the ringtone/notification sound service
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Both ringtone service actions are accepted and ignored.
            final String action = intent.getAction();
            if ("com.ixlevan.banjarmasinradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.ixlevan.banjarmasinradios.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Turns playlist manager results into UI changes: a loaded or expanded list replaces the
     * playlist, a failed load starts an expansion, and an expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlevan.banjarmasinradios.Radio175424.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the audio service should be given the loaded playlist
                final boolean isAudioServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

                // Repeat is reset to OFF for each delivered list, while shuffle comes from the
                // saved preference.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // getCurrentPlaylist keeps the hand-off, so a second broadcast applies the same list
                // again.
                final Playlist copy = Radio175424_PlaylistManager.getCurrentPlaylist();
                // Without a handed-over playlist nothing changes.
                if (copy != null) {
                    // Use the loaded playlist, but configure it
                    Radio175424.this.playlist = copy;
                    Radio175424.this.playlist.repeatMode = repeatMode;
                    Radio175424.this.playlist.shuffleMode = shuffleMode;
                    // The service's current track is placed in the new list before the adapter
                    // shows it.
                    syncServicePlaylist(Radio175424.this.playlist);

                    // Update the system state to reflect new playlist
                    refreshAdapter();
                    // A loaded list is saved back at once.
                    savePlaylist();

                    // The flag was computed before the playlist field was replaced, so it compares
                    // the service with the previous list; a service with no playlist also receives
                    // the new one.
                    if (isAudioServicePlaylist) {
                        audioService.setPlaylist(Radio175424.this.playlist);
                        audioService.playerType = 3;
                    }

                    syncPlayerUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.ixlevan.banjarmasinradios.Radio175424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist did not load, expand it instead
                expandPlaylist();
                return;
            }
            // Expansion follows the load path but does not save here; expandPlaylist asks the
            // manager to save after expanding.
            if ("com.ixlevan.banjarmasinradios.Radio175424.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Whether the audio service should be given the expanded playlist
                final boolean wasServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist copy = Radio175424_PlaylistManager.getCurrentPlaylist();
                if (copy != null) {
                    // Use the expanded playlist, but configure it
                    Radio175424.this.playlist = copy;
                    Radio175424.this.playlist.repeatMode = repeatMode;
                    Radio175424.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio175424.this.playlist);

                    // Update the system state to reflect new playlist
                    refreshAdapter();

                    if (wasServicePlaylist) {
                        audioService.setPlaylist(Radio175424.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress hides even when no playlist was handed over.
                hideRefreshProgress();
                return;
            }
            // PLAYLIST_SAVED needs no action; an ERROR with status ERROR_EXPANDING hides the
            // progress, and other statuses are ignored.
            if (!"com.ixlevan.banjarmasinradios.Radio175424.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.banjarmasinradios.Radio175424.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Hide progress if expanding failed
                final String statusName = intent.getStringExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException on an unknown status name.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Ignores every broadcast.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Nothing to do
        }
    }

    // Receives broadcasts from the audio service to update the UI upon a track
    // change or state.
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Only react while the service plays this playlist
            if (!isPlayingPlaylist()) {
                // Broadcasts about another playlist leave this UI untouched.
                return;
            }

            if ("com.ixlevan.banjarmasinradios.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.STATE");
                intent.getIntExtra("com.ixlevan.banjarmasinradios.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing already shows the pause button and resets the position, so the
                    // controls react before playback begins.
                    case Preparing:
                        // Show the title of the track being prepared
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets the bar and time and shows play; blinking stops so the time
                    // stays visible.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear the playing text on stop, unless it shows the no track message
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing resyncs title and time, restarting the progress chain, and stops
                    // blinking.
                    case Playing:
                        // Sync the track title and seek position
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Update the lines to reflect the change
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The rows redraw for each state change so the current row shows the new state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ixlevan.banjarmasinradios.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position drives the bar when present and the time text in either case.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.ixlevan.banjarmasinradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));
                    return;
                }
                final int position = intent.getIntExtra("com.ixlevan.banjarmasinradios.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormat.format(position));
                return;
            }
            if ("com.ixlevan.banjarmasinradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Change the text in the "now playing" text view
                String text = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.NOW_PLAYING_TEXT");
                // Example: "Artist - Song" while stopped, with a status other than no_track,
                // becomes empty; null or "" becomes the no_track text.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED gets no handling; an ERROR with a message shows it in the title view.
            if (!"com.ixlevan.banjarmasinradios.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.banjarmasinradios.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /*
     * AsyncTask used to refresh cache information asynchronously. On post execute,
     * refreshes view if needed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * All playlist, service and view access in the task goes through this activity reference.
         */
        Radio175424 radio;

        /**
         * Reconciles each playlist item's cache record with the files on disk and the service's
         * playback state; the Boolean result says whether any record changed.
         */
        @Override
        protected final Object doInBackground(final Object[] args) {
            boolean update = false;
            // Without a playlist or cache service nothing is checked and false is returned.
            if (radio.playlist != null && radio.audioCacheService != null) {
                // Each connectivity answer is read once for the whole pass.
                final boolean syncingAllowed = ConnectivityChecker.isCacheAllowed();
                final boolean downloadingAllowed = ConnectivityChecker.isDownloadAllowed();
                if (radio.audioService != null) {
                    // If we are currently playing this playlist, then sync the player too.
                    final boolean wasServicePlaylist = radio.playlist.isSame(radio.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another playlist is playing, so matches()
                    // below never finds a real item.
                    AudioItem serviceItem = (wasServicePlaylist) ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    // With a service, downloads and playback states are also synced.
                    final int count = radio.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Cancellation is checked before each item, so a cancelled task stops
                        // between items.
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem loadedItem = radio.playlist.getItem(i);
                        if (loadedItem != null) {
                            final String fileName = loadedItem.uri;
                            final boolean isServiceItem = loadedItem.matches(serviceItem);
                            // If the item is in the cache, then update its state based
                            // on whether the file has been removed.
                            if (radio.audioCacheService.hasItem(fileName)) {
                                final CacheItem item = radio.audioCacheService.getCacheItem(fileName);
                                // A cached item loses its flag when its file is gone or syncing is
                                // not allowed.
                                if (item.cached) {
                                    final boolean pinned = syncingAllowed && radio.isCachedFileAvailable(item.fileName);
                                    if (!pinned) {
                                        radio.audioCacheService.setItemFlag(fileName, false);
                                        update = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded item is flagged cached when its file exists and
                                    // syncing is allowed, otherwise reset to NONE; both count as a
                                    // change.
                                    final boolean available = syncingAllowed && radio.isCachedFileAvailable(item.fileName);
                                    if (available) {
                                        radio.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        radio.audioCacheService.setItemState(fileName, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }

                                final CacheItem.CacheState state = item.state;
                                // Queued items start downloading only when downloading is allowed;
                                // playing or streaming marks on anything other than the service's
                                // current track become STOPPED.
                                if (downloadingAllowed && state == CacheItem.CacheState.QUEUED) {
                                    // Start downloading this item
                                    if (loadedItem.isDownloadable() && !loadedItem.type.isLiveStream()) {
                                        radio.audioCacheService.download(loadedItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!wasServicePlaylist || !isServiceItem)) {
                                    // Not the service's current item, so it isn't playing anymore
                                    radio.audioCacheService.setItemState(fileName, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }

                            // If it's the service's current item, then update the item's
                            // state from the service state.
                            if (wasServicePlaylist && isServiceItem) {
                                // The service's current track takes STREAMING or PLAYING while
                                // playing and PAUSED while paused; other service states leave it
                                // unchanged.
                                CacheItem.CacheState state;
                                AudioCacheService service;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        service = radio.audioCacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = radio.audioCacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }

                                    service.setItemState(fileName, state);
                                    update = true;
                                } else if (radio.audioService.isPaused()) {

                                    service = radio.audioCacheService;
                                    state = CacheItem.CacheState.PAUSED;

                                    service.setItemState(fileName, state);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags and downloaded states are synced.
                    final int count = radio.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        // Get the item, skipping null ones
                        final AudioItem loadedItem = radio.playlist.getItem(i);
                        if (loadedItem != null) {
                            final String fileName = loadedItem.uri;

                            // If the item is in the cache, then update its state based
                            // on whether the file has been removed.
                            if (radio.audioCacheService.hasItem(fileName)) {
                                final CacheItem item = radio.audioCacheService.getCacheItem(fileName);
                                if (item.cached) {
                                    final boolean pinned = syncingAllowed && radio.isCachedFileAvailable(item.fileName);
                                    if (!pinned) {
                                        radio.audioCacheService.setItemFlag(fileName, false);
                                        update = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean available = syncingAllowed && radio.isCachedFileAvailable(item.fileName);
                                    if (available) {
                                        radio.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        radio.audioCacheService.setItemState(fileName, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }

            // The boxed flag goes to onPostExecute.
            return Boolean.valueOf(update);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean update = (Boolean) result;
            // onPostExecute runs on the main thread; the list redraws only when the task was not
            // cancelled and something changed.
            if (!isCancelled() && update && radio.recyclerView != null) {
                // Update the list to reflect the status
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
