/*
 * Loads, expands and saves a playlist on the IntentService worker thread, handling one queued
 * intent at a time. onHandleIntent picks the LOAD, EXPAND or SAVE branch from the action suffix.
 * Results go into the static shared playlist and are announced through local broadcasts that carry
 * filename, playlist id and status extras. Each stage writes its PlaylistStatus both to a volatile
 * field and to private SharedPreferences, so readStatus and the is* helpers can be queried from
 * elsewhere. CANCEL is intercepted in onStartCommand on the main thread, which flags the current
 * loader and expander and stops the service.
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

public class Radio240221_PlaylistManager extends IntentService {
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives each service instance; it is set only after a successful load or
	 * expand, and EXPAND and SAVE read it as their input.
	 */
	private static Playlist sharedPlaylist;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread; volatile makes
	 * the flag and the current loader and expander visible across both threads.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio240221_PlaylistManager() {
		super("Radio240221_PlaylistManager");
	}
	
    public static String getActionPrefix() {
    	return "com.BelbeLor.PandaRadioApp.Radio240221.PlaylistManager.";
    }
    
    /**
     * Returns UNKNOWN when the key is absent; valueOf throws if the stored string is not a current
     * constant name, so renaming a PlaylistStatus constant breaks previously stored values.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	SharedPreferences settings;
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
   		settings = context.getSharedPreferences("com.BelbeLor.PandaRadioApp.Radio240221.PlaylistManager", MODE_PRIVATE);
    	if (settings != null) {
			if (settings.contains("STATUS")) {
	    		String statusStr = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
	    		status = PlaylistStatus.valueOf(statusStr);
			}
    	}
    	return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING also counts as saving, since an EXPAND request can end with a save when
     * SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus currentStatus = readStatus(context);
    	return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
    }
    
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus currentStatus = readStatus(context);
    	return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
    }
    
    static Playlist getSharedPlaylist() {
    	return sharedPlaylist;
    }
    
    /**
     * A MAX_AGE of 0 skips the age check in loadPlaylist, so the stored file is accepted however
     * old; the 24-hour default in onHandleIntent applies only to intents built without this extra.
     */
    static Intent createLoadIntent(Context context, final String fileName) {
    	final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
    			Radio240221_PlaylistManager.class);
    	intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME", fileName);
    	intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return intent;
    }
    
    /**
     * commit writes synchronously, so a readStatus call made right after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus updatedStatus) {
    	status = updatedStatus;
    	SharedPreferences settings = getSharedPreferences("com.BelbeLor.PandaRadioApp.Radio240221.PlaylistManager",
    			MODE_PRIVATE);
    	if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
	            editor.commit(); // Apply changes
			}
    	}
    }
    
    /**
     * Empty or null input reports ERROR_SAVING with no playlist id; on success the status becomes
     * SAVED before PLAYLIST_SAVED is broadcast with the filename.
     */
    private void savePlaylist(Playlist playlistToSave, final String fileName) {
    	if (playlistToSave == null || fileName == null || "".equals(fileName)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, (String)null);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
		if (playlistLoader == null) {
    		return;
		}
    	try {
    		// keeps the IOException handler below valid for the compiler
    		if (false) {
    			throw (IOException) null;
    		}
    		playlistLoader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			final Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME", fileName);
			broadcastManager.sendBroadcast(intent);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
    }
    
    private void broadcastError(String fileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// The loader is flagged cancelled only when not saving, so an in-progress save is left to
    	// finish; the expander is cancelled whenever it is pending or running.
    	if (status != PlaylistStatus.SAVING) {
    		if (playlistLoader != null) {
    			if (playlistLoader.isRunning() || playlistLoader.isPending()) {
    				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    		}
    	}
		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}
    	super.onDestroy();
    }
    
    /**
     * Returns null on cancel, loader failure, staleness, a missing file or an IO error; cancel and
     * loader failure leave the status at LOADING for onHandleIntent to report.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    	Playlist newPlaylist = null;
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader == null) {
    		return newPlaylist;
    	}
    	try {
    		// Taken before loading, so the time spent reading the file does not count toward the
    		// playlist's age.
    		long currentMillis = System.currentTimeMillis();
    		playlistLoader.load(this, fileName);
    		if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
    			return newPlaylist;
    		}
    		long cachedMillis = playlistLoader.timestamp;
    		long ageMillis = currentMillis - cachedMillis;
    		if (maxAgeMillis > 0) {
    			// With maxAge 86,400,000 and a timestamp 90,000,000 ms old, age exceeds max and
    			// the result is STALE; a negative age, meaning a timestamp in the future, is also
    			// treated as stale.
    			if ((ageMillis < 0) || (ageMillis > maxAgeMillis)) {
    				setStatus(PlaylistStatus.STALE);
    				return newPlaylist;
    			}
    		}
    		newPlaylist = playlistLoader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears about the playlist here, before onHandleIntent stores it as
			// shared and broadcasts PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(newPlaylist);
		} catch (final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
    	}
    	return newPlaylist;
    }
    
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.MAX_AGE_MILLISECS",
						/* 24 hours in milliseconds */ ((long)24) * ((long)3600000));
		    	if (fileName == null || "".equals(fileName)) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(fileName, null);
		    		return;
		    	}
				Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillis);
				// Checked after loading, so even a successfully read playlist is discarded and
				// CANCELLED_LOADING is reported instead of PLAYLIST_LOADED.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistBuilder != null && playlistBuilder.isCancelled())) {
		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
		    		broadcastError(fileName, null);
					return;
				}
				// The STATUS extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart,
				// or LOADING when the loader itself failed.
				if (newPlaylist == null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					if (newPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast goes out, so a receiver calling
						// getSharedPlaylist sees the new playlist.
						setSharedPlaylist(newPlaylist);
						broadcastIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME", fileName);
						broadcastIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				return;
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = getSharedPlaylist();
				if (playlistToExpand == null) {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError((String)null, (String)null);
					return;
				}
				final String playlistId = playlistToExpand.id;
				// All four ids default to 0, which is not a valid resource id, so getStringArray
				// below fails unless the caller supplies every one.
				int filesResId = intent.getIntExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String fileName = intent.getStringExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME");
				// A null fileName passes this test when the flag is set, and savePlaylist then
				// reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist newPlaylist = null;
				if (cancelled) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError((String)null, playlistToExpand.id);
				} else if (playlistToExpand != null) {
					Resources resources = getResources();
					if (resources != null) {
        				// The expander gets the id and name here and copies description, creator,
        				// genre and cover image below; expand receives the arrays in the order
        				// files, titles, descriptions, track types.
        				playlistBuilder = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
	    				if (playlistBuilder != null) {
			               	final String[] files = resources.getStringArray(filesResId);
			               	final String[] titles = resources.getStringArray(titlesResId);
			               	final String[] descriptions = resources.getStringArray(descriptionsResId);
			               	final String[] trackTypes = resources.getStringArray(trackTypesResId);
		    				playlistBuilder.description = playlistToExpand.description;
		    				playlistBuilder.creator = playlistToExpand.creator;
		    				playlistBuilder.genre = playlistToExpand.genre;
		    				playlistBuilder.coverImage = playlistToExpand.coverImage;
		    		    	newPlaylist = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
	    				}
					}
				}
				// Checked even when a playlist was built, so a cancel that arrives during
				// expansion discards the result.
				if ((playlistBuilder != null) && (playlistBuilder.isCancelled())) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError((String)null, playlistId);
					return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setSharedPlaylist(newPlaylist);
						broadcastIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving runs after the EXPANDED broadcast, so listeners see PLAYLIST_EXPANDED
					// first, then PLAYLIST_SAVED or an error, as the status moves from EXPANDED to
					// SAVING.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, fileName);
					}
				} else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError((String)null, playlistId);
				}
				return;
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = getSharedPlaylist();
				final String fileName = intent.getStringExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, fileName);
				return;
			}
		}
	}

    /**
     * This runs on the main thread while onHandleIntent runs on the worker, so CANCEL acts at once
     * instead of waiting in the queue; the intent is still passed to super, and onHandleIntent
     * ignores the CANCEL action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
		    	if (playlistLoader != null) {
		    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}
		    	if (playlistBuilder != null) {
		    		playlistBuilder.cancel();
		    	}
				stopSelf();
			}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
	/**
	 * Package-level setter for the static playlist; it is called from onHandleIntent after a load
	 * or expand succeeds.
	 */
	static void setSharedPlaylist(Playlist newPlaylist) {
		sharedPlaylist = newPlaylist;
	}
    
}
