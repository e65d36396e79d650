/*
 * Wraps a single android.media.MediaPlayer behind the IMediaPlayer API. Each control call is
 * passed straight to that player. The constructor also registers one adapter per MediaPlayer
 * event; each adapter re-raises its event on whichever IMediaPlayer listener is set at that
 * moment, passing this wrapper rather than the raw player. Because the adapters read the inherited
 * listener fields only when an event fires, listeners may be set before or after construction and
 * swapped at any time. The wrapped player is created once per instance and is reached from outside
 * only through getNativeMediaPlayer, which setNextMediaPlayer uses to chain two wrappers.
 */
package com.lorvavik.gl.mediaplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

/**
 * 系统播放器：把 {@link IMediaPlayer} 的调用交给 {@link MediaPlayer}，并把它的事件转给 IMediaPlayer 的监听器。
 */
public class AndroidMediaPlayer extends IMediaPlayer {

    /**
     * Created in the constructor and never replaced, so every method acts on the same player;
     * after release() that player is unusable and the forwarded calls fail as MediaPlayer does
     * after release.
     */
    private MediaPlayer mMediaPlayer = null;

    public AndroidMediaPlayer(Context context) {
        super(context);
        mMediaPlayer = new MediaPlayer();
        // The adapters must be registered before any data source is set, because a later
        // prepareAsync reports readiness only through the registered OnPreparedListener.
        initListener();
    }

