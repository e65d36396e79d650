/*
 * THE START, a STAND-IN for the TV box: Robolectric plays the Android TV box that runs huibo. Box launches
 * MainActivity against the stand-in servers (Servers), lets ShadowMediaPlayer stand in for the box's decoder
 * (each segment's length read from the server), presses the remote keys named in -Dkeys and prints the screen
 * after each:
 *   mvn -B -q test -Dtest=Box -Dmaven.test.redirectTestOutputToFile=false -Dkeys="BACK DPAD_DOWN ENTER wait:5 BACK BACK"
 * Keys are KeyEvent names without KEYCODE_ (DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT, ENTER, BACK, MENU ...);
 * wait:N lets N seconds pass; restart starts the app again (files and settings kept). -Dhuibo.data=<file>
 * names other server data. The app's own log goes to target/box.log. The activity is never stopped or
 * destroyed: MainActivity.onStop ends the process.
 */
package box;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvavik.huibo.MainActivity;
import com.lorvavik.huibo.R;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Box {
    private static volatile ShadowMediaPlayer player;

    @Test
    public void run() throws Exception {
        PrintStream screen = System.out;
        System.setOut(new PrintStream(new FileOutputStream("target/box.log"), true, "UTF-8"));
        try {
            MainActivity a = launch(Servers.defaultData());
            screen.println("== start ==\n" + screen(a));
            for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
                if (key.equals("restart")) {
                    a = launch(Servers.defaultData());
                } else if (!key.isEmpty()) {
                    press(a, key);
                }
                screen.println("== " + key + " ==\n" + screen(a));
            }
        } finally {
            System.setOut(screen);
        }
    }

    /** Starts MainActivity as the box does, against the servers loaded with dataFile, and lets it settle. */
    public static MainActivity launch(Path dataFile) throws Exception {
        Servers.use(dataFile);
        ShadowMediaPlayer.setMediaInfoProvider(Box::decode);
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as the box's decoder
            player = shadow;
        });
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return a;
    }

    /** The box's decoder: reads the segment from the server; its length is the media's duration. */
    private static ShadowMediaPlayer.MediaInfo decode(DataSource source) {
        String url = ReflectionHelpers.getField(source, "dataSource");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                int ms = Integer.parseInt(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
                return new ShadowMediaPlayer.MediaInfo(ms, 0);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A remote key, down and up, to the window on top: the options menu, a dialog or else the activity. An arrow
     * that no view takes moves the focus, as Android's ViewRootImpl does; "wait:N" lets N seconds pass.
     */
    public static void press(Activity a, String key) throws Exception {
        if (key.startsWith("wait:")) {
            pass(Duration.ofSeconds(Long.parseLong(key.substring(5))));
            return;
        }
        int code = KeyEvent.class.getField("KEYCODE_" + key).getInt(null);
        int direction = code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT
                : code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : 0;
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            Object menu = optionsPanel(a);
            View root = menu != null ? ReflectionHelpers.getField(menu, "decorView")
                    : (dialog != null && dialog.isShowing() ? dialog.getWindow() : a.getWindow()).getDecorView();
            View focused = root.findFocus();
            boolean taken = root.dispatchKeyEvent(new KeyEvent(action, code));
            View next = taken || action != KeyEvent.ACTION_DOWN || direction == 0 || focused == null ? null
                    : focused.focusSearch(direction);
            if (next != null) {
                next.requestFocus(direction);
            }
            settle();
        }
    }

    /**
     * Runs what the app's threads (its unnamed "Thread-N") hand to the main thread until they have ended and the
     * servers are still (at most 20 s).
     */
    public static void settle() throws InterruptedException {
        ShadowLooper main = shadowOf(getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        for (int calm = 0; calm < 5 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            main.idle();
            boolean working = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().matches("Thread-\\d+"));
            calm = main.isIdle() && Servers.quiet(100) && !working ? calm + 1 : 0;
        }
    }

    /** Lets time pass on the box, stopping at each scheduled task so that the app's threads can follow. */
    public static void pass(Duration time) throws InterruptedException {
        ShadowLooper main = shadowOf(getMainLooper());
        long end = SystemClock.uptimeMillis() + time.toMillis();
        while (true) {
            long next = main.getNextScheduledTaskTime().toMillis();
            boolean last = next == 0 || next > end;
            main.idleFor(Duration.ofMillis(Math.max(0, (last ? end : next) - SystemClock.uptimeMillis())));
            settle();
            if (last) {
                return;
            }
        }
    }

    /** What the screen shows. */
    public static String screen(Activity a) {
        StringBuilder s = new StringBuilder();
        if (a.findViewById(R.id.loadLayout).isShown()) {
            int picture = ReflectionHelpers.getField(a.findViewById(R.id.loadImg), "mResource");
            s.append("loading screen: ").append(text(a, R.id.loadVersion)).append(", picture: ")
                    .append(picture == R.drawable.load_img ? "load_img" : "stored download").append('\n');
        }
        ListView channels = a.findViewById(R.id.huiboListView);
        s.append("channels").append(channels.isFocused() ? " (focus):" : ":");
        Adapter list = channels.getAdapter();
        for (int i = 0; list != null && i < list.getCount(); i++) {
            String title = ((TextView) list.getView(i, null, channels).findViewById(R.id.tv_title)).getText().toString();
            s.append(i == channels.getSelectedItemPosition() ? "  [" + title + "]" : "  " + title);
        }
        s.append("\ndates:");
        RelativeLayout.LayoutParams bg = (RelativeLayout.LayoutParams) a.findViewById(R.id.gridBg).getLayoutParams();
        int mark = bg.leftMargin / (int) a.getResources().getDimension(R.dimen.grid_bg_item);
        Adapter dates = ((android.widget.GridView) a.findViewById(R.id.gridview)).getAdapter();
        for (int i = 0; dates != null && i < dates.getCount(); i++) {
            @SuppressWarnings("unchecked")
            Map<String, String> d = (Map<String, String>) dates.getItem(i);
            String date = d.get("name") + " " + d.get("week");
            s.append(i == mark ? "  [" + date + "]" : "  " + date);
        }
        ListView programmes = a.findViewById(R.id.contentListView);
        s.append("\nprogrammes").append(programmes.isFocused() ? " (focus):" : ":");
        Adapter content = programmes.isShown() ? programmes.getAdapter() : null;
        for (int i = 0; content != null && i < content.getCount(); i++) {
            View row = content.getView(i, null, programmes);
            s.append(i == programmes.getSelectedItemPosition() ? "\n  > " : "\n    ").append(text(row, R.id.content_time))
                    .append(' ').append(text(row, R.id.content_title));
            if (row.findViewById(R.id.playing_str).getVisibility() == View.VISIBLE) {
                s.append("  <").append(text(row, R.id.playing_str)).append('>');
            }
        }
        s.append("\nheader: ").append(text(a, R.id.huibo_c_tv)).append(" | ").append(text(a, R.id.huibo_c_item).replace('\n', ' '));
        View surface = a.findViewById(R.id.surfaceView);
        boolean full = surface.getLayoutParams().width == (int) a.getResources().getDimension(R.dimen.full_width);
        s.append("\nvideo: ").append(full ? "full screen" : "small window");
        ShadowMediaPlayer p = player;
        if (p != null && p.getDataSource() != null) {
            String url = ReflectionHelpers.getField(p.getDataSource(), "dataSource");
            s.append(", ").append(url.substring(url.indexOf("id="))).append(' ').append(p.getState())
                    .append(' ').append(time(p.getCurrentPositionRaw())).append('/').append(time(p.getDurationRaw()));
        }
        if (a.findViewById(R.id.mainSeekBox).isShown()) {
            s.append("\nseek: ").append(text(a, R.id.seekCTime)).append("  bar ")
                    .append(((SeekBar) a.findViewById(R.id.mainSeek)).getProgress()).append("/100");
        }
        if (a.findViewById(R.id.surfacePause).isShown()) {
            s.append("\npaused: ").append(text(a, R.id.pauseTime));
        }
        for (int tip : new int[] {R.id.infoTip, R.id.mainTip, R.id.loadTip}) {
            if (a.findViewById(tip).isShown()) {
                s.append("\ntip: ").append(text(a, tip));
            }
        }
        if (a.findViewById(R.id.mainProgress).isShown()) {
            s.append("\n(progress spinner)");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            AlertDialog alert = (AlertDialog) dialog;
            s.append("\ndialog: ").append(shadowOf(alert).getTitle()).append(": ").append(shadowOf(alert).getMessage().toString().replace('\n', ' '));
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button b = alert.getButton(which);
                s.append(b.isFocused() ? "  [" + b.getText() + "]" : "  " + b.getText());
            }
        }
        Object panel = optionsPanel(a);
        if (panel != null) {
            Menu menu = ReflectionHelpers.getField(panel, "menu");
            s.append("\nmenu:");
            for (int i = 0; i < menu.size(); i++) {
                s.append("  ").append(menu.getItem(i).getTitle());
            }
        }
        Intent started = shadowOf(a).getNextStartedActivity();
        if (started != null) {
            s.append("\nstarted: ").append(started.getAction()).append(' ').append(started.getData()).append(' ').append(started.getType());
        }
        if (a.isFinishing()) {
            s.append("\nactivity finished");
        }
        return s.toString();
    }

    /** The activity's options menu panel when it is open, else null. */
    private static Object optionsPanel(Activity a) {
        Object[] panels = ReflectionHelpers.getField(a.getWindow(), "mPanels");
        Object panel = panels == null ? null : panels[0];
        return panel != null && (boolean) ReflectionHelpers.getField(panel, "isOpen") ? panel : null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String time(int ms) {
        SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(ms);
    }
}
