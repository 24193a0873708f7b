/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, picking the work
 * from the incoming Intent's action and reporting each outcome through local broadcasts. Each step
 * records a status in an instance field and in private SharedPreferences, so the static helpers
 * can read the latest status from any context. The playlist from a successful load or expand is
 * kept in a static field, and ACTION_EXPAND and ACTION_SAVE work on that field, so they have
 * nothing to use until a load has succeeded. Cancellation arrives through onStartCommand on the
 * main thread, which sets a volatile flag and cancels the running loader or expander; the worker
 * thread checks these flags after its work returns.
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

public class Radio240222_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file, which holds only the latest status string; readStatus and
     * setStatus both use it.
     */
    private static final String PREFS_NAME = "com.BelbeLor.PandaRadioApp.Radio240222.PlaylistManager";

    /**
     * Shared by the action names and the broadcast names; the extras use the separate
     * EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.SampleStudio.PandaRadioApp.Radio240222.PlaylistManager.";
    public static String getActionPrefix() { return ACTION_PREFIX; }

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_PREFIX = "com.SampleStudio.PandaRadioApp.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance; a successful load or expand replaces it,
     * and expand and save read it.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * These are volatile because onStartCommand and onDestroy read and cancel them on the main
     * thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Nothing in this class sets it back to false, so once set it holds for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled = false;
    /**
     * Assigned in onCreate and used by every broadcast path.
     */
    private LocalBroadcastManager broadcastManager;

    // For any ContextWrapper object, the status of the "latest action" performed by the PlaylistManager.
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returned when no status has been written yet.
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            // valueOf throws if the stored string is not a constant name; setStatus only ever
            // writes status.name().
            returnValue = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return returnValue;
    }

    // For any ContextWrapper object, true if the PlaylistManager's "latest action"
    // is expanding, false otherwise.
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    // For any ContextWrapper object, true if the PlaylistManager's "latest action"
    // is loading or expanding, false otherwise.
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as loading here.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    // For any ContextWrapper object, true if the PlaylistManager's "latest action"
    // is saving or expanding, false otherwise.
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as saving, because an expansion can end with a save.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public Radio240222_PlaylistManager() {
        // The name passed to super is used to name the worker thread.
        super("Radio240222_PlaylistManager");
    }

    // Create an Intent to be used to load a playlist, without any limit on its age.
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit Intent, so it is delivered to this service only.
        final Intent result = new Intent(ACTION_LOAD, null, context, Radio240222_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check, since loadPlaylist tests the age only when the limit is
        // positive; without this extra, onHandleIntent falls back to one day.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    // Load a playlist from a file, but only if it does not exceed a specified age.
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // The loader is stored in the field before loading starts, so a cancel that arrives
        // mid-load can reach it.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before the load, so age is measured from when loading started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // If the loader was cancelled or failed without throwing, neither branch runs and
                // the status stays LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: with a limit of 86,400,000 ms and a timestamp 90,000,000 ms before
                    // now, age exceeds the limit, so the result is STALE and the playlist stays
                    // null; a future timestamp gives a negative age and is also STALE.
                    long age = now - playlistLoader.timestamp;
                    if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it in loadedPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null covers stale, missing, unreadable, cancelled and failed loads; the caller tells
        // them apart by status.
        return playlist;
    }

    // Save a playlist to a file.
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to the shared error tail.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, and onDestroy skips cancelling the loader while the
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast an Intent to indicate the playlist has been successfully saved.
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    // Returning here keeps the success path out of the error tail below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // All error paths end up here.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first, then the value is persisted; commit writes synchronously, so
        // readStatus sees the new value as soon as this returns.
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Error broadcasts carry the status name so receivers can tell which step failed; the filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any onHandleIntent, so every broadcast path has this
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work, so isLoading is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (1000 × 60 × 60 × 24 = 86,400,000 ms) when the extra is
                // absent.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1L * (1000L * 60L * 60L * 24L));
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist localPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Checks the service flag and both workers' flags, so a load that finished
                    // after a cancel still reports CANCELLED_LOADING.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (localPlaylist != null) {
                            // Broadcast an Intent to indicate the playlist has been successfully loaded.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // loadedPlaylist is replaced only when a playlist was actually read.
                            loadedPlaylist = localPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // Broadcast an Intent to indicate the playlist was not successfully loaded.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status explains the miss: STALE, NOT_FOUND, ERROR_LOADING, or
                            // LOADING when the loader stopped without throwing.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied to a local so that a concurrent setLoadedPlaylist
                // cannot swap it during expansion.
                final Playlist localPlaylist = loadedPlaylist;
                if (localPlaylist != null) {
                    // The id is kept for the error broadcasts after expansion.
                    final String loadedPlaylistId = localPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // Callers must supply all four resource ids, because each one is read with
                    // getStringArray below.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save is requested only when the flag is set and the filename is not empty;
                    // a null filename passes this test, but savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpansion = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, localPlaylist.id);
                        expandedPlaylist = null;
                    } else if (localPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the loaded playlist's id and name, and its
                            // other metadata is copied in just below.
                            playlistExpander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.name);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = localPlaylist.description;
                                playlistExpander.genre = localPlaylist.genre;
                                playlistExpander.category = localPlaylist.category;
                                playlistExpander.language = localPlaylist.language;
                                // expand fills in the tracks from the four parallel arrays, and
                                // build produces a new Playlist.
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked again after expansion, because onStartCommand can
                    // cancel the expander while it runs.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before loadedPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Broadcast an Intent to indicate the playlist has been successfully expanded.
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later
                            // ACTION_SAVE saves the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpansion) {
                            // The save runs after EXPANDED is recorded and broadcast; savePlaylist
                            // then moves the status to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                } else {
                    // Reached when no playlist has been loaded, so the error has neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here and again inside savePlaylist when its arguments are valid.
                setStatus(PlaylistStatus.SAVING);
                Playlist localPlaylist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(localPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is stopped by setting its state directly, while the expander is
                    // stopped through cancel().
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // super queues the Intent for onHandleIntent; a cancel Intent is also queued, but nothing
        // acts on it there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, so a save already in progress is not marked
        // cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
}
