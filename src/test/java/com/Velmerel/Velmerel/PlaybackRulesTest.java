/*
 * Checks AudioService and SoundboardService against playlists built only from assets, so no track
 * needs the network until the soundboard's URL step. play sets the playlist on AudioService,
 * starts its play action and waits until it plays. complete fires the player's completion listener
 * and pumps, so the service's reaction to a track ending can be checked. Shuffle is tested on the
 * Playlist directly, and audio focus through the shadow AudioManager's next focus response.
 */
package com.Velmerel.Velmerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The rules playback rests on: list order, repeat at the end of the list, shuffle, audio focus. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    private final Host host = new Host();

    /**
     * Alternates track1.mp3 and track2.mp3, so neighbouring tracks differ; titles run "track 0",
     * "track 1" and so on, and are passed for two of the text arrays.
     */
    private static Playlist playlist(int tracks) {
        String[] files = new String[tracks];
        String[] titles = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = i % 2 == 0 ? "track1.mp3" : "track2.mp3";
            titles[i] = "track " + i;
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder("id", "title").addTracks(files, titles, titles, types).build();
    }

    private void play(Playlist list, int index) {
        host.audio.setPlaylist(list);
        // The play action string comes from the service itself, and TRACK_INDEX picks the starting
        // track.
        host.app.startService(new Intent(host.audio.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.Velmerel.Velmerel.extra.TRACK_INDEX", index));
        host.until("playing", () -> host.audio.isPlaying());
    }

    private void complete() {
        // The player field is read straight from the service, so this is the shadow of its live
        // MediaPlayer.
        ShadowMediaPlayer player = shadowOf(host.audio.player);
        // Fires completion as if the track had ended; the pump then runs any intents and
        // main-thread work that follow.
        player.invokeCompletionListener();
        host.pump();
    }

    @Test
    public void endOfListStopsRepeatsOrWraps() {
        Playlist list = playlist(2);
        play(list, 1);
        complete();
        assertFalse("repeat off: the last track ends the list", host.audio.isPlaying());

        // With ALL_TRACKS, finishing the last track of a two-track list (index 1) wraps to index 0
        // and keeps playing.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(list, 1);
        complete();
        assertEquals(0, list.getCurrentIndex());
        assertTrue(host.audio.isPlaying());

        // ONE_TRACK replays the current track, index 0, instead of moving on to 1.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        complete();
        assertEquals(0, list.getCurrentIndex());
        assertTrue(host.audio.isPlaying());

        // A one-track list checks that wrapping from index 0 back to itself still plays.
        Playlist one = playlist(1);
        one.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(one, 0);
        complete();
        assertTrue("a one-track list repeats", host.audio.isPlaying());
    }

    /**
     * The titles in list order, used to compare orders, and as sets to compare the tracks held.
     */
    private static List<String> order(Playlist list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            titles.add(list.getItem(i).title);
        }
        return titles;
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndEveryTrack() {
        Playlist list = playlist(8);
        list.setCurrentIndex(5);
        AudioItem current = list.getCurrentItem();
        List<String> before = order(list);
        boolean reordered = false;
        // Up to five tries, because a single shuffle may happen to keep the order.
        for (int k = 0; k < 5 && !reordered; k++) {
            list.shuffle();
            // Identity, not equality: after each shuffle the current item must be the very same
            // object.
            assertTrue(current == list.getCurrentItem());
            // Equal title sets mean no track was lost in the shuffle.
            assertEquals(new HashSet<>(before), new HashSet<>(order(list)));
            reordered = !before.equals(order(list));
        }
        assertTrue(reordered);
    }

    @Test
    public void refusedFocusPlaysNothing() {
        AudioManager audioManager = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // The next focus request fails, so the play start that follows must not begin playback.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        host.audio.setPlaylist(playlist(2));
        host.app.startService(new Intent(host.audio.getPlayAction(), null, host.app, AudioService.class));
        // A single pump is enough because nothing should start; until would wait for playing until
        // it timed out.
        host.pump();
        assertFalse(host.audio.isPlaying());
    }

    @Test
    public void soundboardActsOnItsActions() {
        // Built through host.service, so the intents sent below reach this same instance.
        SoundboardService board = (SoundboardService) host.service(SoundboardService.class, new Intent());
        Playlist list = playlist(2);
        board.setPlaylist(list);
        send(SoundboardService.PLAY_ACTION);
        host.until("it plays", () -> board.isPlaying());
        // Pause is checked right after one pump, without waiting.
        send(SoundboardService.PAUSE_ACTION);
        assertTrue(board.isPaused());
        // PLAY_IF_PAUSED resumes because the board is paused, and PAUSE_IF_PLAYING then pauses it
        // again.
        send(SoundboardService.PLAY_IF_PAUSED_ACTION);
        host.until("it plays again", () -> board.isPlaying());
        send(SoundboardService.PAUSE_IF_PLAYING_ACTION);
        assertTrue(board.isPaused());
        // SKIP moves to index 1 and REWIND back to 0, with playback running after each.
        send(SoundboardService.SKIP_ACTION);
        host.until("the next one plays", () -> list.getCurrentIndex() == 1 && board.isPlaying());
        send(SoundboardService.REWIND_ACTION);
        host.until("the first one plays", () -> list.getCurrentIndex() == 0 && board.isPlaying());
        // URL_ACTION carries the address as the intent's data and plays it as a stream, not from
        // the list.
        host.app.startService(new Intent(SoundboardService.URL_ACTION, android.net.Uri.parse("http://localhost:8765/tracks/remote1.mp3"),
                host.app, SoundboardService.class));
        host.until("the address plays", () -> board.isPlaying() && board.isStreaming());
        send(SoundboardService.STOP_ACTION);
        assertTrue(board.isStopped());
    }

    private void send(String action) {
        host.app.startService(new Intent(action, null, host.app, SoundboardService.class));
        host.pump();
    }
}
