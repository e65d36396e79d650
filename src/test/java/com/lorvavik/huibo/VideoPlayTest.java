/*
 * Checks how VideoPlay maps a seek to a segment and an offset. It uses three segments of 300000,
 * 600000 and 600000 ms, a total of 1500000. Each next_step moves a twentieth of the total, 75000
 * ms. Nine steps give 675000, which is 375000 into segment1 once segment0's 300000 is subtracted.
 * Twenty more steps go past the end and land at 600000 in segment2, the end of the last segment.
 */
package com.lorvavik.huibo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import box.Box;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayTest {
    private ShadowMediaPlayer player;

    @Test
    public void seekFindsTheSegmentAndOffsetFromEachSegmentsOwnLength() throws Exception {
        ArrayList<ArrayList<String>> playList = new ArrayList<>();
        // The first segment is shorter than the others, so the offset is right only when each
        // segment's own length is subtracted.
        int[] lengths = {300000, 600000, 600000};
        for (int i = 0; i < lengths.length; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("segment" + i), new ShadowMediaPlayer.MediaInfo(lengths[i], 0));
            playList.add(new ArrayList<>(Arrays.asList("segment" + i, String.valueOf(lengths[i]))));
        }
        // Keeps the shadow of the latest MediaPlayer created, which is the one playing after each
        // go.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        Activity a = Robolectric.setupActivity(Activity.class);
        Handler handler = new Handler(Looper.getMainLooper());
        VideoPlay video = new VideoPlay(new SurfaceView(a), playList, a, new SeekBar(a), handler, new ProgressBar(a),
                "1500000", handler, new TextView(a));
        for (int i = 0; i < 9; i++) {
            video.next_step();
        }
        video.go();
        // Drains the main looper and waits for the app's threads, so the new data source and
        // position are set before they are read.
        Box.settle();
        assertEquals(DataSource.toDataSource("segment1"), player.getDataSource());
        assertEquals(375000, player.getCurrentPositionRaw());
        for (int i = 0; i < 20; i++) {
            video.next_step();
        }
        video.go();
        Box.settle();
        assertEquals(DataSource.toDataSource("segment2"), player.getDataSource());
        assertEquals(600000, player.getCurrentPositionRaw());
    }
}
