/*
 * Audio service that receives playback commands as intent actions and passes them on to the
 * AudioService base class. A play request that arrives while audio is already playing restarts it
 * from the beginning. updateServiceState requests music-stream audio focus until that succeeds.
 * onPrepared marks the state as playing and updates the notification text. The playback lifecycle
 * hooks are left empty, and the service is not restarted if the system kills it.
 */
package com.mivorio.dev640835.app671516;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Action strings that onStartCommand dispatches on; the get...Action methods return these to
     * the base class.
     */
    public static final String ACTION_PLAY = "com.mivorio.dev640835.app671516.soundboard.action.PLAY";
    public static final String ACTION_PAUSE = "com.mivorio.dev640835.app671516.soundboard.action.PAUSE";
    public static final String ACTION_SKIP = "com.mivorio.dev640835.app671516.soundboard.action.SKIP";
    public static final String ACTION_STOP = "com.mivorio.dev640835.app671516.soundboard.action.STOP";
    public static final String ACTION_REWIND = "com.mivorio.dev640835.app671516.soundboard.action.REWIND";
    public static final String ACTION_URL = "com.mivorio.dev640835.app671516.soundboard.action.URL";
    public static final String ACTION_PAUSE_IF_PLAYING = "com.mivorio.dev640835.app671516.soundboard.action.PAUSE_IF_PLAYING";
    public static final String ACTION_PLAY_IF_PAUSED = "com.mivorio.dev640835.app671516.soundboard.action.PLAY_IF_PAUSED";

    @Override
    final void play(Intent intent) {
        // When audio is already playing, the position goes back to 0 before super.play, so playing
        // again restarts the sound. If there are no controls or they cannot seek, super.play runs
        // without seeking.
        if (playbackState == PlaybackState.Playing) {
            if (playbackControls != null && playbackControls.supports(PlaybackControls.SEEK_TO_ACTION.SEEK_TO)) {
                playbackControls.seekTo(0);
            }
        }

        super.play(intent);
    }

    /**
     * Empty overrides: this service does nothing extra on these playback events.
     */
    @Override
    protected final void onPlaybackStarted() {

    }

    @Override
    protected final void onPlaybackPaused() {

    }

    @Override
    protected final void onPlaybackStopped() {

    }

    @Override
    protected final void onPlaybackCompleted() {

    }

    @Override
    protected final void onSourceChanged(String path) {

    }

    @Override
    protected final void onProgress(String path, long elapsedMsec) {

    }

    @Override
    final int getServiceType() {
        return 1;
    }

    @Override
    final int getNotificationId() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        return ACTION_PLAY;
    }

    @Override
    public final String getPauseAction() {
        return ACTION_PAUSE;
    }

    @Override
    public final String getStopAction() {
        return ACTION_STOP;
    }

    @Override
    public final String getSkipAction() {
        return ACTION_SKIP;
    }

    @Override
    public final String getRewindAction() {
        return ACTION_REWIND;
    }

    @Override
    final void updateServiceState() {
        // Focus is requested only when the state is not already Focused. If audioFocus is null or
        // the request fails, the state is unchanged and the next call tries again.
        if (serviceState != ServiceState.Focused) {
            // request focus
            if (audioFocus != null && audioFocus.request(AudioManager.STREAM_MUSIC)) {
                serviceState = ServiceState.Focused;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        // The text becomes the now-playing text followed by the localized "playing" label in
        // parentheses, and is then pushed to the notification.
        setNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action and is ignored, as is any action not listed here.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause(true);
            } else if (ACTION_SKIP.equals(action)) {
                skip();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_REWIND.equals(action)) {
                rewind();
            } else if (ACTION_URL.equals(action)) {
                playUrl(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }

        // If the process is killed, the service is not recreated until a new start command
        // arrives.
        return Service.START_NOT_STICKY;
    }
}
