/*
 * Loads, saves and expands a playlist on an IntentService worker thread. The result is kept in a
 * static field shared with other code, and progress is reported two ways: as local broadcasts, and
 * as a status name stored in private SharedPreferences that the static helpers read back.
 * onHandleIntent dispatches each request to loadPlaylist, savePlaylist or an inline expansion
 * built from string-array resources. Cancel requests are handled in onStartCommand on the main
 * thread, which flags the current loader or expander; the worker checks those flags after each
 * step. Save and expand work on the shared playlist, so a load, an earlier expand or setPlaylist
 * must come first.
 */
package com.BelbeLor.PandaRadioApp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio240220_PlaylistManager extends IntentService {
    /**
     * Both the request actions and the broadcast actions use this prefix, and getActionPrefix
     * exposes it so receivers can build or match the same names.
     */
    private static final String ACTION_PREFIX =
            "com.BelbeLor.PandaRadioApp.Radio240220.PlaylistManager.";
    /**
     * Extras use a different prefix from actions, without the Radio240220 segment, so receivers
     * must read them through these exact constants.
     */
    private static final String EXTRA_PREFIX =
            "com.BelbeLor.PandaRadioApp.PlaylistManager.";
    /**
     * Broadcasts are sent only through the local broadcast manager, so only receivers registered
     * in this process get them.
     */
    private static final String LOADED_ACTION =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED_ACTION =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED_ACTION =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED_ACTION =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Error broadcasts always carry EXTRA_STATUS, so a receiver can tell which step failed from
     * the status name.
     */
    private static final String ERROR_ACTION =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * LOAD, SAVE and EXPAND are handled in onHandleIntent; CANCEL has its effect in
     * onStartCommand.
     */
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Milliseconds. When a load intent omits it, onHandleIntent uses 24 * 60 * 60 * 1000 =
     * 86,400,000 ms.
     */
    private static final String EXTRA_MAX_AGE =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Ids of string-array resources used by an expand. A missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RESOURCE_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * STATUS_PREF holds PlaylistStatus.name(), and readStatus turns it back with valueOf. Renaming
     * an enum constant would make valueOf throw IllegalArgumentException for a name stored under
     * the old constant.
     */
    private static final String PLAYLIST_MANAGER_PREF_FILE =
            "com.BelbeLor.PandaRadioApp.Radio240220.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    /**
     * Static, so the playlist outlives each short-lived IntentService instance. It is read and
     * written by the worker thread, by setPlaylist and by getPlaylist.
     */
    private static Playlist sharedPlaylist = null;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request in onStartCommand and never cleared here. Later load or expand
     * requests handled by the same instance therefore end as cancelled.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each load, save or expand. Both fields are volatile so onStartCommand and
     * onDestroy see the current object.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    public Radio240220_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Radio240220_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Builds an explicit intent for startService. The max-age extra is always set here, so the
     * 24-hour default in onHandleIntent applies only to intents built elsewhere.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio240220_PlaylistManager.class);
        // A max age of 0 disables the staleness check.
        long maxAgeMilliseconds = 0;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, maxAgeMilliseconds);
        return intent;
    }

    /**
     * Reads the status from preferences rather than from a service field, so it works from any
     * Activity even when no service instance exists. It returns UNKNOWN when nothing has been
     * stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(
                PLAYLIST_MANAGER_PREF_FILE, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(STATUS_PREF))
                status = PlaylistStatus.valueOf(pref.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return sharedPlaylist;
    }

    /**
     * EXPANDING counts as both loading and saving, since an expand may be followed by a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get a broadcasting manager for this context, for
        // communicating with interested clients.
        broadcastManager = LocalBroadcastManager.
                getInstance(this);
    }

    /**
     * savePlaylist also stores its loader in the loader field. The SAVING check is what stops
     * onDestroy from flagging that save loader.
     */
    @Override
    public void onDestroy() {
        // Stop a running loader, but never interrupt one while the
        // status is PlaylistStatus.SAVING.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Updates the volatile field and persists the status with commit, which writes synchronously.
     * A readStatus from another component right after therefore sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences pref = getSharedPreferences(
                PLAYLIST_MANAGER_PREF_FILE, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
     * without touching any file. Otherwise a loader wrapping the playlist writes it, then SAVED is
     * broadcast with the filename. An IOException ends as ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader =
                new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(SAVED_ACTION);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reads the status field, so callers must call setStatus before this method. Filename and
     * playlist id are added only when non-null, so receivers must treat them as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the single worker thread, one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is validated, so even a rejected request
                // briefly shows as loading.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // The default is computed in int arithmetic as 86,400,000, which fits in an int,
                // and is then widened to long.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
                        24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist leaves its outcome in status. It may already have called
                // AudioService.onPlaylistLoaded before the cancellation check below runs.
                Playlist pl = loadPlaylist(filename, maxAge);
                                    
                // Cancellation is only checked after the load completes. A playlist that loaded
                // successfully is discarded in that case and is not stored in sharedPlaylist.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or ERROR_LOADING.
                // If the loader reported failure without throwing, the status is still LOADING.
                if (pl == null)  {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(NOT_LOADED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

                if (pl != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(LOADED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Share the results of the
                    // background processing.
                    sharedPlaylist = pl;

                    // Indicate the filename from which the
                    // playlist was built, and the playlist
                    // id.
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    // Receivers can use the playlist id to match a later EXPANDED or error
                    // broadcast.
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);

                    // Notify anyone who is interested.
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The shared playlist is saved as it is. If none has been loaded or set,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                //noinspection UnnecessaryLocalVariable
                Playlist playlist = sharedPlaylist;
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                //noinspection UnnecessaryLocalVariable
                Playlist playlist = sharedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before expansion so that error broadcasts name the playlist the request
                // started from.
                String originalPlaylistId = playlist.id;
                // Each of the four ids must name an existing string-array resource. getStringArray
                // throws Resources.NotFoundException for an unknown id such as 0.
                int filesId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfter;
                // An empty filename turns saving off. A null filename with the save flag set
                // reaches savePlaylist, which reports ERROR_SAVING.
                if ("".equals(filename)) {
                    saveAfter = false;
                } else {
                    saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                Playlist expandedPlaylist = null;

                // This check runs before expansion. The check after expand catches a cancel that
                // arrives while the expander is working.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }

                if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander =
                                new Playlist.PlaylistExpander(
                                        playlist.id,
                                        playlist.name
                                );
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            // The header fields of the source playlist are carried onto the
                            // expander so the built playlist has them as well.
                            expander.creator = playlist.creator;
                            expander.info = playlist.info;
                            expander.annotation = playlist.annotation;
                            expander.extensions = playlist.extensions;
                            // The four arrays are handed to expand in this order: files, titles,
                            // descriptions, track types.
                            expandedPlaylist = expander
                                    .expand(
                                            files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }

                // AudioService is notified before sharedPlaylist is replaced and before the
                // EXPANDED broadcast is sent.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(EXPANDED_ACTION);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Replace the contents of the sharedPlaylist object
                // with the results of the expansion process.
                sharedPlaylist = expandedPlaylist;

                // Indicate the playlist id of the playlist that has
                // been expanded.
                broadcastIntent.putExtra(
                        EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                // Notify anyone who is interested.
                broadcastManager.sendBroadcast(broadcastIntent);
                // Runs after the EXPANDED broadcast, so status moves from EXPANDED to SAVING to
                // SAVED or ERROR_SAVING, and receivers get EXPANDED before SAVED.
                if (saveAfter) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null unless a fresh playlist was read. With maxAge 86,400,000 and a file timestamp
     * 90,000,000 ms older than the start time, elapsed exceeds maxAge, so the status is STALE and
     * null is returned. A timestamp later than the start time makes elapsed negative, which also
     * counts as STALE. A maxAge of 0 skips the check entirely.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from when the request began rather
                // than from when loading finished.
                long aTimeThen =  System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load leaves the status at LOADING and returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long pageTime = loader.timestamp;
                    long elapsedTime = aTimeThen - pageTime;
                    if (maxAge > 0L && (elapsedTime < 0L || elapsedTime > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives. A cancel therefore reaches the
        // loader or expander while the worker is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // onDestroy, which runs as a result, also flags the loader and expander.
                stopSelf();
            }
        }

        // The cancel intent is still passed to IntentService like any other, and onHandleIntent
        // does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
