/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The current status lives in a volatile field and
 * is also written to private SharedPreferences, so the static helpers such as isLoading can read
 * it from other components. A loaded or expanded playlist is kept in a static field, and expand
 * and save both work on that field, so a load or a setCurrentPlaylist call has to come first or
 * they end in an error status. Cancel requests are handled in onStartCommand on the main thread,
 * which flags the running loader or expander. onHandleIntent checks those flags after each step.
 */
package com.BelbeLor.PandaRadioApp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>Loads, expands and saves playlists in the background.</p>
 *
 */
public class Radio240216_PlaylistManager extends IntentService {

    /**
     * Actions handled by onHandleIntent, except ACTION_CANCEL, which onStartCommand acts on. These
     * and the broadcast actions share the prefix returned by getActionPrefix; the extra keys below
     * use a different prefix.
     */
    static final String ACTION_LOAD = "com.ExampleStudio.PandaRadioApp.Radio240216.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.ExampleStudio.PandaRadioApp.Radio240216.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.ExampleStudio.PandaRadioApp.Radio240216.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.ExampleStudio.PandaRadioApp.Radio240216.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT. NOT_LOADED covers every null load
     * result that is not a cancellation; ERROR carries the status name in EXTRA_STATUS.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.ExampleStudio.PandaRadioApp.Radio240216.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ExampleStudio.PandaRadioApp.Radio240216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.ExampleStudio.PandaRadioApp.Radio240216.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.ExampleStudio.PandaRadioApp.Radio240216.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = "com.ExampleStudio.PandaRadioApp.Radio240216.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_PLAYLIST_ID = "com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILENAME = "com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.FILENAME";
    /**
     * The four *_RES_ID extras carry string-array resource ids used by ACTION_EXPAND, one array
     * each for titles, descriptions, types and files.
     */
    static final String EXTRA_TITLES_RES_ID = "com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILES_RES_ID = "com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_STATUS = "com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives the service instance that set it; each new instance created for a
     * later request still sees the last loaded, expanded or injected playlist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * setStatus keeps it in step with the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which runs before any intent is delivered, so every broadcast path can
     * use it.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    // set once a cancel request has been received
    private volatile boolean cancelled = false;

    /**
     * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
     * worker uses them. Each load, save or expand replaces them, and they are not cleared when the
     * operation ends.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio240216_PlaylistManager() {
        super("Radio240216_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, since that check needs a
     * positive limit. An intent without this extra gets the one-day default in onHandleIntent
     * instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio240216_PlaylistManager.class);
        intent.putExtra(Radio240216_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio240216_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancellation, loader failure, staleness or an exception. Only the last two
     * set a status here, so on cancel or failure the status stays LOADING for the caller to
     * resolve.
     */
    private Playlist loadPlaylist(final String filename, final long expectedMaxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus failureStatus;
            try {
                // Taken before load, so the age is measured from the start of this call.
                final long now = System.currentTimeMillis();
                loader.load(Radio240216_PlaylistManager.this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                final long playlistAgeMillisecs = now - loader.timestamp;
                // Example: with a limit of 86400000 and a timestamp 90000000 ms before now, the
                // age exceeds the limit and the result is STALE with null. A timestamp later than
                // now gives a negative age and is also treated as stale.
                if (expectedMaxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > expectedMaxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.readPlaylist(Radio240216_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the new playlist before onHandleIntent sends the
                // LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                failureStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from one of the two catch blocks; playlist is still null here.
            setStatus(failureStatus);

        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the latest setStatus even from another component
     * or service instance, and gives UNKNOWN if none was ever stored. valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences("com.ExampleStudio.PandaRadioApp.Radio240216.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return "com.ExampleStudio.PandaRadioApp.Radio240216.PlaylistManager.";
    }

    /**
     * <p>Stores the given playlist in memory.</p>
     *
     * @param playlist the Playlist to store
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Lets other components supply the playlist that a later ACTION_EXPAND or ACTION_SAVE will
        // act on.
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING plus an error broadcast.
     * Otherwise the playlist is wrapped in a loader so the loader's save routine writes it.
     * Success sends SAVED with the filename.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            // We should not save a null playlist!
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader == null) {
            return;
        }
        try {
            // Any IOException from the write is caught below, and the SAVED status and broadcast
            // are skipped.
            loader.save(Radio240216_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent bIntent = new Intent();
            bIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
            bIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(bIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set before the preferences write, so broadcastError can read it at once. commit
     * is synchronous, so the stored status is current before the next step runs on the worker
     * thread.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        status = playlistStatus;
        final SharedPreferences settings = getSharedPreferences("com.ExampleStudio.PandaRadioApp.Radio240216.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Takes the status from the field, so callers set it first; every call site does so.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_ERROR);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(bIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read persisted status rather than the field, so they work without a service
     * instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts here and in isSaving, so an expand reads as busy for both loading and
        // saving.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a request
        // already running in onHandleIntent. cancelled is never reset, so later loads or expands
        // handled by this instance also report cancellation.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still queued here; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A pending load is only stopped while no save is in progress.
        if (status != PlaylistStatus.SAVING) {
            // While SAVING, the loader is the one doing the save, so it is left to run.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Requests arrive one at a time on the worker thread, in the order they were started.
        if (intent != null) {
            Intent bIntent;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms (one day) when the extra is absent.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlistLoaded = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked first, so a cancelled load is reported as
                // CANCELLED_LOADING through an error broadcast even if a playlist came back.
                if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Null means stale, not found, a load error or a failed loader; EXTRA_STATUS tells
                // listeners which one, with a failed loader still showing LOADING.
                if (playlistLoaded == null) {
                    bIntent = new Intent();
                    bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bIntent.putExtra(EXTRA_STATUS, status.name());
                    bIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(bIntent);
                    return;
                }
                if (playlistLoaded != null) {
                    bIntent = new Intent();
                    bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Store the loaded playlist in memory, as it may need to be saved later.
                    currentPlaylist = playlistLoaded;
                    bIntent.putExtra(EXTRA_FILENAME, filename);
                    bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistLoaded.id);
                    localBroadcastManager.sendBroadcast(bIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the current in-memory playlist, whether it came from a load
                // or from setCurrentPlaylist.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlistToExpand.id;
                // Ids missing from the intent fall back to 0, which is not a valid resource id, so
                // getStringArray below throws for any that is not supplied.
                final int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final int trackURIsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); // string-array resource listing the track files
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off the follow-up save. A null filename passes this test
                // and is then rejected by savePlaylist with ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlistToExpand != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if (expander != null) {
                            final String[] fileList = resources.getStringArray(trackURIsResId);
                            final String[] trackTitles = resources.getStringArray(trackTitlesResId);
                            final String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copying these onto the expander carries the source playlist's
                            // header, metadata, settings and options into the expanded one.
                            expander.header = playlistToExpand.header;
                            expander.metadata = playlistToExpand.metadata;
                            expander.settings = playlistToExpand.settings;
                            expander.options = playlistToExpand.options;
                            expandedPlaylist = expander.expand(fileList, trackTitles, trackDescriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives during expand discards whatever was built and reports
                // CANCELLED_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.EXPANDED);
                // As with loading, AudioService hears of the result before the broadcast goes out.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    bIntent = new Intent();
                    bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Store the expanded playlist in memory, as it may need to be saved later.
                    currentPlaylist = expandedPlaylist;
                    bIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    localBroadcastManager.sendBroadcast(bIntent);
                }
                // Runs after the EXPANDED broadcast, so listeners see EXPANDED first and then
                // SAVED or an error.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again after checking its inputs. A missing current
                // playlist or filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

}
