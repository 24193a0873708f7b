package com.BelbeLor.PandaRadioApp;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the item click and context menu
 * listener handed to PlaylistAdapter in refreshList, so taps on rows and buttons all end up in
 * methods of this class.
 */
public class Radio240216 extends
	AndromoActivity implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	/** Identifier for the track info dialog. */
	static final int TRACK_INFO_DIALOG_ID = 2;
	/** Identifier for the get track info dialog. */
	static final int GET_TRACK_INFO_DIALOG_ID = 3;
	/** Request code used when opening the write settings screen. */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	/** Index of the app title style. */
	int styleIndex = -1;
	/**
	 * Request code of a ringtone action that waits on a permission (1 ringtone, 2 notification
	 * sound, 3 alarm sound), or -1 when nothing waits; it is stored before any dialog or system
	 * screen opens so that onActivityResult and onRequestPermissionsResult can finish the action
	 * later.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Track index paired with pendingPermissionRequest; every cancel, refusal and completion path
	 * resets both to -1 together, so a later result cannot act on a stale track.
	 */
	private int pendingPermissionResult = -1;
	/**
	 * Replaced in onStart by the value read from PodcastPreferences; the player type this class
	 * sends to the audio service is the constant 3 wherever it sets one.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Identifier for the SharedPreferences file used by this activity to save
	 * its state.
	 */
	private static final String ACTIVITY_ID = "com.ExampleStudio.PandaRadioApp.AudioActivity";

	/** Identifier for saving list index in activity state. */
	private static final String LIST_INDEX_STATE_ID = "listIndex";

	/** Identifier for saving player state in activity state. */
	private static final String PLAYER_STATE_STATE_ID = "playerState";

	/** Identifier for saving track index in activity state. */
	private static final String TRACK_INDEX_STATE_ID = "currentTrack";
	
	/** Identifier for saving playback mode in activity state. */
	private static final String PLAYBACK_MODE_STATE_ID = "PLAYLIST_MODE";

	/** Identifier for saving repeat mode in activity state. */
	private static final String REPEAT_MODE_STATE_ID = "REPEAT_MODE";
	
	/** Receives broadcasts sent by the audio service. */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		/**
		 * Receives the audio service's local broadcasts; each action updates only the views it
		 * concerns, and all of them are skipped when the service is playing a list that is not
		 * this screen's.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The check is made once per broadcast, before any branch, so every action is filtered
			// the same way.
			String action = intent.getAction();
			boolean authorized = isPlayingThisPlaylist();

			// Without this early return, a state or title change from another screen's play list
			// would move these controls.
			if (!authorized)
			{
				return;
			}
			
			if ("com.BelbeLor.PandaRadioApp.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent
						.getStringExtra("com.BelbeLor.PandaRadioApp.extra.STATE");
				intent.getIntExtra(
						"com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 0);
				
				// The state arrives as an enum constant name; valueOf throws
				// IllegalArgumentException for a name that is not a constant and
				// NullPointerException when the extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateStr);

				switch (state)
				{
					// A track that is being prepared starts from zero: the title is taken from the
					// service, the pause button replaces play, any blinking stops and the seek bar
					// and label show 0:00.
					case Preparing:
						{
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							// Stopping the blinker and forcing the label visible go together, so a
							// label caught in the hidden half of a blink is not left invisible.
							if (blinker != null)
							{
								if (timeCurrentView != null)
								{
									blinker.stop();
									timeCurrentView
											.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
						}
						break;
					// syncPlaybackUi refreshes the time and starts the once-per-second position
					// poll, which keeps running only while the service reports playing.
					case Playing:
						{
							syncPlaybackUi();
							updatePlayPauseButtons(true);
							if (blinker != null)
							{
								if (timeCurrentView != null)
								{
									blinker.stop();
									timeCurrentView
											.setVisibility(View.VISIBLE);
								}
							}
						}
						break;
					// A paused track keeps its position on screen and the blinker makes the time
					// label flash until a later state stops it.
					case Paused:
						{
							updatePlayPauseButtons(false);
							if (blinker != null)
							{
								blinker.start();
							}
						}
						break;
					// onStop clears the seekBar field, so it is looked up again here before being
					// reset to zero.
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							if (timeCurrentView != null)
							{
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						// The title is cleared only when it is not already the "no track" text, so
						// that text stays visible after a stop instead of turning blank.
						if ((statusText) != null
								&& !(statusText)
										.equals(getString(R.string.no_track)))
						{
							// Clear the track title when a track is stopped.
							setTrackTitle("");
						}
					}
						break;
					default:
						break;
				}
				// Every state change rebinds all rows, so whatever the rows show about the current
				// track follows the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.BelbeLor.PandaRadioApp.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position extra defaults to 0 when absent; with a seek bar both the bar and
				// the label move, without one only the label, formatted by TimeFormatter.
				if (seekBar != null)
				{
					int position = intent.getIntExtra(
							"com.BelbeLor.PandaRadioApp.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra(
							"com.BelbeLor.PandaRadioApp.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.BelbeLor.PandaRadioApp.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action))
			{
				// Chooses the text for the title slot from the broadcast and the service's state.
				String nowPlayingText = intent
						.getStringExtra("com.BelbeLor.PandaRadioApp.extra.NOW_PLAYING_TEXT");

				// A null or empty text becomes the "no track" string. Otherwise, when the service
				// reports Stopped and the current title is anything but the "no track" text, the
				// new text is replaced by an empty string; for example a stopped service sending
				// "Song A" while "Song B" is shown leaves the title blank.
				if (((nowPlayingText == null) || (nowPlayingText.length() == 0)))
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if ((audioService != null)
						&& (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						&& (statusText != null)
						&& !(statusText).equals(getString(R.string.no_track)))
				{
					// Clear the track title when a track is stopped.
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.BelbeLor.PandaRadioApp.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do here.
			}
			else if ("com.BelbeLor.PandaRadioApp.broadcast.ERROR".equals(action))
			{
				// Error messages are shown in the title slot; a broadcast without a message leaves
				// the current title in place.
				String errorMessage = intent
						.getStringExtra("com.BelbeLor.PandaRadioApp.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * A class for receivers for broadcasts sent by the Audio Cache service.
	 * 
	 * @see AudioCacheService
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * A class for receivers for broadcasts sent by the Set Ringtone Service.
	 * 
	 * @see SetRingtoneService
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
		
			if ("com.BelbeLor.PandaRadioApp.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.BelbeLor.PandaRadioApp.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * A class for receivers for broadcasts sent by the Play List Manager.
	 * 
	 * @see Radio240216_PlaylistManager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		/**
		 * Receives the play list manager's local broadcasts and swaps the loaded or expanded list
		 * into this screen and into the audio service.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ExampleStudio.PandaRadioApp.Radio240216.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service's
				// list against the list shown until now; a service with no list at all also counts
				// as authorized.
				boolean authorize = (audioService != null)
						&& ((audioService.getPlaylist() == null)
								|| audioService.getPlaylist().isSamePlaylist(playlist));

				// The loaded list keeps the repeat mode of the list shown until now (OFF if none). A
				// repeat mode persisted by setRepeatMode is not applied here.
				Playlist.RepeatMode playbackRepeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Read before the field is replaced, so the shuffle mode of the list shown until
				// now carries over to the loaded one.
				Playlist.ShuffleMode playbackShuffle = getPlaybackMode();

				// The manager hands the list over through a static slot rather than the intent;
				// when the slot is empty the screen keeps its current list.
				Playlist loadedPlayList = Radio240216_PlaylistManager
						.getCurrentPlaylist();

				if (loadedPlayList != null)
				{
					playlist = loadedPlayList;
					playlist.repeatMode = playbackRepeat;
					playlist.shuffleMode = playbackShuffle;
					// Order matters here: the service gets the new list and its current track
					// index first, then the adapter is rebound and scrolled to the saved row, then
					// the list is written back through the manager.
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();

					// Hands the new list to the service only when it was idle or playing this
					// screen's previous list, so a list started from another screen is not
					// replaced.
					if (authorize)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlaybackUi();

					// A list that arrives while the service is paused on it gets the flashing time
					// label, matching what the Paused broadcast would have done.
					if ((audioService != null)
							&& isPlayingThisPlaylist())
					{
						// If the player is paused, blink the current time.
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.ExampleStudio.PandaRadioApp.Radio240216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				// No saved list could be loaded, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.ExampleStudio.PandaRadioApp.Radio240216.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				// Same hand-over as for a loaded list, except that no save is started here,
				// because the expand request already asks the manager to save after expanding.
				boolean authorize = (audioService != null)
						&& ((audioService.getPlaylist() == null)
								|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode playbackRepeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playbackShuffle = getPlaybackMode();

				Playlist loadedPlayList = Radio240216_PlaylistManager
						.getCurrentPlaylist();

				if (loadedPlayList != null)
				{
					playlist = loadedPlayList;
					playlist.repeatMode = playbackRepeat;
					playlist.shuffleMode = playbackShuffle;
					syncServicePlaylist(playlist);
					refreshList();

					if (authorize)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs whether or not a list arrived, so the refresh indicator never stays
				// expanded after an expansion finishes.
				hideRefreshIndicator();
			}
			else if ("com.ExampleStudio.PandaRadioApp.Radio240216.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
			}
			else if ("com.ExampleStudio.PandaRadioApp.Radio240216.PlaylistManager.broadcast.ERROR"
					.equals(action))
			{
				// The status travels as an enum constant name; a missing extra gives a null status
				// and the broadcast is ignored.
				String statusStr = intent
						.getStringExtra("com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.STATUS");
				PlaylistStatus status = (statusStr != null) ? PlaylistStatus
						.valueOf(statusStr) : null;

				if (status != null)
				{
					// Only an expansion failure hides the refresh indicator, since expansions are
					// what show it; load and save failures leave the screen as it is.
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							{
								hideRefreshIndicator();
							}
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/** Brings the state of the cache service in line with the play list. */
	final class CacheSyncTask extends
			AsyncTask<Object, Void, Object>
	{

		/** Reference to enclosing activity. */
		Radio240216 activity;

		/**
		 * Synchronize state of cache service
		 * 
		 * @param   args - args.
		 */
		@Override
		protected final Object doInBackground(Object... args)
		{
			// Reconciles every row's cache state with the files on disk and with what the audio
			// service is playing, and returns Boolean true when any state was changed so
			// onPostExecute knows to redraw the list.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			// Without both a list and a bound cache service nothing is checked and the result
			// stays false.
			if ((currentPlaylist != null)
					&& (activity.audioCacheService != null))
			{
				// Both cache preferences are read once per run and apply to every row of this
				// pass.
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// The service's current track only counts when the service is on this screen's
					// list; otherwise the empty item is used as the current track.
					boolean inPlayList = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack = inPlayList ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					// Checks isCancelled on each row, so a cancel from onStop ends the loop early
					// instead of finishing the whole list.
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem playListItem = activity.playlist.getItem(i);

						if (playListItem != null)
						{
							String fileName = playListItem.uri;
							boolean currentItem = playListItem.isSameAs(currentTrack);

							// Rows that the cache service does not track are left alone.
							if (activity.audioCacheService
									.isTracked(fileName))
							{
								CacheItem item = activity.audioCacheService
										.getCacheItem(fileName);

								// An item marked downloaded whose file is gone, or any downloaded
								// item while caching is disabled, is marked not downloaded; for
								// example turning caching off unmarks every downloaded row on the
								// next run.
								if (item.downloaded)
								{
									boolean fileExists = cacheEnabled
											&& activity.cachedFileExists(item.fileName);

									if (!fileExists)
									{
										activity.audioCacheService.setItemDownloaded(
												fileName, false);
										changed = true;
									}
								}
								else
								{
									// An item whose flag says not downloaded but whose state says
									// DOWNLOADED is made consistent either way: the flag is set
									// when the file exists, otherwise the state drops back to
									// NONE.
									if (item.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean fileExists = cacheEnabled
												&& activity.cachedFileExists(item.fileName);

										if (fileExists)
										{
											activity.audioCacheService.setItemDownloaded(
													fileName, true);
										}
										else
										{
											activity.audioCacheService.setItemStatus(
													fileName,
													CacheItem.CacheState.NONE);
										}

										changed = true;
									}
								}

								CacheItem.CacheState cacheState = item.state;

								// With auto download on, queued items are handed to queueDownload
								// again, but only when they are downloadable and not live streams,
								// which cannot be stored.
								if (autoDownload
										&& (cacheState == CacheItem.CacheState.QUEUED))
								{
									if (playListItem.isDownloadable()
											&& !playListItem.type
													.isLiveStream())
									{
										activity.audioCacheService
												.queueDownload(playListItem.uri);
									}
								}
								else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
										&& (!inPlayList || !currentItem))
								{
									activity.audioCacheService
											.setItemStatus(
													fileName,
													CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state is copied from the service: STREAMING or
							// PLAYING while it plays, PAUSED while paused. changed is set each
							// time, so a run during playback always redraws the list.
							if (inPlayList && currentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(
												fileName,
												CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemStatus(
												fileName,
												CacheItem.CacheState.PLAYING);
									}

									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(
											fileName,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the file-existence checks run; no playing
					// or paused states are written.
					int count = activity.playlist.size();

					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem playListItem = activity.playlist.getItem(i);

						if (playListItem != null)
						{
							String fileName = playListItem.uri;

							if (activity.audioCacheService
									.isTracked(fileName))
							{
								CacheItem item = activity.audioCacheService
										.getCacheItem(fileName);

								if (item.downloaded)
								{
									boolean fileExists = cacheEnabled
											&& activity.cachedFileExists(item.fileName);

									if (!fileExists)
									{
										activity.audioCacheService.setItemDownloaded(
												fileName, false);
										changed = true;
									}
								}
								else
								{
									if (item.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean fileExists = cacheEnabled
												&& activity.cachedFileExists(item.fileName);

										if (fileExists)
										{
											activity.audioCacheService.setItemDownloaded(
													fileName, true);
										}
										else
										{
											activity.audioCacheService.setItemStatus(
													fileName,
													CacheItem.CacheState.NONE);
										}

										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			// The flag is boxed into a Boolean so it fits the task's Object result type.
			return (new Boolean(changed));
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Do this on the UI thread when background work completes.
		 * 
		 * @param   result - The result returned by doInBackground.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			// isCancelled is checked again here because a cancel can land after doInBackground has
			// returned.
			Boolean changed = (Boolean) result;

			// If something has changed, refresh the list.
			//
			if (!isCancelled() && (changed) && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/** The toolbar color as reported by the listener. */
	private int toolbarColor;
	/** The color used for the audio controls. */
	private int themeColor = -536870913;
	/** The toolbar text color. */
	private int toolbarTextColor = -536870913;
	/** Current status text. */
	private String statusText;
	/** The play list shown by this activity. */
	private Playlist playlist;
	/** Whether or not activity configuration was retained. */
	private boolean configRetained;
	/**
	 * A toast that is used to show messages. Since only one can be shown at a
	 * time, no sense creating more than one (in case there are multiple
	 * messages shown in a row). This can be null; check before referencing it.
	 */
	private Toast toast = null;
	/** True if service is bound. */
	private boolean serviceBound = false;
	/** True if a connection is in the process of being established. */
	private boolean serviceStarting = false;
	/** True if ringtone is allowed for this content. */
	private boolean ringtoneAllowed = false;
	/** True if notifications are allowed for this content. */
	private boolean notificationAllowed = false;
	/** True if alarms are allowed for this content. */
	private boolean alarmAllowed = false;
	/** True if sharing is allowed for this content. */
	private boolean shareAllowed = true;
	/** True if the share menu item is shown. */
	private boolean shareMenuVisible = true;
	/** True if the refresh action is needed. */
	private boolean needRefreshAction;
	/** True if progress should be started when the refresh action is ready. */
	private boolean progressRunning;
	/** True if blinker is on. */
	private boolean blinkVisible = false;
	/** Handler for posting to the UI thread. */
	private final Handler mainHandler = new Handler();
	/** The service used to cache audio. */
	private AudioCacheService audioCacheService;
	/** True if cache service is bound. */
	private boolean cacheBound;
	/** Pending cache helper; cleared when the cache service disconnects. */
	private CacheHelper pendingCacheLoader;
	/** Broadcast receiver for audio service broadcasts. */
	private AudioServiceReceiver audioServiceReceiver;
	/** Broadcast receiver for set ringtone service broadcasts. */
	private SetRingtoneReceiver setRingtoneReceiver;
	/** Task that synchronizes the cache state. */
	private CacheSyncTask cacheSyncTask;
	/** Broadcast receiver for play list manager broadcasts. */
	private PlaylistManagerReceiver playlistManagerReceiver;
	/** The broadcast manager we use to receive broadcasts. */
	private LocalBroadcastManager broadcastManager;
	/** Track info view. */
	private View trackInfoView;
	/** Scroll position of the track information. */
	int trackInfoScrollY;
	/** Current track information. */
	String trackInfoTitle;
	/** Current track information. */
	String trackInfoAlbum;
	/** Current track information. */
	String trackInfoArtist;
	/** Current track information. */
	String trackInfoYear;
	/** Current track information. */
	String trackInfoShoutcast;
	/** Current track information. */
	String trackInfoDescription;
	/** Track for which we're getting info. */
	AudioItem pendingTrackItem;
	/** Task for retrieving track info. */
	TrackInfoTask infoTask;
	/** True while the track info dialog is shown. */
	boolean showingTrackInfo;

	/** The last value compared by isNewTrack. */
	volatile String lastBadHtml;

	/** True if play list can be expanded, false if not. */
	private boolean playlistExpandable;

	/** If true, the first track is played once the service is connected. */
	private boolean autoPlayOnStart;

	/** Track to auto-play. */
	private int autoPlayTrack = -1;

	/** Display rotation at creation time. */
	private int rotation = -1;

	/** Connection to the audio service. */
	private ServiceConnection audioConnection = new ServiceConnection()
	{

		@Override
		public final void onServiceConnected(ComponentName name, IBinder serviceBinder)
		{
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef
					.get();
			serviceBound = true;
			syncPlaybackUi();

			if ((audioService != null) && isPlayingThisPlaylist())
			{
				// If the player is paused, blink the current time.
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
					{
						blinker.start();
					}
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist currentPlayList = audioService.getPlaylist();

				if ((currentPlayList == null)
						|| (currentPlayList.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(currentPlayList))
				{
					playlist = currentPlayList;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();

					if (adapter != null)
					{
						adapter.setPlaylist(currentPlayList);
					}
				}

				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/** Connection to the audio cache service. */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder serviceBinder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef
					.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio240216_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingCacheLoader = null;
		}
	};

	/** Update blink state. */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{

		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView
						.setVisibility(blinkVisible ? View.VISIBLE
								: View.INVISIBLE);
				// blinkVisible holds the visibility for the next tick, so consecutive ticks
				// alternate between shown and hidden.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/** For updating progress display. */
	private Runnable progressUpdater = new Runnable()
	{

		@Override
		public final void run()
		{
			// Polls the service's position and reposts itself one second later only while the
			// service is playing, so the loop ends by itself on pause or stop.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					// A position of -1 means the service has none; the label then reads 0:00 and
					// the seek bar receives -1, which ProgressBar clamps to its minimum.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// Reposted on the seek bar when there is one, otherwise on the time label,
						// so the poll is tied to a view that is on screen.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/** A reference to the image button for playing. */
	private ImageButton playButton;

	/** A reference to the image button for pausing. */
	private ImageButton pauseButton;

	/** A reference to the image button for stopping. */
	private ImageButton stopButton;

	/** A reference to the view that shows the current track title. */
	private TextView trackTitleView;

	/** A reference to the view that shows the current time. */
	private TextView timeCurrentView;

	/** A reference to the seek bar. */
	private SeekBar seekBar;

	/** The layout manager for our recycler view. */
	protected LinearLayoutManager layoutManager;

	/** The recyclerView holding the data. */
	protected RecyclerView recyclerView;

	/** The refresh menu item. */
	private MenuItem refreshMenuItem;

	/** The audio player associated with this activity. Owned by service. */
	private AudioService audioService;

	/**
	 * Returns the descriptive string of the specified ringtone type constant.
	 * 
	 * @param   aType - The ringtone type.
	 * @return  The descriptive string.
	 */
	private String getRingtoneTypeName(int aType)
	{
		// Maps one of the three RingtoneManager types to its display name; any other value throws
		// IllegalArgumentException, and the callers here only pass TYPE_RINGTONE,
		// TYPE_NOTIFICATION or TYPE_ALARM.
		int nameIndex;

		switch (aType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				{
					nameIndex = R.string.ringtone;
				}
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				{
					nameIndex = R.string.notification_sound;
				}
				break;
			case RingtoneManager.TYPE_ALARM:
				{
					nameIndex = R.string.alarm_sound;
				}
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + aType);
		}

		return (getString(nameIndex));
	}

	/**
	 * Returns a localized message containing the name of the specified item.
	 * 
	 * @param   item - The item to get the text for.
	 * @return  The message.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// Builds the item part of a share text and wraps it in the listening_to format, so the
		// result is a full sentence even when the item part is empty.
		String itemText = "";

		if (item != null)
		{
			String title = item.title;

			// With a title, the title is followed by the non-empty fields among artist, album and
			// year in brackets; for example title "Song", artist "A", no album and year "2001"
			// gives "Song (A, 2001)", and a title alone gives just "Song".
			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				if (hasArtist || hasAlbum || hasYear)
				{
					itemText = title + " (";
					if (hasArtist)
					{
						itemText += artist;
						if (hasAlbum)
						{
							itemText += ", "
									+ album;
						}
						if (hasYear)
						{
							itemText += ", "
									+ year;
						}
					}
					else if (hasAlbum)
					{
						itemText += album;
						if (hasYear)
						{

							itemText += ", "
									+ year;
						}
					}
					else if (hasYear)
					{
						itemText += year;
					}

					itemText += ")";
				}
				else
				{
					itemText = title;
				}
				// A shareable item gets its URI appended after a space, so "Song (A)" becomes
				// "Song (A) " followed by the URI.
				if (item.isShareable())
				{
					if (itemText.length() > 0)
					{
						itemText += " ";
					}
					itemText += item.uri;
				}
			}
			else
			{
				// Without a title the URI alone is used, whether or not the item is shareable; a
				// null item, or one with neither title nor URI, leaves the item part empty.
				String dUri = item.uri;

				if ((dUri != null) && (dUri.length() > 0))
				{
					itemText = item.uri;
				}
			}
		}

		return (getString(R.string.listening_to, new Object[]
		{
			itemText
		}));
	}

	/**
	 * Requests permission to set a ringtone.
	 * 
	 * @param   requestCode - The request code (1 ringtone, 2 notification, 3 alarm).
	 * @param   trackIndex - The track index to save.
	 */
	private void requestRingtone(final int requestCode, final int trackIndex)
	{
        // Stored first so every later path, whether the rationale dialog, the system prompt or the
        // write settings screen, can find the request when its answer arrives.
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionResult = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the platform says a rationale should be shown, this screen's own dialog
			// explains the request first; OK then asks the system with the stored code and Cancel
			// or dismissing drops the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(
							getString(R.string.file_save_permission_request),
							new DialogInterface.OnClickListener()
							{
								@Override
								public final void onClick(DialogInterface dialog,
										int which)
								{
									switch (which)
									{
										case DialogInterface.BUTTON_NEGATIVE:
											{
                                                Radio240216.this.pendingPermissionRequest = -1;
												Radio240216.this.pendingPermissionResult = -1;
											}
											break;
										case DialogInterface.BUTTON_POSITIVE:
											{
												ActivityCompat.requestPermissions(Radio240216.this,
														new String[]
														{
															Manifest.permission.WRITE_EXTERNAL_STORAGE
														},
														Radio240216.this.pendingPermissionRequest);
											}
											break;
										default:
											{
                                                Radio240216.this.pendingPermissionRequest = -1;
												Radio240216.this.pendingPermissionResult = -1;
											}
											break;
									}
								}
							},
							new DialogInterface.OnCancelListener()
							{
								@Override
								public final void onCancel(DialogInterface dialog)
								{
                                    Radio240216.this.pendingPermissionRequest = -1;
									Radio240216.this.pendingPermissionResult = -1;
								}
							});
			}
			else
			{
				// Request the permission and handle the response
				// in onRequestPermissionsResult().
				ActivityCompat.requestPermissions(this,
						new String[]
						{
							Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						requestCode);
			}
		}
		else
		{
			// Permission is granted
			switch (requestCode)
			{
				case 1:
					{
						setRingtone(trackIndex,
								RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:
					{
						setRingtone(trackIndex,
								RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					{
						setRingtone(trackIndex,
								RingtoneManager.TYPE_ALARM);
					}
					break;
				default:
					break;
			}
            this.pendingPermissionRequest = -1;
			this.pendingPermissionResult = -1;
		}
	}

	/**
	 * Tells whether this app may write system settings.
	 * 
	 * @return True if it may, false if not.
	 */
	private boolean canWriteSettings()
	{
		// Settings.System.canWrite exists from API 23; on older versions the write settings
		// permission is granted at install time, so true is returned.
		if (Build.VERSION.SDK_INT >= 23)
		{
			return (Settings.System.canWrite(this));
		}
		return (true);
	}

	/**
	 * Asks the user to allow this app to write the Settings.System values.
	 * 
	 * @param   requestCode - The request code (1 ringtone, 2 notification, 3 alarm).
	 * @param   trackIndex - The track index to save.
	 */
	private void requestWriteSettingsPermission(final int requestCode,
			final int trackIndex)
	{
        // Stores the request before asking; OK opens the system screen for allowing write
        // settings, and its result comes back through onActivityResult with
        // WRITE_SETTINGS_REQUEST_CODE, where the stored request is replayed.
        this.pendingPermissionRequest = requestCode;
		this.pendingPermissionResult = trackIndex;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								{
                                    Radio240216.this.pendingPermissionRequest = -1;
									Radio240216.this.pendingPermissionResult = -1;
								}
								break;
							case DialogInterface.BUTTON_POSITIVE:
								{
									// Display the settings screen for allowing settings.
                                    Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    settingsIntent.setData(Uri.parse("package:com.ExampleStudio.PandaRadioApp"));
                                    Radio240216.this.startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST_CODE);
								}
								break;
							default:
								{
                                    Radio240216.this.pendingPermissionRequest = -1;
									Radio240216.this.pendingPermissionResult = -1;
								}
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
                        Radio240216.this.pendingPermissionRequest = -1;
						Radio240216.this.pendingPermissionResult = -1;
					}
				});
	}

	/**
	 * Sets the ringtone of the specified type to the specified track.
	 * 
	 * @param   trackIndex - The track index to save.
	 * @param   type - The type of ringtone.
	 */
	private void setRingtone(int trackIndex, int type)
	{
		// Checks in order that external storage is mounted, that a list exists, that the index is
		// valid, that the item is not a live stream and, for a phone ringtone, that the device has
		// a phone radio; the first failed check shows a long toast and nothing is set.
		String sdState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(sdState))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist
						.getItem(trackIndex) : null;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(Radio240216.this,
								getString(R.string.unable_to_set_live_stream, new Object[]
								{
									getRingtoneTypeName(type)
								}),
								Toast.LENGTH_LONG).show();
					}
                    else if (!hasCellular() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(Radio240216.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
					else
					{
                        // The actual work is done by SetRingtoneService, which receives the item,
                        // the list's folder and the ringtone type; its answer arrives as a local
                        // broadcast for SetRingtoneReceiver.
                        Intent intent = new Intent(Radio240216.this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.BelbeLor.PandaRadioApp.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra(
								"com.BelbeLor.PandaRadioApp.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.BelbeLor.PandaRadioApp.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(Radio240216.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Radio240216.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(
					Radio240216.this,
					getString(R.string.unable_to_set_no_external_storage, new Object[]
					{
						getRingtoneTypeName(type)
					}),
					Toast.LENGTH_LONG).show();
		}
	}

	/** Load a play list. */
	private void loadPlaylist(long maxAgeMillis)
	{
		// Asks the play list manager to load the saved list file; maxAgeMillis is passed through
		// to the manager, which answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate
		// passes one day, or 0 when the track info dialog was showing or being fetched.
		Intent intent = new Intent("com.ExampleStudio.PandaRadioApp.Radio240216.PlaylistManager.action.LOAD",
				null, Radio240216.this, Radio240216_PlaylistManager.class);

		intent.putExtra(
				"com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.FILENAME",
				"Radio240216_playlist.json");
		intent.putExtra(
				"com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Saves the play list.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.ExampleStudio.PandaRadioApp.Radio240216.PlaylistManager.action.SAVE",
				null, Radio240216.this, Radio240216_PlaylistManager.class);

		intent.putExtra(
				"com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.FILENAME",
				"Radio240216_playlist.json");
		// The list travels through the manager's static slot, not through the intent, so the slot
		// must be filled before the service is started.
		Radio240216_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Saves the current list index.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is saved, or row 0 when none is fully visible (-1), and
			// refreshList scrolls back to it.
			int listIndex = layoutManager
					.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1)
			{
				listIndex = 0;
			}
			// Uses the activity's own preferences, a different file from getPrefs, so the list
			// position and the shuffle and repeat modes are stored apart.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt(
							LIST_INDEX_STATE_ID,
							listIndex);
					// The playback state name and current track index are written only when there
					// is a list; commit writes them synchronously.
					if (playlist != null)
					{
						editor.putString(
								PLAYER_STATE_STATE_ID,
								playlist.playbackState.name());
						editor.putInt(
								TRACK_INDEX_STATE_ID,
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/** Expand a play list. */
	private void expandPlaylist()
	{
		// Asks the play list manager to rebuild the list from the resource arrays and then save
		// it; the answer comes back as PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.ExampleStudio.PandaRadioApp.Radio240216.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio240216_PlaylistManager.class);

		// The static slot receives an expander-built list with the folder, the current shuffle
		// mode, repeat OFF and the class name as id, and the manager fills it from the four
		// resource arrays named in the extras.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.folder = "Radio240216/radio_playlist_838852_605259_240216";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaybackMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio240216_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
				"com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio240216_track_files);
		intent.putExtra(
				"com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio240216_track_titles);
		intent.putExtra(
				"com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio240216_track_descriptions);
		intent.putExtra(
				"com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio240216_track_types);
		intent.putExtra(
				"com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.FILENAME",
				"Radio240216_playlist.json");
		intent.putExtra(
				"com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		// The indicator stays expanded until hideRefreshIndicator runs on the EXPANDED broadcast,
		// an ERROR_EXPANDING broadcast or onStop.
		showRefreshIndicator();
	}

	/**
	 * Hands the specified play list to the audio service. If the service is
	 * playing a track of an equivalent play list, that track is selected in
	 * the new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a bound service or a new list; a service with no list simply
		// receives the new one.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist currentPlayList = audioService.getPlaylist();

			if (currentPlayList != null)
			{
				Playlist.ensureLoaded();
				// playlist is compared here, and callers set that field to newPlaylist before
				// calling, so an equal list skips the index copy and only takes over the playback
				// state.
				if (!currentPlayList.isEqualTo(playlist))
				{
					// The service is playing a different list, so this returns without handing the
					// new list over.
					if (!currentPlayList.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// Keeps the service list's current index when its item is the service's
					// current item; otherwise the current item is looked up in the new list, first
					// as an item, then by URI, and -1 remains when the service has no current
					// item.
					int currentIndex = currentPlayList.getCurrentIndex();

					if ((currentIndex == -1)
							|| !AudioItem.isSame(
									currentPlayList.getItem(currentIndex),
									audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();

						if (currentTrack != null)
						{
							currentIndex = newPlaylist.indexOf(currentTrack);
							if (currentIndex == -1)
							{
								// Not found as an item, so look it up by its URI.
								currentIndex = newPlaylist.indexOf(currentTrack.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// For example a service on index 4 of an equivalent list whose item matches
					// its current track gives the new list index 4, provided the new list is long
					// enough; an invalid index leaves the new list's own index.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes the service's playback state so rows and saved state show
				// what is actually playing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/** Returns true if the specified file exists in the audio cache. */
	private boolean cachedFileExists(String fileName)
	{
		// Returns false without a bound cache service or for a null or empty name; otherwise it
		// checks the file at the path the cache service builds for that name.
		return ((audioCacheService != null) && (fileName != null)
				&& (fileName.length() > 0)
				&& new File(audioCacheService.getFilePath(fileName)).exists());
	}

	/** Returns the class names of the parent activities. */
	@Override
	public String[] getParentClassNamesArray()
	{
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	/** Updates the play/pause buttons. */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button is shown only while the service plays this screen's list; playback of
		// another list shows the play button here.
		boolean ourTrackPlaying = (isPlaying && isPlayingThisPlaylist());

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (ourTrackPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (ourTrackPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/** Returns a SharedPreferences object for our preferences. */
	private SharedPreferences getPrefs()
	{
		return (getSharedPreferences(ACTIVITY_ID, MODE_PRIVATE));
	}

	/** Returns the shuffle mode to use. */
	private Playlist.ShuffleMode getPlaybackMode()
	{
		// Precedence is the shown list's shuffle mode, then the service's, then SEQUENTIAL when
		// there is neither a list nor a service.
		Playlist.ShuffleMode playbackMode = null;

		if (playbackMode == null)
		{
			if (playlist != null)
			{
				playbackMode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					playbackMode = audioService.getShuffleMode();
				}
				else
				{
					playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return (playbackMode);
	}

	/** Refresh the list. */
	private void refreshList()
	{
		// The first call creates the adapter with this activity as click and context menu
		// listener; later calls only hand the adapter the current list.
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView
					.setAdapter(new PlaylistAdapter(this, this,
							this, playlist,
							R.layout.audio_list_row_radio240216));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls to the row saved by savePlaylistState, or to row 0 when none was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			int listIndex = prefs.getInt(LIST_INDEX_STATE_ID, 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Here we actually decide whether or not to
		// tell the service to start playing.
		//
		if ((playlist != null) && (audioService != null))
		{
			// A launch that named a track starts it only when the service is stopped, or paused on
			// a different list, so playback the user already has running is not interrupted;
			// autoPlayTrack is cleared either way so it runs at most once.
			if (autoPlayTrack >= 0)
			{
				Playlist currentPlayList = audioService.getPlaylist();
				boolean samePlayList = playlist.isSamePlaylist(currentPlayList);

				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlayList))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (autoPlayOnStart)
				{
					Playlist currentPlayList = audioService.getPlaylist();
					boolean samePlayList = playlist
							.isSamePlaylist(currentPlayList);

					if (audioService.isStopped()
							|| (audioService.isPaused() && !samePlayList))
					{
						playTrack(0);
					}
				}
			}
			// Cleared only when both a list and a service exist, so without a service the request
			// waits for onServiceConnected, which handles it too.
			autoPlayOnStart = false;
		}
	}

	/**
	 * Sets the shuffle playback mode to the specified value and persists it to
	 * storage.
	 * 
	 * @param   mode - The new shuffle mode.
	 * @param   message - If present, the message to show in a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// The mode is set on the shown list and on the service's list, which may be the same
		// object after onServiceConnected adopted it.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist currentPlayList = (audioService != null) ? audioService
				.getPlaylist() : null;

		if (currentPlayList != null)
		{
			currentPlayList.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(PLAYBACK_MODE_STATE_ID,
						mode.name());
				editor.commit();
			}
		}

		// A null or empty message shows no toast, which the options menu uses to change the mode
		// silently.
		if (message != null)
		{
			if (message.length() > 0)
			{
				showToast(message);
			}
		}
	}

	/**
	 * Sets the repeat mode to the specified value and persists it to storage.
	 * 
	 * @param   mode - The new repeat mode.
	 * @param   message - If present, the message to show in a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The service gets the mode through its setter, the shown list through its field, and the
		// name is written to the getPrefs file.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(
						REPEAT_MODE_STATE_ID,
						mode.name());
				editor.commit();
			}
		}

		if (message != null)
		{
			if (message.length() > 0)
			{
				showToast(message);
			}
		}
	}

	/**
	 * Sets the title of the currently playing item and updates the track title
	 * view, if there is one.
	 * 
	 * @param   title - The title.
	 */
	private void setTrackTitle(String title)
	{
		// statusText is updated even when no title view exists, so instance state and the
		// stopped-title checks see the latest title.
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Sets the time text to the specified value.
	 * 
	 * @param   timeText - The time text.
	 */
	private void setTimeText(String timeText)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Returns true if the specified value differs from lastBadHtml.
	 * 
	 * @param   title - The value to check.
	 * @return  True if the value is not null and differs from lastBadHtml.
	 */
	private boolean isNewTrack(String title)
	{
		// True only for a non-null value that differs from lastBadHtml; while lastBadHtml is null
		// any non-null URI counts as new, so a live stream's metadata is fetched.
		return ((title != null) && !title.equals(lastBadHtml));
	}

	/**
	 * Shows track information.
	 * 
	 * @param   item - The item to display information about.
	 * @param   stats - The stream statistics.
	 */
	void showTrackInfo(final AudioItem item,
			final StreamStats stats)
	{
		// Cleared before posting, so the progress dialog's cancel listener, which only acts when
		// infoTask is set, no longer cancels anything.
		infoTask = null;
		pendingTrackItem = null;
		if (mainHandler != null)
		{
			// Posted to the handler created with the activity, so the dialog calls run on that
			// thread whichever thread the metadata callback arrives on.
			mainHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(GET_TRACK_INFO_DIALOG_ID);
					trackInfoTitle = item.title;
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";

					String shoutcast;

					// Stream stats are compared by reference against StreamStats.empty(); only
					// other stats add song and listener details.
					if ((stats != null)
							&& (stats != StreamStats.empty()))
					{
						String newLine = System.getProperty("line.separator");
						StringBuilder titleSb = new StringBuilder();

						titleSb.append(item.title);
						// A song title is appended after a blank line; for example station "Radio
						// X" playing "Y" gives "Radio X", two line separators, then "Y".
						if (stats.getSongTitle().length() > 0)
						{
							titleSb.append(newLine).append(newLine);
							titleSb.append(stats.getSongTitle());
						}
						trackInfoTitle = titleSb.toString();

						StringBuilder scSb = new StringBuilder();

						// A status other than 0 reads as online; each listener, peak, maximum and
						// bitrate line ends with the platform line separator except the last.
						scSb.append(getString((stats.status != 0)
								? R.string.metadata_status_online
								: R.string.metadata_status_offline))
								.append(newLine);
						scSb.append(getString(
								R.string.metadata_current_listeners,
								new Object[]
								{
										Integer.valueOf(stats.currentListeners),
										Integer.valueOf(stats.uniqueListeners)
								}))
								.append(newLine);
						scSb.append(getString(
								R.string.metadata_peak_listeners,
								new Object[]
								{
									Integer.valueOf(stats.peakListeners)
								}))
								.append(newLine);
						scSb.append(getString(
								R.string.metadata_max_listeners,
								new Object[]
								{
									Integer.valueOf(stats.maxListeners)
								}))
								.append(newLine);
						scSb.append(getString(
								R.string.metadata_bitrate,
								new Object[]
								{
									Integer.valueOf(stats.bitrate)
								}));

						shoutcast = scSb.toString();
					}
					else
					{
						shoutcast = "";
					}

					trackInfoShoutcast = shoutcast;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showingTrackInfo is set before showDialog so onPrepareDialog fills the view
					// with the fields written just above.
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewTrack(item.uri);
				}
			});
		}
	}

	/** Track info has arrived: no task is running for it any more. */
	static void resetTrackInfoState(Radio240216 screen)
	{
		// Static so a listener object outside this class can reach the field on the screen it
		// holds.
		screen.infoTask = null;
	}

	/** The info dialog shows the new fields from their top. */
	static void refreshTrackInfoViews(Radio240216 screen)
	{
		// Resetting to 0 makes onPrepareDialog scroll the description back to its top.
		screen.trackInfoScrollY = 0;
	}

	/** The info panel has its item, so no item waits for info any more. */
	static void updateTrackInfoPanel(Radio240216 screen)
	{
		// With no pending item, onSaveInstanceState stores none, so a recreated screen does not
		// restart the fetch.
		screen.pendingTrackItem = null;
	}

	/**
	 * Shows an alert dialog.
	 * 
	 * @param   message - The message to show.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		(new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/** Shows a toast with the specified message. */
	private void showToast(String message)
	{
		// A single toast is reused, so a quick series of messages replaces the text on screen
		// instead of queueing several toasts.
		if (message != null)
		{
			if (message.length() > 0)
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Applies the selected toolbar colors.
	 * 
	 * @param   textColor - The text color to use, or -1 for the theme's color.
	 */
	private void applyToolbarColors(int textColor)
	{
		// -1 means take the primary color of the theme behind the toolbar_theme attribute; if that
		// attribute does not resolve, themeColor keeps its previous value.
		if (textColor == -1)
		{
			int themeResId = ThemeUtils.resolveAttribute(this,
					R.attr.toolbar_theme);

			if (themeResId != 0)
			{
				int actualColor = ThemeUtils
						.getPrimaryColor(ThemeUtils.getThemeStyle(this,
								themeResId));

				themeColor = actualColor;
			}
		}
		else
		{
			themeColor = textColor;
		}

		toolbarTextColor = themeColor;

		int dispTextColorResId = ThemeUtils.resolveAttribute(
				this,
				R.attr.toolbar_theme);

		// The text color comes from the same theme's secondary color, with themeColor passed along
		// to getSecondaryColor.
		if (dispTextColorResId != 0)
		{
			toolbarTextColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemeStyle(this, dispTextColorResId),
					themeColor);
		}

		// The chosen color tints the play, pause and stop icons and colors the title and time
		// text, each skipped when its view is missing.
		ImageView playView = findViewById(R.id.play);

		if (playView != null)
		{
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);

		if (pauseView != null)
		{
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = findViewById(R.id.track_title);

		if (titleView != null)
		{
			titleView.setTextColor(themeColor);
		}
		TextView timeView = findViewById(R.id.time_current);

		if (timeView != null)
		{
			timeView.setTextColor(themeColor);
		}
		ImageView stopView = findViewById(R.id.stop);

		if (stopView != null)
		{
			stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Returns true if the device has a phone radio (or if that can't be
	 * determined), false if it has none.
	 */
	private boolean hasCellular()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// An unavailable TelephonyManager counts as having a phone radio, so only a device that
		// reports PHONE_TYPE_NONE loses the ringtone option.
		return (tm == null) || (tm.getPhoneType() !=
                                TelephonyManager.PHONE_TYPE_NONE);
	}

	/** Starts up the refresh indicator on the menu item. */
	private void showRefreshIndicator()
	{
		// Before the options menu exists there is no item to expand, so progressRunning records
		// the request and onCreateOptionsMenu shows the indicator once the item is there.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            progressRunning = false;
        }
		else
		{
            progressRunning = true;
        }
	}

	/** Hides the refresh indicator from the menu item. */
	private void hideRefreshIndicator()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// Cleared in every case so a later onCreateOptionsMenu does not show the indicator again.
		progressRunning = false;

    }

	/** Check if the service is using this activity's play list. */
	private boolean isPlayingThisPlaylist()
	{
		// False without a service or a list; otherwise isSamePlaylist decides whether the
		// service's list is this screen's list.
		return ((audioService != null) && (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/** Starts playing the specified track of the current play list. */
	private void playTrack(int trackIndex)
	{
		// The index is set on the list before it is handed over, so the service receives the list
		// already pointing at the chosen track.
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		// The item comes from the adapter, so a track can only be started after refreshList has
		// created one; without an item or a service nothing is started and no bind happens.
		AudioItem item = (adapter != null) ? (AudioItem) adapter
				.getItem(trackIndex) : null;

		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					Radio240216.this,
					audioService.getClass());

			intent.putExtra("com.BelbeLor.PandaRadioApp.extra.TRACK_INDEX",
					trackIndex);
			startService(intent);
			// Clearing the cached view makes syncPlaybackUi fetch the now playing text again,
			// since it only sets the title when this field is null.
			trackTitleView = null;
			// audioService can outlive a binding because onServiceDisconnected and onStop keep it;
			// in that case the play intent also rebinds, and onServiceConnected then syncs the UI.
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(intent, audioConnection,
						BIND_AUTO_CREATE);
			}
			else
			{
				syncPlaybackUi();
			}
		}
	}

	/**
	 * Ensures that UI elements reflect the correct play/pause state based on
	 * the current track.
	 */
	private void syncPlaybackUi()
	{
		// Does nothing unless the service is playing this screen's list.
		if ((audioService != null) && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				// -1 from the service means no position and shows 0:00; while playing, the
				// position poll is started on the time label.
				int currentPosition = audioService.getPosition();
				String curText = (currentPosition != -1) ? TimeFormatter
						.format(currentPosition)
						: "0:00";

				setTimeText(curText);
				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}
			// Button state always follows the service, even when there is no current track.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Sets up the controls, the list and the play list.
	 * 
	 * @param   savedInstanceState - Saved state, or null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The broadcast manager is taken first because onStart registers every receiver through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio240216_activity_title);

		{
			// Inflates the radio control layout into the stub; with NO_ID as inflated id the
			// inflated view keeps the id from its own layout.
			ViewStub stub = findViewById(R.id.music_controls);

			if (stub != null)
			{
				stub.setLayoutResource(R.layout.radio_controls);
				stub.setInflatedId(View.NO_ID);

				View controlsView = stub.inflate();

				if (controlsView == null)
				{
					stub.setVisibility(View.GONE);
				}
			}
		}

		// The buttons are looked up once and this activity listens to all three; a button missing
		// from the layout is skipped.
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = findViewById(R.id.stop);
		}

		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// The recycler view must exist in the layout: later code uses it without null checks.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (styleIndex == -1)
		{
			styleIndex = AppTitles.getDefaultIndex(this);
		}

		boolean gettingInfo = false;

		// Restores the track info dialog state; gettingInfo is true when the dialog was open or a
		// fetch was still pending when the screen was destroyed.
		if (savedInstanceState != null)
		{
			gettingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");

			boolean running = (pendingTrackItem != null);

			if (!gettingInfo)
			{
				gettingInfo = running;
			}
			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			// The title is re-shown at once so a rotation does not blank it before the service's
			// next broadcast.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressRunning = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent launchIntent = (getIntent());

		// The auto-play extra is read only on a fresh launch, so recreating the screen, for
		// instance on rotation, does not start the track again.
		if (launchIntent != null && savedInstanceState == null)
		{
			autoPlayTrack = launchIntent.getIntExtra(
					"AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnStart = false;

		// When the manager is idle, an expandable list is loaded from its saved file and the
		// manager's broadcast delivers it later, while a plain list is built from the resource
		// arrays here and shown at once.
		if (!Radio240216_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio240216_track_types,
					R.array.Radio240216_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// One day when no track info was showing or being fetched, otherwise 0.
				long maxAgeMillis = (!showingTrackInfo && !gettingInfo) ? DateUtils.DAY_IN_MILLIS
						: 0;

				loadPlaylist(maxAgeMillis);
			}
			else
			{
				Playlist.PlaylistExpander expander = (new Playlist.PlaylistExpander(
						this));

				expander.folder = "Radio240216/radio_playlist_838852_605259_240216";

				Playlist.PlaylistExpander loaded = expander.withResources(this,
						R.array.Radio240216_track_files,
						R.array.Radio240216_track_titles,
						R.array.Radio240216_track_descriptions,
						R.array.Radio240216_track_types);

				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getPlaybackMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();

				refreshList();
			}
		}
		else
		{
			// The manager is busy, so its broadcast will deliver the list; a fresh launch still
			// works out whether a refresh action is needed, and a running expansion keeps the
			// indicator up.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio240216_track_types,
						R.array.Radio240216_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio240216_PlaylistManager.isExpanding(this))
			{
				showRefreshIndicator();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) (getSystemService(WINDOW_SERVICE)))
				.getDefaultDisplay();

		if (display != null)
		{
			rotation = display.getRotation();
		}

		// Colors come from the theme until onToolbarSwatchReady reports the toolbar's own colors.
		applyToolbarColors(-1);
	}

	/** Creates the track info dialogs. */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs are created once per id until removeDialog; onPrepareDialog fills them
		// each time they are shown.
		switch (id)
		{
			case TRACK_INFO_DIALOG_ID:
				{
					// The inflated view is kept so onPrepareDialog can fill it and
					// onSaveInstanceState can read its scroll position.
					trackInfoView = LayoutInflater.from(this).inflate(
							R.layout.audio_track_info, null);
					return (new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								@Override
								public final void onClick(DialogInterface dialog,
										int which)
								{
									// Both closing paths clear showingTrackInfo, so a saved state
									// does not reopen the dialog.
									showingTrackInfo = false;
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public final void onCancel(DialogInterface dialog)
								{
									showingTrackInfo = false;
								}
							})
							.create());
				}
			case GET_TRACK_INFO_DIALOG_ID:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);

					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							// Cancelling the progress dialog stops a running task and drops the
							// pending item; removeDialog makes the next showDialog create a fresh
							// dialog.
							if (infoTask != null)
							{
								infoTask.cancel(true);
								infoTask = null;
								pendingTrackItem = null;
								removeDialog(GET_TRACK_INFO_DIALOG_ID);
							}
						}
					});
					return (progressDialog);
				}
			default:
				return (super.onCreateDialog(id));
		}
	}

	/** Handles context menu selections. */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The menu item id carries the track index and the group id selects the action, matching
		// how onCreateContextMenu adds its entries.
		int menuItemIndex = item.getItemId();

		if (menuItemIndex == -1)
		{
			return (super.onContextItemSelected(item));
		}

		switch (item.getGroupId())
		{
			// Groups 1 to 3 differ only in the allowed flag and the request code; write settings
			// access is checked first, then the storage permission inside requestRingtone.
			case 1: // Ringtone
				{
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							requestRingtone(1, menuItemIndex);
						}
						else
						{
							requestWriteSettingsPermission(1, menuItemIndex);
						}
					}
				}
				break;
			case 2: // Notification sound
				{
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							requestRingtone(2, menuItemIndex);
						}
						else
						{
							requestWriteSettingsPermission(2, menuItemIndex);
						}
					}
				}
				break;
			case 3: // Alarm sound
				{
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							requestRingtone(3, menuItemIndex);
						}
						else
						{
							requestWriteSettingsPermission(3, menuItemIndex);
						}
					}
				}
				break;
			// Shares the item's text as plain text; a missing list or item shows a toast instead
			// of opening the chooser.
			case 4: // Share
				{
					if (shareAllowed)
					{
						Intent shareIntent = null;

						if (playlist != null)
						{
							AudioItem shareItem = playlist
									.getItem(menuItemIndex);

							if (shareItem != null)
							{
								String nowPlayingText = buildNowPlayingText(shareItem);

								if (nowPlayingText.length() == 0)
								{
									nowPlayingText = getString(
											R.string.listening_to,
											new Object[]
											{
												AppTitles
														.getTitle(
																Radio240216.this,
																styleIndex)
											});
								}

								shareIntent = new Intent(
										Intent.ACTION_SEND);
								shareIntent
										.setType("text/plain");
								shareIntent
										.putExtra(
												Intent.EXTRA_TEXT,
												nowPlayingText);
							}
							else
							{
								Toast.makeText(
										Radio240216.this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(
									Radio240216.this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
				}
				break;
			// The item is stored before showDialog, because onPrepareDialog reads pendingTrackItem
			// to decide what to fetch.
			case 6: // Track info
				{
					if (playlist != null)
					{
						AudioItem trackInfoItem = playlist
								.getItem(menuItemIndex);

						if (trackInfoItem != null)
						{
							trackInfoItem.type.isLiveStream();
							pendingTrackItem = trackInfoItem;
							showDialog(GET_TRACK_INFO_DIALOG_ID);
						}
					}
				}
				break;
			// Downloads a stored track and then starts it through a pending PLAY intent; live
			// streams and items that are not downloadable are skipped.
			case 11: // Download, then play
				{
					if (playlist != null)
					{
						AudioItem downloadItem = playlist
								.getItem(menuItemIndex);

						if ((downloadItem != null)
								&& downloadItem.isDownloadable()
								&& !downloadItem.type
										.isLiveStream())
						{
							// A fresh request code per PendingIntent keeps it from matching, and
							// so replacing, earlier pending intents with the same target.
							int alarmRequestCode = RequestCodes
									.next();
							Playlist mPlaylist = playlist;
							String itemTitle = downloadItem.title;
							Intent mIntent = new Intent(
									"com.BelbeLor.PandaRadioApp.audio.action.PLAY",
									null,
									Radio240216.this,
									AudioService.class);

							mIntent.putExtra(
									"com.BelbeLor.PandaRadioApp.extra.TRACK_INDEX",
									menuItemIndex);
							mIntent.putExtra(
									"com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE",
									3);
							if (mPlaylist != null)
							{
								mIntent.putExtra(
										"com.BelbeLor.PandaRadioApp.extra.PLAYLIST_ID",
										mPlaylist.id);
							}
							mIntent.putExtra(
									"com.BelbeLor.PandaRadioApp.extra.PLAYLIST_MANAGER_PREFIX",
									Radio240216_PlaylistManager
											.getActionPrefix());

							if ((itemTitle != null)
									&& !itemTitle.isEmpty())
							{
								mIntent.putExtra(
										"com.BelbeLor.PandaRadioApp.extra.TITLE",
										itemTitle);
							}

							Intent loadIntent = Radio240216_PlaylistManager
									.createLoadIntent(
											Radio240216.this,
											"Radio240216_playlist.json");

							// The play intent carries a pending load intent for the list file,
							// plus the list id, the manager prefix and the title, so the service
							// can reload the list when it handles the play.
							mIntent.putExtra(
									"com.BelbeLor.PandaRadioApp.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent
											.getService(
													Radio240216.this,
													RequestCodes
															.next(),
													loadIntent,
													0));

							PendingIntent mPendingLoadIntent = PendingIntent
									.getService(
											Radio240216.this,
											alarmRequestCode,
											mIntent,
											0);

							// With a bound cache service the download is started directly;
							// otherwise the cache service is started with a DOWNLOAD intent
							// carrying the URI and the pending play intent.
							if (mPendingLoadIntent != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.downloadFile(
											downloadItem.uri,
											false,
											true,
											mPendingLoadIntent);
								}
								else
								{
									Intent downloadIntent = new Intent(
											"com.BelbeLor.PandaRadioApp.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);

									downloadIntent
											.putExtra(
													"com.BelbeLor.PandaRadioApp.extra.FROM_URI",
													downloadItem.uri);
									downloadIntent
											.putExtra(
													"com.BelbeLor.PandaRadioApp.extra.AUTOPLAY",
													true);
									downloadIntent
											.putExtra(
													"com.BelbeLor.PandaRadioApp.extra.AUTOPLAY_INTENT",
													mPendingLoadIntent);
									startService(downloadIntent);
								}
								buildEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(
										Radio240216.this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			case 12: // Download
				{
					if (playlist != null)
					{
						AudioItem downloadItem = playlist
								.getItem(menuItemIndex);

						if ((downloadItem != null)
								&& downloadItem.isDownloadable()
								&& !downloadItem.type
										.isLiveStream())
						{
							// Queues a plain download with no auto play, directly through a bound
							// cache service or by starting it with an intent.
							if (audioCacheService != null)
							{
								audioCacheService
										.queueDownload(downloadItem.uri);
							}
							else
							{
								Intent downloadIntent = new Intent(
										"com.BelbeLor.PandaRadioApp.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);

								downloadIntent
										.putExtra(
												"com.BelbeLor.PandaRadioApp.extra.FROM_URI",
												downloadItem.uri);
								downloadIntent
										.putExtra(
												"com.BelbeLor.PandaRadioApp.extra.AUTOPLAY",
												false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
			case 13:
				{
					// Cancelling needs a bound cache service; otherwise nothing happens.
					if ((playlist != null)
							&& (audioCacheService != null))
					{
						AudioItem cacheItem = playlist
								.getItem(menuItemIndex);

						if (cacheItem != null)
						{
							audioCacheService
									.cancelDownload(cacheItem.uri);
						}
					}
				}
				break;
			case 14:
			case 15: // Play
				{
					playTrack(menuItemIndex);
					buildEventName();
					getActivityTitleForAnalytics();
				}
				break;
			// Pause and stop act only when the row is the current track of the service's list, so
			// a menu on another row cannot stop unrelated playback.
			case 16: // Pause
				{
					if ((audioService != null)
							&& (playlist != null)
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(menuItemIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(
								audioService.getPauseAction(),
								null,
								Radio240216.this,
								audioService.getClass());

						startService(intent);
					}
				}
				break;
			case 17: // Stop
				{
					if ((audioService != null)
							&& (playlist != null)
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(menuItemIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(
								audioService.getStopAction(),
								null,
								Radio240216.this,
								audioService.getClass());

						startService(intent);
					}
				}
				break;
			// The current track has its playback reset and its stored progress set to 0; another
			// row only has its progress set to 0, which needs a bound cache service. The list is
			// redrawn only when one of the two ran.
			case 18: // Reset cache item
				{
					if ((audioService != null)
							&& (playlist != null))
					{
						boolean resetSucceeded = false;

						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(menuItemIndex))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(
										playlist.getItemKey(menuItemIndex), 0);
							}
							resetSucceeded = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(
									playlist.getItemKey(menuItemIndex), 0);
							resetSucceeded = true;
						}

						if (resetSucceeded)
						{
							RecyclerView.Adapter adapter = recyclerView
									.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			// Deletes the download directly through a bound cache service, otherwise by starting
			// it with a DELETE intent.
			case 19: // Delete cache item
				{
					if (playlist != null)
					{
						AudioItem deleteItem = playlist
								.getItem(menuItemIndex);

						if (deleteItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService
										.deleteDownload(deleteItem.uri);
							}
							else
							{
								Intent deleteIntent = new Intent(
										"com.BelbeLor.PandaRadioApp.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);

								deleteIntent
										.putExtra(
												"com.BelbeLor.PandaRadioApp.extra.FROM_URI",
												deleteItem.uri);
								startService(deleteIntent);
							}
						}
					}
				}
				break;
			default:
				return (super.onContextItemSelected(item));
		}
		// Any handled group returns true, even when a guard above skipped the action.
		return (true);
	}

	/**
	 * Handles item clicks.
	 * 
	 * @param   trackIndex - The index of the clicked item.
	 */
	@Override
	public final void onItemClick(final int trackIndex)
	{
		// Negative indexes, such as a RecyclerView position of -1, are ignored.
		if (trackIndex < 0)
		{
			return;
		}

		playTrack(trackIndex);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Creates a context menu appropriate for the selected item.
	 * 
	 * @param   menu - The menu to create.
	 * @param   trackIndex - The track index to use.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, final int trackIndex)
	{
		// Entries are added only for a valid index; the item id of each entry is the track index
		// that onContextItemSelected reads back.
		if ((playlist != null) && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null)
			{
				// This will be the header for the context menu.
				menu.setHeaderTitle(item.title);
				menu.add(
						6,
						trackIndex,
						0,
						getString(R.string.audio_context_menu_track_info));
			}
			else
			{
				// This will be the header for the context menu.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio, matching the check in setRingtone.
			if (ringtoneAllowed && hasCellular())
			{
				menu.add(
						1,
						trackIndex,
						0,
						getString(R.string.audio_context_menu_ringtone));
			}
			if (notificationAllowed)
			{

				menu.add(
						2,
						trackIndex,
						0,
						getString(R.string.audio_context_menu_notification_sound));
			}
			if (alarmAllowed)
			{
				menu.add(
						3,
						trackIndex,
						0,
						getString(R.string.audio_context_menu_alarm_sound));
			}
			if (shareAllowed)
			{
				menu.add(
						4,
						trackIndex,
						0,
						getString(R.string.audio_context_menu_share));
			}
		}
	}

	/** Returns the title of the activity for analytics purposes. */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return (getString(R.string.Radio240216_activity_title));
	}

	private static boolean sharedFlag = true;

	/** Checks whether the parent activity can be reached. */
	private static ParentChecker activityHelper = new ParentChecker();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Back from the system write settings screen: with access granted, the stored ringtone
			// request is replayed, which then checks the storage permission; without it the
			// request is dropped.
			case WRITE_SETTINGS_REQUEST_CODE:
				{
					if (canWriteSettings())
					{
						if ((pendingPermissionRequest != -1)
                                && (pendingPermissionResult != -1))
						{
							requestRingtone(pendingPermissionRequest,
									pendingPermissionResult);
						}
					}
                    else
                    {
                        pendingPermissionRequest = -1;
						pendingPermissionResult = -1;
					}
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** Returns the type of activity for analytics purposes. */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ("Radio");
	}

	/** This is not a detail activity. */
	@Override
	protected boolean isDetailActivity()
	{
		return (false);
	}

	/** This activity does not handle a custom window color. */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return (false);
	}

	/** Tells the superclass whether or not this activity has a parent. */
	@Override
	protected boolean isParentReachable()
	{
		return (activityHelper.isReachable(this, "material"));
	}

	/** Sets the content view. */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/** We always create a toolbar in this activity. */
	@Override
	protected boolean isToolbarEnabled()
	{
		return (true);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles button clicks.
	 * 
	 * @param   sender - The sender of the event.
	 */
	@Override
	public void onClick(View sender)
	{
		if (sender != null)
		{
			switch (sender.getId())
			{
				// Play hands this list to the service and starts the list's current track, or
				// track 0 when there is no list.
				case R.id.play:
					{
						if (audioService != null)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;

							Intent intent = new Intent(
									audioService.getPlayAction(),
									null,
									Radio240216.this,
									audioService.getClass());

							intent.putExtra(
									"com.BelbeLor.PandaRadioApp.extra.TRACK_INDEX",
									(playlist != null) ? playlist.getCurrentIndex() : 0);
							intent.putExtra(
									"com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE",
									3);

							startService(intent);
							buildEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case R.id.pause:
					{
						if (audioService != null)
						{
							Intent intent = new Intent(
									audioService.getPauseAction(),
									null,
									Radio240216.this,
									audioService.getClass());

							startService(intent);
						}
					}
					break;
				case R.id.stop:
					{
						if (audioService != null)
						{
							Intent intent = new Intent(
									audioService.getStopAction(),
									null,
									Radio240216.this,
									audioService.getClass());

							startService(intent);
						}
					}
					break;
				// When the service is not on this list, previous and next only move the list's
				// selection and redraw the rows; otherwise the command goes to the service, which
				// isPlayingThisPlaylist proves is bound.
				case R.id.prev:
					{
						if (!isPlayingThisPlaylist())
						{
							if (playlist != null)
							{
								playlist.previous();
								RecyclerView.Adapter adapter = recyclerView
										.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
							else
							{
								Toast.makeText(
										Radio240216.this,
										R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Intent intent = new Intent(
									audioService.getPrevAction(),
									null,
									Radio240216.this,
									audioService.getClass());

							startService(intent);
						}
					}
					break;
				case R.id.next:
					{
						if (!isPlayingThisPlaylist())
						{
							if (playlist != null)
							{
								playlist.advance(Playlist.AdvanceReason.MANUAL);
								RecyclerView.Adapter adapter = recyclerView
										.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
							else
							{
								Toast.makeText(
										Radio240216.this,
										R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Intent intent = new Intent(
									audioService.getNextAction(),
									null,
									Radio240216.this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new mode.
				case R.id.indicator_shuffle:
					{
						Playlist.ShuffleMode playbackMode = getPlaybackMode();
						String message;
						if (playbackMode == Playlist.ShuffleMode.SEQUENTIAL)
						{
							playbackMode = Playlist.ShuffleMode.SHUFFLE;
							message = getString(R.string.audio_shuffle_is_on);
						}
						else
						{
							playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
							message = getString(R.string.audio_shuffle_is_off);
						}
						setShuffleMode(playbackMode, message);
					}
					break;
				case R.id.indicator_repeat:
					{
						// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
						// when there is no list.
						Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode
								: Playlist.RepeatMode.OFF;
						String message;

						switch (repeatMode)
						{
							case OFF:
								{
									repeatMode = Playlist.RepeatMode.ONE_TRACK;
									message = getString(R.string.repeating_current_song);
									setRepeatMode(
											repeatMode,
											message);
								}
								break;
							case ONE_TRACK:
								{
									repeatMode = Playlist.RepeatMode.ALL_TRACKS;
									message = getString(R.string.repeating_all_songs);
									setRepeatMode(
											repeatMode,
											message);
								}
								break;
							case ALL_TRACKS:
								{
									repeatMode = Playlist.RepeatMode.OFF;
									message = getString(R.string.repeat_is_off);
									setRepeatMode(
											repeatMode,
											message);
								}
								break;
							default:
								break;
						}
					}
					break;
			}
		}
	}

	/**
	 * Prepare the dialog for use. This is called each time the dialog is about
	 * to be shown, and allows changes to the dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Fills the dialogs each time they are shown, after onCreateDialog has built them.
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case TRACK_INFO_DIALOG_ID:
				{
					// Nothing is filled unless showingTrackInfo is set and the view was inflated.
					if (showingTrackInfo)
					{
						if (trackInfoView != null)
						{
							TextView titleView = (TextView) trackInfoView
									.findViewById(R.id.title_text);
							// An empty or null title shows the track_has_no_title text.
							String title = (trackInfoTitle != null)
									&& (trackInfoTitle.length() > 0) ? trackInfoTitle
									: getString(R.string.track_has_no_title);

							if (titleView != null)
							{
								titleView.setText(title);
							}
							View unused;
							View areaView;
							TextView textView;
							String text;

							// Each of the five sections, artist, album, year, stream details and
							// description, has a heading, a line and a text view; all three are
							// shown when the text is non-empty and set to GONE otherwise.
							areaView = trackInfoView
									.findViewById(R.id.artist_heading);
							unused = trackInfoView
									.findViewById(R.id.artist_line);
							textView = (TextView) trackInfoView
									.findViewById(R.id.artist_text);
							text = trackInfoArtist;

							if ((text != null) && (text.length() > 0))
							{
								if (areaView != null)
								{
									areaView.setVisibility(View.VISIBLE);
								}
								if (unused != null)
								{
									unused.setVisibility(View.VISIBLE);
								}
								if (textView != null)
								{
									textView.setText(text);
									textView.setVisibility(View.VISIBLE);
								}
							}
							else
							{
								if (areaView != null)
								{
									areaView.setVisibility(View.GONE);
								}
								if (unused != null)
								{
									unused.setVisibility(View.GONE);
								}
								if (textView != null)
								{
									textView.setVisibility(View.GONE);
								}
							}
							areaView = trackInfoView
									.findViewById(R.id.album_heading);
							unused = trackInfoView
									.findViewById(R.id.album_line);
							textView = (TextView) trackInfoView
									.findViewById(R.id.album_text);
							text = trackInfoAlbum;

							if ((text != null) && (text.length() > 0))
							{
								if (areaView != null)
								{
									areaView.setVisibility(View.VISIBLE);
								}
								if (unused != null)
								{
									unused.setVisibility(View.VISIBLE);
								}
								if (textView != null)
								{
									textView.setText(text);
									textView.setVisibility(View.VISIBLE);
								}
							}
							else
							{
								if (areaView != null)
								{
									areaView.setVisibility(View.GONE);
								}
								if (unused != null)
								{
									unused.setVisibility(View.GONE);
								}
								if (textView != null)
								{
									textView.setVisibility(View.GONE);
								}
							}
							areaView = trackInfoView
									.findViewById(R.id.year_heading);
							unused = trackInfoView
									.findViewById(R.id.year_line);
							textView = (TextView) trackInfoView
									.findViewById(R.id.year_text);
							text = trackInfoYear;

							if ((text != null) && (text.length() > 0))
							{
								if (areaView != null)
								{
									areaView.setVisibility(View.VISIBLE);
								}
								if (unused != null)
								{
									unused.setVisibility(View.VISIBLE);
								}
								if (textView != null)
								{
									textView.setText(text);
									textView.setVisibility(View.VISIBLE);
								}
							}
							else
							{
								if (areaView != null)
								{
									areaView.setVisibility(View.GONE);
								}
								if (unused != null)
								{
									unused.setVisibility(View.GONE);
								}
								if (textView != null)
								{
									textView.setVisibility(View.GONE);
								}
							}
							areaView = trackInfoView
									.findViewById(R.id.shoutcast_heading);
							unused = trackInfoView
									.findViewById(R.id.shoutcast_line);
							textView = (TextView) trackInfoView
									.findViewById(R.id.shoutcast_text);
							text = trackInfoShoutcast;

							if ((text != null) && (text.length() > 0))
							{
								if (areaView != null)
								{
									areaView.setVisibility(View.VISIBLE);
								}
								if (unused != null)
								{
									unused.setVisibility(View.VISIBLE);
								}
								if (textView != null)
								{
									textView.setText(text);
									textView.setVisibility(View.VISIBLE);
								}
							}
							else
							{
								if (areaView != null)
								{
									areaView.setVisibility(View.GONE);
								}
								if (unused != null)
								{
									unused.setVisibility(View.GONE);
								}
								if (textView != null)
								{
									textView.setVisibility(View.GONE);
								}
							}
							areaView = trackInfoView
									.findViewById(R.id.description_heading);
							unused = trackInfoView
									.findViewById(R.id.description_line);
							textView = (TextView) trackInfoView
									.findViewById(R.id.description_text);
							text = trackInfoDescription;

							if ((text != null) && (text.length() > 0))
							{
								if (areaView != null)
								{
									areaView.setVisibility(View.VISIBLE);
								}
								if (unused != null)
								{
									unused.setVisibility(View.VISIBLE);
								}
								if (textView != null)
								{
									textView.setText(text);
									textView.setVisibility(View.VISIBLE);
									// The scroll restore is posted so it runs after the
									// description has been laid out; scrolling earlier would have
									// no height to scroll in.
									final ScrollView scrollView = (ScrollView) trackInfoView
											.findViewById(R.id.scrollview);

									if (scrollView != null)
									{
										scrollView
												.post(new Runnable()
												{
													@Override
													public final void run()
													{
														scrollView
																.scrollTo(
																		0,
																		trackInfoScrollY);
													}
												});
									}
								}
							}
							else
							{
								if (areaView != null)
								{
									areaView.setVisibility(View.GONE);
								}
								if (unused != null)
								{
									unused.setVisibility(View.GONE);
								}
								if (textView != null)
								{
									textView.setVisibility(View.GONE);
								}
							}
						}
					}
				}
				break;
			case GET_TRACK_INFO_DIALOG_ID:
				{
					// Starts the fetch for the item stored by the context menu; without one the
					// progress dialog is removed on the next main-thread turn.
					final AudioItem item = pendingTrackItem;

					if (item != null)
					{
						if (item.type.isLiveStream())
						{
							// A live stream whose URI counts as new gets its metadata fetched;
							// otherwise the info is shown with empty stream stats.
							if (isNewTrack(item.uri))
							{
								pendingTrackItem = item;

								MetadataFetchTask.ResolveListener callback = (new MetadataFetchTask.ResolveListener()
								{
									@Override
									public void onResolved(StreamStats stats)
									{
										showTrackInfo(item, stats);
									}

									@Override
									public void onError(String url, int error)
									{
									}
								});
								MetadataFetchTask streamTask = new MetadataFetchTask(
										new Radio240216_StatsListener(Radio240216.this, item));

								// infoTask is stored so the dialog's cancel listener and onDestroy
								// can cancel the fetch.
								infoTask = streamTask;
								streamTask.execute(new String[]
								{
									item.uri
								});
							}
							else
							{
								// No metadata is fetched for this stream, so
								// show the track info with empty metadata.
								showTrackInfo(item,
										StreamStats.empty());
							}
						}
						else
						{
							pendingTrackItem = item;

							final TrackInfoCallback callback = (new TrackInfoCallback()
							{
								@Override
								public void onTrackInfo(TrackInfo info)
								{
									showTrackInfo(item, StreamStats.empty());
								}
							});

							// Files in the app's assets are read from a descriptor and other items
							// over the network; both report through a tags listener.
							if (item.isAsset())
							{
								AssetTrackInfoTask assetTask = new AssetTrackInfoTask(
										new Radio240216_TagsListener(Radio240216.this, item));

								infoTask = assetTask;
								try
								{
									// The list's folder is prefixed when set; for example folder
									// "music" and URI "a.mp3" open the asset "music/a.mp3".
									String path = item.uri;
									String folder = playlist.folder;

									if ((folder != null)
											&& !"".equals(folder))
									{
										path = folder + "/" + path;
									}

									assetTask
											.execute(new AssetFileDescriptor[]
											{
												getAssets().openFd(path)
											});
								}
								catch (IOException e)
								{
									e.printStackTrace();
									infoTask = null;
									pendingTrackItem = null;
									if (mainHandler != null)
									{
										mainHandler.post(new Runnable()
										{
											@Override
											public final void run()
											{
												removeDialog(
														GET_TRACK_INFO_DIALOG_ID);
												showTrackInfo(
														item,
														StreamStats
																.empty());
											}
										});
									}
								}
							}
							else
							{
								HttpTrackInfoTask httpTask = new HttpTrackInfoTask(
										new Radio240216_TagsListener(Radio240216.this, item));

								infoTask = httpTask;
								httpTask.execute(new String[]
								{
									item.uri
								});
							}
						}
					}
					else
					{
						// There is no track to get information for.
						if (mainHandler != null)
						{
							mainHandler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(GET_TRACK_INFO_DIALOG_ID);
								}
							});
						}
					}
				}
				break;
		}
	}

	/**
	 * Sync toolbar visuals.
	 * 
	 * @param   color - The toolbar color, or -1.
	 * @param   textColor - Text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// -1 means no toolbar color is known; the controls' background changes only for a real
		// color, while the text colors are applied either way.
		if (color != -1)
		{
			toolbarColor = color;

			LinearLayout controlsView = findViewById(R.id.music_controls);

			if (controlsView != null)
			{
				controlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	/**
	 * Creates the app's options menu.
	 * 
	 * @param   menu - The menu to create.
	 * @return  True if successful, false if not.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// With sharing visible the share item is always shown as an action with the share icon;
		// otherwise it is removed from the menu.
		if (shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for an expandable list, and an indicator requested before
		// the menu existed is shown now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning)
			{
				showRefreshIndicator();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Passes false in the superclass's three-argument form.
		return (super.onCreateOptionsMenu(inflater, menu, false));
	}

	/** Loads the banner ad once ads may be loaded. */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/** Prepares the menu for use. */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return (super.onPrepareOptionsMenu(menu));
	}

	/**
	 * Handles menu selections.
	 * 
	 * @param   item - The menu item selected.
	 * @return  True if the event has been handled, false if not.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean hdl = true;

		switch (item.getItemId())
		{
			// Reports that there is no current track, whatever is playing.
			case R.id.goto_current_track:
				{
					Toast.makeText(Radio240216.this,
							R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.shuffle_mode_on:
				{
					Playlist.ShuffleMode playbackMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(playbackMode, null);
					// hdl is false so the superclass also receives these selections after the mode
					// is set silently.
					hdl = false;
				}
				break;
			case R.id.shuffle_mode_off:
				{
					Playlist.ShuffleMode playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(playbackMode, null);
					hdl = false;
				}
				break;
			case R.id.repeat_mode_off:
				{
					// Without a list, the repeat choices are passed to the superclass instead.
					if (playlist != null)
					{
						Playlist.RepeatMode playbackRepeat = Playlist.RepeatMode.OFF;
						setRepeatMode(playbackRepeat, null);
					}
					else
					{
						hdl = false;
					}
				}
				break;
			case R.id.repeat_mode_single:
				{
					if (playlist != null)
					{
						Playlist.RepeatMode playbackRepeat = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(playbackRepeat, null);
					}
					else
					{
						hdl = false;
					}
				}
				break;
			case R.id.repeat_mode_all:
				{
					if (playlist != null)
					{
						Playlist.RepeatMode playbackRepeat = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(playbackRepeat, null);
					}
					else
					{
						hdl = false;
					}
				}
				break;
			case R.id.refresh:
				{
					// The scroll position is saved first so refreshList can scroll back to it once
					// the expanded list arrives.
					savePlaylistState();
					expandPlaylist();
					buildEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.stop:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(
								audioService.getStopAction(),
								null,
								Radio240216.this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			case R.id.share:
				{
					String nowPlayingText = "";
					// While the service has a current track, its now playing text is shared unless
					// it is the "no track" text, followed by the item's URI when the item is
					// shareable.
					boolean playing = ((audioService != null) && audioService
							.hasCurrentTrack());

					if (playing)
					{
						String currentTitle = audioService.getNowPlayingText();

						if (((currentTitle != null) && (currentTitle.length() > 0))
								&& !currentTitle
										.equals(getString(R.string.no_track)))
						{
							nowPlayingText = getString(
									R.string.listening_to,
									new Object[]
									{
										currentTitle
									});
						}

						AudioItem currentItem = audioService.getCurrentItem();

						if ((currentItem != null) && currentItem.isShareable())
						{
							if (nowPlayingText.length() > 0)
							{
								nowPlayingText += " ";
							}
							nowPlayingText += currentItem.uri;
						}
					}
					else
					{
						// With nothing playing, the shown list's current item is described,
						// provided the list has a current index.
						int playlistIndex = (playlist != null) ? playlist
								.getCurrentIndex() : -1;

						if (playlistIndex != -1)
						{
							AudioItem currentItem = playlist.getCurrentItem();

							nowPlayingText = buildNowPlayingText(currentItem);
						}
					}

					// An empty text falls back to listening_to with the app title for styleIndex.
					if (nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(
								R.string.listening_to,
								new Object[]
								{
									AppTitles.getTitle(this, styleIndex)
								});
					}

					Intent sendIntent = new Intent(Intent.ACTION_SEND);

					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					startActivity(sendIntent);
				}
				break;
			default:
				hdl = false;
				break;
		}
		// Any selection not handled above, or marked as not handled, goes to the superclass, whose
		// answer is returned.
		if (!hdl)
		{
			boolean superResult = super.onOptionsItemSelected(item);

			hdl = superResult;
		}
		return (hdl);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Saves the list state when the activity is paused.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the list position on every pause, so refreshList can scroll back after a reload.
		savePlaylistState();
		configRetained = false;
	}

	/**
	 * Handles the result of a permission request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 come from requestRingtone; a grant sets the ringtone for the stored track,
		// and a refusal does nothing.
		switch (requestCode)
		{
			case 1:
				{
					if ((grantResults.length > 0)
							&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					{
						setRingtone(pendingPermissionResult,
								RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			case 2:
				{
					if ((grantResults.length > 0)
							&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					{
						setRingtone(pendingPermissionResult,
								RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			case 3:
				{
					if ((grantResults.length > 0)
							&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					{
						setRingtone(pendingPermissionResult,
								RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}
		// Cleared after every result, granted or not.
		pendingPermissionRequest = -1;
		pendingPermissionResult = -1;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Restores the state of the activity after we were killed.
	 * 
	 * @param   savedInstanceState - State
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/** Notes that the configuration is being retained. */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the configuration is kept; onPause resets the flag.
		configRetained = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * Save activity state
	 * 
	 * @param   savedInstanceState - State
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The pending item is written only when a fetch is under way; onCreate restarts the dialog
		// from it.
		if (pendingTrackItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html",
				lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);
		// The scroll position is read from the open dialog; when the dialog is not showing no
		// value is written and onCreate falls back to 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView
						.findViewById(R.id.scrollview);

				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY",
							trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle",
				trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum",
				trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist",
				trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear",
				trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				progressRunning);
		savedInstanceState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Expands or reloads an expandable play list depending on the state of
	 * the play list manager.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists are refreshed here: a list the manager has expanded is expanded
		// again, a saved one is reloaded with one day as maximum age, and any other status does
		// nothing.
		if (playlistExpandable)
		{
			AdManager.resume();

			PlaylistStatus status = Radio240216_PlaylistManager
					.readStatus(Radio240216.this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/** Binds to the audio service and registers the broadcast receivers. */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceStarting keeps a second bind from starting while the first is still connecting;
		// onStop clears both flags.
		if (!serviceBound)
		{
			if (!serviceStarting)
			{
				serviceStarting = true;

				Intent audioServiceIntent = new Intent(
						"com.BelbeLor.PandaRadioApp.audio.action.START",
						null,
						Radio240216.this,
						AudioService.class);

				audioServiceIntent.putExtra(
						"com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE",
						3);
				bindService(audioServiceIntent,
						audioConnection, BIND_AUTO_CREATE);
			}
		}

		// Each receiver is created and registered only when none exists, and onStop unregisters it
		// and clears the field, so registrations pair with onStop.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.BelbeLor.PandaRadioApp.broadcast.STATE_CHANGED");

			filter.addAction("com.BelbeLor.PandaRadioApp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.BelbeLor.PandaRadioApp.broadcast.POSITION_CHANGED");
			filter.addAction("com.BelbeLor.PandaRadioApp.broadcast.TRACK_CHANGED");
			filter.addAction("com.BelbeLor.PandaRadioApp.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.BelbeLor.PandaRadioApp.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.BelbeLor.PandaRadioApp.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.ExampleStudio.PandaRadioApp.Radio240216.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.ExampleStudio.PandaRadioApp.Radio240216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ExampleStudio.PandaRadioApp.Radio240216.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ExampleStudio.PandaRadioApp.Radio240216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ExampleStudio.PandaRadioApp.Radio240216.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Brings the controls in line with a service that was already bound.
		syncPlaybackUi();
	}

	/**
	 * Saves the play list if needed, unbinds from the audio service and
	 * unregisters the broadcast receivers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// The blinker stops first so it does not keep toggling a label that is not on screen.
		blinker.stop();
		// An expandable list is saved unless the manager is already saving.
		if (playlistExpandable)
		{
			if (!Radio240216_PlaylistManager.isSaving(Radio240216.this))
			{
				savePlaylist();
			}
		}

		// Cancelling the sync task makes its loop stop early.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshIndicator();
	}

	/** Frees resources before death. */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		// Dropped only here; onStop and onServiceDisconnected keep the reference.
		audioService = null;
		super.onDestroy();
	}

	/** Returns the analytics event name. */
	private static String buildEventName()
	{
		String allowedNamePrefix = "Radio";

		// Lower-cases the prefix with the default locale, giving "radio_event".
		return (allowedNamePrefix.toLowerCase() + "_event");
	}
}
