/*
 * Checks which player MediaPlayerFactory builds for each constant and for each build product, that
 * setup copies the native VLC core, and the listener callbacks of the Android and VLC players.
 * Robolectric's ShadowMediaPlayer serves the media: the @Before step registers a one-second source
 * that plays to its end, one that fails half way, one whose setDataSource throws, and a URL
 * source. The play helper takes a new player through setDataSource, prepare, start and two seconds
 * of main-looper time, then returns what its listeners heard, in order.
 */
package com.lorvavik.gl.mediaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerFactoryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void media() {
        // MediaInfo(1000, 0) is a 1000 ms medium with no preparation delay, so the two seconds
        // idled in play reach its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("ok"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // The error fires 500 ms into playback with MEDIA_ERROR_UNKNOWN, whose value 1 is why the
        // tests expect "error 1".
        broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("broken"), broken);
        // For this source setDataSource throws IOException, so play records "refused" before it
        // reaches prepare.
        ShadowMediaPlayer.addException(DataSource.toDataSource("missing"), new IOException("no such stream"));
        // Registered under the whole URL string, because play hands sources containing "://" to
        // the Uri overload.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://media.example/live?ch=1"), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void createGivesThePlayerOfEachConstant() {
        assertEquals(AndroidMediaPlayer.class, MediaPlayerFactory.create(context, MediaPlayerFactory.MEDIA_PLAYER_ANDROID).getClass());
        assertEquals(MStarMediaPlayer.class, MediaPlayerFactory.create(context, MediaPlayerFactory.MEDIA_PLAYER_MSTAR).getClass());
        // The Rockchip constant yields no player at all, so a caller must be ready for null.
        assertNull(MediaPlayerFactory.create(context, MediaPlayerFactory.MEDIA_PLAYER_ROCKCHIP));
        assertEquals(VLCMediaPlayer.class, MediaPlayerFactory.create(context, MediaPlayerFactory.MEDIA_PLAYER_VLC).getClass());
    }

    @Test
    public void thePlatformPlayerFollowsBuildProductAndFallsBackToAndroid() {
        // Only the product string changes between the three calls: the first gives
        // MStarMediaPlayer, and the other two fall back to AndroidMediaPlayer.
        ShadowBuild.setProduct("MStarKaisers_ATV");
        assertEquals(MStarMediaPlayer.class, MediaPlayerFactory.createPlatformMediaPlayer(context).getClass());
        ShadowBuild.setProduct("rk31sdk");
        assertEquals(AndroidMediaPlayer.class, MediaPlayerFactory.createPlatformMediaPlayer(context).getClass());
        ShadowBuild.setProduct("sdk_google_atv");
        assertEquals(AndroidMediaPlayer.class, MediaPlayerFactory.createPlatformMediaPlayer(context).getClass());
    }

    @Test
    public void setupCopiesTheVlcCoreFromTheAssetsIntoTheAppsFolder() throws Exception {
        // setup must report success and leave a byte-for-byte copy of the asset under the data
        // dir's libs/armeabi. The expected bytes are read relative to the working directory, so
        // the test runs from the project root.
        assertTrue(MediaPlayerFactory.setup(context));
        File lib = new File(context.getApplicationInfo().dataDir, "libs/armeabi/libvlccore.so");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/togic/assets/libvlccore.so")), Files.readAllBytes(lib.toPath()));
    }

    /**
     * Opens source (a URI when it names a scheme) on a new player of the factory, plays it to its end once prepared
     * and lists what its listeners heard.
     */
    private List<String> play(int player, String source) {
        IMediaPlayer p = MediaPlayerFactory.create(context, player);
        List<String> heard = new ArrayList<>();
        // Each listener checks that it was handed this very player. A callback carrying any other
        // object is recorded as "... by another" and fails the comparison.
        p.setOnPreparedListener(mp -> heard.add(mp == p ? "prepared" : "prepared by another"));
        p.setOnCompletionListener(mp -> heard.add(mp == p ? "completion" : "completion by another"));
        p.setOnErrorListener((mp, what, extra) -> heard.add(mp == p ? "error " + what : "error by another"));
        try {
            // Sources with a scheme use the Context/Uri overload and the rest the String overload,
            // so both setDataSource paths are exercised.
            if (source.contains("://")) {
                p.setDataSource(context, Uri.parse(source));
            } else {
                p.setDataSource(source);
            }
        } catch (IOException e) {
            heard.add("refused");
        }
        try {
            // prepare still runs after a refused source. For the VLC player and "missing" the
            // expected events are "refused" then "error 1", so there the failure reaches the error
            // listener instead of throwing here.
            p.prepare();
        } catch (Exception e) {
            heard.add("prepare failed");
        }
        // The prepared callback is posted to the main looper, so the looper must be drained before
        // the list is checked for "prepared".
        shadowOf(Looper.getMainLooper()).idle();
        if (heard.contains("prepared")) {
            p.start();
        }
        // Two seconds exceed the 1000 ms media, so completion, or the error at 500 ms, has fired
        // before the list is returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return heard;
    }

    @Test
    public void theAndroidPlayerReportsPreparedCompletionAndError() {
        assertEquals(List.of("prepared", "completion"), play(MediaPlayerFactory.MEDIA_PLAYER_ANDROID, "ok"));
        assertEquals(List.of("prepared", "error 1"), play(MediaPlayerFactory.MEDIA_PLAYER_ANDROID, "broken"));
    }

    @Test
    public void theVlcPlayerReportsPreparedCompletionAndErrorFromItsEvents() {
        assertEquals(List.of("prepared", "completion"), play(MediaPlayerFactory.MEDIA_PLAYER_VLC, "ok"));
        assertEquals(List.of("prepared", "error 1"), play(MediaPlayerFactory.MEDIA_PLAYER_VLC, "broken"));
        assertEquals(List.of("refused", "error 1"), play(MediaPlayerFactory.MEDIA_PLAYER_VLC, "missing"));
        assertEquals(List.of("prepared", "completion"), play(MediaPlayerFactory.MEDIA_PLAYER_VLC, "http://media.example/live?ch=1"));
    }
}
