/*
 * Shows a list of radio stations in a RecyclerView and controls playback by sending start-service
 * intents to a bound AudioService. The playlist is either built at once from resource arrays or,
 * when the resources mark it as expandable, loaded, expanded and saved by
 * Radio175425_PlaylistManager, which answers through local broadcasts that PlaylistManagerReceiver
 * handles. onStart binds the service and registers the receivers, and onStop unbinds, unregisters
 * and saves. Service broadcasts drive the play and pause buttons, the title and the elapsed time,
 * which blinks while paused. A long press on a row offers a track info dialog filled by background
 * tasks, setting the item as a ringtone, notification or alarm sound after permission checks, and
 * sharing.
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
import android.content.res.TypedArray;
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
 * The activity is itself the click listener for the control buttons and both listeners of
 * PlaylistAdapter, so refreshPlaylistAdapter passes this three times.
 */
public class Radio175425 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.OnItemClickListener,
    PlaylistAdapter.OnContextMenuListener
{
    private static boolean initialized = true;
    /**
     * Shared by every instance of the class. isParentReachable asks it, with the string
     * "material", whether a parent activity can be reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * -1 means not resolved yet. onCreate fills it from AppUtils.getDefaultStationId only while it is
     * still -1. It is later passed to AppUtils.getStationName for the fallback share text.
     */
    int stationId = -1;
    /**
     * Only set when the swatch reports a real color. It becomes the background of the
     * music_controls bar.
     */
    private int toolbarColor;

    /**
     * pendingPermissionCode and pendingItemPosition keep one ringtone request alive across the
     * permission dialogs and the system settings screen. Code 1 is ringtone, 2 notification sound
     * and 3 alarm sound, as the switches in requestRingtonePermission and
     * onRequestPermissionsResult show. -1 means no request is pending, and every outcome resets
     * both to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingItemPosition = -1;

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int activeColor)
    {
        // A primary color of -1 means the swatch has none, so the bar keeps its current
        // background.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout)findViewById((R.id.music_controls));
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }

        // An active color of -1 makes applyToolbarTheme read the icon color from the toolbar theme
        // instead.
        applyToolbarTheme(activeColor);
    }

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * onStart reloads this from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerMode streamMode = PlayerMode.STREAM;

    /**
     * serviceBinding is set before bindService and serviceBound in onServiceConnected. Checking
     * both keeps a repeated onStart from binding a second time before the first connection
     * arrives. onStop unbinds and clears both, whether or not the bind had completed.
     */
    private boolean serviceBound;
    /**
     * Taken from the binder in onServiceConnected and null until then. onStop and
     * onServiceDisconnected leave it set, so after a restart the old reference is used until the
     * new connection replaces it. onDestroy clears it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean serviceBinding;

    /**
     * cacheServiceBound and audioCacheService are filled by cacheConnection. While
     * audioCacheService is null, the cache actions in onContextItemSelected send intents to
     * AudioCacheService, or do nothing for cancel.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    private LocalBroadcastManager localBroadcastManager;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance when both are the same list, so the activity and the service then share one object
     * and its current index.
     */
    private Playlist playlist;
    /**
     * Set when the framework asks for a non-configuration instance during a configuration change,
     * and cleared again at the next onPause.
     */
    private boolean configChangePending;
    /**
     * True only for a fresh launch that did not come from the notification. It is used up once, in
     * refreshPlaylistAdapter or in onServiceConnected, whichever first has both a playlist and a
     * service.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when absent. When set it wins over
     * autoPlayPending, and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * True when the track resources say the playlist must be expanded through the playlist
     * manager. It decides whether onRestart reloads and whether onStop saves, and it survives
     * rotation through the saved state.
     */
    private boolean playlistExpandable;
    private AudioCacheApi cacheState;
    private CacheSyncTask cacheSyncTask;
    /**
     * Whether the options menu keeps its refresh item. It is only set for expandable playlists,
     * and it is saved with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * STATE_LIST_INDEX, STATE_CURRENT_TRACK and STATE_PLAYER_STATE name entries that saveListState
     * writes to the activity's private preferences. The remaining keys are used in the instance
     * state Bundle. STATE_GETTING_METADATA holds the AudioItem whose info was being fetched, as a
     * Parcelable.
     */
    private static final String STATE_LIST_INDEX = "listIndex";
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_TITLE_TEXT = "StatusText";
    private static final String STATE_PROGRESS_VISIBLE = "StartProgressWhenActionReady";
    private static final String STATE_GETTING_METADATA = "GettingTrackInfo";
    private static final String STATE_SHOWING_METADATA = "ShowingTrackInfo";
    private static final String STATE_METADATA_TITLE = "TrackInfoTitle";
    private static final String STATE_METADATA_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_METADATA_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_METADATA_ARTIST = "TrackInfoArtist";
    private static final String STATE_METADATA_ALBUM = "TrackInfoAlbum";
    private static final String STATE_METADATA_YEAR = "TrackInfoYear";
    private static final String STATE_METADATA_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_BAD7_HTML = "LastBad7Html";

    /**
     * Remembers a request to show refresh progress that came before the menu item existed.
     * onCreateOptionsMenu replays it, and it survives rotation through STATE_PROGRESS_VISIBLE.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    private String statusText;

    /**
     * One Toast, created on first use and reused by showToast, so a new message replaces the one
     * on screen instead of queueing behind it.
     */
    private Toast toast = null;
    private int iconColor = 0xDFffffff;
    private int activeIconColor = 0xDFffffff;

    /**
     * The content view of the track info dialog, inflated in onCreateDialog. onSaveInstanceState
     * reads its scroll position and refreshTrackInfoViews fills it.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be on screen. Its OK button and cancel clear
     * it, and onCreate reads it to pick the load age.
     */
    boolean showingTrackInfo;

    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * The item whose info is being fetched. It is set before the progress dialog is shown, used by
     * onPrepareDialog, and cleared when the result arrives, on cancel or on failure.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The trackInfo strings hold the text of the info dialog. They are saved and restored so that
     * a rotation shows the same dialog again without refetching.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    InfoTask trackInfoTask;
    int trackInfoScrollY;
    /**
     * isNewHtml compares live-stream URIs against this value, and it is saved and restored with
     * the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Maximum age passed to the playlist manager when loading: 86400000 milliseconds, which is 24
     * hours.
     */
    private static final long PLAYLIST_MAX_AGE = 86400000L;

    /**
     * File name used by the playlist manager for loading, saving and expanding, and for the load
     * intent attached to a download-and-play request.
     */
    private static final String STATION_LIST_FILENAME = "Radio175425_playlist.json";

    /**
     * Name given to every playlist built here, whether from resources or as the seed for
     * expanding.
     */
    private static final String DEFAULT_PLAYLIST_NAME = "Radio175425/radio_playlist_2";

    /**
     * Reported as the activity type for analytics and turned into the event name, "radio_event".
     */
    private static final String PLAYER_TYPE = "Radio";

    private static final boolean IS_DETAIL_ACTIVITY = false;

    /**
     * Passed to the cache service's startMergeAndDelete once cacheConnection is connected.
     */
    private static final String CACHE_FILENAME = "Radio175425_cache.dat";

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return PLAYER_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio175425_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class must run first, since it sets the content view that the findViewById
        // calls below search.
        super.onCreate(savedInstanceState);

        // Fetched before anything else because onStart registers all three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio175425_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub exists only on the first inflation. After it has been replaced, findViewById
        // returns the inflated layout or nothing, and this block is skipped.
        if (stub != null)
        {
            // With NO_ID the inflated root keeps the id declared in radio_controls instead
            // of taking the stub's id.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields and looked up only when still null. A layout without
        // one of them just leaves that control inactive.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The list is expected in every layout, since it is used without a null check. With a
        // fixed size, item changes do not force the RecyclerView itself to be measured again.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) stationId = AppUtils.getDefaultStationId(this);

        // Becomes true when a track info dialog was on screen or its data was still being fetched
        // before the activity was recreated.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_METADATA);
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_BAD7_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_METADATA);
            if (pendingTrackInfoItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(STATE_METADATA_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_METADATA_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_METADATA_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_METADATA_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_METADATA_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_METADATA_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_METADATA_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_TITLE_TEXT);
            // Puts the last title back, and keeps it in statusText even if the title view is not
            // found.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady= savedInstanceState.getBoolean(STATE_PROGRESS_VISIBLE);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean intentFromNotification = false;
        if (intent != null)
        {
            // Both extras are optional: autoPlayTrack stays -1 without "AutoPlayTrack", and a
            // missing "fromNotification" counts as false.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intentFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // For example, a first launch from the launcher gives true, while a launch from the
        // notification or a recreation after rotation gives false, so playback is not restarted.
        autoPlayPending = savedInstanceState == null && !intentFromNotification;

        // If the playlist manager is already loading or expanding, for example after a rotation,
        // no second load is started. The broadcast from the running one will deliver the playlist.
        boolean isReentry = Radio175425_PlaylistManager.isLoadingOrExpanding(this);
        if (!isReentry)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio175425_track_types, R.array.Radio175425_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Passes 0 instead of PLAYLIST_MAX_AGE while a track info dialog is showing or
                // being restored.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE : 0;
                loadPlaylist(maxAge);
            }
            else
            {
                // A plain playlist is built synchronously from the four resource arrays. Shuffle
                // comes from the saved preference and repeat always starts OFF.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.name = DEFAULT_PLAYLIST_NAME;
                Playlist.Builder tracks = expander.fromResources(this,
                        R.array.Radio175425_track_files, R.array.Radio175425_track_titles,
                        R.array.Radio175425_track_descriptions, R.array.Radio175425_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                // This first call attaches the adapter and restores the scroll position.
                // audioService is still null here because binding only starts in onStart, so any
                // autoplay waits for onServiceConnected.
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On a fresh start the flags are worked out from the resources. When recreated, the
            // values restored from the Bundle are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio175425_track_types, R.array.Radio175425_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The refresh progress is shown only while an expand is running, not while a plain
            // load is.
            boolean showProgress = Radio175425_PlaylistManager.isExpanding(this);
            if (showProgress) showRefreshAction();
        }

        // The hardware volume keys then change the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adView = (LinearLayout)findViewById((R.id.contentAdLayout));
        AdManager.loadAd(this, adView);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            // The rotation is read once per creation.
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the icon color from the toolbar theme until a swatch
        // arrives through onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is written only while a fetch is pending, so onCreate reads null and does not
        // resume a finished request.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable(STATE_GETTING_METADATA, pendingTrackInfoItem);
        }
        outState.putString(STATE_BAD7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_METADATA, showingTrackInfo);
        // The scroll offset is read only while the dialog is showing. Otherwise the key is left
        // out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null)
            {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt(STATE_METADATA_SCROLLY, trackInfoScrollY);
            }
        }
        // The dialog strings are written even when null. onCreate reads them back with getString,
        // so a null value returns as null.
        outState.putString(STATE_METADATA_TITLE, trackInfoTitle);
        outState.putString(STATE_METADATA_ALBUM, trackInfoAlbum);
        outState.putString(STATE_METADATA_ARTIST, trackInfoArtist);
        outState.putString(STATE_METADATA_YEAR, trackInfoYear);
        outState.putString(STATE_METADATA_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_METADATA_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_PROGRESS_VISIBLE, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_TITLE_TEXT, statusText);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on return. A manager status of EXPANDED triggers
        // a new expand, SAVED triggers a load limited to PLAYLIST_MAX_AGE, and any other status
        // does nothing.
        if (playlistExpandable)
        {
            // The banner ad is refreshed only on this path, when the activity returns to view with
            // an expandable playlist.
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio175425_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Read again on every start, so a mode changed elsewhere takes effect when the user comes
        // back.
        streamMode = PodcastPreferences.getPlayerMode(this);

        // Binding is guarded by both flags, so a second onStart before onServiceConnected arrives
        // does not bind twice.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlevan.banjarmasinradios.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.banjarmasinradios.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and sets the field back to null, so every start registers exactly once.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlevan.banjarmasinradios.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.banjarmasinradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.banjarmasinradios.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.banjarmasinradios.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.banjarmasinradios.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlevan.banjarmasinradios.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.banjarmasinradios.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // These five actions carry the playlist manager's results for this station list, including
        // PLAYLIST_LOADED and PLAYLIST_EXPANDED.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlevan.banjarmasinradios.Radio175425.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.banjarmasinradios.Radio175425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.banjarmasinradios.Radio175425.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.banjarmasinradios.Radio175425.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.banjarmasinradios.Radio175425.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a first start audioService is still null and this does nothing. After a restart it
        // refreshes from the service reference kept since the last connection.
        updatePlaybackUi();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stores the first fully visible row, the playlist's player state and its current index,
        // so the list reopens at the same place.
        saveListState();

        // Cleared at each pause and set again in onRetainCustomNonConfigurationInstance during a
        // configuration change.
        configChangePending = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The framework calls this when the activity is about to be recreated for a configuration
        // change, which is why the flag is set here.
        configChangePending = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is handed to the manager for saving unless the manager is already saving or
        // expanding, which would save it anyway.
        if (playlistExpandable && !Radio175425_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Background cache work stops with the activity, and cancel(true) may interrupt the task's
        // thread.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even while the bind is still pending, because bindService was already called.
        // Both flags are cleared so the next onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing trackTitleView makes the next updatePlaybackUi set the title from the service
        // again. The seek bar is looked up again the next time a Stopped broadcast arrives.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears the pending flag. A running expand shows it
        // again on return, because onCreate or onRestart starts another.
        hideRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running info fetch and drops the pending item, so the callback finds nothing
        // pending once the activity is gone.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isDetailActivity()
    {
        return IS_DETAIL_ACTIVITY;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Answers through the shared ParentChecker, with the string "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The activity classes that may act as the parent come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * After the base class has run, the ad is loaded again into the same container that onCreate
     * used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Updates the seek bar and the elapsed time from the service, then posts itself again one
     * second later while the service is playing. Once playback stops the chain ends by itself.
     * updatePlaybackUi starts it, and a position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                // Without a seek bar the loop is kept alive by posting on the time view instead.
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View view)
    {
        // Each button sends an action intent to the same service class. Play, pause and stop do
        // nothing while the service is not connected.
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // The service gets this playlist before the play intent, so the index in
                    // TRACK_INDEX refers to this list. Without a playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlevan.banjarmasinradios.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.ixlevan.banjarmasinradios.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String eventName = getAnalyticsEventName();
                    String title = getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service holds this playlist, the service moves to the previous track.
                // Otherwise only the local current index moves and the list is redrawn, so the
                // highlighted row changes without starting playback.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE. The new mode is saved and confirmed with
                // a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Repeat cycles in the order OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a
                // playlist it counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When enabled, share is always shown as an action in the toolbar with the share icon.
        // When disabled, the item is removed from the menu.
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A progress request that came
        // before the menu existed is replayed now, since showRefreshAction needs refreshMenuItem.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Ends in an overload of the base class that also takes the inflater and a flag, here
        // false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
        // The current track action only shows the no current track toast in this activity.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // The repeat items count as handled only when a playlist exists. The shuffle items set the
        // mode but leave handled false, so the item is still passed on to super.
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        // Saves the scroll position first, because expanding replaces the adapter's data and
        // refreshPlaylistAdapter restores that position.
        case R.id.refresh:
            saveListState();
            expandPlaylist();
            String eventName = getAnalyticsEventName();
            String title = getActivityTitleForAnalytics();
            handled = true;
            break;
        // The share text comes first from the service while it is active, then from this
        // playlist's current item, and last from the station name. For example, a now-playing text
        // of "Morning Show" on a remote item with URI U becomes the listening_to text for "Morning
        // Show", then a space, then U. Here U is outside the formatted text, unlike in
        // buildNowPlayingText.
        case R.id.share:
            String nowPlayingText = "";
            if (audioService != null && audioService.isActive())
            {
                String nowPlayingTitle = audioService.getNowPlayingText();
                // The no_track placeholder is not shared as a title, so an idle title falls back
                // to the URI or the station name.
                if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = getString(R.string.listening_to, nowPlayingTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote())
                {
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlayingText.length() == 0) nowPlayingText = getString(R.string.listening_to, AppUtils.getStationName(this, stationId));
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(shareIntent);
            handled = true;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "listening to" text for one item. If the title is empty, only the URI is used and no
     * details are added. Otherwise non-empty album, artist and year follow in parentheses,
     * comma-separated, and remote URIs are appended. For example, title "Jazz", no album, artist
     * "DJ", year "1999" gives "Jazz (DJ, 1999)", followed by the URI for a remote item. A null
     * item, or one with neither title nor URI, yields an empty text.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            text = item.title;
            if (text == null || text.length() <= 0)
            {
                text = item.uri != null && item.uri.length() > 0 ? item.uri : "";
            }
            else
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    text += " (";
                    if (hasAlbum)
                    {
                        text += album;
                        if (hasArtist)
                        {
                            text += ", ";
                            text += artist;
                        }
                        if (hasYear) text += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        text += artist;
                        if (hasYear) text += ", " + year;
                    }
                    else if (hasYear) text += year;
                    text += ")";
                }
                if (item.isRemote()) text = (text.length() > 0 ? text + " " : "") + item.uri;
            }
        }
        // An empty result stays empty instead of being wrapped, so callers can test its length and
        // fall back to the station name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the system write-settings screen. If writing is now allowed, the stored
        // request moves on to the storage permission step. Otherwise it is dropped.
        if (requestCode == SETTINGS_PERMISSION_REQUEST)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionCode != -1 && pendingItemPosition != -1)
                {
                    requestRingtonePermission(pendingPermissionCode, pendingItemPosition);
                }
            }
            else
            {
                pendingPermissionCode = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First step when the app may not change system settings. Both dialog buttons share one
     * listener. OK opens the write-settings screen for this package and waits for
     * onActivityResult, while Cancel or dismissing forgets the request.
     */
    private void requestSettingsPermission(final int code, final int itemPosition)
    {
        pendingPermissionCode = code;
        pendingItemPosition = itemPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.ixlevan.banjarmasinradios"));
                    startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionCode = -1;
                    pendingItemPosition = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionCode = -1;
                pendingItemPosition = -1;
            }
        });
    }

    /**
     * Second step of a ringtone request: checking the storage permission. Code is also used as the
     * permission request code, so onRequestPermissionsResult can tell which sound type to apply.
     * If the permission is already granted, the sound is set at once and the pending values are
     * cleared.
     */
    private void requestRingtonePermission(final int code, final int itemPosition)
    {
        pendingPermissionCode = code;
        pendingItemPosition = itemPosition;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog is shown only when the platform says so, for example after an
            // earlier denial. Otherwise the system dialog is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio175425.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingPermissionCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionCode = -1;
                            pendingItemPosition = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingItemPosition = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    code);
            }
        }
        else
        {
            switch (code)
            {
            case 1:
                setRingtoneForItem(itemPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneForItem(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneForItem(itemPosition, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionCode = -1;
            pendingItemPosition = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The request code is the ringtone code from requestRingtonePermission. A grant applies
        // the sound to the stored row, and a denial does nothing.
        switch (requestCode)
        {
        case 1:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneForItem(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case 2:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneForItem(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case 3:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneForItem(pendingItemPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after every result, including codes passed on to super.
        pendingPermissionCode = -1;
        pendingItemPosition = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist position set in onCreateContextMenu, and the group id
        // selects the action. onCreateContextMenu adds groups 6 and 1 to 4. Id -1 carries no
        // position and goes to super.
        int itemId = item.getItemId();
        if (itemId == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        switch (groupId)
        {
        // Info for the row: the item is stored first because onPrepareDialog reads
        // pendingTrackInfoItem to start the fetch for the progress dialog.
        case 6:
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null)
                {
                    pendingTrackInfoItem = selectedItem;
                    showDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        // The ringtone, notification and alarm groups check their menu flag again, then ask for
        // the write-settings permission before the storage permission. canWriteSettings is always
        // true below Android M, so those versions go straight to the storage step.
        case 1:
            if (ringtoneMenuEnabled)
            {
                if (canWriteSettings())
                {
                    requestRingtonePermission(1, itemId);
                }
                else
                {
                    requestSettingsPermission(1, itemId);
                }
            }
            break;
        case 2:
            if (notificationMenuEnabled)
            {
                if (canWriteSettings())
                {
                    requestRingtonePermission(2, itemId);
                }
                else
                {
                    requestSettingsPermission(2, itemId);
                }
            }
            break;
        case 3:
            if (alarmMenuEnabled)
            {
                if (canWriteSettings())
                {
                    requestRingtonePermission(3, itemId);
                }
                else
                {
                    requestSettingsPermission(3, itemId);
                }
            }
            break;
        // Shares the text of the pressed row rather than of the playing track, with the same
        // station name fallback as the toolbar share.
        case 4:
            if (shareMenuEnabled)
            {
                Intent shareIntent = null;
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null)
                    {
                        String nowPlayingText = buildNowPlayingText(selectedItem);
                        if (nowPlayingText.length() == 0) nowPlayingText = getString(R.string.listening_to, AppUtils.getStationName(this, stationId));
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) startActivity(shareIntent);
            }
            break;
        // Download then play: a play intent for this row, with its playlist id, manager prefix,
        // title and a PendingIntent that reloads the playlist file, is wrapped in a PendingIntent
        // and given to the cache service to start when the download ends. Live streams and items
        // that cannot be downloaded are skipped without a message.
        case 11:
        {
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                {
                    // Each PendingIntent gets a fresh request code from IdGenerator. With flags 0,
                    // a matching request code and equal intent would return the existing
                    // PendingIntent instead of a new one.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = selectedItem.title;
                    Intent playIntent = new Intent("com.ixlevan.banjarmasinradios.audio.action.PLAY",
                        null, this, AudioService.class);
                    playIntent.putExtra("com.ixlevan.banjarmasinradios.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.ixlevan.banjarmasinradios.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null)
                    {
                        playIntent.putExtra("com.ixlevan.banjarmasinradios.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.ixlevan.banjarmasinradios.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio175425_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) playIntent.putExtra("com.ixlevan.banjarmasinradios.extra.TITLE", title);
                    Intent loadIntent = Radio175425_PlaylistManager.createLoadIntent(this, STATION_LIST_FILENAME);
                    playIntent.putExtra("com.ixlevan.banjarmasinradios.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(),
                            loadIntent, 0));
                    PendingIntent callback = PendingIntent.getService(this, requestCode,
                        playIntent, 0);
                    if (callback != null)
                    {
                        // A bound cache service takes the request directly. Otherwise the same
                        // request goes out as a DOWNLOAD intent with AUTOPLAY true and the
                        // callback attached.
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(selectedItem.uri, false, true, callback);
                        }
                        else
                        {
                            Intent intent = new Intent("com.ixlevan.banjarmasinradios.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.banjarmasinradios.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.ixlevan.banjarmasinradios.extra.AUTOPLAY", true);
                            intent.putExtra("com.ixlevan.banjarmasinradios.extra.AUTOPLAY_INTENT", callback);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }
        // Cancelling needs the bound cache service. Without it the action is ignored.
        case 13:
            if (playlist != null && audioCacheService != null)
            {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null)
                {
                    audioCacheService.cancelDownload(selectedItem.uri);
                }
            }
            break;
        // Plain download with AUTOPLAY false. Its conditions on the item match the
        // download-and-play group.
        case 12:
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(selectedItem.uri);
                    }
                    else
                    {
                        Intent intent = new Intent("com.ixlevan.banjarmasinradios.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixlevan.banjarmasinradios.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.ixlevan.banjarmasinradios.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        // Deletes the cached copy through the bound service or, when not bound, through a DELETE
        // intent to AudioCacheService.
        case 19:
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCache(selectedItem.uri);
                    }
                    else
                    {
                        Intent intent = new Intent("com.ixlevan.banjarmasinradios.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixlevan.banjarmasinradios.extra.FROM_URI", selectedItem.uri);
                        startService(intent);
                    }
                }
            }
            break;
        // If the row is the track the service is on for this playlist, playback stops first with
        // autoplay off. In every case a bound cache service records size 0 for the item's URI. The
        // list is redrawn when something changed.
        case 18:
            if (audioService != null && playlist != null)
            {
                boolean notifyDataSetChanged = false;
                boolean onCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
                if (onCurrentPlaylist && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null)
                    {
                        audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
                    }
                    notifyDataSetChanged = true;
                }
                else
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
                        notifyDataSetChanged = true;
                    }
                }

                if (notifyDataSetChanged)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            break;
        // Both groups play the pressed row.
        case 14:
        case 15:
            playTrackAt(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        // Pause and stop act only when the row is the current track of the playlist the service
        // holds. For any other row they do nothing.
        case 16:
            if (audioService != null && playlist != null)
            {
                boolean onCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
                if (onCurrentPlaylist && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case 17:
            if (audioService != null && playlist != null)
            {
                boolean onCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
                if (onCurrentPlaylist && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // True is returned for every group listed above, even when a check skipped the action.
        return true;
    }

    private static String getAnalyticsEventName()
    {
        return PLAYER_TYPE.toLowerCase() + "_event";
    }

    private void setRingtoneForItem(int position, int ringtoneType)
    {
        // The checks run in order: storage mounted, playlist present, index valid, not a live
        // stream, and telephony present when the type is a ringtone. Each failure shows its own
        // toast. Otherwise SetRingtoneService gets the item, the playlist folder and the type, and
        // reports back through SetRingtoneReceiver.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String message = getString(
                            R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlevan.banjarmasinradios.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlevan.banjarmasinradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlevan.banjarmasinradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types that setRingtoneForItem receives and throws for
     * anything else.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int typeResId = 0;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            typeResId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeResId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            typeResId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeResId);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final int itemPosition)
    {
        // Each entry stores the row position as its item id, which onContextItemSelected reads
        // back. An invalid position gives an empty menu, and a null item keeps the generic title
        // without the info entry.
        if (playlist != null && playlist.isValidIndex(itemPosition))
        {
            AudioItem item = playlist.getItem(itemPosition);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemPosition, Menu.NONE,
                    R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, so devices without a phone radio never
            // see it.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, itemPosition, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, itemPosition, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, itemPosition, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, itemPosition, Menu.NONE,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int itemPosition)
    {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (itemPosition >= 0)
        {
            playTrackAt(itemPosition);
            String eventName = getAnalyticsEventName();
            String title = getActivityTitleForAnalytics();
        }
    }

    /**
     * Preferences file shared by name, holding PLAYLIST_MODE and REPEAT_MODE. The list state goes
     * to getPreferences, a separate file private to this activity.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.ixlevan.banjarmasinradios.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // A saved name wins. It was written with mode.name() in setPlaylistMode, so valueOf turns
        // it back into the same constant. Without one, the mode comes from the playlist, then the
        // service, and otherwise is SEQUENTIAL.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null)
        {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void setTrackTitle(String title)
    {
        // The text is stored even when no title view exists, so onSaveInstanceState and the
        // Stopped handling still see the latest value.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        // The mode goes to both this playlist and the service's, which may be the same object, so
        // a running shuffle changes at once.
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) audioServicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getPlaylistMode call, for example from
                // a loaded playlist, already reads the new value.
                editor.commit();
            }
        }

        // The menu passes null and the indicator buttons pass a message, so only taps on an
        // indicator show a toast.
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        // The service receives the mode through its own method, and this playlist has its field
        // set directly.
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener, which tells them apart by the button code. Back or a
        // touch outside the dialog calls cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // A service playing some other playlist counts as not playing here, so this list shows the
        // play button.
        if (isPlaying && !isPlayingCurrentPlaylist()) isPlaying = false;

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            // Exactly one of play and pause is visible when both buttons exist.
            if (isPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True whenever the service holds the same playlist, whether it is playing, paused or
        // stopped.
        return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
    }

    private void applyToolbarTheme(int activeColor)
    {
        // With -1 the icon color comes from the toolbar theme. If that theme attribute is missing,
        // iconColor keeps its previous value, which starts as the field default.
        if (activeColor == -1)
        {
            int themeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                TypedArray ta = ThemeAttrs.obtainAttributes(this, themeId);
                activeColor = ThemeAttrs.getIconColor(ta);
                iconColor = activeColor;
            }
        }
        else
        {
            iconColor = activeColor;
        }

        // activeIconColor is the theme's secondary color, with iconColor as the default. Only
        // iconColor is applied to the views below.
        activeIconColor = iconColor;
        int themeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            TypedArray ta = ThemeAttrs.obtainAttributes(this, themeId);
            activeIconColor = ThemeAttrs.getSecondaryColor(ta, iconColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(iconColor);
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(iconColor);
        }
        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null)
        {
            stopImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the playlist manager to read the saved station list if it is no older than
     * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.ixlevan.banjarmasinradios.Radio175425.PlaylistManager.action.LOAD", null,
            this, Radio175425_PlaylistManager.class);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILENAME", STATION_LIST_FILENAME);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.ixlevan.banjarmasinradios.Radio175425.PlaylistManager.action.SAVE", null,
            this, Radio175425_PlaylistManager.class);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILENAME", STATION_LIST_FILENAME);
        // The intent carries only the file name, so the playlist object goes to the manager
        // through its static setLoadedPlaylist before the service starts.
        Radio175425_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the manager a playlist with the name and modes set but no tracks, then the four
     * resource array ids to fill it. It asks for a save afterwards and shows progress until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ixlevan.banjarmasinradios.Radio175425.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio175425_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.name = DEFAULT_PLAYLIST_NAME;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio175425_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio175425_track_files);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio175425_track_titles);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio175425_track_descriptions);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio175425_track_types);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILENAME", STATION_LIST_FILENAME);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void refreshPlaylistAdapter()
    {
        // Called from onCreate, where the list may not exist yet, and from the receivers.
        if (recyclerView == null) return;

        // The first call creates the adapter with the row layout. Later calls only swap the
        // playlist, so the list keeps its adapter.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio175425));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScrollPosition();

        // Autoplay needs both the playlist and the service. For example, with autoPlayTrack 2 and
        // a stopped service, track 2 starts and autoPlayTrack goes back to -1. If the service is
        // paused on this same playlist, or playing, nothing starts, but the request is still used
        // up.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistsAreEqual = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreEqual))
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending autoplay the method ends here and playback is left alone.
                if (!autoPlayPending)
                {
                    return;
                }

                boolean playlistsAreEqual = playlist.isSame(audioService.getPlaylist());

                // The default autoplay starts the first row under the same condition: the service
                // is stopped, or paused on a different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreEqual))
                {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private void restoreListScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // The default 0 opens a list with no saved position at the top.
            int listIndex = prefs.getInt(STATE_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, for example in a very short window, and is stored
            // as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(STATE_LIST_INDEX, listIndex);
                    if (playlist != null)
                    {
                        // The playlist's player state and current index are saved next to the
                        // scroll position.
                        editor.putString(STATE_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private static boolean isExternalStorageMounted()
    {
        // Storage counts as available only in the MEDIA_MOUNTED state, so read-only media also
        // fails the check.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. Only an explicit PHONE_TYPE_NONE
        // reports a device without a phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings()
    {
        // Before Android M no runtime write-settings permission exists, so the answer is always
        // true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void showRefreshAction()
    {
        // With the menu item present the spinner expands at once. Otherwise the request is kept in
        // startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        // The pending flag is cleared even without a menu item, so a later menu creation does not
        // show a spinner that is no longer wanted.
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    private void updatePlaybackUi()
    {
        // Does nothing unless the service holds this playlist, so another activity's playback is
        // not shown here.
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            if (audioService.isActive())
            {
                // The title is copied only when the cached view is null. onStop and playTrackAt
                // clear the cache to force this refresh, while broadcasts keep the title current
                // in between.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormat.format(position) : "0:00");

                // Starts the one-second progress loop only while playing and only when the time
                // view exists.
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track where it matches.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // When the service's list differs from the new one but is the same playlist, the
                // new list takes over the service's position. The service's own index is used if
                // it still points at the service's current item. Otherwise the item is searched in
                // the new list, first as an item and then by URI, and a valid result becomes the
                // current index.
                if (!audioServicePlaylist.matches(playlist))
                {
                    // A service on a different playlist keeps it, and this method returns without
                    // handing over the new one.
                    if (!audioServicePlaylist.isSame(newPlaylist)) return;

                    int currentTrack = audioServicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 ||
                        !AudioItem.isSameItem(
                            audioServicePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        currentTrack = currentItem != null ?
                            newPlaylist.indexOf(currentItem) : -1;
                        if (currentTrack == -1 && currentItem != null)
                            currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                    }
                    if (newPlaylist.isValidIndex(currentTrack))
                        newPlaylist.setCurrentIndex(currentTrack);
                }

                // The new playlist takes the service's playback state before replacing the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder)
        {
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            // serviceRef is read once. Its result may be null, and the later checks on
            // audioService cover that case.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A connection that finds this playlist paused starts the time blinking straight away.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkRunner != null) blinkRunner.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds this playlist, the activity adopts the service's
                // instance so both share the current index and state. If the service has no
                // tracks, it takes this playlist. A different non-empty playlist in the service is
                // left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSame(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Autoplay runs here when the playlist was ready before the service connected. The
                // same rule applies as in refreshPlaylistAdapter: playback starts only if the
                // service is stopped, or paused on another playlist.
                boolean startPlayback = audioService.isStopped() || (audioService.isPaused() && !playlist.isSame(audioService.getPlaylist()));
                // The one-shot autoplay flags are cleared whether or not playback started, so a
                // later reconnect does not start a track again.
                if (autoPlayTrack >= 0)
                {
                    if (startPlayback)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (startPlayback)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder)
        {
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            // Sets the cache service's current file and starts merging the data in CACHE_FILENAME.
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.startMergeAndDelete(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;

            // cacheState is cleared with the connection, while audioCacheService keeps its last
            // reference.
            cacheState = null;
        }
    };

    /**
     * Each run flips the time view between visible and invisible, which makes the elapsed time
     * blink while paused. The Paused state starts it, and the other states stop it and show the
     * view again.
     */
    private BlinkTask blinkRunner = new BlinkTask(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    // Brings the cache states of the playlist's items in line with the files on disk and the player's state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it.
         */
        Radio175425 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // When isCacheAllowed returns false, every cached flag is cleared and every
                // DOWNLOADED entry is reset to NONE, whatever is on disk.
                boolean filesAreLocked = ConnectivityChecker.isCacheAllowed();
                boolean isCachingAutomatic = ConnectivityChecker.isDownloadAllowed();

                boolean playingCurrentPlaylist;
                if (activity.audioService != null)
                {
                    playingCurrentPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // A service on another playlist gives an empty item, so no row counts as
                    // current and every PLAYING or STREAMING entry is reset.
                    AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++)
                    {
                        // Cancellation is checked once per track, so a cancelled task finishes the
                        // track in progress and then leaves the loop.
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A cached entry keeps its flag only if its file name is set and
                                // the file exists. For example, a deleted file clears the flag and
                                // marks the list as changed.
                                if (cacheItem.cached)
                                {
                                    if (!filesAreLocked ||
                                        !(activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = filesAreLocked &&
                                        (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are downloaded here only when automatic downloads
                                // are allowed and the item is downloadable and not a live stream.
                                if (isCachingAutomatic && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!playingCurrentPlaylist || !isCurrentItem))
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row gets the service's live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change while stopped.
                            if (playingCurrentPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the file checks run and no play states are
                    // touched.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++)
                    {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (filesAreLocked &&
                                        (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))
                                        continue;
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = filesAreLocked &&
                                        (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // The result tells onPostExecute whether the list needs redrawing.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // Runs on the main thread and redraws only when the task was not cancelled and some
            // entry changed.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    @SuppressWarnings("unused")
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Both SetRingtoneService results are recognized but cause no visible reaction here.
            if ("com.ixlevan.banjarmasinradios.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.ixlevan.banjarmasinradios.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    @SuppressWarnings("unused")
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this playlist, so another
            // activity's playback cannot change these controls.
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.ixlevan.banjarmasinradios.broadcast.STATE_CHANGED".equals(action))
            {
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(
                    intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.STATE"));
                // STATE_CHANGED must carry a state name, because PlaybackState.valueOf has no
                // default.
                int playerType = intent.getIntExtra("com.ixlevan.banjarmasinradios.extra.PLAYER_TYPE", 0);
                switch (newState)
                {
                // Stopped resets the seek bar and time, shows play and stops the blinking. A real
                // title is cleared, for example "Morning Show" becomes "", while the no_track
                // placeholder is left.
                case Stopped:
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkRunner != null && currentTimeView != null)
                    {
                        blinkRunner.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;
                // Preparing shows the pause button before audio starts, so the user can cancel the
                // start.
                case Preparing:
                    if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    if (blinkRunner != null && currentTimeView != null)
                    {
                        blinkRunner.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    // updatePlaybackUi restarts the one-second progress loop, which ends by itself
                    // at the next pause or stop.
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    if (blinkRunner != null && currentTimeView != null)
                    {
                        blinkRunner.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    // Paused starts the blinking, and the next state change stops it.
                    updatePlayPauseButtons(false);
                    if (blinkRunner != null) blinkRunner.start();
                    break;
                }
                // Every state change redraws the list, so the row markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.ixlevan.banjarmasinradios.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.ixlevan.banjarmasinradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.ixlevan.banjarmasinradios.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.ixlevan.banjarmasinradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A text that arrives while the
                // service is stopped and the title is not the placeholder becomes "", so a late
                // update does not bring back a title that Stopped has already cleared.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.ixlevan.banjarmasinradios.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.ixlevan.banjarmasinradios.broadcast.ERROR".equals(action))
            {
                // An error message replaces the track title. A broadcast without a message leaves
                // the title unchanged.
                String message = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitle(message);
            }
        }
    }

    @SuppressWarnings("unused")
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    @SuppressWarnings("unused")
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ixlevan.banjarmasinradios.Radio175425.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or holds the old one. The new list is then handed over after
                // syncServicePlaylist.
                boolean playingCurrentPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

                // A loaded playlist always starts with repeat OFF and with the shuffle mode from
                // the saved preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio175425_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The order matters: the service's position is synced first, then
                    // refreshPlaylistAdapter may autoplay, and then the loaded list is handed back
                    // to the manager to be saved.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();

                    if (playingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Restarts the blinking when the adopted playlist is the one the service has
                    // paused.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkRunner != null) blinkRunner.start();
                    }
                }
            }
            else if ("com.ixlevan.banjarmasinradios.Radio175425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list, so the playlist is rebuilt from resources and the progress
                // spinner appears.
                expandPlaylist();
            }
            else if ("com.ixlevan.banjarmasinradios.Radio175425.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED except the save, because expandPlaylist already
                // asked the manager to save after expanding.
                boolean playingCurrentPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio175425_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    if (playingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when no playlist came back, so a failed expand does
                // not leave it spinning.
                hideRefreshAction();
            }
            else if ("com.ixlevan.banjarmasinradios.Radio175425.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.ixlevan.banjarmasinradios.Radio175425.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusMessage = intent.getStringExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.STATUS");
                if (statusMessage != null)
                {
                    // Only an ERROR_EXPANDING status hides the spinner. Other statuses reach this
                    // switch and change nothing.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusMessage);
                    switch (playlistStatus)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    }
                }
            }
        }
    }

    private void playTrackAt(int trackIndex)
    {
        // The index moves even if nothing is played afterwards, for example when there is no
        // adapter or no service yet.
        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter is used to check that the index has an item. An index out of the adapter's
        // range plays nothing.
        AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (selectedItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.banjarmasinradios.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi copy the new now-playing text.
            trackTitleView = null;

            // When not bound yet, the same play intent is used to bind, and the UI is refreshed
            // once onServiceConnected arrives.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private void showToast(String message)
    {
        // Null or empty messages are dropped and the last toast stays as it was.
        if (message != null && message.length() > 0)
        {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean isNewHtml(String uri)
    {
        // False for a null URI and for the URI stored in lastBadHtml, so onPrepareDialog shows the
        // dialog without stream details instead of fetching from that URI again.
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId)
        {
        case AUDIO_DIALOG_TRACK_INFO:
            refreshTrackInfoViews();
            break;
        case AUDIO_DIALOG_GETTING_TRACK_INFO:
            final AudioItem itemToLoad = pendingTrackInfoItem;
            if (itemToLoad != null)
            {
                // Live streams query the stream URI through StreamInfoTask. Other items are read
                // from an asset file descriptor or from the cache by URI.
                if (itemToLoad.type.isLiveStream())
                {
                    if (isNewHtml(itemToLoad.uri))
                    {
                        pendingTrackInfoItem = itemToLoad;
                        RadioLoadCallback callback = new RadioLoadCallback(this, itemToLoad);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(itemToLoad.uri);
                    }
                    else
                    {
                        showTrackInfoDialog(itemToLoad, ResolvedItem.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = itemToLoad;
                    RadioInfoListener callback = new RadioInfoListener(this, itemToLoad);
                    if (itemToLoad.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try
                        {
                            String filePath = itemToLoad.uri;
                            // An item in a playlist folder is opened below it. For example, folder
                            // "radios" and URI "a.mp3" give "radios/a.mp3".
                            if (playlist.folder != null && !"".equals(playlist.folder))
                                filePath = playlist.folder + "/" + filePath;
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            task.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the request is dropped and a fallback
                            // task is posted instead, so the progress dialog still ends.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new RadioInfoFallbackTask(this, itemToLoad));
                            }
                        }
                    }
                    else
                    {
                        CacheInfoTask task = new CacheInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(itemToLoad.uri);
                    }
                }
            }
            else if (uiHandler != null)
            {
                uiHandler.post(new RadioInfoErrorTask(this));
            }
            break;
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run where
     * they may touch views.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Dialog ids for the info dialog and the progress dialog. SETTINGS_PERMISSION_REQUEST is the
     * activity result code for the write-settings screen, checked in onActivityResult.
     */
    private static final int AUDIO_DIALOG_TRACK_INFO = 2;
    private static final int AUDIO_DIALOG_GETTING_TRACK_INFO = 3;
    private static final int SETTINGS_PERMISSION_REQUEST = 50;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are created once per id and reused until removeDialog. That is why the
        // progress dialog is removed after each fetch.
        Dialog dialog;

        switch (id)
        {
        case AUDIO_DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    // Both OK and cancel clear showingTrackInfo, so a later rotation does not show
                    // the dialog again.
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        case AUDIO_DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling the progress dialog stops the fetch and removes the dialog, so
                    // the next request starts with a new one.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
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

    void showTrackInfoDialog(final AudioItem item, final ResolvedItem trackInfo)
    {
        // The request state is cleared at once, and the dialog work runs later on uiHandler's
        // thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
                    // Without resolved details only the item's title is shown and the stream
                    // status section stays empty.
                    if (trackInfo == null || trackInfo == ResolvedItem.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String newLine = System.getProperty("line.separator");
                        // With a description the title becomes the item title, two line separators
                        // and the description. For example, "Jazz FM" with "Live jazz" gives "Jazz
                        // FM", an empty line and "Live jazz".
                        trackInfoTitle = trackInfo.getDescription().length() > 0 ?
                            item.title + newLine + newLine + trackInfo.getDescription() :
                            item.title;
                        // The status text is five lines: online or offline, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each from its
                        // string resource.
                        trackInfoShoutcast = getString(
                            trackInfo.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + newLine +
                            getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    // Artist, album and year are always left empty for radio items, so
                    // refreshTrackInfoViews hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top, unlike a restored one, which keeps the saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(AUDIO_DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    void cancelTrackInfoRequest()
    {
        // Drops the request without touching the dialog.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void updateTrackInfoViews()
    {
        // Resets only the stored scroll offset, so the next refresh starts at the top.
        trackInfoScrollY = 0;
    }

    void refreshTrackInfoViews()
    {
        // Each section is shown only when its string is non-empty, with its heading and line. The
        // title alone always shows, with a no title text when empty.
        if (showingTrackInfo && trackInfoView != null)
        {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                    getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                if (albumText != null) albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                if (yearText != null) yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The scroll is restored in a posted runnable so that it runs after the new
                    // text has been laid out. It happens only when the description section is
                    // shown.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
        }
    }
}
