/*
 * Runs a radio playlist screen. It lists tracks in a RecyclerView, drives playback in a bound
 * AudioService through start intents, and keeps an audio cache service's per-track records in step
 * with the files and the playback state. The playlist is either built at once from string-array
 * resources or, when expandable, requested from the Radio240220_PlaylistManager service; that
 * service's local broadcasts hand back a loaded or expanded list, which replaces the shared
 * playlist field and is pushed to the audio service. onStart binds the service and registers three
 * receivers, and onStop undoes both, so service broadcasts reach the screen only between those two
 * calls.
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
import android.content.pm.PackageManager;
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

/**
 * The activity is its own listener for the control buttons (onClick) and, because updateList
 * passes it three times to the PlaylistAdapter constructor, for row taps (onItemClick) and row
 * context menus (onCreateContextMenu), whose choices come back through onContextItemSelected.
 */
public class Radio240220 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of the screen; isParentReachable asks it
     * with the "material" key.
     */
    private static ParentChecker themeChecker = new ParentChecker();
    /**
     * -1 means no title index has been picked yet; onCreate fills it from
     * AppTitles.getDefaultIndex, and both share paths use it to build the fallback text when no
     * track text can be made.
     */
    int themeIndex = -1;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It survives recreation through onSaveInstanceState, and
     * the service receiver compares it with the no_track string to decide whether a stopped player
     * should blank the title.
     */
    private String statusText;
    /**
     * Together with pendingTrackIndex this holds the context-menu action (1 ringtone, 2
     * notification, 3 alarm) and the row while a permission dialog, the system write-settings
     * screen or a runtime permission request is open; -1 in either field means nothing is pending,
     * and each outcome path resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart with the value from PodcastPreferences, so this initial value only lasts
     * until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is kept and re-texted by showToast, so a new message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * These start values last only until applyThemeColors runs from onCreate; accentColor keeps
     * its start value only when the tint passed is -1 and no toolbar theme attribute resolves.
     */
    private int accentColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * True from onServiceConnected until onStop unbinds or the system reports a disconnect;
     * playTrack and onStop test it before binding or unbinding.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so that onStart does not issue a second bind while the
     * first connection is still on its way; onStop clears it together with serviceBound.
     */
    private boolean serviceBindPending = false;
    private boolean cacheBound;
    /**
     * These flags gate the context-menu entries added in onCreateContextMenu and re-checked in
     * onContextItemSelected; with these initial values only the share entry is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean shareVisible = true;
    /**
     * Flipped on each blink tick, so successive ticks alternate the time text between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Built while the activity is constructed, so posted runnables run on the UI thread; lookup
     * callbacks use it to touch dialogs and toasts from background work.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. Whichever of onServiceConnected or updateList first has both a playlist and a
     * service consumes it and resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track resources describe a list that needs the playlist manager; it decides
     * whether onRestart reloads or re-expands and whether onStop saves the list.
     */
    private boolean playlistExpandable;
    /**
     * Request to start from track 0 once the playlist and service are both ready; onCreate sets it
     * to false, and both consumers clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Spinner request waiting for the refresh menu item: startRefreshSpin sets it when refreshItem
     * does not exist yet, and onCreateOptionsMenu starts the spinner once the item is found.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; it is true only for expandable playlists
     * and is carried through saved instance state.
     */
    private boolean needRefresh;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Lazily looked-up views; titleText and seekBar are nulled in onStop, and a null titleText is
     * also the signal for updateNowPlaying to rewrite the title.
     */
    private View trackInfoView;
    /**
     * The track-info fields below hold what dialog 2 shows; they are saved and restored with the
     * instance state so a rotated screen shows the same dialog contents.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the description area, captured in onSaveInstanceState and re-applied by a
     * post in onPrepareDialog after the text is laid out.
     */
    int trackInfoScrollY;
    /**
     * Item whose info the progress dialog (id 3) is fetching. It must be set before showDialog(3),
     * because onPrepareDialog reads it to pick and start the lookup; it is saved so that a
     * recreated screen knows a lookup was in progress.
     */
    AudioItem pendingItem;
    /**
     * The lookup currently running; the progress dialog's cancel and onDestroy cancel it, and each
     * completion path nulls it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose stats lookup failed with error -1 or -3; isNewHtml compares
     * against it so that stream's info is shown without fetching again. Volatile because lookup
     * callbacks write it and the UI thread reads it.
     */
    volatile String lastBadHtml;
    /**
     * The list shown in the rows; it is replaced by manager broadcasts and can be swapped for the
     * service's own instance on bind.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private CacheHelper cacheHelper;
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Connection for the audio service. On connect it reconciles the two playlists: a non-empty
     * service list that is the same playlist replaces ours, an empty or missing one receives ours,
     * and a different non-empty list is left playing untouched.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder localBinder) {
            ServiceBinder binder = (ServiceBinder)localBinder;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Runs before the reconciliation below, so isPlayingPlaylist inside it compares
            // against the service's list as it stood at bind time; it does nothing when another
            // list is playing.
            updateNowPlaying();
            // Mirrors the Paused branch of AudioServiceReceiver, so a paused track of this
            // playlist blinks after binding as well.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkHelper != null) {
                blinkHelper.start();
            }

            // Both references are needed; a null playlist means the manager has not delivered a
            // list yet, and the PlaylistManagerReceiver then performs the hand-over when it
            // arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The screen and the service share one Playlist object from here on, and
                        // the adapter is switched to it so the rows draw from that same object.
                        playlist = servicePlaylist;
                        // Same player-type value that onStart sends in the PLAYER_TYPE extra and
                        // that every playback path in this class writes before commanding the
                        // service.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has nothing queued, so it takes this screen's list; auto-play is
                    // turned off so only an explicit play starts sound.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play requested before the service was bound runs here; an explicit track
                // index wins over the play-from-start request, and both are cleared so updateList
                // does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes here; audioService still holds its reference.
            serviceBound = false;
        }
    };
    /**
     * Connection for the audio cache service; the cache file is selected before the merge call, so
     * the merge runs with the shared cache file already selected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder localBinder) {
            ServiceBinder binder = (ServiceBinder)localBinder;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio240220_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Losing the cache service also drops cacheHelper.
            cacheBound = false;
            cacheHelper = null;
        }
    };
    /**
     * Blink timer started while playback is paused; each tick toggles the time text's visibility,
     * and every state that stops it also forces the text back to visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The time view may not have been looked up yet; until setTimeText finds it, ticks
            // change nothing.
            if (timeText != null) {
                timeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }

        }
    });
    /**
     * Progress loop: reads the service position, shows it, and re-posts itself one second later
     * only while the service reports playing, so after a pause or stop it ends on its own after
     * one last update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has no position; the bar is still given
                    // -1 but the text shows 0:00 instead of a formatted time.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    // The loop is posted on the seek bar when one exists and on the time view
                    // otherwise; both run the runnable on the UI thread.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Layouts without a seek bar only get the text update.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressUpdater, 1000L);
                    }
                }
            }

        }
    };

    /**
     * Builds the share text for an item. Title "Song" with artist "A", no album and year "1999"
     * gives "Song (A, 1999)"; album only gives "Song (B)"; a shareable item then gets a space and
     * its URI appended. An item without a title falls back to its URI alone, and a null item gives
     * an empty value; in every case the result is formatted into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title has no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // The URI is appended only for items that allow sharing; the length test avoids a
                // leading space, although the title is known to be non-empty here.
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                nowPlayingText = title;
            } else {
                // Without a title neither metadata nor a second copy of the URI is added; the URI
                // alone becomes the text.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Continues a ringtone, notification or alarm request once write-settings access is settled.
     * The request code and row are stored first, because the dialog callbacks,
     * onRequestPermissionsResult and onActivityResult all read them from the fields. With storage
     * permission already granted the sound is set at once; otherwise the system request (after an
     * explanation dialog when Android asks for one) reports back through
     * onRequestPermissionsResult with the same code.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // WRITE_EXTERNAL_STORAGE is needed because setTrackAsSound refuses to work unless external
        // storage is mounted and passes the item to SetRingtoneService.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog appears only when Android says a rationale should be shown,
            // typically after an earlier denial.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // -2 is the negative (Cancel) button: the request is dropped
                                    // and the pending fields are cleared.
                                    case -2:
                                        Radio240220.this.permissionRequestCode = -1;
                                        Radio240220.this.pendingTrackIndex = -1;
                                        break;
                                    case -1:
                                        // -1 is the positive (OK) button; the stored request code
                                        // is passed so the result callback can tell which sound
                                        // type was asked for.
                                        ActivityCompat.requestPermissions(
                                                Radio240220.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Radio240220.this.permissionRequestCode);
                                        break;
                                    // Any other button value also abandons the request.
                                    default:
                                        Radio240220.this.permissionRequestCode = -1;
                                        Radio240220.this.pendingTrackIndex = -1;
                                }

                            }
                        }, new DialogInterface.OnCancelListener() {
                            // Back or a touch outside the dialog counts as a refusal and clears
                            // the pending fields.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio240220.this.permissionRequestCode = -1;
                                Radio240220.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed: ask directly, with the result arriving in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Menu code 3 (alarm) becomes sound type 4, the value getSoundTypeName names as the
            // alarm and that the rest of the flow expects; getSoundTypeName throws for 3.
            switch (requestCode) {
                case 1:
                    this.setTrackAsSound(trackIndex, 1);
                    break;
                case 2:
                    this.setTrackAsSound(trackIndex, 2);
                    break;
                case 3:
                    this.setTrackAsSound(trackIndex, 4);
            }

            // Cleared after acting, since nothing waits for a callback on this path.
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to read the saved JSON list; the answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver, and the
     * not-loaded case falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.BelbeLor.PandaRadioApp.Radio240220.PlaylistManager.action.LOAD", (Uri)null, this, Radio240220_PlaylistManager.class);
        loadIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME", "Radio240220_playlist.json");
        // onCreate passes 86400000 ms (24 hours) normally and 0 when the track-info dialog is
        // showing or a lookup was in progress; onRestart passes 24 hours.
        loadIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(loadIntent);
    }

    /**
     * Background pass that reconciles each tracked playlist item's cache record with the file on
     * disk and with the audio service's playback. It reads the activity's fields from the worker
     * thread, so activity must be set before execute. It returns whether any record changed, and
     * onPostExecute redraws the rows only in that case.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * The screen whose playlist and services the task reads; it must be assigned before the
         * task runs.
         */
        Radio240220 activity;

        @Override
        protected Object doInBackground(Object... params) {
            // Without a playlist or a bound cache service the pass changes nothing and reports
            // false.
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean caching = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // With a bound audio service the pass also marks the playing item; without
                    // one, the else branch only checks files.
                    boolean playlistIsCurrent = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another list an empty item is compared instead, and
                    // every current-item branch below also requires playlistIsCurrent.
                    AudioItem currentItem = playlistIsCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int length = this.activity.playlist.size();

                    // Cancellation is checked before each item, so onStop's cancel ends the loop
                    // within one item.
                    for(int i = 0; i < length && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Items the cache service does not track are skipped for file checks
                            // but can still be marked as playing below.
                            if (this.activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // A record flagged downloaded must have a file name whose file
                                // exists; when caching is disabled exists is false, so turning
                                // caching off clears every downloaded flag on the next pass.
                                if (cacheItem.downloaded) {
                                    // The same existence test is repeated in each branch; it is
                                    // short-circuited so getFilePath is never asked about a null
                                    // or empty name.
                                    boolean exists = caching && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!exists) {
                                        this.activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = caching && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (exists) {
                                        this.activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued record is re-queued only for
                                // downloadable items that are not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistIsCurrent || !isCurrent)) {
                                    // A record still showing PLAYING or STREAMING for an item the
                                    // service is not playing from this list is moved to STOPPED.
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped current item keeps whatever state
                            // it had.
                            if (playlistIsCurrent && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state = this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    this.activity.cacheService.setItemStatus(uri, state);
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service: only the downloaded-flag and file checks from above run,
                    // with nothing marked as playing or stopped.
                    int length = this.activity.playlist.size();
                    AudioCacheService cacheService = this.activity.cacheService;

                    for(int i = 0; i < length && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean exists = caching && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!exists) {
                                        cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = caching && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (exists) {
                                        cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The background result is a Boolean; a cancelled task never refreshes the list even
            // if it found changes.
            boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Receives the playlist manager's broadcasts. LOADED and EXPANDED install the new list, carry
     * over the repeat and shuffle modes and hand it to the service; NOT_LOADED falls back to
     * expanding from resources; SAVED is ignored, and only the ERROR_EXPANDING error stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            boolean serviceUpdated;
            Playlist.RepeatMode theRepeatMode;
            Playlist.ShuffleMode theShuffleMode;
            Playlist newPlaylist;
            if ("com.BelbeLor.PandaRadioApp.Radio240220.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it must compare the
                // service's list with the list shown until now: the service is updated when it has
                // no list or was playing the old one.
                serviceUpdated = Radio240220.this.audioService != null && (Radio240220.this.audioService.getPlaylist() == null || Radio240220.this.audioService.getPlaylist().isSamePlaylist(Radio240220.this.playlist));
                // Repeat mode carries over from the list shown until now (OFF if none), whatever
                // setRepeatMode stored in preferences.
                theRepeatMode = Radio240220.this.playlist != null ? Radio240220.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Shuffle mode comes from the old list, then from the service, then SEQUENTIAL,
                // since getShuffleMode reads the field before it is replaced.
                theShuffleMode = Radio240220.this.getShuffleMode();
                newPlaylist = Radio240220_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    // A null result leaves the old list and the screen untouched.
                    Radio240220.this.playlist = newPlaylist;
                    Radio240220.this.playlist.repeatMode = theRepeatMode;
                    Radio240220.this.playlist.shuffleMode = theShuffleMode;
                    // The playlist field already holds the new list here, so syncServicePlaylist
                    // compares the service's list against the new one and carries the service's
                    // current track across when they are the same playlist.
                    Radio240220.this.syncServicePlaylist(Radio240220.this.playlist);
                    Radio240220.this.updateList();
                    // Writes the loaded list back through the manager, which also refreshes the
                    // saved copy's state.
                    Radio240220.this.savePlaylist();
                    // Covers a service with no list at all or one still holding the old list,
                    // which syncServicePlaylist may have returned from without updating.
                    if (serviceUpdated) {
                        Radio240220.this.audioService.setPlaylist(Radio240220.this.playlist);
                        Radio240220.this.audioService.playerType = 3;
                    }

                    // A paused track of this list starts blinking straight after the list is
                    // replaced, as it does after binding.
                    Radio240220.this.updateNowPlaying();
                    if (Radio240220.this.audioService != null && Radio240220.this.isPlayingPlaylist() && Radio240220.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Radio240220.this.blinkHelper != null) {
                        Radio240220.this.blinkHelper.start();
                    }
                }

            } else if ("com.BelbeLor.PandaRadioApp.Radio240220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so it is rebuilt from the track resources;
                // expandPlaylist also starts the refresh spinner.
                Radio240220.this.expandPlaylist();
            } else if ("com.BelbeLor.PandaRadioApp.Radio240220.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded case, but without savePlaylist because the expand
                // request already asks the manager to save after expanding.
                serviceUpdated = Radio240220.this.audioService != null && (Radio240220.this.audioService.getPlaylist() == null || Radio240220.this.audioService.getPlaylist().isSamePlaylist(Radio240220.this.playlist));
                theRepeatMode = Radio240220.this.playlist != null ? Radio240220.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                theShuffleMode = Radio240220.this.getShuffleMode();
                newPlaylist = Radio240220_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    Radio240220.this.playlist = newPlaylist;
                    Radio240220.this.playlist.repeatMode = theRepeatMode;
                    Radio240220.this.playlist.shuffleMode = theShuffleMode;
                    Radio240220.this.syncServicePlaylist(Radio240220.this.playlist);
                    Radio240220.this.updateList();
                    if (serviceUpdated) {
                        Radio240220.this.audioService.setPlaylist(Radio240220.this.playlist);
                        Radio240220.this.audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager returned no list.
                Radio240220.this.stopRefreshSpin();
            } else if (!"com.BelbeLor.PandaRadioApp.Radio240220.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // A missing STATUS extra means nothing is done.
                if ("com.BelbeLor.PandaRadioApp.Radio240220.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        // valueOf needs the exact constant name of a PlaylistStatus value.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                        switch(status) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                return;
                            // Only an expansion failure has a spinner to stop; save and load
                            // failures are left without any UI change.
                            case ERROR_EXPANDING:
                                Radio240220.this.stopRefreshSpin();
                                return;
                            default:
                                return;
                        }
                    }
                }

            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if (!"com.BelbeLor.PandaRadioApp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.BelbeLor.PandaRadioApp.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
        }
    }

    /**
     * Updates the controls from the audio service's broadcasts. Every broadcast is ignored unless
     * the service is playing this screen's playlist, so another list's playback never changes
     * these buttons, title or time.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if (Radio240220.this.isPlayingPlaylist()) {
                int seekPos;
                if ("com.BelbeLor.PandaRadioApp.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.STATE");
                    intent.getIntExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold the exact name of a PlaybackState constant;
                    // valueOf has no fallback.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch(state) {
                        // The blink timer runs only in Paused; Stopped, Preparing and Playing
                        // stop it. The title is cleared here unless it already reads no_track.
                        case Stopped:
                            // Looked up here because onStop nulls the seek bar and a stop can
                            // arrive before anything else has found it again.
                            if (Radio240220.this.seekBar == null) {
                                Radio240220.this.seekBar = (SeekBar)Radio240220.this.findViewById(R.id.seekbar);
                            }

                            if (Radio240220.this.seekBar != null) {
                                Radio240220.this.seekBar.setProgress(0);
                            }

                            Radio240220.this.setTimeText("0:00");
                            Radio240220.this.updatePlayButtons(false);
                            if (Radio240220.this.blinkHelper != null && Radio240220.this.timeText != null) {
                                Radio240220.this.blinkHelper.stop();
                                Radio240220.this.timeText.setVisibility(View.VISIBLE);
                            }

                            if (Radio240220.this.statusText != null && !Radio240220.this.statusText.equals(Radio240220.this.getString(R.string.no_track))) {
                                Radio240220.this.setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            // While preparing, the title comes straight from the service and the
                            // pause button already shows, so a slow stream start looks like
                            // playback.
                            if (Radio240220.this.audioService != null) {
                                Radio240220.this.setTrackTitle(Radio240220.this.audioService.getNowPlayingText());
                            }

                            Radio240220.this.updatePlayButtons(true);
                            if (Radio240220.this.blinkHelper != null && Radio240220.this.timeText != null) {
                                Radio240220.this.blinkHelper.stop();
                                Radio240220.this.timeText.setVisibility(View.VISIBLE);
                            }

                            if (Radio240220.this.seekBar != null) {
                                Radio240220.this.seekBar.setProgress(0);
                            }

                            Radio240220.this.setTimeText("0:00");
                            break;
                        case Playing:
                            // updateNowPlaying restarts the one-second progress loop, which ended
                            // itself when playback stopped or paused.
                            Radio240220.this.updateNowPlaying();
                            Radio240220.this.updatePlayButtons(true);
                            if (Radio240220.this.blinkHelper != null && Radio240220.this.timeText != null) {
                                Radio240220.this.blinkHelper.stop();
                                Radio240220.this.timeText.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused shows the play button and starts the blinking time text; the
                            // other three states stop the blink.
                            Radio240220.this.updatePlayButtons(false);
                            if (Radio240220.this.blinkHelper != null) {
                                Radio240220.this.blinkHelper.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows, so the playing, paused or stopped
                    // marker moves with the service.
                    RecyclerView.Adapter adapter = Radio240220.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.BelbeLor.PandaRadioApp.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position extra defaults to 0 when absent.
                    if (Radio240220.this.seekBar != null) {
                        seekPos = intent.getIntExtra("com.BelbeLor.PandaRadioApp.extra.SEEK_POSITION", 0);
                        Radio240220.this.seekBar.setProgress(seekPos);
                        Radio240220.this.setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekPos = intent.getIntExtra("com.BelbeLor.PandaRadioApp.extra.SEEK_POSITION", 0);
                        Radio240220.this.setTimeText(TimeFormatter.format(seekPos));
                    }
                } else if ("com.BelbeLor.PandaRadioApp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes no_track. A non-empty text that arrives
                    // while the service is stopped blanks the title, unless the title already
                    // reads no_track; with title "Song A" and state Stopped the title becomes "".
                    String nowPlayingText = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Radio240220.this.audioService != null && Radio240220.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio240220.this.statusText != null && !Radio240220.this.statusText.equals(Radio240220.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Radio240220.this.getString(R.string.no_track);
                    }

                    Radio240220.this.setTrackTitle(nowPlayingText);
                } else if (!"com.BelbeLor.PandaRadioApp.broadcast.TRACK_CHANGED".equals(action) && "com.BelbeLor.PandaRadioApp.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; TRACK_CHANGED, excluded by the test
                    // above, changes nothing.
                    String errorMessage = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Radio240220.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Finds the time view on first use, after onCreate or after onStop; calls made before the view
     * exists are dropped.
     */
    private void setTimeText(String text) {
        if (this.timeText == null) {
            this.timeText = this.findViewById(R.id.time_current);
        }

        if (this.timeText != null) {
            this.timeText.setText(text);
        }

    }

    /**
     * First step for setting a sound when Android requires write-settings access: after OK the
     * system settings page for this package opens with request code 50, and onActivityResult then
     * continues into requestRingtonePermission with the stored code and row. Setting a sound
     * therefore needs write-settings access first and storage permission second.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same button handling as the storage dialog: -1 is OK, -2 and anything
                        // else drop the request.
                        switch (which) {
                            case -2:
                                Radio240220.this.permissionRequestCode = -1;
                                Radio240220.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                // The package in the URI has to match this app's package, or the
                                // settings page opens for a different app.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.BelbeLor.PandaRadioApp"));
                                // Request code 50 is the one onActivityResult checks.
                                Radio240220.this.startActivityForResult(intent, 50);
                                break;
                            default:
                                Radio240220.this.permissionRequestCode = -1;
                                Radio240220.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio240220.this.permissionRequestCode = -1;
                        Radio240220.this.pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the freshly loaded playlist to the audio service, keeping the current track in place.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing changes; with a service that has no list the new
        // list is handed over directly.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // Both call sites have already stored the new list in the playlist field, so this
                // compares the service's list with the new one; when they are equal only the
                // playback state is copied below.
                if (!servicePlaylist.isEqualTo((Object)this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // The service is playing a different playlist, so it is neither given the
                        // new list nor has its state copied.
                        return;
                    }

                    // The service list's own index is kept only while it still points at the
                    // service's current item; otherwise the new list is searched for that item,
                    // first as an object and then by URI. For example, a service list at index 2
                    // holding its current item gives the new list index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem serviceItem = this.audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // A track missing from the new list under both searches leaves index
                            // -1, which the validity check below discards.
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An invalid index leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state, which savePlaybackState later
                // writes to preferences.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // From here the service plays from the new list object; the player type is set as in
            // every other hand-over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Colors the player controls. A tint of -1 means none was supplied, so the accent becomes the
     * toolbar theme's primary color; any other value is used directly. toolbarTextColor takes the
     * theme's secondary color, falling back to the accent. The accent is applied to the play,
     * pause and stop icons and to the title and time text.
     */
    private void applyThemeColors(int foregroundTintColor) {
        if (foregroundTintColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            this.accentColor = foregroundTintColor;
        }

        // Starts equal to the accent so it has a value when no toolbar theme resolves.
        this.toolbarTextColor = this.accentColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme), this.accentColor);
        }

        // Views missing from the inflated controls layout are skipped one by one.
        ImageView view = this.findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = this.findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        view = this.findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, which tells them apart by the button value; the
        // cancel listener covers back and outside touches.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows stream stats in dialog 2. Lookup callbacks may call it from a worker thread, so all
     * dialog work is posted to the handler. The task and pending item are cleared at once, so
     * state saved from now on no longer restarts the lookup.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        // Without a handler the result is dropped.
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog opens.
                    Radio240220.this.removeDialog(3);
                    // Missing or empty stats fall back to the item's own title and an empty stats
                    // section, which onPrepareDialog hides.
                    if (stats != null && stats != StreamStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A current song title is added under the station title after a blank
                        // line.
                        Radio240220.this.trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
                        // Five lines: online or offline status, current and unique listeners,
                        // peak, maximum, then bitrate.
                        Radio240220.this.trackInfoShoutcast = new StringBuilder().append(Radio240220.this.getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator).append(Radio240220.this.getString(R.string.metadata_current_listeners, new Object[]{stats.currentListeners, stats.uniqueListeners})).append(lineSeparator).append(Radio240220.this.getString(R.string.metadata_peak_listeners, new Object[]{stats.peakListeners})).append(lineSeparator).append(Radio240220.this.getString(R.string.metadata_max_listeners, new Object[]{stats.maxListeners})).append(lineSeparator).append(Radio240220.this.getString(R.string.metadata_bitrate, new Object[]{stats.bitrate})).toString();
                    } else {
                        Radio240220.this.trackInfoTitle = item.title;
                        Radio240220.this.trackInfoShoutcast = "";
                    }

                    // Stream stats carry no artist, album or year, so those sections are emptied
                    // and hidden.
                    Radio240220.this.trackInfoArtist = "";
                    Radio240220.this.trackInfoAlbum = "";
                    Radio240220.this.trackInfoYear = "";
                    Radio240220.this.trackInfoDescription = item.description;
                    Radio240220.this.trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the fields and
                    // onSaveInstanceState keeps the dialog across recreation.
                    Radio240220.this.showingTrackInfo = true;
                    Radio240220.this.showDialog(2);
                    Radio240220.this.isNewHtml(item.uri);
                }
            });
        }

    }

    // The track-info handlers (Radio240220_TagsListener, _BasicTrackInfo) call these when a lookup
    // has ended, as showTrackInfo does for stream stats.

    /** The lookup is over: nothing is left for the progress dialog's cancel to stop. */
    static void clearPendingInfo(Radio240220 owner) {
        owner.trackInfoTask = null;
    }

    /** New fields are shown from the top of the dialog. */
    static void applyTrackInfoFields(Radio240220 owner) {
        owner.trackInfoScrollY = 0;
    }

    /** The item's info is about to show, so a recreated screen does not look it up again. */
    static void prepareTrackInfoDialog(Radio240220 owner) {
        owner.pendingItem = null;
    }

    /**
     * Applies a shuffle mode to this screen's list and to the service's current list, which may be
     * a different playlist, persists it under PLAYLIST_MODE in the audio preferences, and toasts
     * the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        // The service may be playing another playlist; that list gets the new mode as well.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // commit writes synchronously on the UI thread.
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Same pattern as setShuffleMode: the service gets the mode through setRepeatMode, the
     * screen's list takes it directly, and it is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Sets a playlist track as a ringtone (1), notification sound (2) or alarm (4) through
     * SetRingtoneService. Each precondition failure ends in a long toast: storage not mounted, no
     * playlist, no item at the index, a live stream, or a ringtone on a device without telephony.
     */
    private void setTrackAsSound(int pendingTrack, int player) {
        String state = Environment.getExternalStorageState();
        // Environment.MEDIA_MOUNTED is the string "mounted"; read-only or removed storage fails
        // this test.
        if ("mounted".equals(state)) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(pendingTrack)) {
                    item = this.playlist.getItem(pendingTrack);
                }

                if (item != null) {
                    // A live stream has no file to install as a sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(player)}), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && player == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist's asset folder and the sound
                        // type; it reports back with RINGTONE_SET or ERROR broadcasts.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.BelbeLor.PandaRadioApp.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.BelbeLor.PandaRadioApp.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.BelbeLor.PandaRadioApp.SetRingtoneService.RINGTONE_TYPE", player);
                        this.startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(player)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Shows the pause button only when playing and the service is on this screen's list; in every
     * other case the play button shows. For example, another list playing gives isPlaying true but
     * shows play here.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean isPlayingPlaylist = isPlaying && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(isPlayingPlaylist ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(isPlayingPlaylist ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Null or empty text is ignored; otherwise the single toast is re-texted and shown again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }

        }
    }

    /**
     * True for any URI except null and the last one whose stream lookup failed; a failed stream is
     * shown without fetching again until a different stream fails.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * The text is stored even when the view cannot be found, so onSaveInstanceState still saves
     * it.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleText == null) {
            this.titleText = this.findViewById(R.id.track_title);
        }

        if (this.titleText != null) {
            this.titleText.setText(text);
        }

    }

    /**
     * Starts a track of this screen's list. The index is set on the playlist first, the item is
     * fetched through the adapter, and when both an item and a service exist the list is handed
     * over and a PLAY intent with TRACK_INDEX is started; without a service only the index
     * changes.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        // The adapter can hold the service's own list instance after adoption, so the item is
        // checked there.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem currentItem = null;
        if (playlistAdapter != null) {
            currentItem = (AudioItem)playlistAdapter.getItem(trackIndex);
        }

        // Auto-play is turned off before the explicit play, as every manual command in this class
        // does.
        if (currentItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);
            // Nulling the title view makes the next updateNowPlaying rewrite the title for the new
            // track.
            this.titleText = null;
            // Not bound yet: bind with the same intent and let onServiceConnected refresh the
            // screen; already bound: refresh now.
            if (!this.serviceBound) {
                this.serviceBindPending = true;
                this.bindService(playIntent, this.serviceConnection, 1);
            } else {
                this.updateNowPlaying();
            }
        }

    }

    /**
     * Display name for a sound type: 1 ringtone, 2 notification sound, 4 alarm; 3 and any other
     * value throw IllegalArgumentException, so callers map the alarm menu code 3 to 4 first.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch(soundType) {
            case 1:
                name = this.getString(R.string.ringtone);
                break;
            case 2:
                name = this.getString(R.string.notification_sound);
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            case 4:
                name = this.getString(R.string.alarm_sound);
        }

        return name;
    }

    /**
     * Parent class names come from a string-array resource shared with the base activity's
     * navigation logic.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position >= 0) {
            this.playTrack(position);
            String pkgName = getEventName();
            String activityTitle = this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Each menu item's id is the track index and its group id is the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share); onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; a null item keeps the
                // generic header.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry appears only when allowed and the device has telephony, matching
            // the check in setTrackAsSound.
            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestSettingsPermission uses for the system write-settings page.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Access granted: continue to the storage step with the stored action and row,
                // unless they were cleared meanwhile.
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestRingtonePermission(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                // Access still missing: the request is abandoned.
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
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
        return this.getString(R.string.Radio240220_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll position, playback state and current track before the screen can
        // be killed.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed lists are refreshed here; resource-built lists need nothing.
        if (this.playlistExpandable) {
            AdManager.resume();
            // The manager's stored status decides: after an expansion the list is expanded again,
            // after a save it is reloaded with a 24-hour maximum age, and any other status changes
            // nothing.
            PlaylistStatus status = Radio240220_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Refreshes title, time and buttons from the service. It does nothing unless the service is
     * playing this screen's list.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && this.isPlayingPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                // The title is rewritten only when the view reference is null, which happens on
                // first use, after onStop and after playTrack.
                if (this.titleText == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                String time = position != -1 ? TimeFormatter.format(position) : "0:00";
                this.setTimeText(time);
                // Restarts the one-second progress loop while playing.
                if (this.audioService.isPlaying() && this.timeText != null) {
                    this.timeText.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            // Buttons follow the service's playing flag even when it has no current track.
            this.updatePlayButtons(this.audioService.isPlaying());
        }

    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled so its callbacks do not touch a destroyed screen's dialogs.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending item is saved so onCreate knows a lookup was running and asks for a fresh
        // playlist load.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        // The key must match the one onCreate reads back.
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        View scrollView;
        // Scroll position is saved only while the dialog shows and its view exists; otherwise
        // onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on each start, replacing the field's initial value.
        playerType = PodcastPreferences.getPlayerType(this);
        Intent startIntent;
        // Binding happens once per start cycle; serviceBindPending also guards against a bind
        // already issued by playTrack.
        if (!this.serviceBound && !this.serviceBindPending) {
            this.serviceBindPending = true;
            startIntent = new Intent("com.BelbeLor.PandaRadioApp.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.serviceConnection, 1);
        }

        IntentFilter filter;
        // Each receiver is created and registered only when the field is null, so repeated onStart
        // calls cannot register the same receiver twice; onStop nulls the fields after
        // unregistering.
        if (this.audioReceiver == null) {
            filter = new IntentFilter("com.BelbeLor.PandaRadioApp.broadcast.STATE_CHANGED");
            filter.addAction("com.BelbeLor.PandaRadioApp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.BelbeLor.PandaRadioApp.broadcast.POSITION_CHANGED");
            filter.addAction("com.BelbeLor.PandaRadioApp.broadcast.TRACK_CHANGED");
            filter.addAction("com.BelbeLor.PandaRadioApp.broadcast.ERROR");
            // The DEFAULT category is added to each filter, so broadcasts sent with that category
            // still match.
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.BelbeLor.PandaRadioApp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BelbeLor.PandaRadioApp.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.BelbeLor.PandaRadioApp.Radio240220.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BelbeLor.PandaRadioApp.Radio240220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BelbeLor.PandaRadioApp.Radio240220.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BelbeLor.PandaRadioApp.Radio240220.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BelbeLor.PandaRadioApp.Radio240220.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Brings the controls up to date when the service is already bound; otherwise
        // onServiceConnected does it.
        this.updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.blinkHelper.stop();
        // The list is saved on each stop unless the manager is already saving it.
        if (this.playlistExpandable && !Radio240220_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        // The cache pass is cancelled so it does not read fields of a stopped screen.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding only when bound; both flags are reset so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindPending = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropped so the next start looks the views up again and updateNowPlaying rewrites the
        // title.
        this.titleText = null;
        this.seekBar = null;
        this.stopRefreshSpin();
    }

    /**
     * Stores in the activity's preferences the first fully visible row (0 when none is fully
     * visible), the playlist's playback state name and its current index; updateList scrolls back
     * to the stored row. Nothing is written without a layout manager.
     */
    private void savePlaybackState() {
        int index;
        if (this.layoutManager != null) {
            index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        // Without a playlist only the scroll position is stored.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Dispatches context-menu choices. The item id is the track index and the group id the action;
     * a -1 id and unknown groups go to the superclass. Recognised groups return true even when
     * their preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            boolean handled = false;
            Intent statusIntent = null;
            // Groups 1 to 4 and 6 come from onCreateContextMenu; groups 11 to 19 cover download,
            // queue, cancel, play, pause, stop, reset and delete for rows.
            switch(item.getGroupId()) {
                case 1:
                    if (this.ringtoneAllowed) {
                        // Setting a sound needs write-settings access first; without it the
                        // settings flow runs and continues into the storage step on return.
                        if (!this.canWriteSettings()) {
                            this.requestSettingsPermission(1, trackIndex);
                            return true;
                        }

                        this.requestRingtonePermission(1, trackIndex);
                        return true;
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (!this.canWriteSettings()) {
                            this.requestSettingsPermission(2, trackIndex);
                            return true;
                        }

                        this.requestRingtonePermission(2, trackIndex);
                        return true;
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (!this.canWriteSettings()) {
                            this.requestSettingsPermission(3, trackIndex);
                            return true;
                        }

                        this.requestRingtonePermission(3, trackIndex);
                        return true;
                    }
                    break;
                // Sharing builds the same text as the toolbar share for this row, falling back to
                // the app title.
                case 4:
                    if (this.shareAllowed) {
                        if (this.playlist != null) {
                            AudioItem currentItem = this.playlist.getItem(trackIndex);
                            if (currentItem != null) {
                                String title = this.buildNowPlayingText(currentItem);
                                // An empty text falls back to listening_to with the app title for
                                // the current theme index.
                                if (title.length() == 0) {
                                    title = this.getString(R.string.listening_to, new Object[]{AppTitles.getTitle(this, this.themeIndex)});
                                }

                                statusIntent = new Intent("android.intent.action.SEND");
                                statusIntent.setType("text/plain");
                                statusIntent.putExtra("android.intent.extra.TEXT", title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (statusIntent != null) {
                            this.startActivity(statusIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
                case 6:
                    if (this.playlist != null) {
                        AudioItem playlistItem = this.playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            playlistItem.type.isLiveStream();
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to start the lookup.
                            this.pendingItem = playlistItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem currentItem = this.playlist.getItem(trackIndex);
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                            // Separate request codes from RequestCodes.next keep the two
                            // PendingIntents apart, since PendingIntent matching ignores extras.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = currentItem.title;
                            // PLAY intent the cache service fires after the download finishes; it
                            // names this list's id, the manager prefix, the title and a load
                            // intent so the service can restore the playlist.
                            Intent playIntent = new Intent("com.BelbeLor.PandaRadioApp.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYLIST_MANAGER_PREFIX", Radio240220_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.TITLE", title);
                            }

                            // Wrapped so the service can reload this screen's saved list when it
                            // plays without the screen.
                            Intent loadIntent = Radio240220_PlaylistManager.createLoadIntent(this, "Radio240220_playlist.json");
                            playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service takes the download directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true carries the same play intent.
                                if (this.cacheService != null) {
                                    this.cacheService.downloadFile(currentItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.BelbeLor.PandaRadioApp.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", currentItem.uri);
                                    intent.putExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY", true);
                                    intent.putExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            String pkgName = getEventName();
                            String activityTitle = this.getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                // Queues a download without playing; live streams and non-downloadable items are
                // skipped.
                case 12:
                    if (this.playlist != null) {
                        AudioItem currentItem = this.playlist.getItem(trackIndex);
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.queueDownload(currentItem.uri);
                            } else {
                                statusIntent = new Intent("com.BelbeLor.PandaRadioApp.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                statusIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", currentItem.uri);
                                statusIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY", false);
                                this.startService(statusIntent);
                            }

                            return true;
                        }
                    }
                    break;
                // Cancel works only with a bound cache service; without one the choice does
                // nothing.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem currentItem = this.playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            this.cacheService.cancelDownload(currentItem.uri);
                            return true;
                        }
                    }
                    break;
                // Both groups start the tapped row like a normal tap.
                case 14:
                case 15:
                    this.playTrack(trackIndex);
                    String pkgName = getEventName();
                    String activityTitle = this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        // Pause, stop and reset act on the service only when this row is the
                        // current track of the playlist the service is playing.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            handled = true;
                        }

                        if (handled) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            statusIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                            this.startService(statusIntent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            handled = true;
                        }

                        if (handled) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            statusIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                            this.startService(statusIntent);
                            return true;
                        }
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            handled = true;
                        }

                        if (handled) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            // Resetting the current track restarts playback and zeroes the cache
                            // progress kept for the item key.
                            this.audioService.resetPlayback();
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getItemKey(trackIndex), 0);
                            }

                            handled = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getItemKey(trackIndex), 0);
                            handled = true;
                        }

                        // Rows are redrawn so the progress shown resets.
                        if (handled) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deletes the downloaded file, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem currentItem = this.playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteDownload(currentItem.uri);
                            } else {
                                statusIntent = new Intent("com.BelbeLor.PandaRadioApp.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                statusIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", currentItem.uri);
                                this.startService(statusIntent);
                            }

                            return true;
                        }
                    }
                    break;
            }

            // Recognised groups that did nothing still count as handled.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int dialogid) {
        switch(dialogid) {
            // Dialog 2 is the track-info dialog; its inflated view is kept in trackInfoView so
            // onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        // OK and cancel both clear the flag, so the dialog is not reopened after
                        // recreation.
                        Radio240220.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio240220.this.showingTrackInfo = false;
                    }
                }).create();
            // Dialog 3 is the indeterminate progress shown while a lookup runs; onPrepareDialog
            // starts the lookup each time it shows.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, so its next show is
                        // built fresh by onCreateDialog.
                        if (Radio240220.this.trackInfoTask != null) {
                            Radio240220.this.trackInfoTask.cancel(true);
                            Radio240220.this.trackInfoTask = null;
                            Radio240220.this.pendingItem = null;
                            Radio240220.this.removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(dialogid);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned as a toolbar action (2 is SHOW_AS_ACTION_ALWAYS) with its icon, or
        // removed when share is hidden.
        if (this.shareVisible) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(2);
                if (mi != null) {
                    mi.setShowAsAction(2);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh is kept only for manager-backed lists; a spinner request made before the menu
        // existed starts now.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshSpin();
            }
        } else {
            // Nulling the item makes later spinner calls just record the request.
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            // This item only shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before the list is rebuilt, so updateList can restore
            // it after the EXPANDED broadcast.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                String pkgName = getEventName();
                String activityTitle = this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
                    handled = true;
                }
                break;
            case R.id.share:
                String nowPlayingText = "";
                // The service's now-playing text is preferred when it has a current track;
                // no_track is never shared, and a shareable current item adds its URI.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, new Object[]{title});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }

                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is described with
                    // buildNowPlayingText.
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    nowPlayingText = this.buildNowPlayingText(currentItem);
                }

                // Fallback text uses the app title for the current theme index.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to, new Object[]{AppTitles.getTitle(this, this.themeIndex)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle items leave handled false, so the item is also passed to the superclass
            // and the method returns what it returns.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
                break;
            // Stop is sent only when bound, but the item counts as handled either way.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Reachability is decided by the shared static checker for the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int dialogid, Dialog dialog) {
        super.onPrepareDialog(dialogid, dialog);
        // Fills dialog 2 from the saved fields; each of the artist, album, year, stats and
        // description sections shows its heading, line and text only when its text is non-empty
        // and is hidden otherwise.
        if (dialogid == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied after layout through a post, since
                        // scrolling before layout has no effect.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio240220.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogid == 3) {
            // Dialog 3 starts the lookup for the pending item; with no item an error toast is
            // posted and the dialog is removed.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                TrackInfoTask task;
                MetadataFetchTask.ResolveListener callback;
                // Files use tag readers, through the asset task or the HTTP task, with
                // Radio240220_TagsListener; live streams use the stream-stats fetcher.
                if (!item.type.isLiveStream()) {
                    this.pendingItem = item;
                    callback = new MetadataFetchTask.ResolveListener() {
                        @Override
                        public void onResolved(StreamStats stats) {
                            Radio240220.this.showTrackInfo(item, stats);
                        }

                        @Override
                        public void onError(final String url, int error) {
                            // Errors -1 and -3 with a URL mark that stream so isNewHtml skips it
                            // next time; other errors only show the toast.
                            if ((error == -1 || error == -3) && url != null) {
                                Radio240220.this.lastBadHtml = url;
                            }

                            Radio240220.this.trackInfoTask = null;
                            Radio240220.this.pendingItem = null;
                            if (Radio240220.this.handler != null) {
                                Radio240220.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Radio240220.this.removeDialog(3);
                                        Radio240220.this.showToast(Radio240220.this.getString(R.string.error_loading_metadata_from, new Object[]{url}));
                                    }
                                });
                            }

                        }
                    };
                    // Asset tracks are read from the APK's assets; with folder F and URI "a.mp3"
                    // the task opens "F/a.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Radio240220_TagsListener(this, item));
                        this.trackInfoTask = assetTask;

                        try {
                            String uri = item.uri;
                            String folder = this.playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(uri)});
                        } catch (IOException e) {
                            // A missing asset clears the lookup state and posts an error toast
                            // naming the item's URI.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Radio240220.this.removeDialog(3);
                                        Radio240220.this.showToast(Radio240220.this.getString(R.string.error_cannot_load_metadata_from, new Object[]{item.uri}));
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset files are read by URI over HTTP.
                        task = new HttpTrackInfoTask(new Radio240220_TagsListener(this, item));
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                } else {
                    // Streams whose last lookup failed are not fetched again.
                    if (this.isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        callback = new MetadataFetchTask.ResolveListener() {
                            @Override
                            public void onResolved(StreamStats stats) {
                                Radio240220.this.showTrackInfo(item, stats);
                            }

                            @Override
                            public void onError(final String url, int error) {
                                if ((error == -1 || error == -3) && url != null) {
                                    Radio240220.this.lastBadHtml = url;
                                }

                                Radio240220.this.trackInfoTask = null;
                                Radio240220.this.pendingItem = null;
                                if (Radio240220.this.handler != null) {
                                    Radio240220.this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Radio240220.this.removeDialog(3);
                                            Radio240220.this.showToast(Radio240220.this.getString(R.string.error_loading_metadata_from, new Object[]{url}));
                                        }
                                    });
                                }

                            }
                        };
                        task = new MetadataFetchTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // The dialog then shows the item's own title and description without
                        // stats.
                        this.showTrackInfo(item, StreamStats.empty());
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio240220.this.removeDialog(3);
                        Radio240220.this.showToast(Radio240220.this.getString(R.string.error_unable_to_get_track_info));
                        Radio240220.this.trackInfoTask = null;
                        Radio240220.this.pendingItem = null;
                    }
                });
            }
        }

    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundTintColor) {
        // A background of -1 means no color was supplied and the controls keep their background;
        // the tint is always applied.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(foregroundTintColor);
    }

    /**
     * Rebuilds the list from resources through the playlist manager. An expander shell with this
     * folder, automatic expansion, the current shuffle mode and repeat OFF is placed in the
     * manager's static slot before the EXPAND service starts with the four resource array ids; the
     * result comes back as PLAYLIST_EXPANDED and the spinner starts now.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.BelbeLor.PandaRadioApp.Radio240220.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Radio240220_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio240220/radio_playlist_838852_605259_240220";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The id is this class name, the same id onCreate uses when it builds the list directly.
        expander.id = this.getClass().getName();
        // The static slot is filled before the service starts, as savePlaylist does for SAVE.
        Radio240220_PlaylistManager.setPlaylist(expander.build());
        expandIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILES_RES_ID", R.array.Radio240220_track_files);
        expandIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio240220_track_titles);
        expandIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio240220_track_descriptions);
        expandIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio240220_track_types);
        expandIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME", "Radio240220_playlist.json");
        // Saving after expanding is why the EXPANDED branch in the receiver does not call
        // savePlaylist.
        expandIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshSpin();
    }

    /**
     * Preferences file where shuffle and repeat choices are written; the list scroll and playback
     * state go to getPreferences instead.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.BelbeLor.PandaRadioApp.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of preference: the screen's list, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Shows the current list in the rows and runs any pending auto-play. The adapter is created
     * once and later only given the new list; the scroll row saved by savePlaybackState is
     * restored each time.
     */
    private void updateList() {
        if (this.recyclerView != null) {
            PlaylistAdapter adapter;
            // The activity is passed as context, click listener and context-menu listener, with
            // the radio row layout.
            if (this.recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio240220);
                this.recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // listIndex defaults to 0 when never saved.
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int scrollIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(scrollIndex);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                boolean servicePlaylistIsPlaylist;
                // Auto-play runs only when the service is stopped or paused on another list; a
                // service playing anything keeps playing. Either way the request is cleared, so
                // with autoPlayTrack 3 and the service paused on this list nothing plays and the
                // request is gone.
                if (this.autoPlayTrack >= 0) {
                    servicePlaylistIsPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !servicePlaylistIsPlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                } else if (this.autoPlayPending) {
                    // Same rule for the play-from-start request.
                    servicePlaylistIsPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !servicePlaylistIsPlaylist) {
                        this.playTrack(0);
                    }

                    this.autoPlayPending = false;
                }
            }

        }
    }

    /**
     * True only with a service and a playlist, when the service's list is the same playlist as
     * this screen's.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so access counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager is treated as telephony present; phone type 0 is PHONE_TYPE_NONE,
     * as on Wi-Fi-only tablets.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expanding the refresh item's action view starts the spinner; without the item the request is
     * remembered.
     */
    private void startRefreshSpin() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshSpinning = false;
        } else {
            // Remembered so the spinner starts once the refresh action exists.
            this.refreshSpinning = true;
        }
    }

    /**
     * The request flag is cleared even when there is no item to collapse.
     */
    private void stopRefreshSpin() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.refreshSpinning = false;
    }

    /**
     * Puts the current list in the manager's static slot and starts a SAVE to the JSON file
     * onCreate loads; the PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.BelbeLor.PandaRadioApp.Radio240220.PlaylistManager.action.SAVE", (Uri)null, this, Radio240220_PlaylistManager.class);
        saveIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME", "Radio240220_playlist.json");
        Radio240220_PlaylistManager.setPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Ads reload into the same container onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 come from requestRingtonePermission; the row comes from
        // pendingTrackIndex, because this callback carries no row.
        switch(requestCode) {
            case 1:
                // 0 is PackageManager.PERMISSION_GRANTED; an empty result means the request was
                // interrupted and counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Pending state is cleared on every path, including denial and unknown codes.
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the list to the service and starts its current index, or 0 without a
            // playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    String pkgName = getEventName();
                    String activityTitle = this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopPlayingIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(stopPlayingIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this list; otherwise only the
                // list's cursor moves and the rows redraw.
                if (this.isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPrevAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Playlist.ShuffleMode shuffleMode;
                String message;
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                if (id == R.id.indicator_shuffle) {
                    shuffleMode = this.getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        message = this.getString(R.string.audio_shuffle_is_on);
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        message = this.getString(R.string.audio_shuffle_is_off);
                    }

                    this.setShuffleMode(shuffleMode, message);
                } else if (id == R.id.indicator_repeat) {
                    // A missing list or repeat mode counts as OFF.
                    Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                    // toasting each step.
                    switch(repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager is created here because onStart registers all three receivers with
        // it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio240220_activity_title);
        // The controls stub is replaced by the radio controls layout; a failed inflate hides the
        // stub.
        ViewStub stub = this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps the id of its own root.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop get their click listener here; onClick also handles the prev, next
        // and indicator ids.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The rows never change the RecyclerView's own size, so setHasFixedSize lets it skip
        // relayout on content changes.
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeIndex == -1) {
            this.themeIndex = AppTitles.getDefaultIndex(this);
        }

        boolean gettingTrackInfo = false;
        // Restores dialog and title state first so the playlist request below can take the dialog
        // into account.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was interrupted; dialog 3 restarts it through
            // onPrepareDialog.
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The auto-play extra is read only on a fresh start, so recreation does not replay the
        // track.
        Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // The play-from-start request is cleared on each creation.
        this.autoPlayPending = false;
        // When the manager is not already loading, the list is either requested from it or built
        // directly.
        if (!Radio240220_PlaylistManager.isLoading(this)) {
            // Expandable lists go through the manager; resource-only lists are built right away.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio240220_track_types, R.array.Radio240220_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAge = 86400000L;
                // A showing dialog or interrupted lookup asks for a maximum age of 0; otherwise 24
                // hours (86400000 ms).
                if (!this.showingTrackInfo && !gettingTrackInfo) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                // The resource-built list uses the same folder, modes and id as expandPlaylist,
                // then fills the rows at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio240220/radio_playlist_838852_605259_240220";
                expander = expander.withResources(this, R.array.Radio240220_track_files, R.array.Radio240220_track_titles, R.array.Radio240220_track_descriptions, R.array.Radio240220_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.updateList();
            }
        } else {
            // A load already in progress is not repeated; the flags are recomputed only on a fresh
            // start, since recreation restored them.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio240220_track_types, R.array.Radio240220_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            // An expansion still running keeps the spinner going.
            if (Radio240220_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpin();
            }
        }

        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The display rotation is recorded at creation.
            this.lastRotation = display.getRotation();
        }

        // -1 means no toolbar tint is known yet, so the toolbar theme's primary color is used
        // until onToolbarSwatchReady supplies one.
        this.applyThemeColors(-1);
    }
}
