/*
 * Holds the single MediaPlayer, the current playlist and a playback state. Start commands, player
 * callbacks and playlist hand-offs from worker threads all change them on the main thread; the
 * player is created there, so its callbacks arrive there too. Every state change goes through
 * setState, which mirrors it into the playlist and broadcasts it with the player type. A track is
 * loaded by prepare and started in onPrepared, and at its end onCompletion asks the playlist to
 * advance; stop and fail release the player and clear the current item.
 */
package com.BelbeLor.PandaRadioApp;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * The one playback service of the app. The screens bind to it (with the START action), hand it
 * their playlist, and start it with the PLAY, PAUSE, STOP, NEXT and PREV actions; it plays the
 * playlist's items with a MediaPlayer (streams included) and tells the screens what it does
 * through local broadcasts. The playlist managers hand it the lists they load or expand.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String TAG = "AudioService";
    private static final String PREFIX = "com.BelbeLor.PandaRadioApp.";

    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** The service while it runs, for the playlist managers' hooks. Read on the main thread. */
    private static AudioService running;

    /** The player type the screens set, and send back with each state change. */
    public int playerType;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    /** The item loaded in the player; null when stopped. */
    private AudioItem currentItem;
    /**
     * Mirrored into the playlist's playbackState on every change, and whenever a playlist is set
     * or replaced.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /** Whether a playlist handed to a stopped service starts playing its current item. */
    private boolean autoPlay;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing; START_NOT_STICKY keeps the system from
        // recreating the service with a null intent after it is killed.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Missing extras keep the current player type and play the playlist's current index,
            // or index 0 with no playlist.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // Without a playlist, or when the playlist cannot move, nothing changes.
            moved(playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL));
        } else if (ACTION_PREV.equals(action)) {
            moved(playlist != null && playlist.previous());
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    /**
     * Called by a playlist manager once it has loaded a list: a list that is the same playlist
     * as the service's replaces it, with the playing item selected in it.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        offer(loaded);
    }

    /** Called by a playlist manager once it has expanded a list; as {@link #onPlaylistLoaded}. */
    public static void onPlaylistExpanded(Playlist expanded) {
        offer(expanded);
    }

    /** The managers call from their worker thread; the service's state is kept on the main one. */
    private static void offer(final Playlist list) {
        Runnable replace = new Runnable() {
            @Override
            public void run() {
                if (running != null) {
                    running.replaceWithSame(list);
                }
            }
        };
        // On the main thread the swap runs at once; otherwise it is posted. Running is read only
        // when the swap runs, so a service destroyed in between is skipped.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            replace.run();
        } else {
            new Handler(Looper.getMainLooper()).post(replace);
        }
    }

    private void replaceWithSame(Playlist list) {
        // Only a different object describing the same playlist replaces the current one; the same
        // object, null, or another playlist is ignored.
        if (list == null || playlist == null || list == playlist || !playlist.isSamePlaylist(list)) {
            return;
        }
        // The loaded item is looked up in the new list, or the old list's selection when nothing
        // is loaded; if the new list lacks it, the new list keeps its own index.
        int index = list.indexOf(currentItem != null ? currentItem : playlist.getCurrentItem());
        if (index != -1) {
            list.setCurrentIndex(index);
        }
        playlist = list;
        list.playbackState = state;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
            // Playback starts only when autoPlay is set and nothing is loaded; otherwise the new
            // list just takes the current state.
            if (autoPlay && state == PlaybackState.Stopped) {
                play(playlist.getCurrentIndex());
            }
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    /** The position in the current track in milliseconds, or -1 before it is prepared. */
    public int getPosition() {
        // In Stopped the player is null and in Preparing it is not ready, so the player is asked
        // only in the two states where it is prepared.
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    /** Stops the current track and drops it, so that it plays from its start next time. */
    public void resetPlayback() {
        stop();
    }

    /** Plays the item at index (the first one for an index outside the list); resumes it if paused. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: with five items, index 7 becomes 0, while index 3 is kept.
        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
        AudioItem item = playlist.getCurrentItem();
        // After stop, currentItem is null, so isSameAs fails and the track loads from its start;
        // the same item while playing or preparing is left alone.
        if (!item.isSameAs(currentItem)) {
            prepare(item);
        } else if (state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void moved(boolean moved) {
        if (!moved) {
            return;
        }
        // When stopped, moving only changes the selection and tells the screens; nothing is loaded
        // until PLAY.
        if (state == PlaybackState.Stopped) {
            broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        } else {
            prepare(playlist.getCurrentItem());
        }
    }

    private void prepare(AudioItem item) {
        // The old player is released before the new item is recorded and announced, so the screens
        // already show the new track while it prepares.
        releasePlayer();
        currentItem = item;
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastNowPlayingText();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // A failed data source ends in fail, and the state is never set to Preparing.
            player.setDataSource(item.uri);
        } catch (IOException e) {
            fail(e.toString());
            return;
        }
        setState(PlaybackState.Preparing);
        // prepareAsync returns at once; the player reports back through onPrepared or onError.
        player.prepareAsync();
    }

    private void pause() {
        // Pausing is ignored unless playing, so a pause during Preparing leaves the track to start
        // when ready.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void stop() {
        releasePlayer();
        // Clearing currentItem is what makes the next play load the track from its start.
        currentItem = null;
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track the playlist moves on by its repeat mode; playback stops at its end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A false advance, or no playlist, stops playback and clears the track.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + ", " + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance the list.
        return true;
    }

    /** Stops, then tells the screens which item could not be played. */
    private void fail(String reason) {
        // The item is taken before stop clears currentItem; the message names its title, or its
        // URI when the title is empty.
        AudioItem item = currentItem;
        Log.w(TAG, "Cannot play " + item.uri + ": " + reason);
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.error_cannot_play, item.title.isEmpty() ? item.uri : item.title));
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }
}
