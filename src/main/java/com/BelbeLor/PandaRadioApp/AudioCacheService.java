/*
 * Keeps the in-memory audio cache map, which links source URIs to downloaded file paths and
 * per-item status, and drives the loading, saving, merging and downloading of named cache files by
 * starting helper services and reacting to their local broadcasts. Selecting a cache file
 * registers the outgoing map under its name in a static registry, starts a save of it through
 * AudioCacheSaver, and loads the new name through AudioCacheLoader. Downloads go to
 * FileDownloader, whose events update item status, the pending set and a foreground progress
 * notification; results tagged with another cache file are also handed to AudioCacheUpdater.
 * Status changes and outcomes are re-broadcast on the LocalBroadcastManager under AudioCache
 * actions. activeDownloads counts unfinished download requests, and when it reaches zero the map
 * is saved if changed and the foreground notification is removed.
 */
package com.BelbeLor.PandaRadioApp;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that also implements CacheHelper; the public item accessors return neutral defaults
 * (empty item, false, "") once onDestroy has set cacheMap to null.
 */
public class AudioCacheService extends Service implements CacheHelper {

    /**
     * Name of the cache file the current cacheMap belongs to; empty until a cache is selected.
     * Download events compare their AUDIO_CACHE_FILENAME extra against it to decide whether they
     * belong to this map.
     */
    private String currentFilename = "";
    /**
     * Name of a load deferred until the running save ends; each saver outcome starts it with
     * loadFile and clears it, and loadFile clears it when it starts the same name itself.
     */
    private String queuedFilename = "";

    /**
     * Name of the save in flight, or "" when none. startSave refuses a second save of the same
     * name, and the saver receiver only reacts to results for this name before resetting it.
     */
    private String saveFilename;
    /**
     * Name of the plain load in flight, or "" when none; loadFile refuses to start the same name
     * twice, and the loader receiver clears it on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for
     * that name.
     */
    private String loadFilename;
    /**
     * Time of the last status change, load or merge; compared with lastSaveTime by
     * hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver confirms SAVED for saveFilename.
     */
    private long lastSaveTime;

    /**
     * Download requests counted by downloadFile and not yet finished; onDownloadFinished
     * decrements it and clamps it at zero.
     */
    private int activeDownloads;
    /**
     * URIs whose download is in flight. Created lazily and set back to null when emptied; it stops
     * repeat downloadFile calls and decides whether a completion event should decrement
     * activeDownloads.
     */
    private Set<String> pendingDownloads;
    /**
     * Obtained in onCreate; used to update the foreground notification with download progress.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates change the same
     * notification instead of building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The four receivers are created and registered in onCreate and unregistered in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Static registry of cache maps keyed by cache filename, shared by all instances. startSave
     * registers a map before starting the saver, whose intent carries only the filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Forwards a map's file deletion result as a DELETED broadcast, or as an error that names the
     * target path when deletion failed.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(final String fromPath, final String toPath, final boolean success) {
            if (success) broadcastDeleted(fromPath, toPath);
            else broadcastErrorFor(fromPath, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener is already set when this map is
     * built; onCreate attaches serviceStatusListener to it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Optional extra listener that receives each status change after the STATUS_CHANGE broadcast;
     * it is copied into a local before the null check so the check and the call see the same
     * value.
     */
    private CacheHelper.StatusListener statusListener;
    /**
     * Attached to every map made current. Stamping lastChangeTime makes hasUnsavedChanges true, so
     * the next saveCurrent writes the map; the status travels as its enum name.
     */
    private CacheHelper.StatusListener serviceStatusListener = new CacheHelper.StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            final Intent intent = new Intent();
            intent.setAction("com.BelbeLor.PandaRadioApp.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.BelbeLor.PandaRadioApp.extra.FILE", uri);
            intent.putExtra("com.BelbeLor.PandaRadioApp.extra.STATUS", status.name());
            broadcastManager.sendBroadcast(intent);

