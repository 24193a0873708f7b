/*
 * An Android IntentService that loads a playlist from a file, expands the current playlist with
 * string-array resources, and saves it, reporting each outcome by local broadcast. Requests arrive
 * as intents that onHandleIntent processes one at a time on the service's worker thread. The
 * loaded or expanded playlist is kept in a static field, so later EXPAND and SAVE requests and
 * other classes can reach it. Every step records a status both in a volatile field and in shared
 * preferences, which lets the static helpers report progress from any context. CANCEL intents are
 * caught in onStartCommand before they are queued, so they can flag and stop work already running.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio247294_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance; it is replaced only by a successful LOAD
	 * or EXPAND, and is read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * The status name is always attached, while the filename and ID extras are added only when
	 * non-null, so receivers must check that they are present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.BelbeLor.PandaRadioApp.Radio247294.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);		
	}
	
	/**
	 * Returns null on cancellation, loader failure, a stale file, a missing file or an I/O error;
	 * a non-positive playlistAge skips the age check. For example, with playlistAge 86400000 and a
	 * file modified 90000000 ms before the run, delta exceeds the limit and the result is STALE. A
	 * timestamp in the future gives a negative delta and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long playlistAge) {
		Playlist playlist = null;
		this.loader = new PlaylistLoader();
		if (this.loader != null) {
			long lastModified = 0;
			try {
				// Taken before loading, so the time spent reading does not count toward the file's
				// age.
				long thisRun = System.currentTimeMillis();
				this.loader.load(this, filename);
				// On this path the status is left unchanged, so it still reads LOADING from
				// onHandleIntent.
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					return playlist; // null
				}
				lastModified = this.loader.timestamp;
				if (playlistAge > 0) {
					long delta = thisRun - lastModified;
					// playlist is too old to use
					if (delta < 0 || delta > playlistAge) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = this.loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before the caller stores the playlist in currentPlaylist.
				AudioService.onPlaylistLoaded(playlist);
	    		return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}	
		return playlist;
	}
	
	/**
	 * Null or empty input gives ERROR_SAVING and an error broadcast. Success gives SAVED and a
	 * PLAYLIST_SAVED broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the field's previous loader, so CANCEL and onDestroy now reach the
			// saving loader.
			this.loader = new PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.BelbeLor.PandaRadioApp.Radio247294.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME", filename);
					this.broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}	
		}
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right afterwards from another
	 * component sees the new value.
	 */
	private void setStatus(PlaylistStatus stat) {
		this.status = stat;
		SharedPreferences settings = getSharedPreferences("com.BelbeLor.PandaRadioApp.Radio247294.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor. putString("STATUS", stat.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.BelbeLor.PandaRadioApp.Radio247294.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			stat = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return stat;
	}
	
	/**
	 * This matches the start of the action and broadcast strings; the extra keys use a different
	 * prefix that lacks the Radio247294 segment.
	 */
	public static String getPrefix() {
	    return "com.BelbeLor.PandaRadioApp.Radio247294.PlaylistManager.";
    }
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) ==  PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Radio247294_PlaylistManager() {
		super("Radio247294_PlaylistManager");
	}

    /**
     * The max age of 0 turns off the staleness check, so the file is used however old it is; a
     * LOAD intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.BelbeLor.PandaRadioApp.Radio247294.PlaylistManager.action.LOAD", null, context, Radio247294_PlaylistManager.class);
        intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }
	
    
    // ---------------------------------------------------------------------
    // -- Service lifecycle
    // ---------------------------------------------------------------------
	
	@Override
	public void onCreate() {
		super.onCreate();
	    this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
	@Override
	public void onDestroy() {
		// The loader is not cancelled while the status is SAVING, so a save in progress can
		// finish; the expander is cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING) {
			if(this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
				this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.BelbeLor.PandaRadioApp.Radio247294.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is set before the filename is checked, so isLoadingOrExpanding reports
				// true from the moment the request starts.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME");
				// default max age is one day
				long playlistAge = intent.getLongExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
	    			Playlist playlist = loadPlaylist(filename, playlistAge);
					// Test that we should go on 
	    			if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(filename, null);
	    			}
	    			else if (playlist != null) {
	    				// Broadcast success, passing filename and playlist ID
	    				if (playlist != null) {
	    					Intent broadcastIntent = new Intent();
	    					broadcastIntent.setAction("com.BelbeLor.PandaRadioApp.Radio247294.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    					broadcastIntent.addCategory("android.intent.category.DEFAULT");
	    					// The shared playlist changes only on success, so a failed load leaves
	    					// the previous playlist in place.
	    					currentPlaylist = playlist;
	    					broadcastIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME", filename);
	    					broadcastIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	    					this.broadcastManager.sendBroadcast(broadcastIntent);
	    				}
	    			}
	    			else {
	    				// Broadcast error
						Intent broadcastIntent = new Intent();
						// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
						// apart; it still reads LOADING when the loader failed.
						broadcastIntent.setAction("com.BelbeLor.PandaRadioApp.Radio247294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory("android.intent.category.DEFAULT");
    					broadcastIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.STATUS", this.status.name());
    					broadcastIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME", filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
	    			}
				}
			} 
			else if ("com.BelbeLor.PandaRadioApp.Radio247294.PlaylistManager.action.EXPAND".equals(action)) {
				// Expands the current playlist and broadcasts the result
				setStatus(PlaylistStatus.EXPANDING);
    			// Read once, so a concurrent setCurrentPlaylist cannot swap the playlist partway
    			// through an expansion.
    			final Playlist playlistToExpand = currentPlaylist;
    			if (playlistToExpand == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
    			else {
					final String playlistId = playlistToExpand.id;
					// All four array IDs are needed, because each one is passed to getStringArray
					// below.
					final int filesResId = intent.getIntExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME");
					// Stays null if the request was cancelled or no resources were available,
					// which leads to the error branch below. A null filename still counts as a
					// save request, and savePlaylist then reports ERROR_SAVING.
					Playlist playlist = null;
					// When we are done expanding, should we save the expanded
					// playlist?
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					else {
						if (playlistToExpand != null) {
							Resources resources = getResources();
							if (resources != null) {
								this.expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
								if (this.expander != null) {
									String[] filenames = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									PlaylistExpander exp = this.expander;
									// The expander starts with the current playlist's own tracks
									// before expand() receives the resource arrays.
									exp.files = playlistToExpand.files;
									exp.descriptions = playlistToExpand.descriptions;
									exp.titles = playlistToExpand.titles;
									exp.trackTypes = playlistToExpand.trackTypes;
									playlist = exp.expand(filenames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Catches a cancellation that onStartCommand issues while expand() is running.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
	    				// Broadcast success, passing just playlist ID
	    				if (playlist != null) {
	    					Intent broadcastIntent = new Intent();
	    					broadcastIntent.setAction("com.BelbeLor.PandaRadioApp.Radio247294.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    					broadcastIntent.addCategory("android.intent.category.DEFAULT");
	    					// The expanded playlist becomes the current one, so a later SAVE
	    					// writes the expanded version.
	    					currentPlaylist = playlist;
	    					broadcastIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	    					this.broadcastManager.sendBroadcast(broadcastIntent);
	    				}
	    				// The save runs after the EXPANDED broadcast, so receivers hear about the
	    				// expansion before the save result.
	    				if (saveAfterExpanding) {
		    				// The playlist is expanded. Now, save the expanded playlist.
		    				savePlaylist(playlist, filename);
	    				}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
    			}
			}
			else if ("com.BelbeLor.PandaRadioApp.Radio247294.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if none is, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, filename);
			}
			else if ("com.BelbeLor.PandaRadioApp.Radio247294.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, which lets CANCEL interrupt work that
	 * onHandleIntent is doing. The CANCEL intent is still passed to super, so it is queued and
	 * later ignored.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.BelbeLor.PandaRadioApp.Radio247294.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
                if(this.loader != null) {
                	// The loader's state is set directly, so it reads as cancelled in the checks
                	// that onHandleIntent makes.
                	this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if(this.expander != null) {
                	this.expander.cancel();
                }
				// stopSelf also leads to onDestroy, which repeats the cancellation on any pending
				// loader or expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
     }
}
