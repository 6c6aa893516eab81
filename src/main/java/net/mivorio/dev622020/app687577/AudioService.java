/*
 * Drives playback of one Playlist at a time. onStartCommand and the bound screens call play,
 * pause, stop, skip and previous. playCurrentItem releases any old player, wraps a new MediaPlayer
 * in a MediaControl and prepares it asynchronously, and onPrepared then moves to Playing. setState
 * is the one place that starts or pauses the player and reports the state, while release and
 * failed clear the controller. At the end of a track onCompletion goes to the next item or stops,
 * and player errors and setup failures end in failed.
 */
package net.mivorio.dev622020.app687577;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.webkit.URLUtil;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays the current item of a Playlist with a MediaPlayer: assets through their descriptor (folder + "/" + uri),
 * files and streams by URI. Screens bind to it and start it with the actions below; it reports through the
 * broadcasts below, all in category DEFAULT, and shows a notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from playCurrentItem until onPrepared; only Playing and Paused have a player
     * whose position getPosition reads.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** Whether the service holds audio focus, may only play quietly, or must not play. */
    enum AudioFocus { NoFocusNoDuck, NoFocusCanDuck, Focused }

    static final String PREFIX = "net.mivorio.dev622020.app687577.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String CHANNEL_ID = "audio";
    private static final int NOTIFICATION_ID = 1;

    /** Set by the screens (always 3) and by the PLAYER_TYPE extra; sent back with each state. */
    public int playerType;
    /**
     * Starts as Stopped, so ACTION_START with autoPlay plays on the first start.
     */
    PlaybackState state = PlaybackState.Stopped;
    /** The player of the current item; null while there is none. */
    MediaControl controller;
    /**
     * giveUpAudioFocus abandons focus only when it is Focused; while ducking, the player runs at a
     * tenth of full volume.
     */
    AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    /**
     * Created in onCreate because AudioFocusHelper fetches the AudioManager when it is
     * constructed, which needs the service's context.
     */
    AudioFocusHelper focusController;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean autoPlay;
    /**
     * Set for each item in playCurrentItem: true for a non-asset http or https address.
     */
    private boolean streaming;
    /**
     * The current item's title, or its URI when the title is empty; used in the notification and
     * error texts.
     */
    private String nowPlayingText = "";
    private String notificationText = "";

    /** The current player, and what it can do: a live stream cannot seek. */
    static class MediaControl {
        enum MediaCommand { SEEK_TO }

        final MediaPlayer player;
        private final boolean seekable;

        MediaControl(MediaPlayer player, boolean seekable) {
            this.player = player;
            this.seekable = seekable;
        }

        boolean supports(MediaCommand command) {
            // The command is not checked; SEEK_TO is the only one, so this is simply whether the
            // player can seek.
            return seekable;
        }

        void seekTo(int millis) {
            player.seekTo(millis);
        }
    }

    /** Requests and gives up audio focus, and follows what other apps do with it. */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        boolean request(int streamType) {
            // Only AUDIOFOCUS_REQUEST_GRANTED counts as success; any other result returns false.
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandon() {
            audioManager.abandonAudioFocus(this);
        }

        @Override
        public void onAudioFocusChange(int change) {
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                audioFocus = AudioFocus.Focused;
            } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                audioFocus = AudioFocus.NoFocusCanDuck;
            } else {
                // Any other change, such as a full or transient loss, pauses without abandoning
                // focus, so the listener stays registered; a later gain restores the volume but
                // does not resume playback.
                audioFocus = AudioFocus.NoFocusNoDuck;
                pause(false);
            }
            if (controller != null) {
                // Ducking plays at 0.1 of full volume, and every other state restores 1.0, even
                // after a pause.
                float volume = (audioFocus == AudioFocus.NoFocusCanDuck) ? 0.1f : 1.0f;
                controller.player.setVolume(volume, volume);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusController = new AudioFocusHelper();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_START.equals(action)) {
            // START only records the player type, and it plays only when autoPlay is set and
            // nothing is going, so a repeated START leaves a playing or paused track alone.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (autoPlay && state == PlaybackState.Stopped) {
                play(intent);
            }
        } else if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause(true);
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            skip();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        }
        // NOT_STICKY: once the process is killed the system does not restart the service with a
        // null intent, and a null intent matches no action anyway.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released before focus is abandoned and the notification removed.
        release();
        focusController.abandon();
        stopForeground(true);
        super.onDestroy();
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
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist the screen shows; what is playing goes on until the next play request. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether START plays the playlist's current item by itself. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Position in ms, or -1 while nothing is playing or paused. */
    public int getPosition() {
        // While Preparing the player has no position yet, so -1 is returned, as it is after stop
        // or failure when controller is null.
        return (controller != null && (isPlaying() || isPaused())) ? controller.player.getCurrentPosition() : -1;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the current item comes over the network rather than from an asset or a local file. */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Starts the current track again from its beginning. */
    public void resetPosition() {
        rewind();
    }

    /**
     * Plays the TRACK_INDEX item (default: the playlist's current one). The item already playing or paused
     * goes on; any other is prepared from the start.
     */
    void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (playlist == null) {
            return;
        }
        // With no TRACK_INDEX the playlist's current index is used, and a negative current index
        // becomes 0.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, Math.max(playlist.getCurrentIndex(), 0));
        // Playing the same track again resumes it through setState without preparing it again; any
        // other valid index is prepared from the start, and an invalid one is ignored.
        if ((isPlaying() || isPaused()) && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            setState(PlaybackState.Playing);
            updateNotification();
        } else if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            playCurrentItem();
        }
    }

    /** Plays the intent's data address as a playlist of its own. */
    void playUrl(Intent intent) {
        String uri = intent.getDataString();
        if (uri != null) {
            ArrayList<AudioItem> items = new ArrayList<AudioItem>();
            // The address serves as both title and URI, and the FILE type keeps the track
            // seekable.
            items.add(new AudioItem(uri, null, uri, AudioItem.TrackType.FILE));
            // Replaces the screen's playlist, so later skip and previous calls act on this
            // one-item list.
            playlist = new Playlist(uri, uri, items);
            playlist.setCurrentIndex(0);
            playCurrentItem();
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    /** Pauses while playing; a pause asked for by the user also gives up audio focus. */
    void pause(boolean userRequest) {
        if (!isPlaying()) {
            return;
        }
        // setState pauses the player and reports Paused before the position is saved; getPosition
        // still answers, because Paused counts.
        setState(PlaybackState.Paused);
        onPlaybackProgress(currentItem.uri, getPosition());
        if (userRequest) {
            giveUpAudioFocus();
        }
        // Leaving the foreground removes the ongoing notification; onPrepared, or a resume through
        // play, puts it back.
        stopForeground(true);
        onPaused();
    }

    /** A pause that is to be followed by playIfPaused, so the focus is kept. */
    void pauseIfPlaying() {
        pause(false);
    }

    void stop() {
        if (currentItem != null && controller != null) {
            // The position is saved before release, which nulls controller and would make
            // getPosition return -1.
            onPlaybackProgress(currentItem.uri, getPosition());
        }
        release();
        setState(PlaybackState.Stopped);
        giveUpAudioFocus();
        stopForeground(true);
        onStopped();
        // stopSelf ends the started service; bound screens keep it alive until they unbind.
        stopSelf();
    }

    /** Moves on to the next item (by the shuffle and repeat modes); past the last one nothing changes. */
    void skip() {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playCurrentItem();
        }
    }

    void previous() {
        if (playlist != null && playlist.getCurrentItem() != null) {
            // Needs a current item; after previous moves the index, the item is prepared from the
            // start even when it is the same one.
            playlist.previous();
            playCurrentItem();
        }
    }

    /** Seeks the playing or paused item back to its start, where it can seek. */
    void rewind() {
        // Preparing is excluded because the player is not prepared yet, and a live stream fails
        // supports, so nothing is sent for it.
        if ((isPlaying() || isPaused()) && controller.supports(MediaControl.MediaCommand.SEEK_TO)) {
            controller.seekTo(0);
            onPlaybackProgress(currentItem.uri, 0);
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, 0));
        }
    }

    /** Moves to the state and tells the screens; Playing starts the prepared player, Paused pauses it. */
    void setState(PlaybackState newState) {
        // The field is set first so that isPlaying and the broadcast see the new state; Preparing
        // and Stopped leave the player alone.
        state = newState;
        if (controller != null && newState == PlaybackState.Playing) {
            // Focus is requested before every start, so resuming after a user pause takes focus
            // back.
            ensureAudioFocus();
            controller.player.start();
        } else if (controller != null && newState == PlaybackState.Paused) {
            controller.player.pause();
        }
        // Every state change carries the current item and the player type, so a screen can redraw
        // from this one broadcast.
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_CURRENT_ITEM, currentItem).putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /** Shows the notification text and keeps the service in the foreground while it plays. */
    void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26 on; the channel is created once and then found by its
        // ID.
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true);
        if (playlist != null && playlist.ownerClassName != null) {
            Intent screen = new Intent().setClassName(this, playlist.ownerClassName);
            // The content intent reopens the screen named by the playlist's owner class; without
            // one, no content intent is set.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        }
        Notification notification = builder.build();
        // Each call reuses ID 1, so the notification is replaced rather than stacked.
        startForeground(NOTIFICATION_ID, notification);
    }

    void ensureAudioFocus() {
        if (audioFocus != AudioFocus.Focused && focusController != null
                && focusController.request(AudioManager.STREAM_MUSIC)) {
            // A refused request leaves audioFocus as it was, so the next start asks again.
            audioFocus = AudioFocus.Focused;
        }
    }

    /** Overridden by SoundboardService (1 and 2); no caller reads them. */
    int getFirstState() {
        return 1;
    }

    int getSecondState() {
        return 2;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The player is prepared only now, so this is the first point at which start may be
        // called.
        setState(PlaybackState.Playing);
        // The text is the now-playing text followed by R.string.audio_notification_playing in
        // parentheses.
        setNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    /** At the end of a track the playlist moves on by its repeat and shuffle modes, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The hook runs before the advance, while currentItem still names the finished track.
        onPlayComplete();
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playCurrentItem();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /** Hooks for subclasses: the position where playback left off, an error, and the player's events. */
    protected void onPlaybackProgress(String media, long pos) {
    }

    protected void onPlaybackError(String error) {
    }

    protected void onReleased() {
    }

    protected void onPaused() {
    }

    protected void onPlayComplete() {
    }

    protected void onStopped() {
    }

    private void playCurrentItem() {
        // Only one MediaPlayer exists at a time: the old one is released before a new one is
        // built.
        release();
        currentItem = playlist.getCurrentItem();
        String title = (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title
                : currentItem.uri;
        nowPlayingText = title;
        // For example, an asset never streams, and a FILE with an http address does, while one
        // with a content address does not.
        streaming = !currentItem.isAsset() && URLUtil.isNetworkUrl(currentItem.uri);
        MediaPlayer player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Live streams get a controller that refuses seeks.
        controller = new MediaControl(player, !currentItem.source.isLiveStream());
        // Preparing is reported before TRACK_CHANGED and the now-playing text, so screens get the
        // new state first.
        setState(PlaybackState.Preparing);
        send(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_CURRENT_ITEM, currentItem));
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        try {
            if (currentItem.isAsset()) {
                // The asset path is the playlist folder plus the item's name: folder music and uri
                // a.mp3 give music/a.mp3.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor is closed once setDataSource has been given it.
                afd.close();
            } else {
                player.setDataSource(this, Uri.parse(currentItem.uri));
            }
            // prepareAsync returns at once, and onPrepared or onError follows through the player's
            // callbacks.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            failed();
        }
    }

    /** The current item cannot be played: playback stops and the screens get the message. */
    private void failed() {
        // The message embeds nowPlayingText; unlike stop, no position is saved, and neither
        // stopSelf nor onStopped is called.
        String message = getString(R.string.audio_error, nowPlayingText);
        release();
        setState(PlaybackState.Stopped);
        giveUpAudioFocus();
        stopForeground(true);
        onPlaybackError(message);
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void release() {
        if (controller != null) {
            controller.player.release();
            controller = null;
            // onReleased fires only when a player existed, so repeated release calls report once.
            onReleased();
        }
    }

    private void giveUpAudioFocus() {
        // Only a held focus is abandoned; once the state is NoFocusNoDuck, the next start requests
        // focus again.
        if (audioFocus == AudioFocus.Focused) {
            focusController.abandon();
            audioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    private void send(Intent intent) {
        // The DEFAULT category is added to every broadcast, so receivers must list it in their
        // intent filters.
        sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
