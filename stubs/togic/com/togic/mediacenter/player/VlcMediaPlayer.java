/*
 * STAND-IN for Togic's native VLC player (com.togic.mediacenter.player.VlcMediaPlayer), which can't be had here.
 * It holds only the members that com.lorvavik.gl.mediaplayer.VLCMediaPlayer calls, plays through
 * android.media.MediaPlayer (Robolectric's ShadowMediaPlayer on the box stand-in) and reports to its listener
 * the VLC events that VLCMediaPlayer.dealEvent reads: 3 opened (booleanValue: success), 265 end reached,
 * 266 error, 267 time changed (longValue: position in ms), sent while playing and when a seek lands.
 */
package com.togic.mediacenter.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.IOException;

/**
 * Wraps an android.media.MediaPlayer and turns its prepared, completion, error and seek-complete
 * callbacks into VlcEvent objects for the one registered listener, while a main-looper Handler
 * reposts a time-changed event every second for as long as the player reports that it is playing;
 * start, stop, release, a new data source and completion or error all remove any pending post
 * before anything else.
 */
public class VlcMediaPlayer {
    private static final int EVENT_OPENED = 3;
    private static final int EVENT_END_REACHED = 265;
    private static final int EVENT_ERROR = 266;
    private static final int EVENT_TIME_CHANGED = 267;
    private static final long TIME_STEP_MS = 1000;

    public static class VlcEvent {
        public int eventType;
        public boolean booleanValue;
        public long longValue;
        public float floatValue;
    }

    public interface OnVlcEventListener {
        void onVlcEvent(VlcEvent event);
    }

    private final MediaPlayer player = new MediaPlayer();
    private final Handler clock = new Handler(Looper.getMainLooper());
    private OnVlcEventListener listener;

    private final Runnable timeChanged = new Runnable() {
        @Override
        public void run() {
            if (player.isPlaying()) {
                send(EVENT_TIME_CHANGED, true, player.getCurrentPosition());
                clock.postDelayed(this, TIME_STEP_MS);
            }
        }
    };

    public VlcMediaPlayer() {
        player.setOnPreparedListener(mp -> send(EVENT_OPENED, true, 0));
        player.setOnCompletionListener(mp -> {
            clock.removeCallbacks(timeChanged);
            send(EVENT_END_REACHED, true, mp.getCurrentPosition());
        });
        player.setOnErrorListener((mp, what, extra) -> {
            clock.removeCallbacks(timeChanged);
            send(EVENT_ERROR, false, what);
            return true;
        });
        player.setOnSeekCompleteListener(mp -> send(EVENT_TIME_CHANGED, true, mp.getCurrentPosition()));
    }

    public void setOnEventListener(OnVlcEventListener listener) {
        this.listener = listener;
    }

    private void send(int type, boolean ok, long value) {
        OnVlcEventListener l = listener;
        if (l != null) {
            VlcEvent event = new VlcEvent();
            event.eventType = type;
            event.booleanValue = ok;
            event.longValue = value;
            l.onVlcEvent(event);
        }
    }

    public void nativeAttachSurface(Surface surface) {
        player.setSurface(surface);
    }

    public void nativeDetachSurface() {
        player.setSurface(null);
    }

    /** Opens nothing yet: like VLC, the source is opened by prepare. */
    public void nativeSetDataSource(String path, String[] options, int offset, int length) throws IOException {
        clock.removeCallbacks(timeChanged);
        player.reset();
        player.setDataSource(path);
    }

    public void nativePrepare() {
        try {
            player.prepare();
        } catch (Exception e) {
            send(EVENT_OPENED, false, 0);
        }
    }

    public void nativePrepareAsync() {
        player.prepareAsync();
    }

    public void nativeStart() {
        player.start();
        clock.removeCallbacks(timeChanged);
        clock.post(timeChanged);
    }

    public void nativePause() {
        player.pause();
    }

    public void nativeStop() {
        clock.removeCallbacks(timeChanged);
        player.stop();
    }

    public int nativeGetVideoWidth() {
        return player.getVideoWidth();
    }

    public int nativeGetVideoHeight() {
        return player.getVideoHeight();
    }

    public boolean nativeIsPlaying() {
        return player.isPlaying();
    }

    public void nativeSeekTo(int msec) {
        player.seekTo(msec);
    }

    public int nativeGetCurrentPosition() {
        return player.getCurrentPosition();
    }

    public int nativeGetDuration() {
        return player.getDuration();
    }

    public void nativeRelease() {
        clock.removeCallbacks(timeChanged);
        player.release();
    }
}
