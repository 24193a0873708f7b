/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, sending it intents built from the service's own action strings. The list is either
 * built straight from resource arrays or loaded and expanded by Radio240222_PlaylistManager, which
 * replies with local broadcasts to PlaylistManagerReceiver; applyLoadedPlaylist then passes the
 * result to the service without losing its place. AudioServiceReceiver keeps the title, elapsed
 * time, seek bar and play/pause buttons current, but only while the service plays this screen's
 * list (isPlayingPlaylist). Long-press menu entries can set a track as a system sound after the
 * write-settings and storage permission steps, share it, show its info in managed dialogs, or
 * manage its download through AudioCacheService. onStart binds the service and registers the
 * receivers, and onStop undoes both.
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
 * Registers itself as the adapter's row-click and context-menu listener, so a tap reaches
 * onItemClick and a long press reaches onCreateContextMenu, both with the row index. In the built
 * menu, the group id picks the action in onContextItemSelected and the item id carries the row
 * back.
 */
public class Radio240222 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 means no station is chosen; onCreate then uses AppTitles.getDefaultIndex. Both share
     * paths use this station's title as fallback text when they have nothing better to send.
     */
    int    stationId   = -1;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean isRetaining;

    /**
     * Obtained in onCreate; the three receivers below are registered with it in onStart and
     * removed in onStop.
     */
    private LocalBroadcastManager   broadcastManager;
    /**
     * Each receiver field is non-null only while its receiver is registered, between onStart and
     * onStop, so the null checks in onStart prevent a second registration.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver    audioReceiver;
    private SetRingtoneReceiver     ringtoneReceiver;

    /**
     * Background colour of the music control strip, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText and compared with the no_track string by the playback receiver.
     */
    private String statusText;

    /**
     * Set when playerConnection connects and cleared in onDestroy. Most controls check it for null
     * because binding finishes asynchronously after onStart.
     */
    private AudioService      audioService;
    /**
     * Set only by cacheConnection. While it is null, the download, queue and delete actions start
     * AudioCacheService with an intent instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private boolean           cacheBound;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheHelper       pendingTask;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheUpdateTask   cacheUpdateTask;
    /**
     * Sound request waiting on a permission: type 1 is ringtone, 2 notification and 3 alarm,
     * matching the switch in setSoundWithPermission, and the index is the playlist row. -1 in
     * either field means nothing is pending. Both survive the permission dialog and the
     * write-settings screen, and are reset to -1 once the request is applied or refused.
     */
    private int               pendingSetType  = -1;
    private int               pendingSetIndex = -1;

    protected RecyclerView        recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; null until onCreateOptionsMenu runs, or when
     * refreshNeeded is false and the item has been removed.
     */
    private MenuItem              refreshMenuItem;
    /**
     * True when showRefreshProgress ran before the refresh item existed; onCreateOptionsMenu then
     * shows the spinner. The flag survives recreation as StartProgressWhenActionReady.
     */
    private boolean               progressPending;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists.
     */
    private boolean               refreshNeeded;
    /**
     * List shown in the RecyclerView. It can be a different object from the service's list even
     * when isSamePlaylist says they match, which is why the mode setters write to both.
     */
    private Playlist              playlist;
    /**
     * When true, row 0 starts as soon as both the list and the service are ready; it is cleared
     * once that point is reached.
     */
    private boolean autoPlayFirst;
    /**
     * Whether the track resources need expansion by the playlist manager. It decides between a
     * manager load and a direct build in onCreate, and whether onStop and onRestart involve the
     * manager.
     */
    private boolean playlistExpandable;

    private TextView        trackTitleView;
    private TextView        timeCurrentView;
    private ImageButton     playButton;
    private ImageButton     pauseButton;
    private ImageButton     stopButton;
    private SeekBar         seekBar;
    private View            trackInfoView;

    /**
     * True while the track info dialog (id 2) should be visible. It is saved in the instance state
     * and cleared by the dialog's OK button or by cancelling.
     */
    boolean showingTrackInfo;

    /**
     * Content of the track info dialog, filled by showTrackInfo or the tag callback and read by
     * onPrepareDialog. A null or empty field hides its section, and trackInfoScrollY restores the
     * description's scroll position.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int    trackInfoScrollY;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType        playbackType     = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so successive messages change the text of the same toast.
     */
    private Toast             toast            = null;
    /**
     * Tint for the control icons and text, and the matching toolbar icon colour; applyThemeColor
     * recomputes both.
     */
    private int iconColor        = 0xdfffffff;
    private int toolbarIconColor = 0xdfffffff;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds. serviceStarting covers
     * the gap between bindService and the connection, so onStart and playTrack do not bind twice.
     */
    private boolean           serviceBound     = false;
    private boolean           serviceStarting  = false;
    /**
     * Feature switches read by onCreateContextMenu and onContextItemSelected; only entries whose
     * flag is true are offered or acted on. shareMenuVisible separately decides whether the
     * toolbar share action is kept.
     */
    private boolean           ringtoneEnabled     = false;
    private boolean           notificationEnabled = false;
    private boolean           alarmEnabled        = false;
    private boolean           shareEnabled        = true;
    private boolean           shareMenuVisible    = true;

    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * parcelable under GettingTrackInfo and restored in onCreate.
     */
    AudioItem pendingTrackInfo;
    /**
     * Running fetch task. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared once a result has been handled.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose statistics fetch failed. isNewBadHtml compares against it,
     * so that stream's info is shown without statistics instead of being queried again. It is
     * saved across recreation as LastBad7Html.
     */
    volatile String     lastBadHtml;

    /**
     * Visibility the blinker applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that owns its views; the
     * info callbacks post through it before they touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row to start, taken from the AutoPlayTrack launch extra; -1 means none. refreshList or
     * onServiceConnected consumes it, whichever first finds both the list and the service ready,
     * and then resets it.
     */
    private int autoPlayIndex = -1;

    /**
     * Player binding. On connect it refreshes the controls, resumes the paused blink, reconciles
     * this screen's list with the service's, and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The service object is taken from the binder's serviceRef; the steps below still
            // check it for null before use.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;

            syncPlayerState();
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // A paused track of this list is signalled by a blinking elapsed time.
                        startBlinking();
                    }
                }
            }

            // Reconcile the lists. A service with no list gets ours with auto-play off. A service
            // that already holds the same playlist keeps its own object; this screen adopts that
            // object and passes it to the adapter, so the rows match the service's current index
            // and state. A service playing another list is left alone.
            if (playlist != null && audioService != null) {
                Playlist active = audioService.getPlaylist();
                if (active == null || active.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(active)) {
                    playlist = active;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(active);
                    }
                }

                // A requested row takes priority over autoPlayFirst. Both are cleared so a later
                // reconnect does not start playback again.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService still points at the old object until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache binding: on connect it selects the shared audio_cache.dat and passes this screen's own
     * cache file name to mergeAndDeleteCache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio240222_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Disconnection drops the pending cache task; audioCacheService itself is kept.
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Tick action for the blinker. It toggles the elapsed-time view between visible and invisible
     * to mark a paused track; stopBlinking ends the cycle and leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio240222.this.timeCurrentView != null) {
                Radio240222.this.timeCurrentView.setVisibility(Radio240222.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio240222.this.blinkVisible = !Radio240222.this.blinkVisible;
            }
        }
    });

    /**
     * Progress loop: it reads the service position, shows it, and reposts itself one second later
     * only while the service is playing, so it stops by itself on pause or stop. It posts on the
     * seek bar when there is one and on the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio240222.this.audioService != null) {
                if (Radio240222.this.seekBar != null) {
                    int currentPosition = Radio240222.this.audioService.getPosition();

                    // -1 means the service has no position, and the time shows 0:00.
                    // ProgressBar.setProgress clamps the -1 to the bar's minimum.
                    if (currentPosition != -1) {
                        Radio240222.this.seekBar.setProgress(currentPosition);
                        Radio240222.this.setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        Radio240222.this.seekBar.setProgress(currentPosition);
                        Radio240222.this.setCurrentTime("0:00");
                    }

                    if (Radio240222.this.audioService.isPlaying()) {
                        Radio240222.this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    int currentPosition = Radio240222.this.audioService.getPosition();

                    if (currentPosition != -1) {
                        Radio240222.this.setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        Radio240222.this.setCurrentTime("0:00");
                    }

                    if (Radio240222.this.audioService.isPlaying()) {
                        Radio240222.this.timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one track: the title, then whichever of album, artist and genre are
     * non-empty in parentheses, then the uri if the track is shareable. Example: title Song, no
     * album, artist Ann, genre Jazz gives Song (Ann, Jazz); with a shareable uri u it becomes Song
     * (Ann, Jazz) u. The result is formatted into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem track) {
        String text = "";

        if (track != null) {
            String title  = track.title;

            // With no title the text is the bare uri (or empty with no uri), and the shareable
            // suffix is not appended, so the uri appears only once.
            if (title == null || title.length() <= 0) {
                String url = track.uri;

                if (url != null && url.length() > 0) {
                    text = track.uri;
                }
            }
            else {
                String album  = track.album;
                String artist = track.artist;
                String genre  = track.genre;
                boolean haveAlbum  = (album  != null && album.length()  > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveGenre  = (genre  != null && genre.length()  > 0);

                // Parentheses appear only when at least one of the three fields is present; each
                // later field is preceded by a comma and a space.
                if (haveAlbum || haveArtist || haveGenre) {
                    text = title + " (";
                    if (haveAlbum) {
                        text += album;
                        if (haveArtist) {
                            text += ", " + artist;
                        }
                        if (haveGenre) {
                            text += ", " + genre;
                        }
                    }
                    else if (haveArtist) {
                        text += artist;
                        if (haveGenre) {
                            text += ", " + genre;
                        }
                    }
                    else if (haveGenre) {
                        text += genre;
                    }
                    text += ")";
                }
                else {
                    text = title;
                }

                if (track.isShareable()) {
                    text = (text.length() > 0 ? text + " " : text) + track.uri;
                }
            }
        }

        // A null track yields listening_to formatted with an empty string.
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets a track as a sound once storage write access is granted. type is 1 for ringtone, 2 for
     * notification or 3 for alarm, and it doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound to apply. If the permission is already
     * granted, the sound is applied at once.
     */
    private void setSoundWithPermission(int type, int which) {
        // Recorded first so the permission callbacks can finish the request later. They stay set
        // while the system permission dialog is up and are reset once it answers.
        pendingSetType  = type;
        pendingSetIndex = which;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the platform advises explaining the request, a dialog asks first. Its OK button
            // requests the permission with pendingSetType as the request code; the other button or
            // a cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio240222.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingSetType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSetType  = -1;
                                pendingSetIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSetType  = -1;
                        pendingSetIndex = -1;
                    }
                };

                showPermissionRationale(getString(R.string.file_save_permission_request), ok, cancel);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            // Maps the menu type to its RingtoneManager constant. Any other type applies nothing
            // but still clears the pending request.
            switch (type) {
                case 1:
                    setAsSound(which, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(which, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(which, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingSetType  = -1;
            pendingSetIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds as the oldest copy it may use. The answer comes back to PlaylistManagerReceiver
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.SampleStudio.PandaRadioApp.Radio240222.PlaylistManager.action.LOAD", null, this, Radio240222_PlaylistManager.class);
        intent.putExtra("com.SampleStudio.PandaRadioApp.PlaylistManager.extra.FILENAME", "Radio240222_playlist.json");
        intent.putExtra("com.SampleStudio.PandaRadioApp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows the info dialog for a live stream. It clears the fetch state, then builds the text on
     * the handler so the dialog work runs on the activity's thread. When the stream reports a song
     * title it follows the station title after two line separators, e.g. Station, blank line,
     * Song. The statistics block lists status, current and unique listeners, peak, maximum and
     * bitrate, one per line. Statistics identical to StreamStats.empty() leave only the title.
     */
    void showTrackInfo(final AudioItem track, final StreamStats stats) {
        infoTask        = null;
        pendingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Drops the progress dialog (id 3) before showing the info dialog (id 2).
                    Radio240222.this.removeDialog(3);
                    String title;
                    String stationInfo;
                    if (stats != null && stats != StreamStats.empty()) {
                        String sep = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            title = track.title + sep + sep + stats.getSongTitle();
                        }
                        else {
                            title = track.title;
                        }
                        stationInfo  = getString((stats.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        stationInfo += sep;
                        stationInfo += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        stationInfo += sep;
                        stationInfo += getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        stationInfo += sep;
                        stationInfo += getString(R.string.metadata_max_listeners, stats.maxListeners);
                        stationInfo += sep;
                        stationInfo += getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    else {
                        title = track.title;
                        stationInfo = "";
                    }
                    Radio240222.this.trackInfoTitle       = title;
                    Radio240222.this.trackInfoShoutcast   = stationInfo;
                    Radio240222.this.trackInfoArtist      = "";
                    Radio240222.this.trackInfoAlbum       = "";
                    Radio240222.this.trackInfoYear        = "";
                    Radio240222.this.trackInfoDescription = track.description;
                    Radio240222.this.trackInfoScrollY     = 0;
                    Radio240222.this.showingTrackInfo     = true;
                    Radio240222.this.showDialog(2);
                    Radio240222.this.isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * Writes the shuffle mode to this screen's list and, separately, to the service's list, since
     * the two can be different objects. It stores the mode under PLAYLIST_MODE in the shared audio
     * preferences and shows message only when it is non-empty; menu callers pass null for no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist active = audioService != null ? audioService.getPlaylist() : null;
        if (active != null) {
            active.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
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

    /**
     * Works like setShuffleMode for the repeat mode, except that the service is told through
     * setRepeatMode rather than by writing to its list; the mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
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

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; a cancel
     * without a button press goes to cancelListener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause instead of play only when playback is running and the service is playing this
     * screen's list; otherwise play is visible and pause hidden. The buttons are looked up on
     * first use if still null.
     */
    private void updateControls(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service gives for it. CacheUpdateTask uses it to check download records against the
     * disk.
     */
    private boolean isCachedFile(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * True when url is non-null and differs from lastBadHtml, meaning it was not the stream whose
     * statistics fetch failed last; a null url gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Uses the rationale dialog to ask for the system write-settings grant needed before a sound
     * can be set. OK opens the system screen for this package with request code 50, which
     * onActivityResult handles by resuming the pending request; any other answer drops it.
     */
    private void requestWriteSettings(final int type, int which) {
        pendingSetType  = type;
        pendingSetIndex = which;

        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + Radio240222.this.getPackageName()));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSetType  = -1;
                        pendingSetIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingSetType  = -1;
                pendingSetIndex = -1;
            }
        };

        showPermissionRationale(getString(R.string.write_settings_permission_request), ok, cancel);
    }

    // Keeps the service's playback position when it is already playing the freshly loaded playlist.
    private void applyLoadedPlaylist(Playlist rebuilt) {
        if (audioService != null && rebuilt != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureLoaded();
                // If the service is no longer on the list this screen showed, its position is
                // carried over only when it plays the same playlist as the rebuilt one. Any other
                // list is left untouched and stays with the service.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(rebuilt)) {
                        return;
                    }
                    // The stored index of the service's list is trusted only when it points at the
                    // item the service is actually on. Otherwise the item is searched in the
                    // rebuilt list, first as an item and then by uri. Example: stored index 2
                    // holds track a, but the service is playing track b, which is at 5 in the
                    // rebuilt list, so 5 is used.
                    int currentIndex = current.getCurrentIndex();
                    if (currentIndex == -1 ||
                        !AudioItem.isSame(current.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = rebuilt.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = rebuilt.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not valid for the rebuilt list, including -1, leaves the
                    // rebuilt list's current index unchanged.
                    if (rebuilt.isValidIndex(currentIndex)) {
                        rebuilt.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state into the rebuilt list so its rows can show
                // it.
                rebuilt.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list, so in that case it receives the rebuilt
            // one.
            audioService.setPlaylist(rebuilt);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty text. The toast is created once; after that only its text is replaced
     * before showing it again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Tints the player controls and their text. A color of -1 means the toolbar theme's primary
     * colour; if the theme attribute is missing, iconColor keeps its current value.
     * toolbarIconColor then becomes the theme's secondary colour for iconColor, or stays iconColor
     * when there is no theme.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeResId));
                iconColor = color;
            }
        }
        else {
            iconColor = color;
        }
        toolbarIconColor = iconColor;
        int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, themeResId), iconColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(iconColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(iconColor);
        }
        ImageView stop = findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in this order, for mounted external storage, a playlist, a valid index, a track that
     * is not a live stream and, for ringtones, a phone; each failed check shows its own toast. On
     * success SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type, and replies by broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (track != null) {
                    // Live streams cannot become sounds; the message names the sound type through
                    // getSoundTypeName.
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.BelbeLor.PandaRadioApp.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.BelbeLor.PandaRadioApp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.BelbeLor.PandaRadioApp.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the time view up on first use and does nothing when the layout has no time_current
     * view.
     */
    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * statusText is updated before the view lookup, so it is saved even while the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays. The manager is
     * first seeded through setLoadedPlaylist with a playlist holding this screen's folder, id and
     * current shuffle mode. The EXPAND intent then carries the resource ids and requests a save
     * afterwards. The refresh spinner stays up until PLAYLIST_EXPANDED or an expansion error
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.SampleStudio.PandaRadioApp.Radio240222.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio240222_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder        = "Radio240222/radio_playlist_838852_605259_240222";
        expander.expandMode    = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode   = getPlaylistMode();
        expander.repeatMode    = Playlist.RepeatMode.OFF;
        expander.id            = getClass().getName();
        Radio240222_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.SampleStudio.PandaRadioApp.PlaylistManager.extra.FILES_RES_ID",        R.array.Radio240222_track_files);
        intent.putExtra("com.SampleStudio.PandaRadioApp.PlaylistManager.extra.TITLES_RES_ID",       R.array.Radio240222_track_titles);
        intent.putExtra("com.SampleStudio.PandaRadioApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio240222_track_descriptions);
        intent.putExtra("com.SampleStudio.PandaRadioApp.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Radio240222_track_types);
        intent.putExtra("com.SampleStudio.PandaRadioApp.PlaylistManager.extra.FILENAME",            "Radio240222_playlist.json");
        intent.putExtra("com.SampleStudio.PandaRadioApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * Shows playlist in the RecyclerView, creating the adapter the first time and swapping its
     * list afterwards. It then scrolls back to the row saved by savePlaybackPosition (0 if none)
     * and handles a pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio240222));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is private to this activity, unlike the shared file from getPrefs;
        // savePlaybackPosition writes listIndex here.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null &&
            audioService != null)
        {
            // Auto-play starts only while the service is stopped, or is paused on another list.
            // Otherwise current playback is not interrupted. The index is cleared either way.
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Plays row which: it marks the row current in this screen's list, gives the list to the
     * service, and sends the service's play action with the index. Nothing is sent when the
     * adapter has no item at that row or the service is not bound.
     */
    private void playTrack(int which) {
        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }
        // The item comes from the adapter, so the row must exist in the displayed list.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem)adapter.getItem(which) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("com.BelbeLor.PandaRadioApp.extra.TRACK_INDEX", which);
            startService(play);

            // Clearing the cached title view makes syncPlayerState rewrite the title, since it
            // sets the title only while that view is null.
            trackTitleView = null;
            // Binds with the same intent if not bound yet; otherwise the controls are refreshed
            // immediately.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                syncPlayerState();
            }
        }
    }

    /**
     * Shared preference file for the playback modes (PLAYLIST_MODE, REPEAT_MODE), separate from
     * the activity-private preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.SampleStudio.PandaRadioApp.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shuffle mode from this screen's list, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the list scroll position as well as playback data: the first fully visible row (0
     * when no row is fully visible), plus the list's playback state name and current index.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Gate for the receivers and controls: true only when both the service and the list exist and
     * the service holds the same playlist as this screen.
     */
    private boolean isPlayingPlaylist() {
        return  audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Forces the time view visible, so stopping mid-blink cannot leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From API 23 onward, changing system sounds needs the write-settings grant; earlier versions
     * need no grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone. PHONE_TYPE_NONE marks a device without
     * telephony, where ringtones are refused.
     */
    private boolean hasPhone() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view as a busy indicator. Before the menu exists it sets
     * progressPending instead, so onCreateOptionsMenu shows the indicator later.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Sets the seek bar and the elapsed time back to zero, looking the seek bar up if needed.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Collapses the refresh indicator and drops any deferred request for it.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Refreshes the title, elapsed time, progress loop and buttons from the service, but only
     * while it plays this screen's list. The title is written only when the cached title view is
     * null, so callers that want it rewritten clear trackTitleView first.
     */
    private void syncPlayerState() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                setCurrentTime(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");

                // Starts the once-per-second progress loop while playing.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setCurrentTime("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Passes the current list to the manager through setLoadedPlaylist, then asks it to write the
     * list to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.SampleStudio.PandaRadioApp.Radio240222.PlaylistManager.action.SAVE", null, this, Radio240222_PlaylistManager.class);
        intent.putExtra("com.SampleStudio.PandaRadioApp.PlaylistManager.extra.FILENAME", "Radio240222_playlist.json");
        Radio240222_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * A negative index means no row and is ignored; otherwise the tapped row plays.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for row index. Each entry's group id selects the action in
     * onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Its item id
     * carries the row. An invalid index, or no list, gives an empty menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with telephony.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio240222_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screens are listed in the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by requestWriteSettings. If the
     * grant is now present and a request is still pending, the storage permission step follows;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSetType != -1 && pendingSetIndex != -1) {
                    setSoundWithPermission(pendingSetType, pendingSetIndex);
                }
            }
            else {
                pendingSetType  = -1;
                pendingSetIndex = -1;
            }
        }
        // super receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player buttons. Play gives the service this screen's list and plays the list's current row
     * (0 without a list); pause and stop send the service's actions. Prev and next go through the
     * service only when it plays this list; otherwise they just move the list's own cursor and
     * redraw the rows. Shuffle toggles, and repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Replaces the service's list with this screen's list before playing, so
                        // play refers to the rows shown here.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        play.putExtra("com.BelbeLor.PandaRadioApp.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        play.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 3);
                        startService(play);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        Intent prev = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(prev);
                    }
                    else if (playlist != null) {
                        // Without the service on this list, only the selection moves and nothing
                        // starts playing.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(next);
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        String message = getString(R.string.audio_shuffle_is_on);
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                    }
                    else {
                        String message = getString(R.string.audio_shuffle_is_off);
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                    }
                    break;

                case R.id.indicator_repeat:
                    // A missing list or repeat mode counts as OFF, so the first tap selects
                    // ONE_TRACK.
                    Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    }
                    break;
            }
        }
    }

    /**
     * Runs the context menu action chosen by the group id on the row given by the item id. An item
     * id of -1 has no row and goes to super, as do unknown groups; handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int which = item.getItemId();
        if (which == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {
            // Groups 1 to 3 set the row as ringtone, notification or alarm sound. The
            // write-settings grant is obtained first when missing, then setSoundWithPermission
            // handles the storage permission.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, which);
                    }
                    else {
                        requestWriteSettings(1, which);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, which);
                    }
                    else {
                        requestWriteSettings(2, which);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, which);
                    }
                    else {
                        requestWriteSettings(3, which);
                    }
                }
                break;

            // Shares the row's text built by buildNowPlayingText; an empty text falls back to
            // listening_to with the station title.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(which);
                        if (track != null) {
                            String text = buildNowPlayingText(track);
                            String message = text.length() == 0
                                    ? getString(R.string.listening_to, AppTitles.getTitle(this, stationId))
                                    : text;

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Only records the track and opens the progress dialog; onPrepareDialog for id 3
            // starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(which);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingTrackInfo = track;
                        showDialog(3);
                    }
                }
                break;

            // Download, then play. The play intent is wrapped in a PendingIntent and handed to the
            // cache service to fire after the download. Live streams and tracks that are not
            // downloadable are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(which);
                    if (track != null &&
                        track.isDownloadable() &&
                        !track.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own code from RequestCodes.next, because
                        // PendingIntent matching ignores extras and equal intents with the same
                        // code would be reused.
                        int      requestCode      = RequestCodes.next();
                        Playlist currentPlaylist  = this.playlist;
                        String   title            = track.title;

                        Intent playIntent = new Intent("com.BelbeLor.PandaRadioApp.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.TRACK_INDEX", which);
                        playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYLIST_MANAGER_PREFIX", Radio240222_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.TITLE", title);
                        }

                        // The play intent also carries a PendingIntent for the manager's load
                        // intent on this list's JSON file.
                        Intent loadIntent = Radio240222_PlaylistManager.createLoadIntent(this, "Radio240222_playlist.json");
                        playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoplay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent nothing is downloaded, yet the item still counts
                        // as handled.
                        if (autoplay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise AudioCacheService is
                        // started with a DOWNLOAD intent carrying the same uri and autoplay
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(track.uri, false, true, autoplay);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.BelbeLor.PandaRadioApp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI",        track.uri);
                            downloadIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY",        true);
                            downloadIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY_INTENT", autoplay);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Queues a download with no autoplay, skipping the same tracks as group 11.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(which);
                    if (track != null &&
                            track.isDownloadable() &&
                            !track.type.isLiveStream())
                    {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(track.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.BelbeLor.PandaRadioApp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if (playlist != null &&
                    audioCacheService != null)
                {
                    AudioItem track = playlist.getItem(which);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;

            // Both groups just play the row.
            case 14:
            case 15:
                playTrack(which);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service is on this list and the row is available,
            // so they cannot touch playback of another list.
            case 16:
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isAvailable(which))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
                break;

            case 17:
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isAvailable(which))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                break;

            // Resets the row's saved progress. If this list is playing and the row is available,
            // the service also resets playback; otherwise only the cache's stored progress is set
            // to 0. The rows redraw only if something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean didReset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isAvailable(which))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(which), 0);
                        }
                        didReset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(which), 0);
                        didReset = true;
                    }
                    if (didReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's download, either directly or through a DELETE intent when the
            // cache service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(which);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(track.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.BelbeLor.PandaRadioApp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen: it inflates the control strip, wires the buttons, sets up the list,
     * restores dialog and menu state from the bundle, and reads the auto-play extra on first
     * launch. It then either asks the playlist manager for the list or builds the list directly
     * from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio240222_activity_title);

        // The controls come from a ViewStub; if inflation yields nothing, the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own root id instead of overriding it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppTitles.getDefaultIndex(this);
        }

        boolean havePendingTrackInfo = false;

        // Restores the fields written by onSaveInstanceState, under the same keys; a restored
        // status text is shown immediately.
        if (savedInstanceState != null) {
            showingTrackInfo   = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml        = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfo   = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            havePendingTrackInfo = pendingTrackInfo != null;
            trackInfoTitle        = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum        = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist       = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear         = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast    = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription  = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY      = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText            = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending      = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded        = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable   = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // The auto-play extra is read only on a fresh start, so a recreated activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // With no load already running, expandable resources go through the manager and other
        // lists are built here and shown at once. While a load is running its result arrives by
        // broadcast: only a fresh start recomputes the expandability flags, and the spinner is
        // shown during expansion.
        if (!Radio240222_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio240222_track_types, R.array.Radio240222_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A fresh load is forced while track info is being shown or fetched; otherwise a cached playlist up to a day old is used.
                loadPlaylist(showingTrackInfo || havePendingTrackInfo ? 0 : 24 * 3600000);
            }
            else {
                // Direct build from the four resource arrays, with this screen's folder, the
                // current shuffle mode, repeat off, and the class name as id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder      = "Radio240222/radio_playlist_838852_605259_240222";
                Playlist.PlaylistExpander withFiles = expander.withResources(this, R.array.Radio240222_track_files, R.array.Radio240222_track_titles, R.array.Radio240222_track_descriptions, R.array.Radio240222_track_types);
                withFiles.expandMode  = Playlist.ExpandMode.AUTOMATIC;
                withFiles.shuffleMode = getPlaylistMode();
                withFiles.repeatMode  = Playlist.RepeatMode.OFF;
                withFiles.id          = getClass().getName();
                playlist = withFiles.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio240222_track_types, R.array.Radio240222_track_files);
            }
            if (Radio240222_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 selects the theme colour until onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs. Id 2 is the track info dialog, whose view is kept in trackInfoView for
     * onPrepareDialog to fill; id 3 is the indeterminate progress dialog shown while info is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so the dialog is no longer
                        // saved as showing.
                        Radio240222.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio240222.this.showingTrackInfo = false;
                    }
                }).create();

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and removes the dialog, so its next
                        // showing is built anew; with no task running the dialog just closes.
                        if (Radio240222.this.infoTask != null) {
                            Radio240222.this.infoTask.cancel(true);
                            Radio240222.this.infoTask = null;
                            Radio240222.this.pendingTrackInfo = null;
                            Radio240222.this.removeDialog(3);
                        }
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu. The share action is pinned to the bar with its icon, or removed.
     * The refresh item is kept only when refreshNeeded, and a spinner requested before the menu
     * existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * Cancels a running info fetch and drops the pending track and the service reference before
     * the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. The repeat items need a list. The shuffle items leave handled false,
     * so super receives them too. goto_current_track only reports that there is no current track.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll row first, so refreshList can restore it once the expanded list
                // arrives.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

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

            case R.id.share:
                String track = "";
                // The share text prefers the service's now-playing text unless it equals the
                // no_track string, then appends the uri of a shareable current item. Without a
                // service track it uses the list's current item. If the text is still empty,
                // listening_to with the station title is sent.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        track = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isShareable()) {
                        if (track.length() > 0) {
                            track += " ";
                        }
                        track += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    track = buildNowPlayingText(playlist.getCurrentItem());
                }
                String message = track.length() == 0
                        ? getString(R.string.listening_to, AppTitles.getTitle(this, stationId))
                        : track;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list row, playback state and current index each time the screen pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        isRetaining = false;
    }

    /**
     * Fills a managed dialog before it shows. For id 2, each section (artist, album, year, station
     * statistics, description) is shown only when its text is non-empty, and a default text
     * replaces an empty title. For id 3 it starts the info fetch for pendingTrackInfo: statistics
     * for live streams, and tags from the asset file or over HTTP otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                // A shown description also restores its saved scroll position.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position once the dialog has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio240222.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Without a pending track there is nothing to fetch, and the progress dialog is
            // removed at the end.
            final AudioItem track = this.pendingTrackInfo;
            if (track != null) {
                // Live stream: fetch listener statistics, unless the same uri failed last time, in
                // which case the info is shown at once without them.
                if (track.type.isLiveStream()) {
                    if (isNewBadHtml(track.uri)) {
                        this.pendingTrackInfo = track;
                        MetadataFetchTask.ResolveListener statsListener = new MetadataFetchTask.ResolveListener() {
                            @Override
                            public void onResolved(StreamStats stats) {
                                showTrackInfo(track, stats);
                            }

                            @Override
                            public void onError(String url, int error) {
                                Radio240222.this.lastBadHtml = track.uri;
                                showTrackInfo(track, StreamStats.empty());
                            }
                        };
                        // The running task is kept in infoTask so cancelling the progress dialog
                        // can stop it.
                        MetadataFetchTask statsTask = new MetadataFetchTask(new Radio240222_StatsListener(this, track));
                        infoTask = statsTask;
                        statsTask.execute(new String[] { track.uri });
                        return;
                    }
                    showTrackInfo(track, StreamStats.empty());
                    return;
                }

                this.pendingTrackInfo = track;
                // Tag results are applied on the handler: the fetch state is cleared, the progress
                // dialog removed, and the info dialog shown with title, artist, album and year;
                // the statistics section stays empty. On error only the progress dialog is
                // removed.
                TrackInfoCallback infoListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A file that could not be read counts as an error.
                        if (info == null) {
                            onError();
                        }
                        else {
                            onTrackInfo(info.title, info.artist, info.album, info.year);
                        }
                    }

                    public void onTrackInfo(final String title, final String artist, final String album, final String year) {
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio240222.this.infoTask = null;
                                    Radio240222.this.pendingTrackInfo = null;
                                    Radio240222.this.removeDialog(3);
                                    Radio240222.this.trackInfoTitle       = title;
                                    Radio240222.this.trackInfoArtist      = artist;
                                    Radio240222.this.trackInfoAlbum       = album;
                                    Radio240222.this.trackInfoYear        = year;
                                    Radio240222.this.trackInfoShoutcast   = "";
                                    Radio240222.this.trackInfoDescription = track.description;
                                    Radio240222.this.trackInfoScrollY     = 0;
                                    Radio240222.this.showingTrackInfo     = true;
                                    Radio240222.this.showDialog(2);
                                }
                            });
                        }
                    }

                    public void onError() {
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio240222.this.infoTask = null;
                                    Radio240222.this.pendingTrackInfo = null;
                                    Radio240222.this.removeDialog(3);
                                }
                            });
                        }
                    }
                };

                // Asset tracks are read from the app's assets, opened at folder/uri.
                if (track.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Radio240222_TagsListener(this, track));
                    infoTask = assetTask;
                    try {
                        String fileName = track.uri;
                        String folder = playlist.folder;
                        // Example: folder dir and uri a.mp3 give dir/a.mp3; a null or empty folder
                        // leaves a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio240222.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other track has its tags read from its uri.
                HttpTrackInfoTask remoteTask = new HttpTrackInfoTask(new Radio240222_TagsListener(this, track));
                infoTask = remoteTask;
                remoteTask.execute(new String[] { track.uri });
                return;
            }

            // The removal is posted, so it runs after onPrepareDialog returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio240222.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pendingSetType values from setSoundWithPermission; a grant
     * applies the stored row with the matching RingtoneManager type. Whatever the result, the
     * pending request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSetIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSetIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSetIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSetType  = -1;
        pendingSetIndex = -1;
    }

    /**
     * On return from another screen, for expandable lists: a manager status of EXPANDED starts a
     * new expansion, and SAVED starts a reload that accepts a copy up to a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio240222_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // 24 * 3600000 ms is one day.
                loadPlaylist(24 * 3600000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, menu and status state under the keys onCreate reads. The description scroll
     * offset is taken from the live dialog view just before saving, so a reopened dialog returns
     * to it.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with the START action unless already bound or binding, registers
     * the three receivers if they are not registered yet, and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // BIND_AUTO_CREATE creates the service if needed; playerConnection completes the setup
            // once connected.
            Intent play = new Intent("com.BelbeLor.PandaRadioApp.audio.action.START", null, this, AudioService.class);
            play.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 3);
            bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelbeLor.PandaRadioApp.broadcast.STATE_CHANGED");
            filter.addAction("com.BelbeLor.PandaRadioApp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.BelbeLor.PandaRadioApp.broadcast.POSITION_CHANGED");
            filter.addAction("com.BelbeLor.PandaRadioApp.broadcast.TRACK_CHANGED");
            filter.addAction("com.BelbeLor.PandaRadioApp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.SampleStudio.PandaRadioApp.Radio240222.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SampleStudio.PandaRadioApp.Radio240222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SampleStudio.PandaRadioApp.Radio240222.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SampleStudio.PandaRadioApp.Radio240222.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SampleStudio.PandaRadioApp.Radio240222.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the new binding completes, so it updates the controls only if audioService
        // is still set from an earlier connection.
        syncPlayerState();
    }

    /**
     * Undoes onStart. It stops the blinker, saves an expandable list unless the manager is already
     * saving, cancels the cache reconcile, unbinds the player, and unregisters the receivers. It
     * also forgets cached views so they are looked up again, and hides the refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        blinker.stop();

        if (playlistExpandable && !Radio240222_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        seekBar         = null;
        hideRefreshProgress();
    }

    /**
     * A swatch colour of -1 leaves the control strip background unchanged. The text colour goes to
     * applyThemeColor, where -1 selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.BelbeLor.PandaRadioApp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.BelbeLor.PandaRadioApp.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. Loaded and expanded lists replace the current one, keep
     * the repeat and shuffle modes, go through applyLoadedPlaylist and are shown. NOT_LOADED
     * starts an expansion, and expansion errors hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SampleStudio.PandaRadioApp.Radio240222.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no list or holds
                // the list shown until now, in which case it gets the new list afterwards.
                boolean samePlaylist = audioService != null &&
                        (
                                audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)
                        );

                // A loaded list keeps the repeat mode shown until now (off if none); the shuffle
                // mode comes from getPlaylistMode.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands over the result through its static loaded-playlist slot; null
                // leaves the current list in place.
                Playlist rebuilt = Radio240222_PlaylistManager.getLoadedPlaylist();
                if (rebuilt != null) {
                    playlist = rebuilt;
                    playlist.repeatMode  = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    // Writes the loaded list back to the JSON file.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Refreshes the controls and resumes the paused blink for the new list.
                    syncPlayerState();
                    if (audioService != null &&
                        isPlayingPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.SampleStudio.PandaRadioApp.Radio240222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list, so it is built from the resources.
                expandPlaylist();
            }
            else if ("com.SampleStudio.PandaRadioApp.Radio240222.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null &&
                        (
                                audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)
                        );

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist rebuilt = Radio240222_PlaylistManager.getLoadedPlaylist();
                if (rebuilt != null) {
                    playlist = rebuilt;
                    playlist.repeatMode  = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden whether or not a list arrived.
                hideRefreshProgress();
            }
            else if ("com.SampleStudio.PandaRadioApp.Radio240222.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.SampleStudio.PandaRadioApp.Radio240222.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.SampleStudio.PandaRadioApp.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // otherwise; only expansion errors change the screen.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the controls, and ignores them all while the service plays
     * another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.BelbeLor.PandaRadioApp.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateValue = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.STATE");
                intent.getIntExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant. Preparing shows the new
                // title and the pause button with zeroed progress. Stopped resets progress and
                // clears the title unless it already reads no_track. Playing resyncs from the
                // service. Paused shows play and blinks the time.
                switch (AudioService.PlaybackState.valueOf(stateValue)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        syncPlayerState();
                        updateControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Row states follow the playback state, so the whole list redraws.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.BelbeLor.PandaRadioApp.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // The position defaults to 0 when the extra is absent; without a seek bar only the
                // time text changes.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.BelbeLor.PandaRadioApp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.BelbeLor.PandaRadioApp.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.BelbeLor.PandaRadioApp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String trackInfo = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While the service is stopped, any other text is
                // blanked unless the title already reads no_track.
                if (trackInfo == null || trackInfo.length() == 0) {
                    trackInfo = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        trackInfo = "";
                    }
                }

                setTrackTitle(trackInfo);
            }
            else if ("com.BelbeLor.PandaRadioApp.broadcast.TRACK_CHANGED".equals(intentAction)) {
            }
            else if ("com.BelbeLor.PandaRadioApp.broadcast.ERROR".equals(intentAction)) {
                // A service error message replaces the title.
                String errorMsg = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.ERROR_MESSAGE");

                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Reconciles, in the background, the cache records of this list's items with the files on disk
     * and with current playback. activity must be set before execute, because doInBackground reads
     * it without a null check.
     */
    final class CacheUpdateTask extends AsyncTask<Void,Void,Boolean>
    {
        Radio240222 activity;

        /**
         * Walks every item, stopping early when cancelled, and returns whether any record changed.
         * Without a player service only the download checks run. With one it also queues QUEUED
         * items when auto-download is on, marks stale PLAYING or STREAMING records STOPPED, and
         * tags the current item STREAMING, PLAYING or PAUSED.
         */
        @Override
        protected final Boolean doInBackground(Void[] params) {
            boolean updated = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // so no item here counts as current.
                    AudioItem currentPlaylistItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int     count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentPlaylistItem);

                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(url);

                                if (ci.downloaded) {
                                    // Marked downloaded, but the file is gone or caching is off,
                                    // so the flag is cleared.
                                    if (!(cacheEnabled && activity.isCachedFile(ci.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        updated = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The state says DOWNLOADED but the flag is unset: the flag is
                                    // set when the file exists, otherwise the state goes back to
                                    // NONE.
                                    if (cacheEnabled && activity.isCachedFile(ci.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = ci.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                         (!isCurrent || !isCurrentItem))
                                {
                                    // A PLAYING or STREAMING mark on an item that is not the one
                                    // being played is stale and becomes STOPPED.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current item mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused. When stopped it is left as it is and
                            // does not count as a change.
                            if (isCurrent && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                else {
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                }
                else {
                    // No player service, so only the downloaded flag is reconciled with the disk.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(url);
                                if (ci.downloaded) {
                                    if (cacheEnabled && activity.isCachedFile(ci.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                }
                                else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFile(ci.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the task finished without being cancelled and changed
         * something.
         */
        @Override
        protected final void onPostExecute(Boolean updated) {
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
