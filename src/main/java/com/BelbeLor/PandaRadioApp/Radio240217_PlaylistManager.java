/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in memory
 * and in private SharedPreferences, so the static isLoading, isSaving and isExpanding checks can
 * read progress from any ContextWrapper. The playlist currently in use is held in a static field:
 * a successful load or expand replaces it, and expand and save read from it, so an expand or save
 * only has something to work on after a load or setCurrentPlaylist. A cancel intent is handled on
 * the main thread in onStartCommand. It sets flags that the worker checks after loading or
 * expanding, which turns the result into a CANCELLED status and an error broadcast.
 */
package com.BelbeLor.PandaRadioApp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.BelbeLor.PandaRadioApp.Playlist.PlaylistExpander;
import com.BelbeLor.PandaRadioApp.Playlist.PlaylistLoader;
import com.BelbeLor.PandaRadioApp.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio240217_PlaylistManager extends IntentService {

    private static final String BASE_ACTION_STRING = "com.SampleStudio.PandaRadioApp.Radio240217.PlaylistManager.";
    private static final String ACTION_LOAD = BASE_ACTION_STRING + "action.LOAD";
    private static final String ACTION_SAVE = BASE_ACTION_STRING + "action.SAVE";
    private static final String ACTION_EXPAND = BASE_ACTION_STRING + "action.EXPAND";
    private static final String ACTION_CANCEL = BASE_ACTION_STRING + "action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = BASE_ACTION_STRING + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BASE_ACTION_STRING + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = BASE_ACTION_STRING + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = BASE_ACTION_STRING + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = BASE_ACTION_STRING + "broadcast.ERROR";
    // Extra keys use the prefix without the "Radio240217." segment
    private static final String EXTRA_FILENAME = BASE_ACTION_STRING.replaceAll("Radio240217\\.", "") + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = BASE_ACTION_STRING.replaceAll("Radio240217\\.", "") + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = BASE_ACTION_STRING.replaceAll("Radio240217\\.", "") + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = BASE_ACTION_STRING.replaceAll("Radio240217\\.", "") + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = BASE_ACTION_STRING.replaceAll("Radio240217\\.", "") + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = BASE_ACTION_STRING.replaceAll("Radio240217\\.", "") + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = BASE_ACTION_STRING.replaceAll("Radio240217\\.", "") + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = BASE_ACTION_STRING.replaceAll("Radio240217\\.", "") + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = BASE_ACTION_STRING.replaceAll("Radio240217\\.", "") + "extra.STATUS";
    private static final String PREFS_PLAYLIST_MANAGER = BASE_ACTION_STRING.replaceAll("\\.$", "");
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance, which IntentService destroys once its queue is
     * empty; later intents and callers of getCurrentPlaylist see whatever the last load or expand
     * stored.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, so volatile makes the change visible across threads.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; onDestroy and the broadcasts read
     * this field instead of the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, so it only ever refers to the most recent operation;
     * onStartCommand and onDestroy cancel through it from the main thread.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    public Radio240217_PlaylistManager() {
        super("Radio240217_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load started through this
     * intent accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio240217_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return BASE_ACTION_STRING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted value rather than the service field, so it works without a running
     * service instance and returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading because an expand produces a new playlist from resources.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as saving because an expand may end with a save when
        // EXTRA_SAVE_AFTER_EXPANDING is set.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running, the loader is left alone so the file write can finish; a load
        // that is running or pending is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistLoader != null) {
                if (this.playlistLoader.isRunning() || this.playlistLoader.isPending()) {
                    this.playlistLoader.state = LoaderState.CANCELLED;
                }
            }
        }
        if (this.playlistExpander != null) {
            // The expander is cancelled whatever the status, since an expand only writes to memory
            // until its optional save starts.
            if (this.playlistExpander.isRunning() || this.playlistExpander.isPending()) {
                this.playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, files older than 86,400,000 ms (24 hours) count as
                // stale; createLoadIntent always sends 0 instead.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename goes straight to ERROR_LOADING, with no loader created.
                if (filename != null && !("".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Checked after loadPlaylist returns because a cancel can arrive through
                    // onStartCommand while the load is running; any cancel flag turns the result
                    // into CANCELLED_LOADING, even if a playlist was read.
                    if (!this.cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                        // A null playlist means the status loadPlaylist left behind (STALE,
                        // NOT_FOUND, ERROR_LOADING, or LOADING when the loader reports failure)
                        // explains why, so that status goes into the broadcast.
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so receivers that call
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    final String basePlaylistId = basePlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing, and that value is
                    // passed unchanged to getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean doSaveAfterExpanding = false;
                    // getStringExtra returns null when the extra is missing, and "".equals(null)
                    // is false, so the save flag is still kept; savePlaylist then rejects the null
                    // filename with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                            doSaveAfterExpanding = true;
                        }
                    }
                    Playlist expandedPlaylist = null;
                    if (!this.cancelled && basePlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // A new expander is built for each request, which makes earlier
                            // cancellations irrelevant to the check further down.
                            this.playlistExpander = new PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (this.playlistExpander != null) {
                                String[] allFiles = resources.getStringArray(filesResId);
                                String[] allTitles = resources.getStringArray(titlesResId);
                                String[] allDescriptions = resources.getStringArray(descriptionsResId);
                                String[] allTrackTypes = resources.getStringArray(trackTypesResId);
                                // The playback index, position and shuffle and repeat modes are
                                // copied from the base playlist so that the expanded playlist
                                // continues at the same place.
                                this.playlistExpander.currentIndex = basePlaylist.currentIndex;
                                this.playlistExpander.position = basePlaylist.position;
                                this.playlistExpander.shuffleMode = basePlaylist.shuffleMode;
                                this.playlistExpander.repeatMode = basePlaylist.repeatMode;
                                expandedPlaylist = this.playlistExpander.expand(allFiles, allTitles, allDescriptions, allTrackTypes).build();
                            }
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, basePlaylist.id);
                    }
                    // Checked after expand returns, so a cancel that arrives during expansion
                    // discards the result and reports CANCELLED_EXPANDING instead of EXPANDED.
                    if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the broadcast and before currentPlaylist
                            // is replaced.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // A save after expanding moves the status from EXPANDED to SAVING,
                            // then to SAVED or ERROR_SAVING, and sends its own broadcast.
                            if (doSaveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, basePlaylistId);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, basePlaylistId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when the intent reaches the worker, which may
                // be the result of an expand queued ahead of it.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier intent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // The cancel intent is still passed to super and queued, but onHandleIntent has no
                // branch for ACTION_CANCEL, so reaching the worker does nothing.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        this.playlistLoader = new PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // The current time is taken before the load, so the age is measured from the
                // moment the request began.
                long currentTimeMilliseconds = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
                    // nothing loaded
                }
                else {
                    long timeSinceLastUpdateMilliseconds = currentTimeMilliseconds - this.playlistLoader.timestamp;
                    // Example with maxAge 86,400,000: a timestamp 25 hours old gives 90,000,000,
                    // which is more than the limit, so the status becomes STALE and null is
                    // returned. A timestamp in the future gives a negative difference and is also
                    // treated as STALE.
                    if (maxAgeMilliseconds > 0 && (timeSinceLastUpdateMilliseconds < 0 || timeSinceLastUpdateMilliseconds > maxAgeMilliseconds)) {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // The playlist is only read once the file is known to be fresh; a stale
                        // file yields null without being read.
                        playlist = this.playlistLoader.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        // A null playlist, which happens when nothing has been loaded or expanded yet, or a null
        // or empty filename, skips the write and reports ERROR_SAVING with the filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader here, while the status is SAVING, is what makes onDestroy
            // leave the write running.
            this.playlistLoader = new PlaylistLoader(playlist);
            if (this.playlistLoader != null) {

                try {
                    this.playlistLoader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        if (error) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * commit writes to disk synchronously, so a getStatus call made right after setStatus returns
     * already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name so receivers can tell a cancellation from a failure;
        // only the identifiers that are not null are added.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

}
