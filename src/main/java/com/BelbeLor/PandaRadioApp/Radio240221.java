/*
 * Runs one radio playlist screen: a RecyclerView list of tracks plus play, pause and stop controls
 * that drive a bound AudioService. Playback commands go to the service as startService intents
 * carrying an action and a track index. The service's state, position, now-playing text and errors
 * come back as local broadcasts, and AudioServiceReceiver ignores them unless the service is
 * playing this same playlist. An expandable playlist is loaded, expanded and saved by
 * Radio240221_PlaylistManager, which hands the result back through its shared-playlist slot and a
 * broadcast; a fixed playlist is built directly from resource arrays in onCreate. onStart binds
 * the service and registers the receivers, onStop undoes both, and the saved instance state
 * carries the track info dialog and the status text across recreation. Long-pressing a row can
 * offer track info, sharing, and setting the track as a ringtone, notification or alarm sound once
 * the settings and storage permissions are granted.
 */
package com.BelbeLor.PandaRadioApp;

import android.Manifest;
import android.app.Activity;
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
 * Implements the button click listener and the playlist adapter's item-click and context-menu
 * callbacks, so the adapter built in refreshPlaylistView reports row taps and long-presses back to
 * this activity.
 */
public class Radio240221 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Item whose track info is being fetched; non-null while the progress dialog is meant to be
     * up. It is saved in onSaveInstanceState so a recreated activity knows the dialog was showing,
     * and it is cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * True from the moment showTrackInfo opens the info dialog until the dialog is dismissed with
     * OK or cancelled; onPrepareDialog fills the dialog only while this is set, and the flag is
     * saved with the instance state.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are the texts shown in the info dialog. showTrackInfo fills them,
     * onSaveInstanceState saves them and onCreate restores them, so a rotated dialog shows the
     * same content. A null or empty string hides that section of the dialog.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is read from the live view when
     * state is saved, reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 whenever
     * new info is shown.
     */
    int trackInfoScrollY;
    String trackInfoShoutcast;
    /**
     * Background fetch for the info dialog, held so that cancelling the progress dialog or
     * destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    String trackInfoTitle;
    String trackInfoYear;
    /**
     * Set while the activity hands over its non-configuration instance and cleared again in
     * onPause.
     */
    boolean retainingConfig;
    /**
     * -1 means not chosen yet: onCreate then takes AppTitles.getDefaultIndex. The value is passed
     * to AppTitles.getTitle when a share action needs fallback text.
     */
    int themeColor = -1;
    private static final String CURRENT_TRACK = "currentTrack"; // saved player state

    private static final String LIST_INDEX = "listIndex"; // saved player state

    /**
     * These preference keys are written by savePlayerState into the activity's private
     * preferences; LIST_INDEX is also read back by refreshPlaylistView to restore the list's
     * scroll position.
     */
    private static final String PLAYER_STATE = "playerState";

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it to resume the pending sound assignment.
     */
    private static final int REQUEST_SCAN_SD = 50;

    // context menu group ids, also used as permission request codes for the sound types
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;
    private static final int SHARE = 4;
    /**
     * Group ids for the playlist context menu: the menu item id carries the playlist index and
     * onContextItemSelected dispatches on the group id. onCreateContextMenu adds entries for track
     * info, the three sound types and share; the other ids are also handled by
     * onContextItemSelected.
     */
    private static final int PLAYLIST_TRACK_INFO = 6;
    private static final int PLAYLIST_DOWNLOAD_AND_PLAY_TRACK = 11;
    private static final int PLAYLIST_DOWNLOAD_TRACK = 12;
    private static final int PLAYLIST_CANCEL_DOWNLOAD_TRACK = 13;
    private static final int PLAYLIST_PLAY_TRACK = 14;
    private static final int PLAYLIST_PLAY_STREAM = 15;
    private static final int PLAYLIST_PAUSE_TRACK = 16;
    private static final int PLAYLIST_STOP_TRACK = 17;
    private static final int PLAYLIST_NO_CACHE_OPTION = 18;
    private static final int PLAYLIST_DELETE_FILE = 19;

    // dialog ids; TRACK_INFO_DIALOG + 1 is the "getting track info" progress dialog
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * Process-local broadcast manager, obtained in onCreate. The three receivers below are
     * registered with it in onStart and unregistered in onStop, and each field is set to null
     * after unregistering so the next onStart registers a fresh receiver.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Sound type (RINGTONE, NOTIFICATION_SOUND or ALARM_SOUND) and playlist index waiting on a
     * permission. Both are -1 when nothing is pending, and they are reset after a result, a
     * refusal or a cancel.
     */
    private int pendingPermissionCode = -1;
    private int pendingRingtoneIndex = -1;
    /**
     * Playlist shown by the list. It may be null until the playlist manager reports a loaded or
     * expanded playlist, so most handlers check it. It can be replaced by the service's own
     * instance when both are the same playlist.
     */
    private Playlist playlist;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays; when true the list
     * comes from Radio240221_PlaylistManager and the refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * Service object taken from the binder in playServiceConnection; null until bound, and set
     * back to null in onDestroy.
     */
    private AudioService audioService;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reused by showToast, so quick successive messages replace each other instead of queueing up.
     */
    private Toast toast = null;
    /**
     * Content view of the info dialog, inflated in onCreateDialog and searched by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * true if track 0 should be played when the service is bound
     */
    private boolean autoPlayPending;

    /**
     * track to play when service is bound
     */
    private int autoPlayTrack = -1;

    /**
     * Toolbar color used as background of the music controls.
     */
    private int toolbarColor;

    /**
     * Current player status text.
     */
    private String statusText;

    /**
     * Color for icons in toolbar.
     */
    private int iconColor = -536870913;

    /**
     * Blended variant of iconColor.
     */
    private int contrastColor = -536870913;

    /**
     * serviceBound turns true once playServiceConnection reports a connection; bindingPending is
     * true from the bindService call until onStop. Together they keep onStart and playTrackAt from
     * binding twice.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;

    /**
     * Decide which entries onCreateContextMenu offers. As initialised only sharing is on, and the
     * ringtone entry also needs telephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is kept and pinned as an
     * icon, or removed.
     */
    private boolean shareMenuVisible = true;

    /**
     * The list and its layout manager are set up in onCreate; the manager's first fully visible
     * row is saved by savePlayerState and scrolled back to in refreshPlaylistView.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    // widgets
    private MenuItem refreshMenuItem;
    /**
     * The control buttons are found in the inflated radio_controls layout; updatePlayPauseButtons
     * looks play and pause up again if they are still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set to null in onStop and looked up again when a Stopped state arrives; progressUpdater and
     * the position broadcast skip it while it is null.
     */
    private SeekBar seekBar;
    /**
     * Time label, found lazily by setCurrentTimeText; the blinker toggles its visibility while
     * playback is paused.
     */
    private TextView currentTimeView;

    /**
     * Handler for posting delayed actions.
     */
    private final Handler handler = new Handler();

    /**
     * true for current time blink in visible phase
     */
    private boolean blinkVisible = false;

    /**
     * true if should show progress for refresh menu item when it becomes available
     */
    private boolean progressPending;

    /**
     * true if the refresh action should be shown
     */
    private boolean needRefreshAction;

    /**
     * Rotation of the default display recorded in onCreate; stays -1 when no display is available.
     */
    private int displayRotation = -1;

    /**
     * Currently can be null, non-null if TextView with current title is available.
     */
    private TextView trackTitleView;

    /**
     * Interface to binding for use of AudioCacheService.
     */
    private CacheHelper audioCacheBinder;

    /**
     * Interface to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    /**
     * true if we're bound to just AudioCacheService.
     */
    private boolean cacheServiceBound;

    /**
     * Task that checks the cache status of the playlist items.
     */
    private CacheCheckTask cacheCheckTask;

    /**
     * Last bad page, compared against a stream URI before fetching its metadata.
     */
    volatile String lastBadPageHtml;

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Inflates the controls, wires the buttons and the list, restores the saved dialog and status
     * state, then starts the playlist: an expandable one is requested from
     * Radio240221_PlaylistManager, while a fixed one is built from resource arrays right away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean dialogWasShowing;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio240221_activity_title);

        // Replaces the music_controls stub with the radio_controls layout. The play, pause and
        // stop views looked up below exist only after this inflation, so it has to come first.
        final ViewStub stub = findViewById(R.id.music_controls);
        if (null != stub)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (null == inflated)
            {
                stub.setVisibility(View.GONE); // hide viewstub
            }
        }

        // The button fields are null on a new instance, so these lookups run in onCreate; each
        // button found gets the activity as click listener, which routes its taps to onClick.
        if (null == playButton)
        {
            playButton = findViewById(R.id.play);
        }
        if (null != playButton)
        {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (null != pauseButton)
        {
            pauseButton.setOnClickListener(this);
        }

        if (null == stopButton)
        {
            stopButton = findViewById(R.id.stop);
        }
        if (null != stopButton)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);

        // make RecyclerView aware that the size of its items is not going to be changing
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (-1 == themeColor)
        {
            themeColor = AppTitles.getDefaultIndex(this);
        }

        // A saved GettingTrackInfo item means the progress dialog was up when state was saved;
        // this flag then makes the playlist load below pass a maximum age of 0.
        dialogWasShowing = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadPageHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingTrackInfoItem)
            {
                dialogWasShowing = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the status puts the last now-playing text back into the title view before
            // the service reconnects and sends fresh text.
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText)
            {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so a recreation does not restart playback.
        // -1 means no track was requested; otherwise the service connection or refreshPlaylistView
        // consumes the value.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Reset here so only an explicit AutoPlayTrack leads to automatic playback when the
        // service binds.
        autoPlayPending = false;

        // When the playlist manager is idle, this either asks it to load the saved playlist or
        // builds a fixed list. When it is busy, the result arrives later through
        // PlaylistManagerReceiver and only the refresh state is set up here.
        if (! Radio240221_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio240221_track_types,
                R.array.Radio240221_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Passes a maximum age of 0 when the info dialog was showing or pending and one
                // day otherwise (DateUtils.DAY_IN_MILLIS, 86,400,000 ms); the manager receives it
                // as the MAX_AGE_MILLISECS extra.
                loadPlaylistIfStale((showingTrackInfo || dialogWasShowing) ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // Fixed playlist: built synchronously from the track resource arrays under the
                // asset folder, with automatic expansion, repeat off, the remembered shuffle mode,
                // and the class name as the playlist id.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio240221/radio_playlist_838852_605259_240221";
                final Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                    R.array.Radio240221_track_files,
                    R.array.Radio240221_track_titles,
                    R.array.Radio240221_track_descriptions,
                    R.array.Radio240221_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // playlist is still null here, so getPlaylistMode falls back to the service's mode
                // and then to SEQUENTIAL.
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();
                // Shows the list at once; with no bound service yet, the autoplay part of
                // refreshPlaylistView does nothing.
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the expandable flag is computed here; after recreation the flags
            // restored from the bundle are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio240221_track_types,
                    R.array.Radio240221_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If an expansion is already running the progress is requested, but refreshMenuItem
            // does not exist yet, so showRefreshProgress only records progressPending for
            // onCreateOptionsMenu to act on.
            if (Radio240221_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        final Display display = wm.getDefaultDisplay();

        if (null != display)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the icon color from the toolbar theme attribute.
        applyToolbarColors(-1);
    }

    /**
     * Inflates the options menu, then keeps or drops the share and refresh actions. A refresh
     * progress requested before the menu existed is shown here, driven by progressPending.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = Radio240221.this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (null != shareMenuItem)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareMenuItem)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when the refresh action is needed; otherwise it is null and
        // showRefreshProgress and hideRefreshProgress leave the menu alone.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads a deferred ad into the same container used in onCreate after the base class's own
     * handling.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the shuffle, repeat, refresh, stop and share actions; anything not marked handled is
     * passed on to the base class. The shuffle entries leave handled false, so the base class also
     * sees them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves scroll and player state before requesting a fresh expansion, because the
            // expanded playlist replaces the current one when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                savePlayerState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Stop is sent through startService with the service's own stop action, the same way
            // the control buttons drive it; without a bound service the action is only marked
            // handled.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        Radio240221.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Builds the share text. It prefers the service's now-playing text, plus the current
            // item's URI if shareable; otherwise it describes the playlist's current item; if
            // still empty, it falls back to listening to the app title.
            case R.id.share:
                String title;
                String shoutcastTitle = "";
                if (audioService != null && audioService.hasCurrentTrack()) //prioritise audio service
                {
                    title = audioService.getNowPlayingText();
                    // The no_track placeholder is not treated as a real title. Example: now
                    // playing "Song" with a shareable item gives listening_to formatted with
                    // "Song", then a space and the item's URI.
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track)))
                    {
                        shoutcastTitle = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isShareable())
                    {
                        if (shoutcastTitle.length() > 0)
                            shoutcastTitle += " ";
                        shoutcastTitle += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shoutcastTitle = describeItem(playlist.getCurrentItem());
                }

                if (shoutcastTitle.length() == 0)
                {
                    shoutcastTitle = getString(R.string.listening_to, AppTitles.getTitle(this, themeColor));
                }

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shoutcastTitle);

                startActivity(share);
                handled = true;
                break;
        }

        if ((! handled) && super.onOptionsItemSelected(item))
        {
            handled = true;
        }

        return handled;
    }

    /**
     * Receives colors picked from the toolbar image. A vibrant color other than -1 repaints the
     * controls' background; the icons are then recolored with the contrast color, where -1 means
     * derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int vibrantColor, final int contrastColor)
    {
        if (vibrantColor != -1)
        {
            toolbarColor = vibrantColor;
            final LinearLayout musicControls = findViewById(R.id.music_controls);
            if (null != musicControls)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(contrastColor);
    }

    @Override
    protected void setContentView()
    {
        // audio_main must contain the music_controls stub and the recycler view that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Settings read by the base class: a list screen rather than a detail screen, no custom window
     * color, and the toolbar enabled.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names from activity_000_classes, returned to the base class as the possible parent
        // activities.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared ParentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Routes taps on the control buttons. Play, pause and stop send intents only while the service
     * is bound. Previous and next go to the service when it plays this playlist; otherwise they
     * just move this list's cursor and redraw the rows.
     */
    @Override
    public void onClick(final View view)
    {
        if (null != view)
        {
            final int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service gets this playlist before the play intent, so TRACK_INDEX refers
                    // to the same list; with no playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();

                    return;
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);

                    return;
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);

                    return;
                }
            }
            else if (id == R.id.prev)
            {
                // If the service plays another list, skipping only moves this playlist's current
                // index, so the highlighted row changes without touching playback.
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The toggle reads the current mode through getPlaylistMode, so with no playlist
                // and no service it starts from SEQUENTIAL and turns shuffle on.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast; a null playlist counts as OFF, so the first tap selects ONE_TRACK.
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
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

    /**
     * Adapter callback for a row tap; negative indexes carry no row and are ignored, all others
     * start that track.
     */
    @Override
    public final void onItemClick(final int index)
    {
        if (index < 0)
            return;

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. The item id is the row index and the group id is the
     * action, which is how onContextItemSelected recovers both. Nothing is added for an invalid
     * index.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(PLAYLIST_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // A null item still gets a header and the allowed sound and share entries, but no
                // track info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id and uses the item id as the playlist index; an id of -1 and
     * unknown groups go to the base class. Most branches return true themselves; only
     * download-and-play and the play cases reach the shared tail.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final int index = item.getItemId();

        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        AudioItem audioItem;

        // see onCreateContextMenu() for correspondence between menu ID and group ID and menu resource element
        switch (groupId)
        {
            // Stores the item and opens the progress dialog; onPrepareDialog for TRACK_INFO_DIALOG
            // + 1 then starts the actual fetch for pendingTrackInfoItem.
            case PLAYLIST_TRACK_INFO:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(TRACK_INFO_DIALOG + 1);
                    }
                }
                return true;

            // Setting a sound needs write-settings access first. Without it the choice is kept
            // pending and the system screen is offered, and onActivityResult resumes from there.
            case RINGTONE:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(RINGTONE, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(RINGTONE, index);
                    }
                }
                return true;

            case NOTIFICATION_SOUND:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(NOTIFICATION_SOUND, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND, index);
                    }
                }
                return true;

            case ALARM_SOUND:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(ALARM_SOUND, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(ALARM_SOUND, index);
                    }
                }
                return true;

            // Shares a description of the long-pressed row, falling back to the app title text
            // when the description is empty. A missing item or playlist shows a toast instead of
            // sharing.
            case SHARE:
                Intent shareIntent = null;
                if (shareAllowed)
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                        {
                            String shareText = describeItem(trackItem);
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, AppTitles.getTitle(this, themeColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                return true;

            // Download then play: a pending intent for the play action, carrying the index,
            // playlist id, manager prefix, optional title and a nested pending load intent, is
            // handed to the cache service to send after the download. Live streams and items that
            // are not downloadable are skipped.
            case PLAYLIST_DOWNLOAD_AND_PLAY_TRACK:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
                    {
                        // Each pending intent gets its own code from RequestCodes.next; with flags
                        // 0, a pending intent matching an earlier one's code and intent would
                        // return that earlier one with its old extras.
                        final int playRequestCode = RequestCodes.next();
                        final Playlist playlistForPlay = playlist;
                        final String title = audioItem.title;
                        final Intent playAudioIntent = new Intent("com.BelbeLor.PandaRadioApp.audio.action.PLAY", null, this, AudioService.class);
                        playAudioIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.TRACK_INDEX", index);
                        playAudioIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 3);
                        if (playlistForPlay != null)
                        {
                            playAudioIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYLIST_ID", playlistForPlay.id);
                        }
                        playAudioIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYLIST_MANAGER_PREFIX", Radio240221_PlaylistManager.getActionPrefix());
                        if (title != null && ! title.isEmpty())
                        {
                            playAudioIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.TITLE", title);
                        }
                        // also pass an intent for loading the playlist in case the background service doesn't have it
                        final Intent loadIntent = Radio240221_PlaylistManager.createLoadIntent(this, "Radio240221_playlist.json");
                        playAudioIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent playAudioPendingIntent = PendingIntent.getService(this, playRequestCode, playAudioIntent, 0);
                        if (playAudioPendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audioItem.uri, false, true, playAudioPendingIntent);
                        }
                        else
                        {
                            final Intent downloadAndPlayIntent = new Intent("com.BelbeLor.PandaRadioApp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadAndPlayIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", audioItem.uri);
                            downloadAndPlayIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY", true);
                            downloadAndPlayIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY_INTENT", playAudioPendingIntent);
                            startService(downloadAndPlayIntent);
                        }
                        break;
                    }
                }
                return true;

            // Plain download: queued on the bound cache service, or sent as a DOWNLOAD intent with
            // AUTOPLAY false when not bound. Live streams and items that are not downloadable are
            // skipped.
            case PLAYLIST_DOWNLOAD_TRACK:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.BelbeLor.PandaRadioApp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                return true;

            // Cancelling works only through the bound cache service; without it nothing happens.
            case PLAYLIST_CANCEL_DOWNLOAD_TRACK:
                if (playlist != null && audioCacheService != null)
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;

            case PLAYLIST_PLAY_TRACK:
            case PLAYLIST_PLAY_STREAM:
                playTrackAt(index);
                break;

            // Pause and stop apply only when the service plays this playlist and the index is
            // available; autoplay is switched off before the intent is sent.
            case PLAYLIST_PAUSE_TRACK:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isAvailable(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent pauseTrackIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseTrackIntent);
                    return true;
                }
                return true;

            case PLAYLIST_STOP_TRACK:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isAvailable(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent stopTrackIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopTrackIntent);
                    return true;
                }
                return true;

            // Clears the row's downloaded flag in the cache. If the service plays this list and
            // the index is available, its playback is reset first; the rows are redrawn when
            // anything changed.
            case PLAYLIST_NO_CACHE_OPTION:
            {
                if (audioService != null && playlist != null)
                {
                    boolean needUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isAvailable(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemDownloaded(playlist.getItemKey(index), false);
                        }
                        needUpdate = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemDownloaded(playlist.getItemKey(index), false);
                        needUpdate = true;
                    }
                    if (needUpdate)
                    {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }

            // Deletes the cached file directly through the bound cache service, or with a DELETE
            // intent carrying the URI when not bound.
            case PLAYLIST_DELETE_FILE:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteDownload(audioItem.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.BelbeLor.PandaRadioApp.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", audioItem.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio240221_activity_title);
    }

    /**
     * The empty body means the base class's leave-hint handling does not run for this screen.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration-change handover is in progress; onPause clears it again.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running track info fetch and drops the service reference, so nothing calls into
     * the service after destruction.
     */
    @Override
    protected void onDestroy()
    {
        if (null != trackInfoTask)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Stores the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlayerState();
        retainingConfig = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Coming back from a stop, an expandable playlist is refreshed according to the manager's
     * stored status: EXPANDED expands again, SAVED reloads when at least a day old, other statuses
     * do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Radio240221_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS); // only download update if it's been at least 1 day
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves everything onCreate restores: the pending info item, dialog texts and scroll, refresh
     * flags and status text. The scroll offset is read from the live dialog only while it is
     * showing; otherwise the last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadPageHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Return from the write-settings screen. If access was granted and a sound choice is pending,
     * it goes on to the storage permission step; if not, the pending choice is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (requestCode == REQUEST_SCAN_SD)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionCode != -1 && pendingRingtoneIndex != -1)
                {
                    setSoundWithPermission(pendingPermissionCode, pendingRingtoneIndex);
                }
            }
            else
            {
                pendingPermissionCode = -1;
                pendingRingtoneIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound type that was passed to requestPermissions, so it selects the
     * RingtoneManager type. The pending state is cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionCode = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * On connect: stores the service, refreshes the controls, restarts the pause blink, reconciles
     * the two playlists and runs any requested autoplay. On disconnect only the bound flag is
     * cleared.
     */
    private final ServiceConnection playServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder)
        {
            final ServiceBinder playServiceBinder = (ServiceBinder) binder;
            // The binder holds a reference to the service; get() may return null, which the checks
            // below allow for.
            audioService = (AudioService) playServiceBinder.serviceRef.get();

            serviceBound = true;

            refreshPlaybackUi();

            if (null != audioService)
            {
                if (isPlayingThisPlaylist())
                {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }

            // Once already playing or playlist already set up, activity's playlist is probably same, so don't set service's playlist
            // to this one again.
            if (playlist != null && audioService != null)
            {
                // A service with no playlist or an empty one takes this one. One that already
                // holds the same playlist hands its instance to the activity, so current index and
                // shuffle order match; a different playlist is left alone.
                final Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(audioServicePlaylist))
                    {
                        playlist = audioServicePlaylist; // use same one, especially if currentIndex matters or shuffled is restored
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter)
                        {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // A requested AutoPlayTrack wins over autoPlayPending; both are consumed so a
                // later reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    final int playIndex = 0;
                    playTrackAt(playIndex);

                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Keeps the cache service reference, selects the shared audio_cache.dat and merges this
     * screen's own cache file into it, deleting that file.
     */
    private final ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder)
        {
            final ServiceBinder bareServiceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) bareServiceBinder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio240221_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className)
        {
            cacheServiceBound = false;
            audioCacheBinder = null;
        }
    };

    /**
     * Asks Radio240221_PlaylistManager to load the saved JSON playlist with the given maximum age.
     * The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * triggers expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMsec)
    {
        Intent checkIntent = new Intent("com.BelbeLor.PandaRadioApp.Radio240221.PlaylistManager.action.LOAD", null, this, Radio240221_PlaylistManager.class);
        checkIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME", "Radio240221_playlist.json");
        checkIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsec);

        startService(checkIntent);
    }

    /**
     * Show track info for specified item and stream info.
     *
     * @param item  to show information about
     * @param stats stream statistics to show
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats)
    {
        // The fetch is over, so the task and pending item are cleared; the dialog work is posted
        // to the handler, whose looper is that of the thread that created the activity.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (null != handler)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(TRACK_INFO_DIALOG + 1);
                    // Stats other than the shared empty instance add the stream's song title under
                    // the item title and a status block. Example: item "Jazz" with song "Tune"
                    // gives Jazz, a blank line, then Tune; an empty song title leaves just Jazz.
                    if (stats != null && stats != StreamStats.empty())
                    {
                        final String separator = System.getProperty("line.separator");

                        trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + separator + separator + stats.getSongTitle() : item.title;

                        // Status block lines: online or offline, current and unique listeners,
                        // peak, maximum and bitrate, joined with the platform line separator.
                        trackInfoShoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + separator + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
                            + separator + getString(R.string.metadata_peak_listeners, stats.peakListeners)
                            + separator + getString(R.string.metadata_max_listeners, stats.maxListeners)
                            + separator + getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set empty on this path, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showDialog creates the dialog once per id and calls onPrepareDialog on every
                    // show, which copies these fields into the view.
                    showDialog(TRACK_INFO_DIALOG);

                    hasNewPageHtml(item.uri);
                }
            });
        }
    }

    /**
     * The fetch has ended: from here on a recreation does not restart it.
     */
    void clearTrackInfo()
    {
        pendingTrackInfoItem = null;
    }

    /**
     * The finished task is let go, so the next track info request starts its own.
     */
    void enableTrackSearch()
    {
        trackInfoTask = null;
    }

    /**
     * A newly filled info dialog opens at its top.
     */
    void applyTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    /**
     * True for a non-null URI that differs from lastBadPageHtml; a live stream whose URI equals it
     * skips the metadata fetch and shows empty stats.
     */
    private boolean hasNewPageHtml(final String uri)
    {
        return uri != null && !uri.equals(lastBadPageHtml);
    }

    /**
     * For the info dialog, copies the trackInfo fields into the view. For the progress dialog,
     * starts the fetch that will later call showTrackInfo, or removes the dialog when nothing is
     * pending.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId)
        {
            case TRACK_INFO_DIALOG:
                // Each section (artist, album, year, status, description) shows its heading,
                // divider and text only when its field is non-empty; otherwise all three are set
                // GONE.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;

                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty or null title shows the track_has_no_title text instead.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // restore the scroll position once the dialog is laid out
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            // Starts one of three fetches for pendingTrackInfoItem: stream metadata for live
            // streams, tags from an asset file descriptor for assets, or tags over HTTP otherwise.
            // With no pending item the progress dialog is removed.
            case TRACK_INFO_DIALOG + 1:
                if (pendingTrackInfoItem != null)
                {
                    final AudioItem item = pendingTrackInfoItem;
                    if (item.type.isLiveStream())
                    {
                        if (hasNewPageHtml(item.uri))
                        {
                            pendingTrackInfoItem = item;
                            MetadataFetchTask.ResolveListener metadataHandler = new MetadataFetchTask.ResolveListener()
                            {
                                @Override
                                public void onResolved(final StreamStats stats)
                                {
                                    showTrackInfo(item, stats);
                                }

                                @Override
                                public void onError(final String url, final int error)
                                {
                                }
                            };
                            // The stats listener receives the result; the task is kept in
                            // trackInfoTask so cancelling the progress dialog can cancel it.
                            trackInfoTask = new MetadataFetchTask(new Radio240221_StatsListener(this, item));
                            ((MetadataFetchTask) trackInfoTask).execute(item.uri);

                            return;
                        }

                        // A live stream whose URI matches lastBadPageHtml goes straight to the
                        // info dialog with empty stats.
                        showTrackInfo(item, StreamStats.empty());
                        return;
                    }

                    pendingTrackInfoItem = item;
                    TrackInfoCallback infoHandler = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo info)
                        {
                            showTrackInfo(item, StreamStats.empty());
                        }
                    };
                    if (item.isAsset())
                    {
                        trackInfoTask = new AssetTrackInfoTask(new Radio240221_TagsListener(this, item));
                        try
                        {
                            // Asset paths are relative to the playlist folder. Example: folder "F"
                            // and uri "a.mp3" open "F/a.mp3"; with no folder the URI is opened as
                            // it is.
                            String trackPath = item.uri;
                            if (playlist.folder != null && !"".equals(playlist.folder))
                            {
                                trackPath = playlist.folder + "/" + trackPath;
                            }
                            ((AssetTrackInfoTask) trackInfoTask).execute(this.getAssets().openFd(trackPath));
                            return;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, StreamStats.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    trackInfoTask = new HttpTrackInfoTask(new Radio240221_TagsListener(this, item));
                    ((HttpTrackInfoTask) trackInfoTask).execute(item.uri);
                    return;
                }
                // With no pending item the progress dialog is removed on a later pass of the
                // handler, after this prepare call returns.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(TRACK_INFO_DIALOG + 1);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Creates each dialog once per id; both are then updated by onPrepareDialog on every show.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        switch (dialogId)
        {
            case TRACK_INFO_DIALOG:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Both dismissal paths clear showingTrackInfo, so a recreation does
                            // not reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case TRACK_INFO_DIALOG + 1:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next request creates it fresh.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_DIALOG + 1);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Sets iconColor from the argument, or from the toolbar theme's primary color when the
     * argument is -1; if no theme attribute resolves, iconColor keeps its previous value.
     * contrastColor is the theme's secondary color, or iconColor without a theme. The controls are
     * then tinted.
     */
    private void applyToolbarColors(final int menuIconColor)
    {
        if (menuIconColor == -1)
        {
            final int themeAttrId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeAttrId != 0)
            {
                iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeAttrId));
            }
        }
        else
        {
            iconColor = menuIconColor;
        }

        contrastColor = iconColor;

        final int themeAttrId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeAttrId != 0)
        {
            contrastColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, themeAttrId), iconColor);
        }

        // Play, pause, title, time and stop are tinted; each may be absent from the layout, so
        // each is null-checked.
        final ImageView playView = findViewById(R.id.play);
        if (null != playView)
        {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseView = findViewById(R.id.pause);
        if (null != pauseView)
        {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView playerMessageView = findViewById(R.id.track_title);
        if (null != playerMessageView)
        {
            playerMessageView.setTextColor(iconColor);
        }

        final TextView timeView = findViewById(R.id.time_current);
        if (null != timeView)
        {
            timeView.setTextColor(iconColor);
        }

        final ImageView stopView = findViewById(R.id.stop);
        if (null != stopView)
        {
            stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True only while bound and the service's playlist is the same playlist as this one;
     * broadcasts and control updates are ignored otherwise.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Moves the cursor, hands this playlist to the service and sends a play intent for the index,
     * binding first if needed. If the adapter yields no item or the service is null, only the
     * cursor moves.
     */
    private void playTrackAt(final int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (null != item && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.TRACK_INDEX", index);
            startService(playIntent);

            trackTitleView = null; // may not show any meaningful title for a while
            // The play intent doubles as the bind intent; when not yet bound, the UI refresh
            // happens later in onServiceConnected.
            if (! serviceBound)
            {
                bindingPending = true;
                bindService(playIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Builds a template playlist with folder, modes and id, puts it in the manager's shared slot,
     * and asks the manager to expand it from the four resource arrays and save it as JSON.
     * Completion arrives as PLAYLIST_EXPANDED, and the receiver then adopts the shared playlist.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.BelbeLor.PandaRadioApp.Radio240221.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio240221_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio240221/radio_playlist_838852_605259_240221";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // Set before startService, so the template is already in place when the EXPAND intent is
        // processed.
        Radio240221_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio240221_track_files);
        intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio240221_track_titles);
        intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio240221_track_descriptions);
        intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio240221_track_types);
        intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME", "Radio240221_playlist.json");
        intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and swaps its playlist afterwards, scrolls back to the
     * saved first row, then, with a bound service and a playlist, runs any requested autoplay.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, Radio240221.this, Radio240221.this, playlist, R.layout.audio_list_row_radio240221);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
        if (settings != null)
        {
            final int firstVisibleIndex = settings.getInt(LIST_INDEX, 0);
            if (this.layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }

        // Example: AutoPlayTrack 2 with the service stopped plays track 2 and sets autoPlayTrack
        // to -1; with the service playing this list nothing plays, but the request is still
        // dropped.
        if (playlist != null && audioService != null)
        {
            // Autoplay takes effect only while the service is stopped, or while it is paused on
            // a different list. A requested track is consumed either way.
            if (autoPlayTrack >= 0)
            {
                final Playlist audioServicePlaylist = audioService.getPlaylist();
                final boolean arePlaylistsSame = playlist.isSamePlaylist(audioServicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && ! arePlaylistsSame))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                final Playlist audioServicePlaylist = audioService.getPlaylist();
                final boolean arePlaylistsSame = playlist.isSamePlaylist(audioServicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && ! arePlaylistsSame))
                {
                    final int index = 0;
                    playTrackAt(index);
                }
            }
            else return;
            autoPlayPending = false;
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track if the service plays the same playlist.
     */
    private void updateAudioServicePlaylist(final Playlist newPlaylist)
    {
        // When the service holds a different instance of the same playlist, the current track is
        // carried over: the index comes from the old list if it still points at the service's
        // current item, else the item and then its URI are searched in the new list. A service on
        // some other playlist keeps it.
        if (audioService != null && newPlaylist != null)
        {
            final Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null)
            {
                Playlist.ensureLoaded();
                if (! audioServicePlaylist.isEqualTo((Object) playlist))
                {
                    if (! audioServicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || ! AudioItem.isSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Example: new list [A, B, C] with the service playing B gives index
                            // 1. If B is not found as an item its URI is tried; -1 fails
                            // isValidIndex and leaves the new list's index alone.
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state, so savePlayerState later
                // writes the real state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to both the activity's and the service's playlist and stores it under
     * PLAYLIST_MODE in the shared audio preferences. The toast shows only for a non-empty message;
     * the menu paths pass null.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        final Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null)
            audioServicePlaylist.shuffleMode = mode;

        final SharedPreferences prefs = getPrefs();
        if (null != prefs)
        {
            final SharedPreferences.Editor edit = prefs.edit();
            if (null != edit)
            {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on the calling thread, so the mode is on disk before
                // the toast appears.
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern as setShuffleMode for repeat: the service is told through setRepeatMode, the
     * local playlist's field is set, and the mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        final SharedPreferences prefs = getPrefs();
        if (null != prefs)
        {
            final SharedPreferences.Editor edit = prefs.edit();
            if (null != edit)
            {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * playback state name and current index in the activity's private preferences. Nothing is
     * saved without a layout manager.
     */
    private void savePlayerState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }
            final SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
            if (null != settings)
            {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Binds to the audio service with a START intent unless a binding exists or is in progress,
     * registers the three local receivers, then refreshes the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingPending)
        {
            bindingPending = true;

            final Intent intent = new Intent("com.BelbeLor.PandaRadioApp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 3);
            bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Each receiver is registered only while its field is null, and onStop resets the
            // field, so a start/stop cycle never registers the same receiver twice.
            final IntentFilter stateIntentFilter = new IntentFilter("com.BelbeLor.PandaRadioApp.broadcast.STATE_CHANGED");
            stateIntentFilter.addAction("com.BelbeLor.PandaRadioApp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateIntentFilter.addAction("com.BelbeLor.PandaRadioApp.broadcast.POSITION_CHANGED");
            stateIntentFilter.addAction("com.BelbeLor.PandaRadioApp.broadcast.TRACK_CHANGED");
            stateIntentFilter.addAction("com.BelbeLor.PandaRadioApp.broadcast.ERROR");
            stateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, stateIntentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.BelbeLor.PandaRadioApp.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.BelbeLor.PandaRadioApp.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.BelbeLor.PandaRadioApp.Radio240221.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.BelbeLor.PandaRadioApp.Radio240221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.BelbeLor.PandaRadioApp.Radio240221.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.BelbeLor.PandaRadioApp.Radio240221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.BelbeLor.PandaRadioApp.Radio240221.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: stops blinking, saves an expandable playlist unless a save is running,
     * cancels the cache check, unbinds, unregisters the receivers, drops cached views and hides
     * the refresh progress.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        blinker.stop();

        if (playlistExpandable && !Radio240221_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheCheckTask != null)
        {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        if (serviceBound)
        {
            // Both flags are reset so the next onStart binds again.
            unbindService(playServiceConnection);
            serviceBound = false;
            bindingPending = false;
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

        // The title view and seek bar are looked up again on their next use.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override public boolean onPrepareOptionsMenu(final Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Assumes telephony unless TelephonyManager reports PHONE_TYPE_NONE; a missing manager counts
     * as having telephony.
     */
    private boolean hasTelephony()
    {
        boolean result = true;
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (null != telephonyManager)
        {
            if (telephonyManager.getPhoneType() == android.telephony.TelephonyManager.PHONE_TYPE_NONE)
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * Formats listening_to with the title, then artist, album and year in parentheses joined by
     * commas, plus the URI when the item is shareable; without a title the URI alone is used.
     * Example: title "T", artist "A", year "Y", shareable gives "T (A, Y) " followed by the URI,
     * inside listening_to.
     */
    private String describeItem(final AudioItem item)
    {
        String trackTitle = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    final StringBuilder builder = new StringBuilder(title).append(" (");
                    if (hasArtist)
                    {
                        builder.append(artist);
                        if (hasAlbum)
                        {
                            builder.append(", ").append(album);
                        }
                        if (hasYear)
                        {
                            builder.append(", ").append(year);
                        }
                    }
                    else if (hasAlbum)
                    {
                        builder.append(album);
                        if (hasYear)
                        {
                            builder.append(", ").append(year);
                        }
                    }
                    else if (hasYear)
                    {
                        builder.append(year);
                    }
                    builder.append(")");

                    title = builder.toString();
                }
                trackTitle = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else // no title, use the URL
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    trackTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; leaving
     * with back goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the pending sound and index, then asks the user. OK opens the system write-settings
     * page for this package with REQUEST_SCAN_SD; any other button or a cancel clears the pending
     * choice.
     */
    private void requestWriteSettingsPermission(final int permissionCode, final int index)
    {
        // writing to system settings (ringtone, alarm, etc.) is a special permission
        // and must be handled in a special way

        pendingPermissionCode = permissionCode;
        pendingRingtoneIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.BelbeLor.PandaRadioApp"));
                            startActivityForResult(intent, REQUEST_SCAN_SD);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionCode = -1;
                            pendingRingtoneIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionCode = -1;
                    pendingRingtoneIndex = -1;
                }
            }
        );
    }

    /**
     * Storage permission step. If the permission is missing, it is requested (after a rationale
     * dialog when the platform asks for one) with the sound type as request code, and the choice
     * stays pending. If it is granted, the sound is assigned now and the pending state is cleared.
     */
    private void setSoundWithPermission(final int permissionCode, int currentPosition)
    {
        pendingPermissionCode = permissionCode;
        pendingRingtoneIndex = currentPosition;

        final int writeStoragePermissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeStoragePermissionResult != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The listener runs later, so it reads pendingPermissionCode,
                                    // which still holds the sound type set above unless something
                                    // cleared it in between.
                                    ActivityCompat.requestPermissions(Radio240221.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, pendingPermissionCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionCode = -1;
                                    pendingRingtoneIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionCode = -1;
                            pendingRingtoneIndex = -1;
                        }
                    }
                );
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, permissionCode);
            return;
        }

        switch (permissionCode)
        {
            case RINGTONE:
                setAsSound(currentPosition, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_SOUND:
                setAsSound(currentPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_SOUND:
                setAsSound(currentPosition, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingPermissionCode = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * Checks that external storage is mounted, the playlist and item exist, the item is not a live
     * stream, and a ringtone has telephony, then sends the item, folder and type to
     * SetRingtoneService. Each failed check shows a toast naming the problem.
     */
    private void setAsSound(final int index, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }

                if (null != item)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        //item is Parcelable
                        setRingtoneIntent.putExtra("com.BelbeLor.PandaRadioApp.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.BelbeLor.PandaRadioApp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.BelbeLor.PandaRadioApp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int ringtoneType)
    {
        final int stringResId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringResId);
    }

    /**
     * Produces "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Named preferences shared by the shuffle and repeat settings, separate from the
     * activity-private preferences used by savePlayerState.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.BelbeLor.PandaRadioApp.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shuffle mode from the playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Before Android 6.0 (API 23) write-settings access comes with the install, so the answer is
     * true; from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * The toast is created once with empty text and then only has its text replaced, so a new
     * message cuts off the previous one.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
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

    /**
     * Receiver for broadcasts from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Applies the service's broadcasts to the controls; every broadcast is ignored unless the
         * service plays this playlist.
         */
        @Override
        public void onReceive(Context serviceContext, Intent intent)
        {
            String action = intent.getAction();
            int position;

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.BelbeLor.PandaRadioApp.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateString = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.STATE");
                intent.getIntExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name: Enum.valueOf throws on an unknown
                // name and on a missing (null) extra.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    // Preparing shows the new now-playing text, the pause button, a steady time
                    // label and a zero position.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar is looked up again here because onStop nulls it. The title is
                    // cleared unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts blinking the time; the other states
                    // stop the blinker and force the label visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so their playing markers follow the
                // service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.BelbeLor.PandaRadioApp.broadcast.POSITION_CHANGED".equals(action))
            {
                // Both paths show the formatted position; the seek bar moves only while it is
                // available.
                if (seekBar != null)
                {
                    position = intent.getIntExtra("com.BelbeLor.PandaRadioApp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    position = intent.getIntExtra("com.BelbeLor.PandaRadioApp.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            else if ("com.BelbeLor.PandaRadioApp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text becomes no_track. While stopped, a real text is blanked
                // if the status already shows something other than no_track.
                String newNowPlayingText = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.NOW_PLAYING_TEXT");
                if (newNowPlayingText != null && newNowPlayingText.length() != 0)
                {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            newNowPlayingText = "";
                        }
                    }
                }
                else
                {
                    newNowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(newNowPlayingText);
            }

            else if ("com.BelbeLor.PandaRadioApp.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do
            }

            else if ("com.BelbeLor.PandaRadioApp.broadcast.ERROR".equals(action))
            {
                final String errorMessage = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }

        }//end on receive
    }//end audio service receiver class

    /**
     * Receiver for broadcasts from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receiver for broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context serviceContext, Intent intent)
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
     * Receiver for broadcasts from Radio240221_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Adopts the manager's shared playlist on LOADED and EXPANDED, keeping the user's repeat
         * and shuffle modes. NOT_LOADED falls back to expanding, and an ERROR_EXPANDING status
         * ends the refresh progress.
         */
        @Override
        public void onReceive(Context serviceContext, Intent intent)
        {
            String action = intent.getAction();

            if ("com.BelbeLor.PandaRadioApp.Radio240221.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced: the service takes the new list if it has
                // none or holds the old one.
                boolean sharePlaylist = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                    {
                        sharePlaylist = true;
                    }
                }

                // Modes are taken from the old list before it is replaced and put back afterwards,
                // so a reload does not reset the user's choice.
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist sharedPlaylist = Radio240221_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null)
                {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateAudioServicePlaylist(playlist);
                    refreshPlaylistView();
                    // After LOADED the list is also written back through savePlaylist; the
                    // EXPANDED branch leaves saving to the manager's SAVE_AFTER_EXPANDING request.
                    savePlaylist();

                    if (sharePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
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
            }

            else if ("com.BelbeLor.PandaRadioApp.Radio240221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }

            else if ("com.BelbeLor.PandaRadioApp.Radio240221.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean sharePlaylist = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                    {
                        sharePlaylist = true;
                    }
                }

                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist sharedPlaylist = Radio240221_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null)
                {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateAudioServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (sharePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The progress ends on EXPANDED even when no shared playlist was available.
                hideRefreshProgress();
            }

            else if ("com.BelbeLor.PandaRadioApp.Radio240221.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to do
            }

            else if ("com.BelbeLor.PandaRadioApp.Radio240221.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String status = intent.getStringExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Show that refresh action is running.
     */
    private void showRefreshProgress()
    {
        // Expands the refresh action view. If the menu item does not exist yet, progressPending
        // remembers the request so onCreateOptionsMenu shows it later.
        boolean pending = true;
        if (null != refreshMenuItem)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        progressPending = pending;
    }

    /**
     * Show that refresh action is not running.
     */
    private void hideRefreshProgress()
    {
        // Clears the pending flag in either case, so a later menu creation does not show stale
        // progress.
        if (null != refreshMenuItem)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Only for this playlist: sets the title when no title view is cached, updates the time text,
     * starts the one-second progress updater while playing, and switches play and pause.
     */
    private void refreshPlaybackUi()
    {
        if (null != audioService && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (null == trackTitleView)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int position = audioService.getPosition();
                // A position of -1 means unknown and shows 0:00.
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Puts the current playlist into the manager's shared slot, then asks the manager to save it
     * to the JSON file.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("com.BelbeLor.PandaRadioApp.Radio240221.PlaylistManager.action.SAVE", null, this, Radio240221_PlaylistManager.class);
        intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME", "Radio240221_playlist.json");
        Radio240221_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows pause in place of play only when the argument is true and the service plays this
     * playlist; in every other case play is shown and pause hidden.
     */
    private void updatePlayPauseButtons(final boolean updatePlay)
    {
        boolean playable = updatePlay && isPlayingThisPlaylist();

        if (null == playButton)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playable)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == pauseButton)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playable)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records statusText even when no view is available, so onSaveInstanceState still keeps it.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Looks the label up lazily and silently skips the text when the layout has no time view.
     */
    private void setCurrentTimeText(final String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Runnable for updating current position.
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Repeats every second while the service reports playing, posting itself on the seek bar
        // or the time view; it stops simply by not posting again.
        @Override public void run()
        {
            int position;
            if (null != audioService)
            {
                if (seekBar != null)
                {
                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Blinks the current time text.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // Each tick flips the time label between visible and invisible; blinkVisible holds the
        // phase to use next.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Background pass over the playlist that reconciles cache records with the files on disk and
     * with the player state; it returns true when any record changed, so onPostExecute redraws the
     * list.
     */
    final class CacheCheckTask extends AsyncTask
    {
        /**
         * Audio activity to update after checking status of items.
         */
        Radio240221 activity;

        /**
         * With a bound audio service it also marks the playing item PLAYING, STREAMING or PAUSED
         * and moves other PLAYING or STREAMING items to STOPPED; without it only the downloaded
         * records are checked. Untracked URIs are skipped.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean autoDownload = false;
            boolean keepCached = false;
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                keepCached = CachePrefs.isCacheEnabled();
                autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playerTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isPlayerItem = item.isSameAs(playerTrack);
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A downloaded flag is cleared when caching is off or the file is
                                // missing. A DOWNLOADED state is confirmed as downloaded when
                                // caching is on and the file exists; otherwise it is reset to
                                // NONE.
                                if (cacheItem.downloaded)
                                {
                                    if (!keepCached || (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0
                                        || new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists() == false))
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (keepCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED items that are downloadable and
                                // not live streams are queued again.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isPlayerItem))
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // Example: the player's item playing from a stream becomes STREAMING,
                            // playing a file PLAYING, paused PAUSED; neither playing nor paused
                            // leaves it unchanged through continue.
                            if (isCurrentPlaylist && isPlayerItem)
                            {
                                final CacheItem.CacheState cacheState;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus(uri, cacheState);
                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (!activity.audioCacheService.isTracked(uri))
                                continue;

                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded)
                            {
                                if (!keepCached || (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0
                                    || new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists() == false))
                                {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (keepCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                    && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                {
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                result = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // The result is boxed as a Boolean for the raw AsyncTask type and unboxed in
            // onPostExecute.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object oResult)
        {
            // A cancelled task leaves the list alone, since onPostExecute does nothing after
            // cancellation.
            if (!isCancelled())
            {
                boolean result = ((Boolean) oResult).booleanValue();
                if (result)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
