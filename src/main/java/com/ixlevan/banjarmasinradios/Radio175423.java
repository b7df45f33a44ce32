/*
 * Shows a list of radio streams and tracks, drives playback through a bound AudioService, and
 * keeps the play, pause, stop, time and title views in step with that service. The playlist is
 * built straight from resource arrays, or, when those arrays mark it expandable, a separate
 * playlist manager service loads it from a saved JSON file or expands it into one and answers with
 * local broadcasts. onStart binds the audio service and registers three local receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so broadcast handling happens only
 * between those two calls. Context menu actions share a pending request code and item index across
 * the storage and write-settings permission flows. Track info uses two managed dialogs, 3 for
 * progress and 2 for the result, whose text fields are kept in the saved instance state.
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
import android.media.RingtoneManager;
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
 * Serves as the click listener for the play, pause and stop buttons and as both the row click and
 * the row context-menu listener; refreshPlaylistAdapter passes this activity to the adapter for
 * all three roles.
 */
public class Radio175423 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; each value must use
     * the same constant on both sides or it is lost when the activity is recreated.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_ICY_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Name given both to the playlist built in expandPlaylist and to the one built from resources
     * in onCreate, so either path yields a playlist with the same name.
     */
    private static final String EXPANDED_PLAYLIST_KEY = "Radio175423/radio_playlist_0";
    /**
     * JSON file name passed to the LOAD, EXPAND and SAVE requests and to the load intent of the
     * download-and-play flow; all four must name the same file for a saved playlist to be found
     * again.
     */
    private static final String LAST_SAVED_PLAYLIST_FILENAME = "Radio175423_playlist.json";
    /**
     * Reported as the analytics activity type and lowercased into the event name, so "Radio"
     * becomes "radio_event".
     */
    private static final String ACTIVITY_TYPE = "Radio";
    /**
     * Local broadcast actions from the audio service; onStart registers a filter for exactly these
     * five and AudioServiceReceiver dispatches on them.
     */
    static final String ACTION_STATE_CHANGED = "com.ixlevan.banjarmasinradios.broadcast.STATE_CHANGED";
    static final String ACTION_POSITION_CHANGED = "com.ixlevan.banjarmasinradios.broadcast.POSITION_CHANGED";
    static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.ixlevan.banjarmasinradios.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String ACTION_TRACK_CHANGED = "com.ixlevan.banjarmasinradios.broadcast.TRACK_CHANGED";
    static final String ACTION_ERROR = "com.ixlevan.banjarmasinradios.broadcast.ERROR";
    /**
     * START is the action of the binding intent in onStart; PLAY is the action of the
     * PendingIntent built for download-and-play in onContextItemSelected.
     */
    private static final String ACTION_SERVICE_START = "com.ixlevan.banjarmasinradios.audio.action.START";
    private static final String ACTION_SERVICE_PLAY = "com.ixlevan.banjarmasinradios.audio.action.PLAY";
    /**
     * Extra keys for service intents: track index, player type, playlist id, manager prefix,
     * title, and a nested PendingIntent that reloads the saved playlist.
     */
    private static final String EXTRA_TRACK_INDEX = "com.ixlevan.banjarmasinradios.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.ixlevan.banjarmasinradios.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.banjarmasinradios.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.ixlevan.banjarmasinradios.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.ixlevan.banjarmasinradios.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixlevan.banjarmasinradios.extra.PLAYLIST_LOAD_INTENT";
    /**
     * Launch intent flag; when true, onCreate leaves autoPlayOnStart false, so opening the screen
     * from the notification does not restart playback.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Payload keys that AudioServiceReceiver reads from the position, now-playing and error
     * broadcasts.
     */
    static final String EXTRA_SEEK_POSITION = "com.ixlevan.banjarmasinradios.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.ixlevan.banjarmasinradios.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.ixlevan.banjarmasinradios.extra.ERROR_MESSAGE";
    private static boolean enabled = true;
    /**
     * A single static checker shared by every instance; isParentReachable queries it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last toolbar color other than -1 passed to onToolbarSwatchReady; it becomes the background
     * of the music controls.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
     * the bundle, restored in onCreate, and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; it stays null until the bind completes,
     * so each user checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled only by cacheConnection; while it is null, the download and delete menu actions start
     * AudioCacheService with intents instead.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop, so a sync does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info layout, inflated when dialog 2 is created; onPrepareDialog fills its
     * rows and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog, written by showTrackInfo or the info callback before
     * showDialog(2) and kept in the bundle so the dialog reopens with the same text after
     * recreation; a null or empty field hides its row.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; onSaveInstanceState keeps
     * it, and onCreate treats a restored one as track info still being restored.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, kept so that cancelling dialog 3 or onDestroy can stop it; cleared
     * when a result arrives.
     */
    InfoTask trackInfoTask;
    /**
     * This is volatile because the StreamInfoTask callback's onError writes it directly instead
     * of posting to handler. It is also saved in the instance state.
     */
    volatile String lastFailedHtml;
    /**
     * True when the resource arrays make the playlist expandable; the playlist then comes from the
     * manager, is saved in onStop and is reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification; onServiceConnected or
     * refreshPlaylistAdapter, whichever acts first, clears it so playback starts at most once.
     */
    private boolean autoPlayOnStart;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item while needRefresh holds, otherwise null; its action view is expanded
     * while the manager expands the playlist.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that showRefreshButton ran before the menu existed, so onCreateOptionsMenu expands
     * the refresh item once it is built; it is also kept in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set when the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog should be on screen; its OK button and its cancel clear it,
     * and onCreate reads the restored value to pick a zero max age for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist; onServiceConnected may swap in the service's own instance when both
     * are the same playlist, and the manager receiver replaces it with a loaded or expanded one.
     */
    private Playlist playlist;
    private AudioCacheApi pendingTask;
    /**
     * Views looked up lazily with findViewById; onStop resets trackTitleView and seekBar to null
     * so they are looked up again later.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Station used for the share text fallback; -1 until onCreate picks the default station.
     */
    int stationId = -1;
    /**
     * Request code and item pair for the WRITE_SETTINGS and storage permission flows.
     * pendingRequestCode is the context menu group, 1 ringtone, 2 notification or 3 alarm.
     * pendingItemId holds the playlist index of the chosen item. Both go back to -1 when a
     * flow ends or is refused.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Player mode, read again from preferences in each onStart.
     */
    private PlayerMode playbackType = PlayerMode.STREAM;
    /**
     * One Toast created on first use and reused by showToast, so each new message updates the text
     * of the same toast.
     */
    private Toast toast = null;
    /**
     * Starting colors, replaced by applyThemeColors.
     */
    private int textColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect; serviceBinding is
     * true from bindService until onStop, so onStop can unbind even if the connection never
     * arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the ringtone, notification, alarm and share context menu entries; with these
     * defaults, share is the only one of the four that is added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Next visibility the blink task gives the time view; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so it posts to the main thread; background task
     * callbacks go through it to reach the views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation, read at the end of onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launch extra "AutoPlayTrack", or -1 when the extra is absent; it takes
     * priority over autoPlayOnStart and is cleared once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for the audio service, bound in onStart and in playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // On connect, refreshes the controls, reconciles the service's playlist with this
        // screen's, and then carries out any pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is expected to be a ServiceBinder that holds a reference to the service;
            // any other binder type fails this cast.
            Radio175423.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio175423.this.serviceBound = true;
            // Runs before the playlist checks, so a station that is already playing shows up at
            // once.
            Radio175423.this.updatePlaybackUi();
            // When the service is paused on this playlist, the elapsed time starts blinking.
            if (Radio175423.this.audioService != null && Radio175423.this.isPlayingCurrentPlaylist()
                    && Radio175423.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio175423.this.startBlinking();
            }
            if (Radio175423.this.playlist != null && Radio175423.this.audioService != null) {
                // Three cases follow: the service holds the same non-empty playlist, a different
                // non-empty one, or none or an empty one.
                Playlist playlist = Radio175423.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // Same playlist: this screen adopts the service's instance so both share one
                    // current index and state; a different playlist in the service is left alone.
                    if (Radio175423.this.playlist.isSame(playlist)) {
                        Radio175423.this.playlist = playlist;
                        Radio175423.this.audioService.playerType = 3;
                        Radio175423.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio175423.this.playlistView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // Missing or empty service playlist: the service takes this screen's playlist
                    // without starting it.
                    Radio175423.this.audioService.setPlaylist(Radio175423.this.playlist);
                    Radio175423.this.audioService.playerType = 3;
                    Radio175423.this.audioService.setAutoPlay(false);
                }
                // A requested track index wins over autoPlayOnStart. Both are cleared so
                // refreshPlaylistAdapter does not start playback a second time. As there, playback
                // starts only if the service is stopped, or paused on another playlist.
                boolean startPlayback = Radio175423.this.audioService.isStopped() || (Radio175423.this.audioService.isPaused()
                        && !Radio175423.this.playlist.isSame(Radio175423.this.audioService.getPlaylist()));
                if (Radio175423.this.autoPlayTrack >= 0) {
                    if (startPlayback) {
                        Radio175423.this.playTrack(Radio175423.this.autoPlayTrack);
                    }
                    Radio175423.this.autoPlayTrack = -1;
                    Radio175423.this.autoPlayOnStart = false;
                    return;
                }
                if (Radio175423.this.autoPlayOnStart) {
                    if (startPlayback) {
                        Radio175423.this.playTrack(0);
                    }
                    Radio175423.this.autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio175423.this.serviceBound = false;
        }
    };
    /**
     * Connection to the audio cache service; while unbound, the download and delete menu actions
     * send intents to AudioCacheService instead.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Uses the same binder convention as audioConnection.
            Radio175423.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio175423.this.cacheBound = true;
            // Sets the service's working cache file before asking it to merge and delete the
            // per-screen file.
            Radio175423.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio175423.this.audioCacheService.startMergeAndDelete("Radio175423_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio175423.this.cacheBound = false;
            // pendingTask is dropped along with the connection.
            Radio175423.this.pendingTask = null;
        }
    };
    // Toggles the elapsed time view on and off while playback is paused.
    private BlinkTask blinkTask = new BlinkTask(new Runnable() {
        @Override
        public final void run() {
            // INVISIBLE keeps the view's space, so the control bar does not shift while blinking.
            if (Radio175423.this.currentTimeView != null) {
                if (Radio175423.this.blinkVisible) {
                    Radio175423.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio175423.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Radio175423.this.blinkVisible = !Radio175423.this.blinkVisible;
            }
        }
    });
    /**
     * Self-rescheduling ticker: each run copies the service position into the seek bar and time
     * text, then posts itself one second later only while the service reports playing, so the
     * first run after a pause or stop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio175423.this.audioService != null) {
                if (Radio175423.this.seekBar != null) {
                    // With a seek bar present, it is updated and carries the next post; a position
                    // of -1 shows as "0:00".
                    int position = Radio175423.this.audioService.getPosition();
                    if (position != -1) {
                        Radio175423.this.seekBar.setProgress(position);
                        Radio175423.this.setTimeText(TimeFormat.format(position));
                    } else {
                        Radio175423.this.seekBar.setProgress(position);
                        Radio175423.this.setTimeText("0:00");
                    }
                    if (Radio175423.this.audioService.isPlaying()) {
                        Radio175423.this.seekBar.postDelayed(Radio175423.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar, only the time text changes and the time view carries the
                // next post.
                int position = Radio175423.this.audioService.getPosition();
                if (position != -1) {
                    Radio175423.this.setTimeText(TimeFormat.format(position));
                } else {
                    Radio175423.this.setTimeText("0:00");
                }
                if (Radio175423.this.audioService.isPlaying()) {
                    Radio175423.this.currentTimeView.postDelayed(Radio175423.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". Album "B" alone gives
     * "Song (B)", and year alone gives "Song (1999)". A playable item adds " " and its uri.
     * Without a title only the uri is used. The result is wrapped by R.string.listening_to, and is
     * empty when nothing was found.
     */
    private String buildNowPlayingText(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With no artist, album or year the title stays bare, for example "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    StringBuilder append;
                    // The artist comes first, then album and year, each after ", "; for example
                    // artist "A" and album "B" give "Song (A, B)".
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            append = new StringBuilder();
                            append.append(text).append(", ");
                            text = append.append(year).toString();
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            append = new StringBuilder();
                            text = append.append(text).append(year).toString();
                        }
                    } else {
                        text = text + album;
                        if (hasYear) {
                            append = new StringBuilder();
                            append.append(text).append(", ");
                            text = append.append(year).toString();
                        }
                    }
                    title = text + ")";
                }
                // A remote item appends its uri after a space, so "Song (A)" with uri U gives
                // "Song (A) U"; any other item gives the title alone.
                message = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the uri alone is used, and nothing at all when the uri is also
                // empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }
        // An empty message comes back unwrapped, so callers test its length to choose a fallback
        // text.
        return message.length() > 0 ? getString(R.string.listening_to, message) : message;
    }

    /**
     * requestCode is menu group 1, 2 or 3, mapping to ringtone type 1, 2 or 4 (RingtoneManager
     * TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM). itemId is the track index. The group number is
     * also the permission request code, so onRequestPermissionsResult must decode 1, 2 and 3 the
     * same way.
     */
    private void saveRingtoneWithPermission(final int requestCode, final int itemId) {
        boolean granted = true;
        // The pair is stored before the check so the permission result handler can still find the
        // item after the system dialog.
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            granted = false;
        }
        // Permission already granted: acts at once and clears the pending pair.
        if (granted) {
            switch (requestCode) {
                case 1:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingItemId = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        // Any other button drops the pending ringtone request.
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio175423.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio175423.this.pendingRequestCode);
                            return;
                        default:
                            Radio175423.this.pendingRequestCode = -1;
                            Radio175423.this.pendingItemId = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    Radio175423.this.pendingRequestCode = -1;
                    Radio175423.this.pendingItemId = -1;
                }
            });
        } else {
            // First request: asks directly, with the menu group as the request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * maxAgeMillis is the saved file's maximum age. The manager answers PLAYLIST_LOADED,
     * or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Startup passes 86400000 ms, one day, or 0 while track info is being restored; onRestart
        // also passes one day.
        Intent intent = new Intent("com.ixlevan.banjarmasinradios.Radio175423.PlaylistManager.action.LOAD", null, this, Radio175423_PlaylistManager.class);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILENAME", LAST_SAVED_PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the info dialog for a live stream from the statistics task result. The task and
     * pending item are cleared at once, and the fields and dialog 2 are set on the handler's
     * thread, so it can be called from the task callback.
     */
    private void showTrackInfo(final AudioItem audioItem, final ResolvedItem streamInfo) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing progress dialog 3 first leaves only the info dialog on screen and
                    // lets a later request build dialog 3 again.
                    Radio175423.this.removeDialog(3);
                    String shoutcast;
                    // A null result and ResolvedItem.empty() (compared by reference) both give the
                    // title-only view with no listener statistics.
                    if (streamInfo == null || streamInfo == ResolvedItem.empty()) {
                        Radio175423.this.trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    } else {
                        // With statistics, the stream description goes under the title after a
                        // blank line, so title "T" and description "D" give "T", an empty line,
                        // then "D"; an empty description leaves the title alone.
                        StringBuilder append;
                        String title = audioItem.title;
                        String description = streamInfo.getDescription();
                        String lineSeparator = System.getProperty("line.separator");
                        if (description.length() > 0) {
                            append = new StringBuilder();
                            title = append.append(title).append(lineSeparator).append(lineSeparator).append(description).toString();
                        }
                        Radio175423.this.trackInfoTitle = title;
                        // Five lines follow: online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, each built from a format string
                        // resource.
                        append = new StringBuilder();
                        // Any nonzero online value counts as online.
                        append.append(Radio175423.this.getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator);
                        append.append(Radio175423.this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)).append(lineSeparator);
                        append.append(Radio175423.this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)).append(lineSeparator);
                        append.append(Radio175423.this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners)).append(lineSeparator);
                        append.append(Radio175423.this.getString(R.string.metadata_bitrate, streamInfo.bitrate));
                        shoutcast = append.toString();
                    }
                    Radio175423.this.trackInfoShoutcast = shoutcast;
                    // Stream results carry no tag data, so the artist, album and year rows are
                    // hidden.
                    Radio175423.this.trackInfoArtist = "";
                    Radio175423.this.trackInfoAlbum = "";
                    Radio175423.this.trackInfoYear = "";
                    Radio175423.this.trackInfoDescription = audioItem.description;
                    Radio175423.this.trackInfoScrollY = 0;
                    Radio175423.this.showingTrackInfo = true;
                    Radio175423.this.showDialog(2);
                    Radio175423.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Writes the mode to this screen's playlist, to the service's playlist if there is one, and to
     * the player preferences, then shows the message if one is given; getCurrentShuffleMode
     * prefers the stored value later.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, except that the service changes its mode through
     * setRepeatMode; the value is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, so callers tell them apart by the which argument;
     * back or a tap outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause shows only when playing and the service is on this playlist. Exactly one of the two
     * buttons is visible. Views are looked up lazily, so a layout without them is
     * tolerated.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service reports for it; while the service is unbound, every cached file counts as missing.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null uri or one equal to lastFailedHtml; while lastFailedHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastFailedHtml);
    }

    /**
     * Stores the pending pair, explains the request, and on OK opens the system screen that grants
     * this package write-settings access; the result returns to onActivityResult with request code
     * 50, and Cancel or back clears the pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixlevan.banjarmasinradios"));
                        Radio175423.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio175423.this.pendingRequestCode = -1;
                        Radio175423.this.pendingItemId = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio175423.this.pendingRequestCode = -1;
                Radio175423.this.pendingItemId = -1;
            }
        });
    }

    // Hands the loaded playlist to the audio service, carrying over its current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            // A service with no playlist simply receives the new one below.
            if (current != null) {
                Playlist.ensureInitialized();
                // When the service's playlist does not match this screen's, the hand-over goes on
                // only if it is the same as the new playlist; otherwise the service keeps its own.
                if (!current.matches(this.playlist)) {
                    if (!current.isSame(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the item the
                    // service is playing. Otherwise the playing item is looked up in the new list,
                    // first as an item and then by uri. If neither is found the index is -1,
                    // isValidIndex rejects it, and newPlaylist keeps its own index.
                    if (index == -1 || !AudioItem.isSameItem(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the new list shows the same playing or
                // paused state.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * textColor is the color to use, or -1 to derive a contrasting one from the toolbar theme. If
     * that attribute does not resolve, textColor keeps its previous value. secondaryColor starts
     * equal to textColor and is replaced only when the theme resolves.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            // A toolbar_theme attribute that resolves to 0 means there is no toolbar theme to
            // derive a color from.
            int theme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeAttrs.getIconColor(ThemeAttrs.obtainAttributes(this, theme));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        // The secondary color starts as the text color and is taken from the toolbar theme when
        // there is one, with the text color passed as its fallback.
        this.secondaryColor = this.textColor;
        int theme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.secondaryColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.obtainAttributes(this, theme), this.textColor);
        }
        // Play, pause and stop icons are tinted with SRC_IN so only their shapes take the color;
        // the title and time texts get the same color.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * trackIndex is the playlist index; ringtoneType is 1, 2 or 4. Checks run in order: storage
     * mounted, playlist present, valid index, not live, telephony for ringtones. The result
     * returns as a RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Each failed check shows a long toast and returns without starting the service.
        if (isExternalStorageMounted()) {
            AudioItem item;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams are refused; the toast names the requested sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // The service receives the item, the playlist folder and the type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.banjarmasinradios.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlevan.banjarmasinradios.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.ixlevan.banjarmasinradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the time view up on first use and skips the update if the layout has none.
     */
    private void setTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Marks trackIndex as current; then, if the adapter has an item there and the service is
     * known, gives the service this playlist and sends its play action with the index. Without a
     * service, only the index changes.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi fetch the now-playing text
            // again, since it sets the title only while that view is null.
            this.trackTitleView = null;
            // Already bound: the controls refresh now. Otherwise binding uses the same intent, and
            // onServiceConnected refreshes them.
            if (this.serviceBound) {
                updatePlaybackUi();
                return;
            }
            this.serviceBinding = true;
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Maps RingtoneManager types to display names; any other type throws IllegalArgumentException,
     * so callers pass only 1, 2 or 4.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    /**
     * For example, ACTIVITY_TYPE "Radio" gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Asks the manager to build the playlist from the four resource arrays and save it to the
     * shared file. The empty playlist built here carries the name, stored shuffle mode, repeat OFF
     * and owner class, and becomes the manager's current playlist before the request starts. The
     * refresh progress stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        // This request is built on the application context.
        Intent intent = new Intent("com.ixlevan.banjarmasinradios.Radio175423.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio175423_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = EXPANDED_PLAYLIST_KEY;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getCurrentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio175423_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio175423_track_files);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio175423_track_titles);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio175423_track_descriptions);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio175423_track_types);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILENAME", LAST_SAVED_PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    /**
     * The adapter is created once and afterwards only gets the new playlist. Auto-play starts only
     * when the service is stopped, or is paused on a different playlist, so a station
     * already playing is not interrupted.
     */
    private void refreshPlaylistAdapter() {
        boolean matches;
        if (this.playlistView == null) {
            return;
        }
        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio175423));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // The scroll position saved at the last pause is restored on every refresh.
        restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            // A requested track wins over autoPlayOnStart, and both flags are cleared whether or
            // not playback started; for example, a service playing another playlist is neither
            // stopped nor paused, so nothing starts but the flags still clear.
            if (this.autoPlayTrack >= 0) {
                matches = this.playlist.isSame(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without autoPlayOnStart there is nothing to do, and the flag is left as it is.
                if (!this.autoPlayOnStart) {
                    return;
                }
                matches = this.playlist.isSame(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
            }
            this.autoPlayOnStart = false;
        }
    }

    /**
     * Player preferences kept under a fixed file name; they hold PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.ixlevan.banjarmasinradios.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of preference: stored PLAYLIST_MODE, then this playlist's mode, then the service's
     * mode, then SEQUENTIAL; a stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        String savedMode = getPlayerPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        return shuffleMode == null ? this.playlist != null ? this.playlist.shuffleMode : this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL : shuffleMode;
    }

    /**
     * Reads "listIndex" from this activity's own preferences, default 0, and scrolls the list
     * there.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no fully visible row) saved as 0, plus the
     * playlist's player state name and current index; without a layout manager nothing is written.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Forces the time view visible after stopping, so it is not left hidden mid-blink; both the
     * task and the view must exist.
     */
    private void stopBlinking() {
        if (this.blinkTask != null && this.currentTimeView != null) {
            this.blinkTask.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service is bound, this screen has a playlist, and the service holds the
     * same one; the UI updates and broadcast handlers act only in that case.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 this returns true without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Looks the seek bar up if needed and resets it and the time text to zero.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Requires MEDIA_MOUNTED exactly, so read-only media fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, its action view expands now; otherwise startProgressWhenReady
     * remembers to do it in onCreateOptionsMenu.
     */
    private void showRefreshButton() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = this.refreshMenuItem == null;
    }

    /**
     * Collapses the action view and clears the deferred flag.
     */
    private void hideRefreshButton() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (this.blinkTask != null) {
            this.blinkTask.start();
        }
    }

    /**
     * Acts only when the service holds this playlist. An active service gets its position shown
     * and, while playing, the one-second updater started; an inactive one shows "0:00". The
     * buttons follow isPlaying.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && isPlayingCurrentPlaylist()) {
            if (this.audioService.isActive()) {
                // The title is fetched only when no title view is cached; playTrack and onStop
                // clear that cache to force a fresh fetch.
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormat.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The manager saves whichever playlist is its current one, so this screen's playlist is
     * published before the SAVE request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.banjarmasinradios.Radio175423.PlaylistManager.action.SAVE", null, this, Radio175423_PlaylistManager.class);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILENAME", LAST_SAVED_PLAYLIST_FILENAME);
        Radio175423_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu with the row position as each entry's id and the group telling
     * onContextItemSelected what to do: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. An invalid position gives an empty menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            // The track info entry needs a real item; without one, only a generic header is set.
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The phone ringtone entry also needs telephony.
            if (this.ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio175423_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access is now granted and a request is pending, it resumes through
     * saveRingtoneWithPermission, which then checks the storage permission; otherwise the pending
     * pair is cleared. Every result also goes to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingItemId == -1)) {
                    saveRingtoneWithPermission(this.pendingRequestCode, this.pendingItemId);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id: play gives the service this playlist and starts its current index,
     * pause and stop go to the service, previous and next go to the service or move this
     * playlist's cursor, shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Without a playlist, track 0 is requested.
                    intent.putExtra(EXTRA_TRACK_INDEX, this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays another playlist, previous and next only move this
                // screen's selection and redraw the rows, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a click turns it off.
                if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
                // current mode counts as OFF, so the next one is ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The menu item id is the playlist index and the group picks the action; each group handled
     * here returns true even when a check skipped the action, and unknown groups or id -1 go to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                // For groups 1 to 3 the write-settings grant is checked first, and the storage
                // permission afterwards inside saveRingtoneWithPermission.
                case 1:
                    if (this.ringtoneAllowed) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    return true;
                case 2:
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    return true;
                case 3:
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    return true;
                case 4:
                    if (this.shareAllowed) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                // The share text comes from buildNowPlayingText; when that is
                                // empty, the station name fills the listening_to string.
                                String text = buildNowPlayingText(item);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getStationName(this, this.stationId));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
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
                    return true;
                // Track info only records the item and shows progress dialog 3; onPrepareDialog
                // starts the fetch.
                case 6:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.pendingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    return true;
                // Download then play: builds a PendingIntent that plays this index in AudioService
                // on this playlist and hands it to the cache service along with the download
                // request.
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        // Only downloadable, non-live items qualify.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = item.title;
                            Intent playIntent = new Intent(ACTION_SERVICE_PLAY, null, this, AudioService.class);
                            playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                            playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            }
                            playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio175423_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra(EXTRA_TITLE, title);
                            }
                            Intent loadIntent = Radio175423_PlaylistManager.createLoadIntent(this, LAST_SAVED_PLAYLIST_FILENAME);
                            // Each PendingIntent gets its own IdGenerator.next() value.
                            // PendingIntents that differ only in extras count as equal, and with
                            // flags 0 an equal one is handed back with its old extras. Fresh codes
                            // keep this track index, playlist id and nested load intent from being
                            // lost.
                            playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (service != null) {
                                // A bound cache service takes the request directly; otherwise a
                                // DOWNLOAD intent carrying autoplay and the PendingIntent starts
                                // the service.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.enqueueDownload(item.uri, false, true, service);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixlevan.banjarmasinradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlevan.banjarmasinradios.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.ixlevan.banjarmasinradios.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlevan.banjarmasinradios.extra.AUTOPLAY_INTENT", service);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            // getService returned null, so no download is requested.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                // Download only; when sent as an intent it carries autoplay false.
                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService == null) {
                                Intent intent = new Intent("com.ixlevan.banjarmasinradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.banjarmasinradios.extra.FROM_URI", item.uri);
                                intent.putExtra("com.ixlevan.banjarmasinradios.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                            this.audioCacheService.download(item.uri);
                        }
                    }
                    return true;
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    return true;
                // Both groups play the row.
                case 14:
                case 15:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only when the row is the service's current item on this
                // playlist.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    return true;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    return true;
                // Stops the row if it is playing here and zeroes its cached size when the cache
                // service is bound; the rows are redrawn only after one of these changes.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Deletes the cached file by a direct call, or by a DELETE intent while the cache
                // service is unbound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.audioCacheService == null) {
                                Intent intent = new Intent("com.ixlevan.banjarmasinradios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.banjarmasinradios.extra.FROM_URI", item.uri);
                                startService(intent);
                                return true;
                            }
                            this.audioCacheService.deleteCache(item.uri);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up controls and the list, restores saved state, reads the launch intent, and then
     * either asks the playlist manager for the playlist or builds it from resources; the list and
     * its layout manager exist before any of these paths can fill the adapter.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio175423_activity_title);
        // The radio controls layout replaces the music_controls stub, and a failed inflate hides
        // the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep its own id. onToolbarSwatchReady later
            // looks up R.id.music_controls as a LinearLayout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        if (this.stationId == -1) {
            this.stationId = AppUtils.getDefaultStationId(this);
        }
        boolean restoringTrackInfo;
        // A saved bundle restores the track info text, the pending item, the status text and the
        // refresh and expandable flags; a pending item means a fetch was running, which also
        // counts as restoring track info.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean(KEY_SHOWING_TRACK_INFO);
            this.showingTrackInfo = restoringTrackInfo;
            this.lastFailedHtml = bundle.getString(KEY_LAST_BAD_ICY_HTML);
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable(KEY_GETTING_TRACK_INFO);
            if (this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString(KEY_TRACK_INFO_TITLE);
            this.trackInfoAlbum = bundle.getString(KEY_TRACK_INFO_ALBUM);
            this.trackInfoArtist = bundle.getString(KEY_TRACK_INFO_ARTIST);
            this.trackInfoYear = bundle.getString(KEY_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = bundle.getString(KEY_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = bundle.getString(KEY_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = bundle.getInt(KEY_TRACK_INFO_SCROLLY, 0);
            this.statusText = bundle.getString(KEY_STATUS_TEXT);
            if (this.statusText != null) {
                // The restored status text is shown at once.
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            this.needRefresh = bundle.getBoolean(KEY_NEED_REFRESH);
            this.playlistExpandable = bundle.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // -1 when the extra is missing.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        } else {
            fromNotification = false;
        }
        // Auto-play happens only on a first create that did not come from the notification;
        // recreation after rotation never auto-plays.
        this.autoPlayOnStart = bundle == null && !fromNotification;
        // Manager idle: the resource arrays decide whether the playlist is expandable. For
        // example, a fresh launch with expandable arrays loads a saved playlist up to 86400000 ms,
        // one day, old; with track info showing or being restored the limit is 0.
        if (!Radio175423_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio175423_track_types, R.array.Radio175423_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Not expandable: the playlist is built straight from the four resource arrays
                // with the stored shuffle mode and repeat OFF, and the adapter is filled at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = EXPANDED_PLAYLIST_KEY;
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Radio175423_track_files,
                        R.array.Radio175423_track_titles, R.array.Radio175423_track_descriptions,
                        R.array.Radio175423_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getCurrentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Manager busy: its broadcast will deliver the playlist; only a fresh create
            // recomputes the expandable and refresh flags, since a bundle has already restored
            // them.
            if (bundle == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio175423_track_types, R.array.Radio175423_track_files);
            }
            // An expansion in progress shows the refresh progress.
            if (Radio175423_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }
        // The hardware volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads an ad into contentAdLayout.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 derives the text colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog built on the inflated layout, 3 an indeterminate
     * progress dialog shown while info loads; any other id goes to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK or cancel on the info dialog clears showingTrackInfo so it is not
                        // restored after recreation.
                        Radio175423.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio175423.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the task and removes dialog 3 so
                        // the next request builds it again; with no task running, the cancel does
                        // nothing more.
                        if (Radio175423.this.trackInfoTask != null) {
                            Radio175423.this.trackInfoTask.cancel(true);
                            Radio175423.this.trackInfoTask = null;
                            Radio175423.this.pendingTrackInfoItem = null;
                            Radio175423.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is pinned to the action bar while shareMenuEnabled holds and removed otherwise; the
     * refresh item is kept only while needRefresh holds, and a deferred progress request is
     * applied to it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class finishes the menu, given the inflater and a false flag.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Reloads the content ad after the base class handles the delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any info task and drops the service reference; unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track only shows a toast; refresh saves state and expands; the repeat items
     * need a playlist; shuffle items set the mode but report false, so super also sees them; stop
     * goes to the service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // While the service is active, the share text is the now-playing text wrapped in
                // listening_to, unless it is empty or equals no_track, followed by the uri of a
                // remote item; for example "Jazz" with remote uri U gives listening_to("Jazz")
                // then " U". Otherwise the playlist's current item is described, and an empty
                // result falls back to the station name.
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlayingTitle = this.audioService.getNowPlayingText();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getStationName(this, this.stationId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll position and player state on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        this.configChanging = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the info fetch for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows track_has_no_title.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, statistics and description rows each show their heading,
                // separator and text when the field is non-empty, and hide all three otherwise.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out its text;
                            // trackInfoScrollY is read when the post runs.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio175423.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                // Live items are queried with StreamInfoTask. A uri equal to lastFailedHtml skips
                // the task and goes straight to the empty info view.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        StreamInfoTask.Callback listener = new StreamInfoTask.Callback() {
                            @Override
                            public void onResolved(ResolvedItem streamInfo) {
                                Radio175423.this.showTrackInfo(audioItem, streamInfo);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Only error codes -3 and -1 store the reported string in
                                // lastFailedHtml; a later request for an item whose uri equals it
                                // skips the task and shows the empty info view.
                                if (code == -3 || code == -1) Radio175423.this.lastFailedHtml = html;
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.uri);
                        return;
                    }
                    showTrackInfo(audioItem, ResolvedItem.empty());
                    return;
                }
                // Non-live items use AssetInfoTask when packaged as an asset and CacheInfoTask
                // otherwise. Both report through the same callback, which moves to the main thread
                // through handler.
                this.pendingTrackInfoItem = audioItem;
                InfoCallback callback = new InfoCallback() {
                    @Override
                    public final void onInfoLoaded(final TrackInfo info) {
                        Radio175423.this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Radio175423.this.removeDialog(3);
                                // The title is the playlist's. Tags that could not be read become
                                // "" so onPrepareDialog hides their rows.
                                Radio175423.this.trackInfoTitle = audioItem.title;
                                Radio175423.this.trackInfoAlbum = info == null ? "" : info.album;
                                Radio175423.this.trackInfoArtist = info == null ? "" : info.artist;
                                Radio175423.this.trackInfoYear = info == null ? "" : info.year;
                                Radio175423.this.trackInfoShoutcast = "";
                                Radio175423.this.trackInfoDescription = audioItem.description;
                                Radio175423.this.trackInfoScrollY = 0;
                                Radio175423.this.trackInfoTask = null;
                                Radio175423.this.pendingTrackInfoItem = null;
                                Radio175423.this.showingTrackInfo = true;
                                Radio175423.this.showDialog(2);
                            }
                        });
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        // Asset path: folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null or
                        // empty folder leaves the uri alone.
                        String folder = this.playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio175423.this.removeDialog(3);
                                    Radio175423.this.showToast(Radio175423.this.getString(R.string.error_could_not_get_selected_item));
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are not assets are read by CacheInfoTask from their uri.
                CacheInfoTask cacheInfoTask = new CacheInfoTask(callback);
                this.trackInfoTask = cacheInfoTask;
                cacheInfoTask.execute(audioItem.uri);
                return;
            }
            // No pending item, as after recreation without one: the progress dialog is just
            // removed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio175423.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the ones used by saveRingtoneWithPermission; a grant sets the sound for
     * pendingItemId and a refusal does nothing. Other codes go to super, and the pending pair is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
    }

    /**
     * Only for an expandable playlist: refreshes the ad and follows the manager's stored status,
     * where EXPANDED expands again, SAVED reloads with a one-day limit, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio175423_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change before the base class keeps its instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is saved only when present, and the dialog's scroll offset is read from the
     * live view only while the dialog shows; otherwise no offset is saved and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable(KEY_GETTING_TRACK_INFO, this.pendingTrackInfoItem);
        }
        bundle.putString(KEY_LAST_BAD_ICY_HTML, this.lastFailedHtml);
        bundle.putBoolean(KEY_SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(KEY_TRACK_INFO_SCROLLY, this.trackInfoScrollY);
            }
        }
        bundle.putString(KEY_TRACK_INFO_TITLE, this.trackInfoTitle);
        bundle.putString(KEY_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        bundle.putString(KEY_TRACK_INFO_ARTIST, this.trackInfoArtist);
        bundle.putString(KEY_TRACK_INFO_YEAR, this.trackInfoYear);
        bundle.putString(KEY_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        bundle.putString(KEY_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        bundle.putBoolean(KEY_START_PROGRESS_WHEN_READY, this.startProgressWhenReady);
        bundle.putBoolean(KEY_NEED_REFRESH, this.needRefresh);
        bundle.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        bundle.putString(KEY_STATUS_TEXT, this.statusText);
    }

    /**
     * Reads the player mode, binds the audio service once, registers each of the three local
     * receivers once, and then refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playbackType = PodcastPreferences.getPlayerMode(this);
        // serviceBinding stops a second bindService before the first connection arrives.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent(ACTION_SERVICE_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 3);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The null checks keep each receiver from being registered twice; onStop nulls them after
        // unregistering.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_STATE_CHANGED);
            intentFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(ACTION_POSITION_CHANGED);
            intentFilter.addAction(ACTION_TRACK_CHANGED);
            intentFilter.addAction(ACTION_ERROR);
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.banjarmasinradios.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.banjarmasinradios.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.banjarmasinradios.Radio175423.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.banjarmasinradios.Radio175423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.banjarmasinradios.Radio175423.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.banjarmasinradios.Radio175423.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.banjarmasinradios.Radio175423.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, then unbinds the service and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio175423_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds a connection that arrived or is still pending. Receivers are unregistered so no
        // callback reaches a stopped activity.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached title and seek bar views are dropped, so the next use looks them up again and
        // updatePlaybackUi fetches the title again.
        this.trackTitleView = null;
        this.seekBar = null;
        // The refresh progress is hidden; onCreateOptionsMenu or showRefreshButton turns it on
        // again.
        hideRefreshButton();
    }

    /**
     * Paints the music controls with the toolbar color and tints the controls again.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // primaryColor is the toolbar color, -1 for none. textColor is passed on, where -1 asks
        // applyThemeColors to derive the text color.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main as the content layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlevan.banjarmasinradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.banjarmasinradios.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager: LOADED and EXPANDED adopt the manager's current playlist,
     * NOT_LOADED starts an expansion, and an ERROR whose status is ERROR_EXPANDING hides the
     * refresh progress; SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.ixlevan.banjarmasinradios.Radio175423.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced: with no service, or with a service
                // that holds a different playlist, the direct hand-over below is skipped.
                if (Radio175423.this.audioService == null
                        || Radio175423.this.audioService.getPlaylist() != null && !Radio175423.this.audioService.getPlaylist().isSame(Radio175423.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio175423.this.getCurrentShuffleMode();
                // Each load resets repeat to OFF and takes shuffle from getCurrentShuffleMode.
                Playlist loaded = Radio175423_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio175423.this.playlist = loaded;
                    Radio175423.this.playlist.repeatMode = repeatMode;
                    Radio175423.this.playlist.shuffleMode = shuffleMode;
                    Radio175423.this.syncServicePlaylist(Radio175423.this.playlist);
                    Radio175423.this.refreshPlaylistAdapter();
                    // The loaded playlist is saved again under the same file name.
                    Radio175423.this.savePlaylist();
                    if (updateService) {
                        Radio175423.this.audioService.setPlaylist(Radio175423.this.playlist);
                        Radio175423.this.audioService.playerType = 3;
                    }
                    Radio175423.this.updatePlaybackUi();
                    if (Radio175423.this.audioService != null && Radio175423.this.isPlayingCurrentPlaylist()
                            && Radio175423.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio175423.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.ixlevan.banjarmasinradios.Radio175423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is expanded from resources.
                Radio175423.this.expandPlaylist();
                return;
            }
            if ("com.ixlevan.banjarmasinradios.Radio175423.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio175423.this.audioService == null
                        || Radio175423.this.audioService.getPlaylist() != null && !Radio175423.this.audioService.getPlaylist().isSame(Radio175423.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio175423.this.getCurrentShuffleMode();
                Playlist expanded = Radio175423_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Radio175423.this.playlist = expanded;
                    Radio175423.this.playlist.repeatMode = repeatMode;
                    Radio175423.this.playlist.shuffleMode = shuffleMode;
                    Radio175423.this.syncServicePlaylist(Radio175423.this.playlist);
                    Radio175423.this.refreshPlaylistAdapter();
                    if (updateService) {
                        Radio175423.this.audioService.setPlaylist(Radio175423.this.playlist);
                        Radio175423.this.audioService.playerType = 3;
                    }
                }
                // The progress is hidden even when the manager returned no playlist.
                Radio175423.this.hideRefreshButton();
                return;
            }
            if (!"com.ixlevan.banjarmasinradios.Radio175423.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.banjarmasinradios.Radio175423.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Radio175423.this.hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Passes audio service broadcasts on to the controls, and ignores all of them while the
     * service plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio175423.this.isPlayingCurrentPlaylist()) {
                return;
            }
            // Preparing shows the title and the pause button and zeroes the progress; Stopped
            // resets the progress and blanks the title unless it reads no_track; Playing restarts
            // the updater; Paused shows play and blinks. The rows are redrawn after each state.
            if (ACTION_STATE_CHANGED.equals(action)) {
                String state = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws for an unknown state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Radio175423.this.audioService != null) {
                            Radio175423.this.setTrackTitle(Radio175423.this.audioService.getNowPlayingText());
                        }
                        Radio175423.this.updatePlayPauseButtons(true);
                        Radio175423.this.stopBlinking();
                        if (Radio175423.this.seekBar != null) {
                            Radio175423.this.seekBar.setProgress(0);
                        }
                        Radio175423.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio175423.this.resetProgress();
                        Radio175423.this.updatePlayPauseButtons(false);
                        Radio175423.this.stopBlinking();
                        if (Radio175423.this.statusText != null
                                && !Radio175423.this.statusText.equals(Radio175423.this.getString(R.string.no_track))) {
                            Radio175423.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio175423.this.updatePlaybackUi();
                        Radio175423.this.updatePlayPauseButtons(true);
                        Radio175423.this.stopBlinking();
                        break;
                    case Paused:
                        Radio175423.this.updatePlayPauseButtons(false);
                        Radio175423.this.startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Radio175423.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position defaults to 0 when the extra is missing.
            if (ACTION_POSITION_CHANGED.equals(action)) {
                if (Radio175423.this.seekBar != null) {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    Radio175423.this.seekBar.setProgress(position);
                    Radio175423.this.setTimeText(TimeFormat.format(position));
                    return;
                }
                int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                Radio175423.this.setTimeText(TimeFormat.format(position));
                return;
            }
            // A missing or empty text shows no_track. A non-empty text that arrives while the
            // service is stopped is blanked unless the title already reads no_track; for example,
            // stopped with title "Song" and new text "Song", the title becomes "".
            if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if (text != null && text.length() != 0) {
                    if (Radio175423.this.audioService != null && Radio175423.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio175423.this.statusText != null
                            && !Radio175423.this.statusText.equals(Radio175423.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio175423.this.getString(R.string.no_track);
                }
                Radio175423.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED needs no action; ERROR shows its message in the title line.
            if (!ACTION_TRACK_CHANGED.equals(action) && ACTION_ERROR.equals(action)) {
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null) {
                    Radio175423.this.setTrackTitle(message);
                }
            }
        }
    }

    // Brings the audio cache entries of the playlist in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The task reads the playlist and services only through this reference, so it must be set
         * before execute.
         */
        Radio175423 activity;

        /**
         * Runs off the main thread. For each playlist item the cache knows, it reconciles the
         * cached flag with the file on disk and the caching setting, starts queued downloads when
         * downloads are allowed, and marks playing entries STOPPED unless they are the service's
         * current item; the current item then gets STREAMING, PLAYING or PAUSED. It returns
         * whether any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Whether caching and downloads are allowed is read from ConnectivityChecker once
                // per run.
                boolean cacheEnabled = ConnectivityChecker.isCacheAllowed();
                boolean autoDownload = ConnectivityChecker.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder item stands in for
                    // the current one.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A flagged entry whose file is gone, or any flagged entry while
                                // caching is disabled, loses its flag.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when downloads are allowed
                                // and the item is downloadable and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item takes the state that matches the player;
                            // when the service is neither playing nor paused, the item is left as
                            // it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the flag reconciliation runs.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only after a run that finished without cancellation and changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
