/*
 * Shows one radio station's track list and drives playback through a bound AudioService, keeping
 * the control bar, list rows and menus in step with it. The playlist comes either straight from
 * resource arrays or, when it is expandable, from Radio175426_PlaylistManager, which loads,
 * expands and saves it and answers through local broadcasts handled by PlaylistManagerReceiver.
 * Playback state flows back from the service through AudioServiceReceiver, and this screen shares
 * its playlist object with the service whenever the two count as the same. Track info dialogs,
 * sharing, cache actions and the ringtone permission flow start from menus and keep their progress
 * in fields such as pendingItem and pendingRequestCode. onStart binds the service and registers
 * the receivers and onStop undoes both, so they are live only between those two calls.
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
 * Serves as the click listener for the control bar buttons and as the item-click and context-menu
 * listener that PlaylistAdapter calls with a row position; refreshPlaylistAdapter passes this
 * activity into the adapter's constructor.
 */
public class Radio175426 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity asks the same checker; isParentReachable queries
     * it with the key "material".
     */
    private static AndromoActivity.ParentChecker sharedNotifier = new AndromoActivity.ParentChecker();

    /**
     * Yields "radio_event": "Radio" lowercased is "radio", and "_event" is appended.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * With a non-empty title, the filled-in values among album, artist and year follow it in
     * brackets, in that order. For example, base "T", no album, artist "A" and year "Y" give "T
     * (A, Y)". A shareable URI is appended after a space.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String trackName = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                trackName = audioItem.title;
                // Brackets are added only when at least one of album, artist and year is
                // non-empty; a title with none of them stays bare, e.g. "T".
                if (hasAlbum || hasArtist || hasYear) {
                    trackName += " (";
                    if (hasAlbum) {
                        trackName += album;
                        if (hasArtist) {
                            trackName += ", " + artist;
                        }
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackName += artist;
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasYear) {
                        trackName += year;
                    }
                    trackName += ")";
                }
                // A remote item also gets its URI after the bracketed part, so "T (A)" for a
                // stream at U becomes "T (A) U".
                if (audioItem.isRemote()) {
                    String streamName = audioItem.uri;
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += streamName;
                }
            } else {
                // Without a title the URI alone is used, whether or not the item is remote.
                String streamName = audioItem.uri;
                if (streamName != null && streamName.length() > 0) {
                    trackName = audioItem.uri;
                }
            }
        }
        // A null item, or one with neither text nor URI, gives an empty string.
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : trackName;
    }

    /**
     * Only the state string "mounted", the value of Environment.MEDIA_MOUNTED, counts; read-only
     * and every other state give false, which makes setAsRingtone refuse with a toast.
     */
    private static boolean isExternalStorageMounted() {
        boolean mediaMounted = false;
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            mediaMounted = true;
        }
        return mediaMounted;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio175426_activity_title);
    }

    /**
     * The names come from the string array resource activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedNotifier.isReachable(this, "material");
    }

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainedInstance;
    /**
     * Last text given to setTrackTitle; it is saved under "StatusText", restored in onCreate, and
     * compared with the no_track string by AudioServiceReceiver to decide whether to blank the
     * title.
     */
    private String statusText;

    /**
     * -1 means the station id has not been looked up yet. onCreate fills it in.
     */
    int stationId = -1;

    /**
     * -1 in both fields means no permission request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Item whose info is being fetched for the progress dialog (id 3): set before showDialog(3),
     * read in onPrepareDialog, saved as "GettingTrackInfo" so a recreated activity loads the
     * playlist with a maximum age of 0, and cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Lookup task started in onPrepareDialog; cancelling the progress dialog or destroying the
     * activity cancels it with interruption allowed.
     */
    InfoTask pendingInfoTask;
    /**
     * Address compared by isNewHtml; a live stream whose URI equals it skips the metadata lookup
     * and shows empty info. Volatile, so a value written on one thread is visible to the next read
     * on another.
     */
    volatile String lastBadHtml;
    /**
     * Text for the sections of the track info dialog (id 2); refreshTrackInfoViews shows each
     * section only when its string is non-empty, and all of them are saved and restored so the
     * dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's description, captured in onSaveInstanceState and reapplied by
     * refreshTrackInfoViews; showTrackInfo and updateTrackInfoViews reset it to the top.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is open; its OK button and cancel clear it. When set at recreation,
     * onCreate loads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * applies it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the track arrays go through the playlist manager rather than being built directly;
     * it gates loading in onCreate and onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The refresh menu item while it is in the menu, or null; showRefreshAction and
     * hideRefreshAction expand and collapse it.
     */
    private MenuItem refreshMenuItem;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Display rotation read at the end of onCreate; -1 until then or when no display is returned.
     */
    private int lastRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * True only on a fresh launch with no saved state that did not come from a notification.
     * Whichever of onServiceConnected and refreshPlaylistAdapter first sees both a playlist and a
     * bound service may start track 0 and then clears it, so the default start is not repeated.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the "AutoPlayTrack" extra, -1 when absent; it takes priority over
     * autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio175426_activity_title);

        // The control bar comes from a ViewStub switched to the radio_controls layout; a layout
        // without the stub simply skips this.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id given in its own layout instead of taking
            // a new one.
            controlStub.setInflatedId(View.NO_ID);
            View controlForm = controlStub.inflate();
            // If inflation yields no view the stub is hidden so it takes no space.
            if (controlForm == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        boolean haveSavedState = false;
        // Buttons are looked up only if not yet cached and wired only when found, so a layout
        // lacking one of them does not fail here.
        if (playButton == null) {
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

        // A fixed-size RecyclerView does not re-measure itself when the adapter's contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean pendingTrackInfo = false;
        // The station id is looked up only once; it names the station in share text when no track
        // text is available.
        if (stationId == -1) {
            stationId = AppUtils.getDefaultStationId(this);
        }

        // A saved bundle restores the dialog state, status text and refresh flags written by
        // onSaveInstanceState; the keys must match on both sides, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was cut off by recreation; it makes the playlist
            // load below use a maximum age of 0.
            if (pendingItem != null) {
                pendingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Redisplays the last status line straight away rather than waiting for the next
            // service broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            haveSavedState = true;
        }

        Intent mainIntent = getIntent();
        boolean fromNotification = false;
        if (mainIntent != null) {
            // -1 when the extra is missing, meaning no specific track was requested.
            autoPlayTrack = mainIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = mainIntent.getBooleanExtra("fromNotification", false);
        }
        // E.g. a launcher start gives true, while recreation with saved state or a start carrying
        // fromNotification gives false, so returning to a running station does not restart it.
        autoPlayPending = !haveSavedState && !fromNotification;

        // When the manager is already busy no new load is started; the flags are only recomputed
        // on a fresh start, and the refresh progress is shown if expansion is still running.
        if (!Radio175426_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio175426_track_types, R.array.Radio175426_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age sent to the manager is one day, 24 × 3600 × 1000 = 86,400,000
                // ms, and 0 when a track info dialog was showing or loading at recreation.
                long expireMillis = (showingTrackInfo || pendingTrackInfo) ? 0 : (24 * 3600 * 1000);
                loadPlaylist(expireMillis);
            } else {
                // A non-expandable playlist is built directly from the resource arrays with the
                // same name and settings expandAndLoadPlaylist uses, so no manager round trip is
                // needed.
                Playlist.Builder _builder = new Playlist.Builder(this);
                _builder.name = "Radio175426/radio_playlist_3";
                Playlist.Builder builder = _builder
                        .fromResources(this, R.array.Radio175426_track_files, R.array.Radio175426_track_titles, R.array.Radio175426_track_descriptions, R.array.Radio175426_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle follows the saved preference through getPlaylistMode; repeat starts OFF
                // regardless of the saved REPEAT_MODE.
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // Attaches the adapter; if the service is already bound this may also start
                // auto-play.
                refreshPlaylistAdapter();
            }
        } else {
            // With saved state the flags were already restored from the bundle, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio175426_track_types, R.array.Radio175426_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner in the refresh action; if the menu is not built yet,
            // showRefreshAction records the request instead.
            if (Radio175426_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display can be null, leaving lastRotation at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor to take the text colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int textColor) {
        // -1 means no swatch colour was found; then only the text colours are re-applied and the
        // control bar keeps its background.
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing visible the share item is always shown as an action with the share icon;
        // otherwise it is removed from the menu.
        if (shareActionVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set; its reference is stored so
        // later progress requests can expand it, and a request made before the menu existed is
        // applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position first, so refreshPlaylistAdapter can scroll back to it
                // after the expanded playlist arrives.
                saveListState();
                expandAndLoadPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Without a playlist the item is not handled here and goes on to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareText = "";
                // While the service is active its now-playing text is used unless empty or equal
                // to the no_track string; a remote current item then adds its URI, e.g. text N and
                // URI U give the listening_to string for N, a space, then U.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeNowPlaying(playlist.getCurrentItem());
                }
                // Empty text falls back to the listening_to string filled with the station name
                // from stationId.
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getStationName(this, stationId)) : shareText;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // Returns false after switching, so the superclass still sees the shuffle items.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop goes to the service as an intent carrying its own stop action rather
                    // than as a direct method call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 shows track details; dialog 3 is the indeterminate progress shown while
            // they load.
            case 2:
                // The inflated view is kept in a field so refreshTrackInfoViews and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(Radio175426.this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup, clears the pending item and removes the dialog so a
                // later showDialog(3) builds a new one; with no task running the listener does
                // nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    void showTrackInfo(final AudioItem item, final ResolvedItem info) {
        // Clears the pending request first, so saved state no longer asks for the lookup to be
        // redone.
        pendingInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posted to the handler created with the activity, so the dialog work runs on that
            // thread whatever thread calls this.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses and discards the progress dialog before the details dialog opens.
                    removeDialog(3);
                    String lineBreak = System.getProperty("line.separator");
                    String shoutcastInfo = "";
                    // ResolvedItem.empty() is compared by identity; it and null both mean no
                    // station data, leaving only the title.
                    if (info != null && info != ResolvedItem.empty()) {
                        // A non-empty description goes under the title after a blank line, e.g.
                        // title T and description D give T, two line breaks, then D.
                        trackInfoTitle = info.getDescription().length() > 0 ? (item.title + lineBreak + lineBreak + info.getDescription()) : item.title;
                        // The status lines come from the resolved data: online or offline, current
                        // and unique listeners, peak, maximum and bitrate, each on its own line.
                        shoutcastInfo = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo += lineBreak;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcastInfo += lineBreak;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcastInfo += lineBreak;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcastInfo += lineBreak;
                        shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Stream lookups carry no artist, album or year here, so those sections are
                    // emptied and will be hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Opening dialog 2 triggers onPrepareDialog, which fills the views from the
                    // fields just set.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    void cancelTrackInfoRequest() {
        // Drops the references only; a running task is not cancelled here.
        pendingInfoTask = null;
        pendingItem = null;
    }

    void updateTrackInfoViews() {
        // Only resets the saved scroll offset to the top.
        trackInfoScrollY = 0;
    }

    void refreshTrackInfoViews() {
        // Does nothing unless dialog 2 is showing and its view has been inflated.
        if (showingTrackInfo && trackInfoView != null) {
            TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (trackInfoTitleView != null) {
                // An empty or null title shows the track_has_no_title string.
                String s = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                trackInfoTitleView.setText(s);
            }

            View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView trackInfoArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section follows the same rule: with text, heading, divider and value are shown;
            // without text, all three are hidden.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (trackInfoArtistHeading != null) {
                    trackInfoArtistHeading.setVisibility(View.VISIBLE);
                }
                if (trackInfoArtistLine != null) {
                    trackInfoArtistLine.setVisibility(View.VISIBLE);
                }
                if (trackInfoArtistText != null) {
                    trackInfoArtistText.setText(trackInfoArtist);
                    trackInfoArtistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackInfoArtistHeading != null) {
                    trackInfoArtistHeading.setVisibility(View.GONE);
                }
                if (trackInfoArtistLine != null) {
                    trackInfoArtistLine.setVisibility(View.GONE);
                }
                if (trackInfoArtistText != null) {
                    trackInfoArtistText.setVisibility(View.GONE);
                }
            }

            View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
            View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
            TextView trackInfoAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (trackInfoAlbumHeading != null) {
                    trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                }
                if (trackInfoAlbumLine != null) {
                    trackInfoAlbumLine.setVisibility(View.VISIBLE);
                }
                if (trackInfoAlbumText != null) {
                    trackInfoAlbumText.setText(trackInfoAlbum);
                    trackInfoAlbumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackInfoAlbumHeading != null) {
                    trackInfoAlbumHeading.setVisibility(View.GONE);
                }
                if (trackInfoAlbumLine != null) {
                    trackInfoAlbumLine.setVisibility(View.GONE);
                }
                if (trackInfoAlbumText != null) {
                    trackInfoAlbumText.setVisibility(View.GONE);
                }
            }

            View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
            View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
            TextView trackInfoYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (trackInfoYearHeading != null) {
                    trackInfoYearHeading.setVisibility(View.VISIBLE);
                }
                if (trackInfoYearLine != null) {
                    trackInfoYearLine.setVisibility(View.VISIBLE);
                }
                if (trackInfoYearText != null) {
                    trackInfoYearText.setText(trackInfoYear);
                    trackInfoYearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackInfoYearHeading != null) {
                    trackInfoYearHeading.setVisibility(View.GONE);
                }
                if (trackInfoYearLine != null) {
                    trackInfoYearLine.setVisibility(View.GONE);
                }
                if (trackInfoYearText != null) {
                    trackInfoYearText.setVisibility(View.GONE);
                }
            }

            View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView trackInfoShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (trackInfoShoutcastHeading != null) {
                    trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (trackInfoShoutcastLine != null) {
                    trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                }
                if (trackInfoShoutcastText != null) {
                    trackInfoShoutcastText.setText(trackInfoShoutcast);
                    trackInfoShoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackInfoShoutcastHeading != null) {
                    trackInfoShoutcastHeading.setVisibility(View.GONE);
                }
                if (trackInfoShoutcastLine != null) {
                    trackInfoShoutcastLine.setVisibility(View.GONE);
                }
                if (trackInfoShoutcastText != null) {
                    trackInfoShoutcastText.setVisibility(View.GONE);
                }
            }

            View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView trackInfoDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (trackInfoDescriptionHeading != null) {
                    trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                }
                if (trackInfoDescriptionLine != null) {
                    trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                }
                if (trackInfoDescriptionText != null) {
                    trackInfoDescriptionText.setText(trackInfoDescription);
                    trackInfoDescriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted to the scroll view's queue so it runs after the text change above
                        // has been processed.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (trackInfoDescriptionHeading != null) {
                    trackInfoDescriptionHeading.setVisibility(View.GONE);
                }
                if (trackInfoDescriptionLine != null) {
                    trackInfoDescriptionLine.setVisibility(View.GONE);
                }
                if (trackInfoDescriptionText != null) {
                    trackInfoDescriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // Runs on every showDialog, so each opening of dialog 3 starts a fresh lookup for
        // pendingItem.
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the stored fields every time it is shown.
        if (id == 2) {
            refreshTrackInfoViews();
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are looked up by URI with StreamInfoTask; when isNewHtml says the
                // URI is null or the last bad one, empty info is shown at once instead.
                if (item.type.isLiveStream()) {
                    String html = item.uri;
                    if (isNewHtml(html)) {
                        pendingItem = item;
                        StreamInfoTask.Callback onCompleteListener = new Radio175426_TrackLookupCallback(this, item);

                        StreamInfoTask streamInfoTask = new StreamInfoTask(onCompleteListener);
                        pendingInfoTask = streamInfoTask;
                        streamInfoTask.execute(html);
                    } else {
                        ResolvedItem info = ResolvedItem.empty();
                        showTrackInfo(item, info);
                    }
                } else {
                    // Other items have their file metadata read: assets through an
                    // AssetFileDescriptor, anything else through CacheInfoTask with the URI.
                    pendingItem = item;

                    InfoCallback onCompleteListener = new Radio175426_TrackInfoLoadedCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask audioFileInfoTask = new AssetInfoTask(onCompleteListener);
                        pendingInfoTask = audioFileInfoTask;

                        try {
                            String filename = item.uri;
                            // The playlist folder prefixes the asset path, e.g. folder "f" and URI
                            // "a.mp3" give "f/a.mp3"; a null or empty folder leaves the URI as is.
                            String packageFolder = playlist.folder;
                            if (packageFolder != null && !"".equals(packageFolder)) {
                                filename = packageFolder + "/" + filename;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            audioFileInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            pendingInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio175426_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        CacheInfoTask cacheInfoTask = new CacheInfoTask(onCompleteListener);
                        pendingInfoTask = cacheInfoTask;
                        cacheInfoTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, Radio175426_ShowInfoFailedRunnable is posted.
                if (handler != null) {
                    handler.post(new Radio175426_ShowInfoFailedRunnable(this));
                }
            }
        }
    }

    // True if the address differs from the last one whose metadata page was bad.
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    private void savePlaylist() {
        // The playlist travels through the manager's static setCurrentPlaylist slot, set just
        // before the SAVE intent; the intent itself carries only the file name.
        Intent pmIntent = new Intent("com.ixlevan.banjarmasinradios.Radio175426.PlaylistManager.action.SAVE", null, this, Radio175426_PlaylistManager.class);
        pmIntent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILENAME", "Radio175426_playlist.json");
        Radio175426_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pmIntent);
    }

    private void loadPlaylist(long maxMillis) {
        // The answer comes back as a local broadcast; PlaylistManagerReceiver takes
        // PLAYLIST_LOADED and falls back to expanding on PLAYLIST_NOT_LOADED.
        Intent pmIntent = new Intent("com.ixlevan.banjarmasinradios.Radio175426.PlaylistManager.action.LOAD", null, this, Radio175426_PlaylistManager.class);
        pmIntent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILENAME", "Radio175426_playlist.json");
        pmIntent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillis);
        startService(pmIntent);
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls swap its playlist so the view keeps the same
        // adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio175426));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Returns to the row saved by saveListState, or row 0 if none was saved.
        restoreListScroll();

        // Auto-play needs both a playlist and the service; if the service is not bound yet,
        // onServiceConnected makes the same check later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist serviceList = audioService.getPlaylist();
                boolean playlistsMatch = playlist.isSame(serviceList);
                // Playback starts only when the service is stopped, or paused on another playlist;
                // a service paused or playing on this playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when playback was not started, so the request is not retried.
                autoPlayTrack = -1;
            } else {
                // Without a pending default start there is nothing to do, and the flag is left as
                // is.
                if (!autoPlayPending) {
                    return;
                }
                Playlist serviceList = audioService.getPlaylist();
                boolean playlistsMatch = playlist.isSame(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
            }
            // Consumed after either branch so a later playlist load does not start playback again.
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved preference wins; then the current playlist's mode, then the service's, then
        // SEQUENTIAL.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
        // constant.
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // The mode is applied to this playlist, to the service's playlist (possibly the same
        // object) and to the preference, so the next build or load reads it back.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by name() so getPlaylistMode's valueOf reads it back; commit writes
                // synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The service gets the mode through its setter; the local playlist field and the
        // REPEAT_MODE preference are set directly.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one already on
     * screen.
     */
    private Toast toast = null;

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void restoreListScroll() {
        // Uses this activity's own preference file, separate from the shared file getPrefs opens.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 comes back when no row is fully visible, and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state and current index are saved next to the scroll
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // This shared file holds PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.ixlevan.banjarmasinradios.AudioActivity", MODE_PRIVATE);
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having a phone; only PHONE_TYPE_NONE rules it out,
        // which blocks setting a ringtone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshAction() {
        // If the menu item exists it is expanded now; otherwise the request waits in
        // startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Also clears a waiting request, so a later menu build shows no progress.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private View trackInfoView;

    /**
     * Initial colours used until applyToolbarColor computes them from the theme or the swatch.
     */
    private int normalTextColor = -536870913;
    private int themeTextColor = -536870913;
    private int toolbarColor;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            // -1 takes the icon colour of the toolbar theme; with no such theme the previous
            // colour stays.
            int themeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                normalTextColor = ThemeAttrs.getIconColor(ThemeAttrs.obtainAttributes(this, themeId));
            }
        } else {
            normalTextColor = textColor;
        }
        // themeTextColor starts equal to the normal colour and is replaced by the theme's
        // secondary colour when the theme is found.
        themeTextColor = normalTextColor;

        int themeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            themeTextColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.obtainAttributes(this, themeId), normalTextColor);
        }

        ImageView playIV = (ImageView) findViewById(R.id.play);
        if (playIV != null) {
            // SRC_IN tints the button images with the colour while keeping their shapes.
            playIV.setColorFilter(normalTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIV = (ImageView) findViewById(R.id.pause);
        if (pauseIV != null) {
            pauseIV.setColorFilter(normalTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView nowPlayingTV = (TextView) findViewById(R.id.track_title);
        if (nowPlayingTV != null) {
            nowPlayingTV.setTextColor(normalTextColor);
        }

        TextView currentTimeTV = (TextView) findViewById(R.id.time_current);
        if (currentTimeTV != null) {
            currentTimeTV.setTextColor(normalTextColor);
        }

        ImageView stopIV = (ImageView) findViewById(R.id.stop);
        if (stopIV != null) {
            stopIV.setColorFilter(normalTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateNowPlayingUi() {
        // Does nothing unless the service is bound and its playlist is this one.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                // The title is fetched only when the view is not cached; playTrack and onStop
                // clear the cache, so a new track or a return to the screen refreshes it.
                if (trackTitleView == null) {
                    String nowPlaying = audioService.getNowPlayingText();
                    setTrackTitle(nowPlaying);
                }

                int seekPosition = audioService.getPosition();
                // A position of -1 is shown as "0:00".
                String seekPositionStr = seekPosition != -1 ? TimeFormat.format(seekPosition) : "0:00";
                setCurrentTimeText(seekPositionStr);
                // While playing, the progress updater is scheduled one second out and then
                // reschedules itself.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1 * 1000);
                    }
                }
            } else {
                String initialTime = "0:00";
                setCurrentTimeText(initialTime);
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Updates the time once a second while the service plays; it posts itself on the seek bar when
     * present, else on the time view, and stops rescheduling once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        long ms = 1000;
                        seekBar.postDelayed(progressUpdater, ms);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        long ms = 1000;
                        timeCurrentView.postDelayed(progressUpdater, ms);
                    }
                }
            }
        }
    };

    /**
     * serviceBound is set by the connection callback; serviceStarting marks a bindService call
     * still waiting for it. onStop unbinds when either is set, since a pending bind must also be
     * undone.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service; the null checks below allow for
            // audioService ending up null.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();

            // A service already paused on this playlist starts the blinking time display at once.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // When the service already holds a non-empty playlist that is the same, this
                // activity adopts the service's object so both share one current index and state;
                // a different playlist is left in the service.
                if (serviceList != null && serviceList.size() != 0) {
                    boolean playlistsEqual = playlist.isSame(serviceList);
                    if (playlistsEqual) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service has no playlist yet, so hand it ours.
                    audioService.setPlaylist(playlist);
                    // A missing or empty service playlist is replaced by ours.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack from the launching intent beats the default of track
                // 0. Both flags are consumed here so refreshPlaylistAdapter will not start
                // playback a second time. As there, playback is never interrupted.
                boolean startPlayback = audioService.isStopped() || (audioService.isPaused() && !playlist.isSame(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (startPlayback) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (startPlayback) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService stays set until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheApi pendingCacheHolder;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // On connection the cache service is pointed at "audio_cache.dat" and
            // startMergeAndDelete is called with "Radio175426_cache.dat".
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startMergeAndDelete("Radio175426_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Dropped on disconnect together with the bound flag.
            pendingCacheHolder = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible; it is started on Paused and
     * stopped, with the view made visible, on Preparing, Playing and Stopped.
     */
    private BlinkTask blinkTimer = new BlinkTask(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Either built here or taken from the manager; when the service holds the same playlist this
     * field may point at the service's object.
     */
    private Playlist playlist;
    /**
     * As initialised here and not reassigned anywhere in this class, the ringtone, notification
     * and alarm entries are not added to the context menu, while share is.
     */
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionVisible = true;
    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    private AudioService audioService;

    /**
     * Created with the activity, so posted work runs on the thread that created it.
     */
    private final Handler handler = new Handler();

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Menu items use the row position as item id and the group id for the action: 6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share. For row 5, every item gets id 5.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The info entry is added only when the row has an item; otherwise only the
                // generic header is set.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position; -1 goes to the superclass untouched.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            // Group 6 sets pendingItem before showDialog(3), because onPrepareDialog starts the
            // lookup from that field.
            if (groupId == 6) {
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
            } else {
                boolean logEvent = false;
                switch (groupId) {
                    case 1:
                        // Set as ringtone
                        if (ringtoneAllowed) {
                            // Changing system sounds needs WRITE_SETTINGS first; without it the
                            // user is asked to open the system settings screen and the request
                            // resumes in onActivityResult.
                            boolean writePermisson = canWriteSettings();
                            if (writePermisson) {
                                saveWithPermission(1, index);
                            } else {
                                requestWriteSettingsPermission(1, index);
                            }
                        }
                        break;
                    case 2:
                        // Set as notification sound
                        if (notificationAllowed) {
                            boolean writePermisson = canWriteSettings();
                            if (writePermisson) {
                                saveWithPermission(2, index);
                            } else {
                                requestWriteSettingsPermission(2, index);
                            }
                        }
                        break;
                    case 3:
                        // Set as alarm sound
                        if (alarmAllowed) {
                            boolean writePermisson = canWriteSettings();
                            if (writePermisson) {
                                saveWithPermission(3, index);
                            } else {
                                requestWriteSettingsPermission(3, index);
                            }
                        }
                        break;
                    case 4:
                        if (shareAllowed) {
                            Intent sendIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    // Shares the same text describeNowPlaying builds, falling back
                                    // to the station name when it is empty.
                                    String streamName = describeNowPlaying(audioItem);
                                    if (streamName.length() == 0) {
                                        streamName = getString(R.string.listening_to, AppUtils.getStationName(this, stationId));
                                    }
                                    sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, streamName);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (sendIntent != null) {
                                startActivity(sendIntent);
                            }
                        }
                        break;
                    case 11:
                        // Download and play when cached
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Download-then-play builds a PLAY intent for this row, wraps it
                                // in a PendingIntent and passes it to the cache service. Distinct
                                // request codes from IdGenerator keep a new request from reusing
                                // an earlier PendingIntent.
                                int jobId = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.ixlevan.banjarmasinradios.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.ixlevan.banjarmasinradios.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.ixlevan.banjarmasinradios.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.ixlevan.banjarmasinradios.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.ixlevan.banjarmasinradios.extra.PLAYLIST_MANAGER_PREFIX", Radio175426_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.ixlevan.banjarmasinradios.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio175426_PlaylistManager.createLoadIntent(this, "Radio175426_playlist.json");
                                playIntent.putExtra("com.ixlevan.banjarmasinradios.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, jobId, playIntent, 0);
                                if (pendingIntent != null) {
                                    // A bound cache service gets the request directly; otherwise
                                    // an explicit DOWNLOAD intent with the URI, autoplay true and
                                    // the PendingIntent starts it.
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent serviceIntent = new Intent("com.ixlevan.banjarmasinradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.ixlevan.banjarmasinradios.extra.FROM_URI", audioItem.uri);
                                        serviceIntent.putExtra("com.ixlevan.banjarmasinradios.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.ixlevan.banjarmasinradios.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(serviceIntent);
                                    }
                                    logEvent = true;
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        // Download
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Only downloadable, non-live items are fetched; without a bound
                                // cache service a DOWNLOAD intent with autoplay false is sent.
                                if (audioCacheService == null) {
                                    Intent downloadIntent = new Intent("com.ixlevan.banjarmasinradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlevan.banjarmasinradios.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ixlevan.banjarmasinradios.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    audioCacheService.download(audioItem.uri);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs the bound cache service; without it the entry does
                        // nothing.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    case 14:
                    // Groups 14 and 15 both start the row's track.
                    case 15:
                        playTrack(index);
                        logEvent = true;
                        break;
                    case 16:
                        // Pause
                        if (audioService != null && playlist != null) {
                            boolean playlistsMatch = playlist.isSame(audioService.getPlaylist());
                            // Pause (16) and stop (17) act only when the row is the current track
                            // of the playlist the service is playing.
                            boolean isSelected = playlistsMatch && playlist.isCurrentIndex(index);
                            if (isSelected) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                        break;
                    case 17:
                        // Stop
                        if (audioService != null && playlist != null) {
                            boolean playlistsMatch = playlist.isSame(audioService.getPlaylist());
                            boolean isSelected = playlistsMatch && playlist.isCurrentIndex(index);
                            if (isSelected) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                        break;
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean playlistsMatch = playlist.isSame(audioService.getPlaylist());
                            boolean isSelected = playlistsMatch && playlist.isCurrentIndex(index);
                            // Group 18 stops the row if it is current, sets its cached size to 0
                            // when the cache service is bound, and redraws the list when either
                            // happened.
                            boolean dataChanged = false;
                            if (isSelected) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                                }
                                dataChanged = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                                dataChanged = true;
                            }
                            if (dataChanged) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        // Delete the downloaded file
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // Deletion goes through a DELETE intent when the cache service is
                                // not bound, else through deleteCache.
                                if (audioCacheService == null) {
                                    Intent deleteIntent = new Intent("com.ixlevan.banjarmasinradios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.ixlevan.banjarmasinradios.extra.FROM_URI", audioItem.uri);
                                    startService(deleteIntent);
                                } else {
                                    audioCacheService.deleteCache(audioItem.uri);
                                }
                            }
                        }
                        break;
                    default:
                        // Unknown groups go to the superclass without the analytics step.
                        return super.onContextItemSelected(item);
                }
                if (logEvent) {
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            // Any known group counts as handled, even when its action was skipped.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void playTrack(int position) {
        // The playlist's index moves even when the service is absent and nothing plays.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        Object adapter = recyclerView.getAdapter();
        // The item is read from the adapter at the same position; with no adapter or no item,
        // nothing is sent.
        AudioItem audioItem = adapter != null ? ((PlaylistAdapter) adapter).getItem(position) : null;
        if (audioItem != null && audioService != null) {

            // The service gets this playlist before the PLAY intent, so the index in the intent
            // refers to it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.ixlevan.banjarmasinradios.extra.TRACK_INDEX", position);
            startService(startIntent);
            // Clearing the cached title view makes updateNowPlayingUi fetch the new track's text.
            trackTitleView = null;

            if (serviceBound) {
                updateNowPlayingUi();
            } else {
                // If not bound yet it binds with the play intent itself; onServiceConnected then
                // updates the UI.
                serviceStarting = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setAsRingtone(int audioItemIndex, int ringtoneType) {
        // Checks run in order: mounted storage, a playlist, a valid item, not a live stream, and a
        // phone for the ringtone type; each failure shows its own toast and stops.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(audioItemIndex) ? playlist.getItem(audioItemIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work goes to SetRingtoneService with the item, the playlist folder and
                    // the type; its result broadcasts reach SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.banjarmasinradios.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ixlevan.banjarmasinradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.banjarmasinradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                // Only the three RingtoneManager types have a name; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read on each start so a changed preference applies when returning to the screen.
        playerMode = PodcastPreferences.getPlayerMode(this);
        // Binds only when neither bound nor already binding, so repeated starts do not stack
        // bindings.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.ixlevan.banjarmasinradios.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.ixlevan.banjarmasinradios.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and stop through LocalBroadcastManager, so
        // only broadcasts sent within this app process reach it; onStop unregisters and nulls
        // them.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.ixlevan.banjarmasinradios.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.ixlevan.banjarmasinradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.ixlevan.banjarmasinradios.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.ixlevan.banjarmasinradios.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.ixlevan.banjarmasinradios.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.ixlevan.banjarmasinradios.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.ixlevan.banjarmasinradios.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.ixlevan.banjarmasinradios.Radio175426.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.ixlevan.banjarmasinradios.Radio175426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.ixlevan.banjarmasinradios.Radio175426.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.ixlevan.banjarmasinradios.Radio175426.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.ixlevan.banjarmasinradios.Radio175426.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }

        // When the service is not connected yet this does nothing; onServiceConnected repeats it.
        updateNowPlayingUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning to a stopped screen an expandable playlist is refreshed from the manager's
        // saved status: EXPANDED re-expands, SAVED reloads with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio175426_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandAndLoadPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600 * 1000);
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only for this playlist, so another station's playback shows the play
        // button here.
        boolean playing = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service's playlist is the same as this one, whether or not audio is
        // playing.
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent serviceIntent;
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index of this playlist is sent, or 0 without a playlist.
                    int audioItemIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.ixlevan.banjarmasinradios.extra.TRACK_INDEX", audioItemIndex);
                    serviceIntent.putExtra("com.ixlevan.banjarmasinradios.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist it moves the track; otherwise only the
                // local index moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; without a playlist
                // it starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and playlist state on every pause.
        saveListState();
        retainedInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here are the ones onCreate reads; the pending item is stored only while
        // a lookup is running.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 shows; otherwise the
        // key is not written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    private boolean canWriteSettings() {
        boolean currentAllowed = true;
        // Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            currentAllowed = Settings.System.canWrite(this);
        }
        return currentAllowed;
    }

    private void saveWithPermission(final int requestCode, int audioItemIndex) {
        // The request code (1 ringtone, 2 notification, 3 alarm) and the row are kept so the
        // permission result can finish the job.
        pendingRequestCode = requestCode;
        pendingItemIndex = audioItemIndex;
        // The storage permission comes second; when it is already granted the switch below runs at
        // once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says to explain first, a confirm dialog does so; OK requests the
            // permission, while Cancel or dismissing clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code so onRequestPermissionsResult maps it back
                                // to the sound type.
                                ActivityCompat.requestPermissions(Radio175426.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(msg, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; other codes do
            // nothing before the pending pair is cleared.
            switch (requestCode) {
                case 1:
                    setAsRingtone(audioItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(audioItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(audioItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code selects the sound type, and the row comes from pendingItemIndex stored
        // before the request.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The ringtone type comes from the request code.
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared whatever the result, so a later request starts from an empty pair.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void requestWriteSettingsPermission(final int requestCode, int audioItemIndex) {
        // Keeps the pending pair so onActivityResult can resume after the user returns from the
        // settings screen.
        pendingRequestCode = requestCode;
        pendingItemIndex = audioItemIndex;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.banjarmasinradios"));
                        // Request code 50 ties the return to onActivityResult.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(msg, listener, cancelListener);
    }

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button constant.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen a granted permission continues with
        // saveWithPermission for the stored pair; a refusal clears it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    saveWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void expandAndLoadPlaylist() {
        // The manager gets a blank playlist with this screen's name and modes through its static
        // slot and the resource array ids through extras, and it is asked to save after expanding.
        Intent pmIntent = new Intent("com.ixlevan.banjarmasinradios.Radio175426.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio175426_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Radio175426/radio_playlist_3";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio175426_PlaylistManager.setCurrentPlaylist(builder.build());
        pmIntent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio175426_track_files);
        pmIntent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio175426_track_titles);
        pmIntent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio175426_track_descriptions);
        pmIntent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio175426_track_types);
        pmIntent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILENAME", "Radio175426_playlist.json");
        pmIntent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pmIntent);
        // Progress shows until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides
        // it.
        showRefreshAction();
    }

    // Hands the new playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens; when the service holds no playlist
        // the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                // A service list matching the old playlist takes the new one as is; otherwise the
                // new one is handed over only if it is the same playlist, with the current track
                // carried across.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if its item is the one being played;
                    // else the playing item is searched in the new playlist, first as an item,
                    // then by URI.
                    int currentTrackIndex = serviceList.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.isSameItem(serviceList.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(audioItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // E.g. a playing item found at row 4 of the new playlist makes row 4 current;
                    // -1 or any other invalid index leaves the new playlist's index alone.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new playlist takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Needs the bound cache service to map the name to a path; without it, or with a null or
        // empty name, the file counts as missing.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup so it stops together with the activity.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingItem = null;
        // Drops the service reference; unbinding happens in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable &&
                !Radio175426_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind is done or still pending, and resets both flags so onStart binds
        // again.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Receivers are unregistered and nulled so onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped and looked up again on next use.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears any waiting request.
        hideRefreshAction();
    }

    /**
     * Reconciles cache records with files on disk and with the player, off the main thread; the
     * loops stop early when cancelled, and onPostExecute redraws the list only if something
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                boolean cacheAllowed = ConnectivityChecker.isCacheAllowed();
                boolean queueAllowed = ConnectivityChecker.isDownloadAllowed();
                if (audioService != null) {
                    boolean playlistsMatch = playlist.isSame(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of the service's item.
                    AudioItem playerItem = playlistsMatch ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean itemIsPlayerItem = item.matches(playerItem);
                            if (audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(itemUri);
                                // A record flagged cached loses the flag when caching is not
                                // allowed or its file is gone; a DOWNLOADED but unflagged record
                                // gains the flag when both hold, else drops to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheAllowed && isCachedFileAvailable(cacheItem.fileName))) {
                                        audioCacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads restart when downloading is allowed; a PLAYING
                                // or STREAMING record that is not the player's current item is
                                // reset to STOPPED.
                                if (queueAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistsMatch || !itemIsPlayerItem)) {
                                    audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current item takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED when paused, and no
                            // change otherwise.
                            if (playlistsMatch && itemIsPlayerItem) {
                                CacheItem.CacheState cacheState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemState(itemUri, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and no player states are
                    // touched.
                    int playlistCount = playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.cached) {
                                    if (cacheAllowed && isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setItemFlag(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task, or one that changed nothing, leaves the list alone.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service's playlist is this one, so another
            // station's events do not touch this screen.
            boolean playingThis = isPlayingThisPlaylist();
            if (!playingThis) {
                return;
            }
            if ("com.ixlevan.banjarmasinradios.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf needs the STATE extra to hold an exact PlaybackState name.
                String stateStr = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.STATE");
                intent.getIntExtra("com.ixlevan.banjarmasinradios.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateStr);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            String nowPlayingTitle = audioService.getNowPlayingText();
                            setTrackTitle(nowPlayingTitle);
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the seek bar and time, shows play, and blanks the title
                    // unless the status is null or already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing restarts the progress updater through updateNowPlayingUi.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their play states follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.banjarmasinradios.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0.
                int seekPosition = intent.getIntExtra("com.ixlevan.banjarmasinradios.extra.SEEK_POSITION", 0);
                if (seekBar == null) {
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.ixlevan.banjarmasinradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying =
                        intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.NOW_PLAYING_TEXT");
                // Empty text is shown as no_track; a non-empty text arriving while stopped becomes
                // an empty title unless the status is null or already reads no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.ixlevan.banjarmasinradios.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("com.ixlevan.banjarmasinradios.broadcast.ERROR".equals(action)) {
                // Errors replace the title only when a message is present.
                String errorMessage = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText keeps the shown text so onSaveInstanceState can restore it after recreation.
        statusText = trackTitle;
        // The view is looked up lazily and cached; onStop clears the cache.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String positionStr) {
        // Cached after the first lookup; a missing view is skipped.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(positionStr);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlevan.banjarmasinradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.banjarmasinradios.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // For LOADED, whether the service follows this playlist is decided before the field is
            // replaced.
            if ("com.ixlevan.banjarmasinradios.Radio175426.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
                // True when a service exists and holds either no playlist or one the same as the
                // old playlist; with no service it is false.
                boolean playlistsMatch = !(audioService == null || serviceList != null && !serviceList.isSame(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The loaded playlist comes from the manager's static slot; repeat is reset to OFF
                // and shuffle follows the preference.
                Playlist loadedPlaylist = Radio175426_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // The loaded playlist is saved again through savePlaylist.
                    savePlaylist();
                    // A service that followed the old playlist is handed the new one even when
                    // syncServicePlaylist returned without doing so.
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.ixlevan.banjarmasinradios.Radio175426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                expandAndLoadPlaylist();
            } else if ("com.ixlevan.banjarmasinradios.Radio175426.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
                boolean playlistsMatch = !(audioService == null || serviceList != null && !serviceList.isSame(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio175426_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Same steps as for LOADED but without saving, and the progress is hidden
                    // afterwards.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if (!"com.ixlevan.banjarmasinradios.Radio175426.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.banjarmasinradios.Radio175426.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An ERROR_EXPANDING status hides the refresh progress; other statuses are
                // ignored, and PLAYLIST_SAVED needs no action.
                String statusStr = intent.getStringExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
}
