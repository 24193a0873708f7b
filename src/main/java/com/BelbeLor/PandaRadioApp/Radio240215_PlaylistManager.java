/*
 * Runs playlist load, expand and save requests one at a time as an IntentService and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action: LOAD reads a
 * file through PlaylistLoader, EXPAND merges string-array resources into the current playlist
 * through PlaylistExpander, and SAVE writes the current playlist back out. The static lastPlaylist
 * is the shared current playlist: LOAD and EXPAND replace it and SAVE writes it. Every status
 * change goes through setStatus, which also persists it so the static is… helpers can query
 * progress from any ContextWrapper. CANCEL is acted on in onStartCommand, which raises flags that
 * the worker checks after each step.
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

public class Radio240215_PlaylistManager extends IntentService {

    /**
     * Holds the same string as EXTRA_FILENAME, so error broadcasts and SAVE requests carry the
     * filename under the same key as load and save broadcasts.
     */
    private static final String ACTION_BROADCAST_FILENAME =
            "com.SampleStudio.PandaRadioApp.PlaylistManager.extra.FILENAME";
    private static final String ACTION_BROADCAST_PLAYLIST_ID =
            "com.SampleStudio.PandaRadioApp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ACTION_CANCEL =
            "com.SampleStudio.PandaRadioApp.Radio240215.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND =
            "com.SampleStudio.PandaRadioApp.Radio240215.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD =
            "com.SampleStudio.PandaRadioApp.Radio240215.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.SampleStudio.PandaRadioApp.Radio240215.PlaylistManager.action.SAVE";
    public static final String BROADCAST_ERROR =
            "com.SampleStudio.PandaRadioApp.Radio240215.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.SampleStudio.PandaRadioApp.Radio240215.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.SampleStudio.PandaRadioApp.Radio240215.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.SampleStudio.PandaRadioApp.Radio240215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.SampleStudio.PandaRadioApp.Radio240215.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.SampleStudio.PandaRadioApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME =
            "com.SampleStudio.PandaRadioApp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.SampleStudio.PandaRadioApp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.SampleStudio.PandaRadioApp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.SampleStudio.PandaRadioApp.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.SampleStudio.PandaRadioApp.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID =
            "com.SampleStudio.PandaRadioApp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.SampleStudio.PandaRadioApp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.SampleStudio.PandaRadioApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Preferences file holding only KEY_STATUS, the persisted copy of the last status.
     */
    private static final String PREFS_NAME =
            "com.SampleStudio.PandaRadioApp.Radio240215.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Static so it outlives a single service instance; LOAD sets it to the loaded playlist, EXPAND
     * to the expanded one, and SAVE writes whatever it holds.
     */
    private static Playlist lastPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by onStartCommand on the main thread and read by the worker thread in onHandleIntent;
     * volatile makes the write visible there.
     */
    private volatile boolean cancelled;
    /**
     * Volatile for the same reason as cancelled: onStartCommand and onDestroy cancel these objects
     * from another thread while the worker uses them.
     */
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistStatus status;
    
    public Radio240215_PlaylistManager() {
        super("Radio240215_PlaylistManager");
        // Only the in-memory field starts as UNKNOWN; the persisted value keeps whatever the last
        // setStatus wrote until the next call.
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Builds a LOAD request; a max age of 0 turns off the staleness check in loadPlaylist, so a
     * file of any age is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // These literals equal ACTION_LOAD and, below, EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS.
        final Intent intent = new Intent("com.SampleStudio.PandaRadioApp.Radio240215.PlaylistManager.action.LOAD",null, context, Radio240215_PlaylistManager.class);
        intent.putExtra("com.SampleStudio.PandaRadioApp.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.SampleStudio.PandaRadioApp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns the playlist or null, setting status FRESH, STALE, NOT_FOUND or ERROR_LOADING. It
     * leaves status unchanged when the loader reports cancellation or failure, so the caller still
     * sees LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        this.playlistLoader = new PlaylistLoader();
        Playlist playlist = null;
        if (this.playlistLoader != null) {
            PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
            try {
                // The clock is read before loading, so the age is measured from the request time
                // rather than after the read.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                // Cancelled or failed loads return null before the timestamp is trusted.
                if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed())
                    return null;
                long ageMillis = currentTimeMillis - this.playlistLoader.timestamp;
                // Staleness only applies when a positive max age is given. With the default
                // 86,400,000 ms and a timestamp 90,000,000 ms old, the age exceeds the limit and
                // the result is STALE. A timestamp in the future gives a negative age and is also
                // STALE.
                if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    playlist = this.playlistLoader.readPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about a fresh playlist before the caller broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);

                    return playlist;
                }
            }
            catch (FileNotFoundException ex) {
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            setStatus(status);
            return playlist;
        }
        return playlist;
    }
    
    /**
     * Reads the persisted status, so callers need no service instance. Absent preferences or key
     * give UNKNOWN; otherwise the stored enum name written by setStatus is mapped back with
     * valueOf.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    /**
     * Common prefix of every ACTION_ and BROADCAST_ name, for receivers that match on it.
     */
    public static String getActionPrefix() {
        return "com.SampleStudio.PandaRadioApp.Radio240215.PlaylistManager.";
    }
    
    static void setLastPlaylist(final Playlist lastPlaylist) {
        Radio240215_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    /**
     * A null playlist or a null or empty filename skips saving and falls through to ERROR_SAVING
     * plus an error broadcast. Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            this.playlistLoader = new PlaylistLoader(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this, filename);
                // Status is SAVED before the broadcast, so receivers that query readStatus see the
                // final state.
                this.setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcastIntent);

                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached both for invalid arguments and for an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field used by broadcasts and mirrors it to preferences. commit() writes
     * synchronously, so a readStatus call made right after sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends the current status field as EXTRA_STATUS, so every caller sets the failure status
     * first; filename and playlist id are attached only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(ACTION_BROADCAST_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(ACTION_BROADCAST_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
    
    /**
     * This and the next two helpers read the persisted status, so they answer from any context,
     * including while the worker thread is busy.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any request is handled, since every broadcast goes through this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while status is SAVING; otherwise running or pending
        // loaders and expanders are cancelled so the worker's checks see it.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
            this.playlistLoader.state = LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is validated, so isLoadingOrExpanding
                // reports true for the whole request.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the max age defaults to one day, 24 × 60 × 60 × 1000 =
                // 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // A cancel that arrived during loading wins over any result, even a loaded
                    // playlist, and is reported as CANCELLED_LOADING.
                    if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current playlist before
                            // receivers are notified, so a receiver calling getLastPlaylist gets
                            // it.
                            Radio240215_PlaylistManager.lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                            return;
                        }
                    }
                    else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader itself failed.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the current playlist; with none loaded it fails with
                // ERROR_EXPANDING and no ids.
                final Playlist lastPlaylist = getLastPlaylist();
                if (lastPlaylist != null) {
                    final String playlistId = lastPlaylist.id;
                    // Resource ids default to 0 when the extras are absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename still passes the empty-string test, so save can be true
                    // with a null filename; savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, lastPlaylist.id);
                    }
                    else if (lastPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and name, and
                            // below from its existing arrays, and expand adds the resource arrays
                            // to them.
                            this.playlistExpander = new PlaylistExpander(lastPlaylist.id, lastPlaylist.name);
                            if (this.playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.playlistExpander.files = lastPlaylist.files;
                                this.playlistExpander.titles = lastPlaylist.titles;
                                this.playlistExpander.descriptions = lastPlaylist.descriptions;
                                this.playlistExpander.trackTypes = lastPlaylist.trackTypes;
                                expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expansion so a cancel raised during expand is reported as
                    // CANCELLED_EXPANDING instead of a result.
                    if ((this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the broadcast and before
                        // any save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one, so a later SAVE
                            // request writes the expanded version.
                            Radio240215_PlaylistManager.lastPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (save) {
                            // Runs after the EXPANDED broadcast, so a save failure is sent as a
                            // separate error broadcast.
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves the shared playlist under the filename extra, read through
                // ACTION_BROADCAST_FILENAME, which holds the same key as EXTRA_FILENAME.
                this.savePlaylist(Radio240215_PlaylistManager.lastPlaylist, intent.getStringExtra(ACTION_BROADCAST_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.SampleStudio.PandaRadioApp.Radio240215.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        // The cancel intent is still passed on and queued; when the worker reaches it,
        // onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
