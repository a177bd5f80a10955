/*
 * A soundboard flavour of AudioService that returns fixed level and type ids and exposes its own
 * action strings. onStartCommand routes each incoming intent by its action to the matching
 * playback method. A play request while already playing first seeks the track back to zero, so
 * repeated presses restart the sound. Once the media player is prepared, the service marks itself
 * Playing and refreshes the notification. The pause, resume, error, completion, track-event and
 * source-change hooks do nothing here.
 */
package com.Velmerel.Velmerel;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Audio service running a soundboard.
 */
public class SoundboardService extends AudioService {

    @Override
    final int getLevel() {
        return 1;
    }

    @Override
    final int getTypeId() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        return PLAY_ACTION;
    }

    @Override
    public final String getPauseAction() {
        return PAUSE_ACTION;
    }

    @Override
    public final String getStopAction() {
        return STOP_ACTION;
    }

    @Override
    public final String getSkipAction() {
        return SKIP_ACTION;
    }

    @Override
    public final String getRewindAction() {
        return REWIND_ACTION;
    }

    /**
     * Starts the audio track, rewinding to the start if it is already playing.
     */
    @Override
    final void play(Intent sourceData) {

        // The seek happens only when all three conditions hold: the state is Playing, a player
        // exists, and that player supports SEEK_TO. In any other case the track is not rewound.
        if (state == PlaybackState.Playing && player != null && player.supports(PlayerCommand.Action.SEEK_TO)) {
            player.seekTo(0);
        }
        // The base play runs in every case, whether or not the track was rewound first.
        super.play(sourceData);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Called when the media player is prepared.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

        setState(PlaybackState.Playing);
        // The notification text is the title followed by the localized "playing" string in
        // parentheses.
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    protected final void onPause() {

    }

    @Override
    protected final void onResume() {

    }

    @Override
    protected final void onError() {

    }

    @Override
    protected final void onComplete() {

    }

    @Override
    protected final void onTrackEvent(String tag, long mseconds) {

    }

    @Override
    protected final void onSourceChanged(String title) {
        // no event
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle intent actions
        if (intent != null) {
            // Get the requested action
            final String action = intent.getAction();
            // Play...
            if (PLAY_ACTION.equals(action)) {
                play(intent);
            }
            // Pause...
            else if (PAUSE_ACTION.equals(action)) {
                pause(true);
            }
            // Skip...
            else if (SKIP_ACTION.equals(action)) {
                skip();
            }
            // Stop...
            else if (STOP_ACTION.equals(action)) {
                stop();
            }
            // Rewind...
            else if (REWIND_ACTION.equals(action)) {
                rewind();
            }
            // Play from URL...
            else if (URL_ACTION.equals(action)) {
                playUrl(intent);
            }
            // Pause if playing...
            else if (PAUSE_IF_PLAYING_ACTION.equals(action)) {
                pauseIfPlaying();
            }
            // Play if paused...
            else if (PLAY_IF_PAUSED_ACTION.equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY tells the system not to recreate the service after it has been killed.
        return START_NOT_STICKY;
    }

    @Override
    final void requestAudioFocus() {
        // The request is skipped when focus is already held or there is no client. The state
        // changes only when requestFocus returns true, so a refused request is tried again on the
        // next call.
        if (sourceState != SourceState.Focused && mClient != null && mClient.requestFocus(3)) {
            sourceState = SourceState.Focused;
        }
    }

    /**
     * onStartCommand compares these strings with equals, so an intent must carry exactly one of
     * these values to be acted on.
     */
    public final static String PLAY_ACTION = "com.Velmerel.Velmerel.soundboard.action.PLAY";
    public final static String PAUSE_ACTION = "com.Velmerel.Velmerel.soundboard.action.PAUSE";
    public final static String SKIP_ACTION = "com.Velmerel.Velmerel.soundboard.action.SKIP";
    public final static String STOP_ACTION = "com.Velmerel.Velmerel.soundboard.action.STOP";
    public final static String REWIND_ACTION = "com.Velmerel.Velmerel.soundboard.action.REWIND";
    public final static String URL_ACTION = "com.Velmerel.Velmerel.soundboard.action.URL";
    public final static String PAUSE_IF_PLAYING_ACTION = "com.Velmerel.Velmerel.soundboard.action.PAUSE_IF_PLAYING";
    public final static String PLAY_IF_PAUSED_ACTION = "com.Velmerel.Velmerel.soundboard.action.PLAY_IF_PAUSED";
}
