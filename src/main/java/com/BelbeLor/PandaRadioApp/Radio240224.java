/*
 * Runs a radio playlist screen. It builds or loads a playlist, lists it in a RecyclerView, and
 * turns button, menu and context-menu choices into start intents for a bound AudioService. The
 * service is bound in onStart and unbound in onStop, and three local broadcast receivers live over
 * the same span. AudioServiceReceiver feeds playback state, position and now-playing text back
 * into the controls. PlaylistManagerReceiver installs playlists that Radio240224_PlaylistManager
 * loads, expands or saves. The service and the playlist can arrive in either order, so
 * audioService, playlist and cached views are null-checked throughout, and autoPlayTrack or
 * autoPlayPending hold a start request until both exist.
 */
package com.BelbeLor.PandaRadioApp;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio240224 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean filterExcludeFolders = true;
    /**
     * Shared by every instance of this screen. isParentReachable asks it, passing "material",
     * whether the parent screen can be reached.
     */
    private static ParentChecker activityHelper = new ParentChecker();

    /**
     * Contents of the track-info dialog (id 2). showTrackInfo or fillTrackInfo fill these fields
     * and onPrepareDialog reads them. onSaveInstanceState and onCreate carry them across
     * recreation, so the dialog can be rebuilt with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. Result callbacks compare it
     * by identity with the item they started for, so a result that arrives after a cancel or a
     * newer request is dropped. It is also saved in the bundle, and a non-null value on restore
     * counts as restoring track info.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, kept so that cancelling progress dialog 3 or destroying the activity
     * can stop it. It is null when no fetch runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose stats fetch reported an error. While a stream's uri
     * matches it, isNewTrackInfoHtml returns false and dialog 3 shows the info without trying the
     * fetch again. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resource arrays need expansion by the playlist manager. It picks the load
     * path in onCreate, triggers the reload in onRestart and the save in onStop, and survives
     * recreation through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the service and the playlist exist. onServiceConnected or
     * refreshPlaylistView consumes it once. When autoPlayTrack is set, it wins over this flag.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    /**
     * True while the track-info dialog is meant to be on screen; its OK button and its cancel both
     * clear it. On recreation it makes onCreate load the saved playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    protected LinearLayoutManager layoutManager;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheHelper cacheStateHolder;
    /**
     * Cache reconciliation task, if any. onStop cancels it and drops the reference.
     */
    private CacheSyncTask syncTask;
    /**
     * A sound request kept alive through the permission dialogs and the system callbacks; -1 in
     * both fields means none is pending. Request codes 1, 2 and 3 stand for ringtone, notification
     * and alarm, and become sound types 1, 2 and 4 when the sound is set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences each time the screen becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so each new message replaces the text of the same toast.
     */
    private Toast toast = null;
    private int toolbarIconColor = 0xDFFFFFFF;
    private int toolbarTitleColor = 0xDFFFFFFF;
    /**
     * serviceBound is set by the connection callback. serviceStartRequested marks that bindService
     * was already called, so onStart and playTrack do not bind twice while a connection is
     * pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * With these three false, onCreateContextMenu adds no ringtone, notification or alarm entries,
     * and their onContextItemSelected cases return true without acting. Sharing stays enabled, and
     * shareActionVisible keeps the share action in the toolbar.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    private TextView currentTimeView;
    /**
     * Visibility to apply on the next blink tick; each tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it plays. Each run writes the position to the seek bar
     * when one is cached, otherwise only to the time text. It reposts itself with a 1000 ms delay
     * only while isPlaying() is true, so the loop ends by itself after a pause or stop.
     * updateNowPlaying starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, and the time text then shows 0:00
                    // instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setCurrentTimeText(TimeFormatter.format(position));
                    else
                        setCurrentTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible and then inverts it, so consecutive ticks alternate
        // between visible and invisible. Nothing happens before the time view has been looked up
        // and cached.
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs when the bind completes. It refreshes the now-playing views and restarts the blink
        // for a paused playback of this playlist, then reconciles the playlists. A non-empty
        // service playlist that isSamePlaylist as ours replaces ours, so the list shows the
        // service's current item and state. A missing or empty one receives ours. A different
        // playlist in the service is left alone. Last, any pending auto-play runs, since playTrack
        // needs audioService.
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            boolean playingThisPlaylist = true;
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null)
                    blinkTimer.start();
            }
            // Without a playlist or a service there is nothing to reconcile, and pending auto-play
            // requests stay for refreshPlaylistView to run.
            if (playlist == null || audioService == null) {
                return;
            }
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (playingThisPlaylist) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistadapter != null)
                        playlistadapter.setPlaylist(servicePlaylist);
                }
            } else {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }
            // autoPlayTrack, taken from the launching intent, wins over autoPlayPending, and both
            // are cleared so the start happens once. Here the track plays whatever the service is
            // doing, unlike refreshPlaylistView, which checks the service state first.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                playTrack(0);
                autoPlayPending = false;
            }
        }

        // Only the flag is cleared. audioService keeps its last reference, so code that checks
        // audioService for null still sees it.
        public final void onServiceDisconnected(ComponentName componentname) {
            serviceBound = false;
        }
    };
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * -1 means not chosen yet. onCreate replaces it with AppTitles.getDefaultIndex, and sharing
     * passes it to AppTitles.getTitle for the fallback text.
     */
    int accentColor = -1;
    /**
     * Last text written to the title view. It is kept even when the view is absent, so it can be
     * saved and restored. AudioServiceReceiver compares it with the no_track string before
     * blanking the title.
     */
    private String statusText;
    private int toolbarSwatchColor;
    private View trackInfoView;
    /**
     * refreshSpinning asks for the refresh action to be expanded once the menu item exists.
     * refreshNeeded keeps the refresh item in the menu. Both are saved in the bundle.
     */
    private boolean refreshSpinning;
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio240224_cache.dat");
        }

        // Clears the bound flag and cacheStateHolder but keeps audioCacheService, so later null
        // checks on it still pass.
        public final void onServiceDisconnected(ComponentName componentname) {
            cacheServiceBound = false;
            cacheStateHolder = null;
        }
    };
    /**
     * Track index from the "AutoPlayTrack" launch extra, read only on fresh creation so a rotation
     * does not replay it; -1 means none.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * Cached title view. playTrack and onStop set it to null, and updateNowPlaying writes the
     * service's now-playing text only while it is null. Clearing it therefore forces the title to
     * be rewritten on the next update.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for one item and wraps it in the listening_to string. A titled item gives
     * the title plus its non-empty artist, album and year in parentheses, separated by commas; a
     * shareable item then gets a space and its uri. An untitled item gives its uri alone. A null
     * item, or one with neither title nor uri, passes an empty string to the format.
     */
    private String buildNowPlayingText(AudioItem audioitem) {
        String text = "";
        if (audioitem != null) {
            String title = audioitem.title;
            if (title != null && title.length() > 0) {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                String titleWithDetails = title;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                // Example: title "Song", artist "Band", no album and year "1999" give "Song (Band,
                // 1999)". With only a year the result is "Song (1999)", and with none of the three
                // the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String withDetails;
                    titleWithDetails = (new StringBuilder()).append(title).append(" (").toString();
                    if (hasArtist) {
                        String withArtist = (new StringBuilder()).append(titleWithDetails).append(artist).toString();
                        if (hasAlbum) {
                            withArtist = (new StringBuilder()).append(withArtist).append(", ").append(album).toString();
                        }
                        withDetails = withArtist;
                        if (hasYear) {
                            withDetails = (new StringBuilder()).append(withArtist).append(", ").append(year).toString();
                        }
                    } else if (hasAlbum) {
                        String withAlbum = (new StringBuilder()).append(titleWithDetails).append(album).toString();
                        withDetails = withAlbum;
                        if (hasYear) {
                            withDetails = (new StringBuilder()).append(withAlbum).append(", ").append(year).toString();
                        }
                    } else {
                        withDetails = titleWithDetails;
                        if (hasYear) {
                            withDetails = (new StringBuilder()).append(titleWithDetails).append(year).toString();
                        }
                    }
                    titleWithDetails = (new StringBuilder()).append(withDetails).append(")").toString();
                }
                text = titleWithDetails;
                // For example, "Song (Band)" is followed by a space and the item's uri. The space
                // is added only when the title text is non-empty.
                if (audioitem.isShareable()) {
                    if (titleWithDetails.length() > 0) {
                        titleWithDetails = (new StringBuilder()).append(titleWithDetails).append(" ").toString();
                    }
                    text = (new StringBuilder()).append(titleWithDetails).append(audioitem.uri).toString();
                }
            } else {
                // With no title, the uri is used as it is, whether or not the item is shareable.
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioitem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound, after write-settings access. The request is stored first so
     * the dialog listeners and onRequestPermissionsResult can read it. If storage write permission
     * is missing, the user either sees a rationale dialog or gets the system request directly,
     * with requestCode as the permission request code. If the permission is held, the sound is set
     * at once.
     */
    private void checkStoragePermissionAndSetSound(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // checkSelfPermission returns PERMISSION_GRANTED, which is 0, when the permission is held.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        // The same listener serves both buttons. -1 is BUTTON_POSITIVE and asks
                        // for the permission with the stored request code. -2 (BUTTON_NEGATIVE)
                        // and any other value drop the pending request.
                        switch (which) {
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case -2:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case -1:
                                ActivityCompat.requestPermissions(Radio240224.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionRationale(message, onclicklistener, oncancellistener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request code to sound type: 1 gives 1 (ringtone), 2 gives 2 (notification) and 3
            // gives 4 (alarm). Any other code sets nothing but still clears the pending request.
            switch (requestCode) {
                case 1:
                    setTrackAsSound(trackIndex, 1);
                    break;

                case 3:
                    setTrackAsSound(trackIndex, 4);
                    break;

                case 2:
                    setTrackAsSound(trackIndex, 2);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved "Radio240224_playlist.json", passing
     * maxAgeMillis as the allowed age. The answer comes back as a broadcast: PLAYLIST_LOADED
     * installs the list, and PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver expand it from the
     * resources.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.ExampleStudio.PandaRadioApp.Radio240224.PlaylistManager.action.LOAD", null, this, Radio240224_PlaylistManager.class);
        intent.putExtra("com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.FILENAME", "Radio240224_playlist.json");
        intent.putExtra("com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Result path for live streams. The task and pending item are cleared at once. The rest is
     * posted to the handler, which was created with the activity and so runs on the UI thread,
     * where dialogs may be touched. There the progress dialog is removed, the fields are filled
     * and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem audioItemFinal, final StreamStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    // Stats count only when they are non-null and not the very object
                    // StreamStats.empty() returns, since the comparison is by reference. With
                    // stats, the title becomes the item title, a blank line and the current song,
                    // e.g. "Station", an empty line, then "Song". An empty song title leaves the
                    // item title alone.
                    if (stats != null && stats != StreamStats.empty()) {
                        String newline = System.getProperty("line.separator");
                        String songTitle = stats.getSongTitle();
                        if (songTitle.length() > 0) {
                            trackInfoTitle = (new StringBuilder()).append(audioItemFinal.title).append(newline).append(newline).append(songTitle).toString();
                        } else {
                            trackInfoTitle = audioItemFinal.title;
                        }
                        // Five lines, joined by the platform line separator: online or offline
                        // from status (non-zero is online), current and unique listeners, peak,
                        // maximum, and bitrate.
                        trackInfoShoutcast = (new StringBuilder())
                                .append(getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                                .append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)})).append(newline)
                                .append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(stats.peakListeners)})).append(newline)
                                .append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(stats.maxListeners)})).append(newline)
                                .append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(stats.bitrate)})).toString();
                    } else {
                        trackInfoTitle = audioItemFinal.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams carry no tags, so artist, album and year are emptied and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItemFinal.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfoHtml(audioItemFinal.uri);
                }
            });
        }
    }

    /**
     * Sets the dialog fields for a file track from its tags. It does not show anything; callers
     * remove dialog 3 and show dialog 2 afterwards. The stats text is cleared so that section
     * stays hidden.
     */
    private void fillTrackInfo(AudioItem audioitem, String artist, String album, String year) {
        trackInfoTitle = audioitem.title;
        trackInfoArtist = artist;
        trackInfoAlbum = album;
        trackInfoYear = year;
        trackInfoShoutcast = "";
        trackInfoDescription = audioitem.description;
        trackInfoScrollY = 0;
    }

    /**
     * Writes the mode to the activity's playlist and to the service's playlist, which may be a
     * different object. It stores the mode's name under "PLAYLIST_MODE" in the shared audio
     * preferences. A null or empty message, as the options menu passes, changes the mode without a
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message) {
        if (playlist != null)
            playlist.shuffleMode = shufflemode;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shufflemode;
        SharedPreferences sharedpreferences = getAudioPreferences();
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Works like setShuffleMode, except the service is told through setRepeatMode and the name is
     * stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        SharedPreferences sharedpreferences = getAudioPreferences();
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * One click listener is given to both OK and Cancel and tells them apart by its which
     * argument. Dismissing by back or by an outside touch goes to the cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Shows the pause button only when playing is true and the service holds this playlist, and
     * the play button in every other case. When both buttons exist, exactly one of them is
     * visible. Example: while the service plays another screen's playlist, play stays visible
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlayingThisPlaylist())
            showPause = true;
        else
            showPause = false;
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    // False for a stream whose status page already failed to load
    private boolean isNewTrackInfoHtml(String uri) {
        if (uri != null && !uri.equals(lastBadHtml))
            return true;
        return false;
    }

    /**
     * False without a cache service, or with a null or empty name. Otherwise the service maps the
     * name to a path and the file is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid
     * and the item is not a live stream; each failure shows a toast and stops. A ringtone (type 1)
     * also needs a device with telephony. When all checks pass, SetRingtoneService is started with
     * the item, the playlist folder and the type, and its outcome arrives as a local broadcast.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState()))
            if (playlist != null) {
                AudioItem audioitem;
                if (playlist.isValidIndex(trackIndex))
                    audioitem = playlist.getItem(trackIndex);
                else
                    audioitem = null;
                if (audioitem != null) {
                    if (audioitem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(soundType)});
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone needs telephony; notification and alarm sounds pass here
                    // on any device.
                    if (hasTelephony() || soundType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.BelbeLor.PandaRadioApp.SetRingtoneService.AUDIO_ITEM", audioitem);
                        intent.putExtra("com.BelbeLor.PandaRadioApp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.BelbeLor.PandaRadioApp.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                        return;
                    }
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        // Reached only when external storage is not mounted.
        String message = getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(soundType)});
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the time view lazily and keeps it; onStop does not clear this one.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
                return;
            }
        }
    }

    /**
     * -1 means no color was supplied. The toolbar theme's primary color is then used, and if the
     * theme attribute does not resolve, the previous toolbarIconColor stays. toolbarTitleColor
     * comes from the theme's secondary color, falling back to the icon color. The play, pause and
     * stop icons are tinted with SRC_IN, and the title and time texts are recolored, all with
     * toolbarIconColor.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeResId));
                toolbarIconColor = color;
            }
        } else {
            toolbarIconColor = color;
        }
        toolbarTitleColor = toolbarIconColor;
        int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarTitleColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, themeResId), toolbarIconColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(toolbarIconColor);
        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(toolbarIconColor);
        ImageView stopView = findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * First step of setting a sound when system settings are not writable. It stores the request
     * and then explains why access is needed. OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult continues with the storage check if
     * access was granted. Cancel, back or any other button drop the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        DialogInterface.OnClickListener onclicklistener;
        DialogInterface.OnCancelListener oncancellistener;
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        onclicklistener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialoginterface, int which) {
                switch (which) {
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case -2:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.BelbeLor.PandaRadioApp"));
                        startActivityForResult(intent, 50);
                        break;
                }
            }
        };
        oncancellistener = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialoginterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, onclicklistener, oncancellistener);
    }

    /**
     * Hands newPlaylist to the service while keeping the service's place in it. It returns at once
     * without a service or a list. A service list is compared with the playlist field, which at
     * both call sites already is newPlaylist. If they are unequal and not the same logical
     * playlist, the service keeps its own list. If unequal but the same playlist, the current
     * index is carried over. Past that check, the service's playback state is copied onto
     * newPlaylist before the handover.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        int index;
        boolean needsLookup;
        if (audioService == null || newPlaylist == null)
            return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.ensureLoaded();
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;
                // The service's own index is trusted only if it points at the item the service is
                // playing. Otherwise the current item is looked up in the new list, first as an
                // item and then by uri. If both lookups fail, index stays -1 and the new list keeps
                // its own index.
                index = servicePlaylist.getCurrentIndex();
                needsLookup = true;
                if (index != -1 && AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    needsLookup = false;
                if (needsLookup) {
                    AudioItem audioitem = audioService.getCurrentItem();
                    if (audioitem != null) {
                        index = newPlaylist.indexOf(audioitem);
                        if (index == -1)
                            index = newPlaylist.indexOf(audioitem.uri);
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Starts trackIndex in the service. The index becomes the playlist's current index, and the
     * item is taken from the adapter, so the index refers to a row as shown; without an item or a
     * service nothing more happens. The service gets this playlist and a play intent with
     * TRACK_INDEX, and trackTitleView is cleared so the title is rewritten. If not yet bound, it
     * binds with the same intent (flag 1, BIND_AUTO_CREATE); otherwise the now-playing views
     * update at once.
     */
    private void playTrack(int trackIndex) {
        AudioItem audioitem;
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistadapter != null)
            audioitem = (AudioItem) playlistadapter.getItem(trackIndex);
        else
            audioitem = null;
        if (audioitem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.BelbeLor.PandaRadioApp.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioServiceConnection, 1);
                return;
            } else {
                updateNowPlaying();
                return;
            }
        }
    }

    /**
     * statusText is updated even when the view is not found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Maps a sound type to its name string, reusing the parameter to hold the resource id. The
     * valid types are 1, 2 and 4, not the request codes; passing request code 3 throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            default:
                throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(soundType).toString());

            case 1:
                soundType = R.string.ringtone;
                break;

            case 4:
                soundType = R.string.alarm_sound;
                break;

            case 2:
                soundType = R.string.notification_sound;
                break;
        }
        return getString(soundType);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. It builds a
     * playlist with the folder, the current shuffle mode, repeat OFF and this class's name as id,
     * and stores it as the manager's current playlist. Only then does it send the EXPAND intent
     * with the four array ids and the file name, asking for a save after expansion. The refresh
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ExampleStudio.PandaRadioApp.Radio240224.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio240224_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio240224/radio_playlist_838852_605259_240224";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio240224_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.FILES_RES_ID", R.array.Radio240224_track_files);
        intent.putExtra("com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio240224_track_titles);
        intent.putExtra("com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio240224_track_descriptions);
        intent.putExtra("com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio240224_track_types);
        intent.putExtra("com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.FILENAME", "Radio240224_playlist.json");
        intent.putExtra("com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, or gives the existing one the current playlist. It then
     * scrolls to the row saved as "listIndex" (0 if never saved) and runs any pending auto-play.
     * Auto-play starts only when the service is stopped, or paused on another playlist, so current
     * playback is not interrupted; the request is dropped either way. Example: autoPlayTrack 2
     * while the service plays anything is discarded.
     */
    private void refreshPlaylistView() {
        SharedPreferences sharedpreferences;
        int listIndex;
        PlaylistAdapter playlistadapter;
        boolean playingThisPlaylist;
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio240224));
        } else {
            playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistadapter != null)
                playlistadapter.setPlaylist(playlist);
        }
        sharedpreferences = getPreferences(MODE_PRIVATE);
        if (sharedpreferences != null) {
            listIndex = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist == null || audioService == null)
            return;
        if (autoPlayTrack >= 0) {
            autoPlayPending = false;
            playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped())
                playTrack(autoPlayTrack);
            else if (audioService.isPaused() && !playingThisPlaylist)
                playTrack(autoPlayTrack);
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            autoPlayPending = false;
            playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped())
                playTrack(0);
            else if (audioService.isPaused() && !playingThisPlaylist)
                playTrack(0);
        }
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio240224_activity_title);
    }

    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Named shared preferences for the repeat and shuffle modes. They are separate from
     * getPreferences, which is private to this activity and holds the list position and player
     * state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.BelbeLor.PandaRadioApp.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Priority is the activity's playlist, then the service, then SEQUENTIAL. shufflemode starts
     * null, so the outer check always passes. If the playlist exists but its shuffleMode is null,
     * null is returned.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shufflemode = null;
        if (shufflemode == null)
            if (playlist != null)
                shufflemode = playlist.shuffleMode;
            else if (audioService != null)
                shufflemode = audioService.getShuffleMode();
            else
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        return shufflemode;
    }

    /**
     * Stores the first fully visible row, or 0 when the layout manager reports -1 because no row
     * is fully visible. It also stores the playback state name and the current index when a
     * playlist exists. commit writes synchronously, and nothing is written before layoutManager
     * exists.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if (sharedpreferences != null) {
                android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True when the service holds the same logical playlist as this screen, whether or not it is
     * playing. AudioServiceReceiver and updateNowPlaying act only when it holds.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 write-settings access is granted at install time, so only newer versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE, as on a device with no cellular radio. When no
     * TelephonyManager is returned, telephony is assumed to be present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonymanager != null)
            return telephonymanager.getPhoneType() != 0;
        return true;
    }

    /**
     * Expands the refresh action view at once when the menu item exists. Otherwise refreshSpinning
     * is set so onCreateOptionsMenu expands it once the menu is built; the flag is also saved
     * across recreation.
     */
    private void showRefreshAction() {
        boolean flag;
        flag = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            flag = false;
        }
        refreshSpinning = flag;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    /**
     * Acts only when the service holds this playlist. With a current track, it sets the title if
     * the cached view was cleared, shows the position (0:00 for -1) and starts progressUpdater if
     * the service is playing. Without a current track it shows 0:00. The play and pause buttons
     * are updated in both cases.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                if (position != -1)
                    setCurrentTimeText(TimeFormatter.format(position));
                else
                    setCurrentTimeText("0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000);
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the playlist as the manager's current playlist, then asks the manager to save it
     * to "Radio240224_playlist.json". The PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ExampleStudio.PandaRadioApp.Radio240224.PlaylistManager.action.SAVE", null, this, Radio240224_PlaylistManager.class);
        intent.putExtra("com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.FILENAME", "Radio240224_playlist.json");
        Radio240224_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1, are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextmenu, int position) {
        // The menu group id names the action and the item id carries the row position, which
        // onContextItemSelected reads back. Invalid positions get no menu. The track-info entry
        // (group 6) is added only when the row has an item, and the ringtone entry also needs
        // telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioitem = playlist.getItem(position);
            if (audioitem != null) {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony())
                contextmenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                contextmenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                contextmenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Request 50 comes back from the system write-settings screen. If access is now granted and a
     * sound request is still pending, the storage permission step runs; otherwise the request is
     * dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50)
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    checkStoragePermissionAndSetSound(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends this playlist to the service again with the current index, or 0 without a
     * playlist. Pause and stop only need the service. Previous and next move the service when it
     * holds this playlist; otherwise they only move the local current index and redraw the list,
     * without starting playback. Shuffle toggles between two modes, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    public void onClick(View view) {
        if (view == null)
            return;
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.BelbeLor.PandaRadioApp.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (viewId == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // A missing playlist or a null repeat mode counts as OFF, so the first tap turns on
            // ONE_TRACK.
            Playlist.RepeatMode repeatmode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatmode) {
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

    /**
     * The item id is the track index set in onCreateContextMenu, and the group id selects the
     * action; an id of -1 goes to the superclass. Sound entries first need write-settings access,
     * then storage permission. Each listed group returns true even when its guard fails, so the
     * event is consumed.
     */
    public boolean onContextItemSelected(MenuItem menuitem) {
        int trackIndex = menuitem.getItemId();
        if (trackIndex != -1) {
            switch (menuitem.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled)
                        if (canWriteSettings())
                            checkStoragePermissionAndSetSound(1, trackIndex);
                        else
                            requestWriteSettingsPermission(1, trackIndex);
                    return true;

                case 2:
                    if (notificationMenuEnabled)
                        if (canWriteSettings())
                            checkStoragePermissionAndSetSound(2, trackIndex);
                        else
                            requestWriteSettingsPermission(2, trackIndex);
                    return true;

                case 3:
                    if (alarmMenuEnabled)
                        if (canWriteSettings())
                            checkStoragePermissionAndSetSound(3, trackIndex);
                        else
                            requestWriteSettingsPermission(3, trackIndex);
                    return true;

                case 4:
                    // Share text comes from buildNowPlayingText, and an empty result falls back to
                    // listening_to with the app title. A missing playlist or item shows a toast,
                    // and no share intent is started.
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        int messageResId;
                        if (playlist != null) {
                            AudioItem audioitem = playlist.getItem(trackIndex);
                            if (audioitem != null) {
                                String nowPlayingText = buildNowPlayingText(audioitem);
                                String text = nowPlayingText.length() == 0
                                        ? getString(R.string.listening_to, AppTitles.getTitle(this, accentColor)) : nowPlayingText;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                messageResId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            messageResId = R.string.error_no_playlist;
                            Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    return true;

                case 6:
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(trackIndex);
                        if (audioitem != null) {
                            audioitem.type.isLiveStream();
                            // Only records the item and shows progress dialog 3; onPrepareDialog
                            // for id 3 starts the fetch.
                            pendingTrackItem = audioitem;
                            showDialog(3);
                        }
                    }
                    return true;

                // Download, then play. The play intent carries the track, the player type, the
                // playlist id, the manager prefix, the title and a PendingIntent for reloading the
                // saved playlist. It is wrapped in a PendingIntent handed to the cache as the
                // autoplay intent. Each PendingIntent gets its own RequestCodes.next() code,
                // because PendingIntents that differ only in extras and share a request code are
                // matched to one another. Without a bound cache service, the download goes out as
                // a start intent.
                case 11:
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(trackIndex);
                        if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioitem.title;
                            Intent playIntent = new Intent("com.BelbeLor.PandaRadioApp.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYLIST_MANAGER_PREFIX", Radio240224_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.TITLE", title);
                            Intent loadIntent = Radio240224_PlaylistManager.createLoadIntent(this, "Radio240224_playlist.json");
                            playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (service == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioitem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.BelbeLor.PandaRadioApp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", audioitem.uri);
                                downloadIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;

                // Queues a download without autoplay. Live streams and items that cannot be
                // downloaded are skipped without a message.
                case 12:
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(trackIndex);
                        if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioitem.uri);
                                return true;
                            }
                            Intent downloadIntent = new Intent("com.BelbeLor.PandaRadioApp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", audioitem.uri);
                            downloadIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    return true;

                // Cancelling works only through a bound cache service.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioitem = playlist.getItem(trackIndex);
                        if (audioitem != null) {
                            audioCacheService.cancelDownload(audioitem.uri);
                            return true;
                        }
                    }
                    return true;

                case 14:
                case 15:
                    playTrack(trackIndex);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    return true;

                // Pause (16) and stop (17) act only when the row is the current item of this
                // playlist in the service.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    return true;

                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    return true;

                // Resets progress. For the current item in the service's playlist, playback is
                // reset and the stored progress is zeroed. For any other row only the stored
                // progress is zeroed, which needs the cache service. The list redraws only when
                // something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;

                // Deletes a download through the bound cache service when present, and otherwise
                // through a DELETE start intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(trackIndex);
                        if (audioitem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(audioitem.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.BelbeLor.PandaRadioApp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", audioitem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(menuitem);
            }
        }
        return super.onContextItemSelected(menuitem);
    }

    /**
     * Sets up the screen in this order: controls, list, state from the bundle or the intent, then
     * the playlist. The playlist comes by one of three paths. A manager load already in progress
     * is left to finish. An expandable playlist is loaded from its saved file. A plain one is
     * built from the resource arrays straight away.
     */
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio240224_activity_title);

        // The stub becomes the radio_controls layout, and NO_ID leaves the inflated root with the
        // id its layout gives it. Play, pause and stop are looked up only after this inflation.
        ViewStub viewstub = findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.radio_controls);
            viewstub.setInflatedId(View.NO_ID);
            if (viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppTitles.getDefaultIndex(this);
        boolean restoringTrackInfo = false;

        // restoringTrackInfo becomes true when the dialog was showing or an info fetch was
        // pending; below, that forces a fresh playlist load.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            restoringTrackInfo = restoringTrackInfo | (pendingTrackItem != null);
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The launch extras are read only on fresh creation, so recreating the activity does not
        // auto-play again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // A load is already running, so none is started and its broadcast will deliver the list.
        // Expandability is computed here only on fresh creation, since otherwise the bundle
        // already restored it. A running expansion shows the spinner again.
        if (Radio240224_PlaylistManager.isLoading(this)) {
            if (bundle == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio240224_track_types, R.array.Radio240224_track_files);
            if (Radio240224_PlaylistManager.isExpanding(this))
                showRefreshAction();
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio240224_track_types, R.array.Radio240224_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMillis;
                // The max age is 0 when the track-info dialog is being restored. Otherwise it is
                // 0x5265c00, which is 86,400,000 ms, or 24 hours.
                if (showingTrackInfo || restoringTrackInfo)
                    maxAgeMillis = 0L;
                else
                    maxAgeMillis = 0x5265c00L;
                loadPlaylistWithMaxAge(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio240224/radio_playlist_838852_605259_240224";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio240224_track_files, R.array.Radio240224_track_titles,
                        R.array.Radio240224_track_descriptions, R.array.Radio240224_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 makes applyToolbarColor take the toolbar theme's color.
        applyToolbarColor(-1);
    }

    /**
     * Builds the two managed dialogs. Id 2 is the track-info dialog; its view is kept in
     * trackInfoView so onPrepareDialog can fill it on each show, and OK or cancel clears
     * showingTrackInfo. Id 3 is the indeterminate progress dialog; cancelling it stops the running
     * fetch, drops the pending item and removes the dialog. Other ids go to the superclass.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default:
                return super.onCreateDialog(id);

            case 2:
            {
                DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialoginterface) {
                        showingTrackInfo = false;
                    }
                };
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, onclicklistener).setOnCancelListener(oncancellistener).create();
            }

            case 3:
            {
                ProgressDialog progressdialog = new ProgressDialog(this);
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialoginterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progressdialog.setOnCancelListener(oncancellistener);
                return progressdialog;
            }
        }
    }

    /**
     * Keeps the share item always in the toolbar with its icon, or removes it when
     * shareActionVisible is false. The refresh item is kept only when refreshNeeded is set, and a
     * spinner requested before the menu existed is expanded now.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch, then drops the pending item and the service reference.
     */
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that leave handled false, such as the shuffle items and any unknown id, are also
     * passed to the superclass. The repeat items count as handled only when a playlist exists.
     */
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled = false;
        int itemId = menuitem.getItemId();
        switch (itemId) {
            default:
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Prefers the service's now-playing text, skipping it when it is empty or equal to the
            // no_track placeholder, and appends the uri of a shareable current item. Without a
            // current track in the service, it uses this playlist's current item. Empty text falls
            // back to listening_to with the app title.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlayingText);
                    AudioItem audioitem = audioService.getCurrentItem();
                    if (audioitem != null && audioitem.isShareable()) {
                        if (text.length() > 0)
                            text = (new StringBuilder()).append(text).append(" ").toString();
                        text = (new StringBuilder()).append(text).append(audioitem.uri).toString();
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppTitles.getTitle(this, accentColor));
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // The list position is saved before the playlist is rebuilt, so refreshPlaylistView
            // can scroll back to it.
            case R.id.refresh:
                savePlayerState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuitem);
        }
        return true;
    }

    /**
     * Saves the list position and player state on every pause, and clears configChanging again.
     */
    protected void onPause() {
        super.onPause();
        savePlayerState();
        configChanging = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For id 2 the title falls back to
     * track_has_no_title, and the artist, album, year, stats and description sections each show
     * heading, divider and text only when their text is non-empty. For id 3 it starts the fetch
     * that fits pendingTrackItem: stream stats for live streams, or tags from an asset or over
     * HTTP for files. With no pending item, the progress dialog is just removed.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title = "";
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        title = trackInfoTitle;
                    else
                        title = getString(R.string.track_has_no_title);
                    titleTextView.setText(title);
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new text is laid out;
                        // trackInfoScrollY restores the offset saved before recreation.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem audioItemFinal = pendingTrackItem;
            if (audioItemFinal != null) {
                if (audioItemFinal.type.isLiveStream()) {
                    // A stream whose stats fetch failed before skips the fetch and shows its info
                    // without stats.
                    if (isNewTrackInfoHtml(audioItemFinal.uri)) {
                        pendingTrackItem = audioItemFinal;
                        MetadataFetchTask.ResolveListener metadatacallback = new MetadataFetchTask.ResolveListener() {
                            public final void onResolved(StreamStats streamstats) {
                                showTrackInfo(audioItemFinal, streamstats);
                            }

                            public final void onError(String url, int error) {
                                lastBadHtml = audioItemFinal.uri;
                                showTrackInfo(audioItemFinal, StreamStats.empty());
                            }
                        };
                        // The task is stored so that cancelling dialog 3, or onDestroy, can stop
                        // it.
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new Radio240224_StatsListener(this, audioItemFinal));
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{audioItemFinal.uri});
                        return;
                    } else {
                        showTrackInfo(audioItemFinal, StreamStats.empty());
                        return;
                    }
                } else {
                    pendingTrackItem = audioItemFinal;
                    TrackInfoCallback downloadlistener = new TrackInfoCallback() {
                        public final void onTrackInfo(final TrackInfo trackinfo) {
                            trackInfoTask = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    public final void run() {
                                        if (pendingTrackItem == audioItemFinal) {
                                            pendingTrackItem = null;
                                            removeDialog(3);
                                            fillTrackInfo(audioItemFinal, trackinfo.artist, trackinfo.album, trackinfo.year);
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    }
                                });
                        }

                        public final void onDownloadUnavailable() {
                            trackInfoTask = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    public final void run() {
                                        if (pendingTrackItem == audioItemFinal) {
                                            pendingTrackItem = null;
                                            removeDialog(3);
                                            fillTrackInfo(audioItemFinal, "", "", "");
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    }
                                });
                        }
                    };
                    // Asset files are opened inside the playlist folder: folder "music" and uri
                    // "a.mp3" give "music/a.mp3". A null or empty folder leaves the uri alone.
                    if (audioItemFinal.isAsset()) {
                        AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(new Radio240224_TagsListener(this, audioItemFinal));
                        trackInfoTask = assetTrackInfoTask;
                        try {
                            String uri = audioItemFinal.uri;
                            String folder = playlist.folder;
                            String path = uri;
                            if (folder != null)
                                path = folder.length() != 0 ? (new StringBuilder()).append(folder).append("/").append(uri).toString() : uri;
                            assetTrackInfoTask.execute(new AssetFileDescriptor[]{
                                    getAssets().openFd(path)
                            });
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                            handler.post(new Runnable() {
                                public final void run() {
                                    removeDialog(3);
                                    fillTrackInfo(audioItemFinal, "", "", "");
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        return;
                    } else {
                        HttpTrackInfoTask httpTrackInfoTask = new HttpTrackInfoTask(new Radio240224_TagsListener(this, audioItemFinal));
                        trackInfoTask = httpTrackInfoTask;
                        httpTrackInfoTask.execute(new String[]{
                                audioItemFinal.uri
                        });
                        return;
                    }
                }
            }
            // With no pending item, as after a cancel, only the progress dialog is removed, posted
            // like the other dialog changes.
            if (handler != null)
                handler.post(new Runnable() {
                    public final void run() {
                        removeDialog(3);
                    }
                });
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from checkStoragePermissionAndSetSound and map to sound types
     * 1, 2 and 4. grantResults is empty when the request was interrupted, so its length is checked
     * before indexing; 0 is PERMISSION_GRANTED. The pending request is cleared for every code,
     * including codes passed to the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setTrackAsSound(pendingTrackIndex, 4);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setTrackAsSound(pendingTrackIndex, 2);
                break;

            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setTrackAsSound(pendingTrackIndex, 1);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from the background, an expandable playlist is refreshed according to the manager's
     * stored status. EXPANDED triggers a new expansion and SAVED a reload with the one-day max
     * age; other statuses change nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playliststatus = Radio240224_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playliststatus == PlaylistStatus.SAVED)
                loadPlaylistWithMaxAge(0x5265c00L);
        }
    }

    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * These keys must match the reads in onCreate. The scroll offset is read live from the
     * dialog's scroll view and saved only while the dialog shows; otherwise onCreate falls back to
     * 0.
     */
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with a START intent unless it is already bound or binding. Each
     * receiver is registered only when its field is null, and onStop unregisters and nulls all
     * three, so each start registers them once. updateNowPlaying runs last to refresh the controls
     * from any service reference already held.
     */
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.BelbeLor.PandaRadioApp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, 1);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.BelbeLor.PandaRadioApp.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.BelbeLor.PandaRadioApp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.BelbeLor.PandaRadioApp.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.BelbeLor.PandaRadioApp.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.BelbeLor.PandaRadioApp.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.BelbeLor.PandaRadioApp.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.BelbeLor.PandaRadioApp.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.ExampleStudio.PandaRadioApp.Radio240224.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.ExampleStudio.PandaRadioApp.Radio240224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.ExampleStudio.PandaRadioApp.Radio240224.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.ExampleStudio.PandaRadioApp.Radio240224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.ExampleStudio.PandaRadioApp.Radio240224.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        updateNowPlaying();
    }

    /**
     * Undoes onStart. It stops blinking and saves an expandable playlist unless the manager is
     * already saving. It cancels the cache task, unbinds and resets both bind flags so the next
     * onStart binds again, and unregisters the receivers. Last, it drops the cached title and seek
     * bar views and collapses the refresh action.
     */
    protected void onStop() {
        super.onStop();
        blinkTimer.stop();
        if (playlistExpandable && !Radio240224_PlaylistManager.isSaving(this))
            savePlaylist();
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatchColor of -1 leaves the controls background as it is. iconColor goes to
     * applyToolbarColor, where -1 falls back to the theme color.
     */
    protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout linearlayout = findViewById(R.id.music_controls);
            if (linearlayout != null)
                linearlayout.setBackgroundColor(toolbarSwatchColor);
        }
        applyToolbarColor(iconColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.BelbeLor.PandaRadioApp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.BelbeLor.PandaRadioApp.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the manager's replies. LOADED and EXPANDED install the new list with the current
         * repeat and shuffle modes, sync it with the service and refresh the view; LOADED also
         * saves it and updates now-playing, while EXPANDED stops the spinner. NOT_LOADED falls
         * back to expanding from the resources. SAVED is ignored. ERROR hides the spinner only for
         * ERROR_EXPANDING.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistLoaded = "com.ExampleStudio.PandaRadioApp.Radio240224.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean serviceTakesPlaylist = false;
            if (playlistLoaded) {
                // Decided before the playlist field is replaced: the service takes the new list
                // when it has none, or when it holds the same logical playlist as the old one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    serviceTakesPlaylist = true;
                else
                    serviceTakesPlaylist = false;
                // Modes are read from the old list before it is replaced; getPlaylistMode falls
                // back to the service, then to SEQUENTIAL.
                Playlist.RepeatMode repeatmode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflemode = getPlaylistMode();
                Playlist newPlaylist = Radio240224_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The loaded list gets the current repeat and shuffle modes, not whatever
                    // it carried.
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // A paused playback of this list makes the time blink again.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null)
                        blinkTimer.start();
                }
            } else if ("com.ExampleStudio.PandaRadioApp.Radio240224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ExampleStudio.PandaRadioApp.Radio240224.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    serviceTakesPlaylist = true;
                else
                    serviceTakesPlaylist = false;
                Playlist.RepeatMode repeatmode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflemode = getPlaylistMode();
                Playlist newPlaylist = Radio240224_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else {
                if ("com.ExampleStudio.PandaRadioApp.Radio240224.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                    return;
                if ("com.ExampleStudio.PandaRadioApp.Radio240224.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.ExampleStudio.PandaRadioApp.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // valueOf throws IllegalArgumentException for a status name that
                        // PlaylistStatus does not define.
                        switch (PlaylistStatus.valueOf(status)) {
                            default:
                                return;

                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                return;

                            case ERROR_EXPANDING:
                                hideRefreshAction();
                        }
                        return;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Broadcasts are ignored unless the service holds this playlist, so another screen's
         * playback does not touch these controls.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.BelbeLor.PandaRadioApp.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.STATE");
                intent.getIntExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 0);
                // The extra must be a PlaybackState name: a missing extra makes valueOf throw
                // NullPointerException, and an unknown name IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped: the seek bar and time go back to 0:00 and play is shown. Blinking
                    // stops with the time left visible, and the title is blanked unless it shows
                    // no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing: updateNowPlaying shows the position and restarts the position
                    // polling.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused: play is shown and the time starts blinking until the next state
                    // change.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, so each row's state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.BelbeLor.PandaRadioApp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when absent.
                    int position = intent.getIntExtra("com.BelbeLor.PandaRadioApp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.BelbeLor.PandaRadioApp.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.BelbeLor.PandaRadioApp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped, any other
                // text blanks the title unless the title already shows no_track.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            } else if (!"com.BelbeLor.PandaRadioApp.broadcast.TRACK_CHANGED".equals(action) && "com.BelbeLor.PandaRadioApp.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }

    }

    // Reconciles the cache state of every playlist item with the files and the player
    final class CacheSyncTask extends AsyncTask {

        Radio240224 activity;

        /**
         * Runs off the UI thread and returns whether any cache entry changed. For each tracked
         * item, the downloaded flag is matched to the disk. A flagged item whose file is gone, or
         * whose caching is off, loses the flag. A DOWNLOADED item without the flag gains it if the
         * file exists, and otherwise drops to NONE. With a service, QUEUED items are re-queued
         * when auto-download is on, stale PLAYING or STREAMING entries become STOPPED, and the
         * current item's live state is written.
         */
        protected final Object doInBackground(Object aobj[]) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, playingThisPlaylist is false. No item is then
                    // current, so items left in PLAYING or STREAMING are reset to STOPPED.
                    AudioItem audioitem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked for each item, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(audioitem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheitem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheitem.downloaded) {
                                    // Example: when downloaded is true but the file was deleted,
                                    // or caching is turned off, downloaded is set to false.
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheitem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheitem.fileName))
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState cachestate = cacheitem.state;
                                if (autoDownloadEnabled && cachestate == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.queueDownload(item.uri);
                                } else if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while playing, and PAUSED
                            // while paused. In any other state it is skipped and does not count as
                            // a change.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are reconciled; playback states
                    // are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheitem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheitem.downloaded) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheitem.fileName))
                                        continue;
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheitem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cacheEnabled && activity.cachedFileExists(cacheitem.fileName))
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and reported a change.
         */
        protected final void onPostExecute(Object obj) {
            if (!isCancelled() && ((Boolean) obj).booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
        }
    }
}
