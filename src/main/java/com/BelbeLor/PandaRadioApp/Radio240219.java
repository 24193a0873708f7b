/*
 * Shows a list of audio items (live streams and tracks) and drives playback through a bound
 * AudioService. The playlist is either built at once from resource arrays or loaded and expanded
 * by Radio240219_PlaylistManager, which hands results back through a static slot and local
 * broadcasts that PlaylistManagerReceiver installs in both the activity and the service. Playback
 * changes come back as local broadcasts to AudioServiceReceiver, and a self-reposting runnable
 * polls the play position once a second while playing. Setting a ringtone from the context menu
 * first passes the system write-settings check, then the storage permission check, with the
 * request kept in two pending fields in between. Bindings and receivers exist only between onStart
 * and onStop, so most service calls first check audioService for null.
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
import android.media.AudioManager;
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
 * The activity is its own click listener for the play, pause, stop, previous, next, repeat and
 * shuffle controls, and also the item-click and context-menu listener for the PlaylistAdapter
 * rows. Lifecycle order matters: onCreate builds the views and starts the playlist, onStart binds
 * the service and registers receivers, and onStop undoes both. Code that runs between onStop and
 * the next onStart sees serviceBound false while audioService may still hold the old reference.
 */
public class Radio240219
    extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean flagEnabled = true;
    /**
     * A single static checker shared by every instance of the activity. isParentReachable asks it
     * with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private int toolbarColor;                         // Color to use with music controls
    private String statusText;                        // Current track title
    private boolean serviceBound = false;             // Set after Activity is connected to Service
    private boolean bindingService = false;           // Already starting to connect to Service
    private boolean ringtoneMenuEnabled = false;      // Show context menu for ringtone
    private boolean notificationMenuEnabled = false;  // Show context menu for notification sounds
    private boolean alarmMenuEnabled = false;         // Show context menu for alarm sounds
    private boolean shareMenuEnabled = true;          // Show context menu for share option
    private boolean shareActionEnabled = true;        // Show share menu option
    private boolean blinkState = false;               // For flashing "Live" TextView
    protected LinearLayoutManager layoutManager;      // Layout manager for RecyclerView
    private Playlist playlist;                        // Playlist to play
    private CacheHelper cacheHelper;                  // Download cache configuration
    protected RecyclerView recyclerView;              // RecyclerView for playlist

    /**
     * The value -1 means no accent index has been chosen yet. onCreate replaces it with
     * AppTitles.getDefaultIndex, and the share paths pass it to AppTitles.getTitle for the
     * fallback "listening to" text.
     */
    int accentColor = -1;
    /**
     * Starts as STREAM and is read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerTypePreference = PlayerType.STREAM;  // Audio player type to use

    private Toast toast = null;                       // Toast for displaying messages
    private int foregroundColor = -536870913;         // (aka 0xDFFFFFFF) Dummy color used to detect unchanged set color
    private int textColor = -536870913;               // (aka 0xDFFFFFFF) Dummy color used to detect unchanged set color

    // Permission request code of a ringtone request waiting on user permission, or -1.
    private int pendingPermissionRequest = -1;

    // Playlist position of the item waiting on user permission, or -1.
    private int pendingPermissionCode = -1;

    // Track to start as soon as possible, or -1.
    private int autoPlayTrack = -1;

    /**
     * Set in onCreateOptionsMenu only while needRefreshAction is true, otherwise null.
     * updateRefreshMenuItem expands its action view to show progress, and stopRefreshAnimation
     * collapses it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh started before the options menu existed. onCreateOptionsMenu then starts
     * the progress as soon as it finds the item. The flag is saved and restored with the instance
     * state so progress survives rotation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Controls whether the refresh item stays in the options menu. onCreate sets it to true only
     * for an expandable playlist, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * When true, refreshList or the service connection plays track 0 once both a playlist and a
     * service are present, then clears the flag. autoPlayTrack takes precedence over it.
     */
    private boolean autoPlayPending;

    /**
     * Null until onServiceConnected runs and null again after onDestroy. Any method that reaches
     * the service must handle null, because binding finishes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Follows the cache service connection: set when it connects and cleared when it disconnects.
     */
    private boolean cacheServiceBound;

    /**
     * When this is null, the download, queue and delete actions fall back to starting
     * AudioCacheService with an explicit intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcasts stay inside the app process. All three receivers are registered with this
     * manager, so the service and the playlist manager must send their broadcasts through
     * LocalBroadcastManager for them to arrive here.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Updates the seek bar and the time label from the service's position, then posts itself again
     * after 1000 ms while the service is playing. The chain ends on the first run that finds
     * playback stopped or paused. It is posted on whichever view exists, the seek bar or the time
     * label.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service reports no position. The seek bar then
                    // receives -1 and the label shows the 0:00 placeholder instead of a formatted
                    // time.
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    // Without a seek bar only the label is updated, and the next tick is posted on
                    // the time label instead.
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
                        timeText.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Vertical scroll offset of the description in the track info dialog. It is captured in
     * onSaveInstanceState, restored in onCreate, applied in onPrepareDialog, and reset to 0 each
     * time new info is shown.
     */
    int trackInfoScrollY;
    private TextView trackTitle;
    private TextView timeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Runs once the bind started in onStart or playTrack completes. It brings the activity's
     * playlist and the service's playlist together, then plays any track that was waiting for the
     * service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is cast to ServiceBinder and the service is read from its serviceRef. Any
            // other binder type would fail this cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshing the UI comes first so the title, time and buttons show the service's
            // state before the playlists are reconciled.
            updateNowPlayingUi();

            // A paused service playing this playlist makes the time label blink, which is how the
            // paused state is shown.
            if ((audioService != null) && isCurrentPlaylist()
             && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist equal to ours, the activity
                // adopts the service's instance so the current index and playback state shown in
                // the list match the player. If the service has no playlist or an empty one, ours
                // is handed over. A non-empty but different service playlist is left untouched on
                // both sides.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // The same player type value 3 is written each time this activity hands
                        // the service a playlist or sends it a play request.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track index from the launch intent wins over autoPlayPending. Both are
                // cleared, and the method returns so the pending track-0 autoplay cannot start a
                // second track.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When connected, the cache service switches to the shared cache file "audio_cache.dat" and
     * then merges in this activity's own cache file and deletes it. That order means entries in
     * CACHE_FILENAME end up in the shared cache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // The cache configuration is dropped together with the connection.
            cacheHelper = null;
        }
    };

    /**
     * True when Playlist.isExpandable reports that the track resource arrays need expanding. Only
     * then does the activity load, save and re-expand the playlist through
     * Radio240219_PlaylistManager. It is saved across recreation.
     */
    private boolean playlistIsExpandable;
    /**
     * Each timer tick flips the time label between visible and invisible, so it blinks while
     * playback is paused. The tick does nothing until the label has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeText != null)
            {
                if (blinkState)
                {
                    timeText.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeText.setVisibility(View.INVISIBLE);
                }

                // The flag is flipped after it is applied, so consecutive ticks alternate:
                // visible, invisible, visible, and so on.
                blinkState = !blinkState;
            }
        }
    });

    private SeekBar seekBar;

    /**
     * Created with no arguments while the activity is built, so it uses the main thread's looper.
     * Runnables posted from task callbacks therefore touch views and dialogs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Per-activity cache file that the cache service connection merges into the shared cache and
     * then deletes.
     */
    private static final String CACHE_FILENAME = "Radio240219_cache.dat";
    /**
     * File name the playlist manager uses to load, save and re-expand this playlist. It is also
     * used to build the reload intent attached to download-then-play requests.
     */
    private static final String PLAYLIST_FILENAME = "Radio240219_playlist.json";
    /**
     * Folder given to every playlist this activity builds. For asset items the track info lookup
     * prefixes it to the item's path.
     */
    private static final String PLAYLIST_FOLDER = "Radio240219/radio_playlist_838852_605259_240219";

    /**
     * Cancelled in onStop so it does not keep reading the activity's playlist and services in the
     * background.
     */
    private CacheSyncTask cacheSyncTask;


    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName()
    {
        String name = "Radio".toLowerCase();
        return name+"_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
         return getString(R.string.Radio240219_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the string-array resource activity_000_classes.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Saves the request code and list position first, so every later step (the rationale dialog,
     * the system prompt, onRequestPermissionsResult) can pick the request up again. If the
     * permission is already granted, the item is processed at once and the pending values are
     * cleared. Otherwise the request waits for the user, either behind an explanation dialog or
     * through the system prompt directly.
     */
    private void requestStoragePermission(final int requestCode, final int position)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionCode = position;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale flag is true after the user has declined before. An explanation dialog
            // is shown first, and only its OK button triggers the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                // Any button other than OK falls through to the negative case and
                                // drops the pending request, so a later result cannot act on a
                                // stale position.
                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionCode = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    // The saved pendingPermissionRequest is passed as the request
                                    // code, so onRequestPermissionsResult gets back the same code,
                                    // 1, 2 or 3.
                                    ActivityCompat.requestPermissions(Radio240219.this,
                                     new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionRequest = -1;
                            pendingPermissionCode = -1;
                        }
                    });
                return;
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // Request codes map to the ringtone types accepted by getRingtoneTypeName: 1 to
            // ringtone, 2 to notification sound, and 3 to type 4, alarm sound. For example, the
            // alarm menu group 3 ends up calling setRingtoneFromItem(position, 4).
            switch (requestCode)
            {
                case 1:
                    setRingtoneFromItem(position, 1);
                    break;

                case 2:
                    setRingtoneFromItem(position, 2);
                    break;

                case 3:
                    setRingtoneFromItem(position, 4);
                    break;
            }

            // Reached only after acting on an already granted permission. The pending state is
            // cleared so onActivityResult cannot run the request a second time.
            pendingPermissionRequest = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the position is valid, the
     * item is not a live stream, and, for type 1 only, the device has phone service. It then hands
     * the item, the playlist folder and the type to SetRingtoneService. Each failed check shows a
     * long toast and stops there.
     */
    private void setRingtoneFromItem(final int position, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                // An out-of-range position leaves the item null, which produces the
                // could-not-get-item toast.
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Only the ringtone type needs a phone; notification and alarm sounds are
                        // allowed on devices without telephony.
                        if (!hasPhoneService() && (ringtoneType == 1))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.BelbeLor.PandaRadioApp.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.BelbeLor.PandaRadioApp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.BelbeLor.PandaRadioApp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only 1, 2 and 4 and throws IllegalArgumentException for any other value. This
     * matches the three types requestStoragePermission and onRequestPermissionsResult can produce.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
            default:
                throw new IllegalArgumentException("Invalid type: "+ringtoneType);

            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The separate
     * cancel listener covers back or outside-touch dismissal, which clicks no button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Inflated once when onCreateDialog builds dialog 2. onPrepareDialog then fills in and shows
     * or hides its sections each time the dialog appears.
     */
    private View trackInfoView;

    /**
     * Text shown in the track info dialog. It is set by showTrackInfo and restored from saved
     * state. A null or empty value hides the matching heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;

    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. A non-null value means a fetch is in progress. It is saved
     * as a parcelable, so after recreation onCreate treats the fetch as unfinished.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task. Cancelling the progress dialog, showing results, or destroying the
     * activity cancels or clears it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URI of the last live stream whose status fetch failed, so isNewHtml can skip fetching that
     * same stream again. It is volatile because the failure callback may run on another thread. It
     * is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Set to true when a non-configuration instance is retained, and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track info dialog is meant to be visible. Both its OK button and cancel clear
     * it. It is saved so the dialog contents can be restored after rotation.
     */
    boolean showingTrackInfo;

    /**
     * Display rotation read in onCreate; it stays -1 when no default display is returned.
     */
    private int displayRotation = -1;

    /**
     * The menu item id carries the playlist position and the group id selects the action, matching
     * menu.add(group, position, ...) in onCreateContextMenu. An item in an unknown group goes to
     * the superclass. Every known group returns true, even when its checks stop it from doing
     * anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int position = item.getItemId();
        // An id of -1 carries no position, so the item is handled by the superclass.
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        boolean logEvent = false;
        switch (item.getGroupId())
        {
            default:
                return super.onContextItemSelected(item);

            // When the system write-settings permission is missing, it is requested first.
            // onActivityResult then continues with the storage permission step using the same
            // pending request code and position.
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled)
                {
                    // Builds share text for the long-pressed item rather than the one playing. A
                    // missing item or playlist shows a toast, and no share chooser opens.
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem it = playlist.getItem(position);
                        if (it != null)
                        {
                            String text = getNowPlayingText(it);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppTitles.getTitle(this, accentColor));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Download-then-play. It builds a PendingIntent that starts AudioService with this
            // position, player type, playlist id, manager prefix and title, plus a nested
            // PendingIntent that reloads the playlist from PLAYLIST_FILENAME. It hands that to the
            // cache service, either by a direct call or, when not bound, as the AUTOPLAY_INTENT
            // extra of a DOWNLOAD intent.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem it = playlist.getItem(position);
                    // Only items that can be downloaded and are not live streams qualify;
                    // otherwise the menu choice does nothing.
                    if ((it != null) && it.isDownloadable() && !it.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own code from RequestCodes.next(). With
                        // flags 0, a PendingIntent whose intent and request code match an existing
                        // one is reused with that one's extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = it.title;
                        Intent playIntent = new Intent("com.BelbeLor.PandaRadioApp.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio240219_PlaylistManager.getActionPrefix());
                        // An empty or null title is left out instead of being sent as an empty
                        // extra.
                        if ((title != null) && !title.isEmpty())
                        {
                            playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio240219_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // PendingIntent.getService can return null, and in that case an error
                        // toast is shown instead.
                        if (service != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(it.uri, false, true, service);
                            }
                            else
                            {
                                Intent intent = new Intent("com.BelbeLor.PandaRadioApp.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", it.uri);
                                intent.putExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY", true);
                                intent.putExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY_INTENT", service);
                                startService(intent);
                            }
                            logEvent = true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            // Queues a download without autoplay. Without a bound cache service, the same request
            // goes out as a DOWNLOAD intent with AUTOPLAY set to false.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem it = playlist.getItem(position);
                    if ((it != null) && it.isDownloadable() && !it.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(it.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.BelbeLor.PandaRadioApp.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", it.uri);
                            intent.putExtra("com.BelbeLor.PandaRadioApp.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13:
            {
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem it = playlist.getItem(position);
                    if (it != null)
                    {
                        audioCacheService.cancelDownload(it.uri);
                    }
                }
            }
            break;

            // Both groups start playback of the chosen position through playTrack.
            case 14:
            case 15:
                playTrack(position);
                logEvent = true;
                break;

            // Sends a pause to the service only when the service is playing this playlist and the
            // position is available in it.
            case 16:
            {
                if ((audioService != null) && (playlist != null))
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isAvailable(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;

            case 17:
            {
                if ((audioService != null) && (playlist != null))
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isAvailable(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;

            // Resets playback progress for an item. If the service is on this playlist and the
            // item is available, playback is reset and the stored progress zeroed. Otherwise only
            // the stored progress is zeroed, which needs the cache service. The list redraws only
            // when something changed, and nothing happens without a service.
            case 18:
            {
                boolean changed = false;

                if ((audioService != null) && (playlist != null))
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isAvailable(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                        }
                        changed = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                            changed = true;
                        }
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Deletes the cached download for the item, directly when the cache service is bound,
            // otherwise through a DELETE intent.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem it = playlist.getItem(position);
                    if (it != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteDownload(it.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.BelbeLor.PandaRadioApp.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", it.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            // Track info: the item is stored in trackInfoItem and the progress dialog 3 is shown.
            // onPrepareDialog(3) then starts the actual fetch for that item.
            case 6:
                if (playlist != null)
                {
                    AudioItem it = playlist.getItem(position);

                    if (it != null)
                    {
                        it.type.isLiveStream();
                        trackInfoItem = it;
                        showDialog(3);
                    }
                }
                break;
        }

        if (logEvent)
        {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Order matters: the controls are inflated before the buttons are looked up, the recycler is
     * set up before any playlist is applied, saved state is restored before deciding how old a
     * stored playlist may be, and the playlist is loaded or built last. The launch intent's
     * AutoPlayTrack is read only on a fresh start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio240219_activity_title);

        // The stub is replaced by the radio_controls layout. setInflatedId(View.NO_ID) lets the
        // inflated root keep the id given in that layout.
        ViewStub controlsStub = this.findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if not already cached, then this activity becomes their
        // click listener.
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

        // The recycler must exist in audio_main; the calls that follow would fail without it.
        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the unset marker, so a value chosen earlier is kept.
        if (accentColor == -1)
        {
            accentColor = AppTitles.getDefaultIndex(this);
        }

        boolean gettingTrackInfo = false;
        // Restores track info state, the title and the menu flags. A non-null saved trackInfoItem
        // means a fetch was unfinished when the activity was destroyed.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Saved-state keys must match exactly those written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh start reads AutoPlayTrack, so a rotation does not start the same track
        // again; -1 means no autoplay.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, the activity starts loading or builds the playlist itself.
        // While the manager is already loading or expanding, the result will arrive through
        // PlaylistManagerReceiver, so only flags and progress are updated.
        if (Radio240219_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio240219_track_types, R.array.Radio240219_track_files);
            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                // The maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms, the same value
                // onRestart passes. If track info was showing or being fetched, 0 is passed
                // instead.
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || gettingTrackInfo)
                {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable playlist is built at once from the resource arrays, with repeat
                // off and the activity's class name as id. Because playlist and audioService are
                // both still null here, getDefaultPlaylistMode returns SEQUENTIAL.
                Playlist.PlaylistExpander expander =
                 new Playlist.PlaylistExpander(this);
                expander.folder = PLAYLIST_FOLDER;
                Playlist.PlaylistExpander expanded = expander.withResources(this, R.array.Radio240219_track_files,
                    R.array.Radio240219_track_titles, R.array.Radio240219_track_descriptions, R.array.Radio240219_track_types);
                expanded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expanded.shuffleMode = getDefaultPlaylistMode();
                expanded.repeatMode = Playlist.RepeatMode.OFF;
                expanded.id = getClass().getName();
                playlist = expanded.build();

                refreshList();
            }
        }
        else
        {
            // After recreation the saved flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio240219_track_types, R.array.Radio240219_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // Restores the refresh progress for an expansion already running. If the menu is not
            // built yet, the flag set by updateRefreshMenuItem defers it.
            if (Radio240219_PlaylistManager.isExpanding(this))
            {
                updateRefreshMenuItem();
            }
        }

        // Necessary to get right browsing volume by default
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        // Only the rotation at creation time is recorded.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display dis = wm.getDefaultDisplay();
        if (dis != null)
        {
            displayRotation = dis.getRotation();
        }

        // -1 asks applyToolbarColors to take the foreground color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 is the indeterminate progress shown
     * while info is fetched. showDialog creates each dialog once and reuses it, calling
     * onPrepareDialog before every showing. removeDialog forces it to be rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the dialog builder attaches the view itself.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder =
                 new android.support.v7.app.AlertDialog.Builder(this);
                return builder
                 .setCancelable(true)
                 .setView(trackInfoView)
                 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                 {
                     @Override
                     public final void onClick(DialogInterface dialog, int which)
                     {
                         // Clearing the flag on OK and on cancel keeps a closed dialog from being
                         // reopened after a rotation.
                         showingTrackInfo = false;
                     }
                 })
                 .setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
                 {
                     @Override
                     public final void onCancel(DialogInterface dialog)
                     {
                         showingTrackInfo = false;
                     }
                 })
                 .create();
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling works only while a task is running. removeDialog discards the
                        // progress dialog, so the next showDialog(3) builds a new one and
                        // onPrepareDialog starts a new fetch.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                // Each section (artist, album, year, stream status, description) follows the same
                // rule: a non-empty value shows its heading, divider and text; null or empty hides
                // all three. Every view is checked for null in case the layout lacks it.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView titleTv = trackInfoView.findViewById(R.id.title_text);
                    if (titleTv != null)
                    {
                        // A track with no title shows a placeholder string instead of a blank
                        // line.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        {
                            titleTv.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleTv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeadingTv = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineTv = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTv = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeadingTv != null)
                        {
                            artistHeadingTv.setVisibility(View.VISIBLE);
                        }
                        if (artistLineTv != null)
                        {
                            artistLineTv.setVisibility(View.VISIBLE);
                        }
                        if (artistTv != null)
                        {
                            artistTv.setText(trackInfoArtist);
                            artistTv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingTv != null)
                        {
                            artistHeadingTv.setVisibility(View.GONE);
                        }
                        if (artistLineTv != null)
                        {
                            artistLineTv.setVisibility(View.GONE);
                        }
                        if (artistTv != null)
                        {
                            artistTv.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingTv = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineTv = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTv = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeadingTv != null)
                        {
                            albumHeadingTv.setVisibility(View.VISIBLE);
                        }
                        if (albumLineTv != null)
                        {
                            albumLineTv.setVisibility(View.VISIBLE);
                        }
                        if (albumTv != null)
                        {
                            albumTv.setText(trackInfoAlbum);
                            albumTv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingTv != null)
                        {
                            albumHeadingTv.setVisibility(View.GONE);
                        }
                        if (albumLineTv != null)
                        {
                            albumLineTv.setVisibility(View.GONE);
                        }
                        if (albumTv != null)
                        {
                            albumTv.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingTv = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineTv = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTv = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeadingTv != null)
                        {
                            yearHeadingTv.setVisibility(View.VISIBLE);
                        }
                        if (yearLineTv != null)
                        {
                            yearLineTv.setVisibility(View.VISIBLE);
                        }
                        if (yearTv != null)
                        {
                            yearTv.setText(trackInfoYear);
                            yearTv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingTv != null)
                        {
                            yearHeadingTv.setVisibility(View.GONE);
                        }
                        if (yearLineTv != null)
                        {
                            yearLineTv.setVisibility(View.GONE);
                        }
                        if (yearTv != null)
                        {
                            yearTv.setVisibility(View.GONE);
                        }
                    }

                    View scHeadingTv = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View scLineTv = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView scTv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (scHeadingTv != null)
                        {
                            scHeadingTv.setVisibility(View.VISIBLE);
                        }
                        if (scLineTv != null)
                        {
                            scLineTv.setVisibility(View.VISIBLE);
                        }
                        if (scTv != null)
                        {
                            scTv.setText(trackInfoShoutcast);
                            scTv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (scHeadingTv != null)
                        {
                            scHeadingTv.setVisibility(View.GONE);
                        }
                        if (scLineTv != null)
                        {
                            scLineTv.setVisibility(View.GONE);
                        }
                        if (scTv != null)
                        {
                            scTv.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingTv = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineTv = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTv = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeadingTv != null)
                        {
                            descriptionHeadingTv.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineTv != null)
                        {
                            descriptionLineTv.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTv != null)
                        {
                            descriptionTv.setText(trackInfoDescription);
                            descriptionTv.setVisibility(View.VISIBLE);

                            // The scroll is applied in a posted runnable, after layout. Scrolling
                            // before the view has been measured would be clamped against zero
                            // content height.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });

                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeadingTv != null)
                        {
                            descriptionHeadingTv.setVisibility(View.GONE);
                        }
                        if (descriptionLineTv != null)
                        {
                            descriptionLineTv.setVisibility(View.GONE);
                        }
                        if (descriptionTv != null)
                        {
                            descriptionTv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the fetch for trackInfoItem. A live stream gets a status fetch unless its URI
            // is the one recorded as failing, in which case empty stats are shown at once. A file
            // item gets its tags read either from the app's assets or over HTTP. Each task is
            // stored in trackInfoTask so the progress dialog can cancel it.
            case 3:
                if (trackInfoItem != null)
                {
                    final AudioItem it = trackInfoItem;
                    if (it.type.isLiveStream())
                    {
                        if (isNewHtml(it.uri))
                        {
                            trackInfoItem = it;

                            MetadataFetchTask.ResolveListener listener =
                                new MetadataFetchTask.ResolveListener()
                                {
                                    @Override
                                    public final void onResolved(StreamStats pStats)
                                    {
                                        showTrackInfo(it, pStats);
                                    }

                                    @Override
                                    public final void onError(String pHtml, final int pResponseCode)
                                    {
                                        // Remember the stream so its status page isn't fetched again
                                        lastBadHtml = it.uri;
                                        showTrackInfo(it, StreamStats.empty());
                                    }
                                };

                            // The task is kept in trackInfoTask before it starts, so a cancel
                            // arriving right away can still reach it.
                            MetadataFetchTask task = new MetadataFetchTask(new Radio240219_StatsListener(this, it));
                            trackInfoTask = task;
                            task.execute(new String[] { it.uri });
                        }
                        else
                        {
                            showTrackInfo(it, StreamStats.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = it;

                        MetadataFetchTask.ResolveListener listener =
                            new MetadataFetchTask.ResolveListener()
                            {
                                @Override
                                public final void onResolved(StreamStats pStats)
                                {
                                    showTrackInfo(it, pStats);
                                }

                                @Override
                                public final void onError(String pHtml, final int pResponseCode)
                                {
                                    showTrackInfo(it, StreamStats.empty());
                                }
                            };
                        // Asset items are opened through the AssetManager. A non-empty playlist
                        // folder is prefixed to the item's path: folder "music" and URI "a.mp3"
                        // give "music/a.mp3".
                        if (it.isAsset())
                        {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(new Radio240219_TagsListener(this, it));
                            trackInfoTask = task;

                            try
                            {
                                String path = it.uri;

                                String folder = playlist.folder;
                                if ((folder != null) && ("" .equals(folder) == false))
                                {
                                    folder += "/"+path;
                                    path = folder;
                                }

                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor. The catch then clears the fetch state and
                                // reports the error.
                                AssetFileDescriptor descriptor = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[] { descriptor });
                            }
                            catch (IOException ioe)
                            {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                // The progress dialog is removed in a posted runnable, so this
                                // runs after onPrepareDialog has returned and the dialog has been
                                // shown.
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);

                                            Toast.makeText(Radio240219.this, R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            HttpTrackInfoTask task = new HttpTrackInfoTask(new Radio240219_TagsListener(this, it));
                            trackInfoTask = task;
                            task.execute(new String[] { it.uri });
                        }
                    }
                }
                else
                {
                    // Nothing to fetch, for example after recreation with no pending item. The
                    // progress dialog is closed and an error toast is shown on the next
                    // main-thread turn.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                trackInfoItem = null;

                                removeDialog(3);

                                Toast.makeText(Radio240219.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * False for a null URI or for the URI whose status fetch last failed; true otherwise.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state at once, then on the main thread builds the dialog text, replaces the
     * progress dialog with the info dialog, and marks the info as showing. Stats are checked
     * against StreamStats.empty() by reference, so only that exact instance counts as no stats.
     */
    void showTrackInfo(final AudioItem pItem, final StreamStats stats) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String scInfo = "";
                    if (stats != null && stats != StreamStats.empty()) {
                        final String separator = System.getProperty("line.separator");
                        // With stream stats, the song title goes under the item title after a
                        // blank line. For example, "Morning FM" and song "Tune" become "Morning
                        // FM", the line separator twice, then "Tune".
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = pItem.title + separator + separator + stats.getSongTitle();
                        } else {
                            trackInfoTitle = pItem.title;
                        }

                        // Five lines of stream status: online when status is nonzero, otherwise
                        // offline; current and unique listeners; peak listeners; maximum
                        // listeners; and bitrate.
                        scInfo = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, new Object[]{stats.currentListeners, stats.uniqueListeners}) + separator + getString(R.string.metadata_peak_listeners, new Object[]{stats.peakListeners}) + separator + getString(R.string.metadata_max_listeners, new Object[]{stats.maxListeners}) + separator + getString(R.string.metadata_bitrate, new Object[]{stats.bitrate});
                    } else {
                        trackInfoTitle = pItem.title;
                    }

                    trackInfoShoutcast = scInfo;

                    // Empty strings hide the artist, album and year sections in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = pItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewHtml(pItem.uri);
                }
            });
        }
    }

    /**
     * The running info task is cancelled so it does not post results for a destroyed activity. The
     * service reference is dropped here rather than in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The share action is shown permanently in the toolbar when enabled. The refresh item stays
     * only for expandable playlists. If a refresh started before the menu existed, its progress is
     * started here once the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled == true)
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

        // If we are doing a playlist expansion, then add the "refresh" icon to the options menu
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
            {
                updateRefreshMenuItem();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * handled = 0 passes the item on to the superclass; any other value consumes it. The shuffle
     * items leave handled at 0 after acting, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int handled;
        switch (item.getItemId())
        {
            default:
                handled = 0;
                break;

            case R.id.shuffle_mode_on:
            {
                handled = 0;
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
            }
            break;

            case R.id.shuffle_mode_off:
            {
                handled = 0;
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
            }
            break;

            case R.id.repeat_mode_off:
                // Without a playlist, the repeat items are passed to the superclass instead of
                // changing the mode.
                if (playlist != null)
                {
                    handled = 1;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = 0;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    handled = 1;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = 0;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    handled = 1;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = 0;
                }
                break;

            case R.id.goto_current_track:
                // This item always shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;

            // Share text comes from the service when it has a current track: "listening to" plus
            // the title (unless it is the no-track placeholder), then the URI if the item is
            // shareable. Without a service track, the playlist's current item is described
            // instead. If the text is still empty, the app title is used.
            case R.id.share:
            {
                final String empty = "";

                String text = empty;
                if ((audioService != null) && audioService.hasCurrentTrack())
                {

                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                     && title.equals(getString(R.string.no_track)) == false)
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem itemCurrent = audioService.getCurrentItem();
                    if ((itemCurrent != null) && itemCurrent.isShareable())
                    {
                        // A space is added only when a title came first, so the URI alone carries
                        // no leading space.
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += itemCurrent.uri;
                    }
                }
                else
                {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        text = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppTitles.getTitle(this, accentColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = 1;
            }
            break;

            // The list position is saved before re-expanding. The expansion result comes back as a
            // PLAYLIST_EXPANDED broadcast, which replaces the playlist and refreshes the list.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = 1;
            }
            break;

            case R.id.stop:
                // Stop is sent only with a service; the item counts as handled either way.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = 1;
                break;
        }

        if (handled == 0)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
        }
        else
        {
            return true;
        }

        return false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save for eventual restore
        savePlaybackState();
        // Cleared on every pause. The retain callback sets it again only when the activity is
        // being recreated for a configuration change.
        retainingInstance = false;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, to the activity's
     * private preferences. It also saves the playlist's playback state name and current index when
     * a playlist exists. refreshList reads listIndex back to restore the scroll position. commit
     * writes synchronously.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * A grant continues with the stored position and the matching ringtone type: codes 1, 2 and 3
     * become types 1, 2 and 4. A denial does nothing. Whatever the code, including ones passed to
     * the superclass, the pending request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromItem(pendingPermissionCode, 1);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromItem(pendingPermissionCode, 2);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromItem(pendingPermissionCode, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Only expandable playlists react to a restart. The manager's stored status chooses the work:
     * EXPANDED starts a new expansion, SAVED loads the saved file if it is at most one day old
     * (86,400,000 ms). Any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistIsExpandable)
        {
            AdManager.resume();

            PlaylistStatus state = Radio240219_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (state == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The description's scroll offset is read from the live dialog view only while the dialog is
     * showing. Otherwise the last known value stays in the field and is not written to the bundle.
     * A null trackInfoItem is simply not stored, which onCreate reads as no fetch pending.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the service only if neither bound nor already binding, so repeated starts do not open
     * a second connection. The three receivers are registered only when their fields are null,
     * matching the unregister-and-null in onStop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerTypePreference = PodcastPreferences.getPlayerType(this);

        if ((serviceBound == false) && !bindingService)
        {
            bindingService = true;
            // The binding intent carries the START action and player type 3, the same extras the
            // play requests use.
            Intent serviceIntent = new Intent("com.BelbeLor.PandaRadioApp.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // AudioServiceReceiver gets state, now-playing text, position, track-change and error
            // broadcasts.
            IntentFilter filter = new IntentFilter("com.BelbeLor.PandaRadioApp.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.BelbeLor.PandaRadioApp.SetRingtoneService.RINGTONE_SET");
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
            // PlaylistManagerReceiver gets the manager's loaded, not-loaded, saved, expanded and
            // error broadcasts.
            IntentFilter filter = new IntentFilter("com.BelbeLor.PandaRadioApp.Radio240219.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.BelbeLor.PandaRadioApp.Radio240219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.BelbeLor.PandaRadioApp.Radio240219.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.BelbeLor.PandaRadioApp.Radio240219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.BelbeLor.PandaRadioApp.Radio240219.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If the service is already connected from an earlier start, the UI is refreshed at once;
        // otherwise onServiceConnected does it.
        updateNowPlayingUi();
    }

    /**
     * Undoes onStart. It stops blinking, saves an expandable playlist unless the manager is
     * already saving or expanding, cancels the cache sync task, unbinds, unregisters the receivers
     * and clears cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        blinkTimer.stop();

        if (playlistIsExpandable)
        {
            if (!Radio240219_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound == true)
        {
            // Unbinding also resets bindingService, so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingService = false;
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

        // Dropping the cached title view makes updateNowPlayingUi set the title from the service
        // again on the next start, because it only does so while trackTitle is null.
        trackTitle = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. If the menu has not been
     * created yet, startProgressWhenActionReady is set, and onCreateOptionsMenu starts the
     * progress later.
     */
    private void updateRefreshMenuItem()
    {
        // If the menu isn't ready yet, remember to start once it is
        boolean startLater = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        }

        startProgressWhenActionReady = startLater;
    }

    /**
     * Collapses the progress view and clears the deferred flag, so a menu created later does not
     * restart it.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColorToSet)
    {
        // -1 means no swatch color; the music controls background is then left as it was.
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColorToSet);
    }

    /**
     * -1 takes the primary color of the toolbar theme; any other value is used as given. textColor
     * is derived from it as the theme's secondary color. The play, pause and stop icons use
     * SRC_IN, which replaces their color and keeps their shape. If the theme attribute resolves to
     * 0 and -1 is passed, the previous foreground color is kept.
     */
    private void applyToolbarColors(int foregroundColorToSet)
    {
        if (foregroundColorToSet == -1)
        {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                Context themeContext = ThemeUtils.getThemeStyle(this, themeId);
                foregroundColor = ThemeUtils.getPrimaryColor(themeContext);
            }
        }
        else
        {
            foregroundColor = foregroundColorToSet;
        }

        textColor = foregroundColor;
        int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            Context themeContext = ThemeUtils.getThemeStyle(this, themeId);
            textColor = ThemeUtils.getSecondaryColor(themeContext, foregroundColor);
        }

        ImageView icon = findViewById(R.id.play);
        if (icon != null)
        {
            icon.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        icon = findViewById(R.id.pause);
        if (icon != null)
        {
            icon.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(foregroundColor);
        }

        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(foregroundColor);
        }

        icon = findViewById(R.id.stop);
        if (icon != null)
        {
            icon.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                // Play hands the activity's playlist to the service and plays the playlist's
                // current index, or index 0 without a playlist.
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.BelbeLor.PandaRadioApp.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // When the service is playing this playlist, it moves to the previous track
                // itself. Otherwise only the local playlist's current index moves back and the
                // list redraws.
                case R.id.prev:
                    if (isCurrentPlaylist())
                    {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isCurrentPlaylist())
                    {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else if (playlist != null)
                    {
                        // The playlist is advanced with the MANUAL reason without involving the
                        // service.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_repeat:
                {
                    // Repeat mode cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each
                    // new mode. Without a playlist the current mode counts as OFF, so a tap
                    // selects ONE_TRACK.
                    switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                    {
                        case OFF:
                        {
                            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        }
                        break;

                        case ONE_TRACK:
                        {
                            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        }
                        break;

                        case ALL_TRACKS:
                        {
                            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        }
                        break;
                    }
                }
                break;

                case R.id.indicator_shuffle:
                {
                    // SEQUENTIAL switches to SHUFFLE; any other mode switches to SEQUENTIAL.
                    Playlist.ShuffleMode currentShuffleMode = getDefaultPlaylistMode();
                    Playlist.ShuffleMode setShuffleMode;
                    String message = null;
                    if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        message = getString(R.string.audio_shuffle_is_on);
                    }
                    else
                    {
                        setShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        message = getString(R.string.audio_shuffle_is_off);
                    }

                    setShuffleMode(setShuffleMode, message);
                }
                break;
            }
        }
    }

    /**
     * The activity's playlist and the service's playlist are both updated, since they can be
     * separate instances. The mode is stored by name under PLAYLIST_MODE in the shared preferences
     * file of getAudioPreferences().
     */
    private void setShuffleMode(Playlist.ShuffleMode setShuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = setShuffleMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = setShuffleMode;
        }

        SharedPreferences sp = getAudioPreferences();
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", setShuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service through setRepeatMode and to the activity's playlist, then
     * stores its name under REPEAT_MODE in the audio preferences. The toast appears only for a
     * non-empty message, so the options-menu path passes null and stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode setRepeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(setRepeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = setRepeatMode;
        }

        SharedPreferences sp = getAudioPreferences();
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", setRepeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * One Toast is created and reused, so quick successive messages replace its text instead of
     * queueing separate toasts.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * "Playing" counts only when the service is on this playlist, so another playlist's playback
     * still shows the play button here. Exactly one of play and pause is visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playing)
        {
            playing = isCurrentPlaylist();
        }

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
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
            if (playing)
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
     * Precedence: the activity's playlist, then the service's shuffle mode, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode()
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
     * Sets the playlist's current index, then takes the item from the adapter, so nothing plays
     * before refreshList has created the adapter. Without the service nothing is sent. If the
     * service reference exists but is unbound, the play intent is also used to bind again.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.BelbeLor.PandaRadioApp.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view lets updateNowPlayingUi replace the title with
                // the service's text for the new track.
                trackTitle = null;
                if (serviceBound == false)
                {
                    bindingService = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is not older than maxAge. The outcome
     * arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.BelbeLor.PandaRadioApp.Radio240219.PlaylistManager.action.LOAD", null,
        		this, Radio240219_PlaylistManager.class);
        intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds an unexpanded playlist template from the activity's settings and places it in the
     * manager's static slot before the EXPAND intent is sent, so the manager can find it. The
     * intent carries the four resource array ids and asks for the result to be saved afterwards.
     * Refresh progress starts immediately.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.BelbeLor.PandaRadioApp.Radio240219.PlaylistManager.action.EXPAND", null,
        		getApplicationContext(),
        		Radio240219_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
         new Playlist.PlaylistExpander(this);
        expander.folder = PLAYLIST_FOLDER;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getDefaultPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // The static last-playlist slot is how playlists move between this activity and the
        // manager: set before a request is sent, and read back by PlaylistManagerReceiver after a
        // broadcast.
        Radio240219_PlaylistManager.setLastPlaylist(expander.build());

        intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILES_RES_ID", R.array.Radio240219_track_files);
        intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio240219_track_titles);
        intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio240219_track_descriptions);
        intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio240219_track_types);

        intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenuItem();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.BelbeLor.PandaRadioApp.Radio240219.PlaylistManager.action.SAVE", null,
        		this,
        		Radio240219_PlaylistManager.class);
        intent.putExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The slot is filled before the SAVE request starts, so the manager saves the activity's
        // current playlist.
        Radio240219_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored
        if (position < 0)
        {
            return;
        }

        // Negative positions are filtered out above; any other position is passed to playTrack,
        // which does nothing if the adapter returns no item.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id matches a case in onContextItemSelected, and its item id is the row
     * position that handler reads back. The track info entry appears only for an existing item.
     * The ringtone entry also needs phone service.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled == true)
                {
                    if (hasPhoneService())
                    {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled == true)
                {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled == true)
                {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled == true)
                {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" with only the non-empty parts, then adds the URI for
     * shareable items. Title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)".
     * Without a title the URI alone is used; a null item gives an empty string. The result is
     * always wrapped in the listening_to format.
     */
    private String getNowPlayingText(AudioItem o)
    {
        final String empty = "";

        String text = empty;
        if (o != null)
        {
            String title = o.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = o.album;
                String artist = o.artist;
                String year = o.year;

                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;

                if (album != null)
                {
                    if (album.length() > 0)
                    {
                        hasAlbum = true;
                    }
                }
                if (artist != null)
                {
                    if (artist.length() > 0)
                    {
                        hasArtist = true;
                    }
                }
                if (year != null)
                {
                    if (year.length() > 0)
                    {
                        hasYear = true;
                    }
                }

                if ((hasAlbum || hasArtist) || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", "+artist;
                        }
                        if (hasYear)
                        {
                            title += ", "+year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            title += ", "+year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                if (o.isShareable())
                {
                    // The title is non-empty on this branch, so a space always separates it from
                    // the URI.
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += o.uri;
                }

                text = title;
            }
            else
            {
                String uri = o.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    text = o.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    private void setTrackTitle(String text)
    {
        // The text is kept even when the view is missing, so onSaveInstanceState can still save it
        // and onCreate can restore it.
        statusText = text;
        if (trackTitle == null)
        {
            trackTitle = findViewById(R.id.track_title);
        }
        if (trackTitle != null)
        {
            trackTitle.setText(text);
        }
    }

    private void setTimeText(String time)
    {
        // The label is looked up only once and then cached, until onStop or a later view lookup
        // changes it.
        if (timeText == null)
        {
            timeText = findViewById(R.id.time_current);
        }
        if (timeText != null)
        {
            timeText.setText(time);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the new playlist. It scrolls
     * back to the saved listIndex, then handles pending autoplay.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio240219);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A pending autoplay needs both a playlist and a service. It plays only when the service
        // is stopped, or paused on a different playlist. autoPlayTrack is consumed even when it
        // does not play.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (sameAs == false)))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }

                boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (sameAs == false)))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service. If the service already has a
     * playlist, it is compared with the activity's playlist field and with newPlaylist; when it
     * matches neither, the method returns without touching the service. The service's playback
     * state is then copied onto newPlaylist before the service receives it, together with player
     * type 3.
     */
    private void setPlaylistFromBroadcast(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();

                if (servicePlaylist.isSamePlaylist(playlist) == false)
                {
                    if (servicePlaylist.isSamePlaylist(newPlaylist) == false) {
                        return;
                    }

                    // Keep the item the service is playing current in the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is kept only if its item there is the one the
                    // service is playing. Otherwise the playing item is searched in the new
                    // playlist, first as an item and then by its URI; -1 means not found.
                    if (currentIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index that is not found or out of range leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);

            audioService.playerType = 3;
        }
    }

    private boolean isCurrentPlaylist()
    {
        // True only when a service exists, the activity has a playlist, and
        // Playlist.isSamePlaylist says the two match. Broadcast handling and button state depend
        // on it.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean cachedFileExists(String path)
    {
        // False for a null or empty path and without the cache service. Otherwise it checks
        // whether the file exists at the path the cache service resolves.
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
            && new File(audioCacheService.getFilePath(path)).exists();
    }

    private void stopBlinking()
    {
        // Blinking can stop on the invisible phase, so the label is made visible again. Nothing
        // happens before the label has been looked up.
        if ((blinkTimer != null) && (timeText != null))
        {
            blinkTimer.stop();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Resets both the seek bar and the label to zero, looking up the seek bar first if needed.
     */
    private void resetProgress()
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
    }

    /**
     * Acts only when the service is playing or holding this playlist. It sets the title once per
     * cached title view, shows the formatted position or 0:00, and starts the one-second position
     * polling while playing. The play/pause buttons are then updated.
     */
    private void updateNowPlayingUi()
    {
        if ((audioService != null) && isCurrentPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitle == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && (timeText != null))
                {
                    timeText.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Code 50 is the request code requestWriteSettingsPermission uses to open the system settings
     * screen. If the permission is now granted and a request is still pending, it moves on to the
     * storage permission step. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data)
    {
        // Returning from the system "modify system settings" screen
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionRequest != -1) && (pendingPermissionCode != -1))
                {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionCode);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves the request, then explains why the permission is needed. OK opens the system screen
     * for modifying system settings with request code 50, and the answer returns to
     * onActivityResult. Any other button or a cancel drops the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionCode = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingPermissionRequest = -1;
                            pendingPermissionCode = -1;
                        }
                        break;

                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.SampleStudio.PandaRadioApp"));
                            startActivityForResult(intent, 50);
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
                    pendingPermissionRequest = -1;
                    pendingPermissionCode = -1;
                }
            });
    }

    /**
     * Before API 23 (M) there is no runtime write-settings permission, so true is returned.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; otherwise any phone type
        // other than NONE does.
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Shared preferences file holding the PLAYLIST_MODE and REPEAT_MODE values written by
     * setShuffleMode and setRepeatMode.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.SampleStudio.PandaRadioApp.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Registered in onStart for the ringtone-set and error results from SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver
     extends BroadcastReceiver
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

    public class AudioCacheServiceReceiver
     extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Broadcasts about any other playlist are ignored, so a service playing something else does
     * not change this screen.
     */
    public class AudioServiceReceiver
     extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isCurrentPlaylist() == false)
            {
                return;
            }

            if ("com.BelbeLor.PandaRadioApp.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.STATE");
                intent.getIntExtra("com.BelbeLor.PandaRadioApp.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state name, so the service must
                // send one of the PlaybackState constant names.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);

                switch (playbackState)
                {
                    // Preparing: shows the new title, switches to the pause button, stops any
                    // blinking and zeroes the progress before the position starts.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                    }
                    break;

                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop the title is cleared, except when it already shows the no-track
                        // placeholder.
                        if (statusText != null)
                        {
                            if (statusText.equals(getString(R.string.no_track)) == false)
                            {
                                setTrackTitle("");
                            }
                        }
                    }
                    break;

                    case Playing:
                    {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;

                    // Paused shows the play button and makes the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the rows' playing indicators follow the
                // service.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                {
                    a.notifyDataSetChanged();
                }
            }
            else if ("com.BelbeLor.PandaRadioApp.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // SEEK_POSITION defaults to 0 when the extra is missing.
                    int d = intent.getIntExtra("com.BelbeLor.PandaRadioApp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(d);
                    setTimeText(TimeFormatter.format(d));
                }
                else
                {
                    int d = intent.getIntExtra("com.BelbeLor.PandaRadioApp.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(d));
                }
            }
            else if ("com.BelbeLor.PandaRadioApp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder. When the service is stopped, any
                // other incoming text blanks the title instead, unless the title already shows the
                // placeholder.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
                    {
                        if (statusText != null)
                        {
                            if (statusText.equals(getString(R.string.no_track)) == false)
                            {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.BelbeLor.PandaRadioApp.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.BelbeLor.PandaRadioApp.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.ERROR_MESSAGE");
                // An error message replaces the title; a broadcast without a message leaves the
                // title as it was.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver
     extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.BelbeLor.PandaRadioApp.Radio240219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: the service receives the new playlist
                // when it has none or is on the playlist being replaced.
                boolean updateService = (audioService != null)
                    && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getDefaultPlaylistMode();

                final Playlist loaded = Radio240219_PlaylistManager.getLastPlaylist();
                if (loaded != null)
                {
                    // Loaded playlists keep the repeat mode shown until now and take the default
                    // shuffle mode, whatever was saved.
                    playlist = loaded;
                    // Loaded playlists keep the repeat mode shown until now and take the default
                    // shuffle mode, whatever was saved.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    setPlaylistFromBroadcast(playlist);
                    refreshList();
                    // The playlist is saved again straight after loading, through the manager's
                    // static slot.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // If the service is paused on the newly loaded playlist, the time label starts
                    // blinking right away.
                    if ((audioService != null) && isCurrentPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.BelbeLor.PandaRadioApp.Radio240219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is rebuilt from resources, and the
                // result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.BelbeLor.PandaRadioApp.Radio240219.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = (audioService != null)
                    && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getDefaultPlaylistMode();

                final Playlist expanded = Radio240219_PlaylistManager.getLastPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    setPlaylistFromBroadcast(playlist);
                    refreshList();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress stops even when no expanded playlist was found in the slot.
                stopRefreshAnimation();
            }
            else if ("com.BelbeLor.PandaRadioApp.Radio240219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.BelbeLor.PandaRadioApp.Radio240219.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.BelbeLor.PandaRadioApp.PlaylistManager.extra.STATUS");
                if (error != null)
                {
                    // The STATUS extra is parsed by enum name. Only an expansion error stops the
                    // refresh progress; load and save errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);

                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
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
     * Background pass over the playlist that makes the cache service's records agree with the
     * files on disk and, when the service exists, with the player's state. The activity field must
     * be set before execute, since every step reads it. It returns whether any record changed, and
     * onPostExecute redraws the list only then.
     */
    final class CacheSyncTask
     extends AsyncTask<Object, Object, Object>
    {
        Radio240219 activity;

        @Override
        protected final Object doInBackground(Object[] pParams)
        {
            boolean changed = false;

            // Reads the activity's fields from the background thread. The playlist and both
            // services are read again in the loop, so they must stay non-null for the whole run.
            Playlist currentPlaylist = activity.playlist;

            if ((currentPlaylist != null) && (activity.audioCacheService != null))
            {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // The service's current item counts only when the service is on this playlist;
                    // otherwise a placeholder item is used for the comparisons.
                    boolean sameAs = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = sameAs ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each item, so cancelling from onStop ends it
                    // early.
                    for (int i = 0; (i < count) && !isCancelled(); ++i)
                    {
                        AudioItem it = activity.playlist.getItem(i);
                        if (it != null)
                        {
                            String uri = it.uri;
                            boolean isCurrent = it.isSameAs(current);

                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // An item marked downloaded whose file is gone, or whose cache is
                                // disabled, is marked not downloaded.
                                if (cacheItem.downloaded)
                                {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download enabled, QUEUED items are handed to the
                                // download queue again when they are downloadable and not live.
                                if (autoDownloadEnabled && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (it.isDownloadable() && (it.type.isLiveStream() == false))
                                    {
                                        activity.audioCacheService.queueDownload(it.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                    && (!sameAs || !isCurrent))
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The item the service is playing gets STREAMING or PLAYING to match
                            // the player, or PAUSED when paused. When the service is neither
                            // playing nor paused, the record is left alone.
                            if (sameAs && isCurrent)
                            {
                                CacheItem.CacheState status;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        status = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run: the downloaded flag is dropped
                    // when its file is gone, and a DOWNLOADED state becomes downloaded or NONE
                    // depending on the file.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i)
                    {
                        AudioItem it = activity.playlist.getItem(i);
                        if (it != null)
                        {
                            String uri = it.uri;

                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final void onPostExecute(Object pResult)
        {
            // Runs on the main thread. The list is redrawn only when the pass changed something
            // and was not cancelled.
            boolean changed = ((Boolean) pResult).booleanValue();

            if ((isCancelled() == false) && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
