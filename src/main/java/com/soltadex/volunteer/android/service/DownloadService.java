/*
 * Shows an ongoing notification with a progress bar for a download and refreshes it from the
 * static AppContext.loading_process every 200 ms. onCreate builds the notification, and
 * onStartCommand reads the file name from the intent extras and runs the handler once directly.
 * The handler then re-posts itself until progress reaches 99 or more or equals 0, at which point
 * it cancels the notification and stops the service.
 */
package com.soltadex.volunteer.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.soltadex.volunteer.android.AppContext;
import com.soltadex.volunteer.android.R;

public class DownloadService extends Service {

	private Notification mNotification;
	private NotificationManager notificationMrg;
	private String fileName;
	private int old_process = 0;
	private boolean isFirstStart = false;

	
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			RemoteViews contentView = mNotification.contentView;
			contentView.setTextViewText(R.id.n_title, fileName + "正在下载");
			contentView.setTextViewText(R.id.n_text, "当前进度：" + AppContext.loading_process + "% ");
			contentView.setProgressBar(R.id.n_progress, 100, AppContext.loading_process, false);
			notificationMrg.notify(0, mNotification);
			
			// Example: a progress of 42 re-posts a refresh in 200 ms, while 99 or more, or 0,
			// removes notification id 0 and stops the service.
			if (AppContext.loading_process >= 99 || AppContext.loading_process == 0) {
				notificationMrg.cancel(0);
				stopSelf();
			}else{
				isFirstStart = false;
				Message msg1 = mHandler.obtainMessage();
				mHandler.sendMessageDelayed(msg1, 200);
			}
		}
	};

	
	@Override
	public void onCreate() {
		super.onCreate();
		isFirstStart = true;
		notificationMrg = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		displayNotificationMessage(AppContext.loading_process);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) { // 粘性服务被系统重启时intent为null
			Bundle bunde = intent.getExtras();
			fileName = bunde.getString("fileName");
		}
		Message msg = new Message();
		msg.what = 1;
		// This is called directly on the current thread, not posted, so the first refresh happens
		// before onStartCommand returns; later refreshes go through the message queue.
		mHandler.handleMessage(msg);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Only mirrors the given percentage out of 100 and holds no download logic. Notification id 0
	 * is shared with the handler's updates and its cancel.
	 */
	private void displayNotificationMessage(int process) {
		// A tap brings the app to the front, as its launcher icon does.
		Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		mNotification = new Notification(R.drawable.ic_launcher, "工会", System.currentTimeMillis());
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_version);
		contentView.setTextViewText(R.id.n_title, fileName + "正在下载");
		contentView.setTextViewText(R.id.n_text, "当前进度：" + process + "% ");
		contentView.setProgressBar(R.id.n_progress, 100, process, false);
		mNotification.contentView = contentView;
		mNotification.contentIntent = contentIntent;
		notificationMrg.notify(0, mNotification);
	}

}
