/*
 * Runs playlist work (load from a file, expand from string-array resources, save to a file) one
 * request at a time on this IntentService's worker thread, and reports each outcome as a local
 * broadcast named by the constants below. A static currentPlaylist is shared state: load and
 * expand replace it, save writes it, and other classes read or set it through the static
 * accessors. Every status change is also written to SharedPreferences so the static is… helpers
 * can report progress without a service instance. A cancel request is caught in onStartCommand on
 * the main thread and sets volatile flags the worker checks, and expand needs a current playlist
 * from an earlier load or from setCurrentPlaylist.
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

public class Radio240218_PlaylistManager extends IntentService
{
   private android.support.v4.content.LocalBroadcastManager localBroadcaster;
   /**
    * Last status set by setStatus; broadcastError and the not-loaded broadcast send its name as
    * EXTRA_STATUS, and onDestroy reads it to decide whether to leave a loader running.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Volatile because the worker thread assigns these while onStartCommand and onDestroy on the
    * main thread read them to cancel the work in progress.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.PlaylistExpander playlistExpander;
   /**
    * Set only by a cancel request in onStartCommand, and stays true for the rest of this service
    * instance's life.
    */
   private volatile boolean cancelled;
   /**
    * Static, so it outlives each service instance and is shared with callers of getCurrentPlaylist
    * and setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;
   
   private static final String ACTION_PREFIX = "com.BelbeLor.PandaRadioApp.Radio240218.PlaylistManager.";

   private static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";

   public static final String ACTION_PREFIX_BROADCAST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";

   public static final String ACTION_PREFIX_BROADCAST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";

   public static final String ACTION_PREFIX_BROADCAST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";

   public static final String ACTION_PREFIX_BROADCAST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";

   public static final String ACTION_PREFIX_BROADCAST_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";

   public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

   public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

   public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

   public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

   private static final String EXTRA_PREFIX = "com.BelbeLor.PandaRadioApp.PlaylistManager.extra.";

   public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   
   public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

   public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

   public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

   public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

   public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

   public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

   public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

   public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

   private static final String STORED_STATUS_PREFS_NAME = "com.BelbeLor.PandaRadioApp.Radio240218.PlaylistManager";
   
   private static final String STORED_STATUS_KEY = "STATUS";
   
   /**
    * 1440 minutes × 60 seconds × 1000 ms = 86,400,000 ms, the maximum age used when a load intent
    * carries no EXTRA_MAX_AGE_MILLISECS.
    */
   private static final long MSEC_PER_DAY = 1440 * 60 * 1000;
   
   public Radio240218_PlaylistManager()
   {
      super("Radio240218_PlaylistManager");
   }
   
   /**
    * Sets the maximum age to 0, so a playlist loaded through this intent is accepted however old
    * its stored timestamp is.
    */
   static Intent createLoadIntent(Context ctx, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio240218_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }
   
   /**
    * Returns the playlist only when loading succeeds and it is fresh enough; on cancellation or
    * loader failure it returns null and leaves the status at whatever the caller set, normally
    * LOADING.
    */
   private Playlist loadPlaylist(String filename, long ageMillisecs)
   {
      Playlist playlist = null;
      playlistLoader = new Playlist.PlaylistLoader();
      if (playlistLoader != null)
      {
         try
         {
            // Taken before load so the age is measured from when the request started, not from
            // when reading finished.
            long currentTime = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
            {
               // Example: a maximum of 86,400,000 with a timestamp one hour old gives dt
               // 3,600,000, so the playlist is read and marked FRESH; a timestamp in the future
               // gives a negative dt and STALE.
               long dt = currentTime - playlistLoader.timestamp;
               // A non-positive maximum age accepts a playlist of any age
               if (ageMillisecs <= 0 || (dt >= 0 && dt <= ageMillisecs))
               {
                  playlist = playlistLoader.readPlaylist(this);
                  // FRESH is stored before AudioService is told, so a status query made from that
                  // callback already sees the load as done.
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               }
               else
               {
                  setStatus(PlaylistStatus.STALE);
               }
            }
         }
         catch (FileNotFoundException e)
         {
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
    * Reads the status persisted by setStatus, returning UNKNOWN when nothing is stored; a stored
    * name that matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus getStoredStatus(ContextWrapper ctx)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = ctx.getSharedPreferences(STORED_STATUS_PREFS_NAME, MODE_PRIVATE);
      if (prefs != null)
      {
         if (prefs.contains(STORED_STATUS_KEY))
         {
            status = PlaylistStatus.valueOf(prefs.getString(STORED_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
         }
      }
      return status;
   }
   
   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }
   
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * Writes the playlist to the file and announces success with a PLAYLIST_SAVED broadcast
    * carrying the filename; a null playlist, a null or empty filename, or an IOException ends in
    * ERROR_SAVING and an error broadcast instead.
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
      // Kept in the shared field so a cancel request or onDestroy can reach the loader while the
      // save runs.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader != null)
      {
         try
         {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PREFIX_BROADCAST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            localBroadcaster.sendBroadcast(broadcast);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
         }
      }
   }

   /**
    * commit writes synchronously, so the static status helpers see the new value as soon as this
    * returns.
    */
   private void setStatus(PlaylistStatus newStatus)
   {
      status = newStatus;
      SharedPreferences prefs = getSharedPreferences(STORED_STATUS_PREFS_NAME, MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(STORED_STATUS_KEY, status.name());
            editor.commit();
         }
      }
   }

   /**
    * Sends the current status name with the optional filename and playlist id, so set the failing
    * status before calling this.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent broadcast = new Intent();
      broadcast.setAction(ACTION_PREFIX_BROADCAST_ERROR);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
      {
         broadcast.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null)
      {
         broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      localBroadcaster.sendBroadcast(broadcast);
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   /**
    * These helpers read only the persisted status, so they work from any context, but they report
    * the last value written even when no service is running.
    */
   static boolean isExpanding(ContextWrapper ctx)
   {
      return getStoredStatus(ctx) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper ctx)
   {
      PlaylistStatus status = getStoredStatus(ctx);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper ctx)
   {
      PlaylistStatus status = getStoredStatus(ctx);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Created before any intent is handled; every broadcast in this service is sent through it.
      localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public void onDestroy()
   {
      // A save in progress is left running rather than cancelled; any load still running or
      // pending is marked cancelled, and a running or pending expansion is always cancelled.
      if (status != PlaylistStatus.SAVING)
      {
         if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
         {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
      {
         playlistExpander.cancel();
      }
      super.onDestroy();
   }
   
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            // LOADING is stored first, so it is what a NOT_LOADED broadcast reports if the loader
            // was cancelled or failed without raising an exception.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Falls back to one day when the extra is absent; an intent from createLoadIntent
            // carries 0 instead.
            final long maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MSEC_PER_DAY);
            if (filename == null || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else
            {
               Playlist playlist = loadPlaylist(filename, maxAgeMsecs);
               // Any of the cancel flags turns the result into CANCELLED_LOADING, even if a
               // playlist was read.
               if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else
               {
                  if (playlist == null)
                  {
                     // Reached for NOT_FOUND, STALE, ERROR_LOADING or a loader failure;
                     // EXTRA_STATUS tells receivers which one.
                     Intent broadcast = new Intent();
                     broadcast.setAction(ACTION_PREFIX_BROADCAST_NOT_LOADED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     broadcast.putExtra(EXTRA_STATUS, status.name());
                     broadcast.putExtra(EXTRA_FILENAME, filename);
                     localBroadcaster.sendBroadcast(broadcast);
                  }
                  else
                  {
                     if (playlist != null)
                     {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PREFIX_BROADCAST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so a receiver
                        // calling getCurrentPlaylist gets the new one.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcaster.sendBroadcast(broadcast);
                     }
                  }
               }
            }
         }
         else
         {
            if (ACTION_EXPAND.equals(action))
            {
               setStatus(PlaylistStatus.EXPANDING);
               // Expansion starts from the shared playlist; without one, the request ends in
               // ERROR_EXPANDING.
               Playlist playlist = currentPlaylist;
               if (playlist != null)
               {
                  String playlistId = playlist.id;
                  Playlist expandedPlaylist = null;
                  Resources res = getResources();
                  int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                  int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                  int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                  int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                  String filename = intent.getStringExtra(EXTRA_FILENAME);
                  // Example: with no filename extra, "".equals(null) is false, so saving depends
                  // only on the boolean extra, and savePlaylist then fails with ERROR_SAVING for
                  // the null name.
                  boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                  // A cancel that arrived before this point skips the expansion entirely.
                  if (cancelled)
                  {
                     setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     broadcastError(null, playlist != null ? playlist.id : null);
                  }
                  else
                  {
                     if (playlist != null && res != null)
                     {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistExpander != null)
                        {
                           String[] files = null, titles = null, descriptions = null, tracktypes = null;
                           // All four resource ids must name string arrays, because getStringArray
                           // throws Resources.NotFoundException for an id that names none, and a
                           // missing extra is read as 0.
                           files = res.getStringArray(filesResId);
                           titles = res.getStringArray(titlesResId);
                           descriptions = res.getStringArray(descriptionsResId);
                           tracktypes = res.getStringArray(trackTypesResId);
                           // Metadata is copied from the source playlist so the expanded playlist
                           // keeps its name, creator, description and comment.
                           playlistExpander.name = playlist.name;
                           playlistExpander.creator = playlist.creator;
                           playlistExpander.description = playlist.description;
                           playlistExpander.comment = playlist.comment;
                           expandedPlaylist = playlistExpander.expand(files, titles, descriptions, tracktypes).build();
                        }
                     }
                  }
                  // A cancel during expansion wins over any result the expander produced.
                  if (playlistExpander != null && playlistExpander.isCancelled())
                  {
                     setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     broadcastError(null, playlistId);
                  }
                  else if (expandedPlaylist != null)
                  {
                     setStatus(PlaylistStatus.EXPANDED);
                     // AudioService receives the expanded playlist.
                     // currentPlaylist is replaced just below, before the broadcast is sent.
                     AudioService.onPlaylistExpanded(expandedPlaylist);
                     if (expandedPlaylist != null)
                     {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PREFIX_BROADCAST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcaster.sendBroadcast(broadcast);
                     }
                     // Saving runs after the EXPANDED broadcast, so the stored status then moves
                     // on to SAVING and then SAVED or ERROR_SAVING.
                     if (saveAfterExpanding)
                     {
                        savePlaylist(expandedPlaylist, filename);
                     }
                  }
                  else
                  {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, playlistId);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlist != null ? playlist.id : null);
               }
            }
            else if (ACTION_SAVE.equals(action))
            {
               // Saves whatever playlist is current; if none is set, savePlaylist stores
               // ERROR_SAVING and broadcasts the error.
               setStatus(PlaylistStatus.SAVING);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
               // Cancellation is handled in onStartCommand
            }
         }
      }
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action))
         {
            cancelled = true;
            if (playlistLoader != null)
            {
               playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null)
            {
               playlistExpander.cancel();
            }
            // Stopping the service triggers onDestroy, which also cancels any running or pending
            // expansion.
            stopSelf();
         }
      }
      // Every intent, including a cancel, is still passed on to the queue, where a cancel intent
      // has no further effect in onHandleIntent.
      return super.onStartCommand(intent, flags, startId);
   }
}
