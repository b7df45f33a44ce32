/*
 * Drives a radio playlist screen: it lists the tracks or stations, plays, pauses, stops and steps
 * through them by way of a bound audio service, and keeps the title, elapsed time, seek bar and
 * play/pause buttons in step with that service's local broadcasts. The playlist is built straight
 * from array resources or, when those resources are expandable, comes from a playlist manager
 * service that loads a saved JSON file or expands the resources and replies by local broadcast. A
 * background task reconciles a cache service's per-item states with files on disk and with what
 * the player is doing. onStart binds the audio service and registers the receivers; onStop saves,
 * cancels, unbinds and unregisters. The playlist, service references and view fields are therefore
 * shared state between these callbacks. Context menu entries open track info dialogs, share text,
 * run cache actions and set a track as a phone sound after a write-settings and storage permission
 * flow.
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
import android.content.res.Resources;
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
 * Implements the button click listener and the adapter's item click and context menu callbacks
 * itself, so refreshList can pass this one object to the adapter for every role and all playback
 * commands end up in the methods of this class.
 */
public class Radio175427 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.OnItemClickListener,
    PlaylistAdapter.OnContextMenuListener
{
    private static boolean debugEnabled = true;

    /**
     * Static, so every instance shares one checker; isParentReachable is the only place that asks
     * it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Broadcast receiver for audio service intents
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Drops every broadcast unless the service's playlist passes isSame against this screen's
         * list, so playback started from another screen never changes this title, time or buttons.
         * STATE_CHANGED maps the state name to a PlaybackState and updates controls, blinker and
         * seek bar; POSITION_CHANGED moves the seek bar and time text; NOW_PLAYING_TEXT_CHANGED
         * sets the title; ERROR shows its message as the title. TRACK_CHANGED is received but
         * changes nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // If current track is in this playlist, update screen...
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.ixlevan.banjarmasinradios.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlevan.banjarmasinradios.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is missing, so every sender must include a
                // valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    case Playing:
                        // Playing stops the blinker and forces the time visible, because stopping
                        // the blinker mid-cycle can leave the view INVISIBLE.
                        updateNowPlaying();
                        updateControls(true);
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // While paused the blinker makes the elapsed time flash until another
                        // state arrives and stops it.
                        updateControls(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    case Stopped:
                        // onStop clears the seek bar field, so it is looked up again before being
                        // reset to the start.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updateControls(false);
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it shows something other than the
                        // no-track text; a title already reading no-track is kept as it is.
                        if (Radio175427.this.statusText != null && !Radio175427.this.statusText.equals(getString(R.string.no_track)))
                        	setTrackTitle("");
                        break;
                    case Preparing:
                        // Preparing shows the service's now-playing text at once, shows the pause
                        // button, and resets seek bar and time to the start for the item being
                        // prepared.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updateControls(true);
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Each state change repaints every row so the adapter can mark the current item
                // and its state again.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.ixlevan.banjarmasinradios.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra is in milliseconds and feeds both seek bar progress and
                    // TimeFormat; a missing extra reads as 0.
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
                // A missing or empty text falls back to the no-track string. A non-empty text is
                // still blanked while the service is stopped and the current title differs from
                // the no-track text, which keeps this path consistent with the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && Radio175427.this.statusText != null && !Radio175427.this.statusText.equals(getString(R.string.no_track)))
                	nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            }
            else if ("com.ixlevan.banjarmasinradios.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to update when the track changes
            }
            else if ("com.ixlevan.banjarmasinradios.broadcast.ERROR".equals(action))
            {
                // A broadcast without a message leaves the current title unchanged.
                String errorMessage = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart so the ringtone service's result broadcasts reach this screen
         * while it is visible; both known actions are consumed with no change on screen, and any
         * other action is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ixlevan.banjarmasinradios.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to update once the sound is set
            }
            else if ("com.ixlevan.banjarmasinradios.SetRingtoneService.ERROR".equals(action))
            {
                // Errors are not shown
            }
        }
    }

    // Checks to see if playlist has been saved/loaded/expanded
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playlist manager's replies. LOADED and EXPANDED swap in the manager's
         * current playlist, keep the saved repeat and shuffle modes, carry the service's position
         * over and repaint; NOT_LOADED falls back to rebuilding the list from the resources; SAVED
         * needs nothing; ERROR only stops the refresh spinner when expansion failed.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlevan.banjarmasinradios.Radio175427.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before playlist is replaced: the service counts as using this
                // screen's list when it has none yet or its list passes isSame against the old
                // one. Evaluated after the swap it would compare against the new object instead.
                boolean current = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio175427_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // The modes are taken before the swap and written onto the loaded playlist, so
                    // the modes stored in the file are overridden with the saved ones the getters
                    // return. restoreStateFromService then also gives the
                    // playlist to the bound service, unless the service holds a different
                    // playlist.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Restore state from service
                    restoreStateFromService(playlist);

                    // refreshList hands the new list to the adapter and may start pending
                    // autoplay; savePlaylist then gives the same list, with the overridden modes,
                    // back to the manager to write to the playlist file.
                    refreshList();
                    savePlaylist();

                    if (current)
                    {
                        // Have service use loaded playlist if it was previously using this playlist
                        audioService.setPlaylist(playlist);
                        // 3 is the streaming player type; every intent and every assignment to
                        // playerType in this screen uses this same value.
                        audioService.playerType = PLAYER_TYPE_STREAMING_AUDIO;
                    }

                    // Re-reads title, position and buttons for the new list and restarts the
                    // blinker when the service is paused on it, the same steps onServiceConnected
                    // takes after binding.
                    updateNowPlaying();

                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.ixlevan.banjarmasinradios.Radio175427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Rebuild the list from the resources
                expandPlaylist();
            }
            else if ("com.ixlevan.banjarmasinradios.Radio175427.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap as PLAYLIST_LOADED, but savePlaylist and updateNowPlaying are not
                // called here, since the expand request already carried SAVE_AFTER_EXPANDING. The
                // spinner started by expandPlaylist is stopped even when the manager returned no
                // playlist.
                boolean current = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio175427_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Restore state from service
                    restoreStateFromService(playlist);

                    refreshList();

                    if (current)
                    {
                        // Have service use loaded playlist if it was previously using this playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAMING_AUDIO;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.ixlevan.banjarmasinradios.Radio175427.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to update once the playlist is saved
            }
            else if ("com.ixlevan.banjarmasinradios.Radio175427.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // A reply without a status extra is ignored. PlaylistStatus.valueOf throws on a
                // name that is not a constant.
                String statusString = intent.getStringExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus plStatus = PlaylistStatus.valueOf(statusString);
                    switch (plStatus)
                    {
                        // Only an expansion error stops the spinner; any other error status leaves
                        // the screen as it is.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Brings the cache service's item states in line with the playlist and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Runs off the main thread and returns whether any cache entry changed; onPostExecute
         * turns true into one list repaint. With no playlist or no cache service it returns false
         * at once. With the player service held, items are also checked against the player's
         * current item and state; without it only the cached flag and the DOWNLOADED state are
         * reconciled with files on disk.
         */
        @Override
        protected Object doInBackground(Object[] ignore)
        {
            boolean refresh = false;

            if (playlist == null || audioCacheService == null)
                return Boolean.valueOf(refresh);

            // Both connectivity answers are read once, so every item in one pass is judged by the
            // same settings.
            boolean cacheEnabled = ConnectivityChecker.isCacheAllowed();
            boolean downloadAllowed = ConnectivityChecker.isDownloadAllowed();
            if (audioService != null)
            {
                // When this list is not the player's, currentTrack is AudioItem.empty(); every
                // step below that acts on the current track also requires current, so none of them
                // run in that case.
                boolean current = playlist.isSame(audioService.getPlaylist());
                AudioItem currentTrack;
                if (current)
                    currentTrack = audioService.getCurrentItem();
                else
                    currentTrack = AudioItem.empty();
                int trackCount = playlist.size();
                for (int ix = 0; ix < trackCount; ix++)
                {
                    // Checked for each item so that cancel(true) from onStop ends the pass early;
                    // the partial result still goes back, and onPostExecute checks isCancelled as
                    // well.
                    if (isCancelled())
                        break;

                    AudioItem item = playlist.getItem(ix);
                    if (item != null)
                    {
                        String uri = item.uri;
                        boolean isCurrent = item.matches(currentTrack);
                        if (audioCacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            // A cached flag survives only while caching is allowed and the file
                            // exists. Example: with caching switched off in the connectivity
                            // settings, every flagged item is unflagged on the next pass even
                            // though its file is still on disk.
                            if (cacheItem.cached)
                            {
                                if (!(cacheEnabled && cachedFileExists(cacheItem.fileName)))
                                {
                                    audioCacheService.setItemFlag(uri, false);
                                    refresh = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && cachedFileExists(cacheItem.fileName))
                                    audioCacheService.setItemFlag(uri, true);
                                else
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                refresh = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // While downloads are allowed, queued items that are downloadable and
                            // not live are queued again with the service.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    audioCacheService.download(item.uri);
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                            {
                                // A PLAYING or STREAMING mark on any item the player is not on
                                // right now is downgraded to STOPPED, so at most the player's own
                                // item keeps a playing state after the pass.
                                if (!current || !isCurrent)
                                {
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }
                        }

                        // The player's current item in this list gets STREAMING or PLAYING while
                        // it plays and PAUSED while paused. This runs whether or not the cache
                        // service already knew the uri.
                        if (current && isCurrent)
                        {
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                else
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                refresh = true;
                            }
                            else if (audioService.isPaused())
                            {
                                audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                refresh = true;
                            }
                        }
                    }
                }
            }
            else
            {
                int trackCount = playlist.size();
                for (int ix = 0; ix < trackCount; ix++)
                {
                    if (isCancelled())
                        break;

                    AudioItem item = playlist.getItem(ix);
                    if (item != null)
                    {
                        String uri = item.uri;
                        if (audioCacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached)
                            {
                                // The continue skips items whose cache is still valid; all other
                                // flagged items lose the flag.
                                if (cacheEnabled && cachedFileExists(cacheItem.fileName))
                                    continue;
                                audioCacheService.setItemFlag(uri, false);
                                refresh = true;
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && cachedFileExists(cacheItem.fileName))
                                    audioCacheService.setItemFlag(uri, true);
                                else
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                refresh = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(refresh);
        }

        @Override
        protected void onPostExecute(Object o)
        {
            // The cast relies on doInBackground always returning a Boolean, which each of its
            // return paths does.
            Boolean refreshResult = (Boolean) o;
            boolean refresh = refreshResult.booleanValue();
            // A cancelled pass or one that changed nothing causes no repaint.
            if (!isCancelled() && refresh)
            {
                if (recycler != null)
                {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * The list shown by the adapter and handed to the service. It is null until built from
     * resources or received from the manager, and in onServiceConnected it is replaced by the
     * service's own instance when the two pass isSame.
     */
    private Playlist playlist;

    // General:
    int stationId = -1;

    // Playlist management:
    private static final String PLAYLIST_FILENAME = "Radio175427_playlist.json";
    /**
     * These keys live in the activity's own preference file (list index, player state, current
     * track) or in the shared file from getPrefs (the shuffle and repeat keys).
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    // Instance state:
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Keys for onSaveInstanceState and onCreate; GETTING_TRACK_INFO holds the pending track as a
     * parcelable while its info lookup is running.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_REFRESH = "NeedRefreshAction";
    private static final String KEY_EXPANDABLE = "PlaylistIsExpandable";

    // Players:
    private static final String PARAM_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String PARAM_FROM_NOTIFICATION = "fromNotification";
    /**
     * Player type sent with every start and play intent and assigned to audioService.playerType
     * throughout this screen.
     */
    private static final int PLAYER_TYPE_STREAMING_AUDIO = 3;

    // Playlist
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recycler;
    private String statusText;

    /**
     * Set when the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found, and instance state carries it across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the refresh menu entry should stay; onCreate derives it from whether the resources
     * are expandable.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean autoPlayOnStart;
    private boolean retaining;
    /**
     * -1 means no request. An intent extra can ask for one index to be played once both the
     * service and the playlist are ready; whichever of onServiceConnected and refreshList gets
     * there first consumes it.
     */
    private int autoPlayTrackIndex = -1;
    private int displayRotation = -1;
    private MenuItem refreshMenuItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * The last stream uri whose lookup failed; isNewHtml compares against it to skip repeated
     * lookups, and it is kept across recreation.
     */
    volatile String lastBadHtml;
    /**
     * pendingTrack and pendingTask describe an info lookup in flight; both are cleared when the
     * lookup finishes, is cancelled or cannot start.
     */
    AudioItem pendingTrack;
    InfoTask pendingTask;
    private View trackInfoView;

    // List management
    private static final int SET_RINGTONE_TYPE = 1;
    private static final int SET_NOTIFICATION_SOUND_TYPE = 2;
    private static final int SET_ALARM_SOUND_TYPE = 4;

    // Permissions management
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Both hold -1 when nothing is pending and are always reset together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // Audio player service and player state:
    private AudioService audioService;
    /**
     * serviceBound is set on connect; bindRequested covers the gap between bindService and the
     * connection, so onStart does not bind twice and onStop still unbinds a binding that has not
     * connected yet.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private AudioServiceReceiver audioReceiver;
    private PlayerMode streamType = PlayerMode.STREAM;

    // Audio cache service
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheApi pendingLoader;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private static final int ALLOW_RINGTONE_DEFAULT = 0;
    private static final int ALLOW_NOTIFICATION_SOUND_DEFAULT = 0;
    private static final int ALLOW_ALARM_SOUND_DEFAULT = 0;
    private static final int ALLOW_SHARE_DEFAULT = 0;
    private boolean allowRingtone = ALLOW_RINGTONE_DEFAULT != 0;
    private boolean allowNotificationSound = ALLOW_NOTIFICATION_SOUND_DEFAULT != 0;
    private boolean allowAlarmSound = ALLOW_ALARM_SOUND_DEFAULT != 0;
    private boolean allowShare = ALLOW_SHARE_DEFAULT == 0;
    private boolean showShareAction = true;
    private int toolbarColor;
    /**
     * ARGB color literal, a mostly opaque white, used as the tint until applyTheme reads a theme
     * color.
     */
    private int accentColor = 0xdfffffff;
    private int themedAccentColor = 0xdfffffff;
    private Toast toast = null;
    private TextView timeCurrentView;
    /**
     * Toggled on each blinker tick; a tick that finds it true shows the time view, one that finds
     * it false hides it.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    /**
     * Created with the activity on the main thread, so runnables posted through it run on the main
     * thread.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    private LocalBroadcastManager broadcastManager;

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Takes the service from the binder, refreshes title, time and buttons, then reconciles
        // playlists: a service with no list or an empty one gets this list, a service already
        // holding an equal list lends its instance to this screen and its adapter, and a service
        // on a different list is left alone. Pending autoplay is resolved last.
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;

            updateNowPlaying();

            if (audioService != null && isPlayingCurrentPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // Set up state
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)
                {
                    // Service has not been initialized; set up from scratch
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAMING_AUDIO;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // Playlist already exists; see if it's the same one
                    if (playlist.isSame(serviceList))
                    {
                        // Adopting the service's instance means both sides hold the same object,
                        // so current index and player state changed by either are seen by the
                        // other.
                        playlist = serviceList;
                        audioService.playerType = PLAYER_TYPE_STREAMING_AUDIO;
                        audioService.setAutoPlay(false);

                        // Update UI from service
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }

                // A requested track wins over start-of-activity autoplay. Both are consumed here
                // so refreshList won't start playback again. If playlist was still null at connect
                // time, this block is skipped and refreshList handles autoplay later. As there,
                // playback starts only when the player is stopped, or paused on another playlist.
                boolean startPlayback = audioService.isStopped() || (audioService.isPaused() && !playlist.isSame(audioService.getPlaylist()));
                // Example: the intent asks for track 2 while the service is paused on another
                // playlist, so startPlayback is true, track 2 plays, and both autoplay flags are
                // cleared. Had the service been paused on this list, nothing would play but the
                // flags would still be cleared.
                if (autoPlayTrackIndex >= 0)
                {
                    if (startPlayback)
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (startPlayback)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes; audioService keeps its last value until onDestroy clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            // Points the cache service at its current data file, then calls startMergeAndDelete
            // with this screen's own cache file name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startMergeAndDelete("Radio175427_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The pending loader is dropped together with the binding.
            pendingLoader = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTask blinker = new BlinkTask(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips the view between shown and hidden, so callers that stop the blinker
            // also set the view VISIBLE to avoid leaving it hidden.
            if (timeCurrentView != null)
            {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressRunnable = new Runnable()
    {
        // Polls the service position once a second while playing and updates seek bar and time
        // text. It reposts itself only while isPlaying holds, so pausing or stopping ends the loop
        // after one more tick. A position of -1 means none and is shown as 0:00.
        public void run()
        {
            if (audioService == null)
                return;
            if (seekBar != null)
            {
                int millis = audioService.getPosition();
                if (millis != -1)
                {
                    seekBar.setProgress(millis);
                    String text = TimeFormat.format(millis);
                    setCurrentTimeText(text);
                }
                else
                {
                    seekBar.setProgress(millis);
                    String text = "0:00";
                    setCurrentTimeText(text);
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
            else
            {
                int millis = audioService.getPosition();
                if (millis != -1)
                {
                    String text = TimeFormat.format(millis);
                    setCurrentTimeText(text);
                }
                else
                {
                    String text = "0:00";
                    setCurrentTimeText(text);
                }
                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * The item id carries the track index and the group id the action; id -1 is left to the base
     * class, as is any unknown group. Every handled group returns true, whether or not its flags
     * and checks let the action go ahead.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean success = false;
        int trackNumber = item.getItemId();

        if (trackNumber == -1)
            return super.onContextItemSelected(item);

        int group = item.getGroupId();
        switch (group)
        {
            // Groups 1 to 3 share one path: if system settings can be written (always true before
            // API 23) it goes straight to the storage permission step, otherwise the user is first
            // asked to allow writing settings. Both steps record the request code and track for
            // the later callbacks.
            case 1:
            {
                if (allowRingtone)
                {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_SET_RINGTONE, trackNumber);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackNumber);
                }
            }
            break;
            case 2:
            {
                if (allowNotificationSound)
                {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, trackNumber);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, trackNumber);
                }
            }
            break;
            case 3:
            {
                if (allowAlarmSound)
                {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_SET_ALARM_SOUND, trackNumber);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, trackNumber);
                }
            }
            break;
            case 4:
            {
                // Share text is describeTrack's output, or listening_to with the station name when
                // the track yields no text.
                Intent shareIntent = null;
                if (allowShare)
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(trackNumber);
                        if (track != null)
                        {
                            String msg = describeTrack(track);
                            if (msg.length() == 0)
                            {
                                // Use name of station as message
                                String name = AppUtils.getStationName(this, stationId);
                                msg = getString(R.string.listening_to, name);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
            }
            break;
            // Stores the track and opens the progress dialog; onPrepareDialog then starts the
            // lookup from pendingTrack.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(trackNumber);
                    if (track != null)
                    {
                        pendingTrack = track;
                        showDialog(3);
                    }
                }
            }
            break;
            // Download then play: builds a PLAY intent for this track and list, attaches a load
            // intent for the saved playlist file, wraps both in PendingIntents and hands them to
            // the cache service to fire after the download, directly when bound or through a
            // DOWNLOAD intent when not. Live streams and items that are not downloadable are
            // ignored.
            case 11:
            {
                if (playlist != null)
                {
                    // Find track so we can check cache
                    AudioItem track = playlist.getItem(trackNumber);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        // Fresh request codes keep each PendingIntent distinct, so an earlier one
                        // with the same intent is not matched and reused with stale extras.
                        int requestCode = IdGenerator.next();
                        Playlist tempPlaylist = playlist;
                        String itemName = track.title;
                        Intent playIntent = new Intent("com.ixlevan.banjarmasinradios.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.banjarmasinradios.extra.TRACK_INDEX", trackNumber);
                        playIntent.putExtra("com.ixlevan.banjarmasinradios.extra.PLAYER_TYPE", PLAYER_TYPE_STREAMING_AUDIO);
                        if (tempPlaylist != null)
                            playIntent.putExtra("com.ixlevan.banjarmasinradios.extra.PLAYLIST_ID", tempPlaylist.id);
                        playIntent.putExtra("com.ixlevan.banjarmasinradios.extra.PLAYLIST_MANAGER_PREFIX", Radio175427_PlaylistManager.getPrefix());
                        if (itemName != null && !itemName.isEmpty())
                            playIntent.putExtra("com.ixlevan.banjarmasinradios.extra.TITLE", itemName);
                        Intent loadIntent = Radio175427_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.ixlevan.banjarmasinradios.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            if (audioCacheService != null)
                                audioCacheService.enqueueDownload(track.uri, false, true, pendingIntent);
                            else
                            {
                                Intent downloadIntent = new Intent("com.ixlevan.banjarmasinradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.banjarmasinradios.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.ixlevan.banjarmasinradios.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.banjarmasinradios.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            success = true;
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
            // A plain download without playback, through the bound cache service or a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(trackNumber);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.ixlevan.banjarmasinradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.banjarmasinradios.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.ixlevan.banjarmasinradios.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                            audioCacheService.download(track.uri);
                    }
                }
            }
            break;
            case 13:
            {
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem track = playlist.getItem(trackNumber);
                    if (track != null)
                        audioCacheService.cancelDownload(track.uri);
                }
            }
            break;
            case 14:
            case 15:
            {
                // Both groups play the chosen track and count as success.
                playTrack(trackNumber);
                success = true;
            }
            break;
            case 16:
            {
                if (audioService != null && playlist != null)
                {
                    // Only acts on the track the service is playing from this playlist
                    boolean current = playlist.isSame(audioService.getPlaylist());
                    boolean playingItem = current && playlist.isCurrentIndex(trackNumber);
                    if (playingItem)
                    {
                        audioService.playerType = PLAYER_TYPE_STREAMING_AUDIO;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;
            case 17:
            {
                if (audioService != null && playlist != null)
                {
                    // Only acts on the track the service is playing from this playlist
                    boolean current = playlist.isSame(audioService.getPlaylist());
                    boolean playingItem = current && playlist.isCurrentIndex(trackNumber);
                    if (playingItem)
                    {
                        audioService.playerType = PLAYER_TYPE_STREAMING_AUDIO;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;
            // Stops playback when the entry is the service's current item on this list, then
            // resets the cached size of its uri to 0 through the cache service; another item only
            // gets the reset. The list repaints whenever either change was made.
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean current = playlist.isSame(audioService.getPlaylist());
                    boolean playingItem = current && playlist.isCurrentIndex(trackNumber);
                    boolean changed = false;
                    if (playingItem)
                    {
                        audioService.playerType = PLAYER_TYPE_STREAMING_AUDIO;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemSize(playlist.getItemUri(trackNumber), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemSize(playlist.getItemUri(trackNumber), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
            // Deletes the cached copy of the track, through the bound cache service or a DELETE
            // intent when not bound.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(trackNumber);
                    if (track != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.ixlevan.banjarmasinradios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlevan.banjarmasinradios.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                        else
                            audioCacheService.deleteCache(track.uri);
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }

        if (success)
        {
            sendAnalyticsEvent();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Inflates the options menu, pins the share entry to the toolbar or removes it, and keeps or
     * removes the refresh entry. A spinner requested before the menu existed starts here, now that
     * refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Add Share menu item only if active
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        // Add refresh menu item if refresh is active
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Builds controls and list, restores instance state and reads the autoplay extras, then picks
     * the playlist source. When the manager is idle, expandable resources start a load with a
     * maximum age and fixed resources build the list at once. When the manager is busy, the screen
     * waits for its broadcast and shows the spinner if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio175427_activity_title);

        // Inflate playback controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root view's own id unchanged.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Set up button onClick handlers
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Initialize list and set up state
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip a full layout pass when only item contents change.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Restore state from bundle
        boolean showingInfo = false;
        boolean fromNotification = false;
        // -1 means no station chosen yet; the app default is used, which share text falls back to.
        if (stationId == -1)
            stationId = AppUtils.getDefaultStationId(this);
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            // A pending track in the bundle means an info lookup was cut off by recreation;
            // showingInfo then blocks the refresh below.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrack != null)
                showingInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Restores the last title at once so the bar is not blank before the service
            // reconnects.
            if (statusText != null)
            	setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrackIndex = intent.getIntExtra(PARAM_AUTOPLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(PARAM_FROM_NOTIFICATION, false);
        }
        // Only a fresh start not opened from the notification autoplays the first track;
        // recreation or a notification tap never does.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        if (!Radio175427_PlaylistManager.isLoading(this))
        {
            // An expandable list is loaded by the manager and arrives by broadcast, so playlist
            // stays null here until PLAYLIST_LOADED, or PLAYLIST_EXPANDED after a
            // PLAYLIST_NOT_LOADED reply.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio175427_track_types, R.array.Radio175427_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long tolerance = 24 * 60 * 60 * 1000;               /* 24 hours, in milliseconds */
                // Don't refresh while track info is showing or being fetched
                if (showingTrackInfo || showingInfo)
                    tolerance = 0;

                // loadPlaylist passes the age as MAX_AGE_MILLISECS: 86,400,000 normally, or 0
                // while track info is showing or being fetched.
                loadPlaylist(tolerance);
            }
            else
            {
                // Use resource
                Playlist.Builder expander = new Playlist.Builder(this);
                // The same name that expandPlaylist gives the manager's playlist, with the same
                // modes and owner class.
                expander.name = "Radio175427/radio_playlist_4";
                Playlist.Builder resources = expander.fromResources(this, R.array.Radio175427_track_files, R.array.Radio175427_track_titles, R.array.Radio175427_track_descriptions, R.array.Radio175427_track_types);
                resources.loadMode = Playlist.LoadMode.AUTOMATIC;
                resources.shuffleMode = getPlaylistMode();
                resources.repeatMode = getRepeatMode();
                resources.ownerClassName = getClass().getName();
                playlist = resources.build();

                refreshList();
            }
        }
        else
        {
            // On a fresh start while the manager is busy, expandability is worked out here; after
            // recreation the restored flags are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio175427_track_types, R.array.Radio175427_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio175427_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show initial ad
        LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adViewLayout);

        // Set "starting" rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Set colors
        applyTheme(-1);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The saved mode, else OFF, which loaded and expanded playlists take on.
        String savedMode = getPrefs().getString(PREF_REPEAT_MODE, null);
        // valueOf throws when the stored name is not a RepeatMode constant.
        Playlist.RepeatMode mode = savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
        return mode;
    }

    /**
     * Item ids are the track index and group ids the action onContextItemSelected switches on.
     * Track info (group 6) needs a non-null item, the sound entries depend on their allow flags,
     * and the ringtone entry also needs a phone radio. An invalid index leaves the menu empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem track = playlist.getItem(index);
            if (track != null)
            {
                menu.setHeaderTitle(track.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (allowRingtone && hasTelephony())                                    // ringtone doesn't make sense on non-phones
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (allowNotificationSound)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (allowAlarmSound)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (allowShare)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dialog 2 is the track info view, kept in trackInfoView for refreshTrackInfoViews; OK or
     * cancel clears showingTrackInfo so the dialog is not brought back after recreation. Dialog 3
     * is the lookup progress spinner.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                return dialog;
            }
            case 3:
            {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Only a running lookup is cancelled and the dialog removed so it is
                        // rebuilt fresh next time; with no task the cancel just closes it.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Reloads the ad into the same layout the first load in onCreate used.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancels any running info lookup and drops the service reference before the base class
        // tears down; unbinding already happened in onStop.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles menu entries and falls back to the base class when an entry leaves handled false.
     * The shuffle entries never set it, so the base class also sees them; the repeat entries set
     * it only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            case R.id.refresh:
            {
                // Saves the scroll state first, then asks the manager to rebuild the list; the
                // reply comes back as PLAYLIST_EXPANDED or ERROR.
                handled = true;
                savePlaylistState();
                expandPlaylist();
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
            break;
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
            case R.id.share:
            {
                // Prefers what the service is playing: listening_to with the now-playing text,
                // plus the uri for remote items. Next comes this list's current track, then the
                // station name. Example: an active service playing "Song" from a remote item gives
                // the listening text, a space, then the item's uri.
                String msg = "";
                if (audioService != null && audioService.isActive())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, nowPlaying);
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote())
                    {
                        if (msg.length() > 0)
                            msg = msg + " ";
                        msg = msg + item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem track = playlist.getCurrentItem();
                    msg = describeTrack(track);
                }

                if (msg.length() == 0)
                {
                    // Use name of station as message
                    String name = AppUtils.getStationName(this, stationId);
                    msg = getString(R.string.listening_to, name);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                handled = true;
            }
            break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
            {
                // Stop goes to the service whichever playlist it is playing.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll position, player state and current index each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        savePlaylistState();

        retaining = false;
    }

    /**
     * Runs each time dialog 2 or 3 is shown. For 2 it fills the views from the saved fields. For 3
     * it starts the lookup for pendingTrack: live streams use a stream info task unless their uri
     * last failed, assets read a file descriptor from the playlist folder, other tracks ask the
     * cache. Without a pending track a failure runnable is posted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            refreshTrackInfoViews();
        }
        else if (id == 3)
        {
            if (pendingTrack != null)
            {
                final AudioItem track = pendingTrack;               // cache in local variable so we don't get null pointer

                // Radio track
                if (track.type.isLiveStream())
                {
                    // A uri that failed last time is not looked up again; the dialog is filled at
                    // once with an empty result, showing only title and description.
                    if (track != null && isNewHtml(track.uri))
                    {
                        pendingTrack = track;

                        StreamInfoTask.Callback callback = new Radio175427_TrackLookupCallback(this, track);

                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        pendingTask = streamTask;
                        streamTask.execute(track.uri);
                    }
                    else
                    {
                        showTrackInfo(track, ResolvedItem.empty());
                    }
                }
                // Local track
                else
                {
                    pendingTrack = track;

                    // Track info callback
                    InfoCallback loadCallback = new Radio175427_TrackInfoLoadedCallback(this, track);

                    if (track.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(loadCallback);
                        pendingTask = assetTask;

                        // Use a folder if specified
                        try
                        {
                            String audioPath = track.uri;
                            String folder = playlist.folder;
                            // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3"; a null
                            // or empty folder leaves the uri as it is.
                            if (folder != null && !"".equals(folder))
                                audioPath = folder + "/" + audioPath;

                            // openFd throws for assets stored compressed, and any such failure
                            // lands in the catch below.
                            assetTask.execute(getAssets().openFd(audioPath));
                        }
                        catch (IOException ioe)
                        {
                            // When the asset cannot be opened, the info dialog still opens with
                            // the title and description alone.
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null)
                            {
                                handler.post(new Radio175427_ShowTrackInfoRunnable(this, track));
                            }
                        }
                    }
                    else
                    {
                        CacheInfoTask cacheInfoTask = new CacheInfoTask(loadCallback);
                        pendingTask = cacheInfoTask;
                        cacheInfoTask.execute(track.uri);
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    // Posted to the handler, so it runs after onPrepareDialog has returned.
                    handler.post(new Radio175427_ShowInfoFailedRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps each request code back to its sound type and sets the sound only when granted; other
     * codes go to the base class. The pending pair is cleared for every code afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
            {
                // Only the first result is checked, since one permission is requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, SET_RINGTONE_TYPE);
            }
            break;
            case REQUEST_SET_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, SET_NOTIFICATION_SOUND_TYPE);
            }
            break;
            case REQUEST_SET_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, SET_ALARM_SOUND_TYPE);
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Returning from the background re-syncs an expandable list: an EXPANDED status triggers a
        // new expansion, a SAVED one a load with a 24-hour maximum age (86,400,000 ms); any other
        // status leaves the list as it is.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio175427_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores. TRACK_INFO_SCROLL_Y is read from the live scroll view
     * and written only while the info dialog is showing; otherwise onCreate reads its default of
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrack);
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_PROGRESS, startProgressWhenReady);
        outState.putBoolean(KEY_REFRESH, needRefreshAction);
        outState.putBoolean(KEY_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart()
    {
        // Reads the player mode, binds the audio service once, and registers each of the three
        // local receivers only when it is not already registered, so repeated onStart calls
        // without onStop add nothing. updateNowPlaying then refreshes the controls if a service
        // reference is already held.
        super.onStart();

        // Find out whether we're dealing with normal stream, segmented file, or finite file playlist
        streamType = PodcastPreferences.getPlayerMode(this);

        // Bind to audio service
        if (!serviceBound && !bindRequested)
        {
            // Set before binding, so a second onStart arriving before the connection does not bind
            // again.
            bindRequested = true;
            Intent intent = new Intent("com.ixlevan.banjarmasinradios.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.banjarmasinradios.extra.PLAYER_TYPE", PLAYER_TYPE_STREAMING_AUDIO);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Show current details
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlevan.banjarmasinradios.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.banjarmasinradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.banjarmasinradios.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.banjarmasinradios.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.banjarmasinradios.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlevan.banjarmasinradios.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.banjarmasinradios.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlevan.banjarmasinradios.Radio175427.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.banjarmasinradios.Radio175427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.banjarmasinradios.Radio175427.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.banjarmasinradios.Radio175427.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.banjarmasinradios.Radio175427.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updateNowPlaying();
    }

    @Override
    public void onStop()
    {
        // Undoes onStart: saves an expandable list unless the manager is already saving, cancels
        // the cache task, unbinds, unregisters the receivers and forgets the title and seek bar
        // views, which are looked up again on next use.
        super.onStop();

        if (playlistExpandable)
            if (!Radio175427_PlaylistManager.isSaving(this))
                savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from audio service
        if (serviceBound || bindRequested)
        {
            // An established binding and one still connecting are both undone.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Stop receiving updates
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so setTrackTitle, updateNowPlaying and the STATE_CHANGED handler look them up
        // again after restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Class names of screens that can act as this screen's parent, read from a string array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();
        String[] parentClassNames = res.getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * A color of -1 means none, leaving the control bar as it is; otherwise the bar takes the
     * toolbar color. The accent is always passed on, and applyTheme treats -1 as a request to use
     * the theme's icon color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accent)
    {
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyTheme(accent);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio175427_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public void onItemClick(int track)
    {
        // Negative indexes are ignored before playTrack.
        if (track < 0)
            return;

        playTrack(track);
        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    private static String sendAnalyticsEvent()
    {
        // Builds "radio_event" from the lowercased type and returns it.
        String sendString = "Radio".toLowerCase() + "_event";
        return sendString;
    }

    /**
     * Gives the manager a playlist built from name, modes and owner only, plus the four array
     * resource ids, and asks it to expand them and save the result to the playlist file. The reply
     * is PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ixlevan.banjarmasinradios.Radio175427.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio175427_PlaylistManager.class);

        // Describe the playlist that gets built from the resources
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.name = "Radio175427/radio_playlist_4";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Set before startService, so the manager's current playlist is already in place when it
        // handles the intent.
        Radio175427_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio175427_track_files);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio175427_track_titles);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio175427_track_descriptions);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio175427_track_types);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    private void loadPlaylist(long expireTime)
    {
        // Asks the manager to load the saved file, passing expireTime as the maximum age in
        // milliseconds; the reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads
        // to expandPlaylist.
        Intent intent = new Intent("com.ixlevan.banjarmasinradios.Radio175427.PlaylistManager.action.LOAD", null, this, Radio175427_PlaylistManager.class);

        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.MAX_AGE_MILLISECS", expireTime);

        startService(intent);
    }

    // Carries the service's current track and player state over to a newly loaded playlist
    private void restoreStateFromService(Playlist selected)
    {
        // When the service's list does not match the screen's but passes isSame against the new
        // one, the service's current item is located in the new list and made current. A service
        // list that is a different playlist leaves everything untouched. Otherwise the new list
        // takes the player state and is handed to the service.
        if (audioService != null && selected != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.ensureInitialized();
                if (!serviceList.matches(playlist))
                {
                    if (!serviceList.isSame(selected))
                        return;

                    int trackNumber = serviceList.getCurrentIndex();
                    // Example: the service is on index 3 and its item is still there, so 3 is
                    // kept. If the list changed and the item moved to 5, indexOf finds 5; if only
                    // the uri still matches, indexOfUri finds it. When nothing matches, -1 fails
                    // isValidIndex and the current index is left alone.
                    if (trackNumber == -1 || !AudioItem.isSameItem(serviceList.getItem(trackNumber), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackNumber = selected.indexOf(currentItem);
                            if (trackNumber == -1)
                                trackNumber = selected.indexOfUri(currentItem.uri);
                        }
                        else
                            trackNumber = -1;
                    }
                    if (selected.isValidIndex(trackNumber))
                        selected.setCurrentIndex(trackNumber);
                }
                selected.playerState = audioService.getState();
            }

            // Also reached when the service has no list, so a fresh service receives the new one.
            audioService.setPlaylist(selected);
            audioService.playerType = PLAYER_TYPE_STREAMING_AUDIO;
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when both service and playlist exist and isSame holds; it does not check that
        // anything is playing.
        boolean current = false;
        if (audioService != null && playlist != null)
            current = playlist.isSame(audioService.getPlaylist());
        return current;
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        // WRITE_SETTINGS needs a grant from the user from API 23 (M) on; earlier versions treat it
        // as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index and item, not a
     * live stream, and for a ringtone a phone radio. Each failure shows a toast, naming the sound
     * type where the message needs it. On success the item, folder and type go to
     * SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtone(int track, int ringtoneType)
    {
        if (!isExternalStorageMounted())
        {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(track))
                item = playlist.getItem(track);
            if (item != null)
            {
                // Live streams can't be used as sounds
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && ringtoneType == SET_RINGTONE_TYPE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ixlevan.banjarmasinradios.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.ixlevan.banjarmasinradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ixlevan.banjarmasinradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Records the request and asks the user. OK opens the system write-settings screen for this
     * package, and onActivityResult continues from there; cancel, back or any other button clears
     * the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackNumber)
    {
        // Show alert
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackNumber;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int which)
                {
                    switch (which)
                    {
                        case Dialog.BUTTON_NEGATIVE:
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                        break;
                        case Dialog.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ixlevan.banjarmasinradios"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        }
                        break;
                        default:
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one click listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private static boolean isExternalStorageMounted()
    {
        boolean mounted = false;

        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so read-only media are treated as unavailable.
        if (Environment.MEDIA_MOUNTED.equals(state))
            mounted = true;

        return mounted;
    }

    /**
     * If storage permission is already granted, the sound is set right away and the pending pair
     * cleared. If not, WRITE_EXTERNAL_STORAGE is requested with the same code, after an
     * explanation dialog when the platform says one should be shown; the answer comes back through
     * onRequestPermissionsResult.
     */
    private void requestStoragePermission(final int requestCode, final int trackNumber)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackNumber;
        // requestCode doubles as the permission request code.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain first; the permission is requested once the user agrees
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            switch (which)
                            {
                                case Dialog.BUTTON_NEGATIVE:
                                {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                                break;
                                case Dialog.BUTTON_POSITIVE:
                                {
                                    // The stored code is used as the permission request code, so
                                    // onRequestPermissionsResult can map it back to a sound type.
                                    ActivityCompat.requestPermissions(Radio175427.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                }
                                break;
                                default:
                                {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });

            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio175427.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // An unknown request code sets nothing but still clears the pending pair.
            switch (requestCode)
            {
                case REQUEST_SET_RINGTONE:
                {
                    setRingtone(trackNumber, SET_RINGTONE_TYPE);
                }
                break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                {
                    setRingtone(trackNumber, SET_NOTIFICATION_SOUND_TYPE);
                }
                break;
                case REQUEST_SET_ALARM_SOUND:
                {
                    setRingtone(trackNumber, SET_ALARM_SOUND_TYPE);
                }
                break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // This is used for checking WRITE_SETTINGS on API 23+
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            // The settings screen's result code is not used; the grant is read again. Example: the
            // user picks the ringtone entry for a track, allows writing settings and comes back,
            // so the storage step runs for the same code and track.
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony()
    {
        // The device counts as a phone unless the telephony service reports PHONE_TYPE_NONE; a
        // missing service also counts as a phone.
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            hasTelephony = false;
        return hasTelephony;
    }

    /**
     * accentColor tints the icons and texts. With -1 it becomes the toolbar theme's icon color, or
     * keeps its previous value when no toolbar theme is set. themedAccentColor starts from it and
     * takes the theme's secondary color when a theme exists. Play, pause, stop, title and time
     * views all use accentColor.
     */
    private void applyTheme(int accent)
    {
        if (accent == -1)
        {
            // Use the toolbar theme's contrast color if there is one
            int themeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                int foreground = ThemeAttrs.getIconColor(ThemeAttrs.obtainAttributes(this, themeId));
                accentColor = foreground;
            }
        }
        else
            accentColor = accent;

        themedAccentColor = accentColor;

        // Override with toolbar theme if it exists
        int themeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            themedAccentColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.obtainAttributes(this, themeId), accentColor);

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView) findViewById(R.id.pause);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(accentColor);

        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(accentColor);

        img = (ImageView) findViewById(R.id.stop);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    private void savePlaylist()
    {
        // Hands the current playlist to the manager before startService, then asks it to save
        // under the fixed file name; PLAYLIST_SAVED is the reply.
        Intent intent = new Intent("com.ixlevan.banjarmasinradios.Radio175427.PlaylistManager.action.SAVE", null, this, Radio175427_PlaylistManager.class);
        intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio175427_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Track information methods:
    void showTrackInfo(final AudioItem track, final ResolvedItem info)
    {
        pendingTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    // Remove spinner and add new info
                    removeDialog(3);

                    if (info != null && info != ResolvedItem.empty())
                    {
                        String newline = System.getProperty("line.separator");
                        // Example: title "Morning" with result description "Live news" gives
                        // "Morning", two line separators, then "Live news".
                        if (info.getDescription().length() > 0)
                            trackInfoTitle = track.title + newline + newline + info.getDescription();
                        else
                            trackInfoTitle = track.title;
                        // online is an int, and any non-zero value reads as online.
                        String status = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = status + newline +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = track.description;

                    // New info opens at the top; only a restored dialog reopens at its saved
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(track.uri);
                }
            });
        }
    }

    void cancelTrackInfoRequest()
    {
        // Forgets the lookup without cancelling its task.
        pendingTask = null;
        pendingTrack = null;
    }

    void updateTrackInfoViews()
    {
        // Only resets the saved scroll offset to the top; the views themselves are filled by
        // refreshTrackInfoViews.
        trackInfoScrollY = 0;
    }

    /**
     * Fills the info dialog from the saved fields. The title falls back to a no-title string;
     * artist, album, year, status and description each show heading, underline and text only when
     * non-empty, else all three are GONE. Nothing happens unless the dialog is marked as showing
     * and its view exists.
     */
    void refreshTrackInfoViews()
    {
        if (showingTrackInfo && trackInfoView != null)
        {
            TextView textView;
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null)
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View underline = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (underline != null)
                    underline.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (underline != null)
                    underline.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            underline = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (underline != null)
                    underline.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (underline != null)
                    underline.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            underline = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (underline != null)
                    underline.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (underline != null)
                    underline.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            underline = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (underline != null)
                    underline.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (underline != null)
                    underline.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            underline = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (underline != null)
                    underline.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posted so the scroll runs after the new text has been laid out.
                        scrollView.post(new Runnable()
                        {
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
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (underline != null)
                    underline.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewHtml(String url)
    {
        // True for any non-null uri other than the last failed one; null never counts as new.
        boolean newHtml = url != null && !url.equals(lastBadHtml);
        return newHtml;
    }

    private boolean cachedFileExists(String fileName)
    {
        // False when the cache service is missing or the name is null or empty; otherwise asks the
        // service for the full path and checks that the file exists.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Builds the "listening to" text for a track
    private String describeTrack(AudioItem track)
    {
        // Example: title "Song", artist "Ann", no album and year "1999" give "Song (Ann, 1999)"; a
        // remote item then gets a space and its uri appended. A track without a title falls back
        // to its uri, and a null track gives "".
        String description = "";
        if (track != null)
        {
            String title = track.title;
            if (title != null && title.length() > 0)
            {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (hasYear)
                        details = details + year;
                    title = details + ")";
                }
                description = track.isRemote() ? (title.length() > 0 ? title + " " : title) + track.uri : title;
            }
            else
            {
                String uri = track.uri;
                if (uri != null && uri.length() > 0)
                    description = track.uri;
            }
        }
        // Formatted through R.string.listening_to; an empty description stays empty.
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }

    private void updateNowPlaying()
    {
        // Only show status when the current song is in this playlist
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            // An active service shows its position, and the title only when the title view has not
            // been looked up yet; while it plays the once-a-second progress loop starts. An
            // inactive one shows 0:00. The buttons always follow isPlaying.
            if (audioService.isActive())
            {
                // playTrack and onStop null this view, so the title is set again once after them.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int millis = audioService.getPosition();
                String text;
                if (millis != -1)
                    text = TimeFormat.format(millis);
                else
                    text = "0:00";
                setCurrentTimeText(text);
                if (audioService.isPlaying())
                    if (timeCurrentView != null)
                        timeCurrentView.postDelayed(progressRunnable, 1000);
            }
            else
                setCurrentTimeText("0:00");
            updateControls(audioService.isPlaying());
        }
    }

    // Shows the pause button while this playlist is playing, the play button otherwise
    private void updateControls(boolean playing)
    {
        // Even with playing true, the play button stays unless this list is the service's.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTrackTitle(String title)
    {
        // Stored in statusText even when no view exists yet, so onSaveInstanceState keeps it.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Marks the index current, then, when the adapter has that item and a service is held, gives
     * the service this list and sends a PLAY intent with the index. Without a binding it also
     * binds with the same intent; otherwise it refreshes the controls at once.
     */
    private void playTrack(int trackNumber)
    {
        if (playlist != null)
        {
            // The index is set even when playback does not start below.
            playlist.setCurrentIndex(trackNumber);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(trackNumber) : null;
        if (track != null && audioService != null)
        {
            // Play the audio
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_STREAMING_AUDIO;

            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.banjarmasinradios.extra.TRACK_INDEX", trackNumber);
            startService(intent);

            // Nulling the view makes updateNowPlaying set the new track's title.
            trackTitleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateNowPlaying();
        }
    }

    /**
     * Gives the name used in error toasts; any other value throws, so callers pass only the three
     * SET_ constants.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case SET_RINGTONE_TYPE:
                return getString(R.string.ringtone);
            case SET_NOTIFICATION_SOUND_TYPE:
                return getString(R.string.notification_sound);
            case SET_ALARM_SOUND_TYPE:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Creates the adapter on the first call and swaps the list in later, restores the saved
     * scroll, then resolves pending autoplay the same way onServiceConnected does. With no
     * playlist or no service the flags stay set, so a later connection can still act on them.
     */
    private void refreshList()
    {
        PlaylistAdapter adapter;

        if (recycler == null)
            return;

        if (recycler.getAdapter() == null)
        {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio175427);
            recycler.setAdapter(adapter);
        }
        else
        {
            adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll to last list position
        restoreScroll();

        // Start playback if previously requested, and not already started
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean current = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped())
                    playTrack(autoPlayTrackIndex);
                else if (audioService.isPaused())
                {
                    if (!current)
                        playTrack(autoPlayTrackIndex);               // paused on another playlist
                }
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayOnStart)
            {
                boolean current = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped())
                    playTrack(0);
                else if (audioService.isPaused())
                {
                    if (!current)
                        playTrack(0);               // paused on another playlist
                }
            }
            else
                return;

            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // This shared file holds shuffle and repeat, while scroll state lives in the activity's
        // own getPreferences file.
        return getSharedPreferences("com.ixlevan.banjarmasinradios.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // The saved mode, else the list's or the service's, which expandPlaylist and the playlist
        // handlers apply.
        String savedMode = getPrefs().getString(PREF_PLAYLIST_MODE, null);
        // Example: nothing saved, no playlist and a service in SHUFFLE give SHUFFLE; with no
        // service either, SEQUENTIAL. valueOf throws when the stored name is not a constant.
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null)
            mode = playlist != null ? playlist.shuffleMode : audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        return mode;
    }

    private void restoreScroll()
    {
        // Scrolls to the first fully visible row saved by savePlaylistState, or to 0 when nothing
        // was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1), plus the player
     * state name and current index. commit writes synchronously, so the values are stored before
     * the call returns.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null)
                    {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the mode on this list and on the service's list, then keeps it in the shared file so
     * getPlaylistMode returns it from then on. A non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist list = null;
        if (audioService != null)
            list = audioService.getPlaylist();
        if (list != null)
            list.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * One Toast is reused, so quick taps replace its text instead of queueing new toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the service's repeat mode directly and this list's field, then keeps the mode in the
     * shared file for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * With no menu item yet, the request is remembered in startProgressWhenReady, which
     * onCreateOptionsMenu honors and onSaveInstanceState keeps; otherwise the item's action view
     * is expanded at once.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Also clears a deferred request, so a spinner asked for before the menu existed does not
     * start later.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * prev and next go to the service when it plays this list; otherwise they only move the list's
     * current index and repaint. Play hands this list to the service and plays its current index.
     * Shuffle toggles, and repeat cycles ALL_TRACKS to OFF to ONE_TRACK and back to ALL_TRACKS,
     * each step with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.prev:
                {
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAMING_AUDIO;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.ixlevan.banjarmasinradios.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.ixlevan.banjarmasinradios.extra.PLAYER_TYPE", PLAYER_TYPE_STREAMING_AUDIO);
                        startService(intent);

                        sendAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                case R.id.next:
                {
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                case R.id.indicator_shuffle:
                {
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode)
                    {
                        case ALL_TRACKS:
                        {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        }
                        break;
                        case OFF:
                        {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        }
                        break;
                        case ONE_TRACK:
                        {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        // The time view is looked up on first use and kept; the blinker and the progress loop use
        // the same field.
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }
}
