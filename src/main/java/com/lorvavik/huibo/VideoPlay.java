/*
 * Plays an ordered list of video segments as one continuous timeline on a SurfaceView. Each
 * playList entry holds a source at index 0 and a duration at index 1, which timeToStr treats as
 * milliseconds, and a_time is the whole length. next_step and prev_step move a pending position
 * c_time and update the seek bar and label, and go() maps c_time to a segment and an offset and
 * plays from there on a worker thread. play() resets and prepares the player for c_video, and
 * segment completion calls next() to chain to the following entry. Progress is reported through
 * numeric message codes sent to mHandler.
 */
package com.lorvavik.huibo;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvavik.gl.mediaplayer.IMediaPlayer;
import com.lorvavik.gl.mediaplayer.MediaPlayerFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.Timer;

public class VideoPlay implements SurfaceHolder.Callback, IMediaPlayer.OnBufferingUpdateListener {
	/**
	 * Pending position on the whole-list timeline; 0 means unset, so the step methods first load
	 * the live position through step_reset.
	 */
	private int c_time = 0;
	private int s_index = 0;
	private SurfaceHolder mHolder;
	private IMediaPlayer mMediaPlayer;
	private ArrayList<ArrayList<String>> playList;
	private int listSize;
	private String c_video;
	private int c_index;
	private Context context;
	private SeekBar mainSeek;
	private Handler handleProgress;
	private ProgressBar mainProgress;
	private Timer mTimer = new Timer();
	/**
	 * Volatile because worker threads and player callbacks write it while get_load reads it from
	 * the caller's thread.
	 */
	private volatile boolean loading = false;
	private int a_time;
	private Handler mHandler;
	/**
	 * Offset inside segment c_index, computed by go() and read by goThread.
	 */
	private int m_time;
	private TextView seekCTime;
	/**
	 * Plays the segment already chosen in c_video from its start; next() runs it on a new thread
	 * because prepare blocks.
	 */
	public Runnable playThread = new Runnable() {
		public void run() {
			mHandler.sendEmptyMessageDelayed(4, 0);
			play(0);
			mHandler.sendEmptyMessageDelayed(3, 0);
			loading = false;
		}
	};
	public Runnable goThread = new Runnable() {
		public void run() {
			mHandler.sendEmptyMessageDelayed(4, 0);
			play(m_time);
		}
	};
	private int up_time = 0;

