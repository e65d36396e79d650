/*
 * Checks the main screen's behaviour under remote keys. Each test starts from a fresh launch on
 * data with no upgrade offer, presses keys through Box.press and reads the text that Box.screen
 * renders. The server request log tells cache hits from fetches, and resource dimensions tell the
 * full-screen from the small video window. Time passes with "wait:N", which is how segment ends,
 * tip timeouts and the hiding of the seek bar are reached.
 */
package com.lorvavik.huibo;

import static box.Box.press;
import static box.Box.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import box.Box;
import box.Servers;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity a;

    @Before
    public void start() throws Exception {
        // Data without an offer keeps the upgrade dialog from taking the key presses.
        a = Box.launch(Data.with(Data.NO_OFFER));
    }

    private void keys(String... keys) throws Exception {
        for (String key : keys) {
            press(a, key);
        }
    }

    private int dimen(int id) {
        // Truncated to int, as Box.screen does when comparing the surface width with full_width.
        return (int) a.getResources().getDimension(id);
    }

    private int requests(String part) {
        // Counts every logged URL containing part, across the whole launch.
        return (int) Servers.requests().stream().filter(u -> u.contains(part)).count();
    }

    @Test
    public void startUpShowsTheFirstChannelAndPlaysItsFirstProgramme() throws Exception {
        // Every view and dimension the app and Box.screen look up must exist, and every dimension
        // must be positive.
        int[] views = {R.id.loadImg, R.id.loadLayout, R.id.huiboListView, R.id.contentListView, R.id.gridview,
                R.id.surfaceView, R.id.mainTip, R.id.mainProgress, R.id.mainSeek, R.id.loadTip, R.id.mainSeekBox,
                R.id.infoTip, R.id.gridBg, R.id.surfaceCover, R.id.surfacePause, R.id.huibo_c_tv, R.id.huibo_c_item,
                R.id.seekCTime, R.id.pauseTime};
        for (int id : views) {
            assertNotNull(a.findViewById(id));
        }
        for (int id : new int[] {R.dimen.grid_bg_width, R.dimen.grid_bg_height, R.dimen.grid_bg_item,
                R.dimen.full_width, R.dimen.full_height, R.dimen.surface_width, R.dimen.surface_height,
                R.dimen.surface_top, R.dimen.surface_left}) {
            assertTrue(dimen(id) > 0);
        }
        String s = screen(a);
        assertTrue(s, s.contains("loading screen: 当前版本:1.0, picture: load_img"));
        assertTrue(s, s.contains("channels (focus):  [CCTV-1 综合]  湖南卫视"));
        // Seven dates: today selected first, then each of the six days before it.
        StringBuilder dates = new StringBuilder("dates:  [" + Data.date(0) + "]");
        for (int i = 1; i < 7; i++) {
            dates.append("  ").append(Data.date(i));
        }
        assertTrue(s, s.contains(dates));
        assertTrue(s, s.contains("  > 07:00 朝闻天下  <正在播放>\n    19:00 新闻联播\n"));
        assertTrue(s, s.contains("header: CCTV-1 综合 | " + Data.date(0).replace(' ', '/') + " 朝闻天下"));
        // The id names channel 0, today's date, programme 0 and segment n=0. 00:10:00 is the
        // segment length the server reports, not the programme's length.
        assertTrue(s, s.contains("video: small window, id=0-" + Data.val(0) + "-0&n=0 STARTED 00:00:00/00:10:00"));
        // Three seconds after start the loading screen must be gone.
        keys("wait:3");
        assertFalse(screen(a).contains("loading screen"));
    }

    @Test
    public void channelsChangeAndComeBackFromTheCache() throws Exception {
        keys("DPAD_DOWN");
        assertTrue(screen(a).contains("programmes:\n  > 10:00 天天向上\n    20:00 快乐大本营"));
        // Channel 1's list is fetched exactly once. Going back up must add no list.php request, so
        // channel 0 comes from the cache.
        assertEquals(1, requests("list.php?ch=1&"));
        int lists = requests("list.php");
        keys("DPAD_UP");
        assertTrue(screen(a).contains("programmes:\n  > 07:00 朝闻天下  <正在播放>"));
        assertEquals(lists, requests("list.php"));
    }

    @Test
    public void datesChangeWithRightAndLeftAndLeftOnTheFirstGoesBackToTheChannels() throws Exception {
        keys("ENTER", "DPAD_RIGHT", "DPAD_RIGHT");
        String s = screen(a);
        assertTrue(s, s.contains("[" + Data.date(2) + "]"));
        assertTrue(s, s.contains("programmes (focus):\n  > 07:00 朝闻天下\n"));
        assertEquals(1, requests("ch=0&date=" + Data.val(2)));
        // The date highlight is positioned by gridBg's left margin, two item widths for the third
        // date. Box.screen divides the margin by the item width to find the bracketed date.
        assertEquals(2 * dimen(R.dimen.grid_bg_item), ((RelativeLayout.LayoutParams) a.findViewById(R.id.gridBg).getLayoutParams()).leftMargin);
        keys("DPAD_LEFT", "DPAD_LEFT");
        assertTrue(screen(a).contains("[" + Data.date(0) + "]"));
        assertTrue(screen(a).contains("programmes (focus):\n  > 07:00 朝闻天下  <正在播放>"));
        // LEFT on the first date no longer changes the date, and focus returns to the channel
        // list.
        keys("DPAD_LEFT");
        assertTrue(a.findViewById(R.id.huiboListView).isFocused());
    }

    @Test
    public void enterPlaysAProgrammeOrTellsThatItHasNoRecording() throws Exception {
        keys("ENTER", "DPAD_DOWN", "ENTER");
        String s = screen(a);
        assertTrue(s, s.contains("    07:00 朝闻天下\n  > 19:00 新闻联播  <正在播放>"));
        assertTrue(s, s.contains(Data.date(0).replace(' ', '/') + " 新闻联播"));
        assertTrue(s, s.contains("id=0-" + Data.val(0) + "-1&n=0 STARTED"));
        assertEquals(1, requests("play.php?id=0-" + Data.val(0) + "-1&oemid="));
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) a.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        // Destroying and recreating the surface must leave the same segment playing once things
        // settle.
        holder.getCallbacks().forEach(c -> c.surfaceDestroyed(holder));
        holder.getCallbacks().forEach(c -> c.surfaceCreated(holder));
        Box.settle();
        assertTrue(screen(a).contains("id=0-" + Data.val(0) + "-1&n=0 STARTED"));
        keys("DPAD_DOWN", "ENTER");
        View tip = a.findViewById(R.id.infoTip);
        // The fourth row of the list has no recording, so ENTER shows this tip and does not change
        // the video.
        assertTrue(screen(a).contains("tip: 此节目暂无播放资源"));
        keys("DPAD_UP");
        assertEquals(View.GONE, tip.getVisibility());
        // The key that hides the tip is used up: the selection stays on the row that showed it.
        assertEquals(2, ((ListView) a.findViewById(R.id.contentListView)).getSelectedItemPosition());
        keys("ENTER", "wait:3");
        // ENTER on that row shows the tip again, and after three seconds it has hidden itself.
        assertEquals(View.GONE, tip.getVisibility());
        Path data = Data.with(Data.NO_OFFER);
        // Sets the number after the first programme's title from 25 to 0, the 25 matching that
        // programme's 00:25:00 total on the pause screen. The third ENTER then gets the
        // no-resource tip while the video stays in the small window.
        Files.writeString(data, Files.readString(data).replace("朝闻天下|25", "朝闻天下|0"));
        a = Box.launch(data);
        keys("ENTER", "ENTER", "ENTER");
        s = screen(a);
        assertTrue(s, s.contains("video: small window") && s.contains("tip: 此节目暂无播放资源"));
    }

    @Test
    public void enterOnThePlayingProgrammeGoesFullScreenAndBackReturns() throws Exception {
        // The first ENTER focuses the programmes and the second, on the programme already playing,
        // goes full screen.
        keys("ENTER", "ENTER");
        View surface = a.findViewById(R.id.surfaceView);
        assertEquals(dimen(R.dimen.full_width), surface.getLayoutParams().width);
        assertEquals(dimen(R.dimen.full_height), surface.getLayoutParams().height);
        // BACK in full screen only shrinks the video to the small window; the activity is not
        // finished.
        keys("BACK");
        RelativeLayout.LayoutParams small = (RelativeLayout.LayoutParams) surface.getLayoutParams();
        assertEquals(dimen(R.dimen.surface_width), small.width);
        assertEquals(dimen(R.dimen.surface_left), small.leftMargin);
        assertFalse(a.isFinishing());
    }

    @Test
    public void enterInFullScreenPausesAndResumes() throws Exception {
        keys("ENTER", "ENTER", "wait:65", "ENTER");
        assertFalse(screen(a).contains("STARTED"));
        // Paused shows the position against the programme's 25-minute total, while a running
        // segment shows it against its own 10 minutes.
        assertTrue(screen(a).contains("paused: 00:01:05/00:25:00"));
        keys("ENTER");
        assertTrue(screen(a).contains("STARTED 00:01:05/00:10:00"));
        assertEquals(View.GONE, a.findViewById(R.id.surfacePause).getVisibility());
    }

    @Test
    public void seekStepsATwentiethAndPlaysTheRightSegmentAtTheRightOffset() throws Exception {
        // Full screen on the 19:00 programme. Each DPAD_RIGHT is a twentieth of its 30 minutes, so
        // 8 steps give 12:00 and bar 40.
        keys("ENTER", "DPAD_DOWN", "ENTER", "ENTER");
        for (int i = 0; i < 8; i++) {
            keys("DPAD_RIGHT");
        }
        assertTrue(screen(a).contains("seek: 00:12:00/00:30:00  bar 40/100"));
        keys("ENTER");
        // 12:00 with 10-minute segments falls 2:00 into segment n=1.
        assertTrue(screen(a).contains("id=0-" + Data.val(0) + "-1&n=1 STARTED 00:02:00/00:10:00"));
        keys("wait:5");
        // The seek display hides itself within five seconds.
        assertFalse(screen(a).contains("seek:"));
        for (int i = 0; i < 25; i++) {
            keys("DPAD_RIGHT");
        }
        // 25 steps would pass the end, but the position stops at the total and the bar at 100; 25
        // LEFTs likewise stop at 0.
        assertTrue(screen(a).contains("seek: 00:30:00/00:30:00  bar 100/100"));
        keys("BACK");
        for (int i = 0; i < 25; i++) {
            keys("DPAD_LEFT");
        }
        assertTrue(screen(a).contains("seek: 00:00:00/00:30:00  bar 0/100"));
    }

    @Test
    public void theEndOfASegmentPlaysTheNextAndTheEndOfTheLastTheNextProgramme() throws Exception {
        // 601 s is one second past the first 600 s segment, so segment n=1 is playing at 00:00:01.
        keys("wait:601");
        assertTrue(screen(a).contains("id=0-" + Data.val(0) + "-0&n=1 STARTED 00:00:01/00:10:00"));
        // 601 + 900 = 1501 s, past the programme's 25 minutes, so the next programme starts at its
        // segment n=0.
        keys("wait:900");
        String s = screen(a);
        assertTrue(s, s.contains("  > 07:00 朝闻天下\n    19:00 新闻联播  <正在播放>"));
        assertTrue(s, s.contains("id=0-" + Data.val(0) + "-1&n=0 STARTED"));
        // 1201 s is one second past two 10-minute segments. The programme picked here ends with
        // segment n=1 PLAYBACK_COMPLETED and stays marked as playing.
        keys("ENTER", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "ENTER", "wait:1201");
        s = screen(a);
        assertTrue(s, s.contains("  > 20:00 焦点访谈  <正在播放>\nheader"));
        assertTrue(s, s.contains("id=0-" + Data.val(0) + "-3&n=1 PLAYBACK_COMPLETED"));
    }

    @Test
    public void backTwiceInTheSmallWindowFinishesAndAnotherKeyCancels() throws Exception {
        keys("BACK");
        // The first BACK only shows this tip. Any other key cancels it, so a later single BACK
        // does not finish, while two in a row do.
        assertTrue(screen(a).contains("tip: 再按返回键退出"));
        keys("DPAD_DOWN", "BACK");
        assertFalse(a.isFinishing());
        keys("BACK", "BACK");
        assertTrue(a.isFinishing());
    }

    @Test
    public void menuInflatesTheActivityMenu() throws Exception {
        keys("MENU");
        assertTrue(screen(a).contains("\nmenu:  设置"));
        // BACK closes the menu without showing the exit tip.
        keys("BACK");
        assertFalse(screen(a).contains("menu:"));
        assertFalse(screen(a).contains("再按返回键退出"));
    }
}
