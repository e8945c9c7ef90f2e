/*
 * Downloads an update package into a folder on external storage and reports progress and outcome
 * in a single notification. onStartCommand copies apkName, url and md5 from the intent into static
 * fields, picks the target file, posts a first notification and either starts updateRunnable on a
 * new thread or stops at once. The worker keeps an existing file whose MD5 matches, or else calls
 * downloadUpdateFile, which resumes from the file's length and checks the MD5 afterwards. The
 * outcome travels as a Message to updateHandler, which rewrites the notification and stops the
 * service; every notify uses id 0, so each replaces the last.
 */
package org.cocos2dx.lua;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.dm.cyzz.pushdh.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xy.util.MD5;

public class UpdateService extends Service {
	// 下载失败
	private static final int DOWNLOAD_FAIL = 1;
	// 创建文件失败
	private static final int CREATE_FILE_FAILED = 2;

	// 更新下载地址
	private static String url = "";
	/**
	 * Expected digest of the finished file, compared by exact string equality with
	 * MD5.getFileMD5String both before downloading and after.
	 */
	private static String md5 = "";
	// 下载APK文件名字
	private static String apkName = "";
	/**
	 * Replaced on every start by the package name plus ".apk"; that string names the folder under
	 * external storage, not a file.
	 */
	private static String UPDATE_APK_FOLDER = "xymoblie_apk";
	// 下载完成
	private static final int DOWNLOAD_COMPLETE = 0;
	// 更新文件夹
	private File updateDir = null;
	// 更新文件
	private File updateFile = null;
	// 消息通知
	private NotificationManager updateNotificationManager = null;
	// 通知对象
	private Notification updateNotification = null;

