/*
 * Shows event pictures in a grid. Each thumbnail comes from a bitmap cache shared through
 * AppContext, then from the local file, and otherwise from a background download. getView records
 * in mDownloadPicTaskMap each picture URL it starts a download for, so rebinding that item starts
 * no second task while the entry remains. Tapping a cell opens a full-screen viewer on the
 * picture's local path with a fade transition.
 */
package com.soltadex.volunteer.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.soltadex.volunteer.android.AppContext;
import com.soltadex.volunteer.android.R;
import com.soltadex.volunteer.android.activity.ImageViewActivity;
import com.soltadex.volunteer.android.bean.PicItem;
import com.soltadex.volunteer.android.util.DownloadPicTask;
import com.soltadex.volunteer.android.util.PictureUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GridviewPicAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    private ArrayList<PicItem> arrayData;
    private Context mContext;
    private Activity mActivity;
    /**
     * Keyed by picture URL. The same map is handed to every DownloadPicTask created here.
     */
    private Map<String, DownloadPicTask> mDownloadPicTaskMap = new HashMap<String, DownloadPicTask>();
    /**
     * The cache belongs to AppContext, so bitmaps stored here are visible to every holder of that
     * map and outlive this adapter. Its keys are local file paths.
     */
    private Map<String, Bitmap> picMap =AppContext.getInstance().getmBitmapMap();

    public GridviewPicAdapter(ArrayList<PicItem> arrayData, Context context,
                              Activity activity) {
        mActivity = activity;
        this.arrayData = arrayData;
        inflater = LayoutInflater.from(context);
        mContext = context;
    }

    public void clearAll() {
        arrayData.clear();
        this.notifyDataSetChanged();
    }

    public int getCount() {
        return arrayData.size();
    }

    public Object getItem(int position) {
        return arrayData.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        PicItem entity = arrayData.get(position);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.event_pic_item, null);
            holder.event_pic = (ImageView) convertView
                    .findViewById(R.id.event_pic);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The view carries the URL of the item it is bound to now, and the download task receives
        // that view.
        holder.event_pic.setTag(entity.getPicUrl());
        Bitmap bm = null;
        if (picMap.containsKey(entity.getLocalUrl())) {
            bm = picMap.get(entity.getLocalUrl());
        }
        // 检查本地是否有图片
        if (bm == null) {
            PictureUtil mPictureUtil = new PictureUtil();
            // Asks PictureUtil for a small bitmap of the local file. A non-null result goes into
            // the shared cache, so later binds skip this step.
            bm = mPictureUtil.getSmallBitmapChat(entity.getLocalUrl(), 100);
            if (bm != null) {
                picMap.put(entity.getLocalUrl(), bm);
            }
        }

        DownloadPicTask mDownloadPicTask = new DownloadPicTask(mContext,
                holder.event_pic, mDownloadPicTaskMap);
        // A download starts only when no bitmap was found, the item's progress is not 1, and no
        // task is registered under its URL. The entry is put in the map before execution, so the
        // check holds at once for the next bind.
        if (bm == null && entity.getProgress() != 1
                && !mDownloadPicTaskMap.containsKey(entity.getPicUrl())) {
            mDownloadPicTaskMap.put(entity.getPicUrl(), mDownloadPicTask);
            // The thread-pool executor lets several thumbnails download in parallel instead of one
            // after another.
            mDownloadPicTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new PicItem[]{entity});
        }
        if (bm != null) {
            holder.event_pic.setImageBitmap(bm);
        } else {
            holder.event_pic.setImageResource(R.drawable.no_photo);
        }
        holder.url = arrayData.get(position).getLocalUrl();
        convertView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                ViewHolder holder = (ViewHolder) v.getTag();
                Intent intent = new Intent();
                intent.setClass(mContext, ImageViewActivity.class);
                intent.putExtra("url", holder.url);
                mContext.startActivity(intent);
                // Called after startActivity so the fade animations apply to that transition.
                // mActivity must be non-null.
                mActivity.overridePendingTransition(R.anim.fade_in,
                        R.anim.fade_out);
            }
        });
        return convertView;
    }

    static class ViewHolder {
        private ImageView event_pic;
        private String url;
    }
}
