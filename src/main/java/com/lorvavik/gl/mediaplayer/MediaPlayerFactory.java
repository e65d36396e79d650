/*
 * Chooses and builds an IMediaPlayer, either from an explicit player constant or from the device's
 * Build.PRODUCT string. The platform choice falls back to the stock Android player whenever it
 * yields null or throws. setup separately copies the bundled libvlccore.so asset into the app's
 * data directory, and skips the copy when the file already exists.
 */
package com.lorvavik.gl.mediaplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MediaPlayerFactory {

    private static final String TAG = "MediaPlayerFactory";

    /** 播放器。 */
    public final static int MEDIA_PLAYER_ANDROID = 0;
    public final static int MEDIA_PLAYER_MSTAR = 1;
    public final static int MEDIA_PLAYER_ROCKCHIP = 2;
    public final static int MEDIA_PLAYER_VLC = 3;
    
    /**
     * Maps a player constant to a new instance. MEDIA_PLAYER_ANDROID and any unrecognised value
     * both reach the default branch, while MEDIA_PLAYER_ROCKCHIP leaves the result null.
     */
    public static IMediaPlayer create(Context context, int playerName) {
        IMediaPlayer mediaPlayer = null;
        switch (playerName) {
        case MEDIA_PLAYER_MSTAR:
            mediaPlayer = new MStarMediaPlayer(context);
            break;
        case MEDIA_PLAYER_ROCKCHIP:
            // no Rockchip player available; returns null
            break;
        case MEDIA_PLAYER_VLC:
            mediaPlayer = new VLCMediaPlayer(context);
            break;     
        default:
            mediaPlayer = new AndroidMediaPlayer(context);
            break;
        }
        return mediaPlayer;
    }
    
    
    private final static String PRODUCT_CODE_ROCKCHIP_31 = "rk31";
    private final static String PRODUCT_CODE_MSTAR = "mstarkaisers";
    /**
     * 根据平台创建播放器。
     */
    @SuppressLint("DefaultLocale")
    public static IMediaPlayer createPlatformMediaPlayer(Context context) {
        IMediaPlayer mediaPlayer = null;
        // flag records that the try block already returned a non-null player, so the finally
        // block, which also runs on that return, does not build a second one.
        boolean flag = false;
        try {
            String buildProductCode = Build.PRODUCT;
            // Matching is a lowercase substring test, so a product string such as "RK31xx" selects
            // the Rockchip branch; that yields null and so ends in the fallback below.
            if (buildProductCode.toLowerCase().contains(PRODUCT_CODE_ROCKCHIP_31)) {
                mediaPlayer = create(context, MEDIA_PLAYER_ROCKCHIP);
            } else if (buildProductCode.toLowerCase().contains(PRODUCT_CODE_MSTAR)) {
                mediaPlayer = create(context, MEDIA_PLAYER_MSTAR);
            } else {
                mediaPlayer = create(context, MEDIA_PLAYER_ANDROID);
            }
            if (mediaPlayer != null) {
                flag = true;
                return mediaPlayer;
            }
        } catch (Exception e) {
        } catch (Error e) {      
        } finally {
            // fall back to the stock Android player
            if (!flag) {
                // This also covers any Exception or Error thrown while building the chosen player,
                // since both are swallowed above.
                mediaPlayer = create(context, MEDIA_PLAYER_ANDROID);
            }
        }
        return mediaPlayer;
    }

    /**
     * Returns true when the library is already present or was copied, and false only if an
     * IOException occurred; whether the file exists is the only thing that decides if a copy is
     * attempted.
     */
    public static boolean setup(Context context) {
        String dataPath = context.getApplicationInfo().dataDir;
        
        int readLen = 0;
        // 1 MiB transfer buffer; each pass writes exactly readLen bytes, so the last, shorter
        // chunk is not padded.
        byte[] buffer = new byte[1 * 1024 * 1024];
        boolean result = true;
        try {
            File libFile = new File(dataPath + "/libs/armeabi/libvlccore.so");
            if (!libFile.exists()) {
                // Creates the libs/armeabi directories under dataDir first, because opening the
                // output stream fails when the parent directory is missing.
                libFile.getParentFile().mkdirs();
                FileOutputStream fout = new FileOutputStream(libFile);
                InputStream fin = context.getAssets().open("libvlccore.so");
                Log.w(TAG, "[setup] copy libvlccore.so to " + libFile.getAbsolutePath());
                while ((readLen = fin.read(buffer)) != -1) {
                    fout.write(buffer, 0, readLen);
                }
                fout.flush();
                fin.close();
                fout.close();
            }
        } catch (IOException e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }
}
