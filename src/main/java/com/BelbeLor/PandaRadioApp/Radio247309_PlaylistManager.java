/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. Every step records a
 * PlaylistStatus both in the instance field and in private shared preferences, so other components
 * can poll it through readStatus and the isLoading, isSaving and isExpanding helpers without
 * binding to the service. A loaded or expanded playlist is kept in a static field, so an expand or
 * save request works on whatever the last successful load or expand left there. A cancel intent is
 * caught in onStartCommand before it is queued, flagging the running loader or expander.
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

public class Radio247309_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;
	/**
	 * Shared by every instance and by callers of getLoadedPlaylist and setLoadedPlaylist; replaced
	 * on each successful load or expand, and read as the input of expand and save.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields from the worker thread.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Mirrors the last value written to preferences by setStatus; broadcastError reads it, so it
	 * must be set before reporting.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set by a cancel intent and not cleared afterwards, so later jobs queued on the same instance
	 * also see it.
	 */
	private volatile boolean cancelled;

	
	public Radio247309_PlaylistManager() {
		super("Radio247309_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Builds an explicit load request; the max age of zero turns off the staleness check in
	 * loadPlaylist, so the saved file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                Radio247309_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		
		return intent;
	}
	
	/**
	 * Returns null when the loader is cancelled or fails, leaving the status as the caller set it,
	 * and also when the file is stale, missing or unreadable; only a fresh read sets FRESH and
	 * passes the playlist to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long loadIfNewerThan){
		
		Playlist playlist = null;
		this.playlistLoader = new PlaylistLoader();
		if(this.playlistLoader != null){
			try {
				// Taken before loading, so the age is measured from the moment the request
				// started.
				long currentTime = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				if(this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()){
					return playlist;
				} else {
					long fileAge = currentTime - this.playlistLoader.timestamp;
					// Example: with the 86400000 ms default and a file written 25 hours earlier,
					// fileAge is 90000000, above the limit, so the result is STALE. A timestamp in
					// the future gives a negative age and is treated as stale as well.
					if(loadIfNewerThan > 0 && (fileAge < 0 || fileAge > loadIfNewerThan)){
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = this.playlistLoader.readPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context){

		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences name and the STATUS key must match those written by setStatus; valueOf
		// accepts only exact enum constant names, which setStatus stores via name().
		SharedPreferences settings = context.getSharedPreferences("com.BelbeLor.PandaRadioApp.Radio247309.PlaylistManager", Context.MODE_PRIVATE);
		if(settings != null && settings.contains("STATUS")){
			result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
    /**
     * Every action and broadcast name here begins with the string returned by getActionPrefix, so
     * a receiver can match all of them by that prefix.
     */
    private static final String ACTION_LOAD = "com.example.PandaRadioApp.Radio247309.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.PandaRadioApp.Radio247309.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.PandaRadioApp.Radio247309.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.PandaRadioApp.Radio247309.PlaylistManager.action.CANCEL";
    
    private static final String BROADCAST_PLAYLIST_LOADED = "com.example.PandaRadioApp.Radio247309.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.PandaRadioApp.Radio247309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.PandaRadioApp.Radio247309.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.example.PandaRadioApp.Radio247309.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.PandaRadioApp.Radio247309.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.example.PandaRadioApp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.PandaRadioApp.PlaylistManager.extra.MAX_AGE_MILLISECS"; // a saved playlist older than this is stale
    
    private static final String EXTRA_FILES_RES_ID = "com.example.PandaRadioApp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.PandaRadioApp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.PandaRadioApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.PandaRadioApp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.PandaRadioApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "com.example.PandaRadioApp.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.PandaRadioApp.PlaylistManager.extra.PLAYLIST_ID";
    
    public static String getActionPrefix(){
    	return "com.example.PandaRadioApp.Radio247309.PlaylistManager.";
    }
    
    static void setLoadedPlaylist(Playlist playlist){
    	loadedPlaylist = playlist;
    }

	/**
	 * Null or empty input reports ERROR_SAVING, with the filename, which may be null, in the error
	 * broadcast; on success the status becomes SAVED and PLAYLIST_SAVED carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		if(playlist == null || filename == null || "".equals(filename)){
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		
		// SAVING also keeps onDestroy from cancelling this loader while it writes.
		this.setStatus(PlaylistStatus.SAVING);
		this.playlistLoader = new PlaylistLoader(playlist);
		if(this.playlistLoader == null){
			return;
		}
		try {
			this.playlistLoader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			this.broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		SharedPreferences settings = this.getSharedPreferences("com.BelbeLor.PandaRadioApp.Radio247309.PlaylistManager", Context.MODE_PRIVATE);
		if(settings != null){
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null){
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call made right after this returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * The status name lets receivers of the single ERROR action tell failures apart, for example
	 * ERROR_SAVING from CANCELLED_EXPANDING.
	 */
	private void broadcastError(String filename, String playlistId){
		
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if(filename != null){
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null){
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getLoadedPlaylist(){
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context){
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, so while an expand runs both isLoading and
	 * isSaving return true.
	 */
	static boolean isLoading(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    @Override
	public void onCreate() {
    	super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
    @Override
    public void onDestroy() {
    	// A save in progress is left running so the file is written in full; a load is flagged
    	// cancelled only when its state is running or pending.
    	if(this.status != PlaylistStatus.SAVING){
    		if(this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())){
	    		this.playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
    	// The expander is cancelled whatever the current status is.
    	if(this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())){
    		this.playlistExpander.cancel();
    	}
    	super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order, so a load queued before an
     * expand finishes first and leaves its playlist in loadedPlaylist for the expand to use.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
    	if(intent == null){
    		return;
    	}
		final String action = intent.getAction();
		
		if(ACTION_LOAD.equals(action)){
		
			this.setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent, 86400000 ms, which is 24 hours, is the staleness limit;
			// createLoadIntent always sends 0 instead.
			final long loadIfNewerThan = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if(filename == null || "".equals(filename)){
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, loadIfNewerThan);
			// A cancel arriving during the load shows up through the flag set in onStartCommand or
			// through the loader's own state; an expander left over from an earlier job in this
			// instance is checked too.
			if(this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())){
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			// The status in this broadcast gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
			// still LOADING when the loader failed without throwing.
			if(playlist == null){
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, this.status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcast);
			}
			if(playlist != null){
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				loadedPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				this.broadcastManager.sendBroadcast(broadcast);
			}
		}
		else if(ACTION_EXPAND.equals(action)){
			
			this.setStatus(PlaylistStatus.EXPANDING);
			// Expanding needs a playlist already in the static field, put there by a load, an
			// earlier expand or setLoadedPlaylist.
			Playlist basePlaylist = loadedPlaylist;
			if(basePlaylist == null){
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			final String playlistId = basePlaylist.id; 
			// Each resource id defaults to 0, which getStringArray rejects with
			// Resources.NotFoundException, so a caller must supply all four.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing filename yields null, which passes this test, and savePlaylist then
			// reports ERROR_SAVING; only an empty string skips saving.
			final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist expandedPlaylist = null;
			if(this.cancelled){
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, basePlaylist.id);
			}
			else if(basePlaylist != null){
				Resources res = this.getResources();
				if(res != null){
					this.playlistExpander = new PlaylistExpander(basePlaylist.id, basePlaylist.name);
					if(this.playlistExpander != null){
						String[] files = null;
						String[] titles = null;
						String[] descriptions = null;
						String[] trackTypes = null;
						files = res.getStringArray(filesResId);
						titles = res.getStringArray(titlesResId);
						descriptions = res.getStringArray(descriptionsResId);
						trackTypes = res.getStringArray(trackTypesResId);
						// The expander takes its folder, extensions, prefix and suffix from the
						// base playlist.
						this.playlistExpander.folder = basePlaylist.folder;
						this.playlistExpander.extensions = basePlaylist.extensions;
						this.playlistExpander.prefix = basePlaylist.prefix;
						this.playlistExpander.suffix = basePlaylist.suffix;
						expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel during expansion takes precedence over any result the expander returned.
			if(this.playlistExpander != null && this.playlistExpander.isCancelled()){
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlistId);
				return;
			} else if(expandedPlaylist != null){
				this.setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if(expandedPlaylist != null){
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the loaded one, so a later SAVE request
					// writes the expanded version.
					loadedPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					this.broadcastManager.sendBroadcast(broadcast);
				}
				// Saving runs inside this same worker call, after the EXPANDED broadcast, and
				// moves the status on to SAVING and then SAVED or ERROR_SAVING.
				if(save){
					this.savePlaylist(expandedPlaylist, filename);
				}
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, playlistId);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			
			this.setStatus(PlaylistStatus.SAVING);
			this.savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			
			// cancelling is handled in onStartCommand
		}
	}
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// Runs on the main thread as soon as the intent arrives, whereas onHandleIntent would only
		// see the cancel after the current job; the volatile fields make the change visible to the
		// worker.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())){
		    this.cancelled = true;
			if(this.playlistLoader != null){
				this.playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if(this.playlistExpander != null){
				this.playlistExpander.cancel();
			}
			this.stopSelf();
		}
		// The cancel intent is still queued, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
