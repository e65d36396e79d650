package com.lorvavik.gl.mediaplayer;

import android.content.Context;

/**
 * MStar 平台播放器：MStar 盒子通过系统的 {@link android.media.MediaPlayer} 播放。
 */
public class MStarMediaPlayer extends AndroidMediaPlayer {

    public MStarMediaPlayer(Context context) {
        super(context);
    }
}
