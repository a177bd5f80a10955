/*
 * Runs playback for the app. Commands arrive as intents in onStartCommand and bound clients call
 * its methods directly; both paths end in startItem, pause, playIfPaused or stop. startItem takes
 * the audio focus, builds a Player for the item (an asset, a cached copy or a network uri) and
 * prepares it asynchronously, and the player callbacks then drive onPrepared, onComplete and fail.
 * Every state change goes through setState, which mirrors it into the shared Playlist and
 * broadcasts it, and the notification is rebuilt from the title and the state. The cache service
 * connection only supplies the paths of downloaded remote files.
 */
package com.Velmerel.Velmerel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist through MediaPlayer. Screens bind to it (START action) to read
 * its state and hand it their playlist, and send it commands with startService. It reports
 * changes with broadcasts and shows a now-playing notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /** Playback states. Screens read them back with valueOf, so the names are fixed. */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused;

        /** The state a STATE_CHANGED broadcast names; null for a missing or unknown name. */
        static PlaybackState of(String name) {
            // A linear scan; a null name matches nothing, since equals(null) is false.
            for (PlaybackState state : values()) {
                if (state.name().equals(name)) {
                    return state;
                }
            }
            return null;
        }
    }

    /** Whether the service holds the audio focus. */
    enum SourceState { Unfocused, Focused }

    /** Commands a player may or may not support. */
    static final class PlayerCommand {
        enum Action { SEEK_TO }

        /**
         * Only a holder for its Action enum; never created.
         */
        private PlayerCommand() {
        }
    }

    /** The media player of one track. A live stream cannot seek. */
    static final class Player extends MediaPlayer {
        private final boolean live;

        Player(boolean live) {
            this.live = live;
        }

        boolean supports(PlayerCommand.Action action) {
            // The action is not looked at: a live player refuses every action, and any other
            // player accepts all.
            return !live;
        }
    }

    /** Asks AudioManager for the audio focus and follows its changes. */
    final class FocusClient implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;

        FocusClient(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        /** True when the focus for the stream type is granted. */
        boolean requestFocus(int streamType) {
            // This object is registered as the listener, so later focus changes arrive in
            // onAudioFocusChange.
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            audioManager.abandonAudioFocus(this);
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                sourceState = SourceState.Focused;
                // Only a pause caused by a short loss is undone.
                if (resumeOnFocusGain) {
                    resumeOnFocusGain = false;
                    // playIfPaused does not read its intent, so null is fine here; it does nothing
                    // unless the state is Paused.
                    playIfPaused(null);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                sourceState = SourceState.Unfocused;
                resumeOnFocusGain = false;
                // pauseIfPlaying pauses as a user pause, so no automatic resume follows a
                // permanent loss.
                pauseIfPlaying();
            } else {
                // A transient loss pauses until the focus comes back.
                sourceState = SourceState.Unfocused;
                // Every other change lands here. Only a playing track is paused, so a track the
                // user had already paused is not resumed later.
                if (state == PlaybackState.Playing) {
                    pause(false);
                    // The flag is set after pause(false), which leaves it alone, so the coming
                    // gain resumes playback.
                    resumeOnFocusGain = true;
                }
            }
        }
    }

    // Commands, matched with equals.
    public static final String ACTION_START = "com.Velmerel.Velmerel.audio.action.START";
    public static final String ACTION_PLAY = "com.Velmerel.Velmerel.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.Velmerel.Velmerel.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.Velmerel.Velmerel.audio.action.STOP";
    public static final String ACTION_SKIP = "com.Velmerel.Velmerel.audio.action.SKIP";
    public static final String ACTION_REWIND = "com.Velmerel.Velmerel.audio.action.REWIND";
    public static final String ACTION_URL = "com.Velmerel.Velmerel.audio.action.URL";
    public static final String ACTION_PAUSE_IF_PLAYING = "com.Velmerel.Velmerel.audio.action.PAUSE_IF_PLAYING";
    public static final String ACTION_PLAY_IF_PAUSED = "com.Velmerel.Velmerel.audio.action.PLAY_IF_PAUSED";

    // Broadcasts and extras, as the screens' receivers read them.
    public static final String BROADCAST_STATE_CHANGED = "com.Velmerel.Velmerel.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.Velmerel.Velmerel.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.Velmerel.Velmerel.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_ERROR = "com.Velmerel.Velmerel.broadcast.ERROR";
    /**
     * TRACK_INDEX is read by play; the other extras are written by this class's broadcasts.
     */
    public static final String EXTRA_TRACK_INDEX = "com.Velmerel.Velmerel.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.Velmerel.Velmerel.extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = "com.Velmerel.Velmerel.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.Velmerel.Velmerel.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.Velmerel.Velmerel.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.Velmerel.Velmerel.extra.ERROR_MESSAGE";

    /**
     * The channel is created in onCreate on API 26 and later, where channels exist.
     */
    private static final String CHANNEL_ID = "com.Velmerel.Velmerel.audio";
    /**
     * The posted id is this plus getLevel(), so 1 for level 0.
     */
    private static final int NOTIFICATION_ID = 1;

    /** Current state. Set it with setState, which tells the screens. */
    PlaybackState state = PlaybackState.Stopped;

    /**
     * Becomes Focused only through requestAudioFocus or a focus gain, and Unfocused on any loss
     * and in stop.
     */
    SourceState sourceState = SourceState.Unfocused;

    /** Player of the current track, null when there is none. */
    Player player;

    /**
     * Created in onCreate; the null checks cover calls made before that.
     */
    FocusClient mClient;

    /**
     * Playlist index a play command without a track index starts at. Screens reset it to 0 when
     * they hand over a playlist.
     */
    public int startIndex;

    /**
     * The very object a screen hands over, not a copy; setState and setRepeatMode write into it.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Used only while there is no playlist; setRepeatMode writes both.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /** Whether a prepared track starts playing, or waits paused. */
    private boolean autoPlay;
    /**
     * True from the player's prepared callback until releasePlayer, so position, duration and seek
     * only touch a ready player.
     */
    private boolean prepared;
    /**
     * Set in startItem: false for assets and cached copies, true when the remote uri is played
     * directly.
     */
    private boolean streaming;
    /**
     * Set only when a transient focus loss pauses a playing track; a user pause, a permanent loss,
     * stop or the next gain clears it.
     */
    private boolean resumeOnFocusGain;
    private String notificationText = "";
    /**
     * Set by fail just before onError sends it.
     */
    private String errorMessage;

    /** The cache service, for playing a remote track from its downloaded copy. */
    private AudioCacheService cacheService;
    /**
     * What bindService returned; onDestroy unbinds only when it is true.
     */
    private boolean cacheBound;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Robolectric hands a null binder to a service it was not told about.
            if (binder != null) {
                // The binder is taken to be a ServiceBinder whose reference holds the
                // AudioCacheService.
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Without the cache service, remote items play from their uri.
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
        mClient = new FocusClient((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        // NotificationChannel exists only from API 26, and creating an existing channel again does
        // not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // BIND_AUTO_CREATE creates the cache service if it is not running, and the result tells
        // onDestroy whether to unbind.
        cacheBound = bindService(new Intent("com.Velmerel.Velmerel.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The player is released and the focus given back before the foreground notification is
        // removed and the cache service unbound.
        releasePlayer();
        if (mClient != null) {
            mClient.abandonFocus();
        }
        stopForeground(true);
        if (cacheBound) {
            unbindService(cacheConnection);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh ServiceBinder wrapping this service, from which clients reach the
        // service through its reference.
        return new ServiceBinder<>(this);
    }

    /**
     * A null intent or an unknown action (such as START) is ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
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
        // START_NOT_STICKY: after killing the process, the system does not recreate the service
        // unless start intents are pending.
        return START_NOT_STICKY;
    }

    /** Level of this service; each level has its own notification. */
    int getLevel() {
        // 0 here, which makes the notification id 1.
        return 0;
    }

    /** Player type sent with the state broadcasts. */
    int getTypeId() {
        // 0 here; setState sends it as PLAYER_TYPE.
        return 0;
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

    /** Next track: the skip command. */
    public String getNextAction() {
        return getSkipAction();
    }

    /** Previous track: the rewind command. */
    public String getPreviousAction() {
        return getRewindAction();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The service keeps this very object, so the screen sees its index and state change. */
    public void setPlaylist(Playlist playlist) {
        // Neither startIndex nor the service's repeatMode is changed; from now on getRepeatMode
        // reads the new playlist's mode.
        this.playlist = playlist;
    }

    /** The track being played, null when there is none. */
    public AudioItem getCurrentItem() {
        return currentItem;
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

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the track comes from the network rather than from the app or the cache. */
    public boolean isStreaming() {
        // stop does not reset streaming, so the currentItem check keeps a stale value from
        // showing.
        return currentItem != null && streaming;
    }

    /** True while a track is preparing, playing or paused. */
    public boolean hasTrack() {
        // stop clears both fields, and a track that failed in startItem is cleared through fail.
        return currentItem != null && player != null;
    }

    /** Title of the current track: its title, or its uri when it has none. */
    String getTitle() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri != null ? currentItem.uri : "";
    }

    /** The text shown for the current track; empty when there is none. */
    public String getNowPlayingText() {
        return hasTrack() ? getTitle() : "";
    }

    /** Position in milliseconds, -1 when there is no prepared track. */
    public int getPosition() {
        // releasePlayer clears prepared together with the player, so player is not null whenever
        // prepared is true.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in milliseconds, -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        // A live stream or an unprepared player ignores the seek and sends no broadcast.
        if (prepared && player.supports(PlayerCommand.Action.SEEK_TO)) {
            player.seekTo(ms);
            // The broadcast carries the requested position, not one read back from the player.
            onTrackEvent("seek", ms);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            // Written into the playlist too, since getRepeatMode and onComplete read the
            // playlist's value.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Off: a track that finishes preparing waits paused instead of starting. */
    public void setAutoPlay(boolean autoPlay) {
        // startItem and play set it back to true, so a false value only affects a track that is
        // already preparing.
        this.autoPlay = autoPlay;
    }

    /**
     * Plays the playlist track named by the intent's TRACK_INDEX (startIndex without one, the
     * first track when the index is not valid). The track already loaded resumes if paused and
     * keeps playing if playing.
     */
    void play(Intent sourceData) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // sourceData must not be null; onStartCommand only passes a non-null intent.
        int index = sourceData.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        // The playlist's current index moves before startItem, even if startItem then returns for
        // lack of focus.
        playlist.setCurrentIndex(index);
        if (hasTrack() && AudioItem.areSame(item, currentItem)) {
            // Setting autoPlay again makes a track still preparing start once it is ready; a
            // paused one resumes through playIfPaused.
            autoPlay = true;
            playIfPaused(sourceData);
            return;
        }
        startItem(item, playlist.folder);
    }

    /** Plays the URL in the intent's data. */
    void playUrl(Intent sourceData) {
        Uri uri = sourceData.getData();
        if (uri == null) {
            return;
        }
        AudioItem item = new AudioItem(uri.toString(), uri.getLastPathSegment(), null, AudioItem.StreamKind.REMOTE);
        // No folder, since only assets use one.
        startItem(item, null);
    }

    /**
     * Pauses the playing track. byUser is false for a pause caused by losing the audio focus
     * for a moment, which ends when the focus comes back.
     */
    void pause(boolean byUser) {
        // A track still preparing waits paused once it is ready.
        if (state == PlaybackState.Preparing) {
            // onPrepared then sets Paused instead of Playing.
            autoPlay = false;
            return;
        }
        if (state != PlaybackState.Playing) {
            // Stopped and Paused tracks are left as they are.
            return;
        }
        if (byUser) {
            // A user pause also cancels a resume still pending from a transient focus loss.
            resumeOnFocusGain = false;
        }
        player.pause();
        setState(PlaybackState.Paused);
        // The state is broadcast before the notification switches to the paused text.
        onPause();
    }

    void pauseIfPlaying() {
        if (state == PlaybackState.Playing) {
            pause(true);
        }
    }

    /** Resumes a paused track once the audio focus is granted. */
    void playIfPaused(Intent sourceData) {
        if (state != PlaybackState.Paused) {
            return;
        }
        // This does nothing when the focus is already held; if the request is refused, the track
        // stays paused.
        requestAudioFocus();
        if (sourceState != SourceState.Focused) {
            return;
        }
        player.start();
        setState(PlaybackState.Playing);
        onResume();
    }

    /** Plays the next track of the playlist; at its end only when repeating all tracks. */
    void skip() {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // The old index tells whether advance moved; if it did not, nothing is restarted.
        int index = playlist.getCurrentIndex();
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        if (playlist.getCurrentIndex() != index) {
            startItem(playlist.getCurrentItem(), playlist.folder);
        }
    }

    /** Plays the previous track of the playlist; at its start only when repeating all tracks. */
    void rewind() {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Same check as in skip: an unchanged index after previous leaves playback as it is.
        int index = playlist.getCurrentIndex();
        playlist.previous();
        if (playlist.getCurrentIndex() != index) {
            startItem(playlist.getCurrentItem(), playlist.folder);
        }
    }

    /** Stops playback, drops the track and the notification. Bound screens keep the service. */
    void stop() {
        if (state == PlaybackState.Stopped && player == null) {
            // A second stop sends no further broadcasts.
            return;
        }
        releasePlayer();
        // currentItem is cleared before the broadcasts, so getTitle and hasTrack already report no
        // track.
        currentItem = null;
        resumeOnFocusGain = false;
        if (mClient != null) {
            mClient.abandonFocus();
        }
        sourceState = SourceState.Unfocused;
        setState(PlaybackState.Stopped);
        stopForeground(true);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID + getLevel());
        // An empty text tells the screens there is no track.
        onSourceChanged("");
        stopSelf();
    }

    void requestAudioFocus() {
        // Nothing is requested while the focus is already held, and a refused request leaves the
        // state Unfocused.
        if (sourceState != SourceState.Focused && mClient != null && mClient.requestFocus(AudioManager.STREAM_MUSIC)) {
            sourceState = SourceState.Focused;
        }
    }

    /** Sets the state, copies it into the playlist and tells the screens. */
    void setState(PlaybackState newState) {
        // The field is set before the broadcast, so a receiver that queries the service sees the
        // new state.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        // The state travels as its name, which PlaybackState.of turns back into a value.
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, getTypeId());
        sendBroadcast(intent);
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /** Shows the notification with the current text; it keeps the service in front while playing. */
    void updateNotification() {
        // stop cancels the notification, and this check keeps it from coming back while stopped.
        if (state == PlaybackState.Stopped) {
            return;
        }
        // The notification is ongoing only while playing, so a paused or preparing one can be
        // dismissed.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(notificationText)
                .setOnlyAlertOnce(true)
                .setOngoing(state == PlaybackState.Playing);
        // Tapping it opens the screen the playlist belongs to.
        if (playlist != null && playlist.className != null) {
            Intent intent = new Intent().setClassName(this, playlist.className);
            // FLAG_UPDATE_CURRENT makes an existing pending intent with request code 0 take the
            // new intent's extras.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // FLAG_IMMUTABLE exists from API 23, so it is added only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
        }
        Notification notification = builder.build();
        int id = NOTIFICATION_ID + getLevel();
        if (state == PlaybackState.Paused) {
            // Paused leaves the foreground but keeps the notification, posting it again under the
            // same id.
            stopForeground(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
        } else {
            // Preparing and Playing keep the service in the foreground with this notification.
            startForeground(id, notification);
        }
    }

    /**
     * Prepared: the track plays, or waits paused when autoplay was turned off meanwhile.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A pause during preparation may have cleared autoPlay; the listener in startItem starts
        // the player only when this sets Playing.
        setState(autoPlay ? PlaybackState.Playing : PlaybackState.Paused);
        showStatus(autoPlay ? R.string.audio_notification_playing : R.string.audio_notification_paused);
    }

    /** The notification shows the title with the given state word, e.g. "Purr (playing)". */
    private void showStatus(int stateRes) {
        setNotificationText(getTitle() + " (" + getString(stateRes) + ")");
        updateNotification();
    }

    /** Paused: the notification says so. */
    protected void onPause() {
        showStatus(R.string.audio_notification_paused);
    }

    /** Resumed: the notification says so. */
    protected void onResume() {
        showStatus(R.string.audio_notification_playing);
    }

    /** A track failed: the screens get the message. */
    protected void onError() {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(intent);
    }

    /**
     * A track finished: the same one again when repeating one track, else the next one. After the
     * last track the list starts over (in a new order when shuffled) only when repeating all
     * tracks; otherwise playback stops.
     */
    protected void onComplete() {
        // A current track that no longer matches the playlist's, such as a URL track, ends
        // playback here.
        if (playlist == null || !AudioItem.areSame(currentItem, playlist.getCurrentItem())) {
            stop();
            return;
        }
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // The same item restarts from the beginning in a new player.
            startItem(currentItem, playlist.folder);
            return;
        }
        int index = playlist.getCurrentIndex();
        // Example: with 4 tracks, finishing index 3 while not repeating all tracks stops playback.
        if (index == playlist.size() - 1 && playlist.repeatMode != Playlist.RepeatMode.ALL_TRACKS) {
            stop();
            return;
        }
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        // An index below the old one means advance wrapped, for example from 3 to 0. A shuffled
        // list then has shuffle called and begins again at index 0.
        if (playlist.getCurrentIndex() < index && playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
            playlist.setCurrentIndex(0);
        }
        startItem(playlist.getCurrentItem(), playlist.folder);
    }

    /** A seek: the screens get the new position. */
    protected void onTrackEvent(String tag, long mseconds) {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        // The position is narrowed to int for the extra.
        intent.putExtra(EXTRA_SEEK_POSITION, (int) mseconds);
        sendBroadcast(intent);
    }

    /** Another track (or none): the screens get its text. */
    protected void onSourceChanged(String title) {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, title);
        sendBroadcast(intent);
    }

    /**
     * Prepares the item in a new player once the audio focus is granted. Assets are read from
     * folder/uri in the app's assets; a remote file plays from its cached copy when there is one.
     */
    private void startItem(AudioItem item, String folder) {
        // Without the focus nothing changes: the old player and currentItem are kept.
        requestAudioFocus();
        if (sourceState != SourceState.Focused) {
            return;
        }
        // The old player is released first, which also clears prepared.
        releasePlayer();
        currentItem = item;
        // Each new track starts in autoplay, and pause can still turn it off while preparing.
        autoPlay = true;
        // A null stream kind counts as not live, so seeking stays allowed.
        player = new Player(item.stream != null && item.stream.isLive());
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // prepared is set before the service's onPrepared runs, so getPosition and
                // getDuration already work there.
                prepared = true;
                AudioService.this.onPrepared(mediaPlayer);
                if (state == PlaybackState.Playing) {
                    // Only a Playing state starts the player; a Paused one stays prepared and
                    // waits for playIfPaused.
                    mediaPlayer.start();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // onComplete chooses the next track from the playlist and its repeat mode.
                onComplete();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                fail();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                // openFd throws an IOException when the asset cannot be opened, which ends in
                // fail.
                AssetFileDescriptor afd = getAssets().openFd(item.assetPath(folder));
                try {
                    // The offset and length select the asset's bytes inside the package file the
                    // descriptor refers to.
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // Closed whether or not setDataSource succeeded.
                    afd.close();
                }
                streaming = false;
            } else {
                // A cached copy wins over the network uri.
                String cached = getCachedPath(item);
                streaming = cached == null;
                player.setDataSource(cached != null ? cached : item.uri);
            }
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        // Preparing is announced only once the data source is set, so a failure above sends the
        // stop and error broadcasts instead.
        setState(PlaybackState.Preparing);
        onSourceChanged(getTitle());
        setNotificationText(getTitle());
        updateNotification();
        // prepareAsync returns at once; the listeners above report the outcome later.
        player.prepareAsync();
    }

    /** Path of the downloaded copy of a remote item, null when there is none. */
    private String getCachedPath(AudioItem item) {
        // Only REMOTE items that the cache marks as stored are looked up.
        if (cacheService == null || !item.isCacheable() || !cacheService.isStored(item.uri)) {
            return null;
        }
        String path = cacheService.getItemFilePath(item.uri);
        // The file is checked too, so a copy deleted from disk falls back to streaming.
        return (path != null && new File(path).exists()) ? path : null;
    }

    /** The current track cannot be played: it is dropped and the screens get an error. */
    private void fail() {
        // The message is built before stop, because stop clears currentItem and getTitle would
        // then return an empty string.
        errorMessage = getString(R.string.audio_error_playing, getTitle());
        stop();
        // onError runs after stop, so the screens get the Stopped state before the error.
        onError();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is cleared even when there was no player.
        prepared = false;
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
