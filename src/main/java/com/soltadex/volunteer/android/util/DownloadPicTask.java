/*
 * Downloads a message picture in the background and shows it in an ImageView. onPreExecute first
 * puts a placeholder in the view. doInBackground writes the server bytes into a temp file, renames
 * that file to the final local name, and returns "0" on success, "3" if the view has been reused
 * for another picture, or "" on failure. onPostExecute then takes the task out of the shared task
 * map, updates the PicItem, and shows a scaled bitmap. That bitmap comes from the app-wide cache,
 * keyed by local path.
 */
package com.soltadex.volunteer.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.soltadex.volunteer.android.AppContext;
import com.soltadex.volunteer.android.R;
import com.soltadex.volunteer.android.bean.PicItem;
import com.soltadex.volunteer.android.db.FinalDb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Map;

/**
 * 消息图片下载异步任务
 */
public class DownloadPicTask extends AsyncTask<PicItem, Void, String> {
	private Context mContext;
	private ImageView mImageView;
	private PicItem mPicItem;
	private String picPath;// 本地存放路径+名字
	private int progress;// 下载进度0-100
	/**
	 * Checked after each write; once true, the loop ends without renaming, so the result stays "".
	 */
	private boolean interceptFlag;
	private FileOutputStream fos = null;
	private String picSize;//文件大小
	private String tmpicSize;//文件已下载大小
	/**
	 * App-wide bitmap cache keyed by local file path, shared with other users of AppContext.
	 */
	private Map<String, Bitmap> picMap;
	private FinalDb mFinalDb;
	/**
	 * Tasks keyed by picture URL; onPostExecute removes this task's entry.
	 */
	private Map<String,DownloadPicTask> mDownloadPicTaskMap;

	public DownloadPicTask(Context mContext, ImageView mImageView,Map<String,DownloadPicTask> mDownloadPicTaskMap) {
		this.mContext = mContext;
		this.mImageView = mImageView;
		picMap = AppContext.getInstance().getmBitmapMap();
		mFinalDb = AppContext.getInstance().getfDb();
		this.mDownloadPicTaskMap = mDownloadPicTaskMap;
	}

	@Override
	protected String doInBackground(PicItem... params) {
		mPicItem = params[0];
		String result = "";
		// List rows reuse their ImageView, so the tag must still equal this picture's URL or the
		// download is skipped.
		if (!mImageView.getTag().toString()
				.equals(mPicItem.getPicUrl())) {
			return "3";// 控件已被复用,不下载
		}
		String httpUrl = "http://volunteer.example:8080/volunteer/"+ mPicItem.getPicUrl();
		Log.e("DownloadPicTask", "doInBackground..."+"start"+httpUrl);
		// The local name is the last path segment of picUrl, e.g. "upload/x/b.jpg" becomes "b.jpg"
		// under VOLUNTEER_PATH.
		picPath = AppContext.VOLUNTEER_PATH+ "/"
				+ new File(mPicItem.getPicUrl()).getName();
		// Bytes go to a temp file first, so a partly downloaded picture never sits under the final
		// name.
		String tmpFilePath = AppContext.VOLUNTEER_PATH+ "/"
				+ PictureUtil.getPhotoFileTemp();
		File picFile = new File(picPath);//图片文件
		File tmpFile = new File(tmpFilePath);
		HttpURLConnection conn = null;
		InputStream ins = null;
		try {
			fos = new FileOutputStream(tmpFile);// 创建输出文件输出流
			URL url = new URL(httpUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.connect();
			int fileSize = conn.getContentLength();
			int bufferSize = 1024;
			ins = conn.getInputStream();
			byte[] buffers = new byte[bufferSize];
			int numread;
			int totalnumread = 0;
			
			DecimalFormat   fnum  =   new   DecimalFormat("0.00");
			// Size in megabytes with two decimals, e.g. 1572864 bytes gives "1.50MB".
			picSize = fnum.format(fileSize/(1024.0f)/1024f)+"MB";
			
			do {
				numread = ins.read(buffers);
				totalnumread += numread;
				tmpicSize = fnum.format(totalnumread/(1024.0f)/1024f)+"MB";
				// Percent of the content length read so far, e.g. 512 of 2048 bytes gives 25.
				progress = (int) (totalnumread / (float) fileSize * 100);
				Log.e("DownloadPicTask", "doInBackground"+picFile+progress);
				// A read of -1 marks the end of the stream; the picture counts as downloaded only
				// if the temp file is renamed.
				if (numread <= 0) {
					if (tmpFile.renameTo(picFile)) {
						Log.e("DownloadPicTask", "doInBackground下载完成"+tmpFile+picFile);
						result = "0";
						break;
					} else {
						result = "";
						Log.e("DownloadPicTask", "doInBackground下载完成出错"+tmpFile+picFile);
						break;
					}
				}
				fos.write(buffers, 0, numread);
			} while (!interceptFlag);// 下载完成之前，循环读文件写文件下载

			fos.close();
			ins.close();
		} catch (MalformedURLException e) {
			result = "";
			Log.e("DownloadPicTask",e.toString());
		} catch (IOException e) {
			result = "";
			Log.e("DownloadPicTask",e.toString());
		} finally {
			try {
				if (fos != null)
					fos.close();
				if (ins != null)
					ins.close();
			} catch (IOException e) {
			}
			if (conn != null)
				conn.disconnect();
		}
		return result;
	}

	@Override
	protected void onPreExecute() {
		mImageView.setImageResource(R.drawable.no_photo);
		Log.e("DownloadPicTask", "onPreExecute");
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(String result) {
		// Removed for every result, so a later request for the same URL can start a new task.
		mDownloadPicTaskMap.remove(mPicItem.getPicUrl());
		if ("0".equals(result)) {
			Log.e("DownloadPicTask", "onPostExecute"+result);
			mPicItem.setLocalUrl(picPath);
			mPicItem.setProgress(1);//图片已下载,可显示
			mImageView.setImageBitmap(getBitMap(picPath));
			
		} else if("3".equals(result)){
		} else {
			mPicItem.setProgress(0);//未下载&&下载失败
			ToastUtil.showToastView(mContext, "与服务器连接请求失败", 0);
		}
		super.onPostExecute(result);
	}
	
	/**
	 * Looks the path up in the shared cache; on a miss it decodes a small bitmap and caches it
	 * only when decoding gave a non-null result.
	 */
	private synchronized Bitmap getBitMap(String path)  {
		Bitmap bm;
		if (picMap.containsKey(path)) {
			bm = picMap.get(path);
		} else {
			bm = new PictureUtil().getSmallBitmapChat(path, 100);
			if (bm != null) {
				picMap.put(path, bm);
			}
		}
		return bm;
	}
	
}
