/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, chosen by the
 * action string of each incoming intent, and reports each outcome through local broadcasts. Each
 * step records a PlaylistStatus both in a field and in a private shared-preferences file, so
 * static helpers can read progress from other components. The last loaded or expanded playlist is
 * held in a static field that EXPAND and SAVE take as input, so EXPAND needs a prior LOAD or
 * setLastPlaylist call. CANCEL is acted on in onStartCommand, on the main thread, which flags the
 * running loader or expander while the worker is busy.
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

public class Radio240219_PlaylistManager extends IntentService 
{
		/**
		 * Static, so it outlives any one service instance while the process lives; replaced after
		 * each successful load or expansion.
		 */
		private static Playlist lastPlaylist;
	
		/**
		 * These fields are written by onHandleIntent on the worker thread and read by onDestroy
		 * and onStartCommand on the main thread, hence volatile.
		 */
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		private volatile Playlist.PlaylistLoader loader;
		private volatile Playlist.PlaylistExpander expander;
		private LocalBroadcastManager broadcastManager;
		/**
		 * Set only in onStartCommand for a CANCEL intent; checked by the LOAD and EXPAND branches.
		 */
		private volatile boolean cancelled;
		
		public Radio240219_PlaylistManager()
		{
			super("Radio240219_PlaylistManager");
		}
		
		/**
		 * A max age of 0 turns off the staleness check in loadPlaylist, so the saved file is used
		 * whatever its age.
		 */
		static Intent createLoadIntent(Context context, String filename)
		{
			Intent intent = new Intent("com.BelbeLor.PandaRadioApp.Radio240219.PlaylistManager.action.LOAD", null, context, Radio240219_PlaylistManager.class);
    		intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME", filename);
    		intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    		return intent;
		}
		
