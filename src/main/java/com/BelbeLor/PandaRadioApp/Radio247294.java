/*
 * An Android screen that shows one radio station's playlist and controls playback through a bound
 * AudioService. The playlist is built in one of two ways. It is built directly from resource
 * arrays, or, when those arrays need expanding, it comes from Radio247294_PlaylistManager, which
 * loads a saved JSON file or expands the resources and reports back through local broadcasts.
 * onStart binds the service and registers three receivers, and onStop undoes both, so UI updates
 * from broadcasts arrive only while the screen is started. Play, pause and stop are sent as
 * service intents. A context menu offers track info dialogs fetched by background tasks, ringtone
 * setting behind permission round trips, sharing, and cache actions. Track info, refresh progress
 * and status text survive recreation through the saved-instance Bundle.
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
 * Implements the click, item-click and context-menu interfaces so the same instance can be handed
 * three times to PlaylistAdapter when the adapter is created. The View.OnClickListener side also
 * serves the play, pause and stop buttons wired in onCreate.
 */
public class Radio247294 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker. isParentReachable queries it
     * with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Background colour taken from the toolbar swatch in onToolbarSwatchReady and painted onto the
     * music controls bar.
     */
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    /**
     * Last text passed to setTitleText. It is saved and restored with the instance state, and the
     * receiver compares it with the no_track string to decide whether a stop should blank the
     * title.
     */
    private String statusText;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Default tint for the controls and text until applyThemeColor replaces it with a colour from
     * the theme or the toolbar swatch.
     */
    private int primaryTextColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;
    /**
     * True when the track arrays need expanding by the playlist manager service. It selects the
     * manager path over a direct build in onCreate, and it makes onStop save and onRestart reload
     * the playlist.
     */
    private boolean playlistExpandable;

    /**
     * Request to start playback at the first row once both the playlist and the service are
     * available. It is consumed and cleared by whichever of onServiceConnected or
     * refreshPlaylistView gets there first.
     */
    private boolean autoPlayPending;
    /**
     * Row index from the "AutoPlayTrack" extra, or -1 for none. It takes precedence over
     * autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * serviceBound is set only in onServiceConnected. serviceBinding is set as soon as a bind is
     * requested. Together they stop onStart from binding twice while a connection is still
     * pending, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects, so nothing keeps a loader tied to a dead
     * service.
     */
    private CacheHelper pendingLoader;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * -1 until onCreate picks the default station index. The share actions use it to fall back to
     * the station title.
     */
    int stationId = -1;

    /**
     * Ringtone choice (1 ringtone, 2 notification, 3 alarm) kept across the permission and
     * write-settings round trips. It is also used as the permission request code, and -1 means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * List position of the track awaiting the ringtone action, paired with pendingRequestCode and
     * reset to -1 together with it.
     */
    private int pendingRequestType = -1;

    /**
     * A single Toast is reused so that a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Feature switches for context menu entries. Each entry is added, and acted on, only while its
     * flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Keeps the refresh menu item. onCreateOptionsMenu removes the item when this is false.
     */
    private boolean needRefreshAction;
    /**
     * Set when progress is requested before the options menu, and with it refreshItem, exists.
     * onCreateOptionsMenu replays the request once the item is found.
     */
    private boolean startProgressPending;
    private MenuItem refreshItem;

    /**
     * True only between onRetainCustomNonConfigurationInstance and the following onPause.
     */
    private boolean retainingInstance;
    /**
     * Visibility phase for the next blink tick. Each tick applies it and then inverts it.
     */
    private boolean titleBlink = false;
    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread, including those posted from background task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display when the screen was created.
     */
    private int displayRotation = -1;

    /**
     * While playback is paused, the elapsed time view flashes by toggling between VISIBLE and
     * INVISIBLE on each timer tick. It is started on Paused, stopped on every other state change
     * and in onStop, and callers restore VISIBLE after stopping it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlink ? View.VISIBLE : View.INVISIBLE);
                titleBlink = !titleBlink;
            }
        }
    });

    /**
     * Polls the service position and writes it to the seek bar and the time label, then reposts
     * itself after 1000 ms while the service still reports playing. It stops rescheduling itself
     * as soon as playback halts. A position of -1 means no position and is shown as "0:00".
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Receives the playback service once the bind started in onStart or playTrackAt completes, and
     * syncs the UI and the playlist to it.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // Reconnecting while the service is paused on this playlist resumes the flashing time
            // display that onStop stopped.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                // A service with no tracks is given this screen's playlist, without starting
                // playback.
                if (current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When the service already plays this same list, its instance is adopted so
                    // current index and playback state match the service. The adapter is repointed
                    // to that instance. A different playlist in the service is left untouched.
                    if (playlist.isSamePlaylist(current)) {
                        playlist = current;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                }

                // Pending autoplay is honoured only here and in refreshPlaylistView, because both
                // the service and a playlist must exist. Clearing the flags prevents a second
                // start on a later reconnect.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Cache service connection. On connect it switches to the shared cache file and folds this
     * station's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");

            audioCacheService.mergeAndDeleteCache("Radio247294_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

// Track info

    boolean showingTrackInfo;
    /**
     * Root of the inflated track info layout. It is needed to read the scroll offset on save and
     * to fill the fields in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, saved with the instance state and reapplied after the
     * dialog lays out.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Running metadata or tag fetch. It is cancelled from the progress dialog or onDestroy and
     * cleared when showTrackInfo runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched. It survives recreation through the Bundle so the request
     * can be resumed.
     */
    AudioItem pendingTrackItem;
    /**
     * URI compared in hasNewHtml. A live stream whose URI equals this value skips the network
     * fetch and shows empty stats. It is volatile so a write from another thread is seen here.
     */
    volatile String lastBadHtml;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio247294_activity_title);
    }

    /**
     * Supplies the audio_main layout. onCreate then fills its music_controls stub.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters. Controls are inflated and wired first, then the list is set up and the saved
     * state restored. Autoplay extras are read next, and only then is the playlist built or
     * requested, because that path reads the restored flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(Radio247294.this);

        setToolbarTitle(R.string.Radio247294_activity_title);

        // The stub is replaced by the radio controls layout. NO_ID keeps the id declared in that
        // layout, and an inflation that returns null hides the stub instead.
        final ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Rows never change the RecyclerView's own size, which lets the adapter's data
        // notifications skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppTitles.getDefaultIndex(this);
        }

        boolean shouldLoadPlaylist = false;

        // Every key read here is written by onSaveInstanceState. shouldLoadPlaylist turns true
        // when a track info fetch was in flight, so the saved playlist is reloaded regardless of
        // age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                shouldLoadPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        // Autoplay extras are read only on first creation, so recreating the screen after rotation
        // does not start the track again.
        if (startingIntent != null && savedInstanceState == null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle: an expandable list loads its saved file, with a maximum age of
        // 0 ms when track info must be restored and otherwise 86400000 ms, which is 24 × 60 × 60 ×
        // 1000 ms or one day. Other lists are built synchronously from resource arrays and shown
        // at once.
        if (! Radio247294_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio247294_track_types, R.array.Radio247294_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistFile(showingTrackInfo || shouldLoadPlaylist ? 0L : 86400000L);
            }
            else {
                // Built here only for lists that need no expansion, so the adapter has data
                // without waiting for a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio247294/radio_playlist_838852_605259_247294";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio247294_track_files, R.array.Radio247294_track_titles, R.array.Radio247294_track_descriptions, R.array.Radio247294_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // The manager is still busy, so its broadcast will deliver the list. A fresh start
            // recomputes the flags, and an expansion in progress shows the refresh spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio247294_track_types, R.array.Radio247294_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio247294_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // getDefaultDisplay can be null, and then displayRotation stays at -1.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to resolve the colour from the toolbar theme instead of a
        // swatch.
        applyThemeColor(-1);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Private preferences file holding the shuffle and repeat modes written by setShuffleMode and
     * setRepeatMode.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.ExampleStudio.PandaRadioApp.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Precedence is this screen's playlist, then the service's mode, then SEQUENTIAL when neither
     * exists, so the result is never null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Persists the first fully visible row (NO_POSITION becomes 0) under "listIndex" in the
     * screen's own preferences, where refreshPlaylistView reads it to restore the scroll. Playback
     * state and current index are added only when a playlist exists. commit writes synchronously
     * before returning.
     */
    private void savePlaybackState() {
        // Save the scroll position
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) { pos = 0; }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the bound service's playlist is this station's list. Most UI updates and
     * broadcast handling are gated on this.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android M no runtime check exists, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Counts the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE. A missing
     * telephony service is also treated as available.
     */
    private boolean isPhoneAvailable() {
        boolean available = false;
        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            available = true;
        }
        return available;
    }

    /**
     * Expands the refresh item's action view as a spinner. Without a menu yet, it records the
     * request so onCreateOptionsMenu can replay it.
     */
    private void showRefreshProgress() {
        startProgressPending = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        else {
            startProgressPending = true;
        }
    }

    /**
     * Collapses the spinner and drops any pending request, so a later menu creation does not show
     * it again.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * Does nothing unless the service is playing this list. With a current track it shows title
     * and elapsed time and restarts the 1 s progress ticker while playing. It always finishes by
     * matching the play and pause buttons to the service.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                int pos;
                // The title is written only when the cached view reference is null. onStop and
                // playTrackAt clear it to force a refresh.
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                if ((pos = audioService.getPosition()) != -1) {
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressTicker, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows exactly one of play and pause. The playing flag is ignored unless the service is on
     * this list, so another station's playback still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Paired with onStop: a bind and each receiver are created only if not already present, so
     * repeated starts do not double-register.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service if it's not already bound
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            // Bind intent carrying player type 3, the value this screen also writes to
            // audioService.playerType everywhere it hands over a playlist.
            Intent serviceIntent = new Intent("com.BelbeLor.PandaRadioApp.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Service state, title, position, track and error broadcasts feed AudioServiceReceiver,
        // which updates this screen's controls.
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelbeLor.PandaRadioApp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BelbeLor.PandaRadioApp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelbeLor.PandaRadioApp.Radio247294.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BelbeLor.PandaRadioApp.Radio247294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BelbeLor.PandaRadioApp.Radio247294.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BelbeLor.PandaRadioApp.Radio247294.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BelbeLor.PandaRadioApp.Radio247294.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws current state straight away, in case the service was already bound and no
        // broadcast is coming.
        refreshPlaybackUi();
    }

    /**
     * Coming back from stopped: if the manager's last status is EXPANDED the list is expanded
     * again, and if SAVED the saved file is loaded with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio247294_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Mirrors the keys read in onCreate. The scroll offset is captured only while the info dialog
     * is showing and its scroll view is found, otherwise the previous value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that the instance is being retained for a configuration change. onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Scroll position and playback state are saved on every pause, because onStop is not reached
     * in every case.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stops the blinker, saves an expandable playlist unless the manager is already writing it,
     * cancels cache syncing, unbinds, and unregisters receivers. View references are dropped so
     * the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        blinker.stop();

        if (playlistExpandable) {
            if (! Radio247294_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track info fetch so its callback cannot touch this screen after destruction.
     */
    @Override
    protected void onDestroy () {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Share is pinned to the toolbar or removed. The refresh item is kept only when
     * needRefreshAction is set, and its reference is stored for showRefreshProgress.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // The menu now exists, so a spinner requested earlier is shown.
            if (startProgressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Three-argument overload from the base activity.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for items consumed here. Shuffle items leave handled false, so they also reach
     * the base class handler after the mode is changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // Share text is built in priority order: the service's now-playing text plus the URI of a
        // shareable current item; then the playlist's current item through describeTrack; then the
        // station title when both give nothing.
        case R.id.share:
            {
                String shareString = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, title);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isShareable()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += currentTrack.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareString = describeTrack(playlist.getCurrentItem());
                }
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, AppTitles.getTitle(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(shareIntent);
                handled = true;
            }
            break;
        // Saves the scroll row first so the list can return there after the expanded playlist
        // arrives through PLAYLIST_EXPANDED.
        case R.id.refresh:
            savePlaybackState();
            loadPlaylistFromResources();
            eventPrefix();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        if (! handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return handled;
    }

    /**
     * Formats a track as title, then a parenthesised album, artist and year, skipping empty parts,
     * then the URI if shareable, wrapped in the listening_to string. Example: title "Song", no
     * album, artist "Band", year "1999" gives "Song (Band, 1999)". An item with no title falls
     * back to its URI alone.
     */
    private String describeTrack(AudioItem item) {
        String trackName = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                boolean haveAlbum = (item.album != null && item.album.length() > 0);
                boolean haveArtist = (item.artist != null && item.artist.length() > 0);
                boolean haveYear = (item.year != null && item.year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    trackName = item.title + " (";
                    if (haveAlbum) {
                        trackName += item.album;
                        if (haveArtist) {
                            trackName += ", " + item.artist;
                        }
                        if (haveYear) {
                            trackName += ", " + item.year;
                        }
                    }
                    else if (haveArtist) {
                        trackName += item.artist;
                        if (haveYear) {
                            trackName += ", " + item.year;
                        }
                    }
                    else if (haveYear) {
                        trackName += item.year;
                    }
                    trackName += ")";
                }
                else {
                    trackName = item.title;
                }

                if (item.isShareable()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            }
            else {
                if (item.uri != null && item.uri.length() > 0) {
                    trackName = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Colour -1 resolves the primary colour of the toolbar theme, and any other value is used as
     * given. The toolbar text colour is derived from it through the theme's secondary colour. The
     * colour then tints the play, pause and stop icons and the title and time text.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int defaultTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (defaultTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, defaultTheme));
                primaryTextColor = color;
            }
        }
        else {
            primaryTextColor = color;
        }
        toolbarTextColor = primaryTextColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme), primaryTextColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTextColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTextColor);
        }
        imageView = findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A swatch background of -1 leaves the controls bar colour unchanged. The text colour is
     * applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultBackgroundColor, int defaultTextColor) {
        if (defaultBackgroundColor != -1) {
            toolbarColor = defaultBackgroundColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(defaultTextColor);
    }

    /**
     * Sets the mode on both this screen's playlist and the service's one, which may be different
     * objects, and persists it under PLAYLIST_MODE. A non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist current = (audioService != null ? audioService.getPlaylist() : null);
        if (current != null) {
            current.shuffleMode = mode;
        }

        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, except the service is told through setRepeatMode and the
     * value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Records the text in statusText even when no title view exists, so it can be restored after
     * recreation.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // Dialog 2 shows the track info, dialog 3 is the progress dialog while it is fetched
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog views are created once here and refilled in onPrepareDialog each time they are
        // shown.
        Dialog dialog = null;
        switch (id) {
        case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
        case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the fetch and drops the pending item, so a
                // late result cannot open the info dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                dialog = progressDialog;
                break;
            }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * For the info dialog, each section's heading, divider and text are shown only when the field
     * is non-empty; a missing title uses a placeholder. For the progress dialog, it starts the
     * fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Scrolling is posted to the scroll view, so it runs after layout, once
                        // the text has height to scroll through.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }
            }
            break;
        case 3:
            {
                // Live streams fetch stream statistics unless the URI matches lastBadHtml. Other
                // tracks read tags, from the packaged asset file or over HTTP. Each listener
                // receives this screen and the item.
                final AudioItem pendingItem = pendingTrackItem;
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        if (hasNewHtml(pendingItem.uri)) {
                            pendingTrackItem = pendingItem;
                            MetadataFetchTask.ResolveListener statsListener = new MetadataFetchTask.ResolveListener() {
                                @Override
                                public void onResolved(StreamStats stats) {
                                    showTrackInfo(pendingItem, stats);
                                }

                                @Override
                                public void onError(String url, int error) {
                                }
                            };
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new Radio247294_StatsListener(this, pendingItem));
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[] { pendingItem.uri });
                        }
                        else {
                            showTrackInfo(pendingItem, StreamStats.empty());
                        }
                    }
                    else {
                        pendingTrackItem = pendingItem;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(pendingItem, StreamStats.empty());
                            }
                        };
                        if (pendingItem.isAsset()) {
                            AssetTrackInfoTask assetFetchTask = new AssetTrackInfoTask(new Radio247294_TagsListener(this, pendingItem));
                            trackInfoTask = assetFetchTask;
                            try {
                                String assetFile = pendingItem.uri;
                                String folder = playlist.folder;
                                // Asset paths are resolved under the playlist folder when one is
                                // set: folder "a/b" and URI "x.mp3" open "a/b/x.mp3".
                                if (folder != null && ! "".equals(folder)) {
                                    assetFile = folder + "/" + assetFile;
                                }
                                assetFetchTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFile) });
                            }
                            catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            HttpTrackInfoTask httpTask = new HttpTrackInfoTask(new Radio247294_TagsListener(this, pendingItem));
                            trackInfoTask = httpTask;
                            httpTask.execute(new String[] { pendingItem.uri });
                        }
                    }
                }
                else {
                    // With no pending item, for example after a cancel, the progress dialog is
                    // closed on the next handler pass.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        default:
            break;
        }
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by
     * requestWriteSettingsAndSet. With permission granted, the stored choice and position are
     * retried; otherwise they are discarded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    setAudioAsRingtone(pendingRequestCode, pendingRequestType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1–3 are the ringtone choices passed as request codes in setAudioAsRingtone.
     * pendingRequestType holds the position. Pending values are cleared after every result,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Play hands the whole playlist to the service and starts it at the list's current index. Prev
     * and next go through the service only when it is playing this list. Otherwise they move the
     * selection locally and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int lastTrack = 0;
                    if (playlist != null) {
                        lastTrack = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.BelbeLor.PandaRadioApp.extra.TRACK_INDEX", lastTrack);
                    intent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 3);

                    startService(intent);
                    eventPrefix();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, reading the current one through
                // getPlaylistMode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each press cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist
                // the cycle starts as if at OFF.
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
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String eventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    // Loading, saving, and expanding the playlist

    private void loadPlaylistFile(long maxAgeMilliseconds) {
        // Asks the playlist manager to load the saved playlist
        Intent intent = new Intent("com.BelbeLor.PandaRadioApp.Radio247294.PlaylistManager.action.LOAD", null, this, Radio247294_PlaylistManager.class);
        intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME", "Radio247294_playlist.json");
        // onCreate passes 0 when track info must be restored and 86400000 otherwise. onRestart
        // passes 86400000. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast.
        intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Seeds the manager's shared current playlist with the folder, modes and id, then sends the
     * resource array ids for expansion with saving afterwards. The result arrives as
     * PLAYLIST_EXPANDED, which also hides the spinner shown here.
     */
    private void loadPlaylistFromResources() {
        Intent intent = new Intent("com.BelbeLor.PandaRadioApp.Radio247294.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio247294_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio247294/radio_playlist_838852_605259_247294";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio247294_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILES_RES_ID", R.array.Radio247294_track_files);
        intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio247294_track_titles);
        intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio247294_track_descriptions);
        intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio247294_track_types);
        intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME", "Radio247294_playlist.json");
        intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent is
     * sent, so the service writes this screen's current list to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.BelbeLor.PandaRadioApp.Radio247294.PlaylistManager.action.SAVE", null, this, Radio247294_PlaylistManager.class);
        intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME", "Radio247294_playlist.json");
        Radio247294_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, otherwise repoints it, and scrolls to the row saved by
     * savePlaybackState. Autoplay runs only when the service is stopped, or paused on a different
     * list, so playback already running on this list is not restarted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio247294);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int startIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(startIndex);
            }
        }

        if (playlist != null && audioService != null) {
            boolean playingPlaylist = false;
            if (autoPlayTrack >= 0) {
                playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playingPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playingPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track selected
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Gives up, leaving the service untouched, when the service holds some other station's
        // list. Otherwise it finds the current track in the loaded list: first by index, if the
        // service's current item still sits there, then by item and finally by URI. It copies the
        // service's playback state onto the loaded list and installs it.
        if (audioService != null && loadedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureLoaded();
                if (! currentPlaylist.isEqualTo(playlist)) {
                    if (! currentPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int pos = currentPlaylist.getCurrentIndex();
                    if (pos == -1 || ! AudioItem.isSame(currentPlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem songToPlay = audioService.getCurrentItem();
                        if (songToPlay != null) {
                            pos = loadedPlaylist.indexOf(songToPlay);
                            if (pos == -1) {
                                pos = loadedPlaylist.indexOf(songToPlay.uri);
                            }
                        }
                        else {
                            pos = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(pos)) {
                        loadedPlaylist.setCurrentIndex(pos);
                    }
                }
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    // Play a track

    private void playTrackAt(int index) {
        // The item is looked up through the adapter, so an index without an adapter row does
        // nothing beyond moving the current index.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.BelbeLor.PandaRadioApp.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached view makes refreshPlaybackUi write the new track title.
                trackTitleView = null;

                // If the service is not bound yet, the play intent is reused for the bind, and
                // onServiceConnected refreshes the UI instead.
                if (! serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    // Caching

    private CacheSyncTask cacheSyncTask;

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise it checks
     * the file at the service's resolved path.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass that reconciles the cache service's records for every playlist item with the
     * files on disk and with current playback. It returns whether anything changed, so
     * onPostExecute redraws only then. The activity field must be set before execute, because the
     * pass reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio247294 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean hasChanges = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Items from other playlists are compared with an empty item, so no row counts
                    // as current unless the service plays this list.
                    AudioItem currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(path)) {
                                // Check that audio files are really in the cache - user may have deleted them
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                // A record marked downloaded whose file is gone, or with caching
                                // switched off, is demoted. A DOWNLOADED state whose file exists
                                // is promoted, and otherwise reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (! (cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(path, false);
                                        hasChanges = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(path, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items are sent for download,
                                // except live streams and items that are not downloadable.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (! isCurrentPlaylist || ! isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    hasChanges = true;
                                }
                            }

                            // The current item gets STREAMING, PLAYING or PAUSED from the service.
                            // When the service is stopped the row is left as is and no change is
                            // counted.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                }
                                else {
                                    continue;
                                }
                                hasChanges = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the disk checks run. Rows whose records already match
                    // their files are skipped without counting a change.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.isTracked(path)) {
                                // Check that audio files are really in the cache - user may have deleted them
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(path, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(path, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                hasChanges = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(hasChanges);
        }

        /**
         * Redraws the rows only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanges = (Boolean)result;

            if (! isCancelled() && hasChanges && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // PlaylistAdapter callbacks

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Only valid positions get a menu. The position is stored as each entry's item id, so
        // onContextItemSelected reads it back from getItemId. Groups 6, 1, 2, 3 and 4 mean info,
        // ringtone, notification, alarm and share. The ringtone entry also requires a phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to the list, are ignored.
        if (position < 0) { return; }

        playTrackAt(position);

        eventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. A null URI counts as not new.
     */
    private boolean hasNewHtml(String fromUri) {
        return (fromUri != null && ! fromUri.equals(lastBadHtml));
    }

    /**
     * The item id is the list position and the group selects the action. Groups 1–3 set a sound,
     * directly or after asking for write-settings access. Group 4 shares. Groups 11–19 start,
     * queue, cancel or delete downloads, or play, pause, stop or reset the row. Unknown groups go
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int contextPosition = item.getItemId();
        if (contextPosition != -1) {
            int groupId = item.getGroupId();
            if (groupId == 6) {
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextPosition);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Opening the progress dialog runs onPrepareDialog, which starts the fetch
                        // for this item.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAudioAsRingtone(1, contextPosition);
                    }
                    else {
                        requestWriteSettingsAndSet(1, contextPosition);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAudioAsRingtone(2, contextPosition);
                    }
                    else {
                        requestWriteSettingsAndSet(2, contextPosition);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAudioAsRingtone(3, contextPosition);
                    }
                    else {
                        requestWriteSettingsAndSet(3, contextPosition);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextPosition);
                        if (audioItem != null) {
                            String shareString = describeTrack(audioItem);

                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to, AppTitles.getTitle(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareString);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextPosition);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist thisPlaylist = playlist;
                        String title = audioItem.title;

                        // The PendingIntent plays this row in the service once the download
                        // finishes. It carries the playlist id, the manager prefix and a second
                        // PendingIntent that reloads the saved playlist file. Each PendingIntent
                        // gets its own request code, so neither replaces the other.
                        Intent callbackIntent = new Intent("com.BelbeLor.PandaRadioApp.audio.action.PLAY", null, this, AudioService.class);
                        callbackIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.TRACK_INDEX", contextPosition);
                        callbackIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 3);
                        if (thisPlaylist != null) {
                            callbackIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYLIST_ID", thisPlaylist.id);
                        }
                        callbackIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYLIST_MANAGER_PREFIX", Radio247294_PlaylistManager.getPrefix());
                        if (title != null && ! title.isEmpty()) {
                            callbackIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio247294_PlaylistManager.createLoadIntent(this, "Radio247294_playlist.json");
                        callbackIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent callback = PendingIntent.getService(this, requestCode, callbackIntent, 0);

                        if (callback != null) {
                            // A bound cache service takes the download directly. Otherwise the
                            // same request goes out as an intent with autoplay set.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, callback);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.BelbeLor.PandaRadioApp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY_INTENT", callback);
                                startService(cacheIntent);
                            }
                            eventPrefix();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextPosition);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        // Queues without autoplay. The intent fallback sets AUTOPLAY false for the
                        // same reason.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.BelbeLor.PandaRadioApp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(contextPosition);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(contextPosition);
                eventPrefix();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the row is the current item of the list the service is
            // playing. Other rows fall through without sending anything.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextPosition)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextPosition)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // Resetting the current playing row also resets the service's playback. Any other row
            // only has its stored progress set to 0, and only when the cache service is bound.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updateUI = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextPosition)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(contextPosition), 0);
                        }
                        updateUI = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(contextPosition), 0);
                        updateUI = true;
                    }
                    if (updateUI) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextPosition);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(audioItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.BelbeLor.PandaRadioApp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            // Groups that break out of the switch still report the item as handled.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    // Service broadcast receiver

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is playing this station's list. Otherwise
         * the state changes drive the buttons, the blinker, the seek bar and the title. The state
         * extra must name a PlaybackState constant, since Enum.valueOf throws on null or unknown
         * names.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (! isPlayingPlaylist()) {
                return;
            }

            if ("com.BelbeLor.PandaRadioApp.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.STATE");
                intent.getIntExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // On stop, the seek bar is looked up again if needed so it can be reset to
                        // zero, and the title is cleared unless it already shows no_track.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row's playing indicator
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.BelbeLor.PandaRadioApp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates go to the seek bar when one exists and always to the time
                    // label. A missing extra counts as 0.
                    int position = intent.getIntExtra("com.BelbeLor.PandaRadioApp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.BelbeLor.PandaRadioApp.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.BelbeLor.PandaRadioApp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. When the service is stopped, new text is blanked
                // instead, unless the title currently shows no_track.
                String text = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTitleText(text);
            }
            else if ("com.BelbeLor.PandaRadioApp.broadcast.ERROR".equals(action)) {
                String errorName = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.ERROR_MESSAGE");
                if (errorName != null) {
                    setTitleText(errorName);
                }
            }
        }
    }

    // AudioCacheService broadcast receiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // SetRingtoneService broadcast receiver

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.BelbeLor.PandaRadioApp.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.BelbeLor.PandaRadioApp.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // PlaylistManager broadcast receiver

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED replace our playlist with the manager's, keep the current
         * repeat and shuffle modes.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both loading paths read the previous playlist's modes before replacing it.
            // PLAYLIST_NOT_LOADED falls back to expanding resources, and only an expansion error
            // hides the spinner.
            final String action = intent.getAction();

            if ("com.BelbeLor.PandaRadioApp.Radio247294.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced, so it tests whether the service had
                // no list or was playing the previous one.
                boolean loadedPlaylistCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio247294_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The freshly loaded list is saved back at once through the manager.
                    savePlaylist();

                    if (loadedPlaylistCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // If the service is paused on the reloaded list, the time display starts
                    // flashing again.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.BelbeLor.PandaRadioApp.Radio247294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                loadPlaylistFromResources();
            }
            else if ("com.BelbeLor.PandaRadioApp.Radio247294.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean loadedPlaylistCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio247294_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (loadedPlaylistCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.BelbeLor.PandaRadioApp.Radio247294.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.BelbeLor.PandaRadioApp.Radio247294.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant. Save and load errors are
                // ignored, and an expansion error only stops the spinner.
                String status = intent.getStringExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Records choice and position, then needs external storage write permission. If a rationale is
     * due, a confirm dialog asks first. The permission request uses the choice as its request
     * code, and onRequestPermissionsResult finishes the job. With permission already granted, the
     * sound is set straight away and the pending values are cleared.
     */
    private void setAudioAsRingtone(int ringtoneChoice, int position) {
        pendingRequestCode = ringtoneChoice;
        pendingRequestType = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio247294.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                            break;
                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneChoice);
            return;
        }
        switch (ringtoneChoice) {
        case 1:
            setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Opens the system write-settings screen for this app after confirmation. The result returns
     * to onActivityResult under request code 50. Cancel or dismiss discards the pending choice.
     */
    private void requestWriteSettingsAndSet(int ringtoneChoice, int position) {
        pendingRequestCode = ringtoneChoice;
        pendingRequestType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ExampleStudio.PandaRadioApp"));
                        startActivityForResult(intent, 50);
                    }
                    break;
                default:
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    /**
     * Needs mounted external storage, a valid index and a track that is not a live stream. The
     * ringtone type also needs a phone. The item, its folder and the type go to
     * SetRingtoneService. Each failure shows its own toast instead.
     */
    private void setRingtoneFromItem(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }
                if (selectedItem != null) {
                    if (! selectedItem.type.isLiveStream()) {
                        if ((isPhoneAvailable() || type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.BelbeLor.PandaRadioApp.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.BelbeLor.PandaRadioApp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.BelbeLor.PandaRadioApp.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted. Any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int resId = 0;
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

    /**
     * May be called from fetch listeners, so it clears the task state at once and posts all dialog
     * work to the main thread handler. With real stats the title becomes the item title, two line
     * breaks and the song title; for example "Station" and "Song A" gives "Station", a blank line,
     * then "Song A". Artist, album and year are cleared, and the status block comes from the
     * listener counts and bitrate.
     */
    void showTrackInfo(AudioItem item, StreamStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            final AudioItem playingTrack = item;
            final StreamStats trackInfo = stats;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    // Compared by identity with StreamStats.empty(), the object passed when no
                    // fetch ran.
                    if (trackInfo != null && trackInfo != StreamStats.empty()) {
                        String newLine = System.getProperty("line.separator");

                        trackInfoTitle = (trackInfo.getSongTitle().length() > 0 ? playingTrack.title + newLine + newLine + trackInfo.getSongTitle() : playingTrack.title);

                        shoutcast = getString(
                            trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                            getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = playingTrack.title;
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = playingTrack.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(playingTrack.uri);
                }
            });
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by the which argument.
     * Cancelling the dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
}
