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

/** An {@link android.app.IntentService} subclass for handling asynchronous
 * loading and expanding of playlists in a background thread and sending
 * results to a registered {@link android.content.BroadcastReceiver}. */
public class Radio240223_PlaylistManager extends IntentService
{
	/** The {@link Playlist.PlaylistLoader} used to load a playlist. */
	private volatile Playlist.PlaylistLoader loader;

	/** The cancellation state of this service. */
	private volatile boolean cancelled;

	/** The playlist manager's current status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Used to send intents locally to broadcast receivers. */
	private LocalBroadcastManager broadcastManager;

	/** The current playlist. */
	private static Playlist currentPlaylist;

	/** The {@link Playlist.PlaylistExpander} used to expand a playlist. */
	private volatile Playlist.PlaylistExpander expander;

	/** "LOAD" command intent action. */
	private static final String ACTION_LOAD =
		getActionPrefix() + "action.LOAD";

	/** "SAVE" command intent action. */
	private static final String ACTION_SAVE =
		getActionPrefix() + "action.SAVE";

	/** "EXPAND" command intent action. */
	private static final String ACTION_EXPAND =
		getActionPrefix() + "action.EXPAND";

	/** "CANCEL" command intent action. */
	private static final String ACTION_CANCEL =
		getActionPrefix() + "action.CANCEL";

	/** "PLAYLIST_LOADED" event intent action. */
	public static final String ACTION_PLAYLIST_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/** "PLAYLIST_EXPANDED" event intent action. */
	public static final String ACTION_PLAYLIST_EXPANDED =
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/** "PLAYLIST_SAVED" event intent action. */
	public static final String ACTION_PLAYLIST_SAVED =
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/** "PLAYLIST_NOT_LOADED" event intent action. */
	public static final String ACTION_PLAYLIST_NOT_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/** "ERROR" event intent action. */
	public static final String ACTION_ERROR =
		getActionPrefix() + "broadcast.ERROR";

	/** "FILENAME" extra for an intent. */
	private static final String EXTRA_FILENAME = 
		"com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME";

	/** "MAX_AGE_MILLISECS" extra of the {@link #ACTION_LOAD} intent.
	  * This parameter is being passed to {@link #loadPlaylist} to let it
	  * check the playlist's age; no limit if not positive. */
	private static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.BelbeLor.PandaRadioApp.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Intent extra containing the status of the playlist manager, present
	  * when sending an ERROR or PLAYLIST_NOT_LOADED broadcast intent. */
	public static final String EXTRA_STATUS =
		"com.BelbeLor.PandaRadioApp.PlaylistManager.extra.STATUS";

	/** "PLAYLIST_ID" extra of several intent actions. */
	public static final String EXTRA_PLAYLIST_ID =
		"com.BelbeLor.PandaRadioApp.PlaylistManager.extra.PLAYLIST_ID";

	/** "FILES_RES_ID" extra of the {@link #ACTION_EXPAND} intent. */
	public static final String EXTRA_FILES_RES_ID =
		"com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILES_RES_ID";

	/** "TITLES_RES_ID" extra of the {@link #ACTION_EXPAND} intent. */
	public static final String EXTRA_TITLES_RES_ID =
		"com.BelbeLor.PandaRadioApp.PlaylistManager.extra.TITLES_RES_ID";