	// 安装安装
	private Intent updateIntent = null;
	/**
	 * Click action of the notification: a bare ACTION_VIEW while downloading, then the install or
	 * AppActivity intent chosen by updateHandler.
	 */
	private PendingIntent updatePendingIntent = null;

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound, so no binder is offered.
		return null;
	}

	/**
	 * True only when file resolves under dir. Canonical paths collapse ".." and links, so apkName
	 * "../x.apk" lands beside the folder and is refused. The appended separator stops a sibling
	 * such as "pkg.apk2/x" from matching the prefix "pkg.apk". An IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// apkName must be present: new File(String, null) throws NullPointerException before any
		// notification is shown.
		apkName = intent.getStringExtra("apkName");
		url = intent.getStringExtra("url");
		md5 = intent.getStringExtra("md5");
		boolean isSuccess = false;
		UPDATE_APK_FOLDER = getPackageName()+".apk";
		// 创建文件
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// When storage is not mounted these fields are not set here, so on a fresh service
			// they stay null and the check below fails.
			updateDir = new File(Environment.getExternalStorageDirectory(), UPDATE_APK_FOLDER);
			updateFile = new File(updateDir.getPath(), apkName);
			if (!isInsideDir(updateDir, updateFile)) {
				// A name escaping the folder is dropped rather than created elsewhere, and
				// isSuccess then stays false.
				updateFile = null;
			}

		}
		// 外部存储可用时才有下载目录和文件
		if ((updateDir != null) && (updateFile != null)) {
			isSuccess = true;
		}

		// 创建通知
		updateNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		updateNotification = new Notification();
		Resources res = getResources();
		// 下载过程中通知栏使用的点击意图
		Intent initIntent = new Intent(Intent.ACTION_VIEW);
		// Placeholder click target with request code 0 and no flags; updateHandler swaps in a real
		// one when the download ends.
		updatePendingIntent = PendingIntent.getActivity(UpdateService.this, 0, initIntent, 0);
		// 设置通知图标，标题，显示时间
		updateNotification.icon = R.drawable.icon_n;
		updateNotification.tickerText = res.getString(R.string.download_tickerText);
		String content = res.getString(R.string.download_default_text);
		// 根据判断文件是否存在
		if (isSuccess) {
			// Starts at 0%; downloadUpdateFile rewrites the same notification as bytes arrive.
			content = res.getString(R.string.download_ing_1) + "\n" + apkName + " : " + "0%";
		} else {
			content = res.getString(R.string.download_craete_faild);
		}
		updateNotification.setLatestEventInfo(UpdateService.this, res.getString(R.string.app_name), content, null);
		// Id 0 is shared by every notify in this class, so later progress and result notices
		// replace this one.
		updateNotificationManager.notify(0, updateNotification);
		// 开启更新线程
		if (isSuccess) {
			// Network I/O has to leave the main thread, where Android throws
			// NetworkOnMainThreadException; the result comes back through updateHandler.
			new Thread(new updateRunnable()).start();
		} else {
			updateIntent = new Intent(UpdateService.this,AppActivity.class);
			// The failure notification posted above stays visible after the service stops.
			stopSelf();
		}
		// If the process is killed mid-download the service is not restarted, so a half-written
		// file is only resumed on the next explicit start.
		return START_NOT_STICKY;
	}

	/**
	 * 下载更新文件的线程，结果通过 updateHandler 通知
	 */
	class updateRunnable implements Runnable {

		/**
		 * Obtained once when the runnable is built; updateHandler is already set then, being a
		 * field initialiser of the service. Each path in run sends it at most once.
		 */
		Message message = updateHandler.obtainMessage();

		public updateRunnable() {
		}

		@Override
		public void run() {
			// Success is the default; failure paths overwrite what before sending.
			message.what = DOWNLOAD_COMPLETE;
			try {
				// 不管是否在wifi 环境下 都开始下载文件了
				// 判断文件夹是否存在
				if (!updateDir.exists()) {
					// 如果文件夹不存在则创建
					updateDir.mkdirs();
				}
				// 文件再判断
				if (!updateFile.exists()) {
					// A false result means the file appeared between the exists check and now.
					boolean res =updateFile.createNewFile();
					if (!res) {
						message.what = CREATE_FILE_FAILED;
						updateHandler.sendMessage(message);
					} else if (downloadUpdateFile(url, updateFile) > 0) {
						updateHandler.sendMessage(message);
					}
				} else {
					// 	md5 一致则无需再下载
					String updater_file_md5 = MD5.getFileMD5String(updateFile);
					// A complete matching file is offered without touching the network; a partial
					// or stale one goes to downloadUpdateFile, which resumes or restarts it.
					if (md5.equals(updater_file_md5)) {
						updateHandler.sendMessage(message);
					}else if(downloadUpdateFile(url, updateFile)>0){
						updateHandler.sendMessage(message);
					}
				}

			} catch (Exception ex) {
				// Every exception, including a 404, I/O errors and an MD5 mismatch from
				// downloadUpdateFile, ends as DOWNLOAD_FAIL.
				ex.printStackTrace();
				message.what = DOWNLOAD_FAIL;
				// 发送消息
				updateHandler.sendMessage(message);
			}
		}

	}

	/**
	 * 下载文件，支持断点续传
	 * 
	 * @param downloadUrl
	 *            下载路径
	 * @param saveFile
	 *            保存文件地址
	 * @return 文件当前总大小
	 * @throws Exception
	 *            资源不存在、读写出错或文件与md5不一致时
	 */
	public long downloadUpdateFile(final String downloadUrl, File saveFile) throws Exception {
		// 已发出的进度通知次数
		int downloadCount = 0;
		// 已下载大小
		long currentSize = saveFile.length();
		// Starts at the bytes already on disk, so the return value is the whole file size: 300000
		// bytes kept plus 700000 received gives 1000000.
		long totalSize = currentSize;
		HttpURLConnection httpConnection = null;
		InputStream is = null;
		// 写入
		RandomAccessFile fos = null;

		try {
			URL url = new URL(downloadUrl);
			// Headers and timeouts must be set before getContentLength below, which opens the
			// connection; after that they can no longer change.
			httpConnection = (HttpURLConnection) url.openConnection();
			// 设置用户标识
			httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
			// 断点续连
			if (currentSize > 0) {
				// With 5000 bytes on disk this asks for "bytes=5000-". A server honouring it
				// replies 206 with only the rest, so its Content-Length plus currentSize is the
				// full size.
				httpConnection.setRequestProperty("RANGE", "bytes=" + currentSize + "-");
			}
			// 连接超时
			httpConnection.setConnectTimeout(10000);
			// 读取超时
			httpConnection.setReadTimeout(20000);
			// 文件总大小
			long updateTotalSize = httpConnection.getContentLength() + currentSize;
			// 资源不存在则失败
			if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				// Propagates through the finally block to run, which reports DOWNLOAD_FAIL.
				throw new Exception("fail!");
			}
			// 已有文件比安装包还长(416)，不是它的一部分：删除后从头下载
			if (currentSize > 0 && httpConnection.getResponseCode() == 416) {
				saveFile.delete();
				// The nested call sees an empty file, sends no Range and cannot reach this branch
				// again.
				return downloadUpdateFile(downloadUrl, saveFile);
			}
			// 服务器不续传、返回整个文件时从头写
			if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// A 200 reply carries the whole body despite the Range header: with 5000 bytes
				// kept, writing restarts at offset 0 and the percentage uses the new
				// Content-Length alone. Other error codes make getInputStream throw.
				currentSize = 0;
				totalSize = 0;
				updateTotalSize = httpConnection.getContentLength();
			}
			// 获取流
			is = httpConnection.getInputStream();
			fos = new RandomAccessFile(saveFile, "rw");
			// setLength drops anything past currentSize, such as the old bytes after a 200 reset,
			// and seek places writes right after the kept part.
			fos.setLength(currentSize);
			fos.seek(currentSize);
			// 写入缓冲区
			byte[] buffer = new byte[1024 * 4];
			int readsize = 0;
			// read returns -1 at end of stream, which ends the loop.
			while ((readsize = is.read(buffer)) > 0) {
				// 写入
				fos.write(buffer, 0, readsize);
				// 持续更新大小
				totalSize += readsize;
				// 百分比有增加时才更新通知
				if (downloadCount == 0 || (int) (totalSize * 100 / updateTotalSize) - 1 > downloadCount) {
					// 显示百分比
					downloadCount++;
					// downloadCount counts notices, not percent. The first chunk always posts one;
					// after that a new notice needs percent minus 1 above the count. So after
					// count 1 the next comes at 3%, then 4%, roughly one per point.
					int percent = (int) (totalSize * 100 / updateTotalSize);
					if (percent > 100) {
						// Caps the text at 100% when totalSize runs past updateTotalSize.
						percent = 100;
					}
					String content = getResources().getString(R.string.download_ing_1) + "\n" + apkName + " : " + percent + "%";
					// Keeps the placeholder click target; the install intent is set only once the
					// file is verified.
					updateNotification.setLatestEventInfo(UpdateService.this, getResources().getString(R.string.download_ing_2),
							content, updatePendingIntent);
					updateNotificationManager.notify(0, updateNotification);
				}
			}
		} finally {
			// Runs on every exit, including the 416 return and exceptions, so the file is closed
			// before the MD5 check or a delete.
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
			if (is != null) {
				is.close();
			}
			if (fos != null) {
				fos.close();
			}
		}

		// 与md5不一致的文件不提供安装：删除，续传接在别的安装包上时从头下载
		if (!md5.equals(MD5.getFileMD5String(saveFile))) {
			saveFile.delete();
			if (currentSize > 0) {
				// The nested call starts from an empty file, so a second mismatch throws instead
				// of recursing again.
				return downloadUpdateFile(downloadUrl, saveFile);
			}
			throw new Exception("md5 fail!");
		}
		// The caller counts only a positive size as success.
		return totalSize;
	}

	// Handler
	private Handler updateHandler = new Handler() {
		// Created with the service, so messages from the worker are handled on the main thread.
		// Every case rewrites notification 0 and stops the service.
		@Override
		public void handleMessage(Message msg) {
			// 根据下载结果更新通知并停止服务
			switch (msg.what) {
			case DOWNLOAD_COMPLETE:
				
				// 点击通知安装APK
				Uri uri = Uri.fromFile(updateFile);
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				// The package-archive MIME type lets the system installer handle a tap on the
				// notice.
				installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
				updatePendingIntent = PendingIntent.getActivity(UpdateService.this, 0, installIntent, 0);
				// Only the finished or failed notice makes a sound; the progress notices keep the
				// default of none.
				updateNotification.defaults = Notification.DEFAULT_SOUND;// 铃声提醒
				String content = apkName + " : " + getResources().getString(R.string.download_finish);
				updateNotification.setLatestEventInfo(UpdateService.this, getResources().getString(R.string.app_name), content,
						updatePendingIntent);
				updateNotificationManager.notify(0, updateNotification);
				updateIntent = new Intent(UpdateService.this, AppActivity.class);
				// 停止服务
				stopSelf();
				break;
			case DOWNLOAD_FAIL:
				// 下载失败
				updateIntent = new Intent(UpdateService.this, AppActivity.class);
				// A tap reopens AppActivity instead of installing.
				updatePendingIntent = PendingIntent.getActivity(UpdateService.this, 0, updateIntent, 0);
				updateNotification.defaults = Notification.DEFAULT_SOUND;// 铃声提醒
				String content2 = getResources().getString(R.string.download_network_faild);
				updateNotification.setLatestEventInfo(UpdateService.this, getResources().getString(R.string.app_name), content2,
						updatePendingIntent);
				updateNotificationManager.notify(0, updateNotification);
				// 停止服务
				stopSelf();
				break;
			case CREATE_FILE_FAILED:
				// 创建文件失败
				updateIntent = new Intent(UpdateService.this, AppActivity.class);
				updatePendingIntent = PendingIntent.getActivity(UpdateService.this, 0, updateIntent, 0);
				updateNotification.defaults = Notification.DEFAULT_SOUND;// 铃声提醒
				// Same message as the storage failure in onStartCommand, though this one arises
				// when createNewFile returns false.
				String content3 = getResources().getString(R.string.download_craete_faild);
				updateNotification.setLatestEventInfo(UpdateService.this, getResources().getString(R.string.app_name), content3,
						updatePendingIntent);
				updateNotificationManager.notify(0, updateNotification);
				// 停止服务
				stopSelf();
				break;
			}
		}
	};
}
