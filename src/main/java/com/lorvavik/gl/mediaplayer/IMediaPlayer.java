/*
 * Defines a player API modelled on android.media.MediaPlayer, so that callers can drive different
 * playback engines through one type. The base class keeps one listener of each event kind in
 * protected fields set by the setOn...Listener methods. Subclasses read those fields when their
 * engine reports an event and pass the IMediaPlayer itself as the source. Everything else is
 * abstract and left to each engine, including getNativeMediaPlayer, which exposes the engine
 * object so that one implementation can reach another's, as chaining with setNextMediaPlayer
 * needs.
 */
package com.lorvavik.gl.mediaplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

/**
 * 播放器接口：各平台播放器（Android、MStar、VLC）的共同父类，方法与 {@link android.media.MediaPlayer} 对应。
 */
public abstract class IMediaPlayer {

    public interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height);
    }

    /**
     * percent is the share of the media buffered so far, from 0 to 100.
     */
    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }

    /**
     * The result tells the engine whether the error was handled; AndroidMediaPlayer passes it back
     * to MediaPlayer, where false leads on to a completion event as well.
     */
    public interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    /** 音视频轨道信息。 */
    public static class TrackInfo {
    }

    /**
     * Each field holds at most one listener: a setter replaces the previous one, and null turns
     * that event off. The fields are protected so subclasses can call them directly, and
     * subclasses must check for null first.
     */
    protected OnPreparedListener mOnPreparedListener;
    protected OnCompletionListener mOnCompletionListener;
    protected OnSeekCompleteListener mOnSeekCompleteListener;
    protected OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    protected OnBufferingUpdateListener mOnBufferingUpdateListener;
    protected OnErrorListener mOnErrorListener;
    protected OnInfoListener mOnInfoListener;

    public IMediaPlayer(Context context) {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public abstract void setDisplay(SurfaceHolder surfaceHolder);

    public abstract void setSurface(Surface surface);

    public abstract void setVideoScalingMode(int ScalingMode);

    /**
     * These overloads mirror MediaPlayer's; in the Android implementation one of them must be
     * called before prepare or prepareAsync.
     */
    public abstract void setDataSource(Context context, Uri uri) throws IllegalArgumentException,
            SecurityException, IllegalStateException, IOException;

    public abstract void setDataSource(Context context, Uri uri, Map<String, String> headers)
            throws IllegalArgumentException, SecurityException, IllegalStateException, IOException;

    public abstract void setDataSource(String path) throws IllegalArgumentException, SecurityException,
            IllegalStateException, IOException;

    public abstract void setDataSource(FileDescriptor fileDescriptor) throws IllegalArgumentException,
            IllegalStateException, IOException;

    public abstract void setDataSource(FileDescriptor fd, long offset, long length)
            throws IllegalArgumentException, IllegalStateException, IOException;

    public abstract void prepare() throws IllegalStateException, IOException;

    /**
     * Returns before preparation ends; the end of preparation is signalled through the
     * OnPreparedListener set on this object.
     */
    public abstract void prepareAsync();

    public abstract void start();

    public abstract void pause();

    public abstract void stop();

    public abstract void setWakeMode(Context context, int mode);

    public abstract void setScreenOnWhilePlaying(boolean screenOn);

    public abstract int getVideoWidth();

    public abstract int getVideoHeight();

    public abstract boolean isPlaying();

    /**
     * msec counts milliseconds from the start of the media, the same unit that getCurrentPosition
     * and getDuration use.
     */
    public abstract void seekTo(int msec);

    public abstract int getCurrentPosition();

    public abstract int getDuration();

    /**
     * Implementations may require next to be backed by the same engine type; the Android one casts
     * next's native player to MediaPlayer and treats null as no next player.
     */
    public abstract void setNextMediaPlayer(IMediaPlayer next);

    /**
     * After release the instance must not be used again; reset() instead keeps it for a new data
     * source.
     */
    public abstract void release();

    public abstract void reset();

    public abstract void setAudioStreamType(int streamtype);

    public abstract void setLooping(boolean looping);

    public abstract boolean isLooping();

    public abstract void setVolume(float leftVolume, float rightVolume);

    /**
     * Sets one level for both channels.
     */
    public abstract void setVolume(float volume);

    public abstract void setAudioSessionId(int sessionId);

    public abstract int getAudioSessionId();

    public abstract void attachAuxEffect(int effectId);

    public abstract void setAuxEffectSendLevel(float level);

    /**
     * May return null, as AndroidMediaPlayer does, so callers must check the result before
     * iterating.
     */
    public abstract TrackInfo[] getTrackInfo();

    public abstract void addTimedTextSource(String path, String mimeType) throws IllegalArgumentException,
            IllegalStateException, IOException;

    public abstract void addTimedTextSource(Context context, Uri uri, String mimeType)
            throws IllegalArgumentException, IllegalStateException, IOException;

    public abstract void addTimedTextSource(FileDescriptor fileDescriptor, String mimeType);

    public abstract void addTimedTextSource(FileDescriptor fileDescriptor, long offset, long length,
            String mimeType);

    public abstract Bitmap captureVideoThumbnail(String videoPath, int width, int height);

    /**
     * Track selection is split by kind here, but the index is whatever the implementation's engine
     * expects; in AndroidMediaPlayer all six select and deselect calls share MediaPlayer's one
     * track list.
     */
    public abstract void selectVideoTrack(int index);

    public abstract void deselectVideoTrack(int index);

    public abstract void selectAudioTrack(int index);

    public abstract void deselectAudioTrack(int index);

    public abstract void selectSubtitleTrack(int index);

    public abstract void deselectSubtitleTrack(int index);

    public abstract void setSubtitleShown(boolean shown);

    /** 取底层播放器对象。 */
    protected abstract Object getNativeMediaPlayer();
}
