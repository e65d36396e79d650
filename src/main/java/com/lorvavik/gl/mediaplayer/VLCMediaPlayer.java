package com.lorvavik.gl.mediaplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.togic.mediacenter.player.VlcMediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

/**
 * Adapts VlcMediaPlayer to IMediaPlayer. Native events reach dealEvent through mHandler when one
 * exists. Calls with no counterpart in the native player are accepted and ignored.
 */
public class VLCMediaPlayer extends IMediaPlayer {
    private static final String TAG = "VLCMediaPlayer";
    
    private long mPlayingProgress = -1;
    private VlcMediaPlayer mMediaPlayer = null;
    /** 是否循环播放。 */
    private boolean mIsLooping = false;

    private AudioManager mAudioManager = null;
    
    public VLCMediaPlayer(Context context) {
        super(context);
        // If construction fails, mMediaPlayer stays null and initListener installs no event
        // listener.
        try {
            mMediaPlayer = new VlcMediaPlayer();
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        } catch (Exception e) {
            mMediaPlayer = null;
        }
        // initHandler must run before initListener, because the listener chooses between posting
        // and direct dispatch by checking mHandler.
        initHandler();
        initListener();
    }
    
    private Handler mHandler = null;
    private void initHandler() {
        try {
            // The no-argument Handler binds to the constructing thread's Looper and throws on a
            // thread without one. In that case mHandler stays null and events are handled on the
            // callback thread.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    dealEvent(msg);
                }
            };
        } catch (Exception exp) {
            exp.printStackTrace();
            mHandler = null;
        }
    }

    private void initListener() {
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnEventListener(new VlcMediaPlayer.OnVlcEventListener() {       
                @Override
                public void onVlcEvent(VlcMediaPlayer.VlcEvent event) {
                    // The event type travels as what and the event itself as obj. dealEvent reads
                    // both.
                    Message msg = new Message();
                    msg.what = event.eventType;
                    msg.obj = event;
                    if (mHandler != null) {
                        mHandler.sendMessage(msg);
                    } else {
                        dealEvent(msg);
                    }
                }
            });
        }
    }
    
    /**
     * Dispatches on the native event type, and unlisted types are dropped. Every error path
     * reports MEDIA_ERROR_UNKNOWN with extra 0.
     */
    private void dealEvent(Message msg) {
        VlcMediaPlayer.VlcEvent event = (VlcMediaPlayer.VlcEvent) msg.obj;
        switch (msg.what) {
        case 3:
            // open result: prepared on success, error otherwise
            if (!event.booleanValue) {
                if (mOnErrorListener != null) {
                    mOnErrorListener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            } else {
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(this);
                }
                if (mOnVideoSizeChangedListener != null) {
                    mOnVideoSizeChangedListener.onVideoSizeChanged(this, getVideoWidth(), getVideoHeight());
                }
            }
            break;
        case 265:
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(this);
            }
            break;
        case 266:
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            break;
        case 267:
            // first progress event also reports the video size
            if (mPlayingProgress < 0 && mOnVideoSizeChangedListener != null) {
                mOnVideoSizeChangedListener.onVideoSizeChanged(this, getVideoWidth(), getVideoHeight());
            }
            mPlayingProgress = event.longValue;
            break;
        case 269:
            // Only a false value is reported, as MEDIA_INFO_NOT_SEEKABLE. A true value produces no
            // callback.
            if (!event.booleanValue && mOnInfoListener != null) {
                mOnInfoListener.onInfo(this, MediaPlayer.MEDIA_INFO_NOT_SEEKABLE, 0);
            }
            break;
        case 275:
            if (mOnBufferingUpdateListener != null) {
                // The float is truncated, not rounded: 42.9 becomes 42.
                mOnBufferingUpdateListener.onBufferingUpdate(this, (int)(event.floatValue));
            }
            break;
        default:
            break;
        }
    }

    /**
     * Sets the {@link SurfaceHolder} to use for displaying the video portion of
     * the media.
     * Either a surface holder or surface must be set if a display or video sink
     * is needed. Not calling this method or {@link #setSurface(Surface)}
     * when playing back a video will result in only the audio track being played.
     * A null surface holder or surface will result in only the audio track being
     * played.
     *
     * @param surfaceHolder the SurfaceHolder to use for video display
     */
    @Override
    public void setDisplay(SurfaceHolder surfaceHolder) {
        if (surfaceHolder != null) {
            // The holder is forced to the normal type and RGB_565 before its surface is handed to
            // the native player.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
            surfaceHolder.setFormat(PixelFormat.RGB_565);
        }
        setSurface(surfaceHolder != null ? surfaceHolder.getSurface() : null);
    }
    
    /**
     * Sets the {@link Surface} to be used as the sink for the video portion of
     * the media.
     * This is similar to {@link #setDisplay(SurfaceHolder)}, but
     * does not support {@link #setScreenOnWhilePlaying(boolean)}.
     * Setting a Surface will un-set any Surface or SurfaceHolder that
     * was previously set.
     * A null surface will result in only the audio track being played.
     *
     * @param surface The {@link Surface} to be used for the video portion of
     * the media.
     */
    @Override
    public void setSurface(Surface surface) {
        if (surface != null) {
            // A non-null surface attaches; null detaches whatever surface is current.
            mMediaPlayer.nativeAttachSurface(surface);
        } else {
            mMediaPlayer.nativeDetachSurface();
        }
    }
    
    /**
     * Video scaling mode is not supported; the call is ignored.
     */
    @Override
    @Deprecated
    public void setVideoScalingMode(int ScalingMode) {
    }
    
    /**
     * See {@link MediaPlayer#setDataSource(Context, Uri)}
     */
    @Override
    public void setDataSource(Context context, Uri uri) throws IllegalArgumentException,
            SecurityException, IllegalStateException, IOException {
        // Only the URI string reaches the native player; context is not used.
        mMediaPlayer.nativeSetDataSource(uri.toString(), null, 0, 0);
        Log.w(TAG, "[setDataSource] path = " + uri.toString());
    }

    /**
     *  See {@link MediaPlayer#setDataSource(Context, Uri, Map)}
     */
    @Override
    @Deprecated
    public void setDataSource(Context context, Uri uri, Map<String, String> headers)
            throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
    }
    
    /**
     *  See {@link MediaPlayer#setDataSource(String)}
     */
    @Override
    public void setDataSource(String path) throws IllegalArgumentException, SecurityException,
            IllegalStateException, IOException {
        mMediaPlayer.nativeSetDataSource(path, null, 0, 0);
        Log.w(TAG, "[setDataSource] path = " + path);
    }
    
    /**
     *  See {@link MediaPlayer#setDataSource(FileDescriptor)}
     */
    @Override
    @Deprecated
    public void setDataSource(FileDescriptor fileDescriptor) throws IllegalArgumentException,
            IllegalStateException, IOException {
    }
    
    /**
     *  See {@link MediaPlayer#setDataSource(FileDescriptor, long, long)}
     */
    @Override
    @Deprecated
    public void setDataSource(FileDescriptor fd, long offset, long length)
            throws IllegalArgumentException, IllegalStateException, IOException {
    }
    
    /**
     *  See {@link MediaPlayer#prepare()}
     */
    @Override
    public void prepare() throws IllegalStateException, IOException {
        mMediaPlayer.nativePrepare();
    }
    
    /**
     *  See {@link MediaPlayer#prepareAsync()}
     */
    @Override
    public void prepareAsync() {
        mMediaPlayer.nativePrepareAsync();
    }
    
    /**
     *  See {@link MediaPlayer#start()}
     */
    @Override
    public void start() {
        mMediaPlayer.nativeStart();
    }
    
    /**
     *  See {@link MediaPlayer#pause()}
     */
    @Override
    public void pause() {
        mMediaPlayer.nativePause();
    }
    
    /**
     *  See {@link MediaPlayer#stop()}
     */
    @Override
    public void stop() {
        mMediaPlayer.nativeStop();
    }

    /**
     *  See {@link MediaPlayer#setWakeMode(Context, int)}
     */
    @Override
    public void setWakeMode(Context context, int mode) {
    }

    /**
     *  See {@link MediaPlayer#setScreenOnWhilePlaying(boolean)}
     */
    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
    }
    
    /**
     *  See {@link MediaPlayer#getVideoWidth()}
     */
    @Override
    public int getVideoWidth() {
        return mMediaPlayer.nativeGetVideoWidth();
    }
    
    /**
     *  See {@link MediaPlayer#getVideoHeight()}
     */
    @Override
    public int getVideoHeight() {
        return mMediaPlayer.nativeGetVideoHeight();
    }
    
    /**
     *  See {@link MediaPlayer#isPlaying()}
     */
    @Override
    public boolean isPlaying() {
        return mMediaPlayer.nativeIsPlaying();
    }
    
    /**
     *  See {@link MediaPlayer#seekTo(int)}
     */
    @Override
    public void seekTo(int msec) {
        mMediaPlayer.nativeSeekTo(msec);
    }
    
    /**
     *  See {@link MediaPlayer#getCurrentPosition()}
     */
    @Override
    public int getCurrentPosition() {
        return mMediaPlayer.nativeGetCurrentPosition();
    }

    /**
     *  See {@link MediaPlayer#getDuration()}
     */
    @Override
    public int getDuration() {
        return mMediaPlayer.nativeGetDuration();
    }

    /**
     *  See {@link MediaPlayer#setNextMediaPlayer(MediaPlayer)}
     */
    @Override
    @Deprecated
    public void setNextMediaPlayer(IMediaPlayer next) {
    }
    
    /**
     *  See {@link MediaPlayer#release()}
     */
    @Override
    public void release() {
        mMediaPlayer.nativeRelease();
    }
    
    /**
     *  See {@link MediaPlayer#reset()}
     */
    @Override
    public void reset() {
        // Only stops the native player. The looping flag and mPlayingProgress keep their values.
        mMediaPlayer.nativeStop();
    }
    
    /**
     *  See {@link MediaPlayer#setAudioStreamType(int)}
     */
    @Override
    public void setAudioStreamType(int streamtype) {
    }
    
    /**
     *  See {@link MediaPlayer#setLooping(boolean)}
     */
    @Override
    public void setLooping(boolean looping) {
        // The flag is only stored. Nothing in this class passes it to the native player.
        mIsLooping = looping;
    }
    
    /**
     *  See {@link MediaPlayer#isLooping()}
     */
    @Override
    public boolean isLooping() {
        return mIsLooping;
    }
    
    /**
     *  See {@link MediaPlayer#setVolume(float, float)}
     */
    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        // Sets the system STREAM_MUSIC volume, which every app on that stream hears. The channel
        // average is scaled to the stream maximum and rounded. For example, with max 15 and
        // volumes 0.5 and 1.0: 15*0.75+0.5 = 11.75, stored as 11. Flags 0 means no volume UI is
        // shown.
        int vol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(vol * (leftVolume + rightVolume) / 2 + 0.5f), 0);
    }
    
    /**
     *  See {@link MediaPlayer#setVolume(float, float)}
     */
    @Override
    public void setVolume(float volume) {
        setVolume(volume, volume);
    }
    
    /**
     *  See {@link MediaPlayer#setAudioSessionId(int)}
     */
    @Override
    public void setAudioSessionId(int sessionId) {
    }
    
    /**
     *  See {@link MediaPlayer#getAudioSessionId()}
     */
    @Override
    public int getAudioSessionId() {
        // There is no audio session; 0 is returned.
        return 0;
    }
    
    /**
     *  See {@link MediaPlayer#attachAuxEffect(int)}
     */
    @Override
    @Deprecated
    public void attachAuxEffect(int effectId) {
    }
    
    /**
     *  See {@link MediaPlayer#setAuxEffectSendLevel(float)}
     */
    @Override
    @Deprecated
    public void setAuxEffectSendLevel(float level) {
    }

    /**
     *  See {@link MediaPlayer#getTrackInfo()}
     */
    @Override
    @Deprecated
    public TrackInfo[] getTrackInfo() {
        // Returns null rather than an empty array.
        return null;
    }
    
    /**
     *  See {@link MediaPlayer#addTimedTextSource(String, String)}
     */
    @Override
    @Deprecated
    public void addTimedTextSource(String path, String mimeType) throws IllegalArgumentException,
            IllegalStateException, IOException {
    }
    
    /**
     *  See {@link MediaPlayer#addTimedTextSource(Context, Uri, String)}
     */
    @Override
    @Deprecated
    public void addTimedTextSource(Context context, Uri uri, String mimeType)
            throws IllegalArgumentException, IllegalStateException, IOException {
    }
    
    /**
     *  See {@link MediaPlayer#addTimedTextSource(FileDescriptor, String)}
     */
    @Override
    @Deprecated
    public void addTimedTextSource(FileDescriptor fileDescriptor, String mimeType) {
    }
    
    /**
     *  See {@link MediaPlayer#addTimedTextSource(FileDescriptor, long, long, String)}
     */
    @Override
    @Deprecated
    public void addTimedTextSource(FileDescriptor fileDescriptor, long offset, long length,
            String mimeType) {
    }
    
    /**
     *  See {@link MediaPlayer#captureVideoThumbnail(String, int, int)}
     */
    @Override
    @Deprecated
    public Bitmap captureVideoThumbnail(String videoPath, int width, int height) {
        return null;
    }
    
    /**
     *  See {@link MediaPlayer#selectVideoTrack(int)}
     */
    @Override
    @Deprecated
    public void selectVideoTrack(int index) {
    }
    
    /**
     *  See {@link MediaPlayer#deselectVideoTrack(int)}
     */
    @Override
    @Deprecated
    public void deselectVideoTrack(int index) {
    }

    /**
     *  See {@link MediaPlayer#selectAudioTrack(int)}
     */
    @Override
    @Deprecated
    public void selectAudioTrack(int index) {
    }
    
    /**
     *  See {@link MediaPlayer#deselectAudioTrack(int)}
     */
    @Override
    @Deprecated
    public void deselectAudioTrack(int index) {
    }
    
    /**
     *  See {@link MediaPlayer#selectSubtitleTrack(int)}
     */
    @Override
    @Deprecated
    public void selectSubtitleTrack(int index) {
    }
    
    /**
     *  See {@link MediaPlayer#deselectSubtitleTrack(int)}
     */
    @Override
    @Deprecated
    public void deselectSubtitleTrack(int index) {
    }
    
    /**
     *  See {@link MediaPlayer#setSubtitleShown(boolean)}
     */
    @Override
    @Deprecated
    public void setSubtitleShown(boolean shown) {
    }

    @Override
    protected Object getNativeMediaPlayer() {
        // Null if VlcMediaPlayer construction failed.
        return mMediaPlayer;
    }
}
