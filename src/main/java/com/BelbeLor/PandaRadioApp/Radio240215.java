/*
 * Shows a list of audio items and controls their playback through AudioService. onStart binds to
 * the service and registers local broadcast receivers, and onStop unbinds and unregisters them.
 * The playlist is either built directly from resource arrays in onCreate or loaded and expanded by
 * Radio240215_PlaylistManager. The manager's broadcasts replace the activity's playlist, hand it
 * to the service and refresh the RecyclerView. Service state broadcasts drive the play/pause
 * buttons, the elapsed-time text, the track title and the blinking time shown while paused.
 * Context-menu entries set system sounds after permission checks, share, download or cache items,
 * and open a track-info dialog filled by background metadata tasks.
 */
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * This activity displays a list of audio files that can be played.
 */

public class Radio240215 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * passes it this activity and the "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
	 * instance state and compared with the no_track string to decide whether a stopped player
	 * blanks the title.
	 */
	private String statusText;
	/**
	 * Starting colour until applyToolbarTheme replaces it with the theme's or the swatch's primary
	 * colour.
	 */
	private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
	/**
	 * Set once a bind to AudioService has been requested, so onStart does not bind a second time
	 * before onServiceConnected arrives. It is cleared again only in onStop when the service was
	 * bound.
	 */
	private boolean bindPending = false;
	private static boolean themeEnabled = true;
	/**
	 * Also used to pick the app title in the share fallback text through AppTitles.getTitle.
	 */
	int themeIndex = -1;							// initialize to -1 so we know if it's been set
	/**
	 * Context action waiting on a permission (1 ringtone, 2 notification sound, 3 alarm), or -1
	 * for none. The same number doubles as the permission request code, which is how
	 * onRequestPermissionsResult knows which sound to set.
	 */
	private int pendingRequestType = -1;
	/**
	 * Playlist position that goes with pendingRequestType; -1 when no request is pending. Both are
	 * cleared together on every exit path.
	 */
	private int pendingRequestTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	/**
	 * Dropped to null when the cache service disconnects.
	 */
	private CacheHelper pendingPlaylistLoad;
    /**
     * True when the resource arrays describe a playlist that can be expanded. Then the list is
     * loaded, expanded and saved through Radio240215_PlaylistManager instead of being built in
     * onCreate. It is kept across recreation in instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are available,
     * in refreshList or onServiceConnected; both places reset it afterwards.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
	private Toast toast = null;
	/**
	 * Background reconciliation of cache states; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * These four flags decide which entries onCreateContextMenu adds, and onContextItemSelected
	 * checks them again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Current phase of the paused-time blink; blinkRunner shows or hides the time view by this
	 * value and then flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so its runnables run on the UI thread; task callbacks post dialog
	 * changes through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * The refresh action from the options menu. It is null until the menu is built or when the
	 * menu drops it, and the spinner methods expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A spinner requested before the menu existed; onCreateOptionsMenu starts it once
	 * refreshMenuItem is found. It is saved in instance state.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh action; set when the playlist is expandable.
	 */
	private boolean needRefresh;

	// For showing a stream's track information in a dialog
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the fields shown by dialog 2. onPrepareDialog and showTrackInfo
	 * fill them, and onSaveInstanceState and onCreate carry them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for dialog 3, or null when no fetch is running. It is saved
	 * as a Parcelable so a fetch can resume after recreation.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running metadata task; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * URL of the last stream whose stats request failed; isNotLastBad7 checks against it so that
	 * stream is not queried again. Volatile so a write from the task's callback is seen by the UI
	 * thread.
	 */
	volatile String lastBad7Html;
	/**
	 * True while the track-info dialog is meant to be visible; its OK button and cancel both clear
	 * it.
	 */
	boolean showingTrackInfo;

	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. It is consumed
	 * once, by onServiceConnected or refreshList, whichever finds both the playlist and the
	 * service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Null until onServiceConnected fills it from the binder; onDestroy clears it. Almost every
	 * playback action is skipped while it is null.
	 */
	private AudioService audioService;
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Order matters here. The UI is synced first, then the blink restarts if this playlist is
		// paused, then the playlists are reconciled, and only after that is any pending autoplay
		// started. The autoplay waits for this point because refreshList cannot play before the
		// service exists.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service instance; get() yields it for direct
			// calls.
			audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			syncPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// A paused track on this playlist shows a blinking time, just as the Paused
				// broadcast would.
				if (blinkRunner != null) {
					blinkRunner.start();
				}
			}

			// Check the playlist in the music service. If that playlist is null or empty,
			// set it with this activity's playlist.
			if (playlist != null && Radio240215.this.audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				// An empty or missing service playlist gets this activity's list without starting
				// playback, so the notification and controls have something to act on.
				if(svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// The activity uses player type 3 wherever it hands a playlist to the service,
					// matching the PLAYER_TYPE extra it sends in intents.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// If the service's playlist is the same as this playlist,
					// replace the activity's with the one that's actually playing.
					if(playlist.isSamePlaylist(svcPlaylist)) {
						// Adopting the service's own object keeps the current index and playback
						// state in step with what is really playing. The adapter must be pointed
						// at the same object or the rows would show the stale copy.
						playlist = svcPlaylist;
                        Radio240215.this.audioService.playerType = 3;
                        Radio240215.this.audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}

				// An explicit track from the intent wins over the generic autoplay flag, and both
				// are cleared so the same request cannot fire again. The block only runs when a
				// playlist exists; otherwise refreshList handles the autoplay later.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if(autoPlayPending){
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	// For keeping track of whether the service is bound
	private boolean serviceBound = false;

	/**
	 * Filled in onCreate; code elsewhere reads its adapter without checking the view itself for
	 * null.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView currentTimeView;
	private SeekBar seekBar;
    private TextView trackTitleView;
	
	/**
	 * Last non-default swatch colour, painted onto the controls layout.
	 */
	private int toolbarColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Set only by cacheConnection; while it is null, cache actions are sent to AudioCacheService
	 * as started-service intents instead.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect the service is switched to the shared "audio_cache.dat" cache, and this
        // activity's own cache file is merged into it.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio240215_cache.dat");
        }

        // Any pending playlist load tied to the cache is dropped together with the binding.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingPlaylistLoad = null;
        }
    };

	/**
	 * Each tick flips the time view between visible and invisible. It is started on Paused and
	 * stopped, with the view forced visible, on Playing, Stopped and Preparing and in onStop.
	 */
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if(currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// This runnable keeps the seekBar progress in sync with the audioService
	private Runnable progressRunner = new Runnable() {
		// The runnable reposts itself every 1000 ms only while the service reports playing, so the
		// loop ends by itself on pause or stop and is restarted from syncPlaybackUi. A position of
		// -1 means the service has none, which shows as "0:00". Without a seek bar the repost goes
		// through currentTimeView instead.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if(pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");							
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunner, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if(pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");							
					}

					if(audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunner, 1000);
					}
				}
			}
		}
	};

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * All branches read the playlist that Radio240215_PlaylistManager left in its static
		 * getLastPlaylist slot. Loaded and expanded results replace the activity's list, while
		 * errors only matter for the refresh spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// If the playlist manager service broadcast that the playlist was not loaded from the
			// disk, request to expand the playlist from the XML resources.

			if ("com.SampleStudio.PandaRadioApp.Radio240215.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so the comparison is against the
				// list the service was given earlier. Example: if the service holds this
				// activity's old list, the new list is forced onto it below.
				boolean forceListUpdate = false;
				if(audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					forceListUpdate = true;
				}

				// The user's current modes are read from the outgoing list and stamped onto the
				// loaded one, so a reload does not reset shuffle or repeat.
				Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio240215_PlaylistManager.getLastPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					// Writes the freshly loaded list back through savePlaylist, which also resets
					// the manager's static slot to it.
					savePlaylist(); // cache it

					if(forceListUpdate) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// The UI may now describe the playlist the service is playing, so it is synced
					// and the paused blink restored.
					syncPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkRunner != null) {
							blinkRunner.start();
						}
					}
				}
			} else if("com.SampleStudio.PandaRadioApp.Radio240215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
			} else if("com.SampleStudio.PandaRadioApp.Radio240215.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded case, but without a save here, because the expand
                // request already asked the manager to save after expanding. The spinner is hidden
                // whether or not a playlist came back.
                boolean forceListUpdate = false;
                if(audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    forceListUpdate = true;
                }

                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio240215_PlaylistManager.getLastPlaylist();
                if(expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if(forceListUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshSpinner();
			} else if("com.SampleStudio.PandaRadioApp.Radio240215.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if("com.SampleStudio.PandaRadioApp.Radio240215.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws for a status name the enum does not define; a missing extra is
				// skipped.
				String statusString = intent.getStringExtra("com.SampleStudio.PandaRadioApp.PlaylistManager.extra.STATUS");
				if(statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					// Only an expansion failure needs UI work, because only expansion shows the
					// refresh spinner.
					switch (status) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
                        hideRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Accepts cache broadcasts and does nothing with them.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the ringtone service's result actions; both outcomes are accepted
	 * without any visible response.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.BelbeLor.PandaRadioApp.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.BelbeLor.PandaRadioApp.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Mirrors AudioService state into this screen's controls; registered in onStart and removed in
	 * onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is dropped unless the service is playing this activity's playlist,
			// so playback started from another screen never changes these controls.
			if(!isPlayingThisPlaylist()) return;

			if ("com.BelbeLor.PandaRadioApp.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.STATE");
				intent.getIntExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 0);

				// valueOf throws if the STATE extra is missing or names an unknown state.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch(playbackState) {
				case Playing: {
					// Syncing restarts the progress loop, because the runnable stopped reposting
					// when playback paused or stopped.
					syncPlaybackUi();
					updatePlayPauseButtons(true);

					if (blinkRunner != null) {
						if (currentTimeView != null) {
							blinkRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;
				}
				case Paused:
					updatePlayPauseButtons(false);
					if(blinkRunner != null) {
						blinkRunner.start();
					}
					break;
				case Stopped: {
					// The seek bar may not have been looked up yet, or onStop may have cleared it,
					// so it is fetched again before resetting to 0.
					if(seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}

					if(seekBar != null)
						seekBar.setProgress(0);

                    setTimeText("0:00");

                    updatePlayPauseButtons(false);

					if(blinkRunner != null) {
						if(currentTimeView != null) {
							blinkRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}

					// The title is blanked unless it already shows the no_track placeholder. After
					// this statusText is "", so a later now-playing text is also blanked while
					// stopped.
					if(statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
					break;
				}
				// Preparing is shown like playing, with the pause button visible and progress
				// reset to 0:00, while the stream buffers.
				case Preparing:
					if(audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);

					if(blinkRunner != null) {
						if(currentTimeView != null) {
							blinkRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}

					if(seekBar != null)
						seekBar.setProgress(0);

					setTimeText("0:00");
					break;
				default:
					break;
				}

				// Rows are redrawn after any state change so per-row indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.BelbeLor.PandaRadioApp.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is optional, but the time text is updated either way.
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.BelbeLor.PandaRadioApp.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				} else {
                    int pos = intent.getIntExtra("com.BelbeLor.PandaRadioApp.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.BelbeLor.PandaRadioApp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.NOW_PLAYING_TEXT");

                // Empty text falls back to the no_track placeholder. Non-empty text while stopped
                // is blanked unless the placeholder is showing. Example: stopped with title "A",
                // incoming "B" gives ""; stopped showing no_track, incoming "B" gives "B".
                if(text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
				setTrackTitle(text);
			} else if ("com.BelbeLor.PandaRadioApp.broadcast.TRACK_CHANGED".equals(action)) {

			} else if("com.BelbeLor.PandaRadioApp.broadcast.ERROR".equals(action)) {
				// Service errors are shown in place of the track title; a broadcast without a
				// message changes nothing.
				String error = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.ERROR_MESSAGE");
				if(error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	//
	// Abstract methods from BaseActivity
	//

	@Override
	protected boolean isToolbarEnabled() {
		return true; 
	}

	@Override
	public String getParentClassNamesArray()[] {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The "material" key is passed through to the shared checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio240215_activity_title);
	}

	@Override
	protected void setContentView() {
		// The control area is a ViewStub inside this layout; onCreate inflates radio_controls into
		// it.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	//
	// Private methods
	//

	private void updatePlayPauseButtons(boolean showingPause) {
		// Pause is shown only when the caller asks for it and the service is playing this
		// playlist; otherwise play is shown. Example: showingPause true while the service plays
		// another playlist still shows play. Buttons are looked up lazily because the controls
		// come from an inflated stub.
		boolean isPlayingThisPlaylist = showingPause && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTimeText(String timeText) {
		// Looked up on demand, so calls made before the controls exist are ignored rather than
		// failing.
		if(currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if(currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void syncPlaybackUi() {
		// Nothing is done without a bound service or when the service plays another playlist, so
		// other screens' playback is not mirrored here.
		if(audioService == null) return;

		if(isPlayingThisPlaylist()) {
			if(audioService.hasCurrentTrack()) {
				// The title is written only when the view reference is unset, which happens after
				// onStop or playTrack cleared it. Writing it then reattaches the view and shows
				// the service's current text.
				if(trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int pos = audioService.getPosition();

				if(pos != -1) {
					setTimeText(TimeFormatter.format(pos));
				} else {
					setTimeText("0:00");
				}

				// A one-second delay before the first tick matches the runnable's own repost
				// interval.
				if(audioService.isPlaying()) {
					if(currentTimeView != null) {
						currentTimeView.postDelayed(progressRunner, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			} 

			updatePlayPauseButtons(audioService.isPlaying());
		} 
	}

	private void setTrackTitle(String label) {
		// Stored before the view lookup so the text still reaches instance state when the view is
		// missing.
		statusText = label;
		if(trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(label);
		}
	}

	static private  String eventName() {
		// Returns "radio_event", the lower-cased activity type plus a suffix.
		String activity = "Radio";
		String contentTypeHint = activity.toLowerCase();

		return contentTypeHint + "_event";
	}

	@Override
	public void onDelayedAdLoad() {
		// After the base class handles the delayed load, the ad is placed into this screen's
		// content ad layout.
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	//
	// OnClickListener method
	//

	@Override
	public void onClick(View v) {
		// Transport buttons and mode indicators all route through this listener. The buttons are
		// registered in onCreate, and the indicators depend on the inflated layout wiring them.
		if(v != null)
		{
			switch (v.getId()) {
			case R.id.play:
				if(audioService != null) {
					// The service is given this list first, so the play intent's index is read
					// against the right playlist; with no playlist the index sent is 0.
					audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 3);

                    startService(playIntent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
                break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				// When this playlist is playing the service moves the track. Otherwise only the
				// list's selection moves and the rows redraw, with no audio started. The next
				// button below follows the same rule.
				if(isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if(isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if(playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
			{
				// A two-way toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
				// SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat:
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist
				// it counts as OFF, so the first tap gives ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;
			}
			}
		}
	}

    private void refreshList() {
		// The adapter is created on first use and later reused with the new list. The scroll
		// position is restored from the "listIndex" preference written by savePrefs. Any pending
		// autoplay runs once both playlist and service exist.
		if(recyclerView == null) return;

		if(recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist,
					R.layout.audio_list_row_radio240215);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter =
					(PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

				// && binds tighter than ||, so this plays when the service is stopped, or when
				// it is paused on a different playlist.
				if(audioService.isStopped() || audioService.isPaused() && !alreadyPlaying) {
					playTrack(autoPlayTrack);
				}

				// The requested track is consumed even when nothing played, so it is tried only
				// once.
				autoPlayTrack = -1;
			} else {
				if(!autoPlayPending)
					return;

				// Determine if the service is playing something different
				boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

				if(audioService.isStopped() || audioService.isPaused() && !alreadyPlaying) {
					playTrack(0);
				}
			}

			// Reset this value no matter what
			autoPlayPending = false;
		}
	}

	private void expandPlaylist() {
        // Expansion runs in Radio240215_PlaylistManager. This method leaves a bare playlist in the
        // manager's static slot and sends the four resource array ids as extras. The result comes
        // back as PLAYLIST_EXPANDED or an ERROR broadcast, which both hide the spinner started at
        // the end.
        Intent intent = new Intent("com.SampleStudio.PandaRadioApp.Radio240215.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio240215_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio240215/radio_playlist_838852_605259_240215";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The same class-name id as in onCreate's direct build, so lists from either path describe
        // the same playlist.
        expander.id = getClass().getName();

        Radio240215_PlaylistManager.setLastPlaylist(expander.build());

        intent.putExtra("com.SampleStudio.PandaRadioApp.PlaylistManager.extra.FILES_RES_ID", R.array.Radio240215_track_files);

        intent.putExtra("com.SampleStudio.PandaRadioApp.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio240215_track_titles);
        intent.putExtra("com.SampleStudio.PandaRadioApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio240215_track_descriptions);
        intent.putExtra("com.SampleStudio.PandaRadioApp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio240215_track_types);
        intent.putExtra("com.SampleStudio.PandaRadioApp.PlaylistManager.extra.FILENAME", "Radio240215_playlist.json");
        intent.putExtra("com.SampleStudio.PandaRadioApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshSpinner();
    }

	private boolean isPlayingThisPlaylist() {
		// False when either side is missing; otherwise isSamePlaylist on the service's list
		// decides.
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a list. When the service has no playlist, the new
		// one is handed over unchanged.
		if(audioService == null || newPlaylist == null) return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if(servicePlaylist != null) {
			Playlist.ensureLoaded();
			// Callers assign the field before calling, so playlist and newPlaylist are one object
			// here. When the service's list differs from it, the new list is only handed over if
			// isSamePlaylist says both are the same playlist. Otherwise the service keeps its own list
			// untouched.
			if(!servicePlaylist.isEqualTo((Object) playlist)) {
				if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}

				// The service's index is kept while it still points at the item being played.
				// Otherwise the item is searched for in the new list, first as an object and then
				// by uri. Example: the service is on index 4 but its current item is at 2 in the
				// new list, so index 2 is selected. An index of -1 fails isValidIndex and the new
				// list keeps its own.
				int index = servicePlaylist.getCurrentIndex();
				if(index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null) {
						index = newPlaylist.indexOf(currentItem);
						if(index == -1) {
							index = newPlaylist.indexOf(currentItem.uri);
						}
					} else {
						index = -1;
					}
				}

				if(newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// The list takes over the service's playback state so rows and saved prefs reflect the
			// real player.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	@Override
	public void onItemClick(int position) {
		if(position >= 0) {
			playTrack(position);

			eventName();
			getActivityTitleForAnalytics();
		}
	}

	private void playTrack(int position) {
		// The selection moves even if playback cannot start below, so the list remembers the
		// chosen row.
		if(playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ?
						  (AudioItem)adapter.getItem(position) : null);

		// The item is read through the adapter, so a position the adapter cannot resolve, or a
		// missing service, stops before any intent is sent.
		if(item == null || audioService == null) {
			return;
		}

        audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);

		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

		playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.TRACK_INDEX", position);
		startService(playIntent);
        // Cleared so the next syncPlaybackUi looks the title view up again and writes the
        // service's now-playing text.
        trackTitleView = null;

		// The play intent doubles as the bind intent. onServiceConnected then syncs the UI; when
		// already bound, the sync happens here.
		if(!serviceBound) {
			bindPending = true;
			bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
		} else {
			syncPlaybackUi();
		}
	}

	//
	// ContextMenuListener method
	//

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Each entry uses its group id for the action (1 ringtone, 2 notification, 3 alarm, 4
		// share, 6 track info) and its item id for the playlist position, which
		// onContextItemSelected decodes. Invalid positions get no menu at all.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// A ringtone is offered only on a device that reports a phone type.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Item id -1 carries no playlist position, so such entries are left to the base class. Group
	 * ids outside the handled set also fall through to super; handled groups return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case 1:
			// Set as ringtone
			if (ringtoneAllowed) {
				// The system-sound cases first need the write-settings grant. Without it a dialog
				// sends the user to system settings, and onActivityResult resumes through
				// checkPermissionAndSet.
				if (canWriteSettings()) {
					checkPermissionAndSet(1, position);
				} else {
					requestWriteSettings(1, position);
				}
			}
			break;
		case 2:
			// Set as notification sound
			if (notificationAllowed) {
				if (canWriteSettings()) {
					checkPermissionAndSet(2, position);
				} else {
					requestWriteSettings(2, position);
				}
			}
			break;
		case 3:
			// Set as alarm sound
			if (alarmAllowed) {
				if (canWriteSettings()) {
					checkPermissionAndSet(3, position);
				} else {
					requestWriteSettings(3, position);
				}
			}
			break;
		case 4:
			// Share
			if (shareAllowed) {
				Intent intent = null;

				if (playlist != null) {
					AudioItem selItem = playlist.getItem(position);

					if(selItem != null) {
						// The share text comes from formatNowPlaying, with the app-title text as a
						// fallback when it is empty.
						String text = formatNowPlaying(selItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppTitles.getTitle(this, themeIndex));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case 6:
			// "Track info"
			if(playlist != null) {
				AudioItem item2 = playlist.getItem(position);
				if(item2 != null) {
					item2.type.isLiveStream();

					// Dialog 3's onPrepareDialog reads this item to start the fetch.
					gettingTrackInfo = item2;
					showDialog(3);
				}
			}
			break;
		case 11: {
			// "Download"
			if(playlist == null) break;

			AudioItem downloadItem = playlist.getItem(position);

			if(downloadItem == null) break;

			// Live streams and items that are not downloadable cannot be saved to a file, so they
			// are skipped.
			if (!downloadItem.isDownloadable()
					|| downloadItem.type.isLiveStream()) break;

			// Fresh request codes for both PendingIntents keep them from matching earlier ones
			// that differ only in extras.
			int requestId = RequestCodes.next();

			PendingIntent autoPlayIntent;
			{
				Playlist downloadPlaylist = playlist;
				String itemTitle = downloadItem.title;

				// When the download finishes, this intent tells AudioService to play this position
				// of this playlist. It carries the manager prefix and a pending load intent so the
				// service can reload the saved playlist file first.
				Intent innerIntent = new Intent("com.BelbeLor.PandaRadioApp.audio.action.PLAY",
						null, this, AudioService.class);
				innerIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.TRACK_INDEX", position);
				innerIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 3);
				if(downloadPlaylist != null) {
					innerIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYLIST_ID", downloadPlaylist.id);
				}
				innerIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio240215_PlaylistManager.getActionPrefix());
				if(itemTitle != null && !itemTitle.isEmpty()) {
					innerIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.TITLE", itemTitle);
				}

				Intent loadIntent = Radio240215_PlaylistManager.createLoadIntent(this,
						"Radio240215_playlist.json");

				innerIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

				autoPlayIntent = PendingIntent.getService(this,
                        requestId, innerIntent, 0);
			}

			if(autoPlayIntent == null) {
				Toast.makeText(this, R.string.error_unable_to_start_audio_service,
						Toast.LENGTH_LONG).show();
				break;
			}

			// A bound cache service is called directly; otherwise the same download is requested
			// by starting the service with the DOWNLOAD action and extras.
			if (audioCacheService != null) {
				audioCacheService.downloadFile(downloadItem.uri, false, true, autoPlayIntent);
			} else { // start service
				Intent intent = new Intent("com.BelbeLor.PandaRadioApp.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", downloadItem.uri);
				intent.putExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY", true);
				intent.putExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY_INTENT", autoPlayIntent);

				startService(intent);
			}

			eventName();
			getActivityTitleForAnalytics();
			break;
		}
		case 12: {
			// "Cache"
			if(playlist == null) break;

			AudioItem cacheItem = playlist.getItem(position);

			if(cacheItem == null) break;

			if (!cacheItem.isDownloadable()
					|| cacheItem.type.isLiveStream()) break;

			// Caching queues the file without autoplay; the unbound path sends AUTOPLAY false for
			// the same reason.
			if (audioCacheService != null) {
				audioCacheService.queueDownload(cacheItem.uri);
			} else { // start service
				Intent intent = new Intent("com.BelbeLor.PandaRadioApp.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", cacheItem.uri);
				intent.putExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY", false);

				startService(intent);
			}
			break;
		}
		case 13: {
			// "Stop downloading"
			if(playlist == null || audioCacheService == null) break;

			AudioItem item2 = playlist.getItem(position);
			if(item2 == null) break;

			audioCacheService.cancelDownload(item2.uri);
			break;
		}
		case 14:
			// "Play"
		case 15:
            // Group 14 falls through to 15; both play the chosen position.
            playTrack(position);

			eventName();
			getActivityTitleForAnalytics();
            break;
		case 16: {
			// Pause
			if(audioService == null || playlist == null 
					|| !(playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isAvailable(position)))
				break;

            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPauseAction(),
					null, Radio240215.this, audioService.getClass());
			startService(intent);
			break;
		}
		case 17: {
			// Stop
			if(audioService == null || playlist == null 
					|| !(playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isAvailable(position)))
				break;

            audioService.playerType = 3;
            audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getStopAction(),
					null, Radio240215.this, audioService.getClass());
			startService(intent);
			break;
		}
        case 18: {
            // "Mark not played"
            boolean needsRefresh = false;
            if(audioService == null || playlist == null) break;
            // When this playlist is active the service's playback is reset as well as the stored
            // progress; otherwise only the stored progress is zeroed. Rows redraw only when
            // something changed.
            if(playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isAvailable(position)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                audioService.resetPlayback();

                if(audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                }

                needsRefresh = true;
            } else {
                if(audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getItemKey(position), 0);

                    needsRefresh = true;
                }
            }

            if(needsRefresh) {
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            break;
        }
		case 19: {
			// "Delete from cache"
			if(playlist == null) break;

			AudioItem deleteItem = playlist.getItem(position);

			if(deleteItem == null) break;

			// Same split as download: direct call when bound, otherwise a DELETE intent starts the
			// cache service.
			if (audioCacheService != null) {
				audioCacheService.deleteDownload(deleteItem.uri);
			} else { // start service
				Intent startIntent =
					new Intent("com.BelbeLor.PandaRadioApp.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
				startIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", deleteItem.uri);

				startService(startIntent);
			}
			break;
		}
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	private boolean isNotLastBad7(final String url) {
		// Null URLs count as already failed, so onPrepareDialog shows empty stats instead of
		// fetching.
		if(url == null) return false;
		return !url.equals(lastBad7Html);               
	}

	private boolean fileExists(String filename) {
		// True only with a bound cache service and a non-empty name whose resolved path exists on
		// disk.
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getFilePath(filename)).exists();
	}

	private boolean hasPhoneService() {
		TelephonyManager tm =
				(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE counts as
		// no phone.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String ringtoneLabel(int type) {
		int resId;

		// Callers pass only the three RingtoneManager types; anything else throws
		// IllegalArgumentException.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	private void setRingtone(int position, int type) {
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and a phone for ringtones. Each failure shows its own toast. Otherwise
		// SetRingtoneService receives the item, folder and type, and reports back by broadcast.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {

				AudioItem audioItem = null;
				if(playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}

				if (audioItem != null) {
					if(audioItem.type.isLiveStream()) {
						String itemName = ringtoneLabel(type);
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, itemName), Toast.LENGTH_LONG).show();
						return;
					}

					if(!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.BelbeLor.PandaRadioApp.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.BelbeLor.PandaRadioApp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.BelbeLor.PandaRadioApp.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no separate write-settings grant, so the answer is true.
		if (Build.VERSION.SDK_INT >= 23) { 
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private void requestWriteSettings(int type, int position) {
		// Recorded before the dialog, because the system settings screen returns through
		// onActivityResult with only request code 50 to go on.
		pendingRequestType = type;
		pendingRequestTrack = position;

		DialogInterface.OnClickListener clickListener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.ExampleVendor.PandaRadioApp"));
							startActivityForResult(intent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Cancel
							pendingRequestType = -1;
							pendingRequestTrack = -1;
							break;
						}
					}
				};

		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Called if the user pressed "back"
						pendingRequestType = -1;
						pendingRequestTrack = -1;
					}
				};

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				clickListener, cancelListener);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument; back
		// press goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	private void checkPermissionAndSet(int type, int position) {
		// Stored first because the permission paths return early and finish in
		// onRequestPermissionsResult. That method reads the position back and clears both fields.
		pendingRequestType = type;
		pendingRequestTrack = position;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				DialogInterface.OnClickListener clickListener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The pending type is reused as the request code, so a result
									// of 1, 2 or 3 selects the sound type.
									ActivityCompat.requestPermissions(Radio240215.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Cancel
									pendingRequestType = -1;
									pendingRequestTrack = -1;
									break;
								}
							}
						};

				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Called if the user pressed "back"
								pendingRequestType = -1;
								pendingRequestTrack = -1;
							}
						};

				showPermissionDialog(getString(R.string.file_save_permission_request),
						clickListener, cancelListener);

			} else {
				// try asking without rationale
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
			// Pending values stay set while the permission request is outstanding.
			return;
		}

		// The right permission is granted; set the ringtone/alarm/notification
		switch (type) {
		case 1:
			// Ringtone
			setRingtone(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			// Notification sound
			setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			// Alarm
			setRingtone(position, RingtoneManager.TYPE_ALARM);
			break;
		}

		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are the sound types used as request codes; other codes go to the base
		// class. The pending request is cleared in every case, granted or not.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE); 
			}
			break;

		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the write-settings screen. If the grant is now present the stored request
		// continues into the storage check; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestTrack != -1) {
					checkPermissionAndSet(pendingRequestType, pendingRequestTrack);
				}
			} else {
				// The user backed out; cancel the pending request.
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showToast(String text) {
		// One Toast is reused, so rapid messages replace each other instead of queueing. Null or
		// empty text is ignored.
		if(text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private String formatNowPlaying(AudioItem item) {

		// Builds title, then the non-empty album, artist and genre in brackets, then the uri when
		// shareable, wrapped in the listening_to string. Example: title "Song", artist "Band",
		// genre "Rock" gives "Song (Band, Rock)". With no title the uri alone is used.
		String text = "";
		if(item != null) {

			String title = item.title;
			String album = item.album;
			String artist = item.artist;
			String genre = item.genre;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasGenre = genre != null && genre.length() > 0;

			if(title != null && title.length() > 0) {
				text = item.title;

				if(hasAlbum || hasArtist || hasGenre) {
					text += " (";

					if(hasAlbum) 
						text += album;

					if(hasArtist) {
						if(hasAlbum) text += ", ";
						text += artist; 
					}

					if(hasGenre) {
						if(hasAlbum || hasArtist) text += ", ";
						text += genre;
					}

					text += ")"; 
				}

				if(item.isShareable()) {
					if(text.length() > 0) 
						text += " ";

					text += item.uri;
				}

			} else if(item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// The mode goes to the activity's list, to the service's list (possibly the same object)
		// and to the audio preferences. commit writes the preference before returning.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Set through the service's setter and on the activity's list, then persisted under
		// "REPEAT_MODE".
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private SharedPreferences getAudioPreferences() {
		// A named preferences file, separate from the per-activity getPreferences file that
		// savePrefs uses.
		return getSharedPreferences("com.ExampleVendor.PandaRadioApp.AudioActivity", Context.MODE_PRIVATE);
	}

	@Override
	protected void onToolbarSwatchReady(int setColor, int tunedColor) {
		// -1 means no swatch colour, so the controls background is left alone.
		if(setColor != -1) {
			toolbarColor = setColor;
			LinearLayout controlLayout =
					findViewById(R.id.music_controls);
			if(controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}

        applyToolbarTheme(tunedColor);
    }

	private void applyToolbarTheme(int tunedColor) {
		// -1 takes the primary colour from the toolbar_theme attribute; when that attribute is
		// missing, primaryColor keeps its previous value. The colour tints play, pause, stop and
		// both text views.
		if(tunedColor == -1) {
			int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if(themeResId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeResId));
			}
		} else {
			primaryColor = tunedColor;
		}

		secondaryColor = primaryColor;

		int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if(themeResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, themeResId), primaryColor);
		}

		ImageView imgView = findViewById(R.id.play);
		if(imgView != null) {
			imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imgView = findViewById(R.id.pause);
		if(imgView != null) {
			imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView txtView = findViewById(R.id.track_title);
		if(txtView != null) {
			txtView.setTextColor(primaryColor);
		}

		txtView = findViewById(R.id.time_current);
		if(txtView != null) {
			txtView.setTextColor(primaryColor);
		}

		imgView = findViewById(R.id.stop);
		if(imgView != null) {
			imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void savePrefs() {
		// Stores the first fully visible row, or 0 when none is, plus the playlist's state and
		// current index. Nothing is written before the layout manager exists.
		int index = 0;

		if(layoutManager != null) {
			int realPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(realPos != -1) {
				index = realPos;
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}	
			}
		}
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// Looks first at the activity's playlist, then at the service, and defaults to SEQUENTIAL.
		Playlist.ShuffleMode mode = null;

		if (mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			} else if(audioService != null) {
				mode = audioService.getShuffleMode();
			}
		}

		return mode != null ? mode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	private Playlist.RepeatMode getPlaylistRepeatMode() {
		// OFF when there is no playlist.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is forced into the action bar; otherwise it is removed from the inflated menu.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh action stays only for expandable playlists. A spinner requested earlier
		// starts now that the item exists.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Items that leave didSomething false, such as the shuffle entries, are also offered to
		// the base class.
		boolean didSomething = false;

		switch (menuItem.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			didSomething = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			didSomething = true;
			break;
		case R.id.refresh:
		{
			// The scroll position is saved before expanding, so refreshList can restore it when
			// the new list arrives.
			savePrefs();
            expandPlaylist();

			eventName();
			getActivityTitleForAnalytics();

			didSomething = true;
			break;
		}
		case R.id.share: {
			didSomething = true;

			String text = "";
			// The service's current track comes first, with the placeholder text ignored. The
			// playlist's current item is used next, and the app title last.
			if(audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				if(title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					title = getString(R.string.listening_to, title);
					text = title;
				}

				AudioItem item = audioService.getCurrentItem();
				if(item != null && item.isShareable()) {
					if(text.length() > 0) text += " ";

					text += item.uri;
				}
			} else if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					AudioItem item = playlist.getCurrentItem();
					text = formatNowPlaying(item);
				}
			}

			if (text == null || text.length() == 0) {
				text = getString(R.string.listening_to, AppTitles.getTitle(this, themeIndex));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);

			break;
		}
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null); 
				didSomething = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); 
				didSomething = true;
			}
			break;
		case R.id.repeat_mode_all: 
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); 
				didSomething = true;
			}
			break;
		}

		return didSomething || super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving on every pause keeps "listIndex", "playerState" and "currentTrack" current.
		savePrefs();
		retainedInstance = false;
	}

	@Override
    protected void onRestart() {
        super.onRestart();

        // Coming back to an expandable playlist re-runs whichever step the manager last finished:
        // EXPANDED expands again, and SAVED loads with a maximum age of 86,400,000 ms (24 hours).
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio240215_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
	}
	
	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change.
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		if(gettingTrackInfo != null) {
			state.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}

		state.putString("LastBad7Html", lastBad7Html);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Check if the dialog is still around
		if(showingTrackInfo && trackInfoView != null) {
			View svView = trackInfoView.findViewById(R.id.scrollview);
			if(svView != null) {
				trackInfoScrollY = svView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefresh);

		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		state.putString("StatusText", statusText);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Views are wired first, then instance state is restored, then the playlist is either
		// loaded through the manager, built directly or left to a running manager job. Theme
		// colours come last.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio240215_activity_title);

		// Initialize the view
		ViewStub vs = findViewById(R.id.music_controls);
		if(vs != null) {
			vs.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated controls keep the id from their own layout.
			vs.setInflatedId(View.NO_ID);
			if(vs.inflate() != null) {
			} else {
				vs.setVisibility(View.GONE);
			}
		}

		if(playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if(stopButton == null) {
			stopButton = findViewById(R.id.stop);
		}

		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Assumes the layout always has R.id.recycler; later code uses recyclerView without
		// checks.
		recyclerView = findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppTitles.getDefaultIndex(this);
        }

        // True when track info was being shown or fetched before the restart
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so recreation does not replay the
		// track.
		if(intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		} 

		autoPlayPending = false;
		// While the manager is idle, an expandable list is loaded with a 24-hour maximum age, or 0
		// when track info is being restored. Otherwise the list is built from the resource arrays
		// and shown at once. While the manager is busy, its broadcasts will deliver the list.
		if(!Radio240215_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio240215_track_types,
					R.array.Radio240215_track_files);

			if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio240215/radio_playlist_838852_605259_240215";
				expander = expander.withResources(this,
						R.array.Radio240215_track_files,
						R.array.Radio240215_track_titles,
						R.array.Radio240215_track_descriptions,
						R.array.Radio240215_track_types);

				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();

				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio240215_track_types,
						R.array.Radio240215_track_files);
				// Only on a fresh start; after recreation needRefresh and playlistExpandable came
				// from instance state.
				needRefresh = playlistExpandable;
			}

			if (Radio240215_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm =
				(WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = wm.getDefaultDisplay();
		if(defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}

		// -1 selects theme colours until onToolbarSwatchReady supplies a tuned one.
		applyToolbarTheme(-1);   
	}

	/**
	 * The inflated body of dialog 2. onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows the collected track info; dialog 3 is the indeterminate progress shown
		// while fetching. Other ids go to the base class.
		Dialog dialog = null;

		switch(id) {
		case 2: {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true);
			builder = builder.setView(trackInfoView);
			builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			});
			builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});

			dialog = builder.create();
			break;
		}
		case 3: {
			// Get info
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the running task and removes the
						// dialog, so the next showDialog(3) builds a fresh one.
						if(infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				};

			progressDialog.setOnCancelListener(cancelListener);

			dialog = progressDialog;
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);

    	// Dialog 2 fills each section and hides its heading, line and text when the field is
    	// empty. Dialog 3 starts the fetch for gettingTrackInfo.
    	if(id == 2) {
    		if(showingTrackInfo && trackInfoView != null) {
    			TextView txtView;

				View headView;
				View lineView;

                txtView = trackInfoView.findViewById(R.id.title_text);
                if(txtView != null) {
                    String text = "";
                    if(trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        text = getString(R.string.track_has_no_title);
                    } else {
                        text = trackInfoTitle;
                    }

                    txtView.setText(text);
                }

                headView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                txtView = trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if(headView != null) headView.setVisibility(View.GONE);
                    if(lineView != null) lineView.setVisibility(View.GONE);
                    if(txtView != null) txtView.setVisibility(View.GONE);
                } else {
                    if(headView != null) headView.setVisibility(View.VISIBLE);
                    if(lineView != null) lineView.setVisibility(View.VISIBLE);
                    if(txtView != null) {
                        txtView.setText(trackInfoArtist);
                        txtView.setVisibility(View.VISIBLE);
                    }
                }

                headView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                txtView = trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if(headView != null) headView.setVisibility(View.GONE);
                    if(lineView != null) lineView.setVisibility(View.GONE);
                    if(txtView != null) txtView.setVisibility(View.GONE);
                } else {
                    if(headView != null) headView.setVisibility(View.VISIBLE);
                    if(lineView != null) lineView.setVisibility(View.VISIBLE);
                    if(txtView != null) {
                        txtView.setText(trackInfoAlbum);
                        txtView.setVisibility(View.VISIBLE);
                    }
                }

                headView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                txtView = trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear == null || trackInfoYear.length() == 0) {
                    if(headView != null) headView.setVisibility(View.GONE);
                    if(lineView != null) lineView.setVisibility(View.GONE);
                    if(txtView != null) txtView.setVisibility(View.GONE);
                } else {
                    if(headView != null) headView.setVisibility(View.VISIBLE);
                    if(lineView != null) lineView.setVisibility(View.VISIBLE);
                    if(txtView != null) {
                        txtView.setText(trackInfoYear);
                        txtView.setVisibility(View.VISIBLE);
                    }
                }

                headView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                txtView = trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast == null ||
                        trackInfoShoutcast.length() == 0) {
                    if(headView != null) headView.setVisibility(View.GONE);
                    if(lineView != null) lineView.setVisibility(View.GONE);
                    if(txtView != null) txtView.setVisibility(View.GONE);
                } else {
                    if(headView != null) headView.setVisibility(View.VISIBLE);
                    if(lineView != null) lineView.setVisibility(View.VISIBLE);
                    if(txtView != null) {
                        txtView.setText(trackInfoShoutcast);
                        txtView.setVisibility(View.VISIBLE);
                    }
                }

                headView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                txtView = trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription == null ||
                        trackInfoDescription.length() == 0) {
                    if(headView != null) headView.setVisibility(View.GONE);
                    if(lineView != null) lineView.setVisibility(View.GONE);
                    if(txtView != null) txtView.setVisibility(View.GONE);
                } else {
                    if(headView != null) headView.setVisibility(View.VISIBLE);
                    if(lineView != null) lineView.setVisibility(View.VISIBLE);
                    if(txtView != null) {
                        txtView.setText(trackInfoDescription);
                        txtView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// Posted so the saved offset applies after the new text has been laid
							// out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
                    }
                }
            }
    	} else if(id == 3) {
    		// Get track info
    		final AudioItem item = gettingTrackInfo;
    		// With nothing to fetch, the progress dialog is removed through a post, after this
    		// prepare call returns.
    		if(item == null) {
    			if(handler != null) {
                    handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
    			}
    		} else if(item.type.isLiveStream()) {
    			// Live streams ask the stream for its stats unless this URL already failed; a
    			// failed URL shows only the item's own fields.
    			if(isNotLastBad7(item.uri)) {
    				gettingTrackInfo = item;
    				MetadataFetchTask.ResolveListener statsListener = new MetadataFetchTask.ResolveListener() {
						@Override
						public void onResolved(StreamStats stats) {
							showTrackInfo(item, stats);
						}

						@Override
						public void onError(String url, int error) {
							// A server that answers without stats (-1, -3) is not asked again.
							if (error == -1 || error == -3) lastBad7Html = url;
						}
					};

					MetadataFetchTask trackInfoTask = new MetadataFetchTask(statsListener);
    				infoTask = trackInfoTask;
                    trackInfoTask.execute(item.uri);
    			} else {
    				showTrackInfo(item, StreamStats.empty());
    			}
    		} else {
    			// Other items read tags, from the packaged asset file or over HTTP. The callback
    			// always hops to the UI thread through the handler before touching dialogs.
    			gettingTrackInfo = item;
				TrackInfoCallback infoTaskListener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						final String title = info != null ? info.title : "", album = info != null ? info.album : "";
						final String artist = info != null ? info.artist : "", year = info != null ? info.year : "";
						infoTask = null;
						gettingTrackInfo = null;

						if(handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);

									// A missing or empty tag title falls back to the item's title;
									// the stats field is blanked because files carry none.
									trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;

									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};

                if (item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(infoTaskListener);
                    infoTask = task;

                    try
                    {
                        // The asset path is relative to the playlist's folder, if it has one
                        String path;
                        {
                            String narrowPath;
                            narrowPath = item.uri;

							// Asset paths are relative to the playlist folder. Example: folder "f"
							// and uri "a.mp3" open "f/a.mp3". An empty folder opens "a.mp3".
							String folder = playlist.folder;
							if(folder == null || "".equals(folder)) {
								path = narrowPath;
                            } else {
								path = folder + "/" + narrowPath;
                            }
                        }

                        AssetFileDescriptor afd = getAssets().openFd(path);
                        task.execute(afd);
                    } catch(IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        gettingTrackInfo = null;
                        if(handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, StreamStats.empty());
								}
							});
                        }
                    }
    			} else {
                    HttpTrackInfoTask task = new HttpTrackInfoTask(infoTaskListener);
                    infoTask = task;

                    task.execute(item.uri);
                }
    		}
    	}
    }

	private void showTrackInfo(final AudioItem item,
							   final StreamStats stats) {
		// Cleared at once so a cancel arriving before the posted runnable finds no task to stop.
		infoTask = null;
		gettingTrackInfo = null;

		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String lineEnd = System.getProperty("line.separator");

					// Empty stats show just the item title. Otherwise the song title is appended
					// after two line breaks, and the stats block lists online state, listeners,
					// peak, maximum and bitrate. A nonzero status counts as online.
					if(stats == null || (stats == StreamStats.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						if(stats.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineEnd + lineEnd +
									stats.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						int onlineFlag = stats.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline;

						trackInfoShoutcast =
								getString(onlineFlag) + lineEnd +
										getString(R.string.metadata_current_listeners,
												stats.currentListeners, stats.uniqueListeners) + lineEnd +
										getString(R.string.metadata_peak_listeners,
												stats.peakListeners) + lineEnd +
										getString(R.string.metadata_max_listeners,
												stats.maxListeners) + lineEnd +
										getString(R.string.metadata_bitrate,
												stats.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);  

					isNotLastBad7(item.uri);
				}
			});
		}
    }

    @Override
    protected void onStart() {
        // Binding is requested once per start. The three receivers are registered only when not
        // already held. The final sync covers a service that was bound before this start.
        super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.BelbeLor.PandaRadioApp.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.BelbeLor.PandaRadioApp.broadcast.STATE_CHANGED");
			filter.addAction("com.BelbeLor.PandaRadioApp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.BelbeLor.PandaRadioApp.broadcast.POSITION_CHANGED");
			filter.addAction("com.BelbeLor.PandaRadioApp.broadcast.TRACK_CHANGED");
			filter.addAction("com.BelbeLor.PandaRadioApp.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.BelbeLor.PandaRadioApp.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.BelbeLor.PandaRadioApp.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.SampleStudio.PandaRadioApp.Radio240215.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.SampleStudio.PandaRadioApp.Radio240215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.SampleStudio.PandaRadioApp.Radio240215.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.SampleStudio.PandaRadioApp.Radio240215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.SampleStudio.PandaRadioApp.Radio240215.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		syncPlaybackUi();
	}

	@Override
	protected void onStop() {
		// Stops the blink, saves an expandable playlist unless the manager is already saving or
		// expanding, then cancels cache work, unbinds and unregisters. This undoes onStart, so the
		// next onStart binds and registers again.
		super.onStop();
		blinkRunner.stop();

		if (playlistExpandable && !Radio240215_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

        // Forget about the status text/seek bar fields
		trackTitleView = null;
		seekBar = null;
        hideRefreshSpinner();
	}	

	@Override
	protected void onDestroy() {
		// A running info task is cancelled so its callback does not post dialog work to a
		// destroyed activity.
		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		gettingTrackInfo = null;
		audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {

	}

	private void loadPlaylist(long maxAgeMillis) {
		// Asks the manager to read the saved playlist file if it is no older than maxAgeMillis;
		// the reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.SampleStudio.PandaRadioApp.Radio240215.PlaylistManager.action.LOAD", null,
				this, Radio240215_PlaylistManager.class);
		intent.putExtra("com.SampleStudio.PandaRadioApp.PlaylistManager.extra.FILENAME", "Radio240215_playlist.json");
		intent.putExtra("com.SampleStudio.PandaRadioApp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		// The manager reads the list to save from its static slot, so it is set before the SAVE
		// request starts.
		Intent intent = new Intent("com.SampleStudio.PandaRadioApp.Radio240215.PlaylistManager.action.SAVE", null, this,
				Radio240215_PlaylistManager.class);
		intent.putExtra("com.SampleStudio.PandaRadioApp.PlaylistManager.extra.FILENAME", "Radio240215_playlist.json");
		Radio240215_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	private void showRefreshSpinner() {
		// With the refresh item present its action view is expanded now. Otherwise
		// progressWhenReady makes onCreateOptionsMenu start it later.
		boolean startWhenReady = false;
		if (refreshMenuItem != null) {
			startWhenReady = false;

			MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			startWhenReady = true;
		}

		progressWhenReady = startWhenReady;
	}

	private void hideRefreshSpinner() {
		// Also clears any deferred request, so a menu built later will not start the spinner.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenReady = false;
	}

	// Brings the cache state of each playlist item in line with the files on disk
	// and with what the audio service is currently doing.
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

		/**
		 * Runs off the UI thread and returns whether any cache entry changed. With a service it
		 * fixes download flags, re-queues queued items when the network is up, stops stale playing
		 * marks and marks the current item's state. Without one it only fixes download flags.
		 * Loops stop early when cancelled.
		 */
		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean changed = false;

			if (playlist != null && audioCacheService != null) {
				boolean storageAvailable = DeviceState.isStorageAvailable();
				boolean networkAvailable = DeviceState.isNetworkAvailable();

				if (audioService != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When another playlist is playing, an empty item stands in, so no row counts
					// as current.
					AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String url = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);

						if (audioCacheService.isTracked(url)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(url);
							// A downloaded flag whose file is gone, or whose storage is
							// unavailable, is cleared. A DOWNLOADED state without the flag gains
							// the flag if the file exists, and otherwise falls back to NONE.
							if (cacheItem.downloaded) {
								if (!(storageAvailable && fileExists(cacheItem.fileName))) {
									audioCacheService.setItemDownloaded(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageAvailable && fileExists(cacheItem.fileName)) {
									audioCacheService.setItemDownloaded(url, true);
								} else {
									audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									audioCacheService.queueDownload(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!playingThisPlaylist || !isCurrent)) {
								audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						if (playingThisPlaylist && isCurrent) {
							CacheItem.CacheState newState;
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								} else {
									newState = CacheItem.CacheState.PLAYING;
								}
							} else {
								// A current item that is neither playing nor paused keeps its
								// stored state.
								if (!audioService.isPaused()) {
									continue;
								}
								newState = CacheItem.CacheState.PAUSED;
							}
							audioCacheService.setItemStatus(url, newState);
							changed = true;
						}
					}
				} else {
					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String url = item.uri;
						if (audioCacheService.isTracked(url)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(url);
							if (cacheItem.downloaded) {
								if (storageAvailable && fileExists(cacheItem.fileName)) {
									continue;
								}
								audioCacheService.setItemDownloaded(url, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (storageAvailable && fileExists(cacheItem.fileName)) {
									audioCacheService.setItemDownloaded(url, true);
								} else {
									audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// Rows redraw only when the task finished uncancelled and reported a change.
			if (!isCancelled() && result && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