    /**
     * Every adapter checks its listener field for null when the event fires, so an event with no
     * listener is dropped, or, for error and info, reported back to MediaPlayer as unhandled.
     */
    private void initListener() {
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mOnPreparedListener != null) {
                    // Passes AndroidMediaPlayer.this rather than mp, so listeners only ever see
                    // the IMediaPlayer wrapper and never the raw MediaPlayer.
                    mOnPreparedListener.onPrepared(AndroidMediaPlayer.this);
                }
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(AndroidMediaPlayer.this);
                }
            }
        });
        mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (mOnSeekCompleteListener != null) {
                    mOnSeekCompleteListener.onSeekComplete(AndroidMediaPlayer.this);
                }
            }
        });
        mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                if (mOnVideoSizeChangedListener != null) {
                    mOnVideoSizeChangedListener.onVideoSizeChanged(AndroidMediaPlayer.this, width, height);
                }
            }
        });
        mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (mOnBufferingUpdateListener != null) {
                    mOnBufferingUpdateListener.onBufferingUpdate(AndroidMediaPlayer.this, percent);
                }
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returns false when no listener is set or the listener declines the error;
                // MediaPlayer then treats the error as unhandled and calls its completion
                // listener, so mOnCompletionListener also fires after an unhandled error.
                return mOnErrorListener != null && mOnErrorListener.onError(AndroidMediaPlayer.this, what, extra);
            }
        });
        mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // The boolean tells MediaPlayer whether the info event was handled; with no
                // listener set it is false.
                return mOnInfoListener != null && mOnInfoListener.onInfo(AndroidMediaPlayer.this, what, extra);
            }
        });
    }

    @Override
    public void setDisplay(SurfaceHolder surfaceHolder) {
        mMediaPlayer.setDisplay(surfaceHolder);
    }

    @Override
    public void setSurface(Surface surface) {
        mMediaPlayer.setSurface(surface);
    }

    @Override
    public void setVideoScalingMode(int ScalingMode) {
        mMediaPlayer.setVideoScalingMode(ScalingMode);
    }

    /**
     * Each setDataSource overload forwards its arguments unchanged, so MediaPlayer's state rule
     * applies: the player must be idle (new or after reset()) or the call throws
     * IllegalStateException.
     */
    @Override
    public void setDataSource(Context context, Uri uri) throws IllegalArgumentException,
            SecurityException, IllegalStateException, IOException {
        mMediaPlayer.setDataSource(context, uri);
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers)
            throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
        mMediaPlayer.setDataSource(context, uri, headers);
    }

    @Override
    public void setDataSource(String path) throws IllegalArgumentException, SecurityException,
            IllegalStateException, IOException {
        mMediaPlayer.setDataSource(path);
    }

    @Override
    public void setDataSource(FileDescriptor fileDescriptor) throws IllegalArgumentException,
            IllegalStateException, IOException {
        mMediaPlayer.setDataSource(fileDescriptor);
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length)
            throws IllegalArgumentException, IllegalStateException, IOException {
        mMediaPlayer.setDataSource(fd, offset, length);
    }

    @Override
    public void prepare() throws IllegalStateException, IOException {
        mMediaPlayer.prepare();
    }

    @Override
    public void prepareAsync() {
        // Returns at once; readiness arrives later through the onPrepared adapter registered in
        // initListener, and start() should wait for that callback.
        mMediaPlayer.prepareAsync();
    }

    @Override
    public void start() {
        mMediaPlayer.start();
    }

    @Override
    public void pause() {
        mMediaPlayer.pause();
    }

    @Override
    public void stop() {
        mMediaPlayer.stop();
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        mMediaPlayer.setWakeMode(context, mode);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        mMediaPlayer.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public int getVideoWidth() {
        return mMediaPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mMediaPlayer.getVideoHeight();
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    @Override
    public void seekTo(int msec) {
        // The position is in milliseconds; the end of the seek is reported asynchronously through
        // mOnSeekCompleteListener.
        mMediaPlayer.seekTo(msec);
    }

    @Override
    public int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    @Override
    public void setNextMediaPlayer(IMediaPlayer next) {
        // next must wrap a MediaPlayer (an AndroidMediaPlayer or a subclass such as
        // MStarMediaPlayer), or the cast throws ClassCastException; passing null forwards null,
        // leaving no player chained after this one.
        mMediaPlayer.setNextMediaPlayer(next != null ? (MediaPlayer) next.getNativeMediaPlayer() : null);
    }

    @Override
    public void release() {
        // Frees the wrapped player for good, so this wrapper cannot be reused; reset() instead
        // returns the same player to idle, ready for a new data source.
        mMediaPlayer.release();
    }

    @Override
    public void reset() {
        mMediaPlayer.reset();
    }

    @Override
    public void setAudioStreamType(int streamtype) {
        mMediaPlayer.setAudioStreamType(streamtype);
    }

    @Override
    public void setLooping(boolean looping) {
        mMediaPlayer.setLooping(looping);
    }

    @Override
    public boolean isLooping() {
        return mMediaPlayer.isLooping();
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        mMediaPlayer.setVolume(leftVolume, rightVolume);
    }

    @Override
    public void setVolume(float volume) {
        // Applies one level to both channels; for example setVolume(0.5f) becomes setVolume(0.5f,
        // 0.5f).
        setVolume(volume, volume);
    }

    @Override
    public void setAudioSessionId(int sessionId) {
        mMediaPlayer.setAudioSessionId(sessionId);
    }

    @Override
    public int getAudioSessionId() {
        return mMediaPlayer.getAudioSessionId();
    }

    @Override
    public void attachAuxEffect(int effectId) {
        mMediaPlayer.attachAuxEffect(effectId);
    }

    @Override
    public void setAuxEffectSendLevel(float level) {
        mMediaPlayer.setAuxEffectSendLevel(level);
    }

    /**
     * MediaPlayer's track info has no IMediaPlayer form; as in VLCMediaPlayer, none is given.
     */
    @Override
    public TrackInfo[] getTrackInfo() {
        return null;
    }

    @Override
    public void addTimedTextSource(String path, String mimeType) throws IllegalArgumentException,
            IllegalStateException, IOException {
        mMediaPlayer.addTimedTextSource(path, mimeType);
    }

    @Override
    public void addTimedTextSource(Context context, Uri uri, String mimeType)
            throws IllegalArgumentException, IllegalStateException, IOException {
        mMediaPlayer.addTimedTextSource(context, uri, mimeType);
    }

    @Override
    public void addTimedTextSource(FileDescriptor fileDescriptor, String mimeType) {
        mMediaPlayer.addTimedTextSource(fileDescriptor, mimeType);
    }

    @Override
    public void addTimedTextSource(FileDescriptor fileDescriptor, long offset, long length,
            String mimeType) {
        mMediaPlayer.addTimedTextSource(fileDescriptor, offset, length, mimeType);
    }

    @Override
    public Bitmap captureVideoThumbnail(String videoPath, int width, int height) {
        return null;
    }

    /**
     * All three track kinds call MediaPlayer.selectTrack or deselectTrack, so index is a position
     * in MediaPlayer's single track list, not a count within the video, audio or subtitle tracks
     * alone.
     */
    @Override
    public void selectVideoTrack(int index) {
        mMediaPlayer.selectTrack(index);
    }

    @Override
    public void deselectVideoTrack(int index) {
        mMediaPlayer.deselectTrack(index);
    }

    @Override
    public void selectAudioTrack(int index) {
        mMediaPlayer.selectTrack(index);
    }

    @Override
    public void deselectAudioTrack(int index) {
        mMediaPlayer.deselectTrack(index);
    }

    @Override
    public void selectSubtitleTrack(int index) {
        mMediaPlayer.selectTrack(index);
    }

    @Override
    public void deselectSubtitleTrack(int index) {
        mMediaPlayer.deselectTrack(index);
    }

    @Override
    public void setSubtitleShown(boolean shown) {
    }

    @Override
    protected Object getNativeMediaPlayer() {
        // Returns the wrapped MediaPlayer itself, which setNextMediaPlayer casts back when another
        // wrapper is chained to this one.
        return mMediaPlayer;
    }
}
