/*
 * Launches the app through Box.launch on data from Data.with and checks two effects of the
 * start-up check. A splash picture is fetched and shown on the next start, but not when the data's
 * push number is 0. An upgrade dialog appears only when the data offers another version of this
 * package, and confirming it downloads the package and opens the installer. Servers.requests lists
 * the URLs the app fetched, which is how the tests see downloads.
 */
package com.lorvavik.huibo;

import static box.Box.launch;
import static box.Box.press;
import static box.Box.screen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import box.Servers;

import com.ralteza.initauth.UpgradeProject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** InitAuth, started by MainActivity: the splash picture update and the upgrade offer. */
@RunWith(RobolectricTestRunner.class)
public class InitAuthTest {

    /**
     * Matches on the /files/ path suffix, so only requests for files the server serves are
     * counted.
     */
    private static boolean downloaded(String file) {
        return Servers.requests().stream().anyMatch(u -> u.endsWith("/files/" + file));
    }

    @Test
    public void aHigherPushNumberDownloadsTheSplashPictureThatTheNextStartShows() throws Exception {
        Path data = Data.with(Data.NO_OFFER);
        MainActivity first = launch(data);
        // The first request URL is the failure message. The start-up request must carry the
        // package name, the oemid, the installed version and a mac parameter.
        assertTrue(Servers.requests().get(0), Servers.requests().stream().anyMatch(u -> u.startsWith(
                "https://auth.vendor.example/auth.php?pn=com.lorvavik.huibo&oemid=robolectric&ver=1.0&mac=")));
        assertTrue(downloaded("splash.png"));
        assertTrue(screen(first).contains("picture: load_img"));
        // The second launch keeps the app's files, so the picture saved by the first launch
        // replaces load_img.
        MainActivity next = launch(data);
        assertTrue(screen(next).contains("picture: stored download"));
        // The second start on the same data must not fetch the picture again. This false also
        // shows that the request list starts afresh with each launch.
        assertFalse(downloaded("splash.png"));
    }

    @Test
    public void anEqualPushNumberDownloadsNothing() throws Exception {
        // Sets the loadpic line's push number to 0.
        launch(Data.with(Data.NO_OFFER, "loadpic|0|splash.png"));
        assertFalse(downloaded("splash.png"));
    }

    @Test
    public void aNewVersionIsOfferedAndConfirmingDownloadsAndOpensTheInstaller() throws Exception {
        MainActivity a = launch(Data.with());
        String s = screen(a);
        // Box.screen joins the message lines with a space and brackets the focused button, which
        // here is the confirm button.
        assertTrue(s, s.contains("dialog: 软件升级: 发现新版本1.1 修复了回看列表，是否升级?  [升级]  取消"));
        assertEquals("发现新版本1.1\n修复了回看列表，是否升级?",
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // ENTER presses the focused confirm button. press settles until the download thread has
        // ended, so the file is complete when read below.
        press(a, "ENTER");
        File apk = new File(UpgradeProject.getStringDownloadApkPath(a));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/huibo-1.1.apk")), Files.readAllBytes(apk.toPath()));
        // These two checks observe the setReadable and setExecutable calls made after the
        // download.
        assertTrue(Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OTHERS_READ));
        assertTrue(Files.getPosixFilePermissions(apk.toPath().getParent()).contains(PosixFilePermission.OTHERS_EXECUTE));
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(apk.getPath(), install.getData().getPath());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // A later start on data offering 1.1 must remove the saved package and show the shorter
        // message.
        launch(Data.with("version|com.lorvavik.huibo|1.1|huibo-1.1.apk|"));
        assertFalse(apk.exists());
        assertTrue(screen(a).contains("dialog: 软件升级: 新版本1.1，是否升级?"));
    }

    @Test
    public void decliningTheInstalledVersionOrAnotherPackageDownloadNothing() throws Exception {
        MainActivity a = launch(Data.with());
        // DPAD_RIGHT moves focus to the cancel button, and ENTER on it dismisses the dialog.
        press(a, "DPAD_RIGHT");
        press(a, "ENTER");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        for (String version : new String[] {Data.NO_OFFER, "version|com.other.app|1.1|huibo-1.1.apk|"}) {
            // reset clears the remembered dialog, so the null that follows proves that no dialog
            // was built for this data.
            ShadowDialog.reset();
            launch(Data.with(version));
            assertNull(ShadowDialog.getLatestDialog());
        }
        assertFalse(downloaded("huibo-1.1.apk"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
