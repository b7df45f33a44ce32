/*
 * Keeps one current AudioCacheMap of audio items, selected by a file name, and coordinates the
 * services that load, save, update and download for it through in-app broadcasts. Requests arrive
 * as start intents in onStartCommand or as calls on the public methods, which are reachable
 * through the binder returned by onBind. Each piece of work starts AudioCacheLoader,
 * AudioCacheSaver, AudioCacheUpdater or FileDownloader. A matching inner receiver handles that
 * service's replies, updates the current map and rebroadcasts the outcome under AudioCache
 * actions. Work in flight is tracked by loadingFilename, savingFilename, the pendingDownloads set
 * and a foreground counter. A save runs when the counter drops to zero or the service is
 * destroyed, if a change is newer than the last confirmed save.
 */
package com.ixlevan.banjarmasinradios;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi. The public final methods near the end act on whichever map is current
 * when they run, and do nothing or return an empty value while no map is held.
 */
@SuppressWarnings({"ConstantConditions"})
public class AudioCacheService extends Service implements AudioCacheApi {

    // Shared by every instance and keyed by file name. It is created lazily by registerCache, so
    // it stays null until the first registration and getCache must handle that. The saver intent
    // carries only a file name, and registering first makes the map reachable under that name
    // through getCache.
    private static Map<String, AudioCacheMap> caches;

    // Name of the selected map, or "" while none is selected. The FileDownloaderReceiver compares
    // download replies against it, and setCurrentFile and onStartCommand fall back to it.
    private String currentFilename = "";
    // A file waiting to be loaded once the current save reports back. Each save outcome (SAVED,
    // CANCELLED or ERROR) loads it and clears it, and startLoading also clears it when it starts
    // that same file.
    private String pendingFilename = "";
    // File the loader was last started for, reset to "" when its reply arrives. startLoading
    // refuses to start the same name twice while this holds it, and loader replies for other names
    // are dropped.
    private String loadingFilename;
    // File whose save is in flight, or "" when none is. It blocks a second save of the same name
    // and filters saver replies, so that a stale reply cannot stamp lastSaveTime.
    private String savingFilename;
    // Each receiver field is non-null exactly while its receiver is registered. onCreate registers
    // only when the field is null, and onDestroy unregisters and nulls it, which prevents a double
    // registration or a double unregistration.
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    // Built once by getNotificationBuilder and then mutated in place by the progress updates and
    // by enqueueDownload.
    private NotificationCompat.Builder notificationBuilder;

    // URIs of downloads that this service started, or saw start through a DOWNLOADING broadcast.
    // The set is replaced by null as soon as it empties, so isPendingDownload checks for null
    // before any lookup. Membership decides whether a finished, cancelled or failed download
    // decrements foregroundCount.
    private Set<String> pendingDownloads;
    // hasUnsavedChanges compares these wall-clock stamps. Any status change or load moves
    // lastChangeTime; only a SAVED result for savingFilename moves lastSaveTime, to the
    // saveStartTime that startSaving stamped.
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    // Optional external observer, fed by cacheListener after the STATUS_CHANGE broadcast has been
    // sent.
    private StatusListener statusListener;
    // Incremented once per started download by showForegroundNotification and decremented when a
    // counted download finishes, is cancelled or fails. It is clamped at 0, and reaching 0
    // triggers saveIfChanged and then stopForeground(true).
    private int foregroundCount;

    // Installed on every map this service creates or adopts. A successful deletion reported by the
    // map becomes a DELETED broadcast. A failed one becomes an ERROR broadcast whose message names
    // the path.
    private AudioCacheMap.CacheDeleteListener deleteListener = (fromUri, path, result) -> {
        if (result) {
            broadcastDeleted(fromUri, path);
        }
        else {
            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
        }
    };

    // Created at field initialisation with the default size and this service's deleteListener.
    // onCreate replaces it if it is null or the INVALID_JOURNAL sentinel, and then attaches
    // cacheListener.
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    // Every state change the current map reports stamps lastChangeTime, so that hasUnsavedChanges
    // sees it. The change is then broadcast as STATUS_CHANGE and passed on to statusListener if
    // one is set.
    private StatusListener cacheListener = (fromUri, status) -> {
        lastChangeTime = System.currentTimeMillis();
        broadcastStatusChange(fromUri, status);
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    };

