/*
 * Downloads an apk from the intent's "url" on a background thread and reports progress as
 * DownloadApkEvent values. download streams the file to update.apk and posts each change of
 * percentage, ending with 100, or -2 if anything fails. A finished file is handed to the system
 * installer. The service then stops itself for that start id.
 */
package com.evrerix.android.qibutingche.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.evrerix.android.qibutingche.event.DownloadApkEvent;
import com.evrerix.android.qibutingche.util.LogUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本apk，进度以DownloadApkEvent发出（失败为-2），完成后交给安装程序
 */
public class ApkDownLoadService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// A null intent or a missing extra leaves url null, and new URL(null) then throws, which
		// ends as a -2 event.
		final String url = intent != null ? intent.getStringExtra("url") : null;
		// Network and file work must stay off the main thread, where onStartCommand runs.
		new Thread() {
			@Override
			public void run() {
				File apk = download(url);
				if (apk != null) {
					// 安装apk
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
					install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(install);
				}
				// Stops only if no later start has arrived, so a second download started meanwhile
				// keeps the service alive.
				stopSelf(startId);
			}
		}.start();
		// If the process is killed, the download is not restarted.
		return START_NOT_STICKY;
	}

	/**
	 * 下载文件，返回下载好的文件，失败返回null
	 */
	private File download(String url) {
		HttpURLConnection conn = null;
		try {
			// 保存到应用的外部文件目录，没有时用缓存目录
			File dir = getExternalFilesDir(null);
			if (dir == null)
				dir = getCacheDir();
			// Fixed file name, so each download overwrites the previous one.
			File apk = new File(dir, "update.apk");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any non-200 reply is turned into an exception so that it goes through the same -2
			// path.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("HTTP " + conn.getResponseCode());
			// -1 when the server sends no length, in which case progress stays at 0 until the end.
			int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(apk);
			byte[] buf = new byte[8192];
			long done = 0;
			int lastPercent = -1;
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
				done += len;
				// With total 2,000,000 and done 1,000,000 this gives 50. The long math keeps
				// done*100 from overflowing on large files.
				int percent = total > 0 ? (int) (done * 100 / total) : 0;
				// Posts only when the percentage changes, not once per 8 KB buffer.
				if (percent != lastPercent) {
					lastPercent = percent;
					postPercent(percent);
				}
			}
			out.close();
			in.close();
			// Sends a final 100 when the loop never reached it, as with an unknown length.
			if (lastPercent != 100)
				postPercent(100);
			return apk;
		} catch (Exception e) {
			LogUtil.Log("apk下载失败：" + e);
			postPercent(-2);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private void postPercent(int percent) {
		DownloadApkEvent dae = new DownloadApkEvent();
		dae.setPercent(percent);
		EventBus.getDefault().post(dae);
	}
}
