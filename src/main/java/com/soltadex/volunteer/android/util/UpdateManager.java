/*
 * Checks the server for a newer app version and can download and install the package.
 * checkAppUpdate starts VersionDetectionTask, which posts to the version endpoint in the
 * background. The task stores the version fields, compares version codes and saves the result
 * through the shared preferences helper. On the main thread it then notifies the handler and, if
 * asked, shows a toast or an update dialog. Accepting the dialog starts downloadApk on a plain
 * thread. That thread writes the file, publishes its progress in AppContext.loading_process,
 * starts DownloadService once the progress passes 0, and finally opens the installer.
 */
package com.soltadex.volunteer.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import com.soltadex.volunteer.android.AppContext;
import com.soltadex.volunteer.android.config.IWebParams;
import com.soltadex.volunteer.android.net.PostRequest;
import com.soltadex.volunteer.android.service.DownloadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 版本检测与安装包下载
 */
public class UpdateManager {
	/**
	 * Base for both the version endpoint and the relative package path returned by it.
	 */
	private static final String URL_BASE = "http://volunteer.example:8080/volunteer/";
	/**
	 * Created on the first getUpdateManager call and reused after that.
	 */
	private static UpdateManager updateManager;

	public static UpdateManager getUpdateManager() {
		if (updateManager == null) {
			updateManager = new UpdateManager();
		}
		return updateManager;
	}

	/**
	 * 检查更新；isShowMsg为true时提示结果并可下载，handler收到0表示isUpdated已更新
	 */
	public void checkAppUpdate(Context context, boolean isShowMsg, Handler handler) {
		new VersionDetectionTask(context, isShowMsg, handler).execute();
	}

	/**
	 * doInBackground returns a code string: "0" parsed success, "1" empty response, "2" a "2"
	 * response or unparsable result, "3" server-reported error with errorMessage set.
	 */
	private class VersionDetectionTask extends AsyncTask<Void, Void, String> {
		private Context mContext;
		private boolean isShowMsg;
		private Handler mHandler;
		private boolean isNewVersion;
		private String versionName;
		private String apkUrl;
		private String description;
		private String errorMessage;

		VersionDetectionTask(Context context, boolean isShowMsg, Handler handler) {
			this.mContext = context;
			this.isShowMsg = isShowMsg;
			this.mHandler = handler;
		}

		@Override
		protected String doInBackground(Void... params) {
			String mUrl = URL_BASE + IWebParams.versionDetection;
			Map<String, String> param = new HashMap<String, String>();
			String result = new PostRequest(null, false).newDoReq(mUrl, param);
			// An empty or "2" response is not parsed as JSON.
			if ("".equals(result)) {
				return "1";
			} else if ("2".equals(result)) {
				return "2";
			}
			try {
				IJSONObject objectAll = new IJSONObject(result);
				if (objectAll.getString("status").equals("success")) {
					IJSONObject content = objectAll.getIJSONObject("content");
					versionName = content.getString("versionName");
					apkUrl = content.getString("url");
					description = content.getString("description");
					int versionCode = mContext.getPackageManager().getPackageInfo(
							mContext.getPackageName(), 0).versionCode;
					// For example, a server versionCode of 12 against an installed 11 sets
					// isNewVersion; an equal or lower code clears it.
					isNewVersion = content.getInt("versionCode") > versionCode;
					// Saved on every successful check, so the stored flag always reflects the
					// latest comparison.
					AppContext.getInstance().getSpUtil().setIsUpdated(isNewVersion);
					return "0";
				} else if (objectAll.getString("status").equals("error")) {
					errorMessage = objectAll.getString("errormsg");
					return "3";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached when status is neither success nor error, or when parsing or the package
			// lookup throws.
			return "2";
		}

		@Override
		protected void onPostExecute(String result) {
			if ("0".equals(result)) {
				if (mHandler != null) {
					// The handler gets message 0 on every successful check, whether or not a newer
					// version exists, and never on failure.
					mHandler.sendEmptyMessage(0);
				}
				if (isShowMsg && isNewVersion) {
					showNoticeDialog(mContext, versionName, description, apkUrl);
				} else if (isShowMsg) {
					ToastUtil.showToastView(mContext, "已经是最新版本", 0);
				}
			} else if (isShowMsg && "3".equals(result)) {
				ToastUtil.showToastView(mContext, errorMessage, 0);
			} else if (isShowMsg) {
				ToastUtil.showToastView(mContext, "与服务器连接请求失败", 0);
			}
			super.onPostExecute(result);
		}
	}

	private void showNoticeDialog(final Context context, String versionName, String description,
			final String apkUrl) {
		new AlertDialog.Builder(context).setTitle("发现新版本 " + versionName).setMessage(description)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The application context keeps the download tied to the app rather than
						// to the dialog's activity.
						downloadApk(context.getApplicationContext(), apkUrl);
					}
				}).setNegativeButton("以后再说", null).show();
	}

	/**
	 * 下载安装包到VOLUNTEER_PATH，通知栏显示进度，完成后安装
	 */
	private void downloadApk(final Context context, final String apkUrl) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Only the last path segment of apkUrl is kept as the local name; for example,
				// "apk/v2.apk" is saved as v2.apk under VOLUNTEER_PATH.
				File apkFile = new File(AppContext.VOLUNTEER_PATH, new File(apkUrl).getName());
				// Shared progress value from 0 to 100, reset before each download.
				AppContext.loading_process = 0;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(URL_BASE + apkUrl).openConnection();
					conn.connect();
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(apkFile);
					byte[] buf = new byte[1024];
					int count = 0;
					int numread;
					boolean isStarted = false;
					while ((numread = is.read(buf)) > 0) {
						fos.write(buf, 0, numread);
						count += numread;
						// The long multiply keeps count*100 from overflowing int on large files;
						// 512,000 of 2,048,000 bytes gives 25.
						AppContext.loading_process = (int) (count * 100L / length);
						// 进度大于0后才启动通知栏服务（进度为0时服务会立即停止）
						if (!isStarted && AppContext.loading_process > 0) {
							isStarted = true;
							Intent intent = new Intent(context, DownloadService.class);
							intent.putExtra("fileName", apkFile.getName());
							context.startService(intent);
						}
					}
					fos.close();
					is.close();
					// Set to 100 after the stream ends, whatever the last computed percentage was.
					AppContext.loading_process = 100;
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
					// Needed because the install activity is started from an application context,
					// not an activity.
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(install);
				} catch (Exception e) {
					// On failure the progress drops back to 0 and no installer is opened.
					AppContext.loading_process = 0;
					e.printStackTrace();
				}
			}
		}).start();
	}
}
