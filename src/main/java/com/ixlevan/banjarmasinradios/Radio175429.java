/*
 * Shows one radio station's list of tracks and drives playback through a bound audio service,
 * keeping the play, pause and stop buttons, title, elapsed time and seek bar in step with the
 * service's local broadcasts. The playlist is built from resource arrays in one of two ways.
 * Either it is built directly, or, when Playlist.isExpandable says so, a separate playlist manager
 * service loads, expands and saves it and reports back through local broadcasts. The service is
 * bound and the receivers registered in onStart, and both are released in onStop. Auto-start of
 * track 0, or of an AutoPlayTrack intent extra, happens once, in onServiceConnected or
 * refreshPlaylistView, whichever has both the playlist and the service first. Per-track context
 * actions cover track info (a progress dialog whose onPrepareDialog starts a lookup task), setting
 * a ringtone, notification sound or alarm after permission checks, sharing, and cache downloads.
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
import android.content.res.AssetManager;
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
 * Acts as its own click listener for the control buttons, and as the adapter's context-menu and
 * item-click listener. The adapter passes a list position to onCreateContextMenu and onItemClick,
 * and that position is used directly as a playlist index throughout.
 */
public class Radio175429
    extends AndromoActivity
    implements
        View.OnClickListener, PlaylistAdapter.OnContextMenuListener, PlaylistAdapter.OnItemClickListener
{

    // |||||  Constants  |||||


    private static boolean defaultEnabled = true;

    /**
     * Dialog ids for the managed-dialog API. showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog all switch on these values, so each must stay distinct from any id the
     * superclass handles.
     */
    private final static int DIALOG_GETTINGTRACKINFO = 3;
    private final static int DIALOG_SHOWTRACKINFO = 2;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * ringtone request only for this code.
     */
    private final static int REQUEST_ENABLE_SETTINGS = 50;
    /**
     * Ringtone type codes passed to applyRingtone, getRingtoneTypeName and the ringtone service.
     * The context-menu and permission request codes 1, 2 and 3 are mapped onto these, so code 3
     * becomes RINGTONE_TYPE_ALARM, whose value is 4.
     */
    private final static int RINGTONE_TYPE_RINGTONE = 1;
    private final static int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    private final static int RINGTONE_TYPE_ALARM = 4;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


    // |||||  Private Variables  |||||


    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state and restored into the
     * title view, and the service receiver compares it with the no_track string before clearing
     * the title.
     */
    private String statusText;

    /**
     * Service instance taken from the binder in onServiceConnected; onDestroy sets it to null.
     * Most playback paths do nothing while it is null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection. Cache actions use the bound service directly when it is non-null,
     * and otherwise start the cache service with an intent.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Registered in onStart and unregistered in onStop, so playlist manager results reach the
     * activity only while it is started.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private Radio175429.CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info dialog's content, inflated in onCreateDialog. refreshTrackInfoViews
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is saved while the dialog shows, reset to 0 for
     * each new lookup, and applied after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * Track info texts produced by fillTrackInfo. They survive recreation through the instance
     * state, so a dialog reopened after rotation shows the same content without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. It is set before DIALOG_GETTINGTRACKINFO is shown, read
     * by onPrepareDialog and cleared when the lookup ends or is cancelled. A non-null value saved
     * across recreation makes onCreate pass a max age of 0 to the playlist load.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task, kept so that onDestroy and the progress dialog's cancel listener can
     * cancel it.
     */
    InfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isDifferentFromLastBad, and saved and restored under
     * the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Chooses between the playlist-manager path and building the playlist in place. It also
     * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. It is cleared as soon
     * as the auto-start decision is made, so track 0 is started at most once.
     */
    private boolean autoStartPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainedForConfig;
    /**
     * Looked up in onCreate. refreshPlaylistView attaches a PlaylistAdapter, which playTrack then
     * uses to resolve track indexes.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item from the options menu. It is null until onCreateOptionsMenu runs with
     * needsRefresh true, and showRefreshAction and hideRefreshAction expand or collapse its action
     * view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that came before the menu item existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh menu item is kept; true only for expandable playlists.
     */
    private boolean needsRefresh;
    /**
     * True while the track info dialog is meant to be visible. refreshTrackInfoViews does nothing
     * while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It may be replaced by the service's own instance, when that is
     * the same playlist, or by the manager's loaded or expanded playlist.
     */
    private Playlist playlist;
    private AudioCacheApi cacheHelper;
    /**
     * Views are looked up lazily and cached. onStop clears seekBar and trackTitleView, so later
     * lookups fetch them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Besides caching the view, a null here tells syncPlaybackUi to fetch the now-playing text
     * from the service, which is why playTrack clears it after starting a track.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate resolves the default station id; used to build the fallback share text.
     */
    int stationId = -1;
    /**
     * Request code and track index of a ringtone request waiting on a permission or settings
     * result; -1 means no request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the current one instead
     * of queueing another toast.
     */
    private Toast toast = null;

    // Colors
    private int iconColor = 0xdfffffff;
    /**
     * Icon and secondary colours. applyToolbarColor overwrites both before the controls are
     * tinted.
     */
    private int themeColor = 0xdfffffff;

    // Service flags
    private boolean serviceBound = false;
    /**
     * serviceStarting marks a bind that has been requested but not yet connected. Together with
     * serviceBound it stops onStart from binding twice, and onStop unbinds when either is set.
     */
    private boolean serviceStarting = false;

    // Flags
    private boolean ringtoneEnabled = false;
    /**
     * Each flag adds one context-menu entry and is checked again when that entry is chosen. The
     * ringtone entry also requires isCellular.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    // Display updaters
    private boolean blinkVisible = false;
    /**
     * A no-argument Handler uses the looper of the thread that builds the activity, so runnables
     * posted to it run on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    // Screen rotation at creation time
    private int lastRotation = -1;

    // Track to play as soon as the service and playlist are ready
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(
            ComponentName name,
            IBinder binder
        )
        {

            // The binder is expected to be a ServiceBinder from this app's service. The null
            // checks below allow for a missing instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Updates the controls before reconciling playlists, so a service that is already
            // playing this playlist shows its state at once.
            syncPlaybackUi();
            // The time display blinks while this playlist is paused in the service.
            if ((audioService != null) && isPlayingThisPlaylist() &&
                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            // Reconciles the playlists. If the service already holds a non-empty playlist that
            // isSame as ours, the activity and adapter adopt the service's instance, so both share
            // one current index and play state. If the service has no playlist or an empty one, it
            // is given ours. A different, non-empty playlist in the service is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Like the other hand-offs in this class, sets playerType to 3 and turns
                        // the service's auto-play off.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack from the intent wins over auto-starting track 0. Both
                // are cleared so the start happens once, here or in refreshPlaylistView, whichever
                // has both playlist and service first. Playback starts only if the service is
                // stopped, or paused on another playlist.
                boolean startPlayback = audioService.isStopped() || (audioService.isPaused() && !playlist.isSame(audioService.getPlaylist()));
                // Example: the intent carries AutoPlayTrack 2 and the service is stopped, so track
                // 2 starts. If the service were playing, nothing starts, but both flags are still
                // cleared so no later path starts it either.
                if (autoPlayTrack >= 0) {
                    if (startPlayback) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                    return;
                }
                if (autoStartPending) {
                    if (startPlayback) {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }
        }


        @Override
        public final void onServiceDisconnected(
            ComponentName name
        )
        {

            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(
            ComponentName name,
            IBinder binder
        )
        {

            // Sets the cache service's current file name and then starts merging and deleting the
            // activity-specific cache file, using two fixed file names.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startMergeAndDelete("Radio175429_cache.dat");
        }


        @Override
        public final void onServiceDisconnected(
            ComponentName name
        )
        {

            // Clearing both fields on disconnect sends later cache actions down the intent-based
            // paths.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    // Blinks the current time while paused
    private BlinkTask blinkTask = new BlinkTask(new Runnable() {

        @Override
        public final void run(
        )
        {

            // currentTimeView is found lazily, so the blink does nothing until setCurrentTimeText
            // has looked it up.
            if (currentTimeView != null) {
                // The visibility comes from the flag before the flag is flipped, so consecutive
                // runs alternate between visible and invisible.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the playback position once a second while playing
    private Runnable progressTicker = new Runnable() {

        @Override
        public final void run(
        )
        {

            // Reposts itself every 1000 ms only while the service reports playing, so the ticker
            // stops on its own after a pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position; the text then shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio175429.this.progressTicker, 1000L);
                    }
                    return;
                }

                // Without a seek bar only the text is updated. setCurrentTimeText has just looked
                // up currentTimeView, and the ticker posts itself on that view.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio175429.this.progressTicker, 1000L);
                }
            }
        }
    };


    // |||||  Life Cycle  |||||


    @Override
    public void onCreate(
        Bundle savedInstanceState
    )
    {

        // The view lookups below rely on the content view existing once the superclass has
        // finished onCreate.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Title
        setToolbarTitle(R.string.Radio175429_activity_title);

        // Replaces the stub with the radio controls layout before the buttons are looked up, since
        // the play, pause and stop views come from that layout.
        ViewStub stubMusicControls = (ViewStub) this.findViewById(R.id.music_controls);
        if (stubMusicControls != null) {
            stubMusicControls.setLayoutResource(R.layout.radio_controls);
            // The inflated root keeps the id given in its own layout.
            stubMusicControls.setInflatedId(View.NO_ID);
            if (stubMusicControls.inflate() == null) {
                stubMusicControls.setVisibility(View.GONE);
            }
        }

        // Buttons
        if (playButton == null) {
            // Each button is looked up only if not already cached and is wired to this activity's
            // onClick; a missing view is tolerated.
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its items, which lets the RecyclerView skip
        // relayouts when items change.
        recyclerView.setHasFixedSize(true);

        // Layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId starts at -1, so the default station is resolved here once.
        if (stationId == -1) {
            stationId = AppUtils.getDefaultStationId(this);
        }

        // Restore from saved instance state
        boolean fromOrientation = false;
        // State saved by onSaveInstanceState is restored only when the activity is recreated, for
        // example after rotation.
        if (savedInstanceState != null) {

            // Showing/getting track info
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Key strings must match those written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A lookup that was in progress at recreation marks this as fromOrientation, which
            // forces a max age of 0 on the playlist load below.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                fromOrientation = true;
            }

            // Track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0, the top of the dialog, when no offset was saved.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Status text
            statusText = savedInstanceState.getString("StatusText");
            // Only a non-null saved title is pushed to the view; otherwise the title comes from
            // the service later.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Progress/refresh
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Restores the refresh-progress flags so onCreateOptionsMenu can show the progress
            // again.
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play track
        Intent startIntent = getIntent();
        boolean fromNotification = false;
        if (startIntent != null) {
            // -1 means the intent asked for no particular track.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        // Auto-start on a fresh launch that didn't come from the notification
        autoStartPending = (savedInstanceState == null) && !fromNotification;

        // When the manager is already loading or expanding, no new request is started; the
        // activity waits for the manager's broadcasts.
        if (!Radio175429_PlaylistManager.isLoadingOrExpanding(this)) {

            // Check if playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio175429_track_types,
                R.array.Radio175429_track_files);

            // Expandable playlists come from the manager, whose PLAYLIST_LOADED broadcast fills
            // the list.
            if (playlistExpandable) {
                // Keeps the refresh menu item for expandable playlists.
                needsRefresh = true;
                // Load the playlist (cached)
                long maxAgeMillis;
                // The max age goes to the manager as MAX_AGE_MILLISECS: 0 after a recreation with
                // pending or visible track info, otherwise 86400000 ms, which is 24 × 60 × 60 ×
                // 1000, one day.
                if (fromOrientation || showingTrackInfo) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = 86400000L;
                }
                loadPlaylist(maxAgeMillis);
            } else {

                // Build playlist
                Playlist.Builder builder = new Playlist.Builder(this);
                // Same name, modes and owner as the template in expandPlaylist, so both paths
                // build comparable playlists.
                builder.name = "Radio175429/radio_playlist_6";
                builder = builder.fromResources(this, R.array.Radio175429_track_files,
                    R.array.Radio175429_track_titles, R.array.Radio175429_track_descriptions,
                    R.array.Radio175429_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = Radio175429.this.getClass().getName();
                playlist = builder.build();
                // The playlist exists at once here, but the service may not be bound yet. In that
                // case refreshPlaylistView only fills the list, and onServiceConnected makes the
                // auto-start decision.
                refreshPlaylistView();
            }
        } else {

            // On a fresh launch the flags are computed now; after recreation the restored values
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio175429_track_types,
                    R.array.Radio175429_track_files);
                needsRefresh = playlistExpandable;
            }

            // Check if we're currently expanding the playlist
            if (Radio175429_PlaylistManager.isExpanding(this)) {
                // Shows refresh progress while an expansion started earlier is still running.
                showRefreshAction();
            }
        }

        // Set default volume controls for this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //Advert
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Keep track of screen rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Records the display rotation at creation in lastRotation.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the icon colour from the toolbar theme.
        applyToolbarColor(-1);
    }


    @Override
    public void onDestroy(
    )
    {

        // Reset instance variables
        if (trackInfoTask != null) {
            // The lookup task is cancelled with interruption so it does not deliver results to a
            // destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }


    @Override
    public void onPause(
    )
    {

        super.onPause();
        // Stores the list scroll position and the current track each time the activity leaves the
        // foreground.
        savePlaybackState();
        // Cleared here and set again only by onRetainCustomNonConfigurationInstance.
        retainedForConfig = false;
    }


    @Override
    public void onResume(
    )
    {

        super.onResume();
    }


    @Override
    public void onStart(
    )
    {

        super.onStart();

        // Re-read on every start so a preference change takes effect after returning to the
        // activity.
        playerType = PodcastPreferences.getPlayerMode(this);

        // Bind to playback service (once only)
        if (!serviceBound && !serviceStarting) {
            // Marked before bindService so a second onStart cannot bind again before the
            // connection arrives. The START action and PLAYER_TYPE 3 travel with the bind intent,
            // and BIND_AUTO_CREATE creates the service when it is not running.
            serviceStarting = true;

            Intent serviceIntent = new Intent("com.ixlevan.banjarmasinradios.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.ixlevan.banjarmasinradios.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers
        if (audioServiceReceiver == null) {
            // Service broadcasts handled by AudioServiceReceiver: state, now-playing text,
            // position, track change and error.
            IntentFilter filter = new IntentFilter("com.ixlevan.banjarmasinradios.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.banjarmasinradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.banjarmasinradios.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.banjarmasinradios.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.banjarmasinradios.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Results from the ringtone service started by applyRingtone.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.banjarmasinradios.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.banjarmasinradios.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.ixlevan.banjarmasinradios.Radio175429.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.banjarmasinradios.Radio175429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.banjarmasinradios.Radio175429.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.banjarmasinradios.Radio175429.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.banjarmasinradios.Radio175429.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls from any service reference already held; a new connection
        // refreshes them again in onServiceConnected.
        syncPlaybackUi();
    }


    @Override
    public void onStop(
    )
    {

        super.onStop();

        // Save playlist
        if (playlistExpandable) {
            // Saves expandable playlists on stop, unless the manager is already saving or
            // expanding, so two writes of the same file do not overlap.
            if (!Radio175429_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Finish background tasks
        if (cacheSyncTask != null) {
            // Stops any running cache sync.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind service
        if (serviceBound || serviceStarting) {
            // Both flags are reset so that the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Unregister broadcast receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Reset instance variables
        trackTitleView = null;
        // Dropping these cached views forces fresh lookups after the restart.
        seekBar = null;

        // Also clears progressWhenReady, so a stopped activity does not replay refresh progress.
        hideRefreshAction();
    }


    @Override
    public void onSaveInstanceState(
        Bundle outState
    )
    {

        super.onSaveInstanceState(outState);

        // Save the task
        if (pendingTrackInfoItem != null) {
            // Written only while a lookup is pending; onCreate treats its presence as a recreation
            // in the middle of a lookup.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // Showing dialogs
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing and its scroll view
        // exists; otherwise the key is left out and restore falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // Track info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Progress/refresh
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Status text
        outState.putString("StatusText", statusText);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance(
    )
    {

        // Marks that the activity is being kept for a configuration change; onPause clears the
        // mark.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    protected void onRestart(
    )
    {

        super.onRestart();

        // On returning from the stopped state, a manager status of EXPANDED starts the expansion
        // again, and SAVED reloads the file with a one-day max age. Other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio175429_PlaylistManager.getStatus(this);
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
    protected void onRestoreInstanceState(
        Bundle savedInstanceState
    )
    {

        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onBackPressed(
    )
    {

        super.onBackPressed();
    }


    @Override
    protected void onUserLeaveHint(
    )
    {
    }


    @Override
    public void onActivityResult(
        int requestCode,
        int resultCode,
        Intent data
    )
    {

        // Back from the write-settings screen. If the permission is now granted, the stored
        // request continues through the storage-permission step; otherwise the pending request is
        // dropped.
        if (requestCode == REQUEST_ENABLE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    prepareRingtoneSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    )
    {

        // Request codes 1, 2 and 3 come from prepareRingtoneSet and map to the ringtone,
        // notification and alarm types. A denied or empty result applies nothing.
        switch (requestCode) {

            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    applyRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    applyRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    applyRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, including codes passed to the
        // superclass; the index was already read above.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    @Override
    protected boolean getHandleCustomWindowColor(
    )
    {

        // Returns false, so the superclass's custom window colour handling is not used by this
        // activity.
        return false;
    }


    @Override
    protected Dialog onCreateDialog(
        int id
    )
    {

        Dialog dialog;
        switch (id) {

            // Managed dialogs are created once per id and reused, so the view is inflated once and
            // its contents are refilled in onPrepareDialog each time it is shown.
            case DIALOG_SHOWTRACKINFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(
                            DialogInterface dialogInterface,
                            int which
                        )
                        {

                            // Both the OK button and cancelling clear the flag, so the dialog is
                            // not treated as visible after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(
                            DialogInterface dialogInterface
                        )
                        {

                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            case DIALOG_GETTINGTRACKINFO: {
                // Indeterminate progress shown while track info is being fetched; onPrepareDialog
                // starts the fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(
                        DialogInterface dialogInterface
                    )
                    {

                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so the next request gets a new dialog and a new onPrepareDialog call.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTINGTRACKINFO);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }


    @Override
    protected void onPrepareDialog(
        int id,
        Dialog dialog
    )
    {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOWTRACKINFO) {

            // Refills the views from the stored fields each time the dialog is shown, including
            // after recreation.
            refreshTrackInfoViews();
        } else if (id == DIALOG_GETTINGTRACKINFO) {

            final AudioItem item = pendingTrackInfoItem;
            // With no pending item, for example after a cancel, a failure runnable is posted
            // instead of starting a task.
            if (item == null) {
                if (mainHandler != null) {
                    mainHandler.post(new Radio175429_ShowInfoFailedRunnable(this));
                }
                return;
            }

            // Live streams are queried by uri with StreamInfoTask; TrackLookupCallback receives
            // the result.
            if (item.type.isLiveStream()) {

                final String urlIn = item.uri;
                // A null uri or one equal to lastBadHtml skips the query and shows the dialog with
                // ResolvedItem.empty(), that is, title and description only.
                if (isDifferentFromLastBad(urlIn)) {
                    pendingTrackInfoItem = item;
                    StreamInfoTask task = new StreamInfoTask(new Radio175429_TrackLookupCallback(this, item));
                    trackInfoTask = task;
                    task.execute(urlIn);
                    return;
                }

                // The last stream that gave no info is not asked again
                showTrackInfo(item, ResolvedItem.empty());
                return;
            }

            // Assets, local files and remote items are looked up through TrackInfoLoadedCallback.
            pendingTrackInfoItem = item;

            final String urlIn = item.uri;
            InfoCallback listener = new Radio175429_TrackInfoLoadedCallback(this, item);
            if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(listener);
                trackInfoTask = task;

                try {
                    String fileName = item.uri;
                    String folder = playlist.folder;
                    // Asset paths are relative to the playlist folder. For example, folder audio
                    // and uri a.mp3 open audio/a.mp3, while a null or empty folder opens the uri
                    // as it is.
                    if ((folder != null) && !"".equals(folder)) {
                        fileName = folder + "/" + fileName;
                    }

                    AssetManager assets = getAssets();
                    AssetFileDescriptor afd = assets.openFd(fileName);

                    // Only the task started here owns the asset descriptor; a failed open falls
                    // through to the catch block.
                    task.execute(afd);
                    return;
                } catch (IOException e) {
                    // The task never started, so its state is reset here and the dialog shows the
                    // title and description only.
                    e.printStackTrace();

                    // Reset instance variables
                    trackInfoTask = null;
                    pendingTrackInfoItem = null;

                    if (mainHandler != null) {
                        mainHandler.post(new Radio175429_ShowTrackInfoRunnable(this, item));
                    }
                    return;
                }
            }

            // Items that are not assets are looked up by uri through CacheInfoTask.
            CacheInfoTask task = new CacheInfoTask(listener);
            trackInfoTask = task;

            task.execute(urlIn);
        }
    }


    // |||||  Protected Functional Methods  |||||


    @Override
    public final void onCreateContextMenu(
        ContextMenu menu,
        int position
    )
    {

        // An invalid position leaves the menu empty, so no header is shown.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The menu item id carries the track position, which onContextItemSelected reads
                // back with getItemId. Group 6 means track info.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // A valid position whose item is null still gets the other entries, but has no
                // track info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices that isCellular accepts, matching the
            // check in applyRingtone.
            if (ringtoneEnabled && isCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Return the name of the activity, suitable for analytics
     */
    @Override
    protected String getActivityTitleForAnalytics(
    )
    {

        // The activity title string doubles as the analytics name.
        return getString(R.string.Radio175429_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics(
    )
    {

        return "Radio";
    }


    @Override
    public String[] getParentClassNamesArray(
    )
    {

        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity(
    )
    {

        return false;
    }


    @Override
    protected boolean isParentReachable(
    )
    {

        // Reachability is asked of the shared checker with the fixed key material.
        return parentChecker.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled(
    )
    {

        return true;
    }


    @Override
    protected void setContentView(
    )
    {

        // The content layout is audio_main.
        setContentView(R.layout.audio_main);
    }


    @Override
    protected void onToolbarSwatchReady(
        int swatchColor,
        int titleColor
    )
    {

        // -1 means no swatch colour, and the controls keep their background. Otherwise the
        // controls strip takes the swatch colour.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // The title colour becomes the icon colour; -1 falls back to the theme in
        // applyToolbarColor.
        applyToolbarColor(titleColor);
    }


    @Override
    public void onDelayedAdLoad(
    )
    {

        // A delayed ad load reloads the ad into the same layout used in onCreate.
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    //|||||| Private Methods |||||||


    private String describeItem(
        AudioItem item
    )
    {

        // Returns an empty string when there is nothing to describe, and callers then fall back to
        // the station name.
        String text = "";
        if (item != null) {
            String title = item.title;
            // With a title, any artist, album and year are appended in brackets. For example,
            // title Song, artist A and year 1999 give Song (A, 1999), while album B alone gives
            // Song (B).
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        // Neither artist nor album, so the year is used alone, as in Song (1999).
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }

                // Remote items also get their uri appended after a space, so the shared text
                // carries the stream address.
                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                // Without a title only the uri is used, with no details and no other text.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        // The text goes through the listening_to format string unless it is empty.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }


    private void applyRingtone(
        int trackIndex,
        int ringtoneType
    )
    {

        // Make sure external storage is available
        if (!isExternalStorageMounted()) {
            // Checks run in order (storage, playlist, item, live stream, then cellular for
            // ringtones only), and each failure shows a long toast and returns before the service
            // is started.
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                ringtoneTypeName), Toast.LENGTH_LONG).show();
            return;
        }

        // Make sure we have a playlist
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the item
        AudioItem item = null;
        // An index out of range counts the same as a null item.
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams can't be used
        if (item.type.isLiveStream()) {
            // Live streams cannot become ringtone, notification or alarm sounds.
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                Toast.LENGTH_LONG).show();
            return;
        }

        // Ringtones need a phone
        if (!isCellular() && (ringtoneType == RINGTONE_TYPE_RINGTONE)) {
            // Only the ringtone type needs a phone; notification and alarm sounds are allowed
            // without one.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Start service to set the ringtone
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The item, playlist folder and type go to the ringtone service, which reports back
        // through RINGTONE_SET or ERROR broadcasts.
        intent.putExtra("com.ixlevan.banjarmasinradios.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixlevan.banjarmasinradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixlevan.banjarmasinradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }


    /**
     * Load the playlist
     */
    private void loadPlaylist(
        long maxAgeInMillis
    )
    {

        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The latter makes the
        // receiver expand the playlist from resources.
        Intent intent = new Intent("com.ixlevan.banjarmasinradios.Radio175429.PlaylistManager.action.LOAD", null, this,
            Radio175429_PlaylistManager.class);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILENAME", "Radio175429_playlist.json");
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }


    private boolean isDifferentFromLastBad(
        String uri
    )
    {

        // Returns false for a null uri, so such a stream never starts a query; for any other uri
        // it returns whether it differs from lastBadHtml.
        boolean isDifferent = false;

        if (uri != null) {
            if (!uri.equals(lastBadHtml)) {
                isDifferent = true;
            }
        }
        return isDifferent;
    }


    private boolean isCachedFileAvailable(
        String path
    )
    {

        // True only when the cache service is bound, the path is non-empty and the file at the
        // service's resolved path exists.
        return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
            new File(audioCacheService.getFilePath(path)).exists();
    }


    private boolean isPlayingThisPlaylist(
    )
    {

        // True only when both exist and the service's playlist isSame as this one. Many UI updates
        // are gated on it, so the controls ignore playback of other playlists.
        return (audioService != null) && (playlist != null) &&
            playlist.isSame(audioService.getPlaylist());
    }


    private void prepareRingtoneSet(
        int requestCode,
        int trackIndex
    )
    {

        // Stored first, because the permission dialog handlers and onRequestPermissionsResult read
        // them later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Check for SD card permissions (required for ringtones, notification sounds and alarm sounds)
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {

            // After an earlier denial, the reason is explained first. OK requests the permission
            // with pendingRequestCode, while Cancel or dismissal drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed before asking again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(
                            DialogInterface dialog,
                            int which
                        )
                        {

                            switch (which) {

                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    return;
                                }

                                case DialogInterface.BUTTON_POSITIVE: {
                                    // The request code doubles as the permission request code, so
                                    // onRequestPermissionsResult can map it back to the ringtone
                                    // type.
                                    ActivityCompat.requestPermissions(Radio175429.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    return;
                                }

                                default: {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    return;
                                }
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(
                            DialogInterface dialog
                        )
                        {

                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }

            // Request it. View callback onRequestPermissionsResult
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
            // The result arrives in onRequestPermissionsResult; the pending values stay set until
            // then.
            return;
        }

        // The permission is already granted, so the sound is set at once and the pending request
        // cleared.
        switch (requestCode) {

            case 1: {
                applyRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
                break;
            }

            case 2: {
                applyRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                break;
            }

            case 3: {
                applyRingtone(trackIndex, RINGTONE_TYPE_ALARM);
                break;
            }

            default: {
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    private void requestWriteSettings(
        int requestCode,
        int trackIndex
    )
    {

        // The request is stored, then the user is asked whether to open the system write-settings
        // screen.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(
                    DialogInterface dialog,
                    int which
                )
                {

                    switch (which) {

                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                        }

                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The settings screen is opened for this app's own package, and its
                            // result returns with REQUEST_ENABLE_SETTINGS.
                            intent.setData(Uri.parse("package:com.ixlevan.banjarmasinradios"));
                            startActivityForResult(intent, REQUEST_ENABLE_SETTINGS);
                            return;
                        }

                        default: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(
                    DialogInterface dialog
                )
                {

                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }


    private void setPlaylistMode(
        Playlist.ShuffleMode type,
        String toastMessage
    )
    {

        // The mode is applied to both the activity's playlist and the service's, which may be
        // separate objects, and saved so that getPlaylistMode returns it later.
        if (playlist != null) {
            playlist.shuffleMode = type;
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = type;
        }

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Saved as the enum name, which getPlaylistMode turns back with valueOf. commit
                // writes synchronously before the toast.
                editor.putString("PLAYLIST_MODE", type.name());
                editor.commit();
            }
        }

        // A null or empty message changes the mode silently, as the options menu does.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }


    private void setRepeatMode(
        Playlist.RepeatMode repeatType,
        String toastMessage
    )
    {

        // The service is updated through setRepeatMode, and the repeat mode is saved as its enum
        // name under REPEAT_MODE in the same preferences file.
        if (audioService != null) {
            audioService.setRepeatMode(repeatType);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatType;
        }

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatType.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }


    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener
    )
    {
        // The same click listener handles OK and Cancel and tells them apart by the button value;
        // the back key goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }


    private void fillTrackInfo(
        AudioItem item,
        ResolvedItem trackInfo
    )
    {

        String shoutcast;
        // This is a reference comparison. The shared ResolvedItem.empty() instance counts as no info,
        // the same as null.
        if ((trackInfo != null) && (trackInfo != ResolvedItem.empty())) {
            // The platform line separator is used for the blank line between title and description
            // and between the stat lines.
            String eol = System.getProperty("line.separator");

            // A non-empty description from the lookup follows the item title after a blank line.
            // For example, title Morning and description Talk give Morning, a blank line, then
            // Talk.
            if (trackInfo.getDescription().length() > 0) {
                trackInfoTitle = item.title + eol + eol + trackInfo.getDescription();
            } else {
                trackInfoTitle = item.title;
            }

            // Builds the five-line stats text stored in trackInfoShoutcast: status, current and
            // unique listeners, peak, maximum, and bitrate.
            StringBuilder sb = new StringBuilder();
            // An online value of 0 shows offline. Any other value shows online.
            sb.append(getString(trackInfo.online != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline)).append(eol);
            sb.append(getString(R.string.metadata_current_listeners,
                trackInfo.currentListeners, trackInfo.uniqueListeners)).append(eol);
            sb.append(getString(R.string.metadata_peak_listeners,
                trackInfo.peakListeners)).append(eol);
            sb.append(getString(R.string.metadata_max_listeners,
                trackInfo.maxListeners)).append(eol);
            sb.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
            shoutcast = sb.toString();
        } else {
            // Without info, the title is the item's and the stats section stays empty, which hides
            // it in the dialog.
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared here, so refreshTrackInfoViews hides those
        // three sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description section shows the playlist item's own description, not the looked-up
        // one.
        trackInfoDescription = item.description;
    }


    void showTrackInfo(
        final AudioItem item,
        final ResolvedItem trackInfo
    )
    {

        // Reset instance variables
        trackInfoTask = null;
        // The request state is cleared at once, so a recreation that follows does not restart the
        // lookup.
        pendingTrackInfoItem = null;

        // The UI work is posted to the main handler, so this may be called from a task callback.
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {

                @Override
                public final void run(
                )
                {

                    // Removes the progress dialog before filling and showing the info dialog.
                    removeDialog(DIALOG_GETTINGTRACKINFO);
                    fillTrackInfo(item, trackInfo);

                    // The scroll resets to the top and the flag is set before showDialog, because
                    // onPrepareDialog calls refreshTrackInfoViews, which does nothing while the
                    // flag is false.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOWTRACKINFO);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }


    void cancelTrackInfoRequest(
    )
    {

        // Clears the request state without touching the dialogs; callers remove the progress
        // dialog themselves.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }


    void updateTrackInfoViews(
    )
    {

        // Only resets the scroll offset; the view contents are refilled by refreshTrackInfoViews.
        trackInfoScrollY = 0;
    }


    void refreshTrackInfoViews(
    )
    {

        // Needs both the flag and an inflated view.
        if (!showingTrackInfo) {
            return;
        }

        if (trackInfoView == null) {
            return;
        }

        TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (t != null) {
            // An empty or null title shows the track_has_no_title string.
            if ((trackInfoTitle != null) &&
                (trackInfoTitle.length() > 0)) {

                t.setText(trackInfoTitle);
            } else {
                t.setText(getString(R.string.track_has_no_title));
            }
        }

        // Each section shows its heading, divider and text together when its value is non-empty,
        // and hides all three otherwise. Album, year, stats and description below follow the same
        // pattern.
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        t = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) &&
            (trackInfoArtist.length() > 0)) {

            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (t != null) {
                t.setText(trackInfoArtist);
                t.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (t != null) {
                t.setVisibility(View.GONE);
            }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        t = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) &&
            (trackInfoAlbum.length() > 0)) {

            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (t != null) {
                t.setText(trackInfoAlbum);
                t.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (t != null) {
                t.setVisibility(View.GONE);
            }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        t = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) &&
            (trackInfoYear.length() > 0)) {

            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (t != null) {
                t.setText(trackInfoYear);
                t.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (t != null) {
                t.setVisibility(View.GONE);
            }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) &&
            (trackInfoShoutcast.length() > 0)) {

            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (t != null) {
                t.setText(trackInfoShoutcast);
                t.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (t != null) {
                t.setVisibility(View.GONE);
            }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        t = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) &&
            (trackInfoDescription.length() > 0)) {

            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (t != null) {
                t.setText(trackInfoDescription);
                t.setVisibility(View.VISIBLE);

                // The saved scroll offset is applied only when a description is shown. It is
                // posted so it runs after the new text has been laid out, because the scroll range
                // depends on the laid-out content.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {

                        @Override
                        public final void run(
                        )
                        {

                            scrollView.scrollTo(0, trackInfoScrollY);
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
            if (t != null) {
                t.setVisibility(View.GONE);
            }
        }
    }


    private void setCurrentTimeText(
        String timeText
    )
    {

        // Looks up the time view on first use; a missing view is tolerated.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }


    private void updatePlayPauseButtons(
        boolean playing
    )
    {

        // Pause shows only while the service plays this playlist; otherwise play shows. For
        // example, if the service is playing another station, play stays visible.
        boolean enablePause = (playing && isPlayingThisPlaylist());

        // Play
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enablePause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enablePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    private void applyToolbarColor(
        int toolbarColor
    )
    {

        // The parameter shadows the field. -1 asks for the theme's icon colour; if the theme
        // attribute resolves to 0, iconColor keeps its previous value.
        if (toolbarColor == -1) {
            int resId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                toolbarColor = ThemeAttrs.getIconColor(ThemeAttrs.obtainAttributes(this, resId));
                iconColor = toolbarColor;
            }
        } else {
            iconColor = toolbarColor;
        }

        // themeColor falls back to iconColor unless the toolbar theme gives a secondary colour.
        themeColor = iconColor;
        int resId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            themeColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.obtainAttributes(this, resId), iconColor);
        }

        // Buttons
        ImageView iv = (ImageView) findViewById(R.id.play);
        // Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its colour. The title and time texts use the same colour.
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Title
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }

        // Time
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        // Stop
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }


    private String getRingtoneTypeName(
        int ringtoneType
    )
    {

        int rid;
        switch (ringtoneType) {

            case RINGTONE_TYPE_RINGTONE: {
                rid = R.string.ringtone;
                break;
            }

            case RINGTONE_TYPE_NOTIFICATION_SOUND: {
                rid = R.string.notification_sound;
                break;
            }

            case RINGTONE_TYPE_ALARM: {
                rid = R.string.alarm_sound;
                break;
            }

            // Only the three RINGTONE_TYPE_* values are accepted; any other value throws.
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }
        return getString(rid);
    }


    private static String buildAnalyticsEvent(
    )
    {

        // Builds radio_event: the activity type lowercased, followed by _event.
        StringBuilder sb = new StringBuilder();
        sb.append("Radio".toLowerCase());
        sb.append("_event");
        return sb.toString();
    }


    private void expandPlaylist(
    )
    {

        // Uses the application context for the intent and sends the resource arrays' ids, so the
        // manager can build the playlist itself.
        Intent intent = new Intent("com.ixlevan.banjarmasinradios.Radio175429.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio175429_PlaylistManager.class);

        // The template playlist is stored in the manager's static field before the service starts,
        // so the manager has it when the intent arrives.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Radio175429/radio_playlist_6";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio175429_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio175429_track_files);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio175429_track_titles);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio175429_track_descriptions);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio175429_track_types);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILENAME", "Radio175429_playlist.json");
        // Asks the manager to save after expanding, so the PLAYLIST_EXPANDED branch does not call
        // savePlaylist.
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh progress stays until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
        // status hides it.
        showRefreshAction();
    }


    private void refreshPlaylistView(
    )
    {

        // Nothing happens before onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap the playlist it shows.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio175429));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the list scroll position saved by savePlaybackState.
        restoreScrollPosition();

        // Same start rule as onServiceConnected. An AutoPlayTrack comes first, then auto-start of
        // track 0, and either starts only if the service is stopped, or paused on a different
        // playlist. Without a service nothing is cleared, so the connection can decide later.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSame(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else {
                if (!autoStartPending) {
                    return;
                }

                boolean isSame = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            }
            // Cleared once the decision is made, whether or not playback started.
            autoStartPending = false;
        }
    }


    private void setTrackTitle(
        String message
    )
    {

        // Stored even when the view is missing, so the text survives recreation through the
        // instance state.
        statusText = message;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }


    private void playTrack(
        int trackIndex
    )
    {

        // The current index is set before the item is looked up. The item comes from the adapter,
        // so the index must be valid for the adapter's playlist.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item == null) {
            return;
        }

        if (audioService != null) {
            // The service is given this playlist first, so the TRACK_INDEX in the play intent
            // refers to it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent =
                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.banjarmasinradios.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes the next syncPlaybackUi fetch the title from
            // the service.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected syncs the UI; otherwise the UI syncs now.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }


    private void syncServicePlaylist(
        Playlist newPlaylist
    )
    {

        // Hands a newly loaded or expanded playlist to the service, carrying over the current
        // track and play state where the playlists agree. Without a service or a new playlist
        // nothing happens.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The Playlist statics are initialized before matches is called.
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    // If the service's playlist neither matches the current one nor isSame as the
                    // new one, the service is playing something else and is left untouched.
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }

                    // Carry the current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept if it still points at its current item.
                    // Otherwise the current item is found in the new playlist by item, then by
                    // uri. For example, if the current item moved from index 3 to 5, indexOf
                    // returns 5.
                    if ((index == -1) ||
                        !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new playlist leaves its own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Also runs when the service had no playlist, so the service always ends up with the
            // new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    private void savePlaylist(
    )
    {

        // Save the playlist
        Intent intent = new Intent("com.ixlevan.banjarmasinradios.Radio175429.PlaylistManager.action.SAVE", null, this,
            Radio175429_PlaylistManager.class);
        // The playlist goes to the manager through its static setter, and the intent carries only
        // the file name; the manager answers with PLAYLIST_SAVED.
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILENAME", "Radio175429_playlist.json");
        Radio175429_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    private void restoreScrollPosition(
    )
    {

        // Reads the activity-private preferences, where savePlaybackState writes listIndex; the
        // default 0 scrolls to the top.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }


    private void savePlaybackState(
    )
    {

        if (layoutManager != null) {
            // -1 means no item is completely visible, and position 0 is stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // playlist.playerState is dereferenced here, so it must be set whenever
                        // playlist is.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    private static boolean isExternalStorageMounted(
    )
    {

        // Counts only the mounted state; a read-only mount counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    private Playlist.ShuffleMode getPlaylistMode(
    )
    {

        // A saved mode name wins. It must be a ShuffleMode name, as written by setPlaylistMode,
        // because valueOf throws on anything else.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode type = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        // With nothing saved, the mode comes from the playlist, then the service, and otherwise
        // defaults to SEQUENTIAL.
        if (type == null) {
            if (playlist != null) {
                type = playlist.shuffleMode;
            } else if (audioService != null) {
                type = audioService.getShuffleMode();
            } else {
                type = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return type;
    }


    private boolean canWriteSettings(
    )
    {

        boolean value;

        // Before Android 6.0 the write-settings permission is granted at install, so true is
        // returned there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            value = Settings.System.canWrite(this);
        } else {
            value = true;
        }
        return value;
    }


    private void showRefreshAction(
    )
    {

        // When the refresh item exists its action view is expanded now; otherwise
        // progressWhenReady asks onCreateOptionsMenu to do it later.
        boolean startOnResume = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startOnResume = false;
        }
        progressWhenReady = startOnResume;
    }


    private void hideRefreshAction(
    )
    {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clears the pending flag even when there is no menu item, so recreation does not show
        // progress again.
        progressWhenReady = false;
    }


    private SharedPreferences getPrefs(
    )
    {

        // The file named here holds PLAYLIST_MODE and REPEAT_MODE. The list position and track use
        // the activity's own getPreferences file instead.
        return getSharedPreferences("com.ixlevan.banjarmasinradios.AudioActivity", Context.MODE_PRIVATE);
    }


    private boolean isCellular(
    )
    {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as cellular. Only a phone type of NONE, as on a
        // device without a phone radio, returns false.
        return (telephonyManager == null) ||
            (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    private void showToast(
        String message
    )
    {

        // Empty or null messages are ignored; the reused toast's text is replaced and shown again.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    private void startBlinking(
    )
    {

        if (blinkTask != null) {
            blinkTask.start();
        }
    }


    private void stopBlinking(
    )
    {

        // Stops only once the time view is known, and makes it visible again so the blink never
        // leaves it hidden.
        if ((blinkTask != null) && (currentTimeView != null)) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    private void resetProgress(
    )
    {

        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }


    private void syncPlaybackUi(
    )
    {

        // Does nothing unless the service is playing or holding this playlist.
        if ((audioService != null) &&
            isPlayingThisPlaylist()) {

            if (audioService.isActive()) {

                // The title is fetched only when the cached view was cleared, so a title set by a
                // broadcast is not overwritten on each sync.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                // The ticker is started only while playing; it then reposts itself each second.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressTicker, 1000L);
                    }
                }
            } else {
                // An inactive service on this playlist shows 0:00.
                setCurrentTimeText("0:00");
            }

            // The play and pause buttons are synced in both the active and inactive cases.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }


    // |||||  Public Functional Methods  |||||


    @Override
    public boolean onContextItemSelected(
        MenuItem item
    )
    {

        // Context menu item for track
        int position = item.getItemId();
        // The item id is the track position set in onCreateContextMenu.
        if (position != -1) {

            int groupId = item.getGroupId();
            // Groups 1 to 3 set sounds, 4 shares, and 11 to 19 are cache and playback actions;
            // group 6 is handled by the track-info branch below.
            if (groupId != 6) {
                switch (groupId) {

                    case 1: {
                        if (ringtoneEnabled) {
                            // The write-settings check comes first; when it passes,
                            // prepareRingtoneSet checks the storage permission.
                            if (canWriteSettings()) {
                                prepareRingtoneSet(1, position);
                            } else {
                                requestWriteSettings(1, position);
                            }
                        }
                        break;
                    }

                    case 2: {
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                prepareRingtoneSet(2, position);
                            } else {
                                requestWriteSettings(2, position);
                            }
                        }
                        break;
                    }

                    case 3: {
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                prepareRingtoneSet(3, position);
                            } else {
                                requestWriteSettings(3, position);
                            }
                        }
                        break;
                    }

                    case 4: {
                        if (shareEnabled) {
                            Intent sendIntent = null;
                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(position);
                                if (selectedItem != null) {
                                    String message = describeItem(selectedItem);
                                    // An item that gives no text is shared as listening to the
                                    // station name.
                                    if (message.length() == 0) {
                                        message = getString(R.string.listening_to,
                                            AppUtils.getStationName(this, stationId));
                                    }
                                    sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (sendIntent != null) {
                                startActivity(sendIntent);
                            }
                        }
                        break;
                    }

                    case 11: {

                        // Download the item and play it when done
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if ((selectedItem != null) && selectedItem.isDownloadable() &&
                                !selectedItem.type.isLiveStream()) {

                                // A fresh code from IdGenerator for the play PendingIntent; the
                                // existing comment below explains why it must differ on each
                                // download.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = selectedItem.title;
                                Intent playIntent = new Intent("com.ixlevan.banjarmasinradios.audio.action.PLAY",
                                    null, this, AudioService.class);
                                playIntent.putExtra("com.ixlevan.banjarmasinradios.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.ixlevan.banjarmasinradios.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.ixlevan.banjarmasinradios.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                                }
                                // The prefix lets the audio service find this activity's playlist
                                // manager when the download finishes.
                                playIntent.putExtra("com.ixlevan.banjarmasinradios.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio175429_PlaylistManager.getActionPrefix());
                                if ((title != null) && !title.isEmpty()) {
                                    playIntent.putExtra("com.ixlevan.banjarmasinradios.extra.TITLE", title);
                                }
                                // A PendingIntent for loading the saved playlist file travels with
                                // the play intent, so the service can reload the playlist itself.
                                Intent loadIntent = Radio175429_PlaylistManager.createLoadIntent(this,
                                    "Radio175429_playlist.json");
                                playIntent.putExtra("com.ixlevan.banjarmasinradios.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                // Each play PendingIntent gets a fresh request code from
                                // IdGenerator.next(). PendingIntent matching ignores extras and
                                // flags 0 returns any existing match, so with a shared code a
                                // second download would keep the first one's TRACK_INDEX and
                                // PLAYLIST_ID.
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    // A bound cache service queues the download directly;
                                    // otherwise the cache service is started with a DOWNLOAD
                                    // intent carrying the same PendingIntent, with AUTOPLAY set.
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(selectedItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                            "com.ixlevan.banjarmasinradios.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.ixlevan.banjarmasinradios.extra.FROM_URI",
                                            selectedItem.uri);
                                        downloadIntent.putExtra("com.ixlevan.banjarmasinradios.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.ixlevan.banjarmasinradios.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    buildAnalyticsEvent();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }

                    // Download without play; live streams and items that are not downloadable are
                    // ignored.
                    case 12: {

                        // Download the item
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if ((selectedItem != null) && selectedItem.isDownloadable() &&
                                !selectedItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent downloadIntent = new Intent(
                                        "com.ixlevan.banjarmasinradios.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlevan.banjarmasinradios.extra.FROM_URI",
                                        selectedItem.uri);
                                    downloadIntent.putExtra("com.ixlevan.banjarmasinradios.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    audioCacheService.download(selectedItem.uri);
                                }
                            }
                        }
                        break;
                    }

                    // Cancelling works only with a bound cache service; otherwise nothing happens.
                    case 13: {

                        // Cancel the download
                        if ((playlist != null) && (audioCacheService != null)) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                audioCacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                        break;
                    }

                    // Groups 14 and 15 both start the track at this position.
                    case 14:
                    case 15: {

                        // Play the track
                        playTrack(position);
                        buildAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        break;
                    }

                    // Pause is sent only when the service plays this playlist and this position is
                    // its current track.
                    case 16: {

                        // Pause if playing
                        if ((audioService != null) && (playlist != null) &&
                            playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                        }
                        break;
                    }

                    case 17: {

                        // Stop if playing
                        if ((audioService != null) && (playlist != null) &&
                            playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                        }
                        break;
                    }

                    // If this position is the service's current track, playback stops first. In
                    // both cases a bound cache service resets the item size to 0, and the list is
                    // redrawn.
                    case 18: {

                        if ((audioService != null) && (playlist != null)) {
                            boolean toRefresh = false;

                            if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                                // Cancel playback
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                                }
                                toRefresh = true;

                            } else if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                                toRefresh = true;
                            }

                            if (toRefresh) {
                                // Force refresh of list view
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }

                    // Deletes the cached file through the bound service, or by starting the cache
                    // service with a DELETE intent.
                    case 19: {

                        // Delete the cached file
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                if (audioCacheService == null) {
                                    Intent deleteIntent = new Intent(
                                        "com.ixlevan.banjarmasinradios.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.ixlevan.banjarmasinradios.extra.FROM_URI",
                                        selectedItem.uri);
                                    startService(deleteIntent);
                                } else {
                                    audioCacheService.deleteCache(selectedItem.uri);
                                }
                            }
                        }
                        break;
                    }

                    default: {
                        return super.onContextItemSelected(item);
                    }
                }
            } else if (playlist != null) {

                // Get track info
                AudioItem song = playlist.getItem(position);
                // The pending item must be set before showDialog, because onPrepareDialog reads it
                // to start the lookup.
                if (song != null) {
                    pendingTrackInfoItem = song;
                    showDialog(DIALOG_GETTINGTRACKINFO);
                }
            }
            // Returns true for any item that has a track position, once its group has been
            // handled.
            return true;
        }

        return super.onContextItemSelected(item);
    }


    @Override
    public boolean onCreateOptionsMenu(
        Menu menu
    )
    {

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is forced into the action bar with its icon when showShareAction is set, and
        // removed otherwise.
        if (showShareAction) {

            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A progress request that came
        // before the menu existed is replayed now.
        if (needsRefresh) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload gets the inflater and false as its third argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public boolean onPrepareOptionsMenu(
        Menu menu
    )
    {

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(
        MenuItem item
    )
    {

        // match records whether this method handled the item; unhandled items go to the
        // superclass.
        boolean match = true;

        switch (item.getItemId()) {

            case R.id.goto_current_track: {
                // This item always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh: {

                // Expand the playlist
                savePlaybackState();
                // The scroll position is saved before expanding, since the list is refilled when
                // the PLAYLIST_EXPANDED broadcast arrives.
                expandPlaylist();
                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.repeat_mode_all: {

                // The repeat options work only with a playlist; without one the item goes to the
                // superclass.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    match = false;
                }
                break;
            }

            case R.id.repeat_mode_off: {

                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    match = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {

                if (playlist != null) {
                    Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    match = false;
                }
                break;
            }

            case R.id.share: {

                // The share text comes from the first source available. An active service gives
                // listening-to plus the now-playing text, unless that text is no_track, with a
                // remote item's uri appended. Otherwise the playlist's current item is described,
                // and the station name is the last resort.
                String message = "";
                if ((audioService != null) &&
                    audioService.isActive()) {

                    // Include title and stream
                    String title = audioService.getNowPlayingText();
                    if ((title != null) &&
                        (title.length() > 0) &&
                        !title.equals(getString(R.string.no_track))) {

                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem toPlay = audioService.getCurrentItem();
                    if ((toPlay != null) && toPlay.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += toPlay.uri;
                    }

                } else if ((playlist != null) &&
                    (playlist.getCurrentIndex() != -1)) {

                    message = describeItem(playlist.getCurrentItem());
                }

                // Use the app name, if necessary
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getStationName(this, stationId));
                }

                // Share the info for this stream
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                // Shared as plain text through the system share chooser.
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode playlistType = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(playlistType, null);
                match = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode playlistType = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(playlistType, null);
                match = false;
                break;
            }

            // Stop is sent only when a service reference exists.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            default: {
                match = false;
                break;
            }

        }
        // Handled items return true without the superclass seeing them.
        return match || super.onOptionsItemSelected(item);
    }


    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(
            Context context,
            Intent intent
        )
        {

            // Each recognised action is handled and returns; anything else falls through to the
            // error check at the end.
            String action = intent.getAction();

            if ("com.ixlevan.banjarmasinradios.Radio175429.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. The service counts as playing ours if
                // it has no playlist or one that isSame as the old one.
                boolean wasPlaying =
                    (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSame(playlist));

                // Get the new playlist
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Loaded playlists always get repeat OFF and the saved or derived shuffle mode.
                Playlist.ShuffleMode playlistType = getPlaylistMode();

                Playlist newPlaylist = Radio175429_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistType;
                    // The service is synced before the list is refreshed, so refreshPlaylistView's
                    // auto-start sees the new playlist in the service.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded playlist is written back to the same file.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // The controls are brought up to date, and the time blinks if this playlist is
                    // paused.
                    syncPlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.ixlevan.banjarmasinradios.Radio175429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Nothing could be loaded, so the playlist is built from resources by expansion.
                expandPlaylist();
                return;
            }

            if ("com.ixlevan.banjarmasinradios.Radio175429.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same replacement as the loaded case, without saving; hideRefreshAction then runs
                // even when the manager gave no playlist.
                boolean wasPlaying =
                    (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSame(playlist));

                // Get the new playlist
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistType = getPlaylistMode();

                Playlist newPlaylist = Radio175429_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistType;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
                return;
            }

            // Only ERROR broadcasts with a STATUS extra are acted on, and only ERROR_EXPANDING
            // hides the refresh progress. The status must be a PlaylistStatus name, because
            // valueOf throws otherwise.
            if (!"com.ixlevan.banjarmasinradios.Radio175429.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                "com.ixlevan.banjarmasinradios.Radio175429.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                    intent.getStringExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(
            Context context,
            Intent intent
        )
        {
        }

    }


    public class AudioServiceReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(
            Context context,
            Intent intent
        )
        {

            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so this station's controls never show
            // another station's playback.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.ixlevan.banjarmasinradios.broadcast.STATE_CHANGED".equals(action)) {

                // The state name must match an AudioService.PlaybackState constant, because
                // valueOf throws otherwise.
                String state = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.STATE");
                intent.getIntExtra("com.ixlevan.banjarmasinradios.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {

                    // Preparing comes after a skip or start: new title, pause button, steady time
                    // display, and progress reset to 0.
                    case Preparing: {
                        // Update title and time after skipping songs
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Set play/pause
                        updatePlayPauseButtons(true);

                        // Stop blinking current time
                        stopBlinking();

                        // Reset progress
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    }


                    // Stopped resets progress, shows play and stops the blink.
                    case Stopped: {

                        // Reset progress
                        resetProgress();

                        // Set play/pause
                        updatePlayPauseButtons(false);

                        // Stop blinking current time
                        stopBlinking();

                        // Clear the status field unless it shows "no track"
                        if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {

                            setTrackTitle("");
                        }
                        break;
                    }


                    // Playing resyncs the title and time and starts the ticker.
                    case Playing: {

                        // Update title and time
                        syncPlaybackUi();

                        // Set play/pause
                        updatePlayPauseButtons(true);

                        // Stop blinking current time
                        stopBlinking();
                        break;
                    }


                    // Paused shows play and starts the blink.
                    case Paused: {

                        // Set play/pause
                        updatePlayPauseButtons(false);

                        // Blink current time
                        startBlinking();
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Force refresh of list view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redraws the list after any state change so the rows reflect the new state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.ixlevan.banjarmasinradios.broadcast.POSITION_CHANGED".equals(action)) {

                // The seek bar and time text follow the broadcast position, which defaults to 0.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.ixlevan.banjarmasinradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                    return;
                }
                int pos = intent.getIntExtra("com.ixlevan.banjarmasinradios.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormat.format(pos));
                return;
            }

            if ("com.ixlevan.banjarmasinradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Update title while playing
                String text = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.NOW_PLAYING_TEXT");
                // Example: non-empty text arriving while the service is stopped and the title is
                // not no_track blanks the title; empty or missing text shows no_track.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {

                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }

            // Only ERROR broadcasts put their message in the title, and only when one is present.
            if (!"com.ixlevan.banjarmasinradios.broadcast.TRACK_CHANGED".equals(action) &&
                "com.ixlevan.banjarmasinradios.broadcast.ERROR".equals(action)) {

                String message = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the service's
     * playback. It returns a Boolean saying whether anything changed, and onPostExecute redraws
     * the list only then. The activity field must be set before execute.
     */
    final class CacheSyncTask
        extends AsyncTask
    {

        /**
         * Owning activity whose playlist and services are read in the background.
         */
        Radio175429 activity;


        @Override
        protected final Object doInBackground(
            Object[] params
        )
        {

            Playlist currentPlaylist = activity.playlist;
            boolean isChanged = false;

            // Sync up the cache list
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {

                // Get the cache settings
                boolean autoCache = ConnectivityChecker.isCacheAllowed();
                // Both settings are read once per run from ConnectivityChecker.
                boolean queueDownloads = ConnectivityChecker.isDownloadAllowed();

                if (activity.audioService != null) {
                    // The current item is only meaningful when the service plays this playlist;
                    // otherwise AudioItem.empty() stands in for it in the comparisons below.
                    boolean canPlayCurrentItem = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem currentItem =
                        canPlayCurrentItem ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every item, so a cancel from onStop ends the
                    // run early.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            // Sync cache state
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                // Cached records whose file is missing, or when auto-caching is
                                // off, lose the cached flag. DOWNLOADED records are either
                                // flagged, when the file exists and auto-caching is on, or reset
                                // to NONE.
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);

                                // Update flag
                                if (cacheItem.cached) {

                                    // Files can be flagged, but unavailable
                                    if (!(autoCache && activity.isCachedFileAvailable(cacheItem.fileName))) {

                                        // Remove flag
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        isChanged = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // Files can be downloaded, but deleted / unavailable
                                    if (autoCache && activity.isCachedFileAvailable(cacheItem.fileName)) {

                                        // Add flag
                                        activity.audioCacheService.setItemFlag(itemUri, true);

                                    } else {

                                        // Delete / unavailable
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    isChanged = true;
                                }

                                // Update cache state
                                CacheItem.CacheState state = cacheItem.state;

                                // A QUEUED record is queued again only when downloads are allowed
                                // and the item is downloadable and not a live stream.
                                if (queueDownloads && (state == CacheItem.CacheState.QUEUED)) {

                                    if (item.isDownloadable() && !item.type.isLiveStream()) {

                                        // Make sure a queued item is in the download queue
                                        activity.audioCacheService.download(item.uri);
                                    }

                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) {

                                    // A record still marked PLAYING or STREAMING that is not the
                                    // service's current item is reset to STOPPED.
                                    if (!canPlayCurrentItem || !isCurrentItem) {

                                        // Update state
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                        isChanged = true;
                                    }
                                }
                            }

                            // Check playback state of current item
                            if (canPlayCurrentItem && isCurrentItem) {
                                // The current item's record mirrors the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused. Any other state
                                // leaves it unchanged and skips the changed flag.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(itemUri,
                                            CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUri,
                                            CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemState(itemUri,
                                        CacheItem.CacheState.PAUSED);
                                }
                                isChanged = true;
                            }
                        }
                    }

                } else {

                    // Without a service only the cached flags and the DOWNLOADED state are
                    // reconciled.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;

                            // Sync cache state
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);

                                // Update flag
                                if (cacheItem.cached) {

                                    // Files can be flagged, but unavailable
                                    if (!(autoCache && activity.isCachedFileAvailable(cacheItem.fileName))) {

                                        // Remove flag
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        isChanged = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // Files can be downloaded, but deleted / unavailable
                                    if (autoCache && activity.isCachedFileAvailable(cacheItem.fileName)) {

                                        // Add flag
                                        activity.audioCacheService.setItemFlag(itemUri, true);

                                    } else {

                                        // Delete / unavailable
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    isChanged = true;
                                }
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {

                AudioCacheService service = activity.audioCacheService;
            }

            return isChanged;
        }


        @Override
        protected final void onCancelled(
        )
        {
        }

        @Override
        protected final void onPostExecute(
            Object result
        )
        {

            Boolean changed = (Boolean) result;
            // A cancelled run, or one with no change, leaves the list as it is.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {

                // Force refresh of list view
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }


    @Override
    public void onClick(
        View v
    )
    {

        if (v != null) {
            int id = v.getId();

            Intent intent;

            // Play hands the playlist to the service and starts its current index, or 0 without a
            // playlist.
            if (id == R.id.play) {

                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlevan.banjarmasinradios.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.banjarmasinradios.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {

                // Pause and stop go to the service only when a reference exists.
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {

                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {

                // Previous and next go to the service when it plays this playlist. Otherwise they
                // only move the playlist cursor, through previous or through advance with reason
                // MANUAL, and redraw the list.
                if (isPlayingThisPlaylist()) {

                    // Skip to the previous track
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);

                } else {

                    // Move the cursor up
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {

                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);

                } else {

                    // Move the cursor down
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {


                // Shuffle toggles between SEQUENTIAL and SHUFFLE starting from the mode
                // getPlaylistMode returns, and shows a toast.
                Playlist.ShuffleMode mode = getPlaylistMode();

                // Set the new mode
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;

                    setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));

                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;

                    setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {

                // Get the mode
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, starting
                // from the playlist's mode, or OFF without a playlist.
                switch (mode) {

                    case OFF: {

                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {

                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {

                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }


    @Override
    public final void onItemClick(
        int position
    )
    {

        // Negative positions, such as one the adapter no longer holds, are ignored.
        if (position < 0) {
            return;
        }

        // Tapping a row plays that track, whatever is currently playing.
        playTrack(position);

        buildAnalyticsEvent();
        getActivityTitleForAnalytics();
    }


    // |||||  Inner Classes |||||


    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(
            Context context,
            Intent intent
        )
        {

            String action = intent.getAction();

            if ("com.ixlevan.banjarmasinradios.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ixlevan.banjarmasinradios.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

}
