/*
 * Shows a radio playlist in a RecyclerView and controls its playback through a bound AudioService,
 * with a controls strip holding play, pause and stop buttons, a track title and a time display.
 * The playlist is built straight from resource arrays, or, when those need expanding, it is
 * loaded, expanded and saved as a JSON file by Radio240223_PlaylistManager, which hands the result
 * back through a static slot plus a local broadcast. onStart binds the audio service and registers
 * three local receivers, and onStop unbinds and unregisters them. In between, the service
 * connection and the receivers reconcile the activity's playlist with the one the service holds.
 * Context menu items lead to track info dialogs, sharing and cache downloads. A ringtone flow
 * carries pendingType and pendingTrack across the permission screens.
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

public class Radio240223 extends AndromoActivity implements View.OnClickListener
        , PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Context menu groups. The ringtone groups are also used as permission request codes.
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * onContextItemSelected handles these groups too, taking the menu item id as the playlist
     * index, the same convention onCreateContextMenu uses for the groups it adds.
     */
    private static final int GROUP_CACHE_DOWNLOAD = 11;
    private static final int GROUP_CACHE_QUEUE = 12;
    private static final int GROUP_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_START_PLAYING = 14;
    private static final int GROUP_SHOW_ITEM = 15;
    private static final int GROUP_PAUSE_PLAYING = 16;
    private static final int GROUP_STOP_PLAYING = 17;
    private static final int GROUP_RESET_PLAYED = 18;
    private static final int GROUP_CACHE_DELETE = 19;

    // Dialogs.
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Both dialog ids are managed dialog ids. showDialog and removeDialog take them,
     * onCreateDialog builds each dialog once per id, and onPrepareDialog refills it every time it
     * is shown.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, which onActivityResult matches on.
     * Runtime permission requests use the group ids 1 to 3 instead, and their answers arrive at
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_PERMISSION_WRITE_SETTINGS = 50;

    // 24 hours.
    private static final long PLAYLIST_MAX_AGE = 86400000L;

    // Activity preferences names.
    private static final String PREF_LIST_INDEX = "listIndex";
    /**
     * These keys live in getPreferences, the file private to this activity, and not in the shared
     * file that getPrefs opens for the shuffle and repeat modes. savePlaybackState writes all
     * three, and refreshList reads PREF_LIST_INDEX back to restore the scroll position.
     */
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYBACK_STATE = "playerState";

    /**
     * Intent extra holding a track index to start playing. onCreate reads it only when there is no
     * saved state, so recreating the activity does not replay it; -1 means none.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    // Saved instance state keys.
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * These keys are written by onSaveInstanceState and read back in onCreate. A missing key
     * yields null, false or 0 from the Bundle getters.
     */
    private static final String STATE_LAST_ERROR_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static boolean enabled = true;

    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * a fixed string.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    // Activity components
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy.
     * serviceBindRequested stops onStart from binding a second time while a bind is still in
     * flight. onStop clears both flags after unbinding.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Fires once the bind from onStart or playTrack completes. The service comes from the binder's
     * serviceRef and may be null, which the steps below check. A service with no tracks is given
     * our playlist. A service already on the same playlist lends us its instance, so the current
     * index and playback state it holds are kept. A service busy with another playlist keeps it.
     * Pending autoplay then runs whenever both a playlist and a service exist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Make sure UI reflects current state.
            refreshPlaybackUi();
            // A connection that finds this playlist paused starts the blinker, so the paused time
            // flashes, matching the handling of the Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Use the playlist from the service so we keep the playback state.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter is re-pointed too, so from now on the rows read the service's
                    // instance and its state.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Respond to pending autoplay requests.
                if (autoPlayTrack >= 0) {
                    // autoPlayTrack, taken from the launch intent, takes precedence over
                    // autoPlayPending, and both are cleared so the request fires once. Unlike
                    // refreshList, this path plays without checking whether the service is stopped
                    // or paused.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared here; the audioService reference is kept until onDestroy
        // clears it.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // First the cache file named audio_cache.dat is selected. Then the file named after
            // this activity is merged into it and deleted, in that order. When the connection
            // drops, cacheSession goes with it.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio240223_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };
    private AudioCacheService audioCacheService;
    private CacheHelper cacheSession;
    private boolean timeBlinkOn = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Each tick shows the time view when timeBlinkOn is true and hides it otherwise, then flips
     * the flag, so successive ticks alternate. Callers that stop the timer set the view VISIBLE
     * themselves, because stopping can leave it hidden.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ?
                        View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Reads the service position; -1 means no position and shows 0:00. The value goes to the seek
     * bar when there is one and always to the time text. The runnable posts itself again 1000 ms
     * later only while the service reports playing, so the loop ends on its own after a pause or
     * stop. The post goes through the seek bar when present, otherwise through the time view.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                int position;

                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };
    /**
     * Background colour from onToolbarSwatchReady, stored only when a real swatch (not -1)
     * arrives.
     */
    private int toolbarSwatchColor;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info dialog layout, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, reset to 0 for each new message and restored after
     * recreation. The strings below it are the dialog's contents, filled by showTrackInfo and
     * carried through saved state; onPrepareDialog hides any section whose text is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched while the progress dialog shows. It is saved as a
     * parcelable, so a recreated activity still knows a fetch was under way. pendingTrackInfoTask
     * is the running task, cancelled in onDestroy and when the progress dialog is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask pendingTrackInfoTask;
    /**
     * Uri compared by isNewBadHtml: when a live stream's uri equals it, the metadata fetch is
     * skipped and the info shows without stream stats. volatile makes reads from any thread see
     * the latest value.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track lists must be expanded by the playlist manager rather than
     * built inline. It selects the load path in onCreate, enables reloading in onRestart and
     * saving in onStop, and is kept in saved state.
     */
    private boolean playlistExpandable;
    /**
     * A request to play track 0 once both the playlist and the service are ready. onCreate resets
     * it to false, and refreshList and onServiceConnected clear it after acting.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    // List views.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // List theming.
    int accentColor = -1;
    // UI
    private MenuItem refreshItem;
    /**
     * refreshItem is the refresh menu item whose action view is expanded as a busy indicator; it
     * is null before onCreateOptionsMenu and when the item is removed. refreshInProgress records a
     * showRefreshAction call that came before the menu existed, so onCreateOptionsMenu can replay
     * it. refreshNeeded decides whether the item stays in the menu at all.
     */
    private boolean refreshInProgress;
    private boolean refreshNeeded;
    /**
     * Context group (1 to 3) and track index of a ringtone request that is waiting on a permission
     * screen; -1 means none. Both are reset by the dialogs' cancel paths, by onActivityResult on a
     * refusal and by onRequestPermissionsResult.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    boolean showingTrackInfo;
    // Tracks, playlists, and shuffle modes.
    private Playlist playlist;
    // Toast for returning feedback to the user.
    private Toast toast = null;
    // Toolbar theme
    private int toolbarColor = -536870913;
    /**
     * Both colours are replaced by applyToolbarColor, which onCreate calls with -1. When the
     * toolbar theme attribute resolves, its colours are therefore loaded before any swatch
     * arrives.
     */
    private int toolbarTextColor = -536870913;
    // Playlist receiver.
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Ringtone service receiver.
    private SetRingtoneReceiver setRingtoneReceiver;
    // Pending tracking of autostart.
    private int autoPlayTrack = -1;
    // Feature flags for context menu options.
    private boolean ringtoneAllowed = false;
    /**
     * With the three sound flags false, onCreateContextMenu adds no ringtone, notification or
     * alarm items, and onContextItemSelected ignores those groups. shareAllowed gates the
     * per-track share item, and shareOptionVisible gates the toolbar share action.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareOptionVisible = true;
    // Controls.
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. onCreate restores it
     * into the title, and the Stopped handling compares it with the no-track string.
     */
    private String statusText;
    /**
     * Constructed with the activity on the main thread, so runnables posted by showTrackInfo and
     * by the dialog error paths run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Builds share text for an item: the title, then artist, album and year in parentheses,
     * comma-separated and skipping empty parts, then the uri when the item is shareable. With no
     * title, the uri alone is used. For title "Song", artist "A", no album and year "1999", the
     * inner text is "Song (A, 1999)", plus a space and the uri for a shareable item. The result is
     * always wrapped by the listening_to string resource.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                nowPlaying = title;
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying = nowPlaying + " (";
                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            nowPlaying += album;
                            if (haveYear) {
                                nowPlaying += ", " + year;
                            }
                        } else if (haveYear) {
                            nowPlaying += year;
                        }
                    }
                    nowPlaying += ")";
                }

                if (item.isShareable()) {
                    nowPlaying = (nowPlaying.length() > 0 ? nowPlaying + " " : nowPlaying)
                            + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Validates and then hands off. External storage must be mounted, the playlist present, the
     * index valid and the track not a live stream; for TYPE_RINGTONE the device also needs
     * telephony. Each failure shows a long toast and returns. On success, SetRingtoneService
     * receives the item, the playlist folder and the type. audioType must be one of the three
     * RingtoneManager types, because getRingtoneTypeName, used in the error toasts, throws on
     * anything else.
     */
    private void setAsRingtone(int trackIndex, int audioType) {
        // Verify external storage is available
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, (getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(audioType))), Toast.LENGTH_LONG).show();
            return;
        }

        // Verify we have a playlist
        if (playlist != null) {
            // Get the audio item so we can get its filename.
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            // Verify we have a valid item
            if (item != null) {
                // Live streams cannot be used for ringtones
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(audioType)), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // Only the ringtone type needs a phone; notification and alarm sounds pass on
                    // devices without telephony.
                    if (!hasTelephony() &&
                            audioType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Hand off to a service so it doesn't get killed in the middle of the process.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.BelbeLor.PandaRadioApp.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.BelbeLor.PandaRadioApp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.BelbeLor.PandaRadioApp.SetRingtoneService.RINGTONE_TYPE", audioType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the first fully visible row, using 0 when findFirstCompletelyVisibleItemPosition
     * returns -1 because no row is fully visible. When a playlist exists, it also saves the
     * playlist's playback state name and current index. commit() writes synchronously, so the
     * values are stored before the caller continues. Nothing is saved before the layout manager
     * exists.
     */
    private void savePlaybackState() {
        // Save position of current track.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        prefsEditor.putString(PREF_PLAYBACK_STATE, playlist.playbackState.name());
                        prefsEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, not through the
     * intent, so the slot is set before the service is started. The answer arrives as
     * PLAYLIST_SAVED, or as ERROR with ERROR_SAVING; PlaylistManagerReceiver takes no action on
     * either.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.BelbeLor.PandaRadioApp.Radio240223.PlaylistManager.action.SAVE", null,
                this, Radio240223_PlaylistManager.class);
        saveIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME", "Radio240223_playlist.json");
        Radio240223_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to read the saved JSON playlist, limited by maxAge in milliseconds. The
     * answer is either PLAYLIST_LOADED, which installs the result, or PLAYLIST_NOT_LOADED, which
     * falls back to expanding from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.BelbeLor.PandaRadioApp.Radio240223.PlaylistManager.action.LOAD", null,
                this, Radio240223_PlaylistManager.class);
        loadIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME", "Radio240223_playlist.json");
        loadIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * False whenever the service or the playlist is missing; otherwise isSamePlaylist decides. The
     * receivers and controls use this to ignore playback of other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M), writing system settings needed no approval from the user, so the answer
     * there is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean hasTelephony() {
        // Check if device has telephone functionality
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Maps the three RingtoneManager types to display strings for the toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int audioType) {
        String typeName;
        switch (audioType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + audioType);
        }
        return typeName;
    }

    /**
     * Ask the user to allow writing system settings, remembering the requested
     * action and track until the settings screen returns.
     *
     * @param type the context menu group of the request:
     *             GROUP_SET_RINGTONE, GROUP_SET_NOTIFICATION, GROUP_SET_ALARM
     * @param id   the context item id for the requested item
     */
    private void requestWriteSettingsPermission(int type, int id) {
        // Stored before the dialog opens, because the answer arrives later in onActivityResult,
        // which reads these two fields.
        pendingType = type;
        pendingTrack = id;

        String permissionRequestTitle = getString(R.string.write_settings_permission_request);
        showConfirmDialog(permissionRequestTitle, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system settings screen for this package; its result comes back
                        // to onActivityResult under REQUEST_CODE_PERMISSION_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.BelbeLor.PandaRadioApp"));
                        startActivityForResult(intent, REQUEST_CODE_PERMISSION_WRITE_SETTINGS);
                        break;

                    // showConfirmDialog installs this same listener on both buttons, so Cancel
                    // lands here and clears the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * Request storage permission if needed and set as ringtone if we already have
     * rights. While requesting permission, pendingType and pendingTrack are kept.
     *
     * @param type the context menu group of the request:
     *             GROUP_SET_RINGTONE, GROUP_SET_NOTIFICATION, GROUP_SET_ALARM
     * @param id   the context item id for the requested item
     */
    private void requestStoragePermissionAndSet(int type, int id) {
        // The group id doubles as the permission request code. That lets
        // onRequestPermissionsResult tell which sound type to set from the code alone, while the
        // track index waits in pendingTrack.
        pendingType = type;
        pendingTrack = id;

        boolean havePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
        if (!havePermission) {
            // shouldShowRequestPermissionRationale is true after an earlier denial. In that case
            // the explanation dialog comes first and its OK button asks again; otherwise the
            // system prompt is shown at once.
            boolean shouldRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldRequest) {
                // Show an explanation to the user *asynchronously*. After the user
                // sees the explanation, try again to request the permission.
                String permissionRequestTitle = getString(R.string.file_save_permission_request);
                showConfirmDialog(permissionRequestTitle, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingType, which still holds the requested type unless
                                // another request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Radio240223.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already held, so the sound is set now and the pending pair is cleared,
            // since no permission callback will follow.
            switch (type) {
                case GROUP_SET_RINGTONE:
                    setAsRingtone(id, RingtoneManager.TYPE_RINGTONE);
                    break;

                case GROUP_SET_NOTIFICATION:
                    setAsRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case GROUP_SET_ALARM:
                    setAsRingtone(id, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * One click listener serves both OK and Cancel, told apart by its which argument; back or a
     * touch outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Reuses a single Toast, changing its text before each show; null or empty text shows nothing.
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
     * Set the user-visible text colors based on the track theme color.
     */
    private void applyToolbarColor(int swatchTextColor) {
        // -1 means there is no swatch colour, so the toolbar theme's primary colour is used. When
        // the theme attribute does not resolve, toolbarColor keeps its previous value.
        if (swatchTextColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                swatchTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeId));
                toolbarColor = swatchTextColor;
            }
        } else {
            toolbarColor = swatchTextColor;
        }
        toolbarTextColor = toolbarColor;

        // Set text color to contrasting color
        int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        // toolbarTextColor becomes the theme's secondary colour, computed against toolbarColor; it
        // stays equal to toolbarColor when the attribute does not resolve.
        if (toolbarThemeId != 0) {
            toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeId), toolbarColor);
        }

        // Each control is looked up fresh and skipped when the controls layout lacks it. Icons are
        // tinted with SRC_IN, so only their shape takes the colour.
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarColor);
        }

        ImageView stopIcon = findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * "Radio".toLowerCase() + "_event" gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A preferences file shared by name and separate from getPreferences. setShuffleMode and
     * setRepeatMode store their modes here under PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.BelbeLor.PandaRadioApp.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Precedence is the activity playlist's mode, then the service's shuffle mode, then SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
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

    /**
     * Looks the time view up lazily and caches it; calls made before the controls are inflated, or
     * with a layout lacking the view, do nothing.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * trackTitleView is cached here. playTrack and onStop null it, which makes refreshPlaybackUi
     * treat the title as not yet set and fetch it from the service.
     */
    private void setTrackTitle(String text) {
        // Save status text.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the index on the activity's playlist first, so the playlist handed to the service
     * already points at the track. The item is looked up through the adapter, so nothing plays
     * before refreshList has set one, nor while the service is unknown. When the service is not
     * bound, the play intent is also used to bind, and onServiceConnected refreshes the UI; when
     * it is bound, the UI refreshes at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Start playing.
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.BelbeLor.PandaRadioApp.extra.TRACK_INDEX", position);
            startService(intent);

            // Prime UI for player state changes.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Does nothing unless the service holds this playlist. With a current track, the title is
     * filled only when trackTitleView is null, and the time shows the position, or 0:00 for -1.
     * While playing, progressUpdater is first posted after 1000 ms. Without a current track, the
     * time resets to 0:00. Either way the play and pause buttons follow the service's playing
     * flag.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            // Update time display
            if (audioService.hasCurrentTrack()) {
                // Set title if not already set.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Start progress update timer.
                int position = audioService.getPosition();
                setTimeText(position != -1 ?
                        TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                // No track loaded, clear the time display and do not
                // start the progress update timer.
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Playing counts only for this playlist, so playback of another playlist shows the play
     * button. When both buttons exist in the layout, exactly one of them is visible after each
     * call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Update play/pause button visibility and state.
        boolean nowPlaying = false;
        if (playing && isPlayingThisPlaylist()) {
            nowPlaying = true;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (nowPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (nowPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Without a menu item yet, refreshInProgress remembers the request, and onCreateOptionsMenu
     * replays it once the item exists.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Clears refreshInProgress even when there is no menu item, so a remembered request is dropped
     * as well.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * True only for a non-null html that differs from lastBadHtml; this method does not update
     * lastBadHtml. With lastBadHtml null, any non-null uri counts as new.
     */
    private boolean isNewBadHtml(String html) {
        boolean ret = false;
        if (html != null && !html.equals(lastBadHtml)) {
            ret = true;
        }
        return ret;
    }

    /**
     * Called from the fetch listeners, possibly off the UI thread, so the work is posted to
     * handler. The pending task and item are cleared at once, so onSaveInstanceState stops saving
     * a fetch that has finished. Artist, album and year are blanked, so the dialog hides those
     * sections, and the scroll offset starts at 0.
     */
    void showTrackInfo(final AudioItem item, final StreamStats streamStats) {
        pendingTrackInfoTask = null;

        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss "Getting track metadata" dialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Prepare to display track info.
                    String tab = System.getProperty("line.separator");
                    // Null stats, or the very object returned by StreamStats.empty(), leave only
                    // the item title and no stats section. Otherwise the stream's song title
                    // follows the item title after two line breaks. The stats then go one per
                    // line: online or offline, current and unique listeners, peak, maximum and
                    // bitrate. The tab variable holds the platform line separator.
                    if (streamStats == null || streamStats == StreamStats.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        trackInfoTitle = streamStats.getSongTitle().length() > 0 ? item.title + tab + tab + streamStats.getSongTitle() :
                                item.title;
                        trackInfoShoutcast = getString(streamStats.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += tab +
                                getString(R.string.metadata_current_listeners,
                                        streamStats.currentListeners, streamStats.uniqueListeners) +
                                tab +
                                getString(R.string.metadata_peak_listeners,
                                        streamStats.peakListeners) +
                                tab +
                                getString(R.string.metadata_max_listeners,
                                        streamStats.maxListeners) +
                                tab +
                                getString(R.string.metadata_bitrate,
                                        streamStats.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Display track info.
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog, because onPrepareDialog, which
                    // runs inside showDialog, fills the view only while it is true.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /** Used by the tag handlers: a new track info message is shown from its top, as in showTrackInfo. */
    void setTrackInfoMessage() {
        trackInfoScrollY = 0;
    }

    /** Used by the tag handlers: stops listening to the playlist manager, as onStop does; onStart listens again. */
    void unregisterManagerBroadcastReceiver() {
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    /**
     * Sets the mode on the activity's playlist and on whatever playlist the service holds, which
     * may be a different one, then stores the mode name under PLAYLIST_MODE. A null or empty
     * toastText, as the options menu passes, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service gets the mode through setRepeatMode and the activity's playlist gets it
     * directly. The name is stored under REPEAT_MODE, and the toast rule matches setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping the service's
     * current track selected when it belongs to the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // If the service's playlist matches the playlist field, the index step is skipped
                // and only the playback state is copied. If it matches neither that field nor
                // newPlaylist, the method returns and the service keeps its own playlist
                // untouched.
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise that item is searched for in the new playlist, first as an
                    // item and then by uri; with no current item the index is -1. For example, a
                    // current item moved from index 3 to 5 by a reload is found at 5. Invalid
                    // indexes are not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever the service held a matching
                // playlist, so the list rows show the same state as the player.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service held no playlist; the new one is then handed over
            // without any index or state carried across.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Publishes a playlist built with folder, modes and id but no resource arrays through the
     * manager's static slot. It then asks the manager to expand the four resource arrays and save
     * the result as the JSON file. The answer is PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING;
     * both hide the refresh indicator this method shows. Repeat starts OFF, but
     * PlaylistManagerReceiver overrides it with the mode shown until then.
     */
    private void loadPlaylistFromResources() {
        // Start a service request to convert the playlist resources to a playlist.
        Intent expandIntent = new Intent("com.BelbeLor.PandaRadioApp.Radio240223.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio240223_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio240223/radio_playlist_838852_605259_240223";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // Using the class name as the id matches the id given to the playlist that onCreate builds
        // inline.
        builder.id = getClass().getName();
        Radio240223_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio240223_track_files);
        expandIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio240223_track_titles);
        expandIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio240223_track_descriptions);
        expandIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio240223_track_types);
        expandIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME", "Radio240223_playlist.json");
        expandIntent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Prime the UI for the loading process.
        showRefreshAction();
    }

    /**
     * The adapter is created on the first call and afterwards only re-pointed at the current
     * playlist. Autoplay fires only when the service is stopped, or is paused on a
     * different playlist. A pause on this playlist is left as it is, but the request is cleared
     * either way, so it never fires later.
     */
    private void refreshList() {

        // No-op until onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }

        // Create an adapter for the list view.
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times: as the context, as the item click listener and
            // as the context-menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio240223));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Scrolls to the row saved by savePlaybackState, or to row 0 when none was saved.
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay if asked to do so.
        if (playlist != null && audioService != null) {
            // autoPlayTrack takes precedence over autoPlayPending, as in onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reconciles the cache service's records with the activity's playlist off the UI thread and
     * reports whether any record changed; onPostExecute then redraws the list. The activity field
     * must be set before execute, because doInBackground reads it first. The loops check
     * isCancelled between tracks, so a cancel from onStop ends the run at the next item.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio240223 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean statusChanged = false;

            // Both the playlist and the cache service must exist. The two cache settings are read
            // once per run.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Synchronize all cached tracks and downloads to current playlist.
                boolean keepCached = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Use the current playing item for current track status.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(), and samePlaylist is tested alongside current wherever
                    // current is used.
                    AudioItem serviceCurrentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Make sure task isn't cancelled while working.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean current = item.isSameAs(serviceCurrentItem);
                            // For a tracked url, a downloaded flag survives only with caching on
                            // and the file present on disk. A DOWNLOADED state without the flag
                            // gets the flag when that holds, and otherwise falls back to NONE.
                            // Either change counts as a change. For example, turning caching off
                            // clears the flag even though the file is still there.
                            if (activity.audioCacheService.isTracked(url)) {
                                // Purge all items that are not cached if we no longer want to cache.
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(keepCached && isCachedFile(activity, cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        statusChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    statusChanged = true;
                                }

                                // Restart queued downloads if auto-download.
                                CacheItem.CacheState status = cacheItem.state;
                                // status was read from the CacheItem fetched before the updates
                                // above. With auto-download on, QUEUED items are queued again if
                                // they are downloadable and not live. PLAYING or STREAMING items
                                // that are not this playlist's current track become STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    // If this track is not playing now, stop it.
                                    if (!samePlaylist || !current) {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.STOPPED);
                                        statusChanged = true;
                                    }
                                }
                            }

                            // Make sure status is set for current item.
                            if (samePlaylist && current) {
                                // The current track's state follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused. A stopped service
                                // leaves the state unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    statusChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    statusChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service, so only the cache status is checked.
                    int size = activity.playlist.size();
                    // Without an audio service, the same downloaded-flag rules apply, but the
                    // queue and playing-state steps are skipped.
                    for (int i = 0; i < size; i++) {
                        // Make sure task isn't cancelled while working.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                // Purge all items that are not cached if we no longer want to cache.
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(keepCached && isCachedFile(activity, cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        statusChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    statusChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(statusChanged);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the UI thread. A cancelled task, or a run that changed nothing, leaves the list
         * as it is.
         */
        @Override
        protected void onPostExecute(Object param) {
            Boolean statusChanged = (Boolean) param;
            if (!isCancelled() && statusChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Receivers for broadcasts from service.

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Receives local broadcasts from the audio service; the receiver is registered in onStart
         * and removed in onStop. Anything that arrives while the service holds another playlist is
         * dropped first. Playback states drive the title, the play and pause buttons, the time
         * text and the blinker. A STATE_CHANGED for this playlist ends by redrawing the list, so
         * the row icons follow.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts that were not from the service playing from this activity.
            boolean samePlaylist = isPlayingThisPlaylist();
            if (!samePlaylist) {
                return;
            }

            if ("com.BelbeLor.PandaRadioApp.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.STATE");
                intent.getIntExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for null or
                // any other string.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already shows the pause button, as if playing. It also resets
                        // the time to 0:00, with the blinker stopped and the time visible.
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null) {
                            if (currentTimeView != null) {
                                timeBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up again here because onStop nulls it.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            if (currentTimeView != null) {
                                timeBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is blanked unless it already shows the no-track text: "Song"
                        // becomes empty, while the no-track text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // refreshPlaybackUi posts progressUpdater again, restarting the
                        // once-a-second time updates.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        if (timeBlinker != null) {
                            if (currentTimeView != null) {
                                timeBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        // Paused starts the blinker so the frozen time flashes; Preparing, Stopped
                        // and Playing stop it and make the view visible again.
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.BelbeLor.PandaRadioApp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.BelbeLor.PandaRadioApp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.BelbeLor.PandaRadioApp.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.BelbeLor.PandaRadioApp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track string. Non-empty text that arrives
                // while the service is stopped is blanked, unless the title shows the no-track
                // text, matching the Stopped case.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // Keep the title cleared while stopped.
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.BelbeLor.PandaRadioApp.broadcast.TRACK_CHANGED".equals(action)
                    && "com.BelbeLor.PandaRadioApp.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; TRACK_CHANGED and any other action fall through
                // with no effect. A null message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Display error so user knows what's wrong.
                    setTrackTitle(errorMessage);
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
     * Static and taking the activity explicitly, so the background task can call it. Returns false
     * without a cache service or for a null or empty name. Otherwise the name is resolved by
     * getFilePath and the file is checked on disk.
     */
    private static boolean isCachedFile(Radio240223 activity, String filePath) {
        boolean isFile = false;

        if (activity.audioCacheService != null && filePath != null && filePath.length() > 0) {
            File file = new File(activity.audioCacheService.getFilePath(filePath));
            isFile = file.exists();
        }

        return isFile;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Nothing is updated for either result.
            if (!"com.BelbeLor.PandaRadioApp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.BelbeLor.PandaRadioApp.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED install the playlist from the
     * manager's static slot, and NOT_LOADED starts an expansion from resources. An ERROR carrying
     * ERROR_EXPANDING hides the refresh indicator, while SAVED and the other errors change
     * nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.BelbeLor.PandaRadioApp.Radio240223.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the one shown until now; a service without a playlist also counts
                // as same. The two modes are captured here for the same reason.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                // Set adapter for list.
                Playlist loadedPlaylist = Radio240223_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Every load keeps the repeat mode shown until now and takes shuffle from
                    // getPlaylistOrder, overriding whatever the file held.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded playlist is saved again right away, carrying the modes just
                    // applied.
                    savePlaylist();

                    // samePlaylist was computed against the previous playlist. A service that was
                    // on it, or had none, is therefore handed the loaded instance as well.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    // A paused service on this playlist restarts the blinker, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.BelbeLor.PandaRadioApp.Radio240223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was accepted, so the playlist is expanded from the resource
                // arrays instead.
                loadPlaylistFromResources();
            } else if ("com.BelbeLor.PandaRadioApp.Radio240223.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                // Set adapter for list.
                Playlist loadedPlaylist = Radio240223_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (samePlaylist) {
                        // Set the playlist in the audio service to the one just loaded.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The indicator is hidden even when the slot held no playlist.
                hideRefreshAction();
            } else if (!"com.BelbeLor.PandaRadioApp.Radio240223.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.BelbeLor.PandaRadioApp.Radio240223.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

    // List item callbacks.
    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (position < 0) {
            return;
        }

        // Play the new track
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Items are added only for a valid index, and each one uses the row position as its id, which
     * onContextItemSelected reads back as the track index. The ringtone item also needs telephony.
     * A null item still gets the sound and share items, under a generic header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Get the audio item so we can get its filename.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // AndromoActivity implementation.

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio240223_activity_title);
    }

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
        // Delegates to the static parentChecker with this activity and a fixed string.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A swatch colour of -1 leaves the controls background unchanged; the text colours are applied
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // Set background color for the playback controls.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            LinearLayout controlsView = findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarSwatchColor);
            }
        }

        // Set text colors for time and track title based on toolbar color.
        applyToolbarColor(swatchTextColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into contentAdLayout again after the superclass's delayed-load step.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // General Android lifecycle.

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else, because every receiver in this class is registered and
        // unregistered through it, which keeps the broadcasts inside the app.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title.
        setToolbarTitle(R.string.Radio240223_activity_title);

        // Load play/pause control view.
        ViewStub playbackViewStub = findViewById(R.id.music_controls);
        // Inflates radio_controls in place of the stub. A missing stub, where findViewById returns
        // null, skips the controls, and a null inflate result hides the stub.
        if (playbackViewStub != null) {
            playbackViewStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            playbackViewStub.setInflatedId(View.NO_ID);
            View playbackView = playbackViewStub.inflate();
            if (playbackView == null) {
                playbackViewStub.setVisibility(View.GONE);
            }
        }

        // Find playback control buttons
        if (playButton == null) {
            // This activity is the click listener for the controls; onClick tells them apart by
            // view id.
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

        // Set up the list view.
        recyclerView = findViewById(R.id.recycler);
        // The layout must contain R.id.recycler, since these calls dereference it without a check.
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means unset, so the value is filled from AppTitles.getDefaultIndex. The share actions
        // later pass it to AppTitles.getTitle for the station-wide message.
        if (accentColor == -1) {
            accentColor = AppTitles.getDefaultIndex(this);
        }

        // Restore transient state.
        boolean trackInfoPending;
        // trackInfoPending is true when the info dialog was open or a fetch was under way; it
        // lowers the playlist's max age below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_ERROR_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The restored status text goes back into the title at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        // If an intent was provided, use it.
        Intent intent = getIntent();
        // The intent is read only on a fresh start, so a recreated activity does not replay
        // autoplay.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Initialize the list view.
        if (!Radio240223_PlaylistManager.isLoading(this)) {
            // With the manager idle, an expandable playlist is requested from its saved file and
            // arrives later by broadcast. A non-expandable one is built here from the resource
            // arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio240223_track_types,
                    R.array.Radio240223_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, dropped to 0 while track info is showing or
                // pending.
                long maxAge = PLAYLIST_MAX_AGE;
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Just create the list directly - no need for disk I/O on a background thread.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio240223/radio_playlist_838852_605259_240223";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Radio240223_track_files,
                        R.array.Radio240223_track_titles,
                        R.array.Radio240223_track_descriptions,
                        R.array.Radio240223_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // With the manager busy, the flags are set only on a fresh start, and the refresh
            // indicator is shown while an expansion runs.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio240223_track_types,
                        R.array.Radio240223_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio240223_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set the volume keys to control the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad if needed.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save current rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Initialize toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Only an expandable playlist is reloaded. A stored status of EXPANDED leads to a fresh
     * expansion from resources, SAVED leads to loading the file with the 24-hour limit, and any
     * other status leaves the current playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Load or expand the playlist.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio240223_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the playlist from the saved data.
                loadPlaylist(PLAYLIST_MAX_AGE);
            }
        }
    }

    /**
     * Reads the player type preference, then binds the audio service unless it is bound or a bind
     * is pending. It registers the three local receivers, each guarded by a null check, so a
     * second onStart without onStop does not register twice. The final refreshPlaybackUi does
     * nothing until the service has connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Remember what type of player we want to use.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to the service.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent carries the START action and a player type extra; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.BelbeLor.PandaRadioApp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for intents from the audio service.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelbeLor.PandaRadioApp.broadcast.STATE_CHANGED");
            filter.addAction("com.BelbeLor.PandaRadioApp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.BelbeLor.PandaRadioApp.broadcast.POSITION_CHANGED");
            filter.addAction("com.BelbeLor.PandaRadioApp.broadcast.TRACK_CHANGED");
            filter.addAction("com.BelbeLor.PandaRadioApp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register for intents from the set ringtone service.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelbeLor.PandaRadioApp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.BelbeLor.PandaRadioApp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register for intents from the playlist manager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BelbeLor.PandaRadioApp.Radio240223.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BelbeLor.PandaRadioApp.Radio240223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BelbeLor.PandaRadioApp.Radio240223.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BelbeLor.PandaRadioApp.Radio240223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BelbeLor.PandaRadioApp.Radio240223.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position and playback state each time the activity leaves the
        // foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes onStart. It stops the blinker, saves an expandable playlist unless a save is already
     * running, and cancels the cache task. It then unbinds, unregisters the receivers, and drops
     * the cached title view and seek bar so they are looked up again. audioService itself is kept
     * until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();
        timeBlinker.stop();

        // Save the playlist if we are leaving and it is not already being saved.
        if (playlistExpandable && !Radio240223_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // If we are stopping the activity, then stop the cache maintenance task.
        if (cacheSyncTask != null) {
            // An AsyncTask cancelled this way gets onCancelled instead of onPostExecute, so no
            // redraw follows.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from media service.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

    @Override
    protected void onDestroy() {
        // Cancels an unfinished metadata fetch and drops the service reference before the
        // superclass tears down.
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Pairs with the restore block in onCreate. The pending item is saved only when set. The
        // scroll offset is read live from the dialog and written only while the dialog is showing
        // with its view present.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(STATE_LAST_ERROR_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On return from the write-settings screen, a granted permission continues to the storage step
     * with the stored pair, and a refusal clears the pair. The superclass always sees the result
     * as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Write settings permission return code.
        if (requestCode == REQUEST_CODE_PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    requestStoragePermissionAndSet(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When shareOptionVisible is set, the share action is always shown in the toolbar with its
        // icon; otherwise it is removed. The refresh item is kept only when refreshNeeded, and a
        // busy indicator requested before the menu existed is shown now. The superclass call
        // receives the inflater and a false flag.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Remove the share option if not using it.
        if (shareOptionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove share option.
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Call the super class implementation to allow it to add anything it wants.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * eventTracked true means the item was handled here and true is returned. False hands the item
     * to the superclass, whose answer is returned, so the shuffle items, and the repeat items when
     * there is no playlist, also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventTracked;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                eventTracked = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before re-expanding, so refreshList can restore it
                // once PLAYLIST_EXPANDED arrives.
                savePlaybackState();
                loadPlaylistFromResources();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                eventTracked = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventTracked = true;
                } else {
                    eventTracked = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventTracked = true;
                } else {
                    eventTracked = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventTracked = true;
                } else {
                    eventTracked = false;
                }
                break;

            // The first match wins. First choice is the service's now-playing text wrapped by
            // listening_to, skipped when it is the no-track text, plus a space and the uri of a
            // shareable current item. Next is the text built from this playlist's current item,
            // and last the station title chosen by accentColor. The text goes out as plain text
            // through ACTION_SEND.
            case R.id.share: {
                // Share the current song.
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowTitle = audioService.getNowPlayingText();
                    if (nowTitle != null && nowTitle.length() > 0 &&
                            !nowTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowTitle);
                    }
                    AudioItem nowItem = audioService.getCurrentItem();
                    if (nowItem != null && nowItem.isShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += nowItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    // Send a general message for the station.
                    nowPlaying = getString(R.string.listening_to,
                            AppTitles.getTitle(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                eventTracked = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                eventTracked = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                eventTracked = false;
                break;

            case R.id.stop:
                // Stop goes to the service as an intent; without a service nothing happens, but
                // the item still counts as handled.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                eventTracked = true;
                break;

            default:
                eventTracked = false;
                break;
        }

        // Either respond to the item or let the superclass handle it.
        if (!eventTracked) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Preparation and creation of dialogs.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time showDialog shows an id, after onCreateDialog has built that dialog once.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is filled only while showingTrackInfo is set and the view exists. Each
                // section is a heading, a separator line and a text view, all shown when the text
                // is non-empty and all hidden otherwise. An empty title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist category and value.
                    View artistCategoryView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistSeparatorView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistCategoryView != null) {
                            artistCategoryView.setVisibility(View.VISIBLE);
                        }
                        if (artistSeparatorView != null) {
                            artistSeparatorView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistCategoryView != null) {
                            artistCategoryView.setVisibility(View.GONE);
                        }
                        if (artistSeparatorView != null) {
                            artistSeparatorView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    // Album category and value.
                    View albumCategoryView = trackInfoView.findViewById(R.id.album_heading);
                    View albumSeparatorView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumCategoryView != null) {
                            albumCategoryView.setVisibility(View.VISIBLE);
                        }
                        if (albumSeparatorView != null) {
                            albumSeparatorView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumCategoryView != null) {
                            albumCategoryView.setVisibility(View.GONE);
                        }
                        if (albumSeparatorView != null) {
                            albumSeparatorView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    // Year category and value.
                    View yearCategoryView = trackInfoView.findViewById(R.id.year_heading);
                    View yearSeparatorView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearCategoryView != null) {
                            yearCategoryView.setVisibility(View.VISIBLE);
                        }
                        if (yearSeparatorView != null) {
                            yearSeparatorView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearCategoryView != null) {
                            yearCategoryView.setVisibility(View.GONE);
                        }
                        if (yearSeparatorView != null) {
                            yearSeparatorView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast category and value.
                    View shoutcastCategoryView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastSeparatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastCategoryView != null) {
                            shoutcastCategoryView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastSeparatorView != null) {
                            shoutcastSeparatorView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastCategoryView != null) {
                            shoutcastCategoryView.setVisibility(View.GONE);
                        }
                        if (shoutcastSeparatorView != null) {
                            shoutcastSeparatorView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    // Description category and value.
                    View descriptionCategoryView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionSeparatorView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionCategoryView != null) {
                            descriptionCategoryView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionSeparatorView != null) {
                            descriptionSeparatorView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the description is laid out,
                            // using the restored or zeroed trackInfoScrollY. Without a
                            // description, no scroll position is restored.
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
                    } else {
                        if (descriptionCategoryView != null) {
                            descriptionCategoryView.setVisibility(View.GONE);
                        }
                        if (descriptionSeparatorView != null) {
                            descriptionSeparatorView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the fetch for pendingTrackInfoItem. Live streams ask a MetadataFetchTask for
            // stream stats; when the uri equals lastBadHtml, the info instead shows at once with
            // empty stats. Other tracks read their tags through an asset task for bundled files,
            // or an HTTP task otherwise.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            MetadataFetchTask.ResolveListener listener = new MetadataFetchTask.ResolveListener() {
                                @Override
                                public void onResolved(StreamStats streamStats) {
                                    showTrackInfo(item, streamStats);
                                }

                                @Override
                                public void onError(String url, int error) {
                                    // The inline twin: the task gets Radio240223_StatsListener, which keeps such a url.
                                }
                            };
                            // The task is constructed with Radio240223_StatsListener for this
                            // activity and item. It is stored as pendingTrackInfoTask, so a dialog
                            // cancel or onDestroy can cancel it.
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new Radio240223_StatsListener(this, item));
                            pendingTrackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamStats.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                showTrackInfo(item, StreamStats.empty());
                            }
                        };

                        // isAsset chooses between opening the file from the app's assets and
                        // fetching it by uri over HTTP; both tasks are constructed with
                        // Radio240223_TagsListener.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Radio240223_TagsListener(this, item));
                            pendingTrackInfoTask = assetTask;
                            try {
                                String assetFilename = item.uri;
                                String folder = playlist.folder;
                                // Asset paths are prefixed with the playlist folder when it is
                                // set: folder "f" and uri "a.mp3" give "f/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    assetFilename = folder + "/" + assetFilename;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
                            } catch (IOException e) {
                                // A failed open clears the pending state and removes the progress
                                // dialog. showDialog calls onPrepareDialog before it shows the
                                // dialog, so the removal is posted to run after the show.
                                e.printStackTrace();
                                pendingTrackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            HttpTrackInfoTask httpTask = new HttpTrackInfoTask(new Radio240223_TagsListener(this, item));
                            pendingTrackInfoTask = httpTask;
                            httpTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed in the same posted way.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The info dialog keeps
     * its inflated view in trackInfoView for onPrepareDialog. OK and cancel both clear
     * showingTrackInfo, so the dialog is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, clears the pending
                // item so it is not saved, and removes the dialog so the next request builds a
                // fresh one. With no task running, the cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the group ids passed by requestStoragePermissionAndSet, and a
        // grant sets that sound for pendingTrack. The pending pair is cleared after every result,
        // including denials and codes handed to the superclass.
        switch (requestCode) {

            case GROUP_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted.
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case GROUP_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted.
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case GROUP_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted.
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu item ids are playlist indexes, as set in onCreateContextMenu, and an id of -1 goes
        // to the superclass. Every case that breaks still reaches the final return true; only the
        // default case defers.
        int id = item.getItemId();

        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {

            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    // Opening the progress dialog starts the fetch in onPrepareDialog, which reads
                    // pendingTrackInfoItem.
                    AudioItem infoItem = playlist.getItem(id);
                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        pendingTrackInfoItem = infoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case GROUP_SET_RINGTONE:
                if (ringtoneAllowed) {
                    // Writing the sound needs system-settings access first. With that access, the
                    // flow goes straight to the storage permission; without it, it goes through
                    // the settings screen and onActivityResult.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(GROUP_SET_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(GROUP_SET_RINGTONE, id);
                    }
                    return true;
                }
                break;

            case GROUP_SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(GROUP_SET_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsPermission(GROUP_SET_NOTIFICATION, id);
                    }
                    return true;
                }
                break;

            case GROUP_SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(GROUP_SET_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(GROUP_SET_ALARM, id);
                    }
                    return true;
                }
                break;

            case GROUP_SHARE:
                // Shares the chosen track's text from getNowPlayingText, or the station message
                // when that text is empty. A missing playlist or item shows a toast instead.
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(id);
                        if (shareItem != null) {
                            // Share the selected song.
                            String nowPlaying = getNowPlayingText(shareItem);

                            if (nowPlaying.length() == 0) {
                                // Send a general message for the station.
                                nowPlaying = getString(R.string.listening_to, AppTitles.getTitle(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case GROUP_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(id);

                    // Downloads only downloadable, non-live items. Two request codes from
                    // RequestCodes.next keep the play and load PendingIntents distinct, since
                    // PendingIntents with equal intents and codes are shared. The play intent
                    // starts AudioService on this track and carries a PendingIntent that reloads
                    // the saved playlist file. It goes to the bound cache service, or, when that
                    // is not bound, to a DOWNLOAD intent with AUTOPLAY true.
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        int getRequestCode = RequestCodes.next();

                        // Create the intent that starts the audio service with proper track selected.
                        Playlist location = playlist;
                        String title = downloadItem.title;
                        Intent streamIntent = new Intent("com.BelbeLor.PandaRadioApp.audio.action.PLAY", null,
                                this, AudioService.class);
                        streamIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.TRACK_INDEX", id);
                        streamIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 3);
                        if (location != null) {
                            streamIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYLIST_ID", location.id);
                        }
                        streamIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio240223_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            streamIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.TITLE", title);
                        }

                        // Add an intent that will load the playlist if the activity is not open when the request comes in.
                        Intent loadIntent = Radio240223_PlaylistManager.createLoadIntent(this, "Radio240223_playlist.json");
                        streamIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this,
                                getRequestCode, streamIntent, 0);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(downloadItem.uri, false, true, playIntent);
                            } else {
                                // Service not started yet. Queue a request to start it.
                                Intent cacheIntent = new Intent("com.BelbeLor.PandaRadioApp.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", downloadItem.uri);
                                cacheIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // Could not create intent for the specified track.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues the item without autoplay: directly when the cache service is bound,
            // otherwise through a DOWNLOAD intent with AUTOPLAY false.
            case GROUP_CACHE_QUEUE:
                if (playlist != null) {
                    AudioItem queueItem = playlist.getItem(id);
                    if (queueItem != null &&
                            queueItem.isDownloadable() && !queueItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Add this to the queue.
                            audioCacheService.queueDownload(queueItem.uri);
                        } else {
                            // Service not started yet. Queue a request to start it.
                            Intent cacheIntent = new Intent("com.BelbeLor.PandaRadioApp.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", queueItem.uri);
                            cacheIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one nothing happens.
            case GROUP_CACHE_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(id);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                        return true;
                    }
                }
                break;

            // Both groups play the chosen index.
            case GROUP_START_PLAYING:
            case GROUP_SHOW_ITEM:
                // Start playing the chosen item.
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause acts only when the service holds this playlist and isAvailable accepts the
            // index; stop below follows the same rule.
            case GROUP_PAUSE_PLAYING:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isAvailable(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case GROUP_STOP_PLAYING:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isAvailable(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            // On the service's own playlist, playback is reset and the stored progress is zeroed.
            // On another playlist, only the progress is zeroed through the cache service. The list
            // redraws afterwards.
            case GROUP_RESET_PLAYED:
                if (audioService != null && playlist != null) {
                    boolean started = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isAvailable(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(id), 0);
                        }
                        started = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(id), 0);
                        started = true;
                    }

                    // Update status display.
                    if (started) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes through the bound cache service, or starts that service with a DELETE intent
            // for the uri.
            case GROUP_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(id);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(deleteItem.uri);
                            return true;
                        } else {
                            // Service not started yet. Queue a request to start it.
                            Intent cacheIntent = new Intent("com.BelbeLor.PandaRadioApp.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", deleteItem.uri);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    // Control click handlers.

    @Override
    public void onClick(View view) {
        // Dispatches on view id. Play hands this playlist to the service and starts the playlist's
        // current index, or 0 when there is no playlist. Previous and next go to the service while
        // it holds this playlist. Otherwise they only move the playlist's index and redraw the
        // list, without starting playback. Shuffle toggles between SEQUENTIAL and SHUFFLE, and
        // repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.BelbeLor.PandaRadioApp.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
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
            } else if (viewId == R.id.indicator_shuffle) {
                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Without a playlist, the repeat cycle starts from OFF.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }


}
