/*
 * Turns start intents into playback calls on the AudioService base, using five public action
 * constants and three literal action strings. Binding returns a ServiceBinder that wraps this
 * service. When the media is prepared, onPrepared sets the Playing state and then refreshes the
 * notification text. play() rewinds the current media to the start if it is already playing, then
 * hands over to the base class. The playback callbacks here are empty.
 */
package net.mivorio.dev622020.app687577;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    public static final String ACTION_PLAY = "net.mivorio.dev622020.app687577.soundboard.action.PLAY";
    public static final String ACTION_PAUSE = "net.mivorio.dev622020.app687577.soundboard.action.PAUSE";
    public static final String ACTION_SKIP = "net.mivorio.dev622020.app687577.soundboard.action.SKIP";
    public static final String ACTION_STOP = "net.mivorio.dev622020.app687577.soundboard.action.STOP";
    public static final String ACTION_REWIND = "net.mivorio.dev622020.app687577.soundboard.action.REWIND";

    /**
     * This and the next five callbacks do nothing, so progress, errors, release, pause, completion
     * and stop are not acted on here.
     */
    @Override
    protected final void onPlaybackProgress(String media, long pos) {
    }

    @Override
    protected final void onPlaybackError(String error) {
    }

    @Override
    protected final void onReleased() {
    }

    @Override
    protected final void onPaused() {
    }

    @Override
    protected final void onPlayComplete() {
    }

    @Override
    protected final void onStopped() {
    }

    @Override
    public final String getPlayAction() {
        return ACTION_PLAY;
    }

    @Override
    public final String getStopAction() {
        return ACTION_STOP;
    }

    @Override
    public final String getPauseAction() {
        return ACTION_PAUSE;
    }

    /**
     * The previous command maps to REWIND and the next command maps to SKIP.
     */
    @Override
    public final String getPrevAction() {
        return ACTION_REWIND;
    }

    @Override
    public final String getNextAction() {
        return ACTION_SKIP;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an action that matches none of the eight strings does nothing.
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
            } else if ("net.mivorio.dev622020.app687577.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("net.mivorio.dev622020.app687577.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("net.mivorio.dev622020.app687577.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Return a new ServiceBinder for this service
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is set before the notification is built, so the update reflects Playing.
        setState(PlaybackState.Playing);

        // Set notification text
        setNotificationText(getNowPlayingText() +
                " (" + getString(R.string.audio_notification_playing) + ")");

        updateNotification();
    }

    @Override
    final void play(Intent intent) {
        // If currently playing then rewind current media
        if (state == PlaybackState.Playing && controller != null) {
            // Without SEEK_TO support, super.play runs and the current media is not rewound.
            if (controller.supports(MediaControl.MediaCommand.SEEK_TO)) {
                controller.seekTo(0);
            }
        }

        super.play(intent);
    }

    @Override
    final int getFirstState() {
        return 1;
    }

    @Override
    final int getSecondState() {
        return 2;
    }

    /**
     * Requests audio focus unless it is already held.
     */
    @Override
    final void ensureAudioFocus() {
        // A request is made only when focus is not already Focused and a focusController exists,
        // and audioFocus changes only when request returns true. A refused request leaves the
        // field unchanged, so the next call asks again.
        if (audioFocus != AudioFocus.Focused) {
            if (focusController != null) {
                if (focusController.request(3)) {
                    audioFocus = AudioFocus.Focused;
                }
            }
        }
    }
}