	/**
	 * 播放器初始化
	 * 
	 */
	public VideoPlay(SurfaceView mSurface, ArrayList<ArrayList<String>> playList, Context context, SeekBar mainSeek,
			Handler handleProgress, ProgressBar mainProgress, String playTime, Handler mHandler, TextView seekCTime) {
		this.context = context;
		this.mainSeek = mainSeek;
		this.mainProgress = mainProgress;
		// playTime must be a decimal integer string, or parseInt throws NumberFormatException.
		this.a_time = Integer.parseInt(playTime);
		this.mHandler = mHandler;
		this.seekCTime = seekCTime;
		mHolder = mSurface.getHolder();
		mHolder.addCallback(this);
		mMediaPlayer = MediaPlayerFactory.create(context, MediaPlayerFactory.MEDIA_PLAYER_ANDROID);
		mMediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(IMediaPlayer mp) {
			}
		});
		this.playList = playList;
		this.c_index = 0;
		// The list must have at least one entry with a source, or this get throws.
		this.c_video = playList.get(0).get(0);
		this.listSize = playList.size();
		System.out.println("---------------initsdsadsa-------");
		// surfaceCreated calls play(0) again once the surface exists, so the player is reset and
		// reprepared with the display attached.
		play(0);
	}

	public boolean get_load() {
		return this.loading;
	}

	/**
	 * Sums the durations of segments before c_index plus the live position; durations 60000 and
	 * 90000, c_index 1 and position 15000 give 75000, shown as "00:01:15".
	 */
	public String pauseTime() {
		int p_time = 0;
		for (int i = 0; i < this.c_index; i++) {
			int item_time = Integer.parseInt(playList.get(i).get(1));
			p_time += item_time;
		}
		p_time += this.mMediaPlayer.getCurrentPosition();
		return this.timeToStr(p_time) + "/" + this.timeToStr(a_time);
	}

	/**
	 * Same sum as pauseTime, stored in c_time; the loop is skipped when c_index is out of range.
	 */
	public void step_reset() {
		int step_time = 0;
		if (c_index < playList.size()) {
			for (int i = 0; i < c_index; i++) {
				step_time += Integer.parseInt(playList.get(i).get(1));
			}
		}
		step_time += this.mMediaPlayer.getCurrentPosition();
		c_time = step_time;
	}

	public void next_step() {
		if (c_time == 0) {
			this.step_reset();
		}
		// Each step is 5% of the total: a_time 200000 gives 10000, and c_time 195000 is clamped to
		// 200000.
		int step_time = a_time / 20;
		if (c_time + step_time < a_time) {
			c_time += step_time;
		} else {
			c_time = a_time;
		}
		// Float division keeps the percentage from truncating to 0 before scaling to 0..100.
		this.mainSeek.setProgress((int) ((float) c_time / a_time * 100));
		this.seekCTime.setText(timeToStr(this.c_time) + "/" + timeToStr(a_time));
		System.out.println("c_index=c_time  start=" + c_time);
	}

	public void prev_step() {
		if (c_time == 0) {
			this.step_reset();
		}
		int step_time = a_time / 20;
		if (c_time - step_time > 0) {
			c_time -= step_time;
		} else {
			// Clamps to 10 rather than 0, so c_time stays nonzero and the next step does not
			// reread the player position.
			c_time = 10;
		}
		this.mainSeek.setProgress((int) ((float) c_time / a_time * 100));
		this.seekCTime.setText(timeToStr(this.c_time) + "/" + timeToStr(a_time));
	}

	public void go() {
		int item_time = Integer.parseInt(playList.get(0).get(1));
		System.out.println("c_index=item_time=" + item_time);
		System.out.println("c_index=c_time=" + c_time);
		int c_index_p = 0;
		this.m_time = c_time;
		// Subtracts whole segments while the offset still covers them: durations 60000 and 90000
		// with c_time 75000 leave m_time 15000 in segment 1.
		while (c_index_p < this.playList.size()
				&& this.m_time >= Integer.parseInt(playList.get(c_index_p).get(1))) {
			this.m_time -= Integer.parseInt(playList.get(c_index_p).get(1));
			c_index_p++;
		}
		if (c_index_p != this.c_index) {
			this.c_index = c_index_p;
		}
		// A position at or past the end is pinned to the last segment at its full duration.
		if (c_index >= this.playList.size()) {
			this.c_index = this.playList.size() - 1;
			this.m_time = Integer.parseInt(playList.get(c_index).get(1));
		}
		System.out.println("c_index==" + this.c_index);
		System.out.println("c_index==m_time" + this.m_time);
		this.c_video = this.playList.get(c_index).get(0);
		// Set before the thread starts so get_load reports true immediately.
		loading = true;
		new Thread(new Runnable() {
			public void run() {
				mHandler.sendEmptyMessageDelayed(4, 0);
				play(m_time);
				mHandler.sendEmptyMessageDelayed(3, 0);
				loading = false;
			}
		}).start();
	}

	/**
	 * GMT keeps the local zone offset out of the result; hours wrap after 24.
	 */
	private String timeToStr(int time) { // 00:03:45
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("GMT")); // 时间戳转换成时间
		String hms = formatter.format(time);
		return hms;
	}

	public IMediaPlayer getMedia() {
		return mMediaPlayer;
	}

	public SurfaceHolder getHolder() {
		return mHolder;
	}

	/**
	 * Synchronized so overlapping calls and surfaceDestroyed cannot interleave reset and prepare;
	 * the parameter shadows the field.
	 */
	public synchronized void play(int m_time) {
		try {
			mHandler.sendEmptyMessageDelayed(4, 0);
			mHandler.sendEmptyMessageDelayed(50, 5000);
			System.out.println("---------------c_video-------" + c_video);
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(c_video);
			mMediaPlayer.setDisplay(mHolder);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Blocks until the source is ready.
			mMediaPlayer.prepare();
			loading = false;
			mHandler.sendEmptyMessageDelayed(3, 0);
			mMediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(IMediaPlayer mp) {
					next();
				}
			});
			mMediaPlayer.start();
			// Seeks only for a nonzero offset; the listener sends message 3 and clears loading
			// once the seek lands.
			if (m_time != 0) {
				mMediaPlayer.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(IMediaPlayer mp) {
						mHandler.sendEmptyMessageDelayed(3, 0);
						loading = false;
					}
				});
				mMediaPlayer.seekTo(m_time);
			}
			// Restarts playback whenever a nonzero video size is reported.
			mMediaPlayer.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
				@Override
				public void onVideoSizeChanged(IMediaPlayer mp, int width, int height) {
					if (width != 0 && height != 0) {
						System.out.println("---------------xxxxxxx-------");
						mMediaPlayer.start();
					}
				}
			});
		} catch (Exception e) {
			// Any setup failure is printed and swallowed, leaving the player in whatever state it
			// reached.
			e.printStackTrace();
		}
	}

	public void next() {
		// Advances to the next segment, or sends message 9 after the last one.
		if (c_index < (listSize - 1)) {
			c_index++;
			c_video = playList.get(c_index).get(0);
			loading = true;
			new Thread(playThread).start();
		} else {
			mHandler.sendEmptyMessage(9);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		System.out.println("---------------create1111111111-------");
		play(0);
	}

	@Override
	public synchronized void surfaceDestroyed(SurfaceHolder holder) {
		System.out.println("---------------create22222222-------");
		// Resets under the same lock as play, so a destroy cannot cut into a prepare.
		mMediaPlayer.reset();
	}

	@Override
	public void onBufferingUpdate(IMediaPlayer mp, int percent) {
	}
}