	/** "DESCRIPTIONS_RES_ID" extra of the {@link #ACTION_EXPAND} intent. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.BelbeLor.PandaRadioApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** "TRACK_TYPES_RES_ID" extra of the {@link #ACTION_EXPAND} intent. */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.BelbeLor.PandaRadioApp.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** "SAVE_AFTER_EXPANDING" extra of the {@link #ACTION_EXPAND} intent. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.BelbeLor.PandaRadioApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** The prefix of the intent actions of this service; without the
	  * trailing dot it is also the name of its shared preferences. */
	public static String getActionPrefix()
	{
		return "com.BelbeLor.PandaRadioApp.Radio240223.PlaylistManager.";
	}

	/** The current playlist being processed. Returns null if there
	  * isn't a current playlist instance. */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/** Changes the current playlist. */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/** Creates a new intent for sending to this service to load a
	  * playlist, without a maximum age. */
	static Intent createLoadIntent(Context context, String playlist_filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Radio240223_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlist_filename);
		// A value of 0 means no age limit. The 24-hour default in onHandleIntent applies only when
		// the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist into memory from the specified playlist file.
	 * @param filename the name of the playlist file to the playlist
	 * @param maxAgeInMillisecs the longest time the playlist should exist
	 *        before it is considered to be outdated. No time limit if not
	 *        positive.
	 * @return the loaded playlist, or null if it could not be used
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// get the date of the current system timestamp
				long systemTimeInMillisecs = System.currentTimeMillis();

				// load the playlist
				loader.load(this, filename);

				// check to make sure the loading process was not cancelled
				if (!loader.isCancelled() &&
				    !loader.isCancelled())
				{
					// get the age of the loaded playlist
					long playlistAgeInMillisecs =
						systemTimeInMillisecs - loader.timestamp;

					// check to make sure the time that has passed since
					// the loading of the playlist has not exceeded the
					// playlist's age limit
					if (maxAgeInMillisecs > 0 &&
					    (playlistAgeInMillisecs < 0 ||
					     playlistAgeInMillisecs > maxAgeInMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					// create the playlist object from the loaded data
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null here means cancelled, not found or an I/O error; the status set above tells which.
		return playlist;
	}

	/**
	 * Save the given {@link Playlist} to the given file.
	 * 
	 * @param playlist
	 *            the playlist to save
	 * @param filename
	 *            the name of the file to write the {@link Playlist}'s
	 *            contents
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// create a new playlist loader to save the playlist
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// tell the rest of the app that we have finished saving
					// this sweet, sweet playlist
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					// Returns here so that the error path below runs only after an IOException or
					// invalid input.
					return;
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * Sets the playlist manager's current status and stores it in
	 * persistent storage.
	 */
	 private void setStatus(PlaylistStatus status)
	 {
		this.status = status;
		// The name is the action prefix without its trailing dot. commit() writes synchronously,
		// so the static is* checks see the new status immediately.
		SharedPreferences prefs = this.getSharedPreferences(
			getActionPrefix().substring(0,
			getActionPrefix().length()-1), MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	 }

	/**
	 * Retrieve the stored {@link PlaylistStatus} using a given
	 * {@link ContextWrapper}.
	 * 
	 * @param ctx
	 *            the {@link ContextWrapper} to retrieve the status with
	 * @return the fetched status or {@link PlaylistStatus#UNKNOWN} if no
	 *         status is stored
	 */
	static PlaylistStatus loadStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctx
			.getSharedPreferences(getActionPrefix().substring(0,
			getActionPrefix().length()-1), MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			// A stored name that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			status =
				PlaylistStatus.valueOf(prefs.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	 
	private void broadcastError(String filename, String playlist_id)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers must call setStatus before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	
	 /** Whether the PlaylistManager is in an expanding state.
	  *  TRUE if expanding, FALSE otherwise.
	  */
	 static boolean isExpanding(ContextWrapper ctx)
	 {
		 boolean expanding = false;
		 PlaylistStatus status = loadStatus(ctx);
		 if (status == PlaylistStatus.EXPANDING)
		 {
			 expanding = true;
		 }
		 return expanding;
	 }

	 /** Whether the PlaylistManager is in a loading or expanding state.
	  *  TRUE if loading or expanding, FALSE otherwise.
	  */
	static boolean isLoading(ContextWrapper ctx)
	{
		boolean loadingOrExpanding = false;
		PlaylistStatus status = loadStatus(ctx);
		if (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING)
		{
			loadingOrExpanding = true;
		}
		return loadingOrExpanding;
	}

	/** Whether the PlaylistManager is in a saving or expanding state.
	  * TRUE if saving or expanding, FALSE otherwise.
	  */
	static boolean isSaving(ContextWrapper ctx)
	{
		boolean savingOrExpanding = false;
		PlaylistStatus status = loadStatus(ctx);
		// EXPANDING counts as saving too, since an expansion may end in savePlaylist.
		if (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING)
		{
			savingOrExpanding = true;
		}
		return savingOrExpanding;
	}

	public Radio240223_PlaylistManager()
	{
		super(Radio240223_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** Cancels a pending or running load (unless saving) and a pending or
	  * running expansion. */
	@Override
	public void onDestroy()
	{
		// The loader field also holds the saving loader, so it is not marked cancelled while a
		// save runs.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null &&
			    (loader.isPending() ||
				loader.isRunning()))
			{
				loader.state =
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null &&
			(expander.isPending() ||
			 expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService runs these one at a time on a single worker thread. This is why CANCEL has
		// to be caught in onStartCommand, or it would wait behind queued work.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeInMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 hours
				// check if the given playlist filename is not null or empty
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist =
						loadPlaylist(filename, maxAgeInMillisecs);
					// Checks for a cancel that arrived while loadPlaylist was running, via the
					// flag or the loader state set in onStartCommand.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							// tell the rest of this app
							// that the playlist is ready with this sweet
							// intent
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(
								ACTION_PLAYLIST_LOADED);
							intentBroadcast.addCategory(
								Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so that receivers calling
							// getCurrentPlaylist get the new playlist.
							setCurrentPlaylist(playlist);
							intentBroadcast.putExtra(
								EXTRA_FILENAME, filename);
							intentBroadcast.putExtra(
								EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intentBroadcast);
						}
					}
					else
					{
						// the playlist could not be loaded:
						// tell the rest of this app that the playlist is
						// not ready
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// EXTRA_STATUS tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
						// the LOADING status if the loader was cancelled.
						intentBroadcast.putExtra(EXTRA_STATUS, status.name());
						intentBroadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intentBroadcast);
					}

				}
				else
				{
					// the loading failed
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				Playlist playlistExpanded = null;
				String playlistId = null;

				if (playlist != null)
				{
					playlistId = playlist.id;
					
					final int files_res_id = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the save. A null filename does not, and the later
					// save then ends in ERROR_SAVING.
					final boolean save_after_expanding =
						("".equals(filename)
							? false
							: intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(
								playlist.id, playlist.name);
							if (expander != null)
							{
								// Every res-id extra is required. A missing one reads as 0, which
								// getStringArray cannot resolve.
								String files_resource_array[] =
									resources.getStringArray(files_res_id);
								String titles_resource_array[] =
									resources.getStringArray(titles_res_id);
								String descriptions_resource_array[] =
									resources.getStringArray(descriptions_res_id);
								String track_types_resource_array[] =
									resources.getStringArray(track_types_res_id);
								expander.creator = playlist.creator;
								expander.location = playlist.location;
								expander.info = playlist.info;
								expander.annotation = playlist.annotation;
								playlistExpanded =
									expander.expand(
										files_resource_array, titles_resource_array,
										descriptions_resource_array, track_types_resource_array)
										.build();
							}
						}
					}

					// The expander may have been cancelled from onStartCommand while addTracks
					// ran; that wins over any result.
					if (expander != null &&
						expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (playlistExpanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlistExpanded);
						if (playlistExpanded != null)
						{
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(
								ACTION_PLAYLIST_EXPANDED);
							intentBroadcast.addCategory(
								Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so that receivers read the expanded
							// playlist.
							setCurrentPlaylist(playlistExpanded);
							intentBroadcast.putExtra(
								EXTRA_PLAYLIST_ID, playlistExpanded.id);
							broadcastManager.sendBroadcast(intentBroadcast);
						}
						if (save_after_expanding)
						{
							// The status moves from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING, with its own broadcast.
							savePlaylist(playlistExpanded, filename);
						}
					}
					else
					{
						// the expanding failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
					intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// intercept the intent to cancel loading
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Sets the flag and both workers' cancel states before stopping, so the job in
			// progress sees the cancel at its next check.
			cancelled = true;
			if (loader != null)
			{
				loader.state =
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}

		// Must still be called so that other intents get queued. The CANCEL intent itself also
		// reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