    // Assigned in onCreate. Every broadcast this class sends or receives goes through it, so all
    // of that traffic stays inside the app process.
    LocalBroadcastManager broadcastManager;

    // Passed as the first constructor argument of each AudioCacheMap this service creates.
    static int getDefaultCacheSize(){
        return 1024;
    }

    // Each call counts one more foreground user. Because startForeground reuses the same
    // notification id, repeated calls replace the shown notification rather than adding a new one.
    private void showForegroundNotification(Notification notification){
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Ignores a null or empty name. A null map removes the entry, and a non-null one replaces any
    // map already stored under that name. These checks also keep null keys and values away from
    // ConcurrentHashMap, which rejects them.
    public static void registerCache(String filename, AudioCacheMap cache){
        if (filename != null && filename.length() > 0){
            if (caches == null){
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                }
                else {
                    caches.remove(filename);
                }
            }
        }
    }

    // Returns null for an empty name, when no map has ever been registered, or when the name is
    // unknown. Callers treat null as "not loaded yet".
    public static AudioCacheMap getCache(String filename){
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                return caches.get(filename);
            }
        }
        return null;
    }

    // Writes the key notfound_<filename> = true into the private "AudioCacheService" preferences.
    // The write is asynchronous through apply(). startMergeAndDelete reads the flag and never
    // retries a file marked this way.
    private static void markNotFound(Context context, String filename){
        if (filename != null && filename.length() > 0){
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_".concat(filename), true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is handed out on each bind. Because onUnbind returns
        // true, Android calls onRebind rather than onBind when clients bind again.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialised before anything else, because enqueueDownload relies on
        // ConnectivityChecker.isConnected.
        ConnectivityChecker.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26. Its id "audio_cache" must match the one
        // given to the builder in getNotificationBuilder, otherwise the download notification has
        // no channel on those versions. The channel is low importance, hidden on the lock screen,
        // and uses no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already created a map, so this replacement matters only when
        // the field holds the INVALID_JOURNAL sentinel or null.
        if (currentCache == null || currentCache == AudioCacheMap.INVALID_JOURNAL){
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Without this listener, changes to the map would not advance lastChangeTime and would
        // never be saved by saveIfChanged.
        currentCache.statusListener = cacheListener;
        // The download receiver takes all five FileDownloader outcomes. The replies are matched by
        // action and by the AUDIO_CACHE_FILENAME extra that enqueueDownload attaches.
        if (downloaderReceiver == null){
            IntentFilter filter = new IntentFilter("com.ixlevan.banjarmasinradios.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlevan.banjarmasinradios.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlevan.banjarmasinradios.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlevan.banjarmasinradios.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlevan.banjarmasinradios.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null){
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null){
            IntentFilter filter = new IntentFilter("com.ixlevan.banjarmasinradios.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlevan.banjarmasinradios.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlevan.banjarmasinradios.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null){
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Marks no save in flight, so that the first startSaving is not blocked by a
                // leftover name.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null){
            IntentFilter filter = new IntentFilter("com.ixlevan.banjarmasinradios.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlevan.banjarmasinradios.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlevan.banjarmasinradios.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlevan.banjarmasinradios.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null){
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Marks no load in flight, so that startLoading accepts any first name.
                loadingFilename = "";
            }
        }
        // AudioCacheUpdater replies concern downloads recorded into a map other than the current
        // one.
        if (updaterReceiver == null){
            IntentFilter filter = new IntentFilter("com.ixlevan.banjarmasinradios.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlevan.banjarmasinradios.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlevan.banjarmasinradios.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null){
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so replies to the save started below will not
        // reach this instance.
        if (downloaderReceiver != null){
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null){
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Resetting this before saveIfChanged lets the final save go ahead even if a save of
            // the same name was still in flight.
            savingFilename = "";
        }
        if (loaderReceiver != null){
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null){
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before currentCache is cleared, since it saves that map under currentFilename.
        saveIfChanged();
        if (currentCache != null){
            // The map may outlive the service in the static registry. Detaching the listeners
            // stops it from calling back into a destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM only make sure the service is running. An
        // unknown action falls through to the return without doing anything.
        String action = intent.getAction();
        if (action.equals("com.ixlevan.banjarmasinradios.AudioCache.action.START")){
            // nothing to do
        }
        else if (action.equals("com.ixlevan.banjarmasinradios.AudioCache.action.SAVE_CACHE")){
            String filename = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.FILENAME");
            // With no FILENAME extra, the current name is used. If both are empty, startSaving
            // rejects the empty name and nothing is saved.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0){
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlevan.banjarmasinradios.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED false, the save always starts. With it true, the save starts
            // only when lastChangeTime is later than lastSaveTime.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCurrentCache(filename);
            }
        }
        else if (action.equals("com.ixlevan.banjarmasinradios.AudioCache.action.LOAD_CACHE")){
            String filename = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0){
                filename = currentFilename;
            }
            // startLoading ignores an empty name and a name that is already loading.
            startLoading(filename);
        }
        else if (action.equals("com.ixlevan.banjarmasinradios.AudioCache.action.SET_ITEM")){
            // nothing to do
        }
        else if (action.equals("com.ixlevan.banjarmasinradios.AudioCache.action.DOWNLOAD")){
            String fromUri = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.FROM_URI");
            // The AUTOPLAY_INTENT is later fired by whichever receiver records the finished
            // download.
            boolean overwrite = intent.getBooleanExtra("com.ixlevan.banjarmasinradios.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.ixlevan.banjarmasinradios.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent =
                    intent.getParcelableExtra("com.ixlevan.banjarmasinradios.extra.AUTOPLAY_INTENT");
            // The boolean result is not reported back to the sender of the intent.
            enqueueDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
        }
        else if (action.equals("com.ixlevan.banjarmasinradios.AudioCache.action.DELETE")){
            String fromUri = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.FROM_URI");
            deleteCache(fromUri);
        }
        // START_NOT_STICKY means Android does not recreate the service after its process is killed
        // unless further start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind on later binds.
        return true;
    }

    // Starts AudioCacheLoader for the name. The reply comes back to AudioCacheLoaderReceiver,
    // which selects the map only if the name is still currentFilename by then.
    final void startLoading(String filename){
        // The guard rejects an empty name and the name already recorded in loadingFilename. For
        // example, two LOAD_CACHE intents for "a" before its reply arrives start the loader once.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ixlevan.banjarmasinradios.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // The pending load is being served now, so it must not be started again after the next
            // save reply.
            if (filename.equals(pendingFilename)){
                pendingFilename = "";
            }
        }
    }

    // Rejects an empty name, a null map, or a name already being saved. For example, while "a" is
    // saving, a second save of "a" is dropped until a SAVED, CANCELLED or ERROR reply for "a"
    // clears savingFilename.
    private void startSaving(String filename, AudioCacheMap cache){
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registered before the saver starts, because the intent carries only the file name.
            registerCache(filename, cache);
            intent.putExtra("com.ixlevan.banjarmasinradios.extra.FILENAME", filename);
            savingFilename = filename;
            // This stamp becomes lastSaveTime once SAVED is confirmed.
            saveStartTime = System.currentTimeMillis();
            // On API 26 and later this uses startForegroundService, which requires the started
            // service to call startForeground shortly afterwards.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Makes the map for the given name current and sets currentFilename to it on both paths.
    private void selectCache(String filename, boolean autoLoadData){
        AudioCacheMap cache = getCache(filename);
        // When no map is registered yet, an empty map becomes current under the name and a load is
        // started. The later LOADED reply for this name, if it is still current, calls back here
        // with autoLoadData true and picks up whatever map is registered under the name by then.
        if (cache == null){
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = cacheListener;
            registerCache(filename, currentCache);
            startLoading(filename);
        }
        else {
            // An already registered map is adopted, and this service's listeners are attached to
            // it so that its changes are stamped and broadcast.
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheListener;
            // With autoLoadData, merge is called on the registered map with the previously current
            // map. For example, items downloaded before the file was loaded are kept.
            // setCurrentFile passes false when it switches away from a named file, so that the old
            // file's items stay out of the new map.
            if (autoLoadData){
                if (currentCache != null && cache != currentCache){
                    cache.merge(currentCache);
                }
            }
            currentCache = cache;
        }
        currentFilename = filename;
    }

    // Saves the current map under the given name, which may differ from currentFilename when
    // SAVE_CACHE names another file.
    private void saveCurrentCache(String filename){
        startSaving(filename, currentCache);
    }

    // Saves under currentFilename. It is a no-op when nothing changed since the last confirmed
    // save began, or when no file is selected.
    private void saveIfChanged(){
        if (hasUnsavedChanges()){
            startSaving(currentFilename, currentCache);
        }
    }

    // Sent from FileDownloaderReceiver for downloads recorded in the current map, and from
    // AudioCacheUpdaterReceiver for downloads recorded elsewhere.
    final void broadcastDownloaded(String fromUri, String toPath){
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.banjarmasinradios.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.banjarmasinradios.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlevan.banjarmasinradios.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    // Sent by enqueueDownload when the item is flagged as downloaded and its file exists, in place
    // of starting a download.
    private void broadcastAlreadyInCache(String fromUri, String toPath){
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.banjarmasinradios.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.banjarmasinradios.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlevan.banjarmasinradios.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath){
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.banjarmasinradios.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.banjarmasinradios.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlevan.banjarmasinradios.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename){
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.banjarmasinradios.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.banjarmasinradios.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Used for cancelled loads and cancelled saves alike, so listeners can tell them apart only by
    // the FILENAME extra.
    final void broadcastCancelled(String filename){
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.banjarmasinradios.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.banjarmasinradios.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Shares the ERROR action with broadcastErrorMessage but carries an empty FILE and no
    // ERROR_MESSAGE extra, so listeners can test for the message to tell the two apart.
    final void broadcastError(){
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.banjarmasinradios.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.banjarmasinradios.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage){
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.banjarmasinradios.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.banjarmasinradios.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ixlevan.banjarmasinradios.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    // The state travels as its enum name, so a listener can turn it back with CacheState.valueOf.
    private void broadcastStatusChange(String fromUri, CacheItem.CacheState state){
        Intent intent = new Intent();
        intent.setAction("com.ixlevan.banjarmasinradios.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.banjarmasinradios.extra.STATUS", state.name());
        intent.putExtra("com.ixlevan.banjarmasinradios.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    // Example: a change at 1250 during a save that began at 1200 leaves lastSaveTime at 1200 after
    // SAVED, so this still returns true. A change made in the same millisecond as the save stamp
    // counts as saved.
    private boolean hasUnsavedChanges(){
        return (lastChangeTime > lastSaveTime);
    }

    // Created on first use and shared afterwards. Text and progress set by one caller remain on
    // the builder for the next build, so enqueueDownload's setContentText("") clears the text but
    // leaves any earlier progress bar.
    private NotificationCompat.Builder getNotificationBuilder(){
        if (notificationBuilder == null){
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Returns false for a null URI or while no download is tracked.
    final boolean isPendingDownload(String fromUri){
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    // Routes FileDownloader outcomes. AUDIO_CACHE_FILENAME names the map that was current when the
    // download started. A reply is handled against the current map when that name is current, or
    // when the current map also holds the URI.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.AUDIO_CACHE_FILENAME");
            // A null or missing AUDIO_CACHE_FILENAME is never counted as current, even when
            // currentFilename is "".
            boolean isCurrent = (filename != null && filename.equals(currentFilename));
            // This is a separate if rather than part of the else-if chain, but because the action
            // strings differ, at most one branch runs per broadcast.
            if ("com.ixlevan.banjarmasinradios.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.TO_PATH");
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // A download started before a switch of maps is tracked here as well. The
                        // set keeps one entry per URI, so this does not add a second entry after
                        // enqueueDownload.
                        trackDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.ixlevan.banjarmasinradios.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.ixlevan.banjarmasinradios.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.ixlevan.banjarmasinradios.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // Trace for a reply naming map "b" while map "a" is current and holds the URI: "a" is
            // marked downloaded, the URI leaves pendingDownloads and the count drops, and the
            // reply is forwarded. When the updater's SAVED arrives, the URI is no longer pending,
            // so that handler only fires autoplay and broadcasts.
            if ("com.ixlevan.banjarmasinradios.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean reflectChanges = false;
                    // A download for another named map is forwarded to AudioCacheUpdater below,
                    // whose SAVED result fires autoplay and broadcasts DOWNLOADED.
                    boolean forwarded = !isCurrent && filename != null && !filename.isEmpty();
                    if (isCurrent || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.TO_PATH");
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.ixlevan.banjarmasinradios.extra.AUTOPLAY", false);
                        // Fired here only when no forward happens, so that the updater's SAVED
                        // handler is the one that plays forwarded downloads and autoplay does not
                        // fire twice.
                        if (autoPlay && !forwarded){
                            PendingIntent autoPlayIntent =
                                    intent.getParcelableExtra("com.ixlevan.banjarmasinradios.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null){
                                try {
                                    autoPlayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Must be computed before the URI is removed below, because
                        // isPendingDownload would return false afterwards.
                        reflectChanges = isCurrent || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (!forwarded) {
                            broadcastDownloaded(fromUri, toPath);
                        }
                        // Only downloads this service counted give back a foreground slot. When
                        // the last one ends, the map is saved if it changed and the notification
                        // is removed.
                        if (reflectChanges){
                            foregroundCount--;
                            if (foregroundCount <= 0){
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A URI the current map also holds reaches both this branch and the one above,
                    // which then leaves autoplay and DOWNLOADED to the updater.
                    if (!isCurrent) {
                        // The download belongs to another cache map; let AudioCacheUpdater record it there.
                        String toPath = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.TO_PATH");
                        // The forward needs a map name, a URI and a target path. A reply without a
                        // map name that the current map does not hold is dropped.
                        if (filename != null && !filename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent serviceIntent = new Intent("com.ixlevan.banjarmasinradios.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The downloader's extras, among them AUTOPLAY and
                                // AUTOPLAY_INTENT, are copied first. The map name, KEY and PATH
                                // are then put on top of them.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.ixlevan.banjarmasinradios.extra.AUDIO_CACHE_FILENAME", filename);
                            serviceIntent.putExtra("com.ixlevan.banjarmasinradios.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.ixlevan.banjarmasinradios.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    serviceIntent);
                        }
                    }
                }
            }
            else if ("com.ixlevan.banjarmasinradios.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.contains(fromUri)) {
                        long progress = intent.getLongExtra("com.ixlevan.banjarmasinradios.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.ixlevan.banjarmasinradios.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.TO_PATH");
                        // The display name is the last segment of TO_PATH. "/x/cache/a.mp3" gives
                        // "a.mp3". A path with no '/' falls back to '\\', so "c:\\d\\b.mp3" gives
                        // "b.mp3". A path with neither is shown whole.
                        String displayName = "";
                        if (filePath != null) {
                            displayName = filePath;
                            int idx = displayName.lastIndexOf('/');
                            if (idx < 0) {
                                idx = displayName.lastIndexOf('\\');
                            }
                            if (idx >= 0) {
                                displayName = displayName.substring(idx + 1);
                            }
                        }
                        // setProgress takes int values, so the byte counts are narrowed with a
                        // cast. With no TOTAL_BYTES, the maximum is 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.ixlevan.banjarmasinradios.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.contains(fromUri)) {
                        currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        // Same release rule as a finished download: only a counted download
                        // decrements the counter and can end foreground mode.
                        if (isCurrent || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0){
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.ixlevan.banjarmasinradios.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.contains(fromUri)) {
                        currentCache.setState(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is passed on with the URI. Otherwise the
                        // generic ERROR with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.ixlevan.banjarmasinradios.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.ixlevan.banjarmasinradios.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.ixlevan.banjarmasinradios.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                        if (isCurrent || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0){
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // Handles AudioCacheSaver outcomes, but only for the name in savingFilename, so replies to
    // superseded saves are ignored. Every accepted outcome clears savingFilename and then starts
    // any load that was waiting for the save.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.banjarmasinradios.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)){
                    // Stamped on confirmation with the time the save began, so changes made
                    // while it was in flight still count as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.ixlevan.banjarmasinradios.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.ixlevan.banjarmasinradios.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Cleared before startLoading, so that the next save of the same name is no
                    // longer blocked.
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0){
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.ixlevan.banjarmasinradios.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)){
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0){
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.ixlevan.banjarmasinradios.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)){
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0){
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    // Handles AudioCacheLoader outcomes in two modes chosen by MERGE_AND_DELETE. The normal mode
    // selects the loaded map for currentFilename. The merge mode folds another file's map into the
    // current one and removes that file.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.banjarmasinradios.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge replies never touch loadingFilename, because startMergeAndDelete does
                    // not set it.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ixlevan.banjarmasinradios.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean finished = false;
                        // Merging the current file into itself is refused. A name with no
                        // registered map also does nothing, and in that case no LOADED is sent.
                        if (filename.length() > 0 && !filename.equals(currentFilename)){
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null){
                                cache.deleteListener = deleteListener;
                                cache.statusListener = cacheListener;
                                // The loaded map absorbs the current one and then replaces it. It
                                // is registered under currentFilename, so the merged data continue
                                // under the current name.
                                if (cache != currentCache && currentCache != null) {
                                    cache.merge(currentCache);
                                }
                                currentCache = cache;
                                registerCache(currentFilename, currentCache);
                                // Delete the merged cache file.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(result -> {
                                    }).execute(path);
                                }
                                // The flag stops startMergeAndDelete from loading this file again,
                                // and removing the registry entry drops the map under the old
                                // name.
                                markNotFound(AudioCacheService.this, filename);
                                if (caches != null){
                                    caches.remove(filename);
                                }
                                finished = true;
                            }
                        }
                        // Stamping a change makes the next saveIfChanged write the merged map
                        // under the current name.
                        if (finished) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A load that finished after the user switched files is not selected. For
                        // example, LOADED for "a" while "b" is current only clears
                        // loadingFilename, if that still holds "a".
                        if (filename.equals(currentFilename)) {
                            selectCache(filename, true);
                            if (filename.equals(pendingFilename)){
                                pendingFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                        else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.ixlevan.banjarmasinradios.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)){
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.ixlevan.banjarmasinradios.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlevan.banjarmasinradios.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.ixlevan.banjarmasinradios.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlevan.banjarmasinradios.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    // Handles replies from AudioCacheUpdater for downloads forwarded to a map that was not
    // current, matched by the KEY extra. Replies without a key are ignored.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.banjarmasinradios.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.KEY");
                if (fromUri == null || fromUri.length() == 0){
                    return;
                }
                String toPath = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.PATH");
                boolean autoPlay = intent.getBooleanExtra("com.ixlevan.banjarmasinradios.extra.AUTOPLAY", false);
                // Autoplay for forwarded downloads fires here, because the downloader receiver
                // skipped it for them.
                if (autoPlay){
                    PendingIntent autoPlayIntent =
                            intent.getParcelableExtra("com.ixlevan.banjarmasinradios.extra.AUTOPLAY_INTENT");
                    if (autoPlayIntent != null){
                        try {
                            autoPlayIntent.send();
                        }
                        catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                // DOWNLOADED is broadcast on both paths. A URI that is still pending also gives
                // back its foreground slot, and may trigger the save and stopForeground.
                if (isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else {
                    broadcastDownloaded(fromUri, toPath);
                }
            }
            else if ("com.ixlevan.banjarmasinradios.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.KEY");
                if (fromUri == null || fromUri.length() == 0){
                    return;
                }
                if (isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.ixlevan.banjarmasinradios.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.KEY");
                if (fromUri == null || fromUri.length() == 0){
                    return;
                }
                if (isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // Switches the current map to the named file and ignores an empty name. Example: with "a"
    // current, setCurrentFile("b") starts saving "a", then adopts the map registered under "b"
    // without a merge, or creates an empty map and loads "b".
    public final void setCurrentFile(String file) {
        if (file.length() > 0) {
            if (currentCache != null) {
                // Reselecting the current file keeps the map as it is and starts nothing.
                if (file.equals(currentFilename)) {
                    return;
                }
                else if (currentFilename == null || currentFilename.length() <= 0) {
                    selectCache(file, true);
                    return;
                }
                else {
                    // Keep the current cache registered and save it before switching.
                    registerCache(currentFilename, currentCache);
                    saveCurrentCache(currentFilename);
                }
            }
            // Also reached when there is no current map. The new file is then selected without a
            // save or a merge.
            selectCache(file, false);
        }
    }

    // This and the accessors below delegate to the current map. After onDestroy clears it, they
    // return "", CacheItem.empty() or false, or do nothing.
    public final String getCacheDirectory(){
        if (currentCache != null){
            return currentCache.getCacheDirectory();
        }
        return "";
    }

    public final CacheItem getCacheItem(String fromUri){
        if (currentCache != null){
            return currentCache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String fromUri){
        if (currentCache != null){
            return currentCache.contains(fromUri);
        }
        return false;
    }

    public final boolean isDownloaded(String fromUri){
        if (currentCache != null){
            return currentCache.isDownloaded(fromUri);
        }
        return false;
    }

    public final String getFilePath(String filename){
        if (currentCache != null){
            return currentCache.getFilePath(filename);
        }
        return "";
    }

    public final String getItemLabel(String fromUri){
        if (currentCache != null){
            return currentCache.getLabel(fromUri);
        }
        return "";
    }

    // The setters change only the map in memory. The change is persisted only when a later save
    // writes the map.
    public final void setItemFlag(String fromUri, boolean downloaded){
        if (currentCache != null){
            currentCache.setDownloaded(fromUri, downloaded);
        }
    }

    public final void setItemSize(String fromUri, int size){
        if (currentCache != null){
            currentCache.setSize(fromUri, size);
        }
    }

    public final void setItemState(String fromUri, CacheItem.CacheState state){
        if (currentCache != null){
            currentCache.setState(fromUri, state);
        }
    }

    public final void setItemSizeAndState(String fromUri, int size, CacheItem.CacheState state){
        if (currentCache != null){
            currentCache.setSizeAndState(fromUri, size, state);
        }
    }

    // Starts a load in merge mode for another file. The outcome is handled by the merge branch of
    // AudioCacheLoaderReceiver.
    public final void startMergeAndDelete(String filename){
        // The current file is excluded, because merging a file into itself and then deleting it
        // would remove the live data.
        if (filename.length() > 0 && !filename.equals(currentFilename)){
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sharedPreferences =
                        getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_".concat(filename), false);
                }
            }
            // A file flagged by markNotFound is skipped without starting the loader.
            if (!notFound) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlevan.banjarmasinradios.extra.FILENAME", filename);
                intent.putExtra("com.ixlevan.banjarmasinradios.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    // Starts a download of the URI with no overwrite and no autoplay.
    public final boolean download(String fromUri){
        return enqueueDownload(fromUri, false, false, null);
    }

    // Returns true when the URI is already queued, when the file is already in the cache, or when
    // a download was started. Returns false with no current map, an empty URI or no connectivity.
    // Each started download counts one foreground user and is tracked as pending.
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent){
        // A repeat request while the URI is pending does not start a second download or add to the
        // foreground count.
        if (isPendingDownload(fromUri)){
            // Already queued
            return true;
        }
        if (currentCache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (!overwrite) {
                    // The cache shortcut needs both the downloaded flag and an existing file. A
                    // flagged item whose file has vanished is downloaded again.
                    if (currentCache.isDownloaded(fromUri)) {
                        String path = currentCache.getFilePath(fromUri);
                        if (new File(path).exists()) {
                            // Already downloaded
                            currentCache.setState(fromUri, CacheItem.CacheState.READY);
                            broadcastAlreadyInCache(fromUri, path);
                            return true;
                        }
                    }
                }
                // Offline requests change nothing and return false, so the item keeps its previous
                // state.
                if (ConnectivityChecker.isConnected()) {
                    currentCache.setState(fromUri, CacheItem.CacheState.QUEUED);
                    // The directory is created before the downloader writes into it. mkdirs
                    // returns false, with no error, when the directory already exists.
                    new File(currentCache.getCacheDirectory()).mkdirs();
                    // The generated name is stored in the map first, so that getFilePath below
                    // yields the target path sent as TO_PATH.
                    String outputFile = currentCache.generateFileName(fromUri);
                    currentCache.setFileName(fromUri, outputFile);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.ixlevan.banjarmasinradios.extra.FROM_URI", fromUri);
                    intent.putExtra("com.ixlevan.banjarmasinradios.extra.TO_PATH", currentCache.getFilePath(fromUri));
                    intent.putExtra("com.ixlevan.banjarmasinradios.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.ixlevan.banjarmasinradios.extra.AUTOPLAY", autoPlay);
                    // The map name travels with the download so that its replies can be routed
                    // back to this map after a switch.
                    intent.putExtra("com.ixlevan.banjarmasinradios.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.ixlevan.banjarmasinradios.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        intent.putExtra("com.ixlevan.banjarmasinradios.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    // The overwrite parameter only decides whether the cache check above is
                    // skipped. The downloader always receives false here.
                    intent.putExtra("com.ixlevan.banjarmasinradios.extra.OVERWRITE", false);
                    // Only audio is requested, and a response typed as text/html is listed as
                    // unacceptable.
                    ArrayList<String> rejectedMimeTypes = new ArrayList<>();
                    rejectedMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.ixlevan.banjarmasinradios.extra.UNACCEPTABLE_MIME_TYPES",
                            rejectedMimeTypes);
                    startService(intent);
                    // The notification is shown, and the counter raised, right after the
                    // downloader is started, before any progress is known, so the text is reset to
                    // empty.
                    showForegroundNotification(getNotificationBuilder().setContentText("").build());

                    trackDownload(fromUri);

                    return true;
                }
            }
        }
        return false;
    }

    // Creates the set on first use. The set keeps one entry per URI, so tracking the same URI
    // twice leaves a single entry.
    private void trackDownload(String fromUri){
        if (pendingDownloads == null){
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    // Acts only while the item is QUEUED or DOWNLOADING. This method changes nothing locally;
    // state and counters change when the downloader's CANCELLED reply reaches
    // FileDownloaderReceiver.
    public final void cancelDownload(String fromUri){
        if (currentCache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheState state = currentCache.getState(fromUri);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING){
                    Intent intent = new Intent("com.ixlevan.banjarmasinradios.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.ixlevan.banjarmasinradios.extra.FROM_URI", fromUri);
                    intent.putExtra("com.ixlevan.banjarmasinradios.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.ixlevan.banjarmasinradios.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(intent);
                }
            }
        }
    }

    // Returns true whenever the item is
    // flagged downloaded, including when its path is empty and nothing is deleted.
    public final boolean deleteCache(String fromUri){
        // When the file exists, the deletion runs asynchronously. On success the flag is cleared,
        // the state becomes READY and DELETED is broadcast. A failed deletion sends an ERROR
        // naming the path. The return value does not wait for the deletion to finish.
        if (currentCache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache.isDownloaded(fromUri)) {
                        String path = currentCache.getFilePath(fromUri);
                        if (path != null && path.length() > 0){
                            File file = new File(path);
                            // A file that is already missing is unflagged and set to READY at
                            // once, with no DELETED broadcast.
                            if (file.exists()) {
                                new FileDeleteTask(result -> {
                                    if (result) {
                                        currentCache.setDownloaded(fromUri, false);
                                        currentCache.setState(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    }
                                    else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }).execute(path);
                            }
                            else {
                                currentCache.setDownloaded(fromUri, false);
                                currentCache.setState(fromUri, CacheItem.CacheState.READY);
                            }
                        }
                        // Items that are not flagged as downloaded fall through and return false,
                        // as do an empty URI and the case with no current map.
                        return true;
                    }
            }
        }
        return false;
    }

}
