/*
 * Offers an app upgrade when the server's version string differs from the installed versionName.
 * updata shows a dialog whose confirm button starts a background thread that runs download.
 * download saves the package over HTTP to one fixed file under the app's files directory and makes
 * it readable to other users. It then posts to the caller's Handler, which opens the system
 * installer on that file, so the Handler's thread must have a looper.
 */
package com.ralteza.initauth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 升级：提示新版本，下载安装包并打开系统安装程序
 */
public class UpgradeProject {
	private static final String apkName = "upgrade.apk";

	/**
	 * Both download and the tests find the package through this path, so each download overwrites
	 * the same initauth/upgrade.apk.
	 */
	public static String getStringDownloadApkPath(Context mContext) {
		return mContext.getFilesDir().getPath() + "/initauth/" + apkName;
	}

	public static void updata(final Handler mHandler, final Context mContext,
			final UpgradeInfo info) {
		try {
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);
			// Any difference counts as an offer, a lower version included. Equal strings show no
			// dialog, and a null version throws here and is caught below, so nothing is shown
			// either.
			if (info.getVer().equals(pi.versionName)) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		new AlertDialog.Builder(mContext).setTitle("软件升级")
				.setMessage(info.getContent())
				.setPositiveButton("升级", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The click arrives on the main thread, so the network transfer is moved
						// to its own thread.
						new Thread(new Runnable() {
							public void run() {
								download(mHandler, mContext, info.getApkurl());
							}
						}).start();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	private static void download(Handler mHandler, final Context mContext,
			String apkUrl) {
		final File apkFile = new File(getStringDownloadApkPath(mContext));
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl)
					.openConnection();
			// A reply other than 200 ends the download quietly and leaves any earlier file in
			// place.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return;
			}
			// The initauth folder does not exist before the first download.
			apkFile.getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(apkFile);
			byte[] data = new byte[4096];
			int count;
			while ((count = in.read(data)) != -1) {
				out.write(data, 0, count);
			}
			out.close();
			in.close();
			// 安装程序要能读到安装包
			apkFile.setReadable(true, false);
			// Other users also need execute permission on the folder to reach the readable file
			// inside it.
			apkFile.getParentFile().setExecutable(true, false);
			// The install intent is started on the Handler's thread. FLAG_ACTIVITY_NEW_TASK is
			// required when startActivity is called from a Context that is not an Activity.
			mHandler.post(new Runnable() {
				public void run() {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(apkFile),
							"application/vnd.android.package-archive");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				}
			});
		} catch (Exception e) {
			// Any failure, from connecting to writing, is only printed and the user sees nothing.
			e.printStackTrace();
		}
	}
}
