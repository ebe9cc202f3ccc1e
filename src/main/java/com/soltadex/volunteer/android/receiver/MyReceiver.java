/*
 * Passes push custom messages to a single static listener. On a received-message broadcast, "002"
 * calls it with true and "003" with false. Any other text, or no registered listener, is ignored.
 */
package com.soltadex.volunteer.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

/**
 * 推送自定义消息：审核结果 002 通过，003 未通过
 */
public class MyReceiver extends BroadcastReceiver {
	/**
	 * Static slot: whoever assigned it last gets the results, and null turns delivery off.
	 */
	public static GetNewMessageHandler mGetNewMessageHandler;

	public interface GetNewMessageHandler {
		void isNewMessage(boolean isNewMessage);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())
				&& mGetNewMessageHandler != null) {
			String message = intent.getStringExtra(JPushInterface.EXTRA_MESSAGE);
			if ("002".equals(message)) {
				mGetNewMessageHandler.isNewMessage(true);
			} else if ("003".equals(message)) {
				mGetNewMessageHandler.isNewMessage(false);
			}
		}
	}
}
