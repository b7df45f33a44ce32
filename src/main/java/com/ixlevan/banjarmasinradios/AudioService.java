/*
 * Owns at most one MediaPlayer and one current Playlist, and receives commands as intents in
 * onStartCommand. PLAY does one of three things: it resumes a paused item, plays an index of the
 * held playlist, or, for a playlist it lacks, sends the given PendingIntent so a manager loads it
 * and later calls onPlaylistLoaded, which finishes the request on the main thread. Each play
 * builds a fresh player and prepares it asynchronously; onPrepared starts it and raises the
 * foreground notification, and onCompletion chooses between repeat, next and stop. Every state or
 * text change is broadcast locally, and the static instance links manager threads to the live
 * service.
 */
package com.ixlevan.banjarmasinradios;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Random;

/**
 * Plays the items of a playlist with MediaPlayer. The screens bind to it, hand it their playlist
 * and command it with intents; it reports back through local broadcasts.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/**
	 * Preparing lasts from prepareAsync until onPrepared; Stopped also covers the case of having
	 * no item at all.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.ixlevan.banjarmasinradios.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	private static final String EXTRA_STATE = PREFIX + "extra.STATE";
	private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	private static final String CHANNEL_ID = "audio_playback";
	/**
	 * Reused for every track, so each startForeground replaces the one notification.
	 */
	private static final int NOTIFICATION_ID = 1;

	// Set in onCreate, read by the managers' worker threads.
	private static volatile AudioService instance;

	/**
	 * Taken from PLAY requests and echoed in every state broadcast; a request without the extra
	 * keeps the last value.
	 */
	public int playerType;

	/**
	 * Bound to the main looper, so work posted from worker threads touches the player on the main
	 * thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Random random = new Random();
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private String nowPlayingText = "";
	private boolean autoPlay = true;
	// A PLAY request waiting for its playlist to be loaded by the manager.
	private String pendingPlaylistId;
	/**
	 * Meaningful only while pendingPlaylistId is set.
	 */
	private int pendingIndex;

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Published only after broadcastManager is set, since onPlaylistLoaded may read it from
		// another thread.
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		// Cleared first so that no new load callback is posted to a service being destroyed.
		instance = null;
		stopPlayback();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action))
		{
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// A new playlist is loaded only when both an id and a load intent are given and the
			// held playlist is missing or has another id; otherwise the index refers to the held
			// playlist.
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
			{
				loadThenPlay(playlistId, index, loadIntent, intent.getStringExtra(EXTRA_TITLE));
			}
			else if (state == PlaybackState.Paused && playlist != null && currentItem.matches(playlist.getItem(index)))
			{
				// When paused on the same item at that index, the existing player resumes from its
				// position instead of preparing again.
				playlist.setCurrentIndex(index);
				player.start();
				startPlaying();
			}
			else
			{
				// play ignores a null playlist or an index the playlist rejects, leaving the state
				// unchanged.
				play(index);
			}
		}
		else if (ACTION_PAUSE.equals(action))
		{
			if (state == PlaybackState.Playing)
			{
				// Pausing drops foreground status and the notification, so the system may stop the
				// service while it is paused.
				player.pause();
				stopForeground(true);
				setState(PlaybackState.Paused);
			}
		}
		else if (ACTION_STOP.equals(action))
		{
			stopPlayback();
			// stopSelf ends the started service; clients still bound keep it alive until they
			// unbind.
			stopSelf();
		}
		else if (ACTION_PREVIOUS.equals(action))
		{
			if (playlist != null)
			{
				int index = playlist.getCurrentIndex();
				playlist.previous();
				// previous may leave the cursor where it was, for example at the start, and only a
				// real move restarts playback.
				if (playlist.getCurrentIndex() != index)
				{
					play(playlist.getCurrentIndex());
				}
			}
		}
		else if (ACTION_NEXT.equals(action))
		{
			if (playlist != null && moveToNext())
			{
				play(playlist.getCurrentIndex());
			}
		}
		// With START_NOT_STICKY the service is not restarted with a null intent after its process
		// is killed.
		return START_NOT_STICKY;
	}

	/**
	 * Called from a playlist manager's worker thread after a fresh load. A PLAY request waiting
	 * for this playlist adopts it and plays its index.
	 */
	public static void onPlaylistLoaded(final Playlist loaded)
	{
		// Read once into a local, since onDestroy on the main thread may clear instance in the
		// meantime.
		final AudioService service = instance;
		if (service != null)
		{
			// Posted so that playLoadedPlaylist runs on the main thread alongside every other
			// player call.
			service.handler.post(() -> service.playLoadedPlaylist(loaded));
		}
	}

	/**
	 * Called with the playlist as it was before expansion. The expanded one reaches the service
	 * through setPlaylist from the screen, so nothing is done here.
	 */
	public static void onPlaylistExpanded(Playlist seed)
	{
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	/** Whether the service moves on to another track by itself when one ends with repeat off. */
	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public PlaybackState getState()
	{
		return state;
	}

	/** Elapsed ms of the current track; -1 when there is none. */
	public int getPosition()
	{
		// The player is queried only in states where it exists and is prepared; while preparing, 0
		// is reported.
		if (state == PlaybackState.Playing || state == PlaybackState.Paused)
		{
			return player.getCurrentPosition();
		}
		return state == PlaybackState.Preparing ? 0 : -1;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	public boolean isActive()
	{
		return state != PlaybackState.Stopped;
	}

	/** Nothing is played from the cache, so a remote item is played from its stream. */
	public boolean isStreaming()
	{
		return currentItem != null && currentItem.isRemote();
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		// Without a playlist the mode is dropped rather than kept for later.
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	public void stopPlayback()
	{
		// The player is released before the Stopped state is broadcast, so getPosition inside
		// setState gives -1, which is sent as 0.
		releasePlayer();
		stopForeground(true);
		currentItem = null;
		setState(PlaybackState.Stopped);
		setNowPlayingText("");
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// MediaPlayer calls this on the looper of the thread that created the player, here the
		// main thread, and start is only valid once preparation has finished.
		mp.start();
		startPlaying();
	}

	/** Repeat one plays the track again; otherwise the next one follows (see moveToNext). */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK)
		{
			// Repeat one prepares the same index afresh rather than rewinding the player.
			play(playlist.getCurrentIndex());
		}
		else if ((autoPlay || playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS) && moveToNext())
		{
			// This runs when autoplay is on or repeat all is set, and the cursor actually moved;
			// otherwise playback stops and the notification goes.
			play(playlist.getCurrentIndex());
		}
		else
		{
			stopPlayback();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/** Asks the manager to load the playlist; onPlaylistLoaded then plays the index. */
	private void loadThenPlay(String playlistId, int index, PendingIntent loadIntent, String title)
	{
		// The id and index are stored before sending so that the load's callback can be matched
		// against them.
		pendingPlaylistId = playlistId;
		pendingIndex = index;
		// The title is shown as now-playing text while the playlist loads.
		setNowPlayingText(title != null ? title : "");
		try
		{
			loadIntent.send();
		}
		catch (PendingIntent.CanceledException e)
		{
			// A cancelled intent will never load anything, so the wait is dropped and an error is
			// reported.
			pendingPlaylistId = null;
			fail();
		}
	}

	private void playLoadedPlaylist(Playlist loaded)
	{
		// A load for another id, or one arriving when no request is waiting, is ignored; a later
		// PLAY replaces an earlier pending one.
		if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id))
		{
			pendingPlaylistId = null;
			playlist = loaded;
			play(pendingIndex);
		}
	}

	/**
	 * Moves the playlist's cursor on: to a random other item when shuffling, else to the next one,
	 * wrapping round only with repeat all. False when it did not move.
	 */
	private boolean moveToNext()
	{
		int index = playlist.getCurrentIndex();
		if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE && playlist.size() > 1)
		{
			// Draws from size-1 slots and shifts past the current index, so the current item is
			// never picked again: with size 5 and index 2, nextInt(4) gives 0 to 3, and 2 and 3
			// shift to 3 and 4, giving 0, 1, 3 or 4.
			int next = random.nextInt(playlist.size() - 1);
			playlist.setCurrentIndex(index >= 0 && next >= index ? next + 1 : next);
		}
		else
		{
			playlist.advance(Playlist.AdvanceReason.MANUAL);
		}
		// Compared with the saved index, so a cursor that did not move gives false.
		return playlist.getCurrentIndex() != index;
	}

	/** Prepares the item at index asynchronously: a stream from its URL, an asset from the APK. */
	private void play(int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
		{
			return;
		}
		// The old player is released before the new one is made, so at most one exists at a time.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (currentItem.isAsset())
			{
				// Assets open relative to the playlist's folder: folder radio with uri a.mp3 opens
				// radio/a.mp3, while an empty or null folder opens a.mp3.
				String folder = playlist.folder == null || playlist.folder.isEmpty() ? "" : playlist.folder + "/";
				AssetFileDescriptor fd = getAssets().openFd(folder + currentItem.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The offset and length pick the asset's slice of the APK, and the descriptor is
				// closed once it has been handed to the player.
				fd.close();
			}
			else
			{
				player.setDataSource(currentItem.uri);
			}
			// prepareAsync returns at once; onPrepared or onError follows later.
			player.prepareAsync();
		}
		catch (IOException e)
		{
			fail();
			return;
		}
		// TRACK_CHANGED goes out before the Preparing state and the new title.
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		setState(PlaybackState.Preparing);
		setNowPlayingText(currentItem.title != null ? currentItem.title : "");
	}

	private void startPlaying()
	{
		setState(PlaybackState.Playing);
		// The notification reopens the activity whose class name is the playlist id, with an extra
		// marking that it came from the notification.
		Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
		// Channels exist only from Android 8, and creating a channel that already exists leaves it
		// in place apart from name and description updates.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.audio_service_notification_channel),
							NotificationManager.IMPORTANCE_LOW));
		}
		// The title is the now-playing text set when play began; FLAG_UPDATE_CURRENT refreshes the
		// extras for the reused request code 0.
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT))
				.setOngoing(true)
				.build());
	}

	/** The current item can't be played: stop and report it. */
	private void fail()
	{
		// The title is read before stopPlayback clears currentItem; when there is no item, the
		// text shown during a pending load is used.
		String title = currentItem != null ? currentItem.title : nowPlayingText;
		stopPlayback();
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
				getString(R.string.audio_service_unable_to_play, title)));
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState state)
	{
		this.state = state;
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
		// The position is clamped to 0, so the -1 of the Stopped state is never broadcast.
		broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, Math.max(getPosition(), 0)));
	}

	private void setNowPlayingText(String text)
	{
		nowPlayingText = text;
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
	}

	private void broadcast(Intent intent)
	{
		// Every broadcast carries the default category, so a receiver's filter must include it to
		// match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
}
