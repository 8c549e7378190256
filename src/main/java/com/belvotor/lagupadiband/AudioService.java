/*
 * Plays one playlist track at a time through a single MediaPlayer. play() releases any old player,
 * points a new one at the track's asset, cached file or uri, and prepares it asynchronously;
 * onPrepared starts it and moves the service to the foreground. onCompletion asks the playlist for
 * the next index, and player errors go through fail(). A play request for a playlist the service
 * doesn't hold sends that playlist's load intent, and the loaded playlist comes back through the
 * static running instance, posted to the main thread. Every state change is copied into the
 * playlist's playerState and sent as a local STATE_CHANGED broadcast.
 */
package com.belvotor.lagupadiband;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player: a started and bound service that plays a playlist's tracks with MediaPlayer, one at
 * a time, moving on by the playlist's shuffle and repeat modes. It keeps a notification while it
 * plays, and tells the screen what happens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. setState broadcasts name(), so renaming
     * a constant changes the text that receivers get.
     */
    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    /**
     * onStartCommand matches these strings, and the get...Action methods hand them out, so intents
     * that drive the player must carry exactly these actions.
     */
    static final String ACTION_PLAY = "com.belvotor.lagupadiband.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.belvotor.lagupadiband.audio.action.PAUSE";
    static final String ACTION_STOP = "com.belvotor.lagupadiband.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.belvotor.lagupadiband.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.belvotor.lagupadiband.audio.action.NEXT";
    /**
     * Missing from a play intent, the index reads as -1; play() treats that as invalid and falls
     * back to the current or first track.
     */
    static final String EXTRA_TRACK_INDEX = "com.belvotor.lagupadiband.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.belvotor.lagupadiband.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.belvotor.lagupadiband.extra.PLAYLIST_LOAD_INTENT";
    /** The key under which the screen keeps its download cache; a downloaded track plays from its file. */
    static final String CACHE_KEY = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_player";

    /** The running instance, which takes the playlists that the playlist manager hands in. */
    private static AudioService running;

    /**
     * Goes up each time play() builds a new MediaPlayer, but not when a paused track is resumed.
     */
    public int playlistCounter;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and the next releasePlayer. The position, duration and seek
     * methods check it so they never touch a released or unprepared player.
     */
    private boolean prepared;
    private boolean streaming;
    private AudioItem currentItem;
    /** Play the waiting track when its playlist arrives; a playlist handed in directly turns it off. */
    private boolean autoResume;
    /**
     * The playlist id and track index asked for before that playlist was loaded; the id is cleared
     * when the load can't be sent or once the track is played.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears running only if it still points here, so the static hand-over never reaches a
        // destroyed service.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields no action, so nothing happens apart from the return value.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A play request without a playlist id, or for the held playlist, plays at once; any
            // other id must wait for that playlist to be loaded.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist is not here: ask for it to be loaded, and play once it arrives.
                PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // Without a load intent the request is dropped and nothing plays.
                if (load != null) {
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    autoResume = true;
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        // Clearing the id keeps a later arrival of that playlist from starting
                        // playback, since playlistArrived compares against it.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                play(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // Only a result other than -1 plays, and the track played is whatever the playlist
            // reports as current after next() has run.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL) != -1) {
                play(playlist.getCurrentIndex());
            }
        }
        // After killing the service, the system does not recreate it to redeliver a start.
        return START_NOT_STICKY;
    }

    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /** Called on the playlist manager's worker thread; the player is driven from the main thread. */
    private static void handOver(final Playlist arrived) {
        // Read once into a local, so an onDestroy that clears running can't null it between the
        // check and the post.
        final AudioService service = running;
        if (service != null && arrived != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived(arrived);
                }
            });
        }
    }

    private void playlistArrived(Playlist arrived) {
        // A playlist that fails any condition is ignored entirely: it does not even replace the
        // held playlist.
        if (autoResume && arrived.id.equals(pendingPlaylistId) && arrived.isValidIndex(pendingTrackIndex)) {
            // Cleared first, so a second arrival of the same playlist, such as the expanded one
            // after the loaded one, doesn't restart the track.
            pendingPlaylistId = null;
            setPlaylist(arrived);
            play(pendingTrackIndex);
        }
    }

    /**
     * Plays track index of the playlist; an invalid index plays the current track, or the first.
     * A paused track is resumed.
     */
    void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // For example, index -1 with current index 3 valid plays track 3; if the current index
            // is also invalid, track 0 plays.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Resuming needs a paused, prepared player on the same uri and title. A stopped or
        // different track always gets a new player.
        if (state == PlaybackState.Paused && prepared && AudioItem.isSame(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // Released before the new player is built, so only one MediaPlayer is ever held.
        releasePlayer();
        currentItem = item;
        playlistCounter++;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(item);
            // Preparing and TRACK_CHANGED are sent only after the data source is accepted; if
            // setDataSource throws, fail() reports Stopped instead.
            setState(PlaybackState.Preparing);
            broadcast(new Intent("com.belvotor.lagupadiband.broadcast.TRACK_CHANGED"));
            sendNowPlayingText();
            // Returns at once; onPrepared or onError follows later through the listeners set
            // above.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w("AudioService", "Unable to play " + item.uri, e);
            fail();
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            // Asset paths are relative to the playlist's folder: folder "music" with uri "a.mp3"
            // opens "music/a.mp3", and with no folder the uri is opened as it stands.
            String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
            // The descriptor is closed as soon as setDataSource returns.
            try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
            return;
        }
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_KEY);
        // A cached copy is used only when the map marks the uri downloaded and its file still
        // exists; otherwise playback falls back to the uri.
        if (cache != null && cache.isCached(item.uri) && new File(cache.getFilePath(item.uri)).exists()) {
            player.setDataSource(cache.getFilePath(item.uri));
            return;
        }
        streaming = item.isRemote();
        player.setDataSource(item.uri);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
        // The ongoing notification and the foreground state begin only once playback starts, not
        // while preparing.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setOngoing(true)
                .build();
        startForeground(R.id.audio_player_notification, notification);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With no playlist, or no next track by its modes, playback stops.
        int next = playlist != null ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        fail();
        return true;
    }

    /** The current track cannot be played: stop, and tell the screen why. */
    private void fail() {
        AudioItem item = currentItem;
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        sendError(getString(R.string.error_unable_to_play, item != null ? item.title : ""));
    }

    void pause() {
        // Only a playing track can be paused; while Preparing or Stopped the call does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    void stop() {
        // currentItem is kept, so the now-playing text still names the last track after a stop.
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Keeps the playlist's copy of the state in step with the service's.
            playlist.playerState = newState;
        }
        Intent intent = new Intent("com.belvotor.lagupadiband.broadcast.STATE_CHANGED");
        intent.putExtra("com.belvotor.lagupadiband.extra.STATE", newState.name());
        intent.putExtra("com.belvotor.lagupadiband.extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void sendNowPlayingText() {
        broadcast(new Intent("com.belvotor.lagupadiband.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.belvotor.lagupadiband.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void sendError(String message) {
        broadcast(new Intent("com.belvotor.lagupadiband.broadcast.ERROR").putExtra("com.belvotor.lagupadiband.extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes newPlaylist as the one to play. Another load of the playlist that holds the current
     * track gets its current index pointed at that track, which goes on playing.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // Example: a reload of the held playlist whose current index is 0 while track 2 is playing
        // gets its index set to 2. If no item matches, its index is left unchanged.
        if (newPlaylist != null && currentItem != null && newPlaylist.isSameAs(playlist)
                && !AudioItem.isSame(newPlaylist.getItem(newPlaylist.getCurrentIndex()), currentItem)) {
            for (int i = 0; i < newPlaylist.size(); i++) {
                if (AudioItem.isSame(newPlaylist.getItem(i), currentItem)) {
                    newPlaylist.setCurrentIndex(i);
                    break;
                }
            }
        }
        playlist = newPlaylist;
        if (newPlaylist != null) {
            // The incoming playlist takes on the service's present state, just as setState would
            // have set it.
            newPlaylist.playerState = state;
        }
    }

    public void setAutoResume(boolean resume) {
        autoResume = resume;
    }

    /** The position in milliseconds, or -1 while no track is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, or -1 while no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The track comes over the network rather than from a file here. */
    public boolean isStreaming() {
        return streaming && currentItem != null;
    }

    /**
     * The current track's title with its artist, album and year after it in brackets, those it
     * has: "Song (Ann, Live)". Empty without a track.
     */
    public String getNowPlayingText() {
        // Example: title "Song", artist "Ann", empty album and year "1999" give "Song (Ann,
        // 1999)"; empty parts are skipped along with their commas.
        if (currentItem == null) {
            return "";
        }
        StringBuilder details = new StringBuilder();
        for (String part : new String[]{currentItem.artist, currentItem.album, currentItem.year}) {
            if (part != null && part.length() > 0) {
                details.append(details.length() > 0 ? ", " : "").append(part);
            }
        }
        return details.length() > 0 ? currentItem.title + " (" + details + ")" : currentItem.title;
    }

    public void seekTo(int milliseconds) {
        if (prepared) {
            // The broadcast carries the requested position and goes out right after the seek is
            // asked for, not when the seek has finished.
            player.seekTo(milliseconds);
            broadcast(new Intent("com.belvotor.lagupadiband.broadcast.POSITION_CHANGED")
                    .putExtra("com.belvotor.lagupadiband.extra.SEEK_POSITION", milliseconds));
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist these getters report OFF and SEQUENTIAL, and the repeat setter does
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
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

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
