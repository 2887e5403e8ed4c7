/*
 * Checks that MusicScorePlayer calls its listener on play and on pause. After reset, a listener
 * set again is no longer called on play.
 */
package com.soltevo.musiccore.app;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicScorePlayerTest {
    @Test
    public void playAndPauseReachListenerUntilReset() {
        final List<String> calls = new ArrayList<>();
        MusicScorePlayer.MusicScorePlayerListener listener = new MusicScorePlayer.MusicScorePlayerListener() {
            @Override
            public void onPause() {
                calls.add("pause");
            }

            @Override
            public void onPlay() {
                calls.add("play");
            }
        };
        MusicScorePlayer player = new MusicScorePlayer();
        player.init();
        player.setListener(listener);
        player.play();
        player.pause();
        // After reset the second play adds nothing, so only "play" and "pause" are recorded even
        // though the listener is set again.
        player.reset();
        player.setListener(listener);
        player.play();
        assertEquals(Arrays.asList("play", "pause"), calls);
    }
}
