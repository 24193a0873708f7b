/*
 * Activity that lists the stations of Radio247331, drives AudioService from its controls and shows
 * track info per station. Radio247331_PlaylistManager loads the list through LOAD, EXPAND and SAVE
 * intents; its answers arrive as local broadcasts, which receiver handles along with AudioService
 * state broadcasts. Once connected, the bound service is read by showPlayback and the clock, and
 * every control goes through send. Track info uses two dialogs: dialog 3 shows progress and starts
 * a lookup in onPrepareDialog, and the helper classes fill the info fields and switch to dialog 2.
 */
package com.BelbeLor.PandaRadioApp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The station screen of Radio247331: its stations come from its playlist manager, play through
 * the shared AudioService, and show their track info through its track-info handlers
 * (Radio247331_StatsListener, _TagsListener, _BasicTrackInfo and _TrackInfoFailure).
 */
public class Radio247331 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Prefix for the playlist manager's actions and broadcasts, e.g. MANAGER + "action.LOAD" or
     * MANAGER + "broadcast.PLAYLIST_LOADED".
     */
    private static final String MANAGER = "com.example.streamapp.Radio247331.PlaylistManager.";
    /**
     * Prefix for the manager's intent extra keys, e.g. MANAGER_EXTRA + "FILENAME".
     */
    private static final String MANAGER_EXTRA = "com.example.streamapp.PlaylistManager.extra.";
    /**
     * File the manager loads the list from and saves it to.
     */
    private static final String FILENAME = "Radio247331_playlist.json";
    /**
     * Prefix for AudioService broadcasts and extras, e.g. APP + "broadcast.ERROR" and APP +
     * "extra.TRACK_INDEX".
     */
    private static final String APP = "com.BelbeLor.PandaRadioApp.";
    /**
     * Context-menu group ids; the item id of each entry carries the row position instead.
     */
    private static final int MENU_TRACK_INFO = 1;
    private static final int MENU_SHARE = 2;

    /** The url of a stream whose server sent no stats: its track info is not fetched again. */
    String lastBadHtml;
    /**
     * Text for dialog 2, written by showTrackInfo and the helper classes and copied into its views
     * by refreshTrackViews.
     */
    String infoTitle, infoArtist, infoAlbum, infoYear, infoShoutcast, infoDescription;
    /**
     * True from the time dialog 2 is opened until its OK button is pressed.
     */
    boolean showingTrackInfo;

    /**
     * Created while the activity is constructed, so runnables posted here run on the main thread.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Root view of dialog 2, set when onCreateDialog inflates it. It is null until then, which the
     * static view helpers check.
     */
    private View trackInfoView;
    /**
     * Item chosen for track info. It is set just before showDialog(3), and onPrepareDialog takes
     * it and clears it, so each choice starts one lookup.
     */
    private AudioItem gettingTrackInfo;
    private LocalBroadcastManager broadcastManager;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is reached through ServiceBinder's serviceRef; showPlayback then runs at
            // once so the controls match the service's state.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            showPlayback();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Every user of audioService checks for null, directly or through
            // isPlayingThisPlaylist.
            audioService = null;
        }
    };

    /** Blinks the elapsed time while paused. */
    private final BlinkTimer blink = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the elapsed time between visible and invisible.
            View time = findViewById(R.id.time_current);
            time.setVisibility(time.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }
    });

    /** Shows the elapsed time, once a second while playing. */
    private final Runnable clock = new Runnable() {
        @Override
        public void run() {
            // Pending copies are removed first, so at most one tick stays queued even when
            // showPlayback calls run while a tick is waiting.
            handler.removeCallbacks(this);
            // -1 stands for "not playing this list"; Math.max clamps it, so -1 is shown as
            // format(0).
            int position = isPlayingThisPlaylist() ? audioService.getPosition() : -1;
            ((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.format(Math.max(position, 0)));
            // The tick reschedules itself only while this list is playing, so it stops on its own
            // after a pause or stop.
            if (isPlayingThisPlaylist() && audioService.isPlaying()) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * A loaded or expanded list replaces the adapter's list, a list that is not loaded is rebuilt,
     * and ERROR puts its message in the title view. The remaining registered actions,
     * STATE_CHANGED and NOW_PLAYING_TEXT_CHANGED, fall through to showPlayback.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                playlist = Radio247331_PlaylistManager.getCurrentPlaylist();
                ((PlaylistAdapter) ((RecyclerView) findViewById(R.id.recycler)).getAdapter()).setPlaylist(playlist);
            } else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved list was found, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ((APP + "broadcast.ERROR").equals(action)) {
                ((TextView) findViewById(R.id.track_title)).setText(intent.getStringExtra(APP + "extra.ERROR_MESSAGE"));
            } else {
                showPlayback();
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return new ParentChecker().isReachable(this, "material");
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
        return getString(R.string.Radio247331_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int setColor, int tunedColor) {
        // A setColor of -1 leaves the controls' background unchanged.
        if (setColor != -1) {
            findViewById(R.id.music_controls).setBackgroundColor(setColor);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio247331_activity_title);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The stub is replaced by R.layout.radio_controls. With NO_ID, the inflated root keeps the
        // id from its own layout.
        ViewStub controls = findViewById(R.id.music_controls);
        controls.setLayoutResource(R.layout.radio_controls);
        controls.setInflatedId(View.NO_ID);
        controls.inflate();
        // Play, pause and stop all route to onClick.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.stop}) {
            findViewById(id).setOnClickListener(this);
        }
        // This screen plays its list in order: it offers no shuffle or repeat.
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_radio247331));
        // lastBadHtml survives re-creation through the LastBadHtml key written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            lastBadHtml = savedInstanceState.getString("LastBadHtml");
        }
        // If a load is already running, its broadcast will deliver the list, so no second LOAD is
        // sent.
        if (!Radio247331_PlaylistManager.isLoading(this)) {
            loadPlaylist();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        // Manager broadcasts and service broadcasts use different prefixes, so the two sets are
        // added separately.
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(MANAGER + "broadcast." + broadcast);
        }
        for (String broadcast : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(APP + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, filter);
        // Registration and binding here are both undone in onStop, so they stay paired across
        // start and stop.
        bindService(new Intent(this, AudioService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        broadcastManager.unregisterReceiver(receiver);
        unbindService(connection);
        // Nulled here as well, because unbinding alone does not call onServiceDisconnected.
        audioService = null;
        blink.stop();
        // The list is saved only when the manager is not already saving or expanding. It is made
        // current first, so SAVE writes this list.
        if (playlist != null && !Radio247331_PlaylistManager.isSavingOrExpanding(this)) {
            Radio247331_PlaylistManager.setCurrentPlaylist(playlist);
            startService(new Intent(MANAGER + "action.SAVE", null, this, Radio247331_PlaylistManager.class)
                    .putExtra(MANAGER_EXTRA + "FILENAME", FILENAME));
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On later starts the list is loaded again from the saved file; the first load happens in
        // onCreate.
        loadPlaylist();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Read back in onCreate when the activity is re-created.
        state.putString("LastBadHtml", lastBadHtml);
    }

    private void loadPlaylist() {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and receiver handles
        // both.
        startService(new Intent(MANAGER + "action.LOAD", null, this, Radio247331_PlaylistManager.class)
                .putExtra(MANAGER_EXTRA + "FILENAME", FILENAME));
    }

    /** Rebuilds the list from the screen's arrays, and saves it. */
    private void expandPlaylist() {
        // The built list is made current before EXPAND is sent. The four resource arrays and the
        // file name go along as extras, with SAVE_AFTER_EXPANDING set.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = getClass().getName();
        expander.name = getString(R.string.Radio247331_activity_title);
        Radio247331_PlaylistManager.setCurrentPlaylist(expander.build());
        startService(new Intent(MANAGER + "action.EXPAND", null, this, Radio247331_PlaylistManager.class)
                .putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Radio247331_track_files)
                .putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Radio247331_track_titles)
                .putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio247331_track_descriptions)
                .putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio247331_track_types)
                .putExtra(MANAGER_EXTRA + "FILENAME", FILENAME)
                .putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private boolean isPlayingThisPlaylist() {
        // False while unbound or before the list arrives; otherwise the playlist decides whether
        // it matches the one the service holds.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** Shows what the service plays: the title ("No track" once it stops), the time, and play or pause. */
    private void showPlayback() {
        // Exactly one of play and pause is visible at a time.
        boolean playing = isPlayingThisPlaylist() && audioService.isPlaying();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        // A null title (unbound, or another list playing) gives an empty view, "" gives
        // R.string.no_track, and any other text is shown as is.
        String title = isPlayingThisPlaylist() ? audioService.getNowPlayingText() : null;
        ((TextView) findViewById(R.id.track_title)).setText(
                title == null ? "" : title.isEmpty() ? getString(R.string.no_track) : title);
        // Only the Paused state blinks the time. Any other state stops the blink and forces the
        // time visible, because a blink may have left it hidden.
        if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            blink.start();
        } else {
            blink.stop();
            findViewById(R.id.time_current).setVisibility(View.VISIBLE);
        }
        // The clock runs now, so the time updates at once and its one-second loop restarts when
        // playing.
        clock.run();
    }

    private void send(String action, int index) {
        // Nothing happens until the list has loaded. Both callers check that audioService is bound
        // before calling send.
        if (playlist != null) {
            if (!isPlayingThisPlaylist()) {
                // A service playing another list, or none, is given this one first, so the track
                // index refers to it.
                audioService.setPlaylist(playlist);
            }
            startService(new Intent(action, null, this, AudioService.class)
                    .putExtra(APP + "extra.TRACK_INDEX", index));
        }
    }

    @Override
    public void onItemClick(int position) {
        // Tapping a row plays that row's index.
        if (audioService != null) {
            send(audioService.getPlayAction(), position);
        }
    }

    @Override
    public void onClick(View view) {
        if (audioService == null) {
            return;
        }
        int id = view.getId();
        // Any id other than play, pause, stop and next falls through to the previous-track action.
        String action = id == R.id.play ? audioService.getPlayAction()
                : id == R.id.pause ? audioService.getPauseAction()
                : id == R.id.stop ? audioService.getStopAction()
                : id == R.id.next ? audioService.getNextAction() : audioService.getPrevAction();
        // Every control sends the current index. The fallback is 0 with no list loaded, but send
        // then does nothing.
        send(action, playlist != null ? playlist.getCurrentIndex() : 0);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Entries are offered only for a valid position; onContextItemSelected reads it back from
        // the item id.
        if (playlist != null && playlist.isValidIndex(position)) {
            menu.setHeaderTitle(playlist.getItem(position).title);
            menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // When no item is found, the event goes to the superclass.
        AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
        if (item == null) {
            return super.onContextItemSelected(menuItem);
        }
        if (menuItem.getGroupId() == MENU_SHARE) {
            share(item);
        } else {
            // The item waits in gettingTrackInfo until onPrepareDialog for dialog 3 starts its
            // lookup.
            gettingTrackInfo = item;
            showDialog(3);
        }
        return true;
    }

    private void share(AudioItem item) {
        // The uri is appended only to shareable items, e.g. the listening_to text + " " + uri.
        String text = getString(R.string.listening_to, item.title) + (item.isShareable() ? " " + item.uri : "");
        startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.radio_list_options_menu, menu);
        // It plays its list in order, as its controls do: Refresh and Share are all it offers.
        for (int id : new int[] {R.id.goto_current_track, R.id.shuffle_mode_on, R.id.shuffle_mode_off,
                R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all}) {
            menu.removeItem(id);
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Refresh rebuilds the list from resources instead of reloading the file.
        if (menuItem.getItemId() == R.id.refresh) {
            expandPlaylist();
            return true;
        }
        if (menuItem.getItemId() == R.id.share) {
            // Shares the service's current item when this list is playing, otherwise the list's
            // own current item. Nothing happens when neither exists.
            AudioItem item = isPlayingThisPlaylist() ? audioService.getCurrentItem() : null;
            if (item == null && playlist != null) {
                item = playlist.getCurrentItem();
            }
            if (item != null) {
                share(item);
            }
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /** The stats of a stream: its track info, or the failure toast when there are none. */
    void showTrackInfo(AudioItem item, StreamStats stats) {
        // Compared with ==, so this branch is taken only when stats is the very object empty()
        // returns.
        if (stats == StreamStats.empty()) {
            // The failure runnable is posted, so its removeDialog(3) and toast happen on a later
            // pass of the main loop.
            handler.post(new Radio247331_TrackInfoFailure(this));
            return;
        }
        removeDialog(3);
        // All six fields are cleared first, so artist, album and year stay empty for a stream.
        clearTrackInfo(this);
        // A blank line separates the item title from the song title, e.g. "Station\n\nSong".
        infoTitle = item.title + "\n\n" + stats.getSongTitle();
        // Builds five lines: online or offline (a non-zero status counts as online), current and
        // unique listeners, peak, max, and bitrate.
        infoShoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + "\n" + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
                + "\n" + getString(R.string.metadata_peak_listeners, stats.peakListeners)
                + "\n" + getString(R.string.metadata_max_listeners, stats.maxListeners)
                + "\n" + getString(R.string.metadata_bitrate, stats.bitrate);
        infoDescription = item.description;
        // This only has an effect once dialog 2's view exists; onPrepareDialog refreshes the views
        // again in any case.
        refreshTrackViews(this);
        showingTrackInfo = true;
        showDialog(2);
    }

    static void clearTrackInfo(Radio247331 radio) {
        // Static and taking the activity as an argument, so the helper classes can call it. All
        // six fields become empty strings, never null.
        radio.infoTitle = radio.infoArtist = radio.infoAlbum = radio.infoYear = "";
        radio.infoShoutcast = radio.infoDescription = "";
    }

    /** Writes the track info into the dialog's views. */
    static void refreshTrackViews(Radio247331 radio) {
        // Before dialog 2 has been created there are no views, and the call does nothing.
        if (radio.trackInfoView != null) {
            ((TextView) radio.trackInfoView.findViewById(R.id.title_text)).setText(radio.infoTitle);
            ((TextView) radio.trackInfoView.findViewById(R.id.artist_text)).setText(radio.infoArtist);
            ((TextView) radio.trackInfoView.findViewById(R.id.album_text)).setText(radio.infoAlbum);
            ((TextView) radio.trackInfoView.findViewById(R.id.year_text)).setText(radio.infoYear);
            ((TextView) radio.trackInfoView.findViewById(R.id.shoutcast_text)).setText(radio.infoShoutcast);
            ((TextView) radio.trackInfoView.findViewById(R.id.description_text)).setText(radio.infoDescription);
        }
    }

    /** Shows each section of the dialog that has a text, and hides the others. */
    static void updateInfoDisplay(Radio247331 radio) {
        if (radio.trackInfoView != null) {
            // Each row lists the heading, line and text ids. The text id comes last because
            // section[2] is the one measured. The title has no row, so it always stays shown.
            int[][] sections = {
                    {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
                    {R.id.album_heading, R.id.album_line, R.id.album_text},
                    {R.id.year_heading, R.id.year_line, R.id.year_text},
                    {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                    {R.id.description_heading, R.id.description_line, R.id.description_text}};
            for (int[] section : sections) {
                TextView text = radio.trackInfoView.findViewById(section[2]);
                for (int id : section) {
                    // Visibility follows the text already in the view, so refreshTrackViews has to
                    // run first, as onPrepareDialog does. For example, an empty album text hides
                    // the album heading, line and text.
                    radio.trackInfoView.findViewById(id).setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 builds the info dialog and keeps its view in trackInfoView. Every other id, which
        // is 3 in this class, gets an indeterminate progress dialog.
        if (id == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The OK button clears showingTrackInfo.
                    showingTrackInfo = false;
                }
            };
            return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, close).create();
        }
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        return progress;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every show of a managed dialog, so dialog 2 gets fresh text and section
        // visibility each time.
        if (id == 2) {
            refreshTrackViews(this);
            updateInfoDisplay(this);
        } else if (gettingTrackInfo != null) {
            AudioItem item = gettingTrackInfo;
            gettingTrackInfo = null;
            // A non-live item gets a tag lookup. A live stream whose uri equals lastBadHtml skips
            // the fetch and gets the basic info, and any other live stream fetches stream stats.
            if (!item.type.isLiveStream()) {
                new HttpTrackInfoTask(new Radio247331_TagsListener(this, item)).execute(item.uri);
            } else if (item.uri.equals(lastBadHtml)) {
                // Posted, so it runs only after this prepare call has returned.
                handler.post(new Radio247331_BasicTrackInfo(this, item));
            } else {
                new MetadataFetchTask(new Radio247331_StatsListener(this, item)).execute(item.uri);
            }
        }
    }
}
