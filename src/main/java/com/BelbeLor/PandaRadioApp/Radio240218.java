/*
 * Runs a radio screen that lists a station's tracks and drives playback by sending intents to
 * AudioService, whose state comes back as local broadcasts handled by AudioServiceReceiver. The
 * playlist comes from Radio240218_PlaylistManager. onCreate asks it to load a saved JSON file, a
 * PLAYLIST_NOT_LOADED broadcast makes expandPlaylist build one from resource arrays, and each
 * result is reconciled with the service's copy before the adapter refreshes. The activity, its
 * receivers and CacheSyncTask share the playlist, audioService and cacheService fields; the two
 * service fields stay null until their connections arrive. onStart binds and registers the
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
 * Radio activity. Shows the station's tracks in a list and controls playback through the
 * audio service. The playlist is loaded from a saved JSON file or built from the track
 * resources bundled with the app.
 */
public class Radio240218 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultFlag = true;

    // Parent reference for back navigation.
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Stays -1 until onCreate replaces it with AppTitles.getDefaultIndex. Both share actions use
     * it to look up the station title when no track text is available.
     */
    private int stationId = -1;
    /**
     * Holds the vibrant swatch color from onToolbarSwatchReady, which also paints it on the
     * music_controls holder. A swatch value of -1 leaves it unchanged.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is saved under "StatusText" and restored in
     * onCreate. The Stopped handling compares it with the no_track string to decide whether the
     * title is blanked.
     */
    private String statusText;

    /**
     * Set back to null when the cache service disconnects.
     */
    private CacheHelper cacheBindingTask;

    // For track info
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the dialog's
     * ScrollView and onPrepareDialog reapplies it. It is reset to 0 whenever a new track's info is
     * shown, so each track's description starts at the top.
     */
    int trackInfoScrollY;
    /**
     * Fields shown by the track info dialog (id 2). showTrackInfo fills them, onSaveInstanceState
     * keeps them across recreation, and onPrepareDialog hides each section whose value is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. onPrepareDialog for dialog 3 reads it to choose the
     * fetch. It is parcelled under "GettingTrackInfo", so a recreated activity counts the fetch as
     * still in progress.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it. showTrackInfo and resetTrackInfo drop it once the fetch reports back.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Address compared by isNewHtml: a live stream whose address equals it is shown without a
     * stats fetch. It is kept in instance state under "LastBad7Html" so the comparison survives
     * recreation.
     */
    volatile String lastBadHtml;

    /**
     * Null until audioConnection delivers the service and set back to null in onDestroy, so
     * callers test it before each use.
     */
    private AudioService audioService;
    /**
     * Bound through cacheConnection. While it is null, the download and delete actions fall back
     * to starting AudioCacheService with equivalent intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Each receiver is created and registered in onStart, then unregistered and nulled in onStop.
     * The null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, which also ends its background loop.
     */
    private CacheSyncTask cacheTask;

    /**
     * True when Playlist.isExpandable reports that the track resources must be expanded by the
     * playlist manager. It makes onStop save the playlist and onRestart reload or re-expand it. It
     * is kept in instance state so recreation does not recompute it while the manager is busy.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh plays track 0 and clears the flag.
     * onCreate starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance, and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * A pending system-sound request: the code (1 ringtone, 2 notification, 3 alarm) and the
     * playlist position of the chosen track. The two survive the permission dialogs and the
     * settings screen; -1 in either means nothing is pending. The second field holds a list
     * position, not a RingtoneManager type.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item. It is null until onCreateOptionsMenu finds it, or when the menu
     * drops it, which is why a refresh start can be deferred through refreshing.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set to true to indicate that we need to start the refresh icon, but the menu is not ready.
     */
    private boolean refreshing;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and kept in instance state.
     */
    private boolean needRefreshAction;
    /**
     * The list shown by the adapter. It can be a different object from the service's playlist;
     * isSamePlaylist, not identity, decides whether the two describe the same list.
     */
    private Playlist playlist;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * True while dialog 2 is meant to be visible. Its OK button or a cancel clears it, and
     * onPrepareDialog checks it before filling the views.
     */
    boolean showingTrackInfo;

    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and for the title and time text. applyToolbarTheme
     * overwrites it from the toolbar theme when one resolves.
     */
    private int toolbarThemeColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    /**
     * serviceBinding marks a bindService call whose connection has not yet arrived, so onStart
     * does not bind again. onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the context menu entries and their handlers. Ringtone, notification and alarm
     * start disabled, and sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether the options menu pins the share action to the toolbar or removes it.
     */
    private boolean shareIconVisible = true;

    // Blink
    private boolean timeBlinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there. showTrackInfo and the dialog code use it to touch views from fetch callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
     * -1 means there is no request, and it returns to -1 once the request is consumed.
     */
    private int autoPlayTrack = -1;

    /**
     * Defines callbacks for binding to the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs when the bind completes. It stores the service, redraws the controls, merges the
        // two playlists and then serves any pending autoplay request. onServiceConnected redraws
        // again after a restart, so the controls show the service's live state once the binding
        // exists.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service. If get() yields null, the checks
            // below skip the playlist and autoplay work.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update UI so it looks like it was before activity was stopped.
            updatePlaybackUi();

            // If paused we need to start the blink timer.
            if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            // Check if the audio service has a different copy of the playlist. This can
            // happen if it was restarted by the system while we weren't bound to it.
            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();

                // A service playlist with items wins when it is the same list, since it carries
                // the live current index and playback state. A missing or empty one is replaced by
                // this activity's list instead.
                if ((audioPlaylist != null) && (audioPlaylist.size() != 0)) {
                    // If it is the same playlist, store the data from the service.
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // From here on the activity and the service share one Playlist object, so
                        // index changes made by either are seen by both.
                        playlist = audioPlaylist;
                        // Player type 3 and autoplay off are set in the same way each time this
                        // activity hands the service a playlist.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Update the adapter.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        // The adapter exists only once refreshPlaylistAdapter has run, so a list
                        // that is still loading is skipped here.
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // If audio service playlist is empty, just update it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Do we need to start playing (i.e. from notification bar)?
                if (autoPlayTrack >= 0) {
                    // A track requested by the notification intent takes priority: it is played,
                    // both autoplay requests are cleared, and the return skips the track-0 request
                    // below.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                // Otherwise a pending request plays the first track and is then cleared.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService still points at the old instance until
            // onDestroy nulls it.
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for binding to the Cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Stores the cache service and points it at the shared "audio_cache.dat" file. It then
            // merges this screen's own cache file into it, after which the per-screen file is
            // deleted.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Select the cache file.
            cacheService.selectCache("audio_cache.dat");

            // Merge this activity's cache data.
            cacheService.mergeAndDeleteCache("Radio240218_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBindingTask = null;
        }
    };

    // Toggles the elapsed time view to make it blink.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies timeBlinkVisible and then flips it. Starting from false, the first
        // tick hides the view, the next shows it, and so on until stopBlinking forces it visible.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the elapsed time from audioService.getPosition, and the seek bar too when one is
     * attached. It reposts itself after 1000 ms only while the service is playing, so the loop
     * ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none, and the time text falls back to
                    // "0:00".
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // If it is playing, update it again in a second.
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar when it exists, and on the time view in the
                        // branch below otherwise.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                // Without a seek bar only the time text is updated.
                int pos = audioService.getPosition();

                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }

                // If it is playing, update it again in a second.
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Returns a string describing the given item: its title with album, artist and year in
     * parentheses, followed by its filename when it has one.
     *
     * @return Now playing string.
     */
    private String formatNowPlaying(final AudioItem item) {
        // Example: title "Song", empty album, artist "Band" and year "1999" yield "Song (Band,
        // 1999)", and a shareable item then gains a space and its uri. With no title the uri alone
        // is used, without parentheses. A null item leaves the string empty. The result is then
        // placed in the listening_to sentence, so the returned text is never just the bare title.
        String nowPlaying = "";
        String title;
        String album;
        String artist;
        String year;
        String filename;
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;

        // Make sure we have a valid item.
        if (item != null) {
            title = item.title;

            if ((title != null) && (title.length() > 0)) {
                // If album, artist or year exists, append in parentheses.
                album = item.album;
                artist = item.artist;
                year = item.year;

                // Null and empty values both count as absent.
                hasAlbum = ((album != null) && (album.length() > 0));
                hasArtist = ((artist != null) && (artist.length() > 0));
                hasYear = ((year != null) && (year.length() > 0));

                // Parentheses appear only when at least one of the three parts is present. The
                // parts are joined with ", " in album, artist, year order, so album "A" with year
                // "2001" gives "(A, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder sb = new StringBuilder(title);
                    sb.append(" (");

                    if (hasAlbum) {
                        sb.append(album);

                        if (hasArtist) {
                            sb.append(", ");
                            sb.append(artist);
                        }

                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasArtist) {
                        sb.append(artist);

                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }

                    sb.append(")");

                    title = sb.toString();
                }

                // Shareable items have their uri appended after a single space.
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        // Add a space before the filename.
                        title += " ";
                    }

                    title += item.uri;
                }

                nowPlaying = title;
            } else {
                // Use filename instead.
                filename = item.uri;

                // The uri fallback applies only when the title is null or empty. An empty uri
                // leaves nowPlaying empty.
                if ((filename != null) && (filename.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }

        // Put the result within a larger sentence.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Sets a system sound once storage permission is held. With the permission already granted it
     * applies the sound at once. Otherwise it asks for it, first showing an explanation dialog
     * when Android suggests one, and onRequestPermissionsResult finishes using the stored pending
     * values. Request codes 1, 2 and 3 select ringtone, notification and alarm.
     */
    private void startSetSystemSoundWithPermission(int requestCode, int itemPosition) {
        final String[] PERMISSIONS_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // Stored before any prompt, because the dialog callbacks and onRequestPermissionsResult
        // receive only the request code, not the track position.
        pendingRequestCode = requestCode;
        pendingRingtoneType = itemPosition;

        // Check for permission.
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // True when the user has declined before, so an explanation is shown before asking
            // again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Declining, or any button other than OK, clears the pending request so
                        // that a later permission result does not act on it.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code doubles as the permission request code,
                                // so onRequestPermissionsResult can map it back to the sound type.
                                ActivityCompat.requestPermissions(Radio240218.this, PERMISSIONS_STORAGE, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        // Dismissing the dialog without pressing a button also clears the pending
                        // request.
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                // Request the permission. The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, requestCode);
            }
        } else {
            // Permission already granted.
            switch (requestCode) {
                // The permission is already held, so the sound is applied now. Codes outside 1 to
                // 3 do nothing.
                case 1:
                    setSystemSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSystemSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSystemSound(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared after use so that a later onActivityResult cannot replay the request.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Sends maxAge in the MAX_AGE_MILLISECS extra. onCreate passes 86400000 (24 hours) or 0, and
     * onRestart passes 86400000. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAge) {
        // Attempt to load the playlist from internal storage. If successful it triggers
        // a PLAYLIST_LOADED broadcast. If not successful it triggers a PLAYLIST_NOT_LOADED
        // broadcast, in which case we need to build the playlist using the track resources.
        Intent loadIntent = new Intent("com.BelbeLor.PandaRadioApp.Radio240218.PlaylistManager.action.LOAD", null,
                this, Radio240218_PlaylistManager.class);
        // The same file name that savePlaylist and expandPlaylist use, so all three operations
        // share one stored playlist.
        loadIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME", "Radio240218_playlist.json");
        loadIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Called when a fetch finishes, which may be off the main thread, so all view work is posted
     * to the handler. It closes the progress dialog, fills the track info fields from the item and
     * any stream stats, and then opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamStats metadata) {
        // Clear our references.
        trackInfoTask = null;
        pendingItem = null;

        // Run on the UI thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismiss the progress dialog.
                    removeDialog(3);

                    final String NEWLINE = System.getProperty("line.separator");
                    String shoutcast;

                    // The second test compares references, so only the object returned by
                    // StreamStats.empty() counts as having no stats. Example: title "Radio One"
                    // with song title "Tune" gives "Radio One", two line breaks, then "Tune"; an
                    // empty song title leaves just the item title.
                    if ((metadata != null) && (metadata != StreamStats.empty())) {
                        // Compose the full track title for displaying.
                        trackInfoTitle = ((metadata.getSongTitle().length() > 0) ?
                                item.title + NEWLINE + NEWLINE + metadata.getSongTitle() : item.title);
                        // Builds five lines: online or offline from status (nonzero means online),
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NEWLINE +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + NEWLINE +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + NEWLINE +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + NEWLINE +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        // Only show the track title.
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so that onPrepareDialog hides those
                    // sections instead of showing values left from an earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show our track info dialog.
                    showingTrackInfo = true;
                    // The first showDialog builds the dialog through onCreateDialog. Every call
                    // then runs onPrepareDialog, which copies these fields into the views.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be
     * distinct objects, and stores its name under PLAYLIST_MODE. commit writes synchronously on
     * the calling thread. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioPlaylist;

        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, the service's repeat mode is set through its setter rather than on its
     * playlist. The mode name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Shows a dialog explaining why a permission is requested.
     *
     * @param message        Content message.
     * @param listener       Callback for the two buttons.
     * @param cancelListener Callback for cancelling the dialog.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument. Backing
        // out of the dialog calls cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Updates the play and pause buttons based on whether or not the audio service is playing.
     *
     * @param music True if the audio service is playing music.
     */
    private void updatePlayPauseButtons(final boolean music) {
        // Example: music is true but the service plays another playlist, so playing is false and
        // this screen still offers Play. One of play and pause is visible and the other is GONE.
        boolean playing = ((music) && isPlayingPlaylist());

        // Buttons are looked up lazily, so the method also works before onCreate has cached them.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isCachedFilePresent(String path) {
        // Returns false when the cache service is unbound or the path is null or empty. Otherwise
        // the path is mapped through getFilePath and checked on disk, a file system call that
        // CacheSyncTask makes from its background thread.
        return (cacheService != null) && (path != null) && (path.length() > 0) && new File(cacheService.getFilePath(path)).exists();
    }

    /** The fetch is over: its task and item are let go, so they are neither cancelled nor saved. */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /** A new track's description starts at the top of the dialog. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /** A track info dialog already on screen shows the new fields (showDialog(2) prepares it). */
    void updateTrackInfoViews() {
        // isShown is true only while the view and all its ancestors are attached and visible, so a
        // closed dialog is not reopened.
        if (trackInfoView != null && trackInfoView.isShown()) {
            showDialog(2);
        }
    }

    /**
     * Returns true if the address differs from the last one that failed.
     */
    private boolean isNewHtml(String url) {
        // A null address is never new, and while lastBadHtml is null every non-null address is.
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Asks for the system write-settings permission. The positive button opens the
     * MANAGE_WRITE_SETTINGS screen with request code 50. onActivityResult then resumes with the
     * storage permission step, using the pending values stored here.
     */
    private void startWriteSettingsPermission(int requestCode, int itemPosition) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = itemPosition;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the settings page for this app directly rather
                        // than the full app list.
                        intent.setData(Uri.parse("package:com.BelbeLor.PandaRadioApp"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface arg0) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Moves the new playlist to the audio service's current track and playback state, then
     * hands the playlist to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Reconciles a newly loaded or expanded playlist with the service. When the service's list
        // differs from the activity's list but matches newPlaylist, the current index moves to the
        // service's track. When it matches neither, the method returns without handing anything
        // over. Otherwise newPlaylist takes the service's playback state and replaces the
        // service's playlist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {
                // Reset the shuffler.
                Playlist.ensureLoaded();

                if (!audioPlaylist.isSamePlaylist(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is used only when it points at the item that the
                    // service reports as current.
                    int serviceIndex = audioPlaylist.getCurrentIndex();

                    if ((serviceIndex == -1) || !AudioItem.isSame(audioPlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        // The item is looked up first by item, then by uri alone. When both give
                        // -1 the index stays as it was.
                        if (currentItem != null) {
                            // Try to find the current item by title and filename.
                            serviceIndex = newPlaylist.indexOf(currentItem);

                            if (serviceIndex == -1) {
                                // Try to find the current item by filename only.
                                serviceIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    // -1 fails isValidIndex, so an unmatched track leaves newPlaylist's index
                    // unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // Copies the service's playback state, so the new list reports the same state as
                // the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Inform the service about the playlist we loaded.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored, and the shared toast is created on first use.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void stopBlinking() {
        // Forces the view visible, so stopping mid-blink does not leave the elapsed time hidden.
        if ((blinkTimer != null) && (timeCurrentView != null)) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.BelbeLor.PandaRadioApp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.BelbeLor.PandaRadioApp.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager broadcasts. LOADED and EXPANDED install the new list, NOT_LOADED
     * starts expansion, and ERROR stops the refresh animation when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying = false;

            if ("com.BelbeLor.PandaRadioApp.Radio240218.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Where do we need to attach the playlist?
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    // Decided before playlist is replaced: the service is handed the new list only
                    // if it has no list or is on the list being replaced.
                    isPlaying = true;
                }

                // Repeat and shuffle are read before playlist is replaced, so the user's modes
                // carry over to the new list; getPlaylistMode still sees the old list here.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands its result over through this static slot.
                Playlist newPlaylist = Radio240218_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs after playlist is set but before the adapter refresh, so the list is
                    // drawn with the service's index and state.
                    syncWithServicePlaylist(playlist);

                    // Create/update the adapter and scroll to the saved position.
                    refreshPlaylistAdapter();

                    // Save playlist to preserve shuffle order.
                    savePlaylist();

                    // The service is handed the list once more after the save request;
                    // syncWithServicePlaylist may already have done so.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Redraws the title, time and buttons, then restarts the pause blink when the
                    // service is paused on this list.
                    updatePlaybackUi();

                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
                return;
            }

            // There is no usable stored list, so one is built from the resources, which later
            // sends PLAYLIST_EXPANDED.
            if ("com.BelbeLor.PandaRadioApp.Radio240218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Couldn't load the playlist. Start the expander.
                expandPlaylist();
                return;
            }

            // Works like LOADED, except that no save is sent, since the expand request already
            // asked the manager to save, and no playback UI refresh is done. The refresh animation
            // stops even when no list came back.
            if ("com.BelbeLor.PandaRadioApp.Radio240218.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Where do we need to attach the playlist?
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isPlaying = true;
                }

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio240218_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    // Create/update the adapter.
                    refreshPlaylistAdapter();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stop the spinning refresh animation.
                stopRefreshAnimation();
                return;
            }

            // PLAYLIST_SAVED needs no action here. An ERROR carries a PlaylistStatus name, and
            // only ERROR_EXPANDING changes the UI.
            if (!"com.BelbeLor.PandaRadioApp.Radio240218.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.BelbeLor.PandaRadioApp.Radio240218.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors audio service broadcasts on the controls. Broadcasts are ignored while the service
     * plays a different playlist, so playback started elsewhere does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only handle the broadcast if we are playing the current playlist.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.BelbeLor.PandaRadioApp.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.STATE");
                intent.getIntExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant, otherwise valueOf throws.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // A new track is loading: its title is shown, Pause is offered, blinking stops
                    // and the time resets to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // Make sure the time index is displayed properly.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar is looked up again because onStop clears the cached reference.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        // Set action mode for play (instead of pause).
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear the status text unless it shows "No Track".
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    // updatePlaybackUi restarts the one-second progress loop.
                    case Playing:
                        // Make sure the time index is updated.
                        updatePlaybackUi();

                        // Set action mode for pause (instead of play).
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused state offers Play and blinks the elapsed time until playback resumes
                    // or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // The rows are redrawn so each one reflects the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The position extra defaults to 0 when it is missing.
            if ("com.BelbeLor.PandaRadioApp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.BelbeLor.PandaRadioApp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                    return;
                }

                int pos = intent.getIntExtra("com.BelbeLor.PandaRadioApp.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(pos));
                return;
            }

            // An empty text becomes the no_track string. Example: while stopped, a statusText of
            // "Song" blanks the new text, but a statusText equal to no_track lets the new text
            // through.
            if ("com.BelbeLor.PandaRadioApp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.NOW_PLAYING_TEXT");

                if ((s == null) || (s.length() == 0)) {
                    s = getString(R.string.no_track);
                } else {
                    // When stopped, blank out any status text other than "No Track".
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        s = "";
                    }
                }

                setTrackTitle(s);
                return;
            }

            // TRACK_CHANGED needs nothing here. An ERROR's message replaces the title when
            // present.
            if (!"com.BelbeLor.PandaRadioApp.broadcast.TRACK_CHANGED".equals(action)
                    && "com.BelbeLor.PandaRadioApp.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.ERROR_MESSAGE");

                if (statusString != null) {
                    // Show the error message.
                    setTrackTitle(statusString);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Starts the spinning refresh animation, or remembers to start it once the menu exists.
     */
    private void updateRefreshMenuItem() {
        // Starts the spinning refresh action if the menu item exists. Otherwise it sets
        // refreshing, so that onCreateOptionsMenu starts the spin once the menu is built. Either
        // way, refreshing ends up true only while a start is still waiting for the menu.
        boolean refresh;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refresh = false;
        } else {
            refresh = true;
        }

        refreshing = refresh;
    }

    /**
     * Clearing refreshing also cancels a start that is still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Clear any pending requests for when the menu is available.
        refreshing = false;
    }

    /**
     * Gets and applies the current playback state, including time index and last played
     * track title.
     */
    private void updatePlaybackUi() {
        // Does nothing unless the service plays this screen's playlist. Otherwise it shows the
        // position, starts the progress loop while playing and sets the play and pause buttons.
        if ((audioService != null) && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is refilled from the service only when the cached title view has been
                // dropped, as playTrack and onStop do.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                setCurrentTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");

                // If playing, update again in a second.
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    // Starts the one-second loop in progressUpdater, which stops itself once
                    // playback ends.
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the current playlist.
     */
    private void savePlaylist() {
        // The playlist reaches the manager through its static slot, which is set before the SAVE
        // request is sent.
        Intent saveIntent = new Intent("com.BelbeLor.PandaRadioApp.Radio240218.PlaylistManager.action.SAVE", null,
                this, Radio240218_PlaylistManager.class);
        saveIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME", "Radio240218_playlist.json");
        Radio240218_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Populates the context menu for a list item.
     *
     * @param menu     Menu instance.
     * @param position Item position.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Adds entries only for a valid position. Each entry's item id is the track position and
        // its group id selects the action in onContextItemSelected: 6 info, 1 ringtone, 2
        // notification, 3 alarm and 4 share.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones are offered only when the device reports telephony.
            if (ringtoneAllowed && hasTelephony()) {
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

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio240218_activity_title);
    }

    /**
     * Lower-cases the type and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist shell with the asset folder, automatic expand mode, the current
     * shuffle mode, repeat off and the class name as id, and places it in the manager's static
     * slot. It then asks the manager to fill the shell from the four resource arrays and save it
     * to the shared JSON file. The result arrives as PLAYLIST_EXPANDED or as an ERROR broadcast.
     */
    private void expandPlaylist() {
        // Build the playlist from the track resources.
        Intent expandIntent = new Intent("com.BelbeLor.PandaRadioApp.Radio240218.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio240218_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio240218/radio_playlist_838852_605259_240218";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio240218_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILES_RES_ID", R.array.Radio240218_track_files);
        expandIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio240218_track_titles);
        expandIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio240218_track_descriptions);
        expandIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio240218_track_types);
        expandIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME", "Radio240218_playlist.json");
        expandIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Show that we are expanding by spinning the refresh icon in the toolbar.
        updateRefreshMenuItem();
    }

    /**
     * Positions below zero, such as RecyclerView.NO_POSITION (-1), are dropped.
     */
    @Override
    public final void onItemClick(int position) {
        // Ignore invalid positions.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays the track at the given position through the audio service.
     *
     * @param position Track position.
     */
    private void playTrack(int position) {
        // First update the current index in the playlist.
        if (playlist != null) {
            // The index is set first, so the service receives the playlist already pointing at the
            // chosen track.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The track is looked up through the adapter. With no adapter, no item or no service,
        // nothing is played.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The play action string comes from the service itself, and TRACK_INDEX names the
            // position to play.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.BelbeLor.PandaRadioApp.extra.TRACK_INDEX", position);
            startService(intent);

            // Clear the Now Playing title until the service updates it.
            trackTitleView = null;

            // If we are not yet bound to the audio service, then bind.
            if (!serviceBound) {
                // When not yet bound, the same play intent is used to bind. The UI refresh then
                // waits for onServiceConnected.
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Sets the text of the Now Playing status view.
     *
     * @param statusText Information to display.
     */
    private void setTrackTitle(final String statusText) {
        // Remember current title
        this.statusText = statusText;

        // The view is looked up lazily, and again after onStop or playTrack drop it. The text is
        // remembered even when the layout has no title view.
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private void setCurrentTimeText(String s) {
        // Uses the same lazy lookup as setTrackTitle; the text is discarded when the layout has no
        // time view.
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An item id of -1 means the item carries no track position, so it is passed to the base
        // class.
        int itemId = menuItem.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        // Group 6 stores the item and then opens dialog 3. onPrepareDialog reads pendingItem to
        // start the fetch, so the item must be set before showDialog.
        if (groupId == 6) {
            // Get/show track info.
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);

                if (item != null) {
                    item.type.isLiveStream();
                    pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }

        boolean logEvent = false;

        switch (groupId) {
            case 1:
                // Each sound type first needs write-settings access and then storage permission.
                // Without the first, the settings screen opens and onActivityResult resumes the
                // chain.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        startSetSystemSoundWithPermission(1, itemId);
                    } else {
                        startWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        startSetSystemSoundWithPermission(2, itemId);
                    } else {
                        startWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        startSetSystemSoundWithPermission(3, itemId);
                    } else {
                        startWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                // Share the selected track.
                if (shareAllowed) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null) {
                            // The text from formatNowPlaying is already wrapped in the
                            // listening_to sentence.
                            String shareText = formatNowPlaying(item);

                            // Fall back to the station title.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppTitles.getTitle(this, stationId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Download then play: the play request is wrapped in a PendingIntent that the cache
            // side is given to fire once the file is ready.
            case 11: {
                // Download and play.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);

                    if ((item != null) && item.isDownloadable() && (!item.type.isLiveStream())) {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;

                        Intent playIntent = new Intent("com.BelbeLor.PandaRadioApp.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYLIST_MANAGER_PREFIX", Radio240218_PlaylistManager.getActionPrefix());

                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.TITLE", title);
                        }

                        // A second PendingIntent gives the service a way to reload this playlist
                        // from its JSON file.
                        Intent loadIntent = Radio240218_PlaylistManager.createLoadIntent(this, "Radio240218_playlist.json");
                        playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            // Uses the bound cache service directly when available. Otherwise it
                            // starts the service with an equivalent DOWNLOAD intent that carries
                            // the autoplay PendingIntent.
                            if (cacheService != null) {
                                cacheService.downloadFile(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent intent = new Intent("com.BelbeLor.PandaRadioApp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", item.uri);
                                intent.putExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY", true);
                                intent.putExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }

                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Queues a download without playback. Live streams and items that are not downloadable
            // are skipped.
            case 12: {
                // Download but don't play.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);

                    if ((item != null) && item.isDownloadable() && (!item.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.queueDownload(item.uri);
                        } else {
                            Intent intent = new Intent("com.BelbeLor.PandaRadioApp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", item.uri);
                            intent.putExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13: {
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item = playlist.getItem(itemId);

                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }

            // Both groups play the track.
            case 14:
            case 15:
                playTrack(itemId);
                logEvent = true;
                break;

            // Pause and stop act only when the service plays this playlist and the position is its
            // current track.
            case 16:
                // Pause the track if it is the active one.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                // Stop the track if it is the active one.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Resets saved progress to 0. The active track is reset in the service first and then
            // in the cache; any other track only needs the cache, which must be bound.
            case 18: {
                boolean update = false;

                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Since it is the active track, reset the audio service first, then the cache.
                        audioService.resetPlayback();

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                        }

                        update = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                        update = true;
                    }

                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the downloaded file, either through the bound service or with a DELETE
            // intent.
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);

                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(item.uri);
                        } else {
                            Intent intent = new Intent("com.BelbeLor.PandaRadioApp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Unknown groups go to the base class and return before the analytics calls below.
            default:
                return super.onContextItemSelected(menuItem);
        }

        if (logEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from startWriteSettingsPermission. If access was granted and a
        // request is pending, the storage permission step runs next; otherwise the pending request
        // is dropped.
        if (requestCode == 50) {
            // Check whether the write settings permission has been granted.
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    startSetSystemSoundWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                // Clear pending request.
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Handles the control buttons and the shuffle and repeat indicators.
        if (view != null) {
            int id = view.getId();

            // Play resends the playlist and asks for its current index; without a playlist, index
            // 0 is sent.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Include the playlist index.
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.BelbeLor.PandaRadioApp.extra.TRACK_INDEX", index);
                    intent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // If we are playing the playlist, let the audio service handle it. Otherwise just
                // move to the preceding index.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // When this list is not playing, only the highlighted index moves and the rows
                    // are redrawn.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // If we are playing the playlist, let the audio service handle it. Otherwise just
                // move to the next index.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle Shuffle.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle Repeat: Off, Single-Track, All-Tracks.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : null;

                // A missing playlist counts as OFF, so the first tap selects ONE_TRACK, the next
                // ALL_TRACKS, and the next OFF again.
                if (repeatMode == null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                }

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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. The controls stub is inflated before the buttons are looked up, the
        // recycler is set up before any playlist code can refresh the adapter, and saved state is
        // restored before the load decision reads showingTrackInfo.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio240218_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own ids, such as R.id.play, which the
            // lookups below depend on.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop buttons.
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

        // The layout must contain R.id.recycler. Its adapter is created later by
        // refreshPlaylistAdapter.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set the current station ID.
        if (stationId == -1) {
            stationId = AppTitles.getDefaultIndex(this);
        }

        // Whether track info is shown or being fetched.
        boolean inProgress;

        // Restore state after a configuration change.
        if (savedInstanceState != null) {
            // inProgress also becomes true when a fetch was running, so in either case the load
            // below passes 0 instead of 86400000.
            inProgress = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = inProgress;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                inProgress = true;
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
                setTrackTitle(statusText);
            }

            // refreshing restores a spin that was still waiting for the menu.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            inProgress = false;
        }

        // Did we get started by the notification?
        Intent intent = getIntent();

        // Only a fresh launch honours the extra, so recreation after rotation does not replay the
        // autoplay.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already loading or expanding, its broadcast will deliver the playlist.
        // Only the flags are recomputed here, and only when no saved state supplied them.
        if (!Radio240218_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio240218_track_types, R.array.Radio240218_track_files);

            // Example: with no dialog showing and no fetch pending, loadPlaylist receives 86400000
            // ms (24 hours); otherwise it receives 0.
            if (playlistExpandable) {
                // Show the refresh toolbar action.
                needRefreshAction = true;

                // Load a stored playlist up to 24 hours old, or force a fresh one.
                loadPlaylist(!showingTrackInfo && !inProgress ? 86400000L : 0L);
            } else {
                // Build the playlist from the track resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Resources that are not expandable are built synchronously here, so no manager
                // round trip or refresh icon is involved.
                expander.folder = "Radio240218/radio_playlist_838852_605259_240218";
                expander = expander.withResources(this, R.array.Radio240218_track_files, R.array.Radio240218_track_titles,
                        R.array.Radio240218_track_descriptions, R.array.Radio240218_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Radio240218_track_types, R.array.Radio240218_track_files);
                playlistExpandable = needRefreshAction;
            }

            // Show that we are refreshing the playlist.
            if (Radio240218_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        }

        // Use the volume buttons to control music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is recorded at creation. applyToolbarTheme(-1) below derives the control
        // tint from the toolbar theme.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme the controls from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Shows share permanently in the toolbar, or removes it from the menu.
        if (shareIconVisible) {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here, and a spin requested earlier starts now that the item
        // exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Is an update pending?
            if (refreshing) {
                updateRefreshMenuItem();
            }
        } else {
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

    @Override
    protected void onDestroy() {
        // Cancels an unfinished fetch so that it does not report into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position and playback state are saved before the rebuild replaces the
                // playlist.
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Repeat items are handled only when a playlist exists; otherwise they pass to the
            // base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // Example: the service plays "Song" and its item is shareable at uri U, so the text is
            // the listening_to sentence, a space, then U. With no current track the playlist's
            // selected item is used. If nothing yields text, the station title is shared.
            case R.id.share: {
                String shareText = "";

                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String track = audioService.getNowPlayingText();

                    if ((track != null) && (track.length() > 0) && (!track.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, track);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && (currentItem.isShareable())) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Share the selected item in the playlist.
                    shareText = formatNowPlaying(playlist.getCurrentItem());
                }

                // Fall back to the station title.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppTitles.getTitle(this, stationId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            // handled stays false for both shuffle items, so after the mode is set the item is
            // also passed to the base class.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        // Saves the list position and playback state at each pause, so refreshPlaylistAdapter can
        // scroll back later.
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info, and dialog 3 shows a progress spinner while that info is
        // fetched.
        switch (id) {
            case 2:
                // Track info dialog.
                LayoutInflater inflater = LayoutInflater.from(this);
                // A fresh view is inflated on each creation. trackInfoView keeps it for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case 3:
                // Show a progress dialog while getting the track info.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch and removes the dialog, so its next
                // showing is rebuilt.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancel the task.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2, copies the stored fields into the views. For dialog 3, starts the fetch
        // for pendingItem: stream stats for live streams and tag reading for files.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    // Title is required.
                    String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    // An empty title is shown as track_has_no_title instead.
                    titleView.setText(title);
                }

                // Artist is optional. Remove heading if empty.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);

                // Each optional section switches its heading, divider and text together.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Album is optional. Remove heading if empty.
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Year is optional. Remove heading if empty.
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Stream server details are optional. Remove heading if empty.
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Description is optional. Remove heading if empty.
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the scroll position.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Scrolling is posted so that it runs after the text has been laid
                            // out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem currentItem = pendingItem;

            if (currentItem != null) {
                // Live streams fetch server stats unless the address matches lastBadHtml. In that
                // case the info is shown straight away without stats.
                if (currentItem.type.isLiveStream()) {
                    // Live stream: fetch the server stats unless this address failed last time.
                    if (isNewHtml(currentItem.uri)) {
                        pendingItem = currentItem;

                        MetadataFetchTask.ResolveListener statsCallback = new MetadataFetchTask.ResolveListener() {
                            @Override
                            public final void onResolved(StreamStats metadata) {
                                showTrackInfo(currentItem, metadata);
                            }

                            @Override
                            public final void onError(String url, int error) {
                                if (error == -1 || error == -3) lastBadHtml = url;
                            }
                        };

                        // The task is stored in trackInfoTask so that a cancel or onDestroy can
                        // stop it.
                        MetadataFetchTask statsTask = new MetadataFetchTask(new Radio240218_StatsListener(this, currentItem));
                        trackInfoTask = statsTask;
                        statsTask.execute(new String[]{currentItem.uri});
                        return;
                    }

                    showTrackInfo(currentItem, StreamStats.empty());
                    return;
                }

                // Items that are not live read their tags from a bundled asset or over HTTP.
                pendingItem = currentItem;

                TrackInfoCallback metadataCallback = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(TrackInfo info) {
                        showTrackInfo(currentItem, StreamStats.empty());
                    }
                };

                // Example: folder "Radio240218/radio_playlist_838852_605259_240218" and uri
                // "a.mp3" open "Radio240218/radio_playlist_838852_605259_240218/a.mp3". An empty
                // folder leaves the uri unchanged.
                if (currentItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Radio240218_TagsListener(this, currentItem));
                    trackInfoTask = assetTask;

                    try {
                        // Prefix the playlist's asset folder, if any.
                        String assetFolder = playlist.folder;
                        String assetFilename = currentItem.uri;

                        if ((assetFolder != null) && (!"".equals(assetFolder))) {
                            assetFilename = assetFolder + "/" + assetFilename;
                        }

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        // If the asset cannot be opened, the spinner closes and the info is shown
                        // without tags.
                        trackInfoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    showTrackInfo(currentItem, StreamStats.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                HttpTrackInfoTask fileTask = new HttpTrackInfoTask(new Radio240218_TagsListener(this, currentItem));
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{currentItem.uri});
                return;
            }

            // With no pending item, for example after a recreation with no fetch running, the
            // spinner is simply removed.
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the list position and the playlist state as preferences.
     */
    private void savePlaylistState() {
        // Example: if the first fully visible row is 5, "listIndex" becomes 5; with no fully
        // visible row it becomes 0. The playback state and current index are written only when a
        // playlist exists.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // If no item is completely visible, reset to the beginning.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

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

    private boolean isPlayingPlaylist() {
        // Central gate for this screen. It is true only when the service is bound and plays the
        // same list, judged by isSamePlaylist rather than by object identity.
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the new playlist. It then scrolls to
     * the saved list position and, if the service is bound, serves autoplay requests.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio240218));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll the list to the saved position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // Do we need to start playing (i.e. from notification bar)?
            if (autoPlayTrack >= 0) {
                // Example: autoPlayTrack is 2 and the service is paused on this list, so the track
                // is not restarted, but the request is still cleared.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // A requested track is played only while the service is stopped, or is paused on
                // a different playlist. In every case the request is consumed afterwards.
                if ((audioService.isStopped()) || ((audioService.isPaused() && (!samePlaylist)))) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without a pending request there is nothing to play.
                if (!autoPlayPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isStopped()) || ((audioService.isPaused() && (!samePlaylist)))) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * These preferences hold PLAYLIST_MODE and REPEAT_MODE as enum names.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.BelbeLor.PandaRadioApp.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the activity playlist's mode first, then the service's, and SEQUENTIAL when neither
     * exists. The stored PLAYLIST_MODE preference is not read here.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private boolean canWriteSettings() {
        // Before API 23, write-settings access comes from the manifest alone, so it counts as
        // granted.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it
        // out.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request codes match the sound types. grantResults can be empty when a request is
        // interrupted, and that case counts as denied.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending requests.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed here. A stored EXPANDED status re-runs
        // expansion, and a SAVED status reloads the file with a 24-hour limit.
        if (playlistExpandable) {
            AdManager.resume();

            // Check saved playlist status.
            PlaylistStatus status = Radio240218_PlaylistManager.getStoredStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys written here are the ones onCreate reads back.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise
        // TrackInfoScrollY is not written and onCreate defaults it to 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            // Remember the scroll position.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // For track info
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshing);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        // Binds unless a binding exists or is under way, then registers three local receivers. The
        // closing updatePlaybackUi redraws with any service reference kept from before the stop,
        // and onServiceConnected redraws again once binding completes.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and PLAYER_TYPE 3. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.BelbeLor.PandaRadioApp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.BelbeLor.PandaRadioApp.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.BelbeLor.PandaRadioApp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.BelbeLor.PandaRadioApp.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.BelbeLor.PandaRadioApp.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.BelbeLor.PandaRadioApp.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Register local receiver for ringtone service responses.
            IntentFilter ringtoneFilter = new IntentFilter("com.BelbeLor.PandaRadioApp.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.BelbeLor.PandaRadioApp.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // Register local receiver for playlist responses.
            IntentFilter listFilter = new IntentFilter("com.BelbeLor.PandaRadioApp.Radio240218.PlaylistManager.broadcast.PLAYLIST_LOADED");
            listFilter.addAction("com.BelbeLor.PandaRadioApp.Radio240218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            listFilter.addAction("com.BelbeLor.PandaRadioApp.Radio240218.PlaylistManager.broadcast.PLAYLIST_SAVED");
            listFilter.addAction("com.BelbeLor.PandaRadioApp.Radio240218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            listFilter.addAction("com.BelbeLor.PandaRadioApp.Radio240218.PlaylistManager.broadcast.ERROR");
            listFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, listFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves the playlist if needed, unbinds from the audio service and unregisters the
     * broadcast receivers.
     */
    @Override
    protected void onStop() {
        // Stops the blink and saves an expandable playlist unless the manager is already saving or
        // expanding it. It then cancels the cache task, unbinds, unregisters the receivers and
        // drops cached views, so they are looked up afresh after the next start.
        super.onStop();
        blinkTimer.stop();

        if ((playlistExpandable) && (!Radio240218_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        // Stop caching task, if any
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Only an established binding is released.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Allow the views to be looked up again.
        trackTitleView = null;
        seekBar = null;

        // Clear any refresh animation.
        stopRefreshAnimation();
    }

    /**
     * Applies the control color. With -1 the color is derived from the toolbar theme.
     */
    private void applyToolbarTheme(int color) {
        // With -1, the primary color of the toolbar theme style becomes the tint; any other value
        // is used directly. If no toolbar theme resolves, the previous tint is kept. Play, pause,
        // stop and the title and time text all take toolbarThemeColor.
        int newColor;

        if (color == -1) {
            int testTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (testTheme != 0) {
                newColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, testTheme));
                toolbarThemeColor = newColor;
            }
        } else {
            toolbarThemeColor = color;
        }

        toolbarTextColor = toolbarThemeColor;

        int testTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

        if (testTheme != 0) {
            // toolbarTextColor takes the theme's secondary color, with the tint as its default.
            toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, testTheme), toolbarThemeColor);
        }

        ImageView imageView = findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }

        textView = findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }

        imageView = findViewById(R.id.stop);

        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // audio_main must provide the views that onCreate looks up, including recycler,
        // music_controls and contentAdLayout.
        setContentView(R.layout.audio_main);
    }

    /**
     * The checks run in order: external storage mounted, a playlist present, a valid position, not
     * a live stream, and telephony for ringtones. Each failure shows a toast. When all pass,
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setSystemSound(final int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }

                if (item != null) {
                    // Live streams can't be used.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.BelbeLor.PandaRadioApp.SetRingtoneService.AUDIO_ITEM", item);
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

    @Override
    protected void onUserLeaveHint() {
        // The base class method is intentionally not called.
    }

    /**
     * Accepts only the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int id;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int testTheme) {
        // -1 means no vibrant color was found, which leaves the holder background unchanged.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            // Set the color of the button holder.
            LinearLayout holder = findViewById(R.id.music_controls);

            if (holder != null) {
                holder.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(testTheme);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reconciles cache records with files on disk and with playback, off the main thread. The
     * activity field must be set before execute. doInBackground returns whether any record
     * changed, and onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio240218 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // The cache and auto-download preferences decide whether downloaded files are kept
                // and whether queued downloads resume.
                boolean keepDownloadedItems = CachePrefs.isCacheEnabled();
                boolean resumeQueued = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // While the service plays another list, currentItem is the empty item. The
                    // service-state block below also requires samePlaylist, so it is skipped in
                    // that case.
                    AudioItem currentItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();
                    changed = false;

                    // The loop checks isCancelled at each step, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < size && (!this.isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String filename = item.uri;
                            boolean matchCurrent = item.isSameAs(currentItem);

                            if (activity.cacheService.isTracked(filename)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);

                                // Example: a record flagged as downloaded whose file is gone, or
                                // with caching off, is unflagged. A record in state DOWNLOADED
                                // without the flag is flagged if its file exists and caching is
                                // on; otherwise it is reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(keepDownloadedItems && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemDownloaded(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloadedItems && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(filename, true);
                                    } else {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // A QUEUED item is queued again when auto-download is on. A
                                // PLAYING or STREAMING item that is not the service's current
                                // track is marked STOPPED.
                                if (resumeQueued && (state == CacheItem.CacheState.QUEUED)) {
                                    // Resume the download if possible.
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && ((!samePlaylist) || (!matchCurrent))) {
                                    activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Reflect the audio service state on the current item.
                            if (samePlaylist && matchCurrent) {
                                // The current track takes STREAMING, PLAYING or PAUSED from the
                                // service. A stopped service leaves its record as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service: make sure the cached files are still present.
                    int size = activity.playlist.size();
                    // Without a service only file presence is reconciled, using the same rules as
                    // above.
                    changed = false;

                    for (int i = 0; i < size && (!this.isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String filename = item.uri;

                            if (activity.cacheService.isTracked(filename)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);

                                if (cacheItem.downloaded) {
                                    if (keepDownloadedItems && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setItemDownloaded(filename, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (keepDownloadedItems && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(filename, true);
                                    } else {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // True if the list must be refreshed.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground, and this runs on the main thread,
            // where touching the adapter is allowed.
            Boolean changed = (Boolean) result;

            if (!this.isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
