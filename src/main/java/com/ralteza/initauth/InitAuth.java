/*
 * Sends the app and device details to a server, keeps a splash image in the app's files directory
 * and offers an upgrade. getImg returns the cached image and starts getInfo on a new thread.
 * getInfo parses the reply with AuthHandler, may start saveImg on a further thread, and posts
 * message 2 so mHandler can hand the version, tip and URL to UpgradeProject. SharedPreferences
 * hold the image file name, its version and a completion flag across these steps.
 */
package com.ralteza.initauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class InitAuth {
	/**
	 * Base name of the saved image; saveImg appends the URL's extension, giving for example
	 * "load.png".
	 */
	private static final String loadImgName = "load";

	private Context mContext;


	private SharedPreferences setting;

	private String FILESPATH;
	private String macStr;
	private String oemId;
	private String baseUrl;
	private String packageName;
	private String loadImgType;
	/**
	 * Read once in the constructor, so a download that finishes later does not change what getImg
	 * sees in this instance.
	 */
	private Boolean isComplete;
	private String queryUrl;
	private String imgUrl="http://c.hiphotos.baidu.com/album/w%3D2048/sign=d3b54d80267f9e2f70351a082b08e824/21a4462309f79052ea1cb8580df3d7ca7bcbd551.jpg";
	private HashMap<String, String> authInfo = new HashMap<String, String>();
	public InitAuth(Context mContext) {
		
		// Any failure here is only printed and leaves queryUrl null, which getImg checks before
		// starting a refresh.
		try {
			this.oemId = Build.MODEL;
			this.baseUrl = "https://auth.vendor.example/auth.php";

			this.mContext = mContext;
			FILESPATH = mContext.getFilesDir().getPath() + "/initauth/";
			File fileDir = new File(FILESPATH);

			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}

			setting = mContext.getSharedPreferences("initAuth", Context.MODE_PRIVATE);
			isComplete = setting.getBoolean("isComplete", false);
			macStr = getMac();
			packageName = mContext.getPackageName();
			PackageManager pm = mContext.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			String versionName = pi.versionName;
			// Each value is URL-encoded, so a MAC such as 00:11:22:33:44:55 is sent as
			// 00%3A11%3A22%3A33%3A44%3A55.
			String queryStr = "?pn=" + URLEncoder.encode(packageName, "UTF-8")
					+ "&oemid=" + URLEncoder.encode(oemId, "UTF-8") + "&ver="
					+ URLEncoder.encode(versionName, "UTF-8")
					+ "&mac=" + URLEncoder.encode(macStr, "UTF-8");
			queryUrl = (this.baseUrl + queryStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getInfo() {
		try {
			// A null stream from readData makes the parse throw; the catch then skips message 2.
			InputStream xmlStream = readData(queryUrl);
			SAXParserFactory parFactory = SAXParserFactory.newInstance();
			// AuthHandler matches on localName, which SAX fills in only when namespace processing
			// is on.
			parFactory.setNamespaceAware(true);
			// Do not resolve external entities from the downloaded XML
			try {
				parFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}
			SAXParser sax = parFactory.newSAXParser();
			AuthHandler authDh = new AuthHandler();
			sax.parse(xmlStream, authDh);
			authInfo = authDh.getInfo();

			
			// Downloads only when the server's image version exceeds the stored one, which
			// defaults to "0": push "3" against stored "2" gives 3 <= 2 false, so saveImg runs; a
			// non-numeric value throws and skips message 2.
			if ((authInfo.get("imgVer") != null && !(Integer
					.parseInt(authInfo.get("imgVer")) <= Integer
					.parseInt(setting.getString("imgVer", "0"))))) {

				new Thread(new Runnable() {
					public void run() {
						saveImg();
					}
				}).start();
			}
			// Handled on the looper of the thread that built InitAuth, because the Handler was
			// created there without an explicit looper.
			mHandler.sendEmptyMessage(2);

		

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {

				case 2:
					// The upgrade is offered only when the package name in the reply equals this
					// app's own.
					if (mContext.getPackageName().equals(
							authInfo.get("packageName"))) {
						String appVer = authInfo.get("appVer");
						String url = authInfo.get("appUrl");
						String appTip = authInfo.get("appTip");
						if (appTip == null)
							appTip = "新版本" + appVer + "，是否升级?";
						// A missing tip gets a default prompt built from appVer; "|" in the tip
						// marks line breaks.
						appTip = appTip.replace("|", "\n");
						UpgradeProject.updata(mHandler, mContext, new UpgradeInfo(appVer,appTip,url));
					}

					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public Bitmap getImg() {
		try {
			File apkFile = new File(UpgradeProject.getStringDownloadApkPath(mContext));
			if (apkFile.exists()) {
				apkFile.delete();
			}
			File loadImgFile = new File(FILESPATH
					+ setting.getString("loadImgName", "load.png"));

			// Both the file and the completion flag are required, so a half-written image is not
			// decoded.
			if (loadImgFile.exists() && isComplete) {

				try {
					FileInputStream fis = new FileInputStream(loadImgFile);
					Bitmap bmp = BitmapFactory.decodeStream(fis);
					if (queryUrl != null) {
						// The refresh starts after the cached image is decoded, so anything it
						// downloads is shown only on a later call.
						new Thread(new Runnable() {
							public void run() {
								getInfo();
							}
						}).start();
					}

					if (bmp != null) {
						return bmp;
					} else {
						return null;
					}

				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}

			} else {
				if (queryUrl != null) {
					new Thread(new Runnable() {
						public void run() {
							getInfo();
						}
					}).start();
				}
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	public void saveImg() {

		try {
			// Any failure, such as a missing loadpic entry or a URL without a dot, ends silently
			// with nothing written.
			String urlStr = authInfo.get("loadpic");
			
			loadImgType = urlStr.substring(urlStr.lastIndexOf("."));
			writeFromInput(loadImgName + loadImgType,
					readData(urlStr));

		} catch (Exception e) {
		}
	}

	public File writeFromInput(String filename, InputStream inp) {

		File file = null;
		OutputStream out = null;

		try {
			file = new File(FILESPATH + filename);
			// The flag is cleared before writing and set only after the full copy, so an
			// interrupted write leaves isComplete false.
			setting.edit().putBoolean("isComplete", false).commit();
			if (file.exists()) {
				file.delete();
			}

			file.createNewFile();
			out = new FileOutputStream(file);
			byte[] data = new byte[4096];
			int count;

			// If inp is null because readData got no 200 reply, this read throws, the flag stays
			// false and the empty file is still returned.
			while ((count = inp.read(data)) != -1) {
				out.write(data, 0, count);
			}
			out.flush();
			setting.edit().putBoolean("isComplete", true).commit();
			setting.edit().putString("loadImgName", filename).commit();
			setting.edit().putString("imgVer", authInfo.get("imgVer"))
					.commit();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		return file;

	}

	/**
	 * Returns the open response body only for HTTP 200; any other status, a malformed URL or an
	 * I/O error yields null.
	 */
	private InputStream readData(String urlData) {
		HttpURLConnection conn = null;
		InputStream inputStream = null;
		try {
			URL url = new URL(urlData);
			conn = (HttpURLConnection) url.openConnection();

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inputStream = conn.getInputStream();
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return inputStream;
	}

	private String getMac() {

		String macSerial = "";
		Process pp = null;
		String s;
		try {
			// Reads the first line of the eth0 address file; with no output or an I/O error the
			// result stays "" and the mac parameter is sent empty.
			pp = Runtime.getRuntime().exec("cat /sys/class/net/eth0/address");
			InputStream ins = pp.getInputStream();
			InputStreamReader isr = new InputStreamReader(ins);
			BufferedReader input = new BufferedReader(isr);
			if ((s = input.readLine()) != null) {
				macSerial = s;
			}
			input.close();
			isr.close();
			ins.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return macSerial;
	}

}
