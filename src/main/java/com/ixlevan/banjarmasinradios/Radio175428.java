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
import android.support.v7.app.AlertDialog;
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

import com.ixlevan.banjarmasinradios.AudioService.PlaybackState;
import com.ixlevan.banjarmasinradios.CacheItem.CacheState;
import com.ixlevan.banjarmasinradios.Playlist.AdvanceReason;
import com.ixlevan.banjarmasinradios.Playlist.LoadMode;
import com.ixlevan.banjarmasinradios.Playlist.RepeatMode;
import com.ixlevan.banjarmasinradios.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio175428 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {

	//---------------------------------------------------------------------------------------------
	// Private class data
	//---------------------------------------------------------------------------------------------

	private static final int REQUEST_SET_RINGTONE = 1;
	/**
	 * Request codes 1 to 3, together with REQUEST_SET_RINGTONE above, serve both as permission
	 * request codes passed to requestPermissions and as the action values that
	 * requestStorageForRingtone and onRequestPermissionsResult switch on.
	 */
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; its result arrives in onActivityResult,
	 * kept apart from the permission codes 1 to 3.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Dialog ids for showDialog; they share values with request codes but are read only by
	 * onCreateDialog and onPrepareDialog, so the overlap does not matter.
	 */
	private static final int ID_TRACK_INFO = 2;
	private static final int ID_PROGRESS = 3;

	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	//---------------------------------------------------------------------------------------------
	// Private instance data
	//---------------------------------------------------------------------------------------------

	private LocalBroadcastManager broadcastManager;

	/**
	 * -1 means no station chosen yet; onCreate replaces it with AppUtils.getDefaultStationId, and
	 * both share paths use it to name the station when no track text is available.
	 */
	int stationId = -1;

	private boolean configRetained;
	/**
	 * Hold the ringtone action (1, 2 or 3) and the track index while a permission dialog or the
	 * settings screen is open; -1 in either means nothing is pending, and the dialogs, the
	 * permission result and a refused settings grant reset both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	private PlayerMode playerType = PlayerMode.STREAM;
	private Toast toast = null;
	private int toolbarSwatchColor;
	/**
	 * Defaults until applyThemeColors reads the toolbar theme or onToolbarSwatchReady passes a
	 * text color.
	 */
	private int toolbarTextColor = 0xdfffffff;
	private int toolbarTintColor = 0xdfffffff;

	/**
	 * serviceBound turns true only when the connection arrives, while bindRequested is set as soon
	 * as bindService is called; onStart checks both to avoid a second bind, and onStop unbinds if
	 * either is set.
	 */
	private boolean serviceBound = false;

	private boolean bindRequested = false;

	/**
	 * Gate the ringtone, notification, alarm and share entries of the context menu and their
	 * handlers; nothing in this class changes them after these initial values.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action from the toolbar.
	 */
	private boolean showShareAction = true;

	/**
	 * Flipped by the blink runnable on each run, so the time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so runnables posted to it run on the thread that built the
	 * activity; the track-info callbacks use it to reach the UI.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate; -1 until then or when no display is returned.
	 */
	private int screenRotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra (-1 for none) and the flag to
	 * play track 0 on a fresh launch; whichever of onServiceConnected or updatePlaylistView first
	 * sees both a service and a playlist acts on them and clears both.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;

	/**
	 * Refresh spinner handshake: refreshItem exists only after onCreateOptionsMenu, so
	 * startRefreshAnimation sets startProgressPending when the item is missing and
	 * onCreateOptionsMenu starts the animation later; refreshNeeded decides whether the refresh
	 * item stays in the menu at all.
	 */
	private MenuItem refreshItem;
	private boolean startProgressPending;
	private boolean refreshNeeded;

	/**
	 * True when the resource arrays describe a playlist that Radio175428_PlaylistManager must load
	 * or expand, rather than one built directly from resources in onCreate.
	 */
	private boolean playlistExpandable;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist shown on screen; after onServiceConnected adopts the service's copy it can be
	 * the very object the service holds, so index changes made here are seen by the service too.
	 */
	private Playlist playlist;

	private AudioService audioService;
	/**
	 * On connect it adopts or seeds the service's playlist, restarts blinking for a paused
	 * service, and then runs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service object comes from the binder's serviceRef; the steps below check it for
			// null before use.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			syncPlayerUi();

			// A paused service on this playlist restarts the time-display blinking, which a new
			// activity instance would otherwise not show.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			// Seeding and auto-play need both a service and a local playlist; if the playlist
			// arrives later, updatePlaylistView performs the same auto-play check.
			if (playlist != null && audioService != null) {
				Playlist otherPlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is replaced with this one so the service's
				// controls act on it, with auto-play switched off so handing it over does not
				// start playback by itself.
				if (otherPlaylist == null || otherPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// When the service already holds the same playlist, its instance replaces the
					// local one and is given to the adapter so the list shows the service's track;
					// a different playlist in the service is left alone.
					if (playlist.isSame(otherPlaylist)) {
						playlist = otherPlaylist;	// preserve current playlist track index
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(otherPlaylist);
						}
					}
				}
				// An explicit track from the launching intent wins over autoPlayPending. Both are
				// cleared so a later reconnection does not start playback again. Playback starts
				// only if the service is stopped, or paused on another playlist.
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

		// Only the bound flag is cleared; audioService keeps the old reference, and bindRequested
		// stays set so onStart does not bind a second time.
		@Override public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioCacheApi cacheRequest;
	/**
	 * On connect the cache service is pointed at the shared cache file and asked to merge in and
	 * delete this screen's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.startMergeAndDelete("Radio175428_cache.dat");
		}

		@Override public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheRequest = null;
		}
	};

	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;

	/**
	 * Background pass that reconciles cache entries with files on disk; onStop cancels it and
	 * drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Track-info dialog state, saved and restored through the instance bundle so an open dialog
	 * and its scroll position survive recreation; pendingTrack is the item being looked up and
	 * trackInfoTask the lookup that is running.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrack;
	InfoTask trackInfoTask;
	/**
	 * Last text given to setTrackTitle; saved with the instance state and compared with the
	 * no_track string when playback stops or the title changes while stopped.
	 */
	private String statusText;

	/**
	 * Uri that hasNewHtml compares against: a live stream whose uri equals it gets no stream
	 * lookup. Saved and restored with the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * Control views are looked up lazily and cached; onStop drops trackTitleView and seekBar so
	 * they are found again next time.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Toggles the visibility of the current time view while blinking
	private BlinkTask blinkTimer = new BlinkTask(new Runnable() {
		@Override public void run() {
			if (currentTimeView != null) {
				// Visibility is set from the flag before flipping it, so successive runs alternate
				// visible and invisible; before the time view has been found a run does nothing.
				currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time from the service position and re-posts itself one second
	 * later for as long as the service reports playing, so it stops by itself after a pause or
	 * stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 shows 0:00 in the time view, while the seek bar still
					// receives the raw -1.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Posting through a view runs the next update on the UI thread; without a
						// seek bar the time view is used for posting instead.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTime(TimeFormat.format(position));
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

//-------------------------------------------------------------------------------------------------
// Inner classes
//-------------------------------------------------------------------------------------------------

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the playlist manager's results: a loaded or expanded playlist replaces the local
		 * one and goes to the service, a failed load triggers expansion from resources, and an
		 * expansion error stops the refresh spinner.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean syncPlayer = false;
			if ("com.ixlevan.banjarmasinradios.Radio175428.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// syncPlayer can only become true with a bound service that has no playlist or the
				// same one, which also guarantees audioService is non-null where syncPlayer is
				// used below.
				if (audioService != null) {
					Playlist otherPlaylist = audioService.getPlaylist();
					syncPlayer = otherPlaylist == null ||
						otherPlaylist.isSame(playlist);
				}
				// Repeat is reset to OFF on each loaded playlist, while shuffle comes from the
				// saved preference through getPlaylistMode.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist =
					Radio175428_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist runs first so the new playlist already carries the
					// service's current track and player state when the list is redrawn and the
					// playlist saved.
					syncServicePlaylist(playlist);
					updatePlaylistView();
					savePlaylist();
					if (syncPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// After the swap the controls are resynced and a paused service restarts the
					// blink, as on connection.
					syncPlayerUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.ixlevan.banjarmasinradios.Radio175428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.ixlevan.banjarmasinradios.Radio175428.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null) {
					Playlist otherPlaylist = audioService.getPlaylist();
					syncPlayer = otherPlaylist == null ||
						otherPlaylist.isSame(playlist);
				}
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();

				Playlist expandedPlaylist =
					Radio175428_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Unlike the loaded case the playlist is not saved here, since expandPlaylist
					// asks the manager to save after expanding.
					syncServicePlaylist(playlist);
					updatePlaylistView();
					if (syncPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops whether or not a playlist came back from the expansion.
				stopRefreshAnimation();
			} else if ("com.ixlevan.banjarmasinradios.Radio175428.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do here
			} else if ("com.ixlevan.banjarmasinradios.Radio175428.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorString = intent.getStringExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.STATUS");
				if (errorString != null) {
					// The status extra holds the name of a PlaylistStatus constant; only
					// ERROR_EXPANDING needs handling, to end the spinner started by
					// expandPlaylist.
					PlaylistStatus status = PlaylistStatus.valueOf(errorString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Both ringtone results are received but lead to no UI change.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlevan.banjarmasinradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to do here
			} else if ("com.ixlevan.banjarmasinradios.SetRingtoneService.ERROR".equals(action)) {
				// nothing to do here
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Mirrors the service's broadcasts into the control bar and the list.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// ignore any broadcasts from any services not playing this playlist
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.ixlevan.banjarmasinradios.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.STATE");
				@SuppressWarnings("unused")
				int type = intent.getIntExtra(
					"com.ixlevan.banjarmasinradios.extra.PLAYER_TYPE", 0);
				// The state extra holds a PlaybackState name; each state sets the buttons, the
				// blinking and the time display.
				PlaybackState state = PlaybackState.valueOf(stateString);
				switch (state) {
				// Preparing shows the new title, the pause button and a reset time of 0:00, and
				// stops any blinking left over from a pause.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					if (blinkTimer != null) {
						if (currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Playing:
					// Playing resyncs the whole control bar, which also restarts the progress
					// updater, and ends any blinking.
					syncPlayerUi();
					updatePlayButtons(true);
					if (blinkTimer != null) {
						if (currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;
				// Paused shows the play button and starts blinking the time display.
				case Paused:
					updatePlayButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				// Stopped can arrive after onStop cleared seekBar, so the view is looked up again
				// before its progress is reset.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayButtons(false);
					if (blinkTimer != null) {
						if (currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					// The title is cleared unless it already shows the no_track text, so a stopped
					// player keeps that placeholder.
					if (statusText != null &&
							!statusText.equals(
								getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
				}
				// Every state change repaints the list so row highlights follow the service.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlevan.banjarmasinradios.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when missing; without a seek bar only the time
				// text is updated.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ixlevan.banjarmasinradios.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				} else {
					int position = intent.getIntExtra("com.ixlevan.banjarmasinradios.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.ixlevan.banjarmasinradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder; real text arriving while stopped is
				// blanked unless the placeholder is already shown, matching the Stopped handling
				// above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null &&
						audioService.getState() ==
							PlaybackState.Stopped) {
						if (statusText != null &&
							!statusText.equals(
								getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.ixlevan.banjarmasinradios.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do right now
			} else if ("com.ixlevan.banjarmasinradios.broadcast.ERROR".equals(action)) {
				// A broadcast without a message leaves the title unchanged.
				String errorText = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
		}
	}

//-------------------------------------------------------------------------------------------------
// AppCompatActivity methods
//-------------------------------------------------------------------------------------------------

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

//-------------------------------------------------------------------------------------------------
// Activity methods
//-------------------------------------------------------------------------------------------------

	@Override public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Returning from the system write-settings screen: if writing is now allowed and a request
		// is stored, it continues into the storage permission step; otherwise the pending request
		// is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					requestStorageForRingtone(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Control-bar clicks; play, pause and stop go to the service as started intents and need a
	 * connected service, while prev and next fall back to moving the local index.
	 */
	@Override public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands this playlist to the service first so the track index refers to it; with
			// no playlist index 0 is sent.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent serviceIntent = new Intent(
						audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.ixlevan.banjarmasinradios.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.ixlevan.banjarmasinradios.extra.PLAYER_TYPE", 3);
					startService(serviceIntent);

					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(
						audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(
						audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// When the service is on this playlist it changes tracks itself; otherwise only
				// the local current index moves and the list is repainted, leaving playback
				// untouched.
				if (isPlayingThisPlaylist()){
					Intent serviceIntent = new Intent(
						audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(
						audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
				if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the current
				// mode counts as OFF, so the first tap selects ONE_TRACK.
				switch (playlist != null ? playlist.repeatMode : RepeatMode.OFF) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
				}
			}
		}
	}

	/**
	 * Dispatches a context-menu choice; an item id of -1 or an unknown group goes to the base
	 * class, while any handled group returns true even when its action was skipped.
	 */
	@Override public boolean onContextItemSelected(MenuItem item) {
		int groupId = item.getGroupId();
		int trackIndex = item.getItemId();
		// Each context item carries the track index as its item id and the action as its group id.
		// Groups 1, 2, 3, 4 and 6 must match the ids used in onCreateContextMenu.
		boolean validTrack = (trackIndex != -1);
		if (validTrack) {
			switch(groupId) {
				case 1:	// Ringtone
					// Ringtone, notification and alarm follow the same path, each behind its
					// allowed flag: with write-settings access the storage permission is checked
					// next, otherwise the user is first sent to grant that access.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStorageForRingtone(REQUEST_SET_RINGTONE, trackIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
						}
					}
					break;
				case 2:	// Notification
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStorageForRingtone(REQUEST_SET_NOTIFICATION, trackIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, trackIndex);
						}
					}
					break;
				case 3: // Alarm
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStorageForRingtone(REQUEST_SET_ALARM, trackIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_ALARM, trackIndex);
						}
					}
					break;
				case 4: // Share
					if (shareAllowed) {
						// Share text comes from getNowPlayingText; an item that yields empty text,
						// one with neither title nor uri, falls back to the station name.
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null) {
								String text = getNowPlayingText(currentItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to,
										AppUtils.getStationName(this, stationId));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// Track info only opens the progress dialog; onPrepareDialog then starts the
				// lookup for pendingTrack.
				case 6:	// Track Info
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(trackIndex);
						if (currentItem != null) {
							pendingTrack = currentItem;
							showDialog(ID_PROGRESS);
						}
					}
					break;
				case 11:	// Enqueue & Play
					{
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							// Enqueue and play applies only to downloadable items that are not
							// live streams; other items are ignored without a message.
							if (currentItem != null &&
								currentItem.isDownloadable() &&
								!currentItem.type.isLiveStream()) {

								// Builds a PendingIntent for AudioService's PLAY action carrying
								// the track index, player type 3, the playlist id, the manager's
								// action prefix and, when present, the title; it is handed to the
								// cache service as the autoplay intent.
								int requestCode = IdGenerator.next();

								Playlist thePlaylist = playlist;
								String fileName = currentItem.title;

								Intent autoPlayIntent = new Intent(
									"com.ixlevan.banjarmasinradios.audio.action.PLAY", null, this, AudioService.class);

								autoPlayIntent.putExtra("com.ixlevan.banjarmasinradios.extra.TRACK_INDEX", trackIndex);
								autoPlayIntent.putExtra("com.ixlevan.banjarmasinradios.extra.PLAYER_TYPE", 3);
								if (thePlaylist != null) {
									autoPlayIntent.putExtra("com.ixlevan.banjarmasinradios.extra.PLAYLIST_ID", thePlaylist.id);
								}

								autoPlayIntent.putExtra(
									"com.ixlevan.banjarmasinradios.extra.PLAYLIST_MANAGER_PREFIX",
									Radio175428_PlaylistManager.getActionPrefix());

								if (fileName != null && !fileName.isEmpty()) {
									autoPlayIntent.putExtra(
										"com.ixlevan.banjarmasinradios.extra.TITLE", fileName);
								}

								// A second PendingIntent, for the manager's load of the saved
								// playlist file, rides inside the play intent; it gets its own
								// request code from IdGenerator.
								Intent loadIntent = Radio175428_PlaylistManager.createLoadIntent(this,
									"Radio175428_playlist.json");

								int loadRequestCode = IdGenerator.next();

								PendingIntent loadPendingIntent = PendingIntent.getService(this,
									loadRequestCode, loadIntent, 0);

								autoPlayIntent.putExtra(
									"com.ixlevan.banjarmasinradios.extra.PLAYLIST_LOAD_INTENT",
									loadPendingIntent);

								PendingIntent pendingIntent = PendingIntent.getService(this,
									requestCode, autoPlayIntent, 0);

								if (pendingIntent != null) {
									// A bound cache service takes the download directly; otherwise
									// the DOWNLOAD action is sent with the uri, AUTOPLAY set to
									// true and the autoplay intent.
									if (audioCacheService != null) {
										audioCacheService.enqueueDownload(
											currentItem.uri,
											false,
											true,
											pendingIntent);
									} else {
										Intent intentCache = new Intent(
											"com.ixlevan.banjarmasinradios.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
										intentCache.putExtra("com.ixlevan.banjarmasinradios.extra.FROM_URI",
											currentItem.uri);
										intentCache.putExtra("com.ixlevan.banjarmasinradios.extra.AUTOPLAY", true);
										intentCache.putExtra(
											"com.ixlevan.banjarmasinradios.extra.AUTOPLAY_INTENT",
											pendingIntent);
										startService(intentCache);
									}
									getEventPrefix();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				case 12:	// Cache
					{
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null &&
								currentItem.isDownloadable() &&
								!currentItem.type.isLiveStream()) {
								// Caching without autoplay goes through the bound cache service
								// when there is one, or a DOWNLOAD intent with AUTOPLAY false.
								if (audioCacheService == null) {
									Intent intentCache = new Intent(
										"com.ixlevan.banjarmasinradios.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									intentCache.putExtra("com.ixlevan.banjarmasinradios.extra.FROM_URI",
										currentItem.uri);
									intentCache.putExtra("com.ixlevan.banjarmasinradios.extra.AUTOPLAY", false);
									startService(intentCache);
								} else {
									audioCacheService.download(currentItem.uri);
								}
							}
						}
					}
					break;
				case 13:	// Stop download
					// Cancelling needs a bound cache service; without one this choice does
					// nothing.
					if (playlist != null && audioCacheService != null) {
						AudioItem currentItem = playlist.getItem(trackIndex);
						if (currentItem != null) {
							audioCacheService.cancelDownload(currentItem.uri);
						}
					}
					break;
				// Play and go-to-position both start the chosen track through playTrack.
				case 14:	// Play
				case 15:	// Go to this position
					playTrack(trackIndex);
					{
						getEventPrefix();
						getActivityTitleForAnalytics();
					}
					break;
				case 16:	// Pause
					{
						if (audioService != null && playlist != null) {
							Playlist servicePlaylist = audioService.getPlaylist();
							boolean currentlyPlaying =
								playlist.isSame(servicePlaylist);
							// Pause, stop and reset act only when the service is on this playlist
							// and the row is the current one.
							if (currentlyPlaying &&	playlist.isCurrentIndex(trackIndex)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent serviceIntent = new Intent(
									audioService.getPauseAction(), null, this, audioService.getClass());
								startService(serviceIntent);
							}
						}
					}
					break;
				case 17:	// Stop
					{
						if (audioService != null && playlist != null) {
							Playlist servicePlaylist = audioService.getPlaylist();
							boolean currentlyPlaying =
								(playlist.isSame(servicePlaylist));
							if (currentlyPlaying && playlist.isCurrentIndex(trackIndex)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent serviceIntent = new Intent(
									audioService.getStopAction(), null, this, audioService.getClass());
								startService(serviceIntent);
							}
						}
					}
					break;
				case 18:	// Reset
					{
						// Reset stops the service only when this row is its current track, and
						// whenever the cache service is bound it sets the item's cached size to 0;
						// the list repaints only if one of these happened.
						boolean repaint = false;
						if (audioService != null && playlist != null) {
							Playlist servicePlaylist = audioService.getPlaylist();
							boolean currentlyPlaying = playlist.isSame(servicePlaylist);
							if (currentlyPlaying && playlist.isCurrentIndex(trackIndex)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.stopPlayback();
								if (audioCacheService != null) {
									audioCacheService.setItemSize(
										playlist.getItemUri(trackIndex), 0);
								}
								repaint = true;
							} else if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
								repaint = true;
							}
							if (repaint) {
								RecyclerView.Adapter adapter = playlistView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				case 19: // Remove
					{
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null) {
								// Removal goes through the bound cache service or, when there is
								// none, a DELETE intent carrying the uri.
								if (audioCacheService == null) {
									Intent intentCache = new Intent(
										"com.ixlevan.banjarmasinradios.AudioCache.action.DELETE", null,	getApplicationContext(),
										AudioCacheService.class);
									intentCache.putExtra("com.ixlevan.banjarmasinradios.extra.FROM_URI", currentItem.uri);
									startService(intentCache);
								} else {
									audioCacheService.deleteCache(currentItem.uri);
								}
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		// An item id of -1 means the menu item carried no track.
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the controls and list, restores saved state, then either builds the playlist from
	 * resources or starts an asynchronous load whose result arrives through
	 * PlaylistManagerReceiver.
	 */
	@SuppressWarnings("deprecation")
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio175428_activity_title);

		// The player controls come from a ViewStub switched to the radio_controls layout; if
		// inflation returns nothing the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// The inflated root keeps the id from its own layout instead of taking one from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only when not yet cached, then given this activity as click
		// listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = AppUtils.getDefaultStationId(this);
		}

		boolean needTrackInfo = false;

		// Restored values bring back an open or pending track-info dialog, the title text and the
		// refresh-menu state after recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingTrack means a lookup was running, which below forces a playlist load
			// with max age 0.
			needTrackInfo = pendingTrack != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// -1 when the intent names no track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play of the first track applies only to a fresh launch that did not come from the
		// notification.
		autoPlayPending = ((savedInstanceState == null) && !fromNotification);

		// When the manager is already loading or expanding, no new request is made; the running
		// one will broadcast its result.
		if (!Radio175428_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio175428_track_types,
				R.array.Radio175428_track_files);

			if (playlistExpandable) {
				// Start the asynchronous load but don't do anything with the
				// playlist until it is returned to us as a broadcast.
				refreshNeeded = true;

				// 86400000 ms is 24 hours; the age limit drops to 0 when the track-info dialog is
				// showing or a lookup was pending.
				long maxAge = (showingTrackInfo || needTrackInfo) ? 0L : 86400000L;
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// with shuffle from preferences and repeat off, and shown at once.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.name = "Radio175428/radio_playlist_5";
				Playlist.Builder tracksBuilder = builder.fromResources(this,
						R.array.Radio175428_track_files,
						R.array.Radio175428_track_titles,
						R.array.Radio175428_track_descriptions,
						R.array.Radio175428_track_types);
				tracksBuilder.loadMode = LoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlaylistMode();
				tracksBuilder.repeatMode = RepeatMode.OFF;
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();

				updatePlaylistView();
			}
		} else {
			// Only a fresh start recomputes expandability here; a restored instance keeps the
			// values from its bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio175428_track_types,
					R.array.Radio175428_track_files);

				refreshNeeded = playlistExpandable;
			}

			// An expansion already in progress keeps the refresh spinner running.
			if (Radio175428_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys then adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override public void onDelayedAdLoad()
	{
		// Reloads the ad into the same layout when the base class asks for a delayed load.
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	/**
	 * Creates the two dialogs used with showDialog: the track-info view and the indeterminate
	 * progress shown while a lookup runs.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case ID_TRACK_INFO:
			LayoutInflater li = LayoutInflater.from(this);
			// The inflated view is kept so refreshTrackInfoViews can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView =
				li.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					// OK and cancel both clear showingTrackInfo, so a recreated activity does not
					// mark the dialog as open.
					@Override public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			break;
		case ID_PROGRESS:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) {
					// Cancelling the progress stops the lookup task and removes the dialog so it
					// is created afresh next time; with no task the dialog just closes.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(ID_PROGRESS);
					}
				}
			});
			dialog = progress;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Builds the toolbar menu: share is pinned to the bar on API 11 and later, and the refresh
	 * item exists only while refreshNeeded holds.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				if (Build.VERSION.SDK_INT >= 11) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					if (Build.VERSION.SDK_INT >= 14) {
						shareItem.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept so the spinner can be started and stopped; a start requested
		// before the menu existed is carried out here through startProgressPending.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override public void onDestroy() {
		// Any running lookup is cancelled and the service reference dropped; the binding itself
		// was already released in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles toolbar actions; a true result ends handling here, false passes the item on to the
	 * base class.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int playlistModeOptionId = item.getItemId();
		RepeatMode repeatMode = RepeatMode.OFF;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		switch (playlistModeOptionId) {
			// This action always reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			// Repeat choices apply only with a playlist present; otherwise the item falls through
			// to the base class.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;
			// Manual refresh saves the scroll position first, then re-expands the playlist from
			// resources, which also starts the spinner.
			case R.id.refresh:
				{
					saveListState();

					expandPlaylist();

					getEventPrefix();
					getActivityTitleForAnalytics();
					result = true;
				}
				break;
			case R.id.share:
				{
					// Share text prefers what an active service is playing, then the local current
					// track, then the station name; a remote current item adds its uri, so title
					// "A" playing remote uri "u" gives the listening_to text for "A" followed by "
					// u".
					String text = "";
					if (audioService != null && audioService.isActive()) {
						String title = audioService.getNowPlayingText();
						// The no_track placeholder counts as no title.
						if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, title);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.isRemote()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += currentItem.uri;
						}
					} else if (playlist != null) {
						int currentIndex = playlist.getCurrentIndex();
						// With no current track, the station-name text is used below.
						if (currentIndex != -1) {
							text = getNowPlayingText(playlist.getCurrentItem());
						}
					}
					if (text.length() == 0) {
						text = getString(R.string.listening_to,
							AppUtils.getStationName(this, stationId));
					}
					Intent shareIntent =
						new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
					startActivity(shareIntent);
					result = true;
				}
				break;
			case R.id.stop:
				{
					if (audioService != null) {
						Intent serviceIntent = new Intent(
							audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					result = true;
				}
				break;
			default:
		}
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list's scroll position on every pause; configRetained is cleared until the next
	 * retain call sets it.
	 */
	@Override public void onPause() {
		super.onPause();
		saveListState();

		configRetained = false;
	}

	/**
	 * ID_TRACK_INFO fills its views each time it is shown; ID_PROGRESS starts the lookup that
	 * suits pendingTrack.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case ID_TRACK_INFO:
			refreshTrackInfoViews();
			break;
		case ID_PROGRESS:
			if (pendingTrack != null) {
				final AudioItem trackItem = pendingTrack;

				// Live streams get a stream-info lookup unless their uri equals lastBadHtml, in
				// which case the dialog opens at once with an empty result.
				if (trackItem.type.isLiveStream()) {
					if (hasNewHtml(trackItem.uri)) {
						pendingTrack = trackItem;

						StreamInfoTask.Callback listener = new TrackLookupCallback(this, trackItem);
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(trackItem.uri);
					} else {
						showTrackInfo(trackItem, ResolvedItem.empty());
					}
				} else {
					pendingTrack = trackItem;

					InfoCallback listener = new TrackInfoLoadedCallback(this, trackItem);
					// Items stored in the app's assets are read through an asset file descriptor;
					// all others go to the cache lookup by uri.
					if (trackItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;

						try {
							String uri = trackItem.uri;
							String folder = playlist.folder;
							// With folder "music" and uri "a.mp3" the asset path is "music/a.mp3";
							// a null or empty folder leaves "a.mp3".
							String path = (folder != null && !"".equals(folder)) ?
								(folder + "/" + uri) : uri;

							assetTask.execute(getAssets().openFd(path));
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrack = null;

							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(this, trackItem));
							}
						}
					} else {
						CacheInfoTask cacheTask = new CacheInfoTask(listener);
						trackInfoTask = cacheTask;
						cacheTask.execute(trackItem.uri);
					}
				}
			} else {
				// Showing the progress dialog with no pending track reports a failure instead.
				if (handler != null) {
					handler.post(new ShowInfoFailedRunnable(this));
				}
			}
			break;
		default:
			break;
		}
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Completes a ringtone request once storage permission is answered; the track comes from
	 * pendingTrackIndex, and both pending fields are reset whatever the answer.
	 */
	@Override public void onRequestPermissionsResult(
		int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
		case REQUEST_SET_RINGTONE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_SET_NOTIFICATION:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_SET_ALARM:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override protected void onRestart() {
		super.onRestart();
		// Coming back from the background with an expandable playlist refreshes ads and follows
		// the manager's saved status: an expanded playlist is expanded again, a saved one reloaded
		// with a 24-hour age limit.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus = Radio175428_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override public void onResume() {
		super.onResume();
	}

	@Override public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause clears it
		// again.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the track-info state, title text and refresh-menu flags that onCreate reads back; the
	 * scroll offset is taken from the dialog only while it is showing.
	 */
	@Override public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player mode, binds to AudioService once and registers the three local receivers,
	 * then syncs the controls with whatever the service is doing.
	 */
	@Override public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerMode(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// player type 3 travel in the bind intent.
			Intent intent = new Intent("com.ixlevan.banjarmasinradios.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.ixlevan.banjarmasinradios.extra.PLAYER_TYPE", 3);
			this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only when absent, and onStop unregisters and nulls them, so
		// each start registers each receiver once.
		if (audioReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("com.ixlevan.banjarmasinradios.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixlevan.banjarmasinradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlevan.banjarmasinradios.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixlevan.banjarmasinradios.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlevan.banjarmasinradios.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("com.ixlevan.banjarmasinradios.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixlevan.banjarmasinradios.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("com.ixlevan.banjarmasinradios.Radio175428.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixlevan.banjarmasinradios.Radio175428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixlevan.banjarmasinradios.Radio175428.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixlevan.banjarmasinradios.Radio175428.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixlevan.banjarmasinradios.Radio175428.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// With a service still connected from before, the controls are brought up to date straight
		// away.
		syncPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is busy with it, cancels the cache task,
	 * unbinds and unregisters what onStart set up, drops cached views and stops the spinner.
	 */
	@Override public void onStop() {
		super.onStop();

		// Save the playlist state unless the playlist manager is already saving or expanding it.
		if (playlistExpandable &&
			!(Radio175428_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested) {
			this.unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override protected boolean isDetailActivity() {
		return false;
	}

	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override protected boolean isParentReachable() {
		// The parent is reachable only when parentChecker reports it for the "material" tag.
		return parentChecker.isReachable(this, "material");
	}

	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

//-------------------------------------------------------------------------------------------------
// ToolbarActivity methods
//-------------------------------------------------------------------------------------------------

	@Override protected void onToolbarSwatchReady(int colorSwatch, int textColor) {
		// -1 means no swatch: the control bar keeps its background and only the text color is
		// applied.
		if (colorSwatch != -1) {
			toolbarSwatchColor = colorSwatch;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColors(textColor);
	}

//-------------------------------------------------------------------------------------------------
// Analytics
//-------------------------------------------------------------------------------------------------

	@Override protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio175428_activity_title);
	}

//-------------------------------------------------------------------------------------------------
// PlaylistAdapter.OnItemClickListener methods
//-------------------------------------------------------------------------------------------------

	@Override public final void onItemClick(int position) {
		// Negative positions are ignored; any other row starts playing through playTrack, which
		// stops early if the adapter has no item there.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

//-------------------------------------------------------------------------------------------------
// PlaylistAdapter.OnContextMenuListener methods
//-------------------------------------------------------------------------------------------------

	@Override public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Nothing is added for an invalid row; track info is offered only when the row has an
		// item, and the ringtone entry also needs telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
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

//-------------------------------------------------------------------------------------------------
// Other methods
//-------------------------------------------------------------------------------------------------

	private static String getEventPrefix() {
		// Evaluates to "radio_event".
		return ("Radio".toLowerCase() + "_event");
	}

	/**
	 * Publishes the playlist through Radio175428_PlaylistManager.setCurrentPlaylist, since the
	 * SAVE intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"com.ixlevan.banjarmasinradios.Radio175428.PlaylistManager.action.SAVE", null, this, Radio175428_PlaylistManager.class);
		intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILENAME", "Radio175428_playlist.json");
		Radio175428_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	/**
	 * Asks the manager to load the saved playlist file with the given age limit in milliseconds;
	 * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.ixlevan.banjarmasinradios.Radio175428.PlaylistManager.action.LOAD", null, this, Radio175428_PlaylistManager.class);
		intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILENAME", "Radio175428_playlist.json");
		intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * Seeds the manager with an empty playlist carrying name, load mode, shuffle, repeat and
	 * owner, then passes the ids of the four resource arrays and asks for a save to the same file
	 * name after expanding.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ixlevan.banjarmasinradios.Radio175428.PlaylistManager.action.EXPAND", null,
			this.getApplicationContext(), Radio175428_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Radio175428/radio_playlist_5";
		builder.loadMode = LoadMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio175428_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio175428_track_files);
		intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio175428_track_titles);
		intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio175428_track_descriptions);
		intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio175428_track_types);
		intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.FILENAME", "Radio175428_playlist.json");
		intent.putExtra("com.ixlevan.banjarmasinradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		this.startService(intent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches the
		// receiver.
		startRefreshAnimation();
	}

	/*
	 * Hands a newly loaded or expanded playlist to the service. If it is a new
	 * version of the playlist the service is playing, the service's current
	 * track and player state are carried over to it.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist radioPlaylist = audioService.getPlaylist();
			if (radioPlaylist != null) {
				Playlist.ensureInitialized();

				// When the service's playlist no longer matches the local one, it must still be
				// the same playlist for the new copy to be handed over; otherwise the method
				// returns and leaves the service alone.
				if (!radioPlaylist.matches(playlist)) {
					if (!radioPlaylist.isSame(newPlaylist)) {
						return;
					}
					// If the service's copy has index 4 and holds the current item there, 4 is
					// reused as is; if its index is -1 or holds another item, the current item is
					// searched in the new playlist first as an item and then by uri.
					int newIndex = radioPlaylist.getCurrentIndex();
					if (newIndex == -1 ||
						!AudioItem.isSameItem(radioPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						// Search the new playlist for the track the service is on
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							newIndex = newPlaylist.indexOf(currentTrack);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					// An index of -1 or past the end leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// Reached whenever the service already had a playlist, so the new one carries the
				// service's state.
				newPlaylist.playerState = audioService.getState();
			}
			// A service with no playlist simply receives the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Brings title, time and buttons in line with the service, but only when the service is on
	 * this playlist; the title is set only while its view is not cached, and the progress updater
	 * starts for a playing service.
	 */
	private void syncPlayerUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTime((position != -1) ? TimeFormat.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTime("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Starts the refresh spinner now if the menu item exists, or leaves startProgressPending set
	 * so onCreateOptionsMenu starts it.
	 */
	private void startRefreshAnimation() {
		boolean startPending = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startPending = false;
		}
		startProgressPending = startPending;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressPending = false;
	}

	/**
	 * False without a service or a local playlist; otherwise Playlist.isSame decides.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			result = playlist.isSame(audioService.getPlaylist());
		}
		return result;
	}

	/**
	 * Preferences file holding the shuffle and repeat settings.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.ixlevan.banjarmasinradios.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A saved PLAYLIST_MODE wins; without it the mode comes from the local playlist, then the
	 * service, then SEQUENTIAL.
	 */
	private ShuffleMode getPlaylistMode() {
		String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
		ShuffleMode result = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Creates the adapter on first use or swaps its playlist, restores the scroll position, then
	 * runs a pending auto-play: an explicit track first, else track 0, started only if the service
	 * is stopped or paused on another playlist.
	 */
	private void updatePlaylistView() {
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
				this, this, this, playlist, R.layout.audio_list_row_radio175428);
			playlistView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListIndex();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist otherPlaylist = audioService.getPlaylist();
				boolean syncPlayer = playlist.isSame(otherPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !syncPlayer)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				Playlist otherPlaylist = audioService.getPlaylist();
				boolean syncPlayer = playlist.isSame(otherPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !syncPlayer)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Scrolls to the position saved by saveListState, or to the top when none was saved.
	 */
	private void restoreListIndex() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * The local index moves before the adapter is asked for the item, so a row with no item ends
	 * the call with the index already changed.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem trackToPlay = (adapter != null) ?
			adapter.getItem(trackIndex) : null;
		if (trackToPlay == null) {
			return;
		}
		// With a service, the playlist is handed over with auto-play off and the PLAY action sent
		// with the track index.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(
				audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlevan.banjarmasinradios.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			// Clearing the cached title view makes syncPlayerUi set the new title.
			trackTitleView = null;

			// Without a live connection the play intent is also used to bind, so
			// onServiceConnected will resync; otherwise the controls are synced now.
			if (!serviceBound) {
				bindRequested = true;
				this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlayerUi();
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, together with the player state and
	 * current track index, in this activity's preferences.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * textColor -1 means the icon color is read from the toolbar theme, keeping the default when
	 * the theme gives none; the chosen color tints the play, pause and stop buttons and both text
	 * views.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int resId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				toolbarTextColor = ThemeAttrs.getIconColor(ThemeAttrs.obtainAttributes(this, resId));
			}
		} else {
			toolbarTextColor = textColor;
		}
		toolbarTintColor = toolbarTextColor;
		int resId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			toolbarTintColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.obtainAttributes(this, resId), toolbarTextColor);
		}

		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}

		image = (ImageView)findViewById(R.id.stop);
		if (image != null) {
			image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pause shows and play hides only while playing and on this playlist; in every other case play
	 * is shown.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean status = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (status) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (status) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override protected void onUserLeaveHint()
	{

	}

	/**
	 * Applies the mode to both the local and the service playlist and stores it under
	 * PLAYLIST_MODE, where getPlaylistMode reads it back; a null or empty message shows no toast.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist otherPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (otherPlaylist != null) {
			otherPlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat goes to the service, the local playlist and the REPEAT_MODE preference; the menu path
	 * passes no message, so only the indicator tap shows a toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * One Toast is reused, so a new message replaces the text of the toast already on screen.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * statusText is recorded even when the title view cannot be found yet.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(final String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Builds the share text. Title "A", artist "B" and album "C" give "A (B, C)", and a
	 * displayable item adds " " and its uri. With no title only the uri is used. A non-empty result
	 * is passed through the listening_to string.
	 */
	private String getNowPlayingText(AudioItem track) {
		String result = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Example: title "A" with only year "1999" gives "A (1999)", and album "C" with
				// year "1999" but no artist gives "A (C, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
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
				result = title;
				if (track.isRemote()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += track.uri;
				}
			} else {
				// A track without a title falls back to its uri, or stays empty when that is empty
				// too.
				String url = track.uri;
				if (url != null && url.length() > 0) {
					result = track.uri;
				}
			}
		}
		if (result.length() > 0) {
			result = getString(R.string.listening_to, result);
		}
		return result;
	}

	/**
	 * Telephony is assumed when no TelephonyManager is available; otherwise any phone type other
	 * than NONE counts.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager telephonyManager =
			(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			result = (telephonyManager.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE);
		}
		return result;
	}

	/**
	 * Checks in order for mounted external storage, a playlist, a valid index, a non-live item
	 * and, for ringtones, telephony, showing a toast and stopping at the first failure; then
	 * SetRingtoneService receives the item, the folder and the type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		boolean isMounted = isExternalStorageMounted();
		if (!isMounted) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = (playlist != null && playlist.isValidIndex(trackIndex)) ?
				playlist.getItem(trackIndex) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream,
							getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.ixlevan.banjarmasinradios.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra(
					"com.ixlevan.banjarmasinradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.ixlevan.banjarmasinradios.SetRingtoneService.RINGTONE_TYPE",
					ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the request, then without storage permission either explains first when a rationale
	 * is due or requests at once with the request type as code; with permission already granted it
	 * sets the sound immediately and clears the pending fields.
	 */
	private void requestStorageForRingtone(int requestType, int trackIndex) {
		pendingPermissionRequest = requestType;
		pendingTrackIndex = trackIndex;
		int permission = ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before requesting it again
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
					new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored request type is the permission request code, so
								// onRequestPermissionsResult knows which sound to set.
								ActivityCompat.requestPermissions(Radio175428.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override public void onCancel(DialogInterface dialog) {
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestType);
			}
		} else {
			// Permission has already been granted
			switch (requestType) {
			case REQUEST_SET_RINGTONE:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the user to allow writing system settings and opens the system screen for this package
	 * on OK; the pending request stays stored until onActivityResult checks the outcome.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		pendingPermissionRequest = requestType;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
			new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.ixlevan.banjarmasinradios"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						}
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(
		String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime grant for writing settings, so the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Maps a RingtoneManager type to its label; any other type throws, and every caller passes one
	 * of the three handled types.
	 */
	private String getTypeLabel(int type) {
		int resId = -1;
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Clears the running lookup and posts the UI work to the handler, which closes the progress
	 * dialog, fills the trackInfo fields and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem trackItem, final ResolvedItem itemInfo) {
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override public void run() {
					removeDialog(ID_PROGRESS);
					String shoutcast = "";

					// A non-empty result puts its description under the title after two line
					// separators and builds the stream status block: online state, current and
					// unique listeners, peak, maximum and bitrate, one per line.
					if (itemInfo != null && itemInfo != ResolvedItem.empty()) {
						String eol = System.getProperty("line.separator");

						String desc = itemInfo.getDescription();
						if (desc.length() > 0) {
							trackInfoTitle = trackItem.title + eol + eol + desc;
						} else {
							trackInfoTitle = trackItem.title;
						}
						shoutcast =
							getString(itemInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
							getString(R.string.metadata_current_listeners,
								itemInfo.currentListeners, itemInfo.uniqueListeners) + eol +
							getString(R.string.metadata_peak_listeners, itemInfo.peakListeners) + eol +
							getString(R.string.metadata_max_listeners, itemInfo.maxListeners) + eol +
							getString(R.string.metadata_bitrate, itemInfo.bitrate);
					} else {
						trackInfoTitle = trackItem.title;
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are cleared, so only the title, stream and
					// description sections can show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// onPrepareDialog then calls refreshTrackInfoViews to fill the dialog.
					showDialog(ID_TRACK_INFO);

					hasNewHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Ends the lookup: nothing is left to save or cancel.
	 */
	void cancelTrackInfoRequest() {
		trackInfoTask = null;
		pendingTrack = null;
	}

	/**
	 * Called once the trackInfo fields hold new values, so the dialog opens at the top.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Fills the open info dialog's views from the trackInfo fields.
	 */
	void refreshTrackInfoViews() {
		// Each section's heading, divider and text are shown with the value when it is non-empty
		// and hidden with GONE otherwise; nothing happens unless the dialog is marked as showing
		// and its view exists.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(
							getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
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
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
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
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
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
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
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
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
							(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the description has been laid
							// out; the saved offset is restored only when there is a description.
							scrollView.post(new Runnable() {
								@Override public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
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
			}
		}
	}

	private boolean hasNewHtml(String fromUri) {
		// True for any non-null uri other than lastBadHtml; a null uri gives false.
		boolean result = (fromUri != null && !fromUri.equals(lastBadHtml));
		return result;
	}

	/**
	 * Checks each playlist item's cache entry against files on disk and the service's current
	 * track, and returns whether any entry changed so the list can be repainted.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Radio175428 activity;

		@Override protected final Object doInBackground(Object... params) {
			boolean changed = false;
			if (activity.playlist != null &&
				activity.audioCacheService != null) {

				// Both connectivity answers are read once for the whole pass.
				boolean cacheAllowed = ConnectivityChecker.isCacheAllowed();
				boolean downloadAllowed = ConnectivityChecker.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean thisPlaylist =
						activity.playlist.isSame(
							activity.audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() is compared
					// instead of the service's current item.
					AudioItem currentItem = thisPlaylist ?
						activity.audioService.getCurrentItem() :
						AudioItem.empty();
					int count = activity.playlist.size();
					// The loop stops early once the task is cancelled.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isPlaying = item.matches(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem entry =
									activity.audioCacheService.getCacheItem(uri);
								// Kept entries stay flagged only while caching is allowed and the file is
								// present; otherwise the flag is cleared.
								if (entry.cached) {
									boolean exists =
										(cacheAllowed &&
										 activity.audioCacheService != null &&
										 entry.fileName != null && entry.fileName.length() > 0);
									exists = exists && new File(
										activity.audioCacheService
										.getFilePath(entry.fileName)).exists();
									if (!exists) {
										activity.audioCacheService
											.setItemFlag(uri, false);
										changed = true;
									}
								} else {
									// An unflagged DOWNLOADED entry is flagged when its file
									// exists, or set back to NONE when the file is gone or caching
									// is not allowed; either way the pass counts as changed.
									if (entry.state == CacheState.DOWNLOADED) {
										boolean exists =
											(cacheAllowed &&
											 activity.audioCacheService != null &&
											 entry.fileName != null && entry.fileName.length() > 0);
										exists = exists && new File(
											activity.audioCacheService
											.getFilePath(entry.fileName)).exists();
										if (exists) {
											activity.audioCacheService
												.setItemFlag(uri, true);
										} else {
											activity.audioCacheService
												.setItemState(uri, CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheState state = entry.state;
								// QUEUED entries start downloading when downloads are allowed and
								// the item is downloadable and not a live stream.
								if (downloadAllowed && state == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if (state == CacheState.PLAYING ||
										   state == CacheState.STREAMING) {
									if (!thisPlaylist || !isPlaying) {
										// marked as playing although the service isn't playing it
										activity.audioCacheService
											.setItemState(uri, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current track then takes its live state: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (thisPlaylist && isPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService
											.setItemState(uri, CacheState.STREAMING);
									} else {
										activity.audioCacheService
											.setItemState(uri, CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService
										.setItemState(uri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run, and no play state is touched.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem entry =
									activity.audioCacheService.getCacheItem(uri);
								if (entry.cached) {
									boolean exists =
										(cacheAllowed &&
										 activity.audioCacheService != null &&
										 entry.fileName != null && entry.fileName.length() > 0);
									exists = exists && new File(
										activity.audioCacheService
										.getFilePath(entry.fileName)).exists();
									if (!exists) {
										activity.audioCacheService
											.setItemFlag(uri, false);
										changed = true;
									}
								} else {
									if (entry.state == CacheState.DOWNLOADED) {
										boolean exists =
											(cacheAllowed &&
											 activity.audioCacheService != null &&
											 entry.fileName != null && entry.fileName.length() > 0);
										exists = exists && new File(
											activity.audioCacheService
											.getFilePath(entry.fileName)).exists();
										if (exists) {
											activity.audioCacheService
												.setItemFlag(uri, true);
										} else {
											activity.audioCacheService
												.setItemState(uri, CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			// The boolean is boxed for onPostExecute, which unboxes it again.
			return changed;
		}

		@Override protected final void onCancelled() {
		}

		/**
		 * Repaints the list only after a completed pass that changed something.
		 */
		@Override protected final void onPostExecute(Object param) {
			boolean changed = ((Boolean)param).booleanValue();
			if (!isCancelled() && changed) {
				if (activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
