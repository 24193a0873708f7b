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

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each outcome as a local broadcast. Each status is also written to shared preferences, so the
 * static getters can read it from other components even after the service has stopped.
 */
public class Radio247331_PlaylistManager extends IntentService {

	// Actions
	private static final String ACTION_LOAD = "com.example.streamapp.Radio247331.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.example.streamapp.Radio247331.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.example.streamapp.Radio247331.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.example.streamapp.Radio247331.PlaylistManager.action.CANCEL";

	// Extras
	private static final String EXTRA_FILENAME = "com.example.streamapp.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.example.streamapp.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.streamapp.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.streamapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.streamapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.streamapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.streamapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.example.streamapp.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.example.streamapp.PlaylistManager.extra.STATUS";
	
	// Broadcast intents
	private static final String BROADCAST_PLAYLIST_LOADED = "com.example.streamapp.Radio247331.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.streamapp.Radio247331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.streamapp.Radio247331.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.example.streamapp.Radio247331.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.example.streamapp.Radio247331.PlaylistManager.broadcast.ERROR";
	
	private static final String PLAYLIST_MANAGER_SHARED_PREF_ID = "com.example.streamapp.Radio247331.PlaylistManager";
	
	private LocalBroadcastManager    broadcaster;
	
	/**
	 * Mirrors the value stored under "STATUS" in shared preferences. setStatus always updates
	 * both.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Remember the currently loaded or expanded playlist.
	private static Playlist currentPlaylist = null;

	// These manage loading and building of the playlist.
	// Needs to be volatile because of potential cross-thread access.
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander builder = null;

	// Flag to indicate whether the playlist manager has been cancelled.
	// Needs to be volatile because of potential cross-thread access.
	private volatile boolean cancelled = false;
	
	/**
	 * An IntentService must always have a constructor that calls the super constructor.
	 * The string supplied to the super constructor is used to name the worker thread.
	 */
	public Radio247331_PlaylistManager() {
		super("Radio247331_PlaylistManager");
	}
	
	/**
	 * Creates and initializes an intent for loading a playlist.
	 * 
	 * @param context will be used to set the package.
	 * @param filename is the name of the cache file to save the data to
	 *        or to load it from.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio247331_PlaylistManager.class);
		// The playlist data is not passed as an extra; the service loads it from the file.
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		// Because this intent always carries the max age extra, the one-day default in
		// onHandleIntent never applies to loads started through it.
		return loadIntent;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or cannot be read.
	 * Except after a cancel or a failure reported without an exception, the status records which
	 * of these happened.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
	
		// Create a playlist loader. It may be cancelled from
		// onDestroy() or onStartCommand().
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return result;
		
		try {
			// Taken before loading, so the time spent reading the file does not count toward the
			// playlist's age.
			long now = System.currentTimeMillis();
			
			loader.load( this, filename);
			
			if (loader.isCancelled() || loader.hasFailed())
				return result;
			
			// A negative age means the timestamp lies in the future, and that also counts as
			// stale. Example: with a max age of 86400000 and a file saved 90000000 ms ago, the
			// result is STALE.
			long ageMillisecs = now - loader.timestamp;
			if (maxAgeMillisecs > 0L && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return result;
			}
			
			result = loader.readPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
			// AudioService is notified only for a fresh, successfully read playlist.
			AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException exception) {
			// FileNotFoundException is a subclass of IOException, so this catch must stay first.
			// That way a missing file reports NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException exception) {
			exception.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// The stored value must be the name of a PlaylistStatus constant, or valueOf throws
		// IllegalArgumentException.
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREF_ID, Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains("STATUS")) {
			String statusString = sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusString);
		}
		
		return result;
	}
	
	/**
	 * Matches the start of the action and broadcast names, but not the extra keys.
	 */
	public static String getActionPrefix() {
		return "com.example.streamapp.Radio247331.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, ends in ERROR_SAVING plus an error broadcast.
	 * Success ends in SAVED plus a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loading loader. While status is SAVING, onDestroy leaves this loader
			// alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			
			try {
				loader.save( this, filename);
				success = true;
				setStatus(PlaylistStatus.SAVED);
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(localIntent);
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		}
		
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences sharedPref = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREF_ID, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, which is acceptable here because this runs on the
				// worker thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add the current status to the broadcast.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		// If there's additional info such as filename or playlist ID, add it to the broadcast.
		if (filename != null)
			localIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(localIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING
		    || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING
		    || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Prepare for broadcasting intent to playlist activities.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels a pending or running load or expansion. It does not cancel the loader while status
	 * is SAVING, so a save in progress can finish.
	 */
	@Override
	public void onDestroy() {
		// Cancel potentially running loading or expanding.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null) {
			if (builder.isRunning() || builder.isPending())
				builder.cancel();
		}

		// Always call super.onDestroy()
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first, so isLoading is already true before the filename is checked.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				// A null or empty filename ends in ERROR_LOADING without attempting a load.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// If the playlist manager has been cancelled, we broadcast an error message instead.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (builder != null && builder.isCancelled())) {
					// The check comes after loading, so a cancel that arrives during the load
					// discards even a successful result.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting, so receivers that call getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = playlist;
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(localIntent);
					}
				} else {
					// Playlist was not found, too old, or an error occurred while loading.
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries NOT_FOUND, STALE or ERROR_LOADING. After a loader failure without an
					// exception, it is still LOADING.
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(localIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion works on the playlist from the last load or expand. Without one, it
				// ends in ERROR_EXPANDING.
				Playlist appPlaylist = currentPlaylist;
				String playlistId = null;
				if (appPlaylist != null) {
					playlistId = appPlaylist.id;
					// All four resource extras must be present, since getStringArray with ID 0
					// throws Resources.NotFoundException.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// If the playlist manager has been cancelled, we broadcast an error message instead.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, appPlaylist.id);
					} else if (appPlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// Create a playlist builder.
							builder = new Playlist.PlaylistExpander(appPlaylist.id, appPlaylist.name);
							if (builder != null) {
								String files[] = null;
								String titles[] = null;
								String descriptions[] = null;
								String trackTypes[] = null;
	
								// These are used to load titles, descriptions, files, and track types.
								files = resources.getStringArray(filesResID);
								titles = resources.getStringArray(titlesResID);
								descriptions = resources.getStringArray(descriptionsResID);
								trackTypes = resources.getStringArray(trackTypesResID);
	
								builder.description = appPlaylist.description;
								builder.language = appPlaylist.language;
								builder.category  = appPlaylist.category;
								builder.coverImage = appPlaylist.coverImage;
							    playlist = builder.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// If the playlist builder has been cancelled, we broadcast an error message instead.
					if ((builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						// currentPlaylist is replaced only below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(localIntent);
						}
						
						// Saving happens after the EXPANDED broadcast, so a failed save changes
						// the status from EXPANDED to ERROR_SAVING.
						if (savePlaylist)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach a
	 * running load or expansion. The volatile fields make these writes visible to the worker.
	 * Nothing resets cancelled, so later requests handled by this instance report cancellation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Set the cancelled flag.
			cancelled = true;

			// Cancel potentially running loading or expanding.
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}

			// Stop the service.
			stopSelf();
		}

		// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
