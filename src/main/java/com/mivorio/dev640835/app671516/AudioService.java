/*
 * Screens bind through ServiceBinder, call setPlaylist, then send ACTION_* intents that
 * onStartCommand dispatches. play, skip and rewind choose a playlist index, and prepare builds a
 * fresh MediaPlayer, picks an asset, a cached file or the URI as its source, and prepares it
 * asynchronously; onPrepared then starts it. Every state change goes through setPlaybackState,
 * which drives the player, audio focus, the subclass hooks and the STATE_CHANGED broadcast.
 * onCompletion advances the playlist, while onError and failed sources stop.
 */
package com.mivorio.dev640835.app671516;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer; a remote track that the running cache service has downloaded
 * plays from its file. The audio screens bind it and hand it their playlist, then start it with
 * its actions; it tells them what it does by broadcasts (STATE_CHANGED, POSITION_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, ERROR) and shows the playing track in a notification.
 * Subclasses answer other actions and hook into the playback events.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    public enum ServiceState {
        Unfocused, Focused
    }

    public static final String ACTION_PLAY = "com.mivorio.dev640835.app671516.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.mivorio.dev640835.app671516.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.mivorio.dev640835.app671516.audio.action.STOP";
    public static final String ACTION_SKIP = "com.mivorio.dev640835.app671516.audio.action.SKIP";
    public static final String ACTION_REWIND = "com.mivorio.dev640835.app671516.audio.action.REWIND";

    private static final String BROADCAST = "com.mivorio.dev640835.app671516.broadcast.";
    private static final String EXTRA = "com.mivorio.dev640835.app671516.extra.";
    private static final String CHANNEL_ID = "playback";

    /**
     * Where the next prepared track starts, in ms; 0 plays it from its start.
     */
    public int startPosition;

    PlaybackState playbackState = PlaybackState.Stopped;
    ServiceState serviceState = ServiceState.Unfocused;
    PlaybackControls playbackControls;
    AudioFocus audioFocus;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer mediaPlayer;
    /**
     * pause sets this after a transient focus loss so that regaining focus resumes playback; a
     * user pause and every focus gain clear it.
     */
    private boolean autoPlay;
    /**
     * Whether the current track plays from the file the cache service holds for it.
     */
    private boolean fromCache;
    private String notificationText;

    /**
     * What the current player allows: a live stream can't seek.
     */
    class PlaybackControls {
        /**
         * A single-constant enum naming the one action that supports checks.
         */
        enum SEEK_TO_ACTION {
            SEEK_TO
        }

        private final boolean seekable;

        PlaybackControls(boolean seekable) {
            this.seekable = seekable;
        }

        boolean supports(SEEK_TO_ACTION action) {
            // The action argument is ignored; the answer depends only on seekable.
            return seekable;
        }

        void seekTo(int msec) {
            // Callers check isPrepared first, so mediaPlayer is set here. The broadcast carries
            // the requested msec, not a position read back from the player.
            mediaPlayer.seekTo(msec);
            sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", msec));
        }
    }

    /**
     * Asks for audio focus and gives it back. Losing focus pauses playback; after a short loss,
     * playback goes on when focus comes back, unless autoPlay was cleared meanwhile.
     */
    class AudioFocus implements AudioManager.OnAudioFocusChangeListener {
        /**
         * AudioFocus is constructed in onCreate, after the service's context is attached, so
         * getSystemService works in this initializer.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean request(int streamType) {
            // Only AUDIOFOCUS_REQUEST_GRANTED counts; any other answer returns false and leaves
            // serviceState Unfocused.
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandon() {
            audioManager.abandonAudioFocus(this);
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                serviceState = ServiceState.Focused;
                if (autoPlay && playbackState == PlaybackState.Paused) {
                    setPlaybackState(PlaybackState.Playing);
                }
                // Cleared on every gain, so a later gain cannot resume a pause made after this
                // one.
                autoPlay = false;
            } else {
                serviceState = ServiceState.Unfocused;
                // Every kind of loss pauses; only a permanent AUDIOFOCUS_LOSS counts as byUser,
                // which leaves autoPlay false so playback stays paused when focus returns.
                pause(focusChange == AudioManager.AUDIOFOCUS_LOSS);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocus = new AudioFocus();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder carries this service, so bound screens call its public methods directly.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions not listed here are ignored; subclasses override to answer their own.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause(true);
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_SKIP.equals(action)) {
                skip();
            } else if (ACTION_REWIND.equals(action)) {
                rewind();
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released before focus is abandoned and the notification removed, so
        // nothing keeps playing once focus is returned.
        releasePlayer();
        audioFocus.abandon();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getNotificationId());
        super.onDestroy();
    }

    /**
     * Sent as PLAYER_TYPE with every STATE_CHANGED broadcast.
     */
    int getServiceType() {
        return 0;
    }

    int getNotificationId() {
        return 1;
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

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    /**
     * Next and previous map to skip and rewind unless a subclass overrides these getters.
     */
    public String getNextAction() {
        return getSkipAction();
    }

    public String getPreviousAction() {
        return getRewindAction();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Swapping the playlist leaves the current track playing; onCompletion advances only when
        // the new playlist's current item is that track.
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title, or "" without one.
     */
    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    /**
     * Whether a track is ready to play: playing or paused.
     */
    public boolean isPrepared() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * Whether the playing track comes from the network: a remote track not played from the cache.
     */
    public boolean isStreaming() {
        // isPlaying comes first, so currentItem is read only while a track is on.
        return isPlaying() && currentItem.isRemote() && !fromCache;
    }

    /**
     * In ms; -1 without a prepared track.
     */
    public int getCurrentPosition() {
        // The player is asked only while Playing or Paused; while Preparing or Stopped it has no
        // valid position.
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * In ms; -1 without a prepared track.
     */
    public int getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : -1;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public void seekTo(int msec) {
        // A seek is dropped while preparing or stopped, and for live streams.
        if (isPrepared() && playbackControls.supports(PlaybackControls.SEEK_TO_ACTION.SEEK_TO)) {
            playbackControls.seekTo(msec);
        }
    }

    /**
     * Plays the playlist's track at the intent's TRACK_INDEX, or at its current index. The track
     * already playing plays on, a paused one resumes and its notification shows it playing again.
     */
    void play(Intent intent) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Without TRACK_INDEX the playlist's current index is used, and any index that
        // isValidIndex rejects falls back to the first track.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        playlist.setCurrentIndex(index);
        // The same uri and type on a prepared player means this track is already loaded, so it is
        // not reloaded from the start.
        if (AudioItem.areSame(playlist.getCurrentItem(), currentItem) && isPrepared()) {
            if (isPaused()) {
                setPlaybackState(PlaybackState.Playing);
                setNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
                updateNotification();
            }
            return;
        }
        // Any other case, including the same track still preparing or stopped, is prepared anew.
        playCurrent();
    }

    /**
     * Plays the intent's data URL on its own, outside the playlist.
     */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            // The "http" prefix also covers https; anything else is treated as a file path. The
            // playlist index is left alone, so when this track ends onCompletion sees a different
            // current item and stops.
            prepare(new AudioItem(url, url, "", url.startsWith("http") ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.FILE));
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    /**
     * A pause the user asks for stays; one for a short loss of audio focus ends when focus comes
     * back.
     */
    void pause(boolean byUser) {
        if (isPlaying()) {
            // A user pause clears autoPlay; a pause for a transient focus loss sets it so
            // onAudioFocusChange can resume.
            autoPlay = !byUser;
            setPlaybackState(PlaybackState.Paused);
            setNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_paused) + ")");
            updateNotification();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void stop() {
        // The player is released before the state becomes Stopped, and updateServiceState then
        // gives focus back. stopSelf ends only the started side of the service; while screens stay
        // bound it lives on.
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        updateNotification();
        stopSelf();
    }

    /**
     * Plays the next track of the playlist.
     */
    void skip() {
        if (playlist != null && playlist.size() > 0) {
            // The playlist moves its own current index by its modes, and whatever item it lands on
            // is prepared from the start.
            playlist.next(Playlist.AdvanceReason.MANUAL);
            playCurrent();
        }
    }

    /**
     * Plays the previous track of the playlist.
     */
    void rewind() {
        if (playlist != null && playlist.size() > 0) {
            playlist.previous();
            playCurrent();
        }
    }

    private void playCurrent() {
        // Callers check that the playlist is non-null and non-empty before this.
        prepare(playlist.getCurrentItem());
    }

    private void prepare(AudioItem item) {
        // Releasing first keeps at most one MediaPlayer alive at a time.
        releasePlayer();
        currentItem = item;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Each player gets new controls, and a STREAM track gets seekable false.
        playbackControls = new PlaybackControls(!item.type.isLiveStream());
        // A track that the running cache service has downloaded, its file present, plays from it.
        AudioCacheService cache = AudioCacheService.running;
        // running is read once into a local, so the check and the path come from the same service
        // even if it stops meanwhile.
        String cachedFile = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : null;
        // A record flagged downloaded whose file is gone falls back to item.uri, and fromCache
        // stays false.
        fromCache = cachedFile != null && new File(cachedFile).isFile();
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // For example, folder music and uri a.mp3 open the asset music/a.mp3; a null or
                // empty folder opens a.mp3.
                String name = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(name);
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The player was given the descriptor's range through setDataSource, which lets
                // the caller close the descriptor afterwards.
                descriptor.close();
            } else {
                mediaPlayer.setDataSource(fromCache ? cachedFile : item.uri);
            }
        } catch (IOException e) {
            // With mediaPlayer null, the Stopped state below never touches the player; currentItem
            // keeps the failed track.
            releasePlayer();
            setPlaybackState(PlaybackState.Stopped);
            sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, item.title)));
            return;
        }
        onSourceChanged(item.uri);
        sendBroadcast(broadcast("TRACK_CHANGED"));
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        // Preparing touches neither the player nor focus; focus is requested only when onPrepared
        // moves to Playing.
        setPlaybackState(PlaybackState.Preparing);
        mediaPlayer.prepareAsync();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            // The controls go with the player; seekTo checks isPrepared first, so it never reaches
            // null controls.
            playbackControls = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // For example, a startPosition of 30000 on a remote file seeks to 30 s before playing,
        // while on a STREAM it is ignored and play starts live.
        if (startPosition > 0 && playbackControls.supports(PlaybackControls.SEEK_TO_ACTION.SEEK_TO)) {
            playbackControls.seekTo(startPosition);
        }
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    /**
     * A finished track moves the playlist on by its modes; with no track left, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();
        // The playlist advances only while the finished track is still its current item; a playUrl
        // track or a swapped playlist stops instead.
        if (playlist != null && AudioItem.areSame(playlist.getCurrentItem(), currentItem)) {
            playlist.next(Playlist.AdvanceReason.COMPLETED);
            // -1 means the playlist has no next track under its modes.
            if (playlist.getCurrentIndex() != -1) {
                playCurrent();
                return;
            }
        }
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String title = currentItem.title;
        stop();
        sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, title)));
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it.
        return true;
    }

    /**
     * Moves the player to the state, runs the matching event hook and broadcasts the state with the
     * current track.
     */
    void setPlaybackState(PlaybackState state) {
        // The state is stored before anything else, so updateServiceState and the hooks see the
        // new value.
        playbackState = state;
        updateServiceState();
        switch (state) {
            case Playing:
                // Playing and Paused need a live mediaPlayer, while Preparing and Stopped never
                // touch it. The player starts even when focus was refused.
                mediaPlayer.start();
                onPlaybackStarted();
                break;

            case Paused:
                mediaPlayer.pause();
                // Every pause reports the position through onProgress, so a subclass can record
                // where the track stopped.
                onProgress(currentItem.uri, mediaPlayer.getCurrentPosition());
                onPlaybackPaused();
                break;

            case Stopped:
                onPlaybackStopped();
                break;

            default:
                break;
        }
        // The broadcast goes out on every call, even when the state did not change, such as stop
        // while already Stopped.
        sendBroadcast(broadcast("STATE_CHANGED")
                .putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", getServiceType())
                .putExtra(EXTRA + "CURRENT_ITEM", currentItem));
    }

    /**
     * Playing takes audio focus; stopping gives it back.
     */
    void updateServiceState() {
        if (playbackState == PlaybackState.Playing) {
            // Focus is requested only when it is not already held; a refusal leaves the state
            // Unfocused.
            if (serviceState != ServiceState.Focused && audioFocus.request(AudioManager.STREAM_MUSIC)) {
                serviceState = ServiceState.Focused;
            }
        } else if (playbackState == PlaybackState.Stopped && serviceState == ServiceState.Focused) {
            // Paused keeps focus so a resume after a transient loss still works; only Stopped
            // gives it back.
            audioFocus.abandon();
            serviceState = ServiceState.Unfocused;
        }
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /**
     * Shows the notification text while a track is on; a stopped service shows none.
     */
    void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (playbackState == PlaybackState.Stopped) {
            manager.cancel(getNotificationId());
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not create a second one, so repeating
            // this on every update is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // Marked ongoing only while playing, so the user can swipe away a paused notification.
        builder.setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(isPlaying());
        manager.notify(getNotificationId(), builder.build());
    }

    /**
     * The hooks are empty here; setPlaybackState calls them after the player call for each state.
     */
    protected void onPlaybackStarted() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackCompleted() {
    }

    protected void onSourceChanged(String path) {
    }

    /**
     * path is the current item's uri, and elapsedMsec is the player position at the moment of
     * pausing.
     */
    protected void onProgress(String path, long elapsedMsec) {
    }

    private Intent broadcast(String name) {
        // These broadcasts carry the default category, like the cache services' broadcasts, so
        // receiver filters must declare it.
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
    }
}