		/**
		 * Returns null when the file is stale, missing, unreadable, cancelled or failed. Example:
		 * timestamp 1,000, now 90,000,000, max 86,400,000 gives age 89,999,000, above the max, so
		 * STALE. A timestamp later than now gives a negative age and is also stale.
		 */
		private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
		{
			Playlist playlist = null;
	    	
			loader = new Playlist.PlaylistLoader();
			if (loader != null)
			{
				try 
				{
					// Taken before loading so the time spent reading the file does not count
					// toward the playlist's age.
					long currentTime = System.currentTimeMillis();
					loader.load(this, filename);
					if (!loader.isCancelled() && !loader.hasFailed())
					{
						 // Does the playlist need to be refreshed?
						long playlistAge = currentTime - loader.timestamp;
						if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs))
						{
							// Yes. Mark it as stale.
							setStatus(PlaylistStatus.STALE);
						}
						else
						{
							// We have a playlist.
							playlist = loader.readPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told before onHandleIntent broadcasts
							// PLAYLIST_LOADED.
							AudioService.onPlaylistLoaded(playlist);
						}
					}
				} 
				catch (FileNotFoundException e) 
				{
					// FileNotFoundException is a subclass of IOException, so this catch must come
					// first to report NOT_FOUND separately.
					setStatus(PlaylistStatus.NOT_FOUND);
				}
				catch (IOException e) 
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			
			return playlist;
		}
		
		/**
		 * Reads the persisted value, not the field, so it works without a service instance;
		 * UNKNOWN when nothing has been stored. The stored string always comes from name() in
		 * setStatus, so valueOf can map it back.
		 */
		static PlaylistStatus readStatus(ContextWrapper contextWrapper)
		{
			PlaylistStatus status = PlaylistStatus.UNKNOWN;
			SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.BelbeLor.PandaRadioApp.Radio240219.PlaylistManager", MODE_PRIVATE);
    		if (sharedPrefs != null)
    		{
    			if (sharedPrefs.contains("STATUS")) status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
    		}
    		return status;
		}
		
		public static String getActionPrefix()
		{
			return "com.BelbeLor.PandaRadioApp.Radio240219.PlaylistManager.";
		}
		
		static void setLastPlaylist(Playlist value)
		{
			lastPlaylist = value;
		}
		
		/**
		 * The loader field is reused for saving; onDestroy skips cancelling it while the status is
		 * SAVING.
		 */
		private void savePlaylist(Playlist playlistToSave, String filename) 
		{
			if (playlistToSave == null || filename == null || "".equals(filename)) 
			{
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			} 
			else
			{
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(playlistToSave);
				if (loader != null) 
				{
					try 
					{
						loader.save(this, filename);
						// Status is set before the broadcast so receivers that call readStatus see
						// SAVED.
						setStatus(PlaylistStatus.SAVED);
						
						Intent intent = new Intent();
		    			intent.setAction("com.BelbeLor.PandaRadioApp.Radio240219.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    			intent.addCategory("android.intent.category.DEFAULT");
		    			intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME", filename);
		    			broadcastManager.sendBroadcast(intent);
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
						setStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(filename, null);
					}
				}
			}
		}
		
		/**
		 * commit writes synchronously, so a readStatus call straight afterwards sees the new
		 * value.
		 */
		private void setStatus(PlaylistStatus newStatus) 
		{
			status = newStatus;
			SharedPreferences sharedPrefs = getSharedPreferences("com.BelbeLor.PandaRadioApp.Radio240219.PlaylistManager", MODE_PRIVATE);
    		if (sharedPrefs != null)
    		{
    			SharedPreferences.Editor sharedPrefsEdit = sharedPrefs.edit();
        		if (sharedPrefsEdit != null)
        		{
        			sharedPrefsEdit.putString("STATUS", newStatus.name());
        			sharedPrefsEdit.commit();
        		}
    		}
		}
		
		/**
		 * The STATUS extra is the current status, so callers set the status before calling this.
		 */
		private void broadcastError(String filename, String id)
		{
			Intent intent = new Intent();
			intent.setAction("com.BelbeLor.PandaRadioApp.Radio240219.PlaylistManager.broadcast.ERROR");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.STATUS", status.name());
			if (filename != null) intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME", filename);
			if (id != null) intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.PLAYLIST_ID", id);
			broadcastManager.sendBroadcast(intent);
		}
		
		static Playlist getLastPlaylist()
		{
			return lastPlaylist;
		}
		
		/**
		 * These predicates go through readStatus, so they reflect the last persisted step, not a
		 * live check of the worker.
		 */
		static boolean isExpanding(ContextWrapper contextWrapper)
    	{
			return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    	}
		
		static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    	{
			PlaylistStatus status = readStatus(contextWrapper);
			return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    	}
		
		static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    	{
			PlaylistStatus status = readStatus(contextWrapper);
			return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    	}
		
		@Override
	    public void onCreate()
	    {
			super.onCreate();
			// Created here because every broadcast in onHandleIntent uses it.
			broadcastManager = LocalBroadcastManager.getInstance(this);
		}
	
		@Override
		public void onDestroy() 
		{
			// A loader left over from a save is not cancelled while status is SAVING, so an
			// in-progress save is left to finish.
			if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null && (expander.isRunning() || expander.isPending()))
			{
				expander.cancel();
			}
			super.onDestroy();
		}
		
	    @Override
		protected void onHandleIntent(Intent intent) 
	    {
	    	// A null intent is ignored with no status change.
	    	if (intent == null) return;
	        final String action = intent.getAction();
	        
	        if (("com.BelbeLor.PandaRadioApp.Radio240219.PlaylistManager.action.LOAD").equals(action)) 
	        {
	        	setStatus(PlaylistStatus.LOADING);
	        	final String filename = intent.getStringExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME");
	        	// Defaults to one day when the extra is absent; createLoadIntent always passes 0.
	        	final long maxAgeMillisecs = intent.getLongExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
	        	final String validFilename;
				
				if (filename != null && !"".equals(filename))
				{
					validFilename = filename;
				}
				else
				{
					validFilename = "";
				}
				
				if (validFilename == "") 
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} 
				else 
				{
					// Load the playlist.
					Playlist playlist = loadPlaylist(validFilename,	maxAgeMillisecs);
					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} 
					else
					{
						// The STATUS extra tells receivers why nothing was loaded, for example
						// STALE or NOT_FOUND.
						if (playlist == null)
						{
							Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction("com.BelbeLor.PandaRadioApp.Radio240219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				    		broadcastIntent.addCategory("android.intent.category.DEFAULT");
				    		broadcastIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.STATUS", status.name());
				    		broadcastIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME", filename);
				    		broadcastManager.sendBroadcast(broadcastIntent);
						}
						else
						{
							// We have a playlist.
							Intent broadcastIntent = new Intent();
			        		broadcastIntent.setAction("com.BelbeLor.PandaRadioApp.Radio240219.PlaylistManager.broadcast.PLAYLIST_LOADED");
			        		broadcastIntent.addCategory("android.intent.category.DEFAULT");
			        		// Stored before broadcasting so receivers calling getLastPlaylist get
			        		// the new playlist.
			        		lastPlaylist = playlist;
			        		broadcastIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME", filename);
			        		broadcastIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			        		broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
	        }
	        else if (("com.BelbeLor.PandaRadioApp.Radio240219.PlaylistManager.action.EXPAND").equals(action))
	        {
	        	// The four resource-id extras default to 0; callers must pass real string-array
	        	// ids, since getStringArray throws Resources.NotFoundException for an unknown id.
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// Expand and parse the playlist.
	    		final int filenamesResId = intent.getIntExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILES_RES_ID", 0);
	    		final int titlesResId = intent.getIntExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.TITLES_RES_ID", 0);
	    		final int descriptionsResId = intent.getIntExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    		final int trackTypesResId = intent.getIntExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    		final String saveFilename = intent.getStringExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME");
	    		// A null filename passes the empty-string test, and savePlaylist then reports
	    		// ERROR_SAVING.
	    		final boolean doSavePlaylist = !"".equals(saveFilename) && intent.getBooleanExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	    		
	    		Playlist playlist = null;
	    		// The static is read once so the whole expansion works on one input playlist.
	    		Playlist inputPlaylist = lastPlaylist;
				if (inputPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylist.id);
				} 
				else
				{
					Resources resources = getResources();
					if (resources != null) 
					{
						expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
						if (expander != null)
						{
							String[] filenames = resources.getStringArray(filenamesResId);
				    		String[] titles = resources.getStringArray(titlesResId);
				    		String[] descriptions = resources.getStringArray(descriptionsResId);
				    		String[] trackTypes = resources.getStringArray(trackTypesResId);
				    		// The expanded playlist keeps the input's metadata; only the tracks
				    		// come from the resource arrays.
				    		expander.description = inputPlaylist.description;
				    		expander.source = inputPlaylist.source;
				    		expander.category = inputPlaylist.category;
				    		expander.options = inputPlaylist.options;
				    		playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
	    		
				if (expander != null && expander.isCancelled()) 
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylist.id);
				} 
				else if (playlist != null) 
				{
					// We have a playlist.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the new playlist before lastPlaylist is replaced and
					// PLAYLIST_EXPANDED is sent.
					AudioService.onPlaylistExpanded(playlist);
            		if (playlist != null)
            		{
            			Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction("com.BelbeLor.PandaRadioApp.Radio240219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                		broadcastIntent.addCategory("android.intent.category.DEFAULT");
                		lastPlaylist = playlist;
                		broadcastIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                		broadcastManager.sendBroadcast(broadcastIntent);
            		}
					// Saving follows the expanded broadcast, so receivers see PLAYLIST_EXPANDED
					// before PLAYLIST_SAVED or ERROR.
					if (doSavePlaylist) 
					{
						savePlaylist(playlist, saveFilename);
					}
				} 
				else 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, inputPlaylist.id);
				}
	        }
	        else if (("com.BelbeLor.PandaRadioApp.Radio240219.PlaylistManager.action.SAVE").equals(action)) 
	        {
	        	// Saves whatever lastPlaylist holds; when it is null, savePlaylist reports
	        	// ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
	        	final String filename = intent.getStringExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME");
	        	Playlist savePlaylist = lastPlaylist;
	        	savePlaylist(savePlaylist, filename);
	        }
	        else if (("com.BelbeLor.PandaRadioApp.Radio240219.PlaylistManager.action.CANCEL").equals(action))
	        {
	        	// Do nothing
	        }
	    }
	    
		@Override
	    public int onStartCommand(Intent intent, final int flags, final int startId)
	    {
	    	if (intent != null) 
	    	{
		    	// Handled here on the main thread because onHandleIntent would only reach a CANCEL
		    	// intent after the current work finished. The loader is stopped by setting its
		    	// state directly, the expander through cancel().
		    	if (("com.BelbeLor.PandaRadioApp.Radio240219.PlaylistManager.action.CANCEL").equals(intent.getAction()))
		    	{
		        	cancelled = true;
		        	if (loader != null)
		    		{
		    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    		}
		    		if (expander != null)
		    		{
		    			expander.cancel();
		    		}
		    		stopSelf();
		    	}
	    	}
	    	// Every intent, CANCEL included, is still passed on so IntentService queues it for
	    	// onHandleIntent.
	    	return super.onStartCommand(intent, flags, startId);
	    }
}