            final CacheHelper.StatusListener listener = statusListener;
            if (listener != null) listener.onStatusChanged(uri, status);
        }
    };

    /**
     * Set in onCreate; every broadcast helper and receiver uses it, so none of them may run before
     * onCreate.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Hands a finished download for a cache file other than the current one to AudioCacheUpdater.
     * Nothing happens unless filename, fromUri and toPath are all non-empty, as when the
     * downloader reported no AUDIO_CACHE_FILENAME.
     */
    private static void startUpdater(final AudioCacheService cacheService, final String filename, final String fromUri, final String toPath, Intent downloadIntent) {
        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
            final Context appContext = cacheService.getApplicationContext();
            final Intent updateIntent = new Intent("com.BelbeLor.PandaRadioApp.AudioCacheUpdater.action.SET_DOWNLOADED", null, appContext, AudioCacheUpdater.class);
            // The downloader's extras are copied first, carrying AUTOPLAY and AUTOPLAY_INTENT
            // along, and the three keys set next overwrite any copied values of the same name.
            if (downloadIntent != null) updateIntent.putExtras(downloadIntent.getExtras());

            updateIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.AUDIO_CACHE_FILENAME", filename);
            updateIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.KEY", fromUri);
            updateIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PATH", toPath);
            android.support.v4.content.ContextCompat.startForegroundService(cacheService, updateIntent); //Start the service which will update the cache key after the file has been downloaded
        }
    }

    /**
     * Stores a map under a cache filename, or removes the entry when map is null; a null or empty
     * filename is ignored.
     */
    public static void registerCache(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            //Ensure the storage map has been created
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();

            //If we have a storage map, either store the new map or remove the old one from it
            if (cacheMaps != null) {
                if (map != null) cacheMaps.put(filename, map);
                else cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything is registered, or when the name has
     * no entry.
     */
    public static AudioCacheMap getRegisteredCache(final String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) return cacheMaps.get(filename);
        else return null;
    }

    /**
     * Saves the current map under currentFilename only when a change is newer than the last
     * confirmed save; an empty currentFilename is ignored by startSave.
     */
    private void saveCurrent() {
        //If there have been any changes, save the current file
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Sets the preference "notfound_" + filename to true in this class's private preferences;
     * mergeAndDeleteCache reads it to skip names that were already merged or found missing.
     * apply() writes asynchronously.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putBoolean("notfound_" + filename, true);
                    prefsEdit.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the name before starting the saver, then records the name in
     * saveFilename. A second request for the name already saving is dropped; a request for another
     * name replaces saveFilename, so results for the earlier name are then ignored by the saver
     * receiver.
     */
    private void startSave(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(saveFilename)) {
            final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, map);
            saveIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.FILENAME", filename);
            saveFilename = filename;
            android.support.v4.content.ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Makes filename the current cache. When a map is already registered under it, that map gets
     * this service's listeners and becomes cacheMap, first taking in the entries of the old
     * cacheMap when merge is true.
     */
    private void setCurrentCache(final String filename, final boolean merge) {
        AudioCacheMap map = getRegisteredCache(filename);

        // Unknown name: the current map is kept when merging, otherwise it becomes a fresh one. It is
        // registered at once so lookups by this name return it, and an asynchronous load starts. When LOADED arrives,
        // setCurrentCache(filename, true) merges entries gathered in the meantime into whatever
        // map is then registered.
        if (map == null) {
            if (!merge || cacheMap == null) cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = serviceStatusListener;
            registerCache(filename, cacheMap);
            loadFile(filename);
        }
        else {
            // The registered map may have been created without these listeners, so they are
            // attached before it becomes current.
            map.deleteListener = deleteListener;
            map.statusListener = serviceStatusListener;

            // The identity check stops a map from being merged into itself, as when the map
            // registered by the unknown-name branch comes back unchanged on LOADED.
            if (merge && cacheMap != null && map != cacheMap) map.mergeFrom(cacheMap);
            cacheMap = map;
        }

        // Set in both branches, after the map switch, so events arriving next match the new map.
        currentFilename = filename;
    }

    /**
     * Both times start at zero, so this is false until the first change. Example: lastChangeTime
     * 1000 and lastSaveTime 900 give true; a SAVED confirmation at 1200 makes it false again.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Announces that fromUri is now stored at toPath; sent by the downloader and updater
     * receivers.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.BelbeLor.PandaRadioApp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", fromUri);
        intent.putExtra("com.BelbeLor.PandaRadioApp.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces that the file downloaded from fromUri has been deleted from toPath.
     */
    final void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.BelbeLor.PandaRadioApp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", fromUri);
        intent.putExtra("com.BelbeLor.PandaRadioApp.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces that a cache file finished loading or was merged into the current map.
     */
    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.BelbeLor.PandaRadioApp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BelbeLor.PandaRadioApp.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcast that carries a message together with the URI or file it concerns.
     */
    final void broadcastErrorFor(final String filename, final String error) {
        final Intent intent = new Intent();
        intent.setAction("com.BelbeLor.PandaRadioApp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BelbeLor.PandaRadioApp.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.BelbeLor.PandaRadioApp.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcast without a message; FILE is sent as an empty string.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.BelbeLor.PandaRadioApp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BelbeLor.PandaRadioApp.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces that a save or load of the named cache file was cancelled.
     */
    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.BelbeLor.PandaRadioApp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BelbeLor.PandaRadioApp.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles a LOADED result from a merge-and-delete load. Only when filename differs from
     * currentFilename and has a registered map are the current map's entries merged into that map,
     * which then replaces cacheMap and is registered under currentFilename. The file on disk is
     * deleted, the name is flagged not found and dropped from the registry. Returns true only when
     * a merge happened.
     */
    private static boolean mergeCacheFile(final AudioCacheService service, final String filename) {
        boolean merged = false;
        AudioCacheMap map;

        if (filename != null && filename.length() > 0 && !filename.equals(service.currentFilename)) {
            if ((map=getRegisteredCache(filename)) != null) {
                if (map != null) {
                    map.deleteListener = service.deleteListener;
                    map.statusListener = service.serviceStatusListener;
                    // Entries flow from the current map into the loaded one, and the loaded map
                    // then becomes current.
                    if (map != service.cacheMap && service.cacheMap != null) map.mergeFrom(service.cacheMap);
                    service.cacheMap = map;
                    // cacheMap changed object, so the current name must point to the new map in
                    // the registry.
                    registerCache(service.currentFilename, service.cacheMap);
                }

                // getFileStreamPath resolves the name inside the app's private files directory;
                // the delete runs asynchronously and its result is ignored.
                final File loadedFile = service.getFileStreamPath(filename);
                final String loadedFilePath = loadedFile.getAbsolutePath();
                if (loadedFile.exists()) (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onComplete(final boolean deleted) { }
                })).execute(loadedFilePath);

                // Flagging the name keeps later mergeAndDeleteCache calls from loading it again
                // after its file is gone.
                markNotFound(service, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) cacheMaps.remove(filename);
                merged = true;
            }
        }

        return merged;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later.
     * setOnlyAlertOnce keeps later progress updates silent, and setOngoing stops the user from
     * dismissing it while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);

        return notificationBuilder;
    }

    /**
     * Returns the part after the last '/', or after the last '\\' when there is no '/'. Example:
     * "/data/cache/x.mp3" gives "x.mp3"; a string without separators is returned whole and null
     * gives "".
     */
    private static String fileNameOf(String fullPath) {
        if (fullPath == null) return "";

        int position = fullPath.lastIndexOf('/');
        if (position < 0) position = fullPath.lastIndexOf('\\');
        if (position >= 0) fullPath = fullPath.substring(position + 1);
        return fullPath;
    }

    /**
     * Always saves the current map, whatever name is given, so a different name writes this map
     * under that name.
     */
    private void startSaveFor(final String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Reads delegate to the current map; before onDestroy cacheMap is non-null, afterwards these
     * defaults are returned.
     */
    public final CacheItem getCacheItem(final String uri) {
        if (cacheMap != null) return cacheMap.getItem(uri);
        return CacheItem.empty();
    }

    public final boolean isTracked(final String uri) {
        if (cacheMap != null) return cacheMap.isTracked(uri);
        return false;
    }

    public final boolean isDownloaded(final String uri) {
        if (cacheMap != null) return cacheMap.isDownloaded(uri);
        return false;
    }

    public final String getFilePath(final String uri) {
        if (cacheMap != null) return cacheMap.getFilePath(uri);
        return "";
    }

    /**
     * Status and progress writes are dropped when there is no current map.
     */
    public final void setItemStatus(final String uri, final CacheItem.CacheState status) {
        if (cacheMap != null) cacheMap.setStatus(uri, status);
    }

    public final void setItemProgress(final String uri, final int progress) {
        if (cacheMap != null) cacheMap.setProgress(uri, progress);
    }

    /**
     * Marks whether the file for uri is present in the cache.
     */
    public final void setItemDownloaded(final String uri, final boolean downloaded) {
        if (cacheMap != null) cacheMap.setDownloaded(uri, downloaded);
    }

    /**
     * filename must not be null. Reselecting the current name does nothing. With no current name
     * yet, the name is adopted with merge so entries gathered before any selection are kept.
     * Otherwise the outgoing map is registered and saved before switching without merge. Example:
     * current "a", select "b": "a" is saved, then "b" becomes current and is loaded if it has no
     * registered map.
     */
    public final void selectCache(final String filename) {
        if (filename.length() > 0) {
            //Save any changes to the current file
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) return;

                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentCache(filename, true);
                    return;
                }

                // Registering first means lookups of the old name return this map once cacheMap is
                // replaced.
                registerCache(currentFilename, cacheMap);
                startSaveFor(currentFilename);
            }

            setCurrentCache(filename, false);
        }
    }

    /**
     * filename must not be null. Starts a load flagged MERGE_AND_DELETE unless the name is current
     * or was flagged not found; the loader receiver then merges it through mergeCacheFile. These
     * loads bypass loadFilename, so they neither block nor are blocked by loadFile.
     */
    public final void mergeAndDeleteCache(final String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                final SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
                if (prefs != null) notFound = prefs.getBoolean("notfound_" + filename, false);
            }

            if (!notFound && !filename.equals(currentFilename)) {
                final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.FILENAME", filename);
                loadIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Starts a plain load unless the name is empty or already loading. loadFilename is set before
     * the service starts and is cleared by the loader receiver; a matching queuedFilename is
     * cleared so the same file is not loaded twice.
     */
    final void loadFile(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadFilename)) {
            final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.FILENAME", filename);
            loadFilename = filename;
            startService(loadIntent);

            if (filename.equals(queuedFilename)) queuedFilename = "";
        }
    }

    /**
     * Returns false when there is no map, the uri is empty, caching is disabled or the uri is not
     * downloaded; otherwise true, meaning the request was handled, not that a file was removed. An
     * existing file is deleted asynchronously and the result broadcast. An empty path leaves the
     * item untouched.
     */
    public final boolean deleteDownload(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0 && CachePrefs.isCacheEnabled() && cacheMap.isDownloaded(uri)) {
            final String path = cacheMap.getFilePath(uri);
            if (path != null && path.length() > 0) {
                final File thisFile = new File(path); //Check the file exists
                if (thisFile.exists()) {
                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(final boolean deleted) {
                            if (deleted) {
                                cacheMap.setDownloaded(uri, false);
                                cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                            }
                            else broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    })).execute(path);

                    // The item is updated only later, in the callback, and only when deletion
                    // succeeds.
                    return true;
                }

                //If the file has already been deleted, unmark the URI as downloaded
                cacheMap.setDownloaded(uri, false);
                cacheMap.setStatus(uri, CacheItem.CacheState.READY);
            }

            return true;
        }
        return false;
    }

    /**
     * ArraySet keeps each URI once, so a repeated add from a DOWNLOADING event does not duplicate
     * it.
     */
    private void addPendingDownload(final String uri) {
        if (pendingDownloads == null) pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * Resetting an emptied set to null lets isDownloadPending short-circuit; addPendingDownload
     * recreates it.
     */
    private static void removePendingDownload(final AudioCacheService service, final String uri) {
        if (service.pendingDownloads != null) {
            service.pendingDownloads.remove(uri);
            if (service.pendingDownloads.isEmpty()) service.pendingDownloads = null;
        }
    }

    final boolean isDownloadPending(final String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * Ends one download request. Example: with two active, the first call leaves 1 and does
     * nothing else; the second reaches 0, saves the map if changed and leaves the foreground
     * state, removing the notification.
     */
    private static void onDownloadFinished(final AudioCacheService service) {
        service.activeDownloads--;
        if (service.activeDownloads <= 0) {
            service.activeDownloads = 0;
            service.saveCurrent();
            service.stopForeground(true);
        }
    }

    /**
     * Downloads without overwriting an existing file and without autoplay.
     */
    public final boolean queueDownload(final String uri) {
        return downloadFile(uri, false, false, null);
    }

    /**
     * A URI already pending returns true without counting again. Otherwise the counter goes up and
     * the service enters the foreground before any checks, so each early exit calls
     * onDownloadFinished to balance it; a request handed to FileDownloader is balanced later by
     * the receivers. Returns false when there is no map, the uri is empty or caching is disabled.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayAction) {
        if (isDownloadPending(fromUri)) return true;

        //Run as a foreground service while downloading
        final Notification progressNotification = getNotificationBuilder()
                .setContentText("")
                .build();
        activeDownloads++;
        // Uses the same notification id that PROGRESS updates pass to notify, so they replace this
        // notification.
        startForeground(R.id.audio_download_notification, progressNotification);

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            //Check the file isn't already cached
            if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                String path = cacheMap.getFilePath(fromUri);
                final File thisFile = new File(path);
                if (thisFile.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

                    final Intent intent = new Intent();
                    intent.setAction("com.BelbeLor.PandaRadioApp.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", fromUri);
                    intent.putExtra("com.BelbeLor.PandaRadioApp.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);

                    // The cached case finishes at once, undoing the increment above.
                    onDownloadFinished(this);
                    return true;
                }
            }

            if (CachePrefs.isCacheEnabled()) {
                // QUEUED is one of the two states cancelDownload acts on.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                //Ensure the directory exists
                final File directory = new File(cacheMap.getDirectory());
                // mkdirs returns false when the directory already exists; the result is not
                // checked.
                directory.mkdirs();

                //Create a new filename for this download
                String toPath = cacheMap.createFilePath(fromUri);
                // The path is recorded before downloading, so getFilePath(fromUri) returns it and
                // TO_PATH below is read back from the map.
                cacheMap.setFilePath(fromUri, toPath); //Create a link from the source URI to this destination path

                //Start the file downloader service
                final Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                downloadIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file current now; the receivers compare it with
                // currentFilename when events arrive, by which time it may have changed.
                downloadIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayAction != null) downloadIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY_INTENT", autoplayAction);
                downloadIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.OVERWRITE", false);
                ArrayList<String> forbiddenTypes = new ArrayList<>(); //A list of MIME types to reject
                forbiddenTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.BelbeLor.PandaRadioApp.extra.UNACCEPTABLE_MIME_TYPES", forbiddenTypes); //Set the list of forbidden MIME type
                startService(downloadIntent); //Request the download
                // Marked pending so a repeat request returns early and the completion broadcast
                // knows to decrement activeDownloads.
                addPendingDownload(fromUri);

                return true;
            }
        }

        // Reached when there is no map, the uri is empty or caching is disabled; undoes the
        // increment.
        onDownloadFinished(this);
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. Nothing changes locally here; the
     * downloader's CANCELLED broadcast later sets the status and decrements the counter.
     */
    public final void cancelDownload(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                final Intent cancelIntent = new Intent("com.BelbeLor.PandaRadioApp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent); //Send a cancel message to the downloader
            }
        }
    }

    /**
     * Handles results only for the name in saveFilename; each outcome resets it and starts any
     * queued load, and only SAVED records a save time.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.BelbeLor.PandaRadioApp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.FILENAME");
                if (filename != null && filename.equals(saveFilename)) {
                    // Makes hasUnsavedChanges false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.BelbeLor.PandaRadioApp.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Cleared before the queued load starts so a new save of the same name is
                    // accepted.
                    saveFilename = "";

                    //If there's a queued file load, start it loading
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.BelbeLor.PandaRadioApp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.FILENAME");
                if (filename != null && filename.equals(saveFilename)) {
                    broadcastCancelled(filename);
                    saveFilename = "";

                    //If there's a queued file load, start it loading
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.BelbeLor.PandaRadioApp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.FILENAME");
                if (filename != null && filename.equals(saveFilename)) {
                    broadcastError();
                    saveFilename = "";

                    //If there's a queued file load, start it loading
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. Merge-and-delete loads are told apart by the MERGE_AND_DELETE extra
     * and never touch loadFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.BelbeLor.PandaRadioApp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.BelbeLor.PandaRadioApp.extra.MERGE_AND_DELETE", false)) {
                        // Treated as a change only when a merge happened, so the merged map is
                        // saved by the next saveCurrent.
                        if (mergeCacheFile(AudioCacheService.this, filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A LOADED result for a name that is no longer current is ignored.
                        if (filename.equals(currentFilename)) {
                            // merge is true so entries set on the current map while the load ran
                            // are kept in the loaded map.
                            setCurrentCache(filename, true);

                            if (filename.equals(queuedFilename)) queuedFilename = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared so the same file can be loaded again later.
                            loadFilename = "";
                        }
                    }

                }
            }
            else if ("com.BelbeLor.PandaRadioApp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.FILENAME");

                if (filename != null && filename.equals(loadFilename)) {
                    broadcastCancelled(filename);
                    loadFilename = "";
                }
            }
            else if ("com.BelbeLor.PandaRadioApp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.FILENAME");

                // A missing file for a merge load is flagged so mergeAndDeleteCache will not
                // request it again; a plain load reports an error only if it matches loadFilename.
                if (intent.getBooleanExtra("com.BelbeLor.PandaRadioApp.extra.MERGE_AND_DELETE", false)) markNotFound(AudioCacheService.this, filename);
                else {
                    if (filename != null && filename.equals(loadFilename)) {
                        broadcastError();
                        loadFilename = "";
                    }
                }
            }
            else if ("com.BelbeLor.PandaRadioApp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.FILENAME");
                // Errors from merge loads are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.BelbeLor.PandaRadioApp.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadFilename)) {
                        broadcastError();
                        loadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * isCurrent is true when the event's AUDIO_CACHE_FILENAME matches currentFilename. Events for
     * another cache file still update the current map when it tracks the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fromUri, toPath, filename;
            boolean isCurrent = false;

            filename = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(currentFilename)) isCurrent = true;

            if ("com.BelbeLor.PandaRadioApp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isTracked(fromUri))) {
                    toPath = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Re-marks the URI as pending, so its completion event counts toward
                    // activeDownloads.
                    addPendingDownload(fromUri);
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.BelbeLor.PandaRadioApp.AudioCache.broadcast.DOWNLOADING")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", fromUri)
                            .putExtra("com.BelbeLor.PandaRadioApp.extra.TO_PATH", toPath));
                }
            }
            if ("com.BelbeLor.PandaRadioApp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        toPath = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.TO_PATH");
                        // The downloaded flag is set before the status, so a listener reacting to
                        // DOWNLOADED sees the item as downloaded.
                        cacheMap.setDownloaded(fromUri, true); //Remember that this URI has been successfully downloaded
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY_INTENT");
                            // CanceledException, raised when the target of the pending intent is
                            // gone, is ignored.
                            if (autoplayIntent != null) try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ee) { }
                        }

                        // Computed before removal, since removing the URI would make
                        // isDownloadPending false and skip the decrement.
                        boolean lastDownload = (isCurrent || isDownloadPending(fromUri));
                        removePendingDownload(AudioCacheService.this, fromUri);

                        broadcastDownloaded(fromUri, toPath);
                        if (lastDownload) onDownloadFinished(AudioCacheService.this);
                    }

                    // Another cache file's download is handed to the updater even when the current
                    // map does not track the URI; if it does, the updater's later SAVED finds the
                    // URI no longer pending and does not decrement again.
                    if (!isCurrent) {
                        toPath = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.TO_PATH");
                        startUpdater(AudioCacheService.this, filename, fromUri, toPath, intent); //Start the service which will update the cache key after the file has been downloaded
                    }
                }
            }
            else if ("com.BelbeLor.PandaRadioApp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isTracked(fromUri))) {
                    // A missing TOTAL_BYTES and PROGRESS_BYTES both default to 0, and
                    // setProgress(0, 0, false) shows no progress bar.
                    long progressBytes = intent.getLongExtra("com.BelbeLor.PandaRadioApp.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.BelbeLor.PandaRadioApp.extra.TOTAL_BYTES", 0);
                    toPath = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.TO_PATH");

                    String progressMessage = "";
                    // The notification text is the bare name of the destination file.
                    if (toPath != null) progressMessage = fileNameOf(toPath);
                    else progressMessage = "";

                    final Notification progressNotification = getNotificationBuilder()
                            .setContentText(progressMessage)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, progressNotification);
                }
            }
            else if ("com.BelbeLor.PandaRadioApp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isTracked(fromUri))) {
                    // Only the current file's downloads or pending URIs end a request, so an event
                    // already counted does not decrement twice.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                    if (isCurrent || isDownloadPending(fromUri)) {
                        removePendingDownload(AudioCacheService.this, fromUri);
                        onDownloadFinished(AudioCacheService.this);
                    }
                }
            }
            else if ("com.BelbeLor.PandaRadioApp.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isTracked(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                    // A non-empty message is sent as the FILE extra of an AudioCache ERROR;
                    // otherwise an ERROR with an empty FILE is sent.
                    String errMessage = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.ERROR_MESSAGE");
                    if (errMessage != null && errMessage.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.BelbeLor.PandaRadioApp.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.FILE", errMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else broadcastError();

                    if (isCurrent || isDownloadPending(fromUri)) {
                        removePendingDownload(AudioCacheService.this, fromUri);
                        onDownloadFinished(AudioCacheService.this);
                    }
                }
            }
        }
    }

    /**
     * Handles updater results for downloads of non-current cache files. A URI still pending ends
     * its download request here; one already removed by the downloader receiver only gets the
     * DOWNLOADED broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fromUri, toPath;
            if ("com.BelbeLor.PandaRadioApp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                fromUri = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    toPath = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.PATH");

                    if (intent.getBooleanExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY_INTENT");
                        // The autoplay extras arrive through the extras that startUpdater copied
                        // from the download broadcast.
                        if (autoplayIntent != null) try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ee) { }
                    }

                    if (isDownloadPending(fromUri)) {
                        removePendingDownload(AudioCacheService.this, fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        onDownloadFinished(AudioCacheService.this);
                    }
                    else broadcastDownloaded(fromUri, toPath);
                }
            }
            else if ("com.BelbeLor.PandaRadioApp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update ends a download request only if the URI is still pending.
                fromUri = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isDownloadPending(fromUri)) {
                        removePendingDownload(AudioCacheService.this, fromUri);
                        onDownloadFinished(AudioCacheService.this);
                    }
                }
            }
            else if ("com.BelbeLor.PandaRadioApp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is not broadcast; it only ends a request for a pending URI.
                fromUri = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isDownloadPending(fromUri)) {
                        removePendingDownload(AudioCacheService.this, fromUri);
                        onDownloadFinished(AudioCacheService.this);
                    }
                }
            }
        }
    }

    /**
     * Each bind returns a ServiceBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * broadcastManager comes first because everything after it uses it. The channel must exist
     * before downloadFile calls startForeground on Android O and later. Each receiver is
     * registered only once, and saveFilename and loadFilename are reset with their receivers so no
     * stale name blocks a new save or load.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        //Register the local cache change listener
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.statusListener = serviceStatusListener;

        //Register to listen for file download events
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelbeLor.PandaRadioApp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.BelbeLor.PandaRadioApp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.BelbeLor.PandaRadioApp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.BelbeLor.PandaRadioApp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.BelbeLor.PandaRadioApp.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        //Register to listen for file save events
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelbeLor.PandaRadioApp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.BelbeLor.PandaRadioApp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.BelbeLor.PandaRadioApp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                saveFilename = "";
            }
        }

        //Register to listen for file load events
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelbeLor.PandaRadioApp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.BelbeLor.PandaRadioApp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.BelbeLor.PandaRadioApp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.BelbeLor.PandaRadioApp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadFilename = "";
            }
        }

        //Register to listen for file update events
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelbeLor.PandaRadioApp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.BelbeLor.PandaRadioApp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.BelbeLor.PandaRadioApp.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first. saveFilename is reset before saveCurrent, so a save of the
     * same name still in flight does not block this last save; its result will not be received
     * here.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrent();

        // The current map may stay in the static registry after the service is gone, so its
        // listeners are detached to stop it calling into this instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // From here the public accessors return their defaults.
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Returning true makes Android call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Expects an intent with an action. START and SET_ITEM only ensure the service runs.
     * START_NOT_STICKY keeps Android from restarting the service after its process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.BelbeLor.PandaRadioApp.AudioCache.action.START")) { }
        else if (action.equals("com.BelbeLor.PandaRadioApp.AudioCache.action.SAVE_CACHE")) {
            // This local shadows the saveFilename field; startSave still checks the field.
            String saveFilename = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.FILENAME");
            // Falls back to the current name when the extra is empty. Example: no extra and
            // current "a" saves "a"; extra "b" saves "b"; neither leaves it empty, which startSave
            // ignores.
            if (!((saveFilename != null && saveFilename.length() > 0) || (currentFilename == null || currentFilename.length() <= 0))) saveFilename = currentFilename;
            // With ONLY_IF_CHANGED the save runs only when hasUnsavedChanges is true.
            if (!intent.getBooleanExtra("com.BelbeLor.PandaRadioApp.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) startSaveFor(saveFilename); //Save the current file
        }
        else if (action.equals("com.BelbeLor.PandaRadioApp.AudioCache.action.LOAD_CACHE")) {
            // This local shadows the loadFilename field that loadFile compares against.
            String loadFilename = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.FILENAME");
            if ((loadFilename == null || loadFilename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) loadFilename = currentFilename;
            loadFile(loadFilename);
        }
        else if (action.equals("com.BelbeLor.PandaRadioApp.AudioCache.action.SET_ITEM")) { }
        else if (action.equals("com.BelbeLor.PandaRadioApp.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.BelbeLor.PandaRadioApp.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY_INTENT");
            // A missing AUTOPLAY_INTENT extra yields null, which downloadFile leaves off the
            // download request.
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.BelbeLor.PandaRadioApp.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI");
            // A missing FROM_URI yields null, which deleteDownload rejects by returning false.
            deleteDownload(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent){
        super.onTaskRemoved(intent);
    }
}
