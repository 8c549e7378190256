/*
 * Keeps an in-memory map of downloaded audio files, indexed by source URI, and drives the helper
 * services that fill, persist and restore that map: FileDownloader fetches files, AudioCacheSaver
 * and AudioCacheLoader write and read a map under a key, and AudioCacheUpdater records a finished
 * download in another key's map. Requests arrive as start-command actions or as direct calls on
 * the bound instance. Helpers reply through local broadcasts, which the four inner receivers
 * registered in onCreate turn into map updates and re-broadcasts under AudioCache.broadcast
 * actions. The state they share is the current map and key, the static cacheMaps registry, the
 * pending-download set with its counter (which holds the service in the foreground until it
 * reaches zero and a save is started), and the saving, loading and queued names that keep a load
 * from running while the same key is being saved.
 */
package com.belvotor.lagupadiband;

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

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Static registry of maps by non-empty key, shared by every service instance and kept across
     * onDestroy. It stays null until the first registerCache call, so getCache returns null before
     * then. It is created as a ConcurrentHashMap when first needed.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The map every accessor and receiver works on. setCurrentKey and a merge-mode LOADED reply
     * replace it, and onDestroy sets it to null, which is why the public accessors check it first.
     */
    AudioCacheMap cache;
    /**
     * Key of the map in use, "" until setCurrentKey runs. It is the fallback key for SAVE_CACHE
     * and LOAD_CACHE and the tag each download carries, so the downloader receiver can tell its
     * own downloads from downloads started under another key.
     */
    String currentKey = "";
    /**
     * Key handed to the saver and not yet answered, or "" when idle. startSaver refuses a second
     * save of the same key while it is set, and loadCache queues a load of that key instead of
     * starting it.
     */
    private String savingFilename;
    /**
     * Key of the load in flight, or "" when idle. loadCache will not restart the same key, and
     * loader CANCELLED, FILE_NOT_FOUND and ERROR replies are only reported when they name this
     * key.
     */
    private String loadingFilename;
    /**
     * A load asked for while that key was being saved. The saver receiver starts it once SAVED,
     * CANCELLED or ERROR arrives for the save, then resets it to "".
     */
    private String queuedFilename = "";
    /**
     * lastActivityTime is stamped on every map status change and every completed load, and
     * lastSavedTime on each matching SAVED reply. Comparing the two tells saveIfChanged whether
     * the map is dirty. For example, activity at 5000 ms after a save at 4000 ms means a save is
     * due.
     */
    private long lastActivityTime;
    private long lastSavedTime;
    private AudioCacheMap.DeleteListener deleteListener;
    private StatusListener cacheListener;
    private StatusListener statusListener;
    /**
     * Number of downloads keeping the service in the foreground. It goes up once per started
     * download and once per download first seen through DOWNLOADING, and down on each end event.
     * It is clamped at zero, and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * URIs whose download is in flight. The field is set back to null when the last one is removed
     * rather than kept empty, so every reader checks it for null, as isPending does.
     */
    private Set<String> pendingDownloads;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Runs before onCreate. It only builds the two listeners and a placeholder map. That map gets
     * cacheListener in onCreate, so status changes made before then produce no broadcasts.
     */
    public AudioCacheService() {
        super();
        // Turns the map's own deletion results into the service's DELETED broadcast, or into an
        // ERROR broadcast whose message is the unable_to_delete_file string formatted with the
        // path.
        deleteListener = new AudioCacheMap.DeleteListener() {
            @Override
            public final void onDeleted(String key, String path, boolean success) {
                if (success) {
                    AudioCacheService.this.broadcastDeleted(key, path);
                } else {
                    AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                }

            }
        };
        cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        // Attached to whichever map is current. Each status change stamps lastActivityTime, so the
        // map counts as changed for saveIfChanged. It also sends STATUS_CHANGE with the state's
        // enum name and the key, and forwards the change to statusListener when one is set.
        cacheListener = new StatusListener() {
            public final void onStatusChanged(String key, CacheItem.CacheState state) {
                AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
                Intent statusIntent = new Intent();
                statusIntent.setAction("com.belvotor.lagupadiband.AudioCache.broadcast.STATUS_CHANGE");
                statusIntent.addCategory("android.intent.category.DEFAULT");
                statusIntent.putExtra("com.belvotor.lagupadiband.extra.STATUS", state.name());
                statusIntent.putExtra("com.belvotor.lagupadiband.extra.FILE", key);
                AudioCacheService.this.localBroadcastManager.sendBroadcast(statusIntent);
                if (AudioCacheService.this.statusListener != null) {
                    AudioCacheService.this.statusListener.onStatusChanged(key, state);
                }

            }
        };
    }
    /**
     * With no registered map for the key, a fresh empty map is created, registered and attached,
     * and a load is started. The loader's LOADED reply for the current key calls back here with
     * createHardCopy true. When a map exists, this service's listeners are attached to it, and
     * with createHardCopy the previous map is passed to its merge before the switch. For example,
     * going from key A to an already registered B calls B.merge(A's map), and B becomes current.
     */
    final void setCurrentKey(String key, boolean createHardCopy) {
        AudioCacheMap newCache = getCache(key);
        if (newCache == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = cacheListener;
            registerCache(key, cache);
            loadCache(key);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = cacheListener;
            if (createHardCopy && cache != null && newCache != cache) {
                newCache.merge(cache);
            }

            cache = newCache;
        }

        // Set last, so while a map is being created or merged, currentKey still names the previous
        // key.
        currentKey = key;
    }

    /**
     * Each call counts one download. Every download passes the same notification id, so they share
     * a single notification that progress updates replace.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The one size passed to every AudioCacheMap this class creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Null or empty keys are ignored. Passing a null map removes the key's entry instead of
     * storing it.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(key, cache);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, for an unknown key, and before anything has been
     * registered.
     */
    public static AudioCacheMap getCache(String key) {
        return key != null && key.length() > 0 && cacheMaps != null ? cacheMaps.get(key) : null;
    }

    /**
     * Reads a per-name flag from the private preferences file "AudioCacheService" under
     * "notfound_" plus the name. For example, the name "mix" reads "notfound_mix". An empty name
     * gives false without a read, and the name must not be null because its length is taken.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return result;
    }

    /**
     * Sets the flag read by isNotFound. apply() updates the in-memory preferences at once and
     * writes to disk in the background. Nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A save of a key already being saved is dropped, not queued. The map is registered under the
     * key before the saver starts, and only the key travels in the intent. Setting savingFilename
     * makes loadCache hold back a load of the same key until the saver replies.
     */
    private void startSaver(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0 && cache != null) {
            if (!key.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(key, cache);
                intent.putExtra("com.belvotor.lagupadiband.extra.FILENAME", key);
                savingFilename = key;
                ContextCompat.startForegroundService(this, intent);
            }

        }
    }

    /**
     * Used for downloads that did not carry the current key. Every extra of the downloader's
     * broadcast is copied first (autoplay flag, pending intent and the rest), and the three
     * explicit extras are put afterwards, so they override copies of the same names. Nothing is
     * started unless all three strings are non-empty.
     */
    private void startUpdater(String filename, String key, String path, Intent source) {
        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent updater = new Intent("com.belvotor.lagupadiband.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (source != null) {
                updater.putExtras(source.getExtras());
            }
            updater.putExtra("com.belvotor.lagupadiband.extra.AUDIO_CACHE_FILENAME", filename);
            updater.putExtra("com.belvotor.lagupadiband.extra.KEY", key);
            updater.putExtra("com.belvotor.lagupadiband.extra.PATH", path);
            ContextCompat.startForegroundService(this, updater);
        }
    }

    /**
     * Saves under currentKey. While currentKey is still "", startSaver ignores the call.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentKey, cache);
        }
    }

    /**
     * Saves the current map under the given key, which need not be currentKey.
     */
    final void saveCache(String key) {
        startSaver(key, cache);
    }

    /**
     * Strictly greater, so activity stamped in the same millisecond as the last save counts as
     * saved.
     */
    private boolean hasChangedSinceSave() {
        return lastActivityTime > lastSavedTime;
    }

    /**
     * Built once and reused by every download and progress update, so later setContentText and
     * setProgress calls change the same builder. The channel id matches the channel onCreate
     * creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Loads use plain startService. A key already being loaded is ignored, a key being saved is
     * queued until the saver replies, and a load that was queued under the same key is dropped
     * because it is now running.
     */
    final void loadCache(String key) {
        // A null key matches neither branch and does nothing. An empty key while no save is
        // running equals the idle "" value of savingFilename and only resets queuedFilename to "".
        if (key != null && key.equals(savingFilename)) {
            queuedFilename = key;
        } else if (key != null && key.length() > 0 && !key.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.belvotor.lagupadiband.extra.FILENAME", key);
            loadingFilename = key;
            startService(intent);
            if (key.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }

    }

    /**
     * FROM_URI carries the map key (the source URI) and TO_PATH the local file. DELETED and
     * ALREADY_IN_CACHE use the same two extras, so a receiver can parse all three alike.
     */
    final void broadcastDownloaded(String from_uri, String to_path) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.lagupadiband.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.belvotor.lagupadiband.extra.FROM_URI", from_uri);
        intent.putExtra("com.belvotor.lagupadiband.extra.TO_PATH", to_path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The first parameter is the map key. The delete paths pass the item key here, not a separate
     * URI.
     */
    final void broadcastDeleted(String from_uri, String to_path) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.lagupadiband.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.belvotor.lagupadiband.extra.FROM_URI", from_uri);
        intent.putExtra("com.belvotor.lagupadiband.extra.TO_PATH", to_path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String from_uri, String to_path) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.lagupadiband.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.belvotor.lagupadiband.extra.FROM_URI", from_uri);
        intent.putExtra("com.belvotor.lagupadiband.extra.TO_PATH", to_path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is "", so receivers cannot tie this error to an item. It is used for failed
     * loads and saves and for downloader errors that arrive without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.lagupadiband.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.belvotor.lagupadiband.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to an item: FILE names the key and ERROR_MESSAGE carries text ready for display.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.lagupadiband.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.belvotor.lagupadiband.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.belvotor.lagupadiband.extra.FILE", file);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.lagupadiband.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.belvotor.lagupadiband.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves. The FILENAME extra is the key that was
     * being loaded or saved.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.lagupadiband.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.belvotor.lagupadiband.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance, so bound callers reach the
        // same maps and counters that start commands use.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action. START does nothing beyond making sure the
        // service exists, and SET_ITEM is accepted but has no effect.
        String action = intent.getAction();
        if (!action.equals("com.belvotor.lagupadiband.AudioCache.action.START")) {
            String key;
            if (action.equals("com.belvotor.lagupadiband.AudioCache.action.SAVE_CACHE")) {
                key = intent.getStringExtra("com.belvotor.lagupadiband.extra.FILENAME");
                // An empty or missing FILENAME falls back to currentKey. If both are empty, the
                // key stays empty and startSaver ignores it.
                if ((key == null || key.length() == 0) && this.currentKey != null && this.currentKey.length() > 0) {
                    key = this.currentKey;
                }
                // ONLY_IF_CHANGED true skips the save when nothing has changed since the last
                // SAVED reply. Without the extra, the save always runs.
                if (!intent.getBooleanExtra("com.belvotor.lagupadiband.extra.ONLY_IF_CHANGED", false) || this.hasChangedSinceSave()) {
                    this.saveCache(key);
                }
            } else if (action.equals("com.belvotor.lagupadiband.AudioCache.action.LOAD_CACHE")) {
                key = intent.getStringExtra("com.belvotor.lagupadiband.extra.FILENAME");
                if ((key == null || key.length() == 0) && this.currentKey != null && this.currentKey.length() > 0) {
                    key = this.currentKey;
                }
                this.loadCache(key);
            } else if (!action.equals("com.belvotor.lagupadiband.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.belvotor.lagupadiband.AudioCache.action.DOWNLOAD")) {
                    // Download extras map one to one onto download's parameters. A missing
                    // AUTOPLAY_INTENT yields null, which download simply leaves out.
                    this.download(intent.getStringExtra("com.belvotor.lagupadiband.extra.FROM_URI"), intent.getBooleanExtra("com.belvotor.lagupadiband.extra.OVERWRITE", false), intent.getBooleanExtra("com.belvotor.lagupadiband.extra.AUTOPLAY", false), intent.getParcelableExtra("com.belvotor.lagupadiband.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.belvotor.lagupadiband.AudioCache.action.DELETE")) {
                    this.delete(intent.getStringExtra("com.belvotor.lagupadiband.extra.FROM_URI"));
                }
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it just to
        // deliver a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Plain download with no overwrite and no autoplay. Its result is download's result.
     */
    public final boolean queueDownload(String from_uri) {
        return download(from_uri, false, false, null);
    }

    /**
     * Foreground is entered and the counter raised only when a download starts, after the URI,
     * cache and storage checks below. A URI that is already pending returns true before them.
     */
    public final boolean download(String from_uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;
        if (isPending(from_uri)) {
            return true;
        }
        if (cache != null && from_uri != null && from_uri.length() > 0) {
            File toFile;
            String to_path;
            // An item already flagged cached is reused only while its file still exists on disk.
            // It is set READY and ALREADY_IN_CACHE is broadcast, with no foreground or counter
            // change. A missing file falls through and is downloaded again.
            if (!overwrite && cache.isCached(from_uri)) {
                to_path = cache.getFilePath(from_uri);
                toFile = new File(to_path);
                if (toFile.exists()) {
                    cache.setStatus(from_uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(from_uri, to_path);
                    return true;
                }
            }

            // Without storage, the method returns false and sends no broadcast, and the item keeps
            // its previous status.
            if (CacheSettings.isStorageAvailable()) {
                NotificationCompat.Builder builder = getNotificationBuilder();
                // Clears the content text left from an earlier download's progress before the
                // notification is shown again.
                Notification notification = builder.setContentText("").build();
                startForegroundNotification(notification);
                // QUEUED fires cacheListener, which marks the map changed and broadcasts
                // STATUS_CHANGE before the downloader starts.
                cache.setStatus(from_uri, CacheItem.CacheState.QUEUED);
                toFile = new File(cache.getDirectory());
                toFile.mkdirs();
                // The path is created, stored in the map and then read back for the TO_PATH extra,
                // so the downloader writes exactly where the map points.
                to_path = cache.createFilePath(from_uri);
                cache.setFilePath(from_uri, to_path);
                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.belvotor.lagupadiband.extra.FROM_URI", from_uri);
                downloader.putExtra("com.belvotor.lagupadiband.extra.TO_PATH", cache.getFilePath(from_uri));
                downloader.putExtra("com.belvotor.lagupadiband.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.belvotor.lagupadiband.extra.AUTOPLAY", autoplay);
                // Tags the download with the key that is current now. If the key changes before
                // the download ends, the receiver treats it as foreign and hands the result to
                // AudioCacheUpdater under this tag.
                downloader.putExtra("com.belvotor.lagupadiband.extra.AUDIO_CACHE_FILENAME", currentKey);
                downloader.putExtra("com.belvotor.lagupadiband.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloader.putExtra("com.belvotor.lagupadiband.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader is always told not to overwrite. The overwrite parameter only
                // decides whether the existing-file check above is skipped.
                downloader.putExtra("com.belvotor.lagupadiband.extra.OVERWRITE", false);
                ArrayList<String> mime_types = new ArrayList<>();
                mime_types.add("text/html");
                downloader.putStringArrayListExtra("com.belvotor.lagupadiband.extra.UNACCEPTABLE_MIME_TYPES", mime_types);
                this.startService(downloader);
                // Marked pending after the downloader is started, so the DOWNLOADING reply finds
                // it pending and does not count it a second time.
                this.addPendingDownload(from_uri);
                return true;
            }
        }

        return result;
    }

    private void addPendingDownload(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }

        this.pendingDownloads.add(key);
    }

    final boolean isPending(String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * Returns true once the item is cached and storage is available, even if the path is empty or
     * the deletion has yet to finish. The outcome arrives later as DELETED or ERROR. A file
     * already missing only has its cached flag cleared and status reset, with no broadcast.
     */
    public final boolean delete(String key) {
        boolean result = false;
        if (this.cache != null && key != null && key.length() > 0 && CacheSettings.isStorageAvailable() && this.cache.isCached(key)) {
            final String path = this.cache.getFilePath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // Deletion runs through FileDeleteTask. On success the cached flag is cleared
                    // before the status change, so the STATUS_CHANGE listeners see the item as no
                    // longer cached.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        public final void onDeleted(boolean success) {
                            if (success) {
                                // Reads the cache field when the task finishes, which may be a
                                // different map than when the task started, or none after onDestroy.
                                AudioCacheService.this.setFlag(key, false);
                                AudioCacheService.this.setStatus(key, CacheItem.CacheState.READY);
                                AudioCacheService.this.broadcastDeleted(key, path);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    this.cache.setCached(key, false);
                    this.cache.setStatus(key, CacheItem.CacheState.READY);
                }
            }

            result = true;
        }

        return result;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is obtained here, not in the constructor, so every broadcast
        // helper depends on onCreate having run.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService("notification");
        // Channel "audio_cache" must exist before the first startForeground on Android O and
        // later. Low importance, hidden on the lock screen, and no badge, lights or vibration keep
        // download notifications quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "audio_cache";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY sentinel, so the code below never attaches a
        // listener to EMPTY.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
        }

        // The map built in the constructor has no status listener, so STATUS_CHANGE broadcasts
        // start only from this point.
        this.cache.statusListener = this.cacheListener;
        IntentFilter intentFilter;
        if (this.downloaderReceiver == null) {
            intentFilter = new IntentFilter("com.belvotor.lagupadiband.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.belvotor.lagupadiband.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.belvotor.lagupadiband.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.belvotor.lagupadiband.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.belvotor.lagupadiband.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }

        if (this.saverReceiver == null) {
            intentFilter = new IntentFilter("com.belvotor.lagupadiband.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.belvotor.lagupadiband.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.belvotor.lagupadiband.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // Idle is represented by "", not null, because the comparisons in startSaver,
                // loadCache and the receivers compare against these names.
                this.savingFilename = "";
            }
        }

        if (this.loaderReceiver == null) {
            intentFilter = new IntentFilter("com.belvotor.lagupadiband.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.belvotor.lagupadiband.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.belvotor.lagupadiband.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.belvotor.lagupadiband.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                this.loadingFilename = "";
            }
        }

        if (this.updaterReceiver == null) {
            intentFilter = new IntentFilter("com.belvotor.lagupadiband.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.belvotor.lagupadiband.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.belvotor.lagupadiband.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no helper reply can reach this instance while it shuts
        // down.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }

        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Runs after the receivers are gone, so the saver's reply to this last save is not handled
        // by this instance.
        saveIfChanged();
        // The map can outlive the service in the static registry, so its listeners are detached
        // before the reference is dropped. After this the public accessors return their empty
        // defaults.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public final CacheItem getCacheItem(String key) {
        // After onDestroy, or whenever no map is set, returns CacheItem.empty() instead of null.
        return this.cache != null ? this.cache.getItem(key) : CacheItem.empty();
    }

    public final boolean hasEntry(String key) {
        return this.cache != null ? this.cache.contains(key) : false;
    }

    public final boolean isCached(String key) {
        return this.cache != null ? this.cache.isCached(key) : false;
    }

    public final String getFilePath(String key) {
        // "" means either no map or whatever the map returns for an unknown key.
        return this.cache != null ? this.cache.getFilePath(key) : "";
    }

    public final String getFileName(String key) {
        return this.cache != null ? this.cache.getFileName(key) : "";
    }

    public final String getCacheDirectory() {
        return this.cache != null ? this.cache.getDirectory() : "";
    }

    public final void setProgress(String key, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(key, progress);
        }

    }

    /**
     * Progress and status go to the map in a single call.
     */
    public final void setProgressWithStatus(String key, int progress, CacheItem.CacheState state) {
        if (this.cache != null) {
            this.cache.setProgressAndStatus(key, progress, state);
        }

    }

    /**
     * Sets the map's cached flag. The delete callback uses this to clear it.
     */
    public final void setFlag(String key, boolean flag) {
        if (this.cache != null) {
            this.cache.setCached(key, flag);
        }

    }

    public final void setStatus(String key, CacheItem.CacheState state) {
        if (this.cache != null) {
            this.cache.setStatus(key, state);
        }

    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded in a key other than the current
     * one. For example, a download starts under key A, the user switches to B, and B's map lacks
     * the URI. DOWNLOADED then skips the map update, leaves the URI pending and starts the
     * updater, and the SAVED reply here releases the pending entry and the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvotor.lagupadiband.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.belvotor.lagupadiband.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.belvotor.lagupadiband.extra.PATH");
                    boolean shouldAutoPlay = intent.getBooleanExtra("com.belvotor.lagupadiband.extra.AUTOPLAY", false);
                    // Autoplay fires before the pending check, so it happens whether or not this
                    // instance started the download.
                    if (shouldAutoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.belvotor.lagupadiband.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                // A cancelled PendingIntent throws CanceledException, which is
                                // ignored, so downloading still completes.
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Downloads not pending here only get the DOWNLOADED broadcast. They never
                    // held this instance in the foreground, so the counter is left alone.
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.belvotor.lagupadiband.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.belvotor.lagupadiband.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.belvotor.lagupadiband.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.belvotor.lagupadiband.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheLoader replies in two modes. With MERGE_AND_DELETE, another key's saved
     * map is folded into the current one and its file is removed. Without it, a load of the
     * current key has completed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            if ("com.belvotor.lagupadiband.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                key = intent.getStringExtra("com.belvotor.lagupadiband.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    if (intent.getBooleanExtra("com.belvotor.lagupadiband.extra.MERGE_AND_DELETE", false)) {
                        boolean shouldBroadcast = false;
                        // Merge mode applies only to a key other than currentKey and only when the
                        // loader has registered a map for it. Otherwise nothing is merged and
                        // nothing is broadcast.
                        if (key != null && key.length() > 0 && !key.equals(AudioCacheService.this.currentKey)) {
                            AudioCacheMap intermediateCache = getCache(key);
                            if (intermediateCache != null) {
                                if (intermediateCache != null) {
                                    // change the listeners to the correct ones
                                    intermediateCache.deleteListener = AudioCacheService.this.deleteListener;
                                    intermediateCache.statusListener = AudioCacheService.this.cacheListener;

                                    // merge the intermediate cache
                                    if (intermediateCache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                        intermediateCache.merge(AudioCacheService.this.cache);
                                    }
                                    // The loaded map becomes the current map, now holding the old
                                    // current entries, and is registered under currentKey in place
                                    // of the old current map.
                                    AudioCacheService.this.cache = intermediateCache;
                                    registerCache(AudioCacheService.this.currentKey, AudioCacheService.this.cache);
                                }

                                // The file at getFileStreamPath(key) is the app-private file named
                                // by the key. It is deleted in the background, and the callback
                                // ignores the result.
                                final File toDelete = getFileStreamPath(key);
                                final String toDeletePath = toDelete.getAbsolutePath();
                                if (toDelete.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        public final void onDeleted(boolean success) {
                                        }
                                    });
                                    task.execute(toDeletePath);
                                }

                                // Marked not found and removed from the registry, so later
                                // isNotFound and getCache calls treat the merged key as gone.
                                markNotFound(AudioCacheService.this, key);
                                if (key != null && key.length() > 0 && AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(key);
                                }
                                shouldBroadcast = true;
                            }
                        }

                        if (shouldBroadcast) {
                            // Stamped so the merged map counts as changed and the next
                            // saveIfChanged writes it.
                            AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(key);
                        }
                    } else if (key.equals(AudioCacheService.this.currentKey)) {
                        // Picks up the map the loader registered for the key and merges the
                        // previous in-memory map into it before it becomes current.
                        AudioCacheService.this.setCurrentKey(key, true);
                        if (key.equals(AudioCacheService.this.queuedFilename)) {
                            AudioCacheService.this.queuedFilename = "";
                        }

                        AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(key);
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.belvotor.lagupadiband.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.belvotor.lagupadiband.extra.FILENAME");
                // Only a cancellation of the load in flight is reported. loadingFilename is
                // cleared so the same key can be loaded again.
                if (key != null && key.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(key);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.belvotor.lagupadiband.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                key = intent.getStringExtra("com.belvotor.lagupadiband.extra.FILENAME");
                // In merge mode a missing file is only recorded through markNotFound. In normal
                // mode, the load in flight is reported with the generic ERROR broadcast.
                if (intent.getBooleanExtra("com.belvotor.lagupadiband.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, key);
                } else if (key != null && key.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.belvotor.lagupadiband.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.belvotor.lagupadiband.extra.FILENAME");
                // Merge-mode errors are not reported. A normal-mode error is reported only for the
                // load in flight.
                if (!intent.getBooleanExtra("com.belvotor.lagupadiband.extra.MERGE_AND_DELETE", false)) {
                    if (key != null && key.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheSaver replies. Only a reply naming the key in savingFilename is acted on,
     * and each outcome ends by releasing any load that was queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.belvotor.lagupadiband.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.belvotor.lagupadiband.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Stamps the save time, so hasChangedSinceSave reads false until the next
                    // status change.
                    AudioCacheService.this.lastSavedTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.belvotor.lagupadiband.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.belvotor.lagupadiband.extra.FILENAME", filename);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    // Cleared before the queued load starts. Otherwise loadCache would see the key
                    // as still saving, queue it again, and the reset that follows would drop it.
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.belvotor.lagupadiband.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.belvotor.lagupadiband.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // A cancelled or failed save still releases the saving key and starts the
                    // queued load, so that load is not left waiting for a reply that will not
                    // come.
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.belvotor.lagupadiband.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.belvotor.lagupadiband.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }

        }
    }

    /**
     * taggedWithCurrentKey is true for downloads tagged with the current key. Untagged or foreign
     * downloads are still handled when the current map contains the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean taggedWithCurrentKey = false;
            // Missing for downloads started without a tag. Such downloads, and downloads tagged
            // with another key, count as foreign.
            String key = intent.getStringExtra("com.belvotor.lagupadiband.extra.AUDIO_CACHE_FILENAME");
            if (key != null && key.equals(AudioCacheService.this.currentKey)) {
                taggedWithCurrentKey = true;
            }

            String from_uri;
            if ("com.belvotor.lagupadiband.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                from_uri = intent.getStringExtra("com.belvotor.lagupadiband.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    // A foreign download is still tracked when the current map already has an
                    // entry for the URI. Its status is set, it becomes pending, and DOWNLOADING is
                    // re-broadcast with the downloader's path.
                    if (taggedWithCurrentKey || AudioCacheService.this.cache.contains(from_uri)) {
                        String to_path = intent.getStringExtra("com.belvotor.lagupadiband.extra.TO_PATH");
                        AudioCacheService.this.cache.setStatus(from_uri, CacheItem.CacheState.DOWNLOADING);
                        // Downloads started elsewhere become pending and counted here too, so
                        // their end events also run the bookkeeping below.
                        if (!AudioCacheService.this.isPending(from_uri)) {
                            AudioCacheService.this.activeDownloads++;
                        }
                        AudioCacheService.this.addPendingDownload(from_uri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.belvotor.lagupadiband.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory("android.intent.category.DEFAULT");
                        downloadingIntent.putExtra("com.belvotor.lagupadiband.extra.FROM_URI", from_uri);
                        downloadingIntent.putExtra("com.belvotor.lagupadiband.extra.TO_PATH", to_path);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // DOWNLOADING is tested in a separate if, and the remaining actions in one else-if
            // chain. Each action matches only one branch.
            String to_path;
            if ("com.belvotor.lagupadiband.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                from_uri = intent.getStringExtra("com.belvotor.lagupadiband.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (taggedWithCurrentKey || AudioCacheService.this.cache.contains(from_uri)) {
                        to_path = intent.getStringExtra("com.belvotor.lagupadiband.extra.TO_PATH");
                        // The cached flag is set before the status, so by the time DOWNLOADED is
                        // broadcast through the status listener, the item already reads as cached.
                        AudioCacheService.this.cache.setCached(from_uri, true);
                        AudioCacheService.this.cache.setStatus(from_uri, CacheItem.CacheState.DOWNLOADED);
                        boolean shouldDecrement = false;
                        boolean autoPlay = intent.getBooleanExtra("com.belvotor.lagupadiband.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.belvotor.lagupadiband.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Decided before the URI is removed from the pending set below, since
                        // removal would make isPending false.
                        if (taggedWithCurrentKey || AudioCacheService.this.isPending(from_uri)) {
                            shouldDecrement = true;
                        }

                        // The pending entry is removed even when no decrement follows, so a
                        // foreign URI cannot stay pending forever.
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(from_uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(from_uri, to_path);
                        if (shouldDecrement) {
                            AudioCacheService.this.activeDownloads--;
                            // Clamped at zero because the counter can be lowered for downloads
                            // this instance never counted: those tagged with the current key but
                            // started before it was created.
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // Every download not tagged with the current key is also handed to
                    // AudioCacheUpdater under its own tag, so the map it was queued for records
                    // the result. If the tag is null, startUpdater does nothing.
                    if (!taggedWithCurrentKey) {
                        to_path = intent.getStringExtra("com.belvotor.lagupadiband.extra.TO_PATH");
                        AudioCacheService.this.startUpdater(key, from_uri, to_path, intent);
                    }
                }
            } else if ("com.belvotor.lagupadiband.FileDownloader.broadcast.PROGRESS".equals(action)) {
                from_uri = intent.getStringExtra("com.belvotor.lagupadiband.extra.FROM_URI");
                // Progress for downloads this instance does not track is ignored, so another key's
                // downloads do not change this notification.
                if (from_uri != null && from_uri.length() > 0 && (taggedWithCurrentKey || AudioCacheService.this.cache.contains(from_uri))) {
                    long current_bytes = intent.getLongExtra("com.belvotor.lagupadiband.extra.PROGRESS_BYTES", 0L);
                    long total_bytes = intent.getLongExtra("com.belvotor.lagupadiband.extra.TOTAL_BYTES", 0L);
                    to_path = intent.getStringExtra("com.belvotor.lagupadiband.extra.TO_PATH");
                    String name = "";
                    if (to_path != null) {
                        name = to_path;
                        // For example, "/a/b/song.mp3" gives "song.mp3", and a path with no
                        // separator is used whole.
                        int ix = to_path.lastIndexOf('/');
                        if (ix < 0) {
                            ix = to_path.lastIndexOf('\\');
                        }

                        if (ix >= 0) {
                            name = to_path.substring(ix + 1);
                        }
                    }

                    NotificationCompat.Builder builder = AudioCacheService.this.getNotificationBuilder();
                    // Byte counts are cast to int for the notification's progress bar. The bar is
                    // determinate, with the file name as text.
                    Notification notification = builder.setContentText(name).setProgress((int) total_bytes, (int) current_bytes, false).build();
                    // Posted under the same id as the foreground notification, so the running
                    // notification is updated in place.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.belvotor.lagupadiband.FileDownloader.broadcast.CANCELLED".equals(action)) {
                from_uri = intent.getStringExtra("com.belvotor.lagupadiband.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && (taggedWithCurrentKey || AudioCacheService.this.cache.contains(from_uri))) {
                    // CANCELLED is set on any tracked item. The pending entry and the counter are
                    // released only for downloads tagged with the current key or pending here.
                    AudioCacheService.this.cache.setStatus(from_uri, CacheItem.CacheState.CANCELLED);
                    boolean hasOwnPendingDownload = false;
                    if (taggedWithCurrentKey || AudioCacheService.this.isPending(from_uri)) {
                        hasOwnPendingDownload = true;
                    }

                    if (hasOwnPendingDownload) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(from_uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.belvotor.lagupadiband.FileDownloader.broadcast.ERROR".equals(action)) {
                from_uri = intent.getStringExtra("com.belvotor.lagupadiband.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && (taggedWithCurrentKey || AudioCacheService.this.cache.contains(from_uri))) {
                    // ERROR is set on the item first, then the error is broadcast with the URI, or
                    // as a generic error when no message came.
                    AudioCacheService.this.cache.setStatus(from_uri, CacheItem.CacheState.ERROR);
                    // The downloader's error message is forwarded with the URI.
                    String errorMessage = intent.getStringExtra("com.belvotor.lagupadiband.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        AudioCacheService.this.broadcastErrorMessage(from_uri, errorMessage);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }

                    // Same release as for cancellation: the pending entry and the counter are
                    // freed only for downloads this instance tagged or tracks as pending.
                    boolean hasOwnPendingDownload = false;
                    if (taggedWithCurrentKey || AudioCacheService.this.isPending(from_uri)) {
                        hasOwnPendingDownload = true;
                    }

                    if (hasOwnPendingDownload) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(from_uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

        }
    }
}
