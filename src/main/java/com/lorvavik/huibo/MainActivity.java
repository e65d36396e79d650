/*
 * Shows a remote channel guide with playback: a channel list, a date grid and a per-day program
 * list, with video in a surface that can be small or full size. Worker threads fetch XML over HTTP
 * with readXml, parse it with SAX handlers and write shared fields, then post integer codes to
 * mHandler so views change only on the main thread. Parsed program lists are cached per channel
 * index and date index, and the play and date base URLs are cached per channel. The fields
 * c_index, c_date and c_play_index hold the current selection; c_tv_index and c_tv_date hold what
 * is playing. dispatchKeyEvent drives navigation, seeking, pause and the full-screen and exit
 * modes from a remote or keyboard.
 */
package com.lorvavik.huibo;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lorvavik.gl.mediaplayer.IMediaPlayer;
import com.ralteza.initauth.InitAuth;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class MainActivity extends Activity {

	/**
	 * Message code that installs the channel adapter and starts the first content load; the other
	 * codes (1 to 9, 22, 50) are plain literals handled in MainHandler.
	 */
	private static final int UPDATE_CONTENT = 0;

	/**
	 * Player of the current VideoPlay, refreshed each time a new VideoPlay is built or goThread
	 * runs.
	 */
	private IMediaPlayer c_media;
	private SurfaceHolder c_holder;
	private RelativeLayout surfaceCover;
	private ListView huiboListView;
	private GridView dateView;
	private ListView contentListView;
	private HuiboListAdapter huiboListAdapter;
	private ContentListAdapter contentListAdapter;
	private BaseAdapter dateAdapter;
	/**
	 * Each inner list is one channel: index 0 is its display name and index 1 is the URL of its
	 * program XML.
	 */
	private ArrayList<ArrayList<String>> huiboList;
	/**
	 * One map per date cell with keys "val" (appended to dateUrl), "name" and "week"; its position
	 * matches the numeric value of c_date.
	 */
	private ArrayList<HashMap<String, String>> dateList;
	/**
	 * Position of the selected channel in huiboList, also used as the string key of every cache.
	 */
	private int c_index;
	/**
	 * Position in contentList of the item that is or will be played.
	 */
	private int c_play_index;
	/**
	 * Channel index of the playing item; with c_tv_date it tells a re-click on the playing item
	 * apart from a new choice.
	 */
	private int c_tv_index;
	/**
	 * Selected date position held as a decimal string, parsed with Integer.parseInt wherever it
	 * indexes dateList.
	 */
	private String c_date = "0";
	private String c_tv_date = "0";
	private Thread updateThread = null;
	private ProgressBar mainProgress;
	private String urlByDate;
	/**
	 * Two-level cache: channel index string, then date index string, then that day's parsed
	 * program list.
	 */
	private HashMap<String, HashMap<String, ArrayList<ArrayList<String>>>> contentCache;
	private HashMap<String, ArrayList<ArrayList<String>>> c_hash;
	/**
	 * Date base URL per channel index, restored whenever a cached program list is reused.
	 */
	private HashMap<String, String> dateUrlCache;
	/**
	 * Play-request base URL per channel index, read by getPlayList.
	 */
	private HashMap<String, String> playUrlCache;
	private Handler mainHandler = new Handler();
	/**
	 * Row views taken from the adapters so focus highlights and playing markers can be set without
	 * the list views.
	 */
	private ArrayList<View> huiboArray = new ArrayList<View>();
	private ArrayList<View> contentArray = new ArrayList<View>();
	/**
	 * Screen mode: "small" (framed video), "full" (video enlarged) or "quit" (waiting for a second
	 * BACK).
	 */
	private String c_mode = "small";

	/**
	 * Which column has key focus: "left" for the channel list, "right" for the program list and
	 * date grid.
	 */
	private String c_con = "left";
	private TextView mainTip;

	private SeekBar mainSeek;
	private RelativeLayout mainSeekBox;
	private TextView loadTip;
	private TextView infoTip;
	private RelativeLayout surfacePause;
	private SurfaceView surfaceView;
	private String dateUrl;
	private TextView huibo_c_tv;
	private TextView huibo_c_item;
	private TextView seekCTime;
	private ImageView loadImg;
	private RelativeLayout gridBg;
	private TextView loadVersion;
	private RelativeLayout loadLayout;
	/**
	 * Start of onCreate, used so the splash layout stays up for at least 3000 ms in total.
	 */
	private long initStartTime;
	private long initStopTime;

	Runnable hideThread = new Runnable() {

		@Override
		public void run() {

		}

	};
	/**
	 * Hides the info tip; posted on mainHandler with a delay after codes 7 and 8 show it.
	 */
	Runnable tipHideThread = new Runnable() {

		@Override
		public void run() {
			infoTip.setVisibility(View.GONE);
		}

	};

	/**
	 * Program items of the selected channel and date: index 0 is the title and index 2 the id sent
	 * in the play request.
	 */
	private ArrayList<ArrayList<String>> contentList = new ArrayList<ArrayList<String>>();
	private VideoPlay video;
	/**
	 * When false, ENTER and program clicks do nothing; it is set true after a player is built.
	 */
	private boolean prepareStatus = true;
	/**
	 * Loads the channel list off the main thread, because readXml does blocking network work.
	 */
	public Runnable initThread = new Runnable() {

		@Override
		public void run() {
			System.out.println("handler线程ID:");
			xmlInit();
		}
	};
	/**
	 * Shows the spinner, builds a player for c_play_index, then hides the spinner.
	 */
	public Runnable playThread = new Runnable() {

		@Override
		public void run() {
			mHandler.sendEmptyMessageDelayed(4, 0);
			getPlayList();
			mHandler.sendEmptyMessageDelayed(3, 0);
		}
	};

	/**
	 * Runs video.go() off the main thread, then takes the player from video again so c_media
	 * follows it.
	 */
	public Runnable goThread = new Runnable() {

		@Override
		public void run() {

			video.go();
			c_media = video.getMedia();
		}
	};

	private Boolean click_c_play = false;

	/**
	 * Seek-bar refresher bound to the main thread; it is handed to VideoPlay, which decides when
	 * it fires.
	 */
	Handler handleProgress = new Handler() {
		public void handleMessage(Message msg) {
			int position = video.getMedia().getCurrentPosition();
			int duration = video.getMedia().getDuration();

			if (duration > 0) {
				// Scales the play position to the bar: with max 100, position 45000 and duration
				// 180000 the bar is set to 25; the duration check prevents division by zero.
				long pos = mainSeek.getMax() * position / duration;
				mainSeek.setProgress((int) pos);
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Timestamp taken before any loading starts, so the 3000 ms splash minimum counts from
		// here.
		initStartTime = System.currentTimeMillis();
		loadImg = (ImageView) findViewById(R.id.loadImg);
		loadLayout = (RelativeLayout) findViewById(R.id.loadLayout);
		loadVersion = (TextView) findViewById(R.id.loadVersion);
		/*-------取版本号--------*/
		String packageName = this.getPackageName();
		PackageInfo packInfo = null;
		try {
			// The version name only feeds the label; a missing package is printed and the label
			// keeps its layout text.
			packInfo = this.getPackageManager().getPackageInfo(packageName, 0);

			String version = packInfo.versionName;
			loadVersion.setText("当前版本:" + version);

		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}
		// The splash image comes from InitAuth when it returns a bitmap, otherwise from the
		// bundled drawable.
		InitAuth init = new InitAuth(this);
		Bitmap loadImgBit = init.getImg();
		if (loadImgBit != null) {
			loadImg.setImageBitmap(loadImgBit);
		} else {
			loadImg.setImageResource(R.drawable.load_img);
		}
		huiboListView = (ListView) findViewById(R.id.huiboListView);
		contentListView = (ListView) findViewById(R.id.contentListView);
		dateView = (GridView) findViewById(R.id.gridview);
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		mainTip = (TextView) findViewById(R.id.mainTip);
		mainProgress = (ProgressBar) findViewById(R.id.mainProgress);
		mainSeek = (SeekBar) findViewById(R.id.mainSeek);
		loadTip = (TextView) findViewById(R.id.loadTip);
		mainSeekBox = (RelativeLayout) findViewById(R.id.mainSeekBox);
		infoTip = (TextView) findViewById(R.id.infoTip);
		gridBg = (RelativeLayout) findViewById(R.id.gridBg);
		surfaceCover = (RelativeLayout) findViewById(R.id.surfaceCover);
		surfacePause = (RelativeLayout) findViewById(R.id.surfacePause);

		huibo_c_tv = (TextView) findViewById(R.id.huibo_c_tv);
		huibo_c_item = (TextView) findViewById(R.id.huibo_c_item);
		seekCTime = (TextView) findViewById(R.id.seekCTime);

		// The caches are created before initThread starts, because worker threads read them as
		// soon as getTvContent runs.
		contentCache = new HashMap<String, HashMap<String, ArrayList<ArrayList<String>>>>();
		dateUrlCache = new HashMap<String, String>();
		playUrlCache = new HashMap<String, String>();
		surfaceView.getHolder();

		mainProgress.setVisibility(View.VISIBLE);

		// Starts channel loading; everything else is driven by code UPDATE_CONTENT once the
		// channel list is parsed.
		new Thread(initThread).start();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		System.out.println(width + "---------sccccccccccccc-----" + height);

		// Selecting or clicking a date builds that day's URL from dateUrl plus the cell's "val",
		// hides the program list (code 5) and reloads in a new thread.
		dateView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				urlByDate = dateUrl
						+ dateList.get(position).get("val");
				c_date = String.valueOf(position);
				mHandler.sendEmptyMessageDelayed(5, 0);
				// The thread reads urlByDate and c_date when it runs, so a quicker later selection
				// can change them; the index and date checks inside getTvContent drop results that
				// no longer match.
				updateThread = new Thread(new Runnable() {

					@Override
					public void run() {
						getTvContent(urlByDate, c_index, false, c_date);
					}
				});
				updateThread.start();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
		dateView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				System.out.println(id + "---------------date click-------"
						+ position);
				urlByDate = dateUrl
						+ dateList.get(position).get("val");
				c_date = String.valueOf(position);
				mHandler.sendEmptyMessageDelayed(5, 0);
				updateThread = new Thread(new Runnable() {

					@Override
					public void run() {
						getTvContent(urlByDate, c_index, false, c_date);
					}
				});
				updateThread.start();
			}
		});
		// Choosing another channel resets the date to position 0 and loads that channel's program
		// XML from huiboList entry index 1.
		huiboListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				c_index = position;
				c_date = "0";
				mHandler.sendEmptyMessageDelayed(5, 0);
				updateThread = new Thread(new Runnable() {

					@Override
					public void run() {
						getTvContent(huiboList.get(c_index).get(1), c_index,
								false, c_date);
					}
				});
				updateThread.start();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
		huiboListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				c_index = position;
				c_date = "0";
				mHandler.sendEmptyMessageDelayed(5, 0);
				updateThread = new Thread(new Runnable() {

					@Override
					public void run() {
						getTvContent(huiboList.get(c_index).get(1), c_index,
								false, c_date);
					}
				});
				updateThread.start();
			}
		});
		// Same decision as ENTER on the program list: a click on the item already playing goes
		// full screen, any other click starts playback of the clicked item.
		contentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				System.out.println("click_c_play=setOnItemClickListener");
				if (prepareStatus) {
					// The item counts as playing only if channel, date and position all match and
					// a VideoPlay exists; otherwise a new play request is made.
					if (c_tv_index == c_index && c_play_index == position
							&& c_date.equals(c_tv_date) && video != null) {
						click_c_play = true;
					} else {
						click_c_play = false;
					}
					System.out.println("click_c_play=" + click_c_play);
					if (click_c_play == false) {
						c_play_index = position;
						new Thread(playThread).start();
					} else {
						System.out.println("---------------full-------");
						// Full mode hides the cover layout and sizes both the surface holder and
						// the view's layout to the full_width and full_height dimensions.
						surfaceCover.setVisibility(View.GONE);
						c_mode = "full";
						int sc_width = (int) getResources().getDimension(
								R.dimen.full_width);
						int sc_height = (int) getResources().getDimension(
								R.dimen.full_height);
						surfaceView.getHolder().setFixedSize(sc_width,
								sc_height);
						c_holder.setFixedSize(sc_width, sc_height);
						surfaceView
								.setLayoutParams(new RelativeLayout.LayoutParams(
										sc_width, sc_height));
					}
					// Records what is now playing so the next load of this channel and date marks
					// this row as playing.
					c_tv_index = c_index;
					c_tv_date = c_date;
					// Clears the playing marker on every row before showing it on the chosen one,
					// so only one row is marked.
					for (int i = 0; i < contentArray.size(); i++) {
						contentArray.get(i)
								.findViewById(R.id.playing_ico)

								.setVisibility(View.GONE);
						contentArray.get(i)
								.findViewById(R.id.playing_str)

								.setVisibility(View.GONE);

					}
					contentArray.get(position)
							.findViewById(R.id.playing_ico)

							.setVisibility(View.VISIBLE);
					contentArray.get(position)
							.findViewById(R.id.playing_str)

							.setVisibility(View.VISIBLE);
					huibo_c_tv.setText(huiboList.get(c_index).get(0));
					// Label reads date name, "/", weekday, a line break, then the item title,
					// taken from dateList at the c_date position.
					huibo_c_item.setText(dateList.get(Integer.parseInt(c_date))
							.get("name")
							+ "/"
							+ dateList.get(Integer.parseInt(c_date))
									.get("week")
							+ "\n"
							+ contentList.get(c_play_index).get(0));
					contentListView.requestFocus();
				}
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	/**
	 * Releases the player, ignoring any exception, including the one when nothing has played yet,
	 * then ends the activity and the process.
	 */
	@Override
	public void onDestroy() {
		System.out.println("---------------ooooooooooooover-------");
		try {
			c_media.release();
		} catch (Exception ecept) {
		}
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
		super.onDestroy();

	}

	/**
	 * Same teardown as onDestroy, so leaving the foreground ends the process.
	 */
	public void onStop() {
		System.out.println("---------------ooooooooooooostop-------");
		try {
			c_media.release();
		} catch (Exception ecept) {
		}
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
		super.onStop();

	}

	/**
	 * Runs on initThread: fetches and parses the channel list, builds its adapter, then posts
	 * UPDATE_CONTENT so the adapter is set on the main thread; a parse failure is printed and
	 * nothing is posted.
	 */
	private void xmlInit() {
		InputStream xmlStream = readXml("http://api.provider.example/api/huibo/huibo.php");
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser parser;
		try {
			parser = spf.newSAXParser();
			XmlHandler handler = new XmlHandler();
			parser.parse(xmlStream, handler);
			huiboList = handler.getList();
			huiboListAdapter = new HuiboListAdapter(MainActivity.this,
					huiboList);
			mHandler.sendEmptyMessageDelayed(UPDATE_CONTENT, 0);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads one channel's programs for one date, from the cache or the network, builds the date
	 * and program adapters and posts 1 when update is true or 2 otherwise; index and date are the
	 * selection at call time.
	 */
	private void getTvContent(String url, int index, boolean update, String date) {
		String index_str = String.valueOf(index);
		// The cache key is read from the field c_date when the call starts, while the date
		// argument is only used in the stale-result checks.
		String date_str = c_date;
		ArrayList<ArrayList<String>> c_cache;
		System.out.println(dateUrl
				+ "---------------cache date-------" + c_date);
		// Looks up or creates the per-channel date map; a new map enters contentCache only after a
		// successful download.
		if (contentCache.get(index_str) == null) {

			c_hash = new HashMap<String, ArrayList<ArrayList<String>>>();

		} else

		{
			c_hash = contentCache.get(index_str);

		}
		if (c_hash.get(date_str) == null) {
			c_cache = new ArrayList<ArrayList<String>>();

		} else {
			c_cache = c_hash.get(date_str);
		}

		try {
			// An empty cached list counts as a miss, so a day that parsed to no items is fetched
			// again next time.
			if (c_cache.size() > 0) {

				contentList = c_cache;

				System.out.println(index_str
						+ "---------------readcache-------" + c_date);
				// Cache hits keep the last downloaded dateList; only the date base URL is restored
				// for this channel.
				dateUrl = dateUrlCache.get(index_str);
			} else {
				InputStream xmlStream = readXml(url);

				// A failed request (non-200 or I/O error) leaves the current lists and views as
				// they are.
				if (xmlStream == null) {

					return;
				}
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				SAXParser parser = spf.newSAXParser();
				ContentXmlHandler handler = new ContentXmlHandler();
				// Drop the result if the selection changed in the meantime
				if (index != c_index || !date.equals(c_date)) {

					return;
				}

				// The selection is checked before and after the blocking parse, so a slow response
				// for an old selection never overwrites newer data.
				parser.parse(xmlStream, handler);

				if (index != c_index || !date.equals(c_date)) {

					return;

				}
				contentList = handler.getList();
				c_cache = contentList;
				dateList = handler.getDate();
				String curDate = handler.getCurDate();
				dateUrl = handler.getDateUrl();
				String playUrl = handler.getPlayUrl();
				System.out.println(dateUrl
						+ "---------------date  play-------" + playUrl);

				// Both base URLs are cached per channel only, because every date of a channel
				// shares them.
				dateUrlCache.put(index_str, dateUrl);
				playUrlCache.put(index_str, playUrl);
				c_hash.put(date_str, c_cache);
				contentCache.put(index_str, c_hash);
			}
			dateAdapter = new SimpleAdapter(MainActivity.this, dateList,
					R.layout.date_item, new String[] { "week", "name" },
					new int[] { R.id.ItemWeek, R.id.ItemText });
			// Third stale check: the date adapter is built but not posted if the user has moved
			// on.
			if (index != c_index || !date.equals(c_date)) {
				return;
			}

			// The third argument tells the adapter whether this list is the one being played, so
			// it can mark row c_play_index.
			contentListAdapter = new ContentListAdapter(MainActivity.this,
					contentList,
					c_index == c_tv_index && c_date.equals(c_tv_date),
					c_play_index);
			contentArray = contentListAdapter.getContentArray();
			if (index == c_index && date.equals(c_date)) {
				if (update) {
					mHandler.sendEmptyMessageDelayed(1, 0);

				} else {
					mHandler.sendEmptyMessageDelayed(2, 0);
				}
			}
		}

		catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs on a worker thread: requests play data for contentList item c_play_index of channel
	 * c_index and replaces the player when the answer has at least one entry and a time other than
	 * "0".
	 */
	private void getPlayList() {
		if (c_play_index < 0) {
			c_play_index = 0;
		}
		mHandler.sendEmptyMessageDelayed(4, 0);

		System.out.println(contentList.toString()
				+ "---------------get_playlist-------");
		// The URL is the channel's cached play base, the item's id from index 2 and the device
		// model as oemid.
		String playBase = playUrlCache.get(String.valueOf(c_index));
		String playId = contentList.get(c_play_index).get(2);
		String urlString = playBase + playId + "&oemid=" + Build.MODEL;
		System.out.println("playTime=urlString=" + urlString);
		InputStream xmlStream = readXml(urlString);

		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser parser;
		try {
			parser = spf.newSAXParser();
			PlayXmlHandler handler = new PlayXmlHandler();
			parser.parse(xmlStream, handler);
			ArrayList<ArrayList<String>> playList = handler.getList();
			String playTime = handler.getTime();
			System.out.println("size == " + playList.size());
			System.out.println("size == " + playList.size());
			if (playList.size() > 0 && !(playTime.equals("0"))) {
				// The old player is released while holding the old VideoPlay's lock and after its
				// surface callback is removed, so that instance gets no further surface events
				// before the new one is built.
				if (c_media != null) {
					synchronized (video) {
						video.getHolder().removeCallback(video);
						c_media.release();
					}
				}
				video = new VideoPlay(surfaceView, playList, this, mainSeek,
						handleProgress, mainProgress, playTime, mHandler,
						seekCTime);
				c_media = video.getMedia();
				c_holder = video.getHolder();
				prepareStatus = true;

			} else {

				// An empty list or a time of "0" shows the no-resource tip for 3 seconds and keeps
				// the current player.
				mHandler.sendEmptyMessageDelayed(7, 0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Posted on every path, including after an exception, so the spinner shown by code 4 is
		// always hidden.
		mHandler.sendEmptyMessageDelayed(3, 0);

	}

	/**
	 * Every view change requested by worker threads runs here on the main thread, chosen by
	 * msg.what.
	 */
	private class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			int m = msg.what;
			switch (m) {
			// The channel list is ready: select channel 0 and date 0, then load content, start
			// playback and hide the splash from a worker thread.
			case UPDATE_CONTENT:
				huiboListView.setAdapter(huiboListAdapter);
				c_index = 0;
				c_tv_index = 0;
				c_date = "0";
				mainProgress.setVisibility(View.VISIBLE);
				updateThread = new Thread(new Runnable() {

					@Override
					public void run() {
						// update is true here, so getTvContent posts code 1 (date grid) instead of
						// code 2.
						getTvContent(huiboList.get(c_index).get(1), c_index,
								true, c_date);
						huiboArray = huiboListAdapter.getHuiboArray();
						System.out.println(huiboArray.toString()
								+ "-----------------huiboarray");
						// Starts playing item c_play_index of channel 0, which is 0 unless a click
						// has already changed it.
						new Thread(playThread).start();
						mHandler.sendEmptyMessageDelayed(6, 0);
						initStopTime = System.currentTimeMillis();
						// Keeps the splash at least 3000 ms: if loading took 1200 ms, code 22 is
						// posted 1800 ms later; past 3000 ms it is sent at once.
						if ((initStopTime - initStartTime) > 3000) {

							mHandler.sendEmptyMessage(22);
						} else {
							mHandler.sendEmptyMessageDelayed(22,
									(3000 - (initStopTime - initStartTime)));
						}
					}
				});
				updateThread.start();
				break;
			// 1 installs the date grid and hides the loading tip.
			case 1:
				dateView.setAdapter(dateAdapter);

				loadTip.setVisibility(View.GONE);

				break;
			// 2 installs the program list and shows it; if the right column had focus, focus
			// returns to the list.
			case 2:

				contentListView.setAdapter(contentListAdapter);

				System.out.println("---------------child-------"
						+ dateView.getCount());

				loadTip.setVisibility(View.GONE);

				contentListView.setVisibility(View.VISIBLE);
				if (c_con.equals("right")) {
					contentListView.requestFocus();
					huiboListView.setFocusable(true);
				}

				break;
			case 3:

				mainProgress.setVisibility(View.GONE);

				break;
			case 4:

				mainProgress.setVisibility(View.VISIBLE);

				break;
			// 5 hides the program list and shows the loading tip while a new day or channel is
			// fetched.
			case 5:
				contentListView.setVisibility(View.GONE);
				loadTip.setVisibility(View.VISIBLE);
				break;
			// 6 refreshes the now-playing labels, skipped when the program list is empty so
			// get(c_play_index) has an item.
			case 6:
				huibo_c_tv.setText(huiboList.get(c_index).get(0));
				if (contentList.size() != 0) {
					huibo_c_item.setText(dateList.get(Integer.parseInt(c_date))
							.get("name")
							+ "/"
							+ dateList.get(Integer.parseInt(c_date)).get("week")
							+ "\n" + contentList.get(c_play_index).get(0));
				}
				break;
			case 7:

				infoTip.setText("此节目暂无播放资源");
				infoTip.setVisibility(View.VISIBLE);

				mainHandler.postDelayed(tipHideThread, 3000);

				break;
			// 8 shows a server error tip that hides itself after 30 seconds.
			case 8:

				infoTip.setText("服务器加载数据错误");
				infoTip.setVisibility(View.VISIBLE);

				mainHandler.postDelayed(tipHideThread, 30000);

				break;
			// 9 moves playback to the next program item.
			case 9:
				nextPlayItem();

				break;
			case 22:

				loadLayout.setVisibility(View.GONE);
				break;
			// 50 hides the seek box; the arrow keys remove a pending 50 before each seek step so
			// the box stays open.
			case 50:

				mainSeekBox.setVisibility(View.GONE);

				break;

			default:
				break;

			}
		}
	}

	private Handler mHandler = new MainHandler();

	/**
	 * Handles ACTION_DOWN from a remote; a handled key returns true, anything else goes to the
	 * default dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int c_vol = 0;
		int max_vol = 0;
		// Working copy of the date position, moved by the left and right keys before being written
		// back to c_date.
		int c_date_index = Integer.parseInt(c_date);
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		c_vol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		max_vol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		int grid_bg_width = (int) getResources()
				.getDimension(R.dimen.grid_bg_width);
		int grid_bg_height = (int) getResources().getDimension(
				R.dimen.grid_bg_height);
		int grid_bg_item = (int) getResources().getDimension(
				R.dimen.grid_bg_item);
		// Layout for the date highlight, placed later at date position times grid_bg_item.
		RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(grid_bg_width,
				grid_bg_height);

		System.out.println(c_vol + "---------------vol-------" + max_vol);
		System.out.println(c_vol + "---------------kkkkkkkkkkkkkkk-------"
				+ event.getKeyCode());
		if (event.getAction() == KeyEvent.ACTION_DOWN)

		{
			int keyCode = event.getKeyCode();
			// Any key while the info tip shows only hides the tip.
			if (infoTip.getVisibility() == View.VISIBLE) {
				infoTip.setVisibility(View.GONE);
				return true;
			}
			// In quit mode any key but BACK cancels exit and hides the hint.
			if (c_mode.equals("quit") && keyCode != KeyEvent.KEYCODE_BACK) {
				c_mode = "small";
				mainTip.setVisibility(View.GONE);
				return true;
			}
			System.out.println("---------------ssssssssssssss-------" + keyCode);
			switch (keyCode)

			{

			case KeyEvent.KEYCODE_DPAD_CENTER:

			case KeyEvent.KEYCODE_ENTER:
				if (!prepareStatus) {

					return true;
				}
				// With the seek box open in full mode, ENTER applies the seek through goThread,
				// unless video.get_load() reports true.
				if (c_mode.equals("full") && mainSeekBox.getVisibility() == View.VISIBLE) {
					if (video.get_load() == true) {
						return true;
					}

					mainProgress.setVisibility(View.VISIBLE);
					new Thread(goThread).start();

					return true;
				}

				if (c_mode.equals("full")) {
					if (video.get_load() == true) {
						return true;
					}

					// In full mode ENTER toggles pause and shows the pause overlay with the time
					// from video.pauseTime().
					if (c_media.isPlaying()) {
						c_media.pause();
						TextView pauseTime = (TextView) findViewById(R.id.pauseTime);

						pauseTime.setText(video.pauseTime());
						surfacePause.setVisibility(View.VISIBLE);
					} else {
						c_media.start();
						surfacePause.setVisibility(View.GONE);
					}
				}
				// With the program list focused, ENTER acts like a click on the selected row; a
				// position below 0 is treated as row 0.
				if (contentListView.isFocused() == true) {
					int play_index = contentListView.getSelectedItemPosition();
					if (play_index < 0) {
						play_index = 0;
					}
					if (c_tv_index == c_index && c_play_index == play_index
							&& c_date.equals(c_tv_date) && video != null) {
						click_c_play = true;
					} else {
						click_c_play = false;
					}
					if (click_c_play == false) {
						c_play_index = play_index;
						new Thread(playThread).start();
					} else {
						System.out
								.println("---------------full-------");
						surfaceCover.setVisibility(View.GONE);
						c_mode = "full";
						int sc_width = (int) getResources().getDimension(
								R.dimen.full_width);
						int sc_height = (int) getResources().getDimension(
								R.dimen.full_height);
						surfaceView.getHolder().setFixedSize(sc_width,
								sc_height);
						c_holder.setFixedSize(sc_width, sc_height);
						surfaceView
								.setLayoutParams(new RelativeLayout.LayoutParams(
										sc_width, sc_height));
					}
					c_tv_date = c_date;
					c_tv_index = c_index;
					for (int m = 0; m < contentArray.size(); m++) {
						contentArray.get(m)
								.findViewById(R.id.playing_ico)

								.setVisibility(View.GONE);
						contentArray.get(m)
								.findViewById(R.id.playing_str)

								.setVisibility(View.GONE);

					}
					contentArray.get(play_index)
							.findViewById(R.id.playing_ico)

							.setVisibility(View.VISIBLE);
					contentArray.get(play_index)
							.findViewById(R.id.playing_str)

							.setVisibility(View.VISIBLE);

					huibo_c_tv.setText(huiboList.get(c_index).get(0));
					huibo_c_item.setText(dateList.get(Integer.parseInt(c_date))
							.get("name")
							+ "/"
							+ dateList.get(Integer.parseInt(c_date))
									.get("week")
							+ "\n"
							+ contentList.get(c_play_index).get(0));

				}
				// ENTER on the channel list moves focus to the program list and dims the chosen
				// channel's row.
				if (huiboListView.isFocused() == true && c_mode.equals("small")
						&& contentListView.getVisibility() == View.VISIBLE) {
					huiboArray.get(c_index)
							.setBackgroundColor(0xff777777);
					huiboListView.clearFocus();
					contentListView.requestFocus();
					c_con = "right";

				}
				return true;

			// DOWN is consumed in full mode so the hidden lists do not move.
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (c_mode.equals("full")) {
					return true;
				}

				break;
			// In full mode LEFT steps the seek position back; the step count is reset first when
			// the seek box was hidden.
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (c_mode.equals("full")) {

					if (mainSeekBox.getVisibility() == View.GONE) {
						video.step_reset();
					}
					mHandler.removeMessages(50);
					video.prev_step();
					mainSeekBox.setVisibility(View.VISIBLE);
					return true;
				}

				// LEFT on date 0 in the right column hands focus back to the channel list; on a
				// later date it loads the previous day.
				if (c_mode.equals("small") && c_date_index == 0
						&& c_con.equals("right")) {
					huiboListView.setFocusable(true);
					huiboArray.get(c_index).setBackgroundColor(
							Color.TRANSPARENT);
					contentListView.clearFocus();
					huiboListView.requestFocus();
					c_con = "left";
				} else if (c_con.equals("right")) {

					c_date_index--;
					urlByDate = dateUrl
							+ dateList.get(c_date_index).get("val");
					c_date = String.valueOf(c_date_index);
					huiboListView.setFocusable(false);
					dateView.setFocusable(false);
					mHandler.sendEmptyMessageDelayed(5, 0);
					updateThread = new Thread(new Runnable() {
						@Override
						public void run() {
							getTvContent(urlByDate, c_index, false, c_date);
						}
					});
					updateThread.start();
					// The highlight moves to the new date: position 3 puts its left margin at 3
					// times grid_bg_item.
					blp.leftMargin = Integer.parseInt(c_date) * grid_bg_item;
					blp.topMargin = 0;
					gridBg.setLayoutParams(blp);
				}
				mainProgress.setVisibility(View.GONE);
				return true;

			// In full mode RIGHT steps the seek position forward, like LEFT but with next_step.
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (c_mode.equals("full")) {
					if (mainSeekBox.getVisibility() == View.GONE) {
						video.step_reset();
					}
					mHandler.removeMessages(50);
					video.next_step();
					mainSeekBox.setVisibility(View.VISIBLE);

					return true;
				}

				// In the right column RIGHT loads the next day, only up to date position 6, so
				// seven dates are reachable.
				if (c_con.equals("right") && c_date_index < 6) {
					c_date_index++;
					urlByDate = dateUrl
							+ dateList.get(c_date_index).get("val");
					c_date = String.valueOf(c_date_index);
					huiboListView.setFocusable(false);
					dateView.setFocusable(false);
					mHandler.sendEmptyMessageDelayed(5, 0);
					updateThread = new Thread(new Runnable() {
						@Override
						public void run() {
							getTvContent(urlByDate, c_index, false, c_date);
						}
					});
					updateThread.start();
					blp.leftMargin = Integer.parseInt(c_date) * grid_bg_item;
					blp.topMargin = 0;
					gridBg.setLayoutParams(blp);
				}
				// RIGHT on the channel list moves focus to the program list, the same as ENTER.
				if (c_mode.equals("small") && huiboListView.isFocused() == true
						&& contentListView.getVisibility() == View.VISIBLE) {
					huiboArray.get(c_index).setBackgroundColor(
							0xaa777777);
					huiboListView.clearFocus();
					contentListView.requestFocus();
					c_con = "right";

				}
				return true;

			case KeyEvent.KEYCODE_DPAD_UP:
				if (c_mode.equals("full")) {
					return true;
				}

				// UP on the first program row is consumed so focus does not leave the list.
				if (contentListView.isFocused() == true
						&& contentListView.getSelectedItemPosition() == 0) {
					return true;
				}

				break;
			// BACK closes the seek box first, then leaves full mode, then in small mode shows the
			// exit hint; a second BACK in quit mode falls through to the default handling.
			case KeyEvent.KEYCODE_BACK:
				if (c_mode.equals("full") && mainSeekBox.getVisibility() == View.VISIBLE) {
					mainSeekBox.setVisibility(View.GONE);
					return true;
				}

				// Restores the small frame with the surface_* dimensions and margins and shows the
				// cover layout again.
				if (c_mode.equals("full")) {
					surfacePause.setVisibility(View.GONE);
					mainSeekBox.setVisibility(View.GONE);
					int sc_width = (int) getResources().getDimension(
							R.dimen.surface_width);
					int sc_height = (int) getResources().getDimension(
							R.dimen.surface_height);
					int sc_top = (int) getResources().getDimension(
							R.dimen.surface_top);
					int sc_left = (int) getResources().getDimension(
							R.dimen.surface_left);
					surfaceView.getHolder().setFixedSize(sc_width, sc_height);
					c_holder.setFixedSize(sc_width, sc_height);
					RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
							sc_width, sc_height);
					rlp.leftMargin = sc_left;
					rlp.topMargin = sc_top;

					surfaceView.setLayoutParams(rlp);
					surfaceCover.setVisibility(View.VISIBLE);
					c_mode = "small";
					return true;

				}
				if (c_mode.equals("small")) {

					mainTip.setText("再按返回键退出");
					mainTip.setVisibility(View.VISIBLE);
					c_mode = "quit";
					return true;
				}
				break;
			}

		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Blocking GET that returns the response stream only for HTTP 200, and null on any other code
	 * or on an I/O or URL error.
	 */
	private InputStream readXml(String url) {
		InputStream inStream = null;
		URL infoUrl = null;
		try {
			infoUrl = new URL(url);
			HttpURLConnection httpConnection = (HttpURLConnection) infoUrl.openConnection();
			int responseCode = httpConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				inStream = httpConnection.getInputStream();
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return inStream;

	}

	/**
	 * Advances to the next program item and starts it; at the last item it does nothing.
	 */
	private void nextPlayItem() {
		if (c_play_index + 1 >= contentList.size()) {
			return;
		}
		c_play_index++;

		new Thread(playThread).start();

		// Moves the playing marker to the new row; this runs while playThread is still fetching.
		for (int i = 0; i < contentArray.size(); i++) {
			contentArray.get(i)
					.findViewById(R.id.playing_ico)

					.setVisibility(View.GONE);
			contentArray.get(i)
					.findViewById(R.id.playing_str)

					.setVisibility(View.GONE);

		}
		contentArray.get(c_play_index).findViewById(
				R.id.playing_ico).setVisibility(View.VISIBLE);

		contentArray.get(c_play_index).findViewById(
				R.id.playing_str).setVisibility(
				View.VISIBLE);

	}

}
