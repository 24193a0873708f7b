/*
 * Runs playlist load, expand and save jobs as queued intents on a background worker, and reports
 * each outcome to the app through local broadcasts. Each job moves a shared status through values
 * such as LOADING, FRESH, EXPANDED or an error. Every change is written to private shared
 * preferences, so the static query methods can read it from other components without a service
 * instance. A loaded or expanded playlist becomes the static current playlist, which later EXPAND
 * and SAVE jobs read, so they depend on an earlier LOAD or setCurrentPlaylist. A CANCEL intent is
 * caught in onStartCommand on the main thread, where it flags the running loader or expander.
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

public class Radio240224_PlaylistManager extends IntentService
{
	/**
	 * Static so it outlives a single service instance: IntentService stops itself once its queue
	 * is empty, yet later jobs and the static getter still need the last playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The loader, expander, status and cancel flag are volatile because onStartCommand and
	 * onDestroy touch them on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Builds a LOAD intent with a maximum age of zero, which loadPlaylist treats as no limit, so
	 * the file is accepted however old its timestamp is.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent("com.ExampleStudio.PandaRadioApp.Radio240224.PlaylistManager.action.LOAD", null, ctx, Radio240224_PlaylistManager.class);
		intent.putExtra("com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the loader finishes and its timestamp passes the age check.
	 * Otherwise it returns null, with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left
	 * unchanged when the loader was cancelled or failed. Example: with a maximum age of 86,400,000
	 * and a file stamped 90,000,000 ms before now, the age exceeds the limit, so the result is
	 * null and the status is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;
		
		PlaylistStatus status;
		try
		{
			// The time is read before loading, so the time spent reading the file does not count
			// toward the playlist's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed())
				return playlist;
			long age = now - loader.timestamp;
			// a positive maximum age rejects playlists that are too old or dated in the future
			if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs)
			{
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist here, before onHandleIntent checks for a
				// cancel and broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			}
			else
			{
				setStatus(PlaylistStatus.STALE);
			}
			return playlist;
		}
		catch (FileNotFoundException fnf)
		{
			status = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
		}
		
		// Reached only through one of the catch blocks, each of which assigns the local status
		// first.
		setStatus(status);
		return playlist;
	}
	
	/**
	 * Reads the status last written by setStatus, or UNKNOWN when nothing has been stored. valueOf
	 * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.ExampleStudio.PandaRadioApp.Radio240224.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			String val = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(val);
		}
		return playlistStatus;
	}
	
	public Radio240224_PlaylistManager()
	{
		super("Radio240224_PlaylistManager");
	}
	
	/**
	 * Common prefix of the action strings this service handles.
	 */
	public static String getActionPrefix() { return "com.ExampleStudio.PandaRadioApp.Radio240224.PlaylistManager."; }
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * Saves through a loader that wraps the given playlist. A null playlist or a null or empty
	 * filename ends with ERROR_SAVING and an ERROR broadcast instead, and a failed write does the
	 * same after printing the stack trace.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;

		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.ExampleStudio.PandaRadioApp.Radio240224.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the field and persists the name synchronously with commit, so a readStatus call made
	 * right after returns the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences("com.ExampleStudio.PandaRadioApp.Radio240224.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra carries the current field value, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.ExampleStudio.PandaRadioApp.Radio240224.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static boolean isExpanding(ContextWrapper ctx) { return readStatus(ctx) == PlaylistStatus.EXPANDING; }
	
	/**
	 * Treats EXPANDING as loading too; isSaving below does the same.
	 */
	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader is left running while a save is in progress, so only loads and expansions are
	 * marked cancelled when the service is destroyed.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent)
	{
		if (workIntent == null)
			return;
		
		String action = workIntent.getAction();
		if ("com.ExampleStudio.PandaRadioApp.Radio240224.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = workIntent.getStringExtra("com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.FILENAME");
			// A missing extra means one day (1000 × 60 × 60 × 24 = 86,400,000 ms); intents from
			// createLoadIntent carry 0 instead.
			long maxAgeMillisecs = workIntent.getLongExtra("com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// A cancel that arrives during loading takes precedence over the result: even a loaded
			// playlist is dropped, and an ERROR broadcast with CANCELLED_LOADING is sent.
			if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Sent for STALE, NOT_FOUND and ERROR_LOADING alike; receivers tell them apart by the
			// STATUS extra.
			if (playlist == null)
			{
				Intent intent = new Intent();
				intent.setAction("com.ExampleStudio.PandaRadioApp.Radio240224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.STATUS", status.name());
				intent.putExtra("com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			
			if (playlist != null)
			{
				Intent intent = new Intent();
				intent.setAction("com.ExampleStudio.PandaRadioApp.Radio240224.PlaylistManager.broadcast.PLAYLIST_LOADED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				intent.putExtra("com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.FILENAME", filename);
				intent.putExtra("com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(intent);
			}
		}
		else if ("com.ExampleStudio.PandaRadioApp.Radio240224.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the playlist left by an earlier LOAD or setCurrentPlaylist.
			Playlist playlist = currentPlaylist;
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			
			// Missing resource ids default to 0, and each id is passed straight to getStringArray.
			int filesResId = workIntent.getIntExtra("com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = workIntent.getIntExtra("com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = workIntent.getIntExtra("com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = workIntent.getIntExtra("com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = workIntent.getStringExtra("com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.FILENAME");
			boolean manualSaveAfterExpanding = false;
			// A null filename passes the empty-string test, so savePlaylist then rejects it with
			// ERROR_SAVING.
			manualSaveAfterExpanding = !"".equals(filename) && workIntent.getBooleanExtra("com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			Playlist temp = null;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
			}
			else if (playlist != null)
			{
				Resources res = getResources();
				if (res != null)
				{
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null)
					{
						String[] addFiles = res.getStringArray(filesResId);
						String[] addTitles = res.getStringArray(titlesResId);
						String[] addDescriptions = res.getStringArray(descriptionsResId);
						String[] addTrackTypes = res.getStringArray(trackTypesResId);
						// The expander starts from the current playlist's four arrays; the four
						// resource arrays are then handed to expand, and build produces the new
						// playlist.
						expander.files   = playlist.files;
						expander.titles   = playlist.titles;
						expander.descriptions = playlist.descriptions;
						expander.trackTypes = playlist.trackTypes;
						temp = expander.expand(addFiles, addTitles, addDescriptions, addTrackTypes).build();
					}
				}
			}
			// Checked after expand returns, so a cancel received in the meantime discards the
			// result.
			if (expander != null)
			{
				if (expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			
			if (temp != null)
			{
				// The status is set and AudioService notified before currentPlaylist is replaced
				// and PLAYLIST_EXPANDED is sent.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(temp);
				if (temp != null)
				{
					Intent intent = new Intent();
					intent.setAction("com.ExampleStudio.PandaRadioApp.Radio240224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = temp;
					intent.putExtra("com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.PLAYLIST_ID", temp.id);
					broadcastManager.sendBroadcast(intent);
				}
				// The optional save runs after the EXPANDED broadcast, so receivers see that
				// broadcast before any PLAYLIST_SAVED or save error.
				if (manualSaveAfterExpanding)
				{
					savePlaylist(temp, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if ("com.ExampleStudio.PandaRadioApp.Radio240224.PlaylistManager.action.SAVE".equals(action))
		{
			// savePlaylist sets SAVING again or an error status, so this first assignment covers
			// only the moment before it runs.
			setStatus(PlaylistStatus.SAVING);
			String filename = workIntent.getStringExtra("com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		}
		else if ("com.ExampleStudio.PandaRadioApp.Radio240224.PlaylistManager.action.CANCEL".equals(action))
		{
			// do nothing here; we use this intent simply to deliver a
			// command to the service's onStartCommand() method
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, which lets CANCEL reach a job that
	 * onHandleIntent is still working on.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.ExampleStudio.PandaRadioApp.Radio240224.PlaylistManager.action.CANCEL".equals(action))
			{
				// The LOAD and EXPAND branches read this flag, so a job still running sees the
				// cancel.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, so it later reaches the empty CANCEL
		// branch of onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
