/*
 * Renders ChatMsgEntity rows in a list, placing each on the own side or the other side and drawing
 * either emoticon-decorated text or a single picture span. For own pictures whose progress is not
 * 1, getView starts an UpLoadTask that posts the file, animates a PSImageProgress overlay and, on
 * success, marks the entity done and sends a what=2 message with the server reply to the caller's
 * handler. Bitmaps are shared through picMap from AppContext, keyed by picture path or "head".
 * Running uploads are tracked in mUpLoadTaskMap by path, so repeated binds of the same row do not
 * start duplicate uploads.
 */
package com.soltadex.volunteer.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltadex.volunteer.android.AppContext;
import com.soltadex.volunteer.android.R;
import com.soltadex.volunteer.android.SharePreferenceUtil;
import com.soltadex.volunteer.android.util.FinalBitmap;
import com.soltadex.volunteer.android.util.PictureUtil;
import com.soltadex.volunteer.android.util.ToastUtil;
import com.soltadex.volunteer.android.util.UploadFile;
import com.soltadex.volunteer.android.view.PSImageProgress;
import com.soltadex.volunteer.android.view.View_Util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatMsgViewAdapter extends BaseAdapter {
    private Context ctx;
    /**
     * Matches the shortest bracketed run of non-space characters, e.g. "[ok]" inside
     * "hi[ok]there".
     */
    public static final Pattern EMOTION_URL = Pattern.compile("\\[(\\S+?)\\]");

    private Bitmap mFailHead;
    /**
     * Only a default; the constructor replaces it with screen width minus 150, used as the target
     * width when decoding chat pictures.
     */
    private int screenWidth = 400;

    private ArrayList<ChatMsgEntity> coll;
    /** 上下文 */
    private Activity mActivity;

    private Handler handler;
    private SharePreferenceUtil mSpUtil;

    /**
     * Maps a picture path to its upload task; an entry is removed only when the upload succeeds.
     */
    private Map<String, UpLoadTask> mUpLoadTaskMap = new HashMap<String, UpLoadTask>();
    private Map<String, Bitmap> picMap;

    private FinalBitmap finalbitmap;

    /**
     * The 200x200 limits are applied to the FinalBitmap instance held by AppContext, so they stay
     * in force for later users of that instance.
     */
    public ChatMsgViewAdapter(Context context, ArrayList<ChatMsgEntity> coll, Activity mActivity, Handler handler) {
        this.handler = handler;
        screenWidth = View_Util.getScreenWidth(mActivity) - 150;
        mSpUtil = AppContext.getInstance().getSpUtil();
        picMap = AppContext.getInstance().getmBitmapMap();
        finalbitmap = AppContext.getInstance().getFinalbitmap();
        finalbitmap.configBitmapMaxHeight(200);
        finalbitmap.configBitmapMaxWidth(200);
        ctx = context;

        // Sampled to 160x160 and used as both the loading and the failure image for the other
        // side's avatar.
        mFailHead = PictureUtil.decodeSampledBitmapFromResource(context.getResources(), R.drawable.form_pic, 160, 160);

        this.coll = coll;
        this.mActivity = mActivity;
    }

    /**
     * Rows are not selectable as list items; picture clicks are handled by listeners set on the
     * text views instead.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    public int getCount() {
        return coll.size();
    }

    public Object getItem(int position) {
        return coll.get(position);
    }

    /**
     * Ids are just positions, which is consistent with hasStableIds returning false.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMsgEntity entity = coll.get(position);
        int itemLayout = R.layout.list_say_i_item;
        // A fresh wrapper is created on every call, but it is only used on the inflate branch:
        // inflating with attachToRoot true returns this wrapper, so convertView is the wrapper and
        // the layout lookups below find the inflated children.
        LinearLayout layout = new LinearLayout(ctx);
        ViewHolder holder = null;
        LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = vi.inflate(itemLayout, layout, true);
            holder = new ViewHolder();
            holder.mLinearLayoutMe = (LinearLayout) convertView.findViewById(R.id.layout_me);
            holder.mLinearLayoutHe = (LinearLayout) convertView.findViewById(R.id.layout_he);

            holder.tvDate = (TextView) convertView.findViewById(R.id.messagedetail_row_date);
            holder.tvDatehe = (TextView) convertView.findViewById(R.id.messagedetail_row_date_he);
            holder.tvText = (TextView) layout.findViewById(R.id.messagedetail_row_text);
            holder.tvTexthe = (TextView) layout.findViewById(R.id.messagedetail_row_text_he);
            holder.messagegedetail_rov_icon = (ImageView) layout.findViewById(R.id.messagegedetail_rov_icon);
            holder.messagegedetail_rov_icon_he = (ImageView) layout.findViewById(R.id.messagegedetail_rov_icon_he);
            holder.imageProgress_me = (PSImageProgress) layout.findViewById(R.id.imageProgress_me);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both sides and both dates are hidden first because a recycled view may still show the
        // other side from its previous row.
        holder.mLinearLayoutMe.setVisibility(View.GONE);
        holder.mLinearLayoutHe.setVisibility(View.GONE);

        holder.tvDate.setVisibility(View.GONE);
        holder.tvDatehe.setVisibility(View.GONE);

        holder.isPic = entity.getIsPic();
        // For picture rows the text is the local path; it becomes the click tag that opens
        // ImageViewActivity.
        holder.picUrl = entity.getText();

        // isMe 0 selects the own-side layout.
        if (entity.getIsMe() == 0) {
            holder.mLinearLayoutMe.setVisibility(View.VISIBLE);
            holder.tvDate.setVisibility(View.VISIBLE);

            holder.tvDate.setText(entity.getDate());
            holder.tvText.setVisibility(View.VISIBLE);// 复用的行可能是上传中的图片，文字被隐藏过
            if (entity.getIsPic() == 0) {
                holder.tvText.setText(convertNormalStringToSpannableString(entity.getText()), TextView.BufferType.SPANNABLE);
                holder.imageProgress_me.setVisibility(View.GONE);
                holder.tvText.setOnClickListener(null);
            } else {
                // Bitmap for the progress overlay, taken from picMap or decoded at screenWidth.
                Bitmap bm = getBitMap(entity.getText());
                holder.tvText.setText(getPic(entity.getText()), TextView.BufferType.SPANNABLE);

                // UpLoadTask compares this tag with the entity text when it starts in the
                // background, so an overlay already rebound to another picture makes that task
                // return "2" without uploading.
                holder.imageProgress_me.setTag(entity.getText());

                // Not yet uploaded: the overlay replaces the text view until the upload succeeds.
                if (entity.getProgress() != 1) {
                    holder.imageProgress_me.setImageBitmap(bm);

                    holder.imageProgress_me.setVisibility(View.VISIBLE);
                    holder.tvText.setVisibility(View.GONE);

                    // A task is built on every bind but executed only when none is registered for
                    // this path; the thread-pool executor lets several uploads run in parallel
                    // instead of one at a time.
                    UpLoadTask mUpLoadTask = new UpLoadTask(entity, holder.imageProgress_me, holder.tvText);
                    if (!mUpLoadTaskMap.containsKey(entity.getText())) {
                        mUpLoadTaskMap.put(entity.getText(), mUpLoadTask);
                        mUpLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entity.getText());
                    }
                } else {
                    holder.imageProgress_me.setVisibility(View.GONE);
                }

                holder.tvText.setTag(holder.picUrl);
                holder.tvText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(ctx, ImageViewActivity.class);
                        intent.putExtra("url", v.getTag().toString());
                        ctx.startActivity(intent);
                        mActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                });
            }

            // The own avatar is cached in picMap under "head" after the first successful decode of
            // the stored local head photo.
            try {
                if (picMap.containsKey("head")) {
                    Bitmap bmiv = picMap.get("head");
                    holder.messagegedetail_rov_icon.setImageBitmap(bmiv);
                } else {
                    Bitmap bmiv = PictureUtil.getSmallBitmapHead(mSpUtil.getHeadPhotoLocal());
                    // A failed decode falls back to the form_pic resource without caching, so the
                    // next bind tries the decode again.
                    if (bmiv == null) {
                        holder.messagegedetail_rov_icon.setImageResource(R.drawable.form_pic);
                    } else {
                        picMap.put("head", bmiv);
                        holder.messagegedetail_rov_icon.setImageBitmap(bmiv);
                    }

                }


            } catch (Exception e) {

            }

        } else {

            // Other-side rows never upload, so no progress overlay is involved.
            holder.tvDatehe.setVisibility(View.VISIBLE);
            holder.mLinearLayoutHe.setVisibility(View.VISIBLE);

            holder.tvDatehe.setText(entity.getDate());
            if (entity.getIsPic() == 0) {
                holder.tvTexthe.setText(convertNormalStringToSpannableString(entity.getText()), TextView.BufferType.SPANNABLE);
                holder.tvTexthe.setOnClickListener(null);
            } else {
                holder.tvTexthe.setText(getPic(entity.getText()), TextView.BufferType.SPANNABLE);

                holder.tvTexthe.setTag(holder.picUrl);
                holder.tvTexthe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(ctx, ImageViewActivity.class);
                        intent.putExtra("url", v.getTag().toString());
                        ctx.startActivity(intent);
                        mActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                });
            }
            // Loads the remote avatar asynchronously, showing mFailHead while loading and on
            // failure.
            finalbitmap.display(holder.messagegedetail_rov_icon_he, entity.getHeadUrl(), mFailHead, mFailHead);
        }
        return convertView;
    }

    /**
     * Returns the cached bitmap for a path or decodes and caches it; a null result is not cached,
     * so later calls retry the decode.
     */
    private Bitmap getBitMap(String text) {
        Bitmap bm;
        if (picMap.containsKey(text)) {
            bm = picMap.get(text);
        } else {
            PictureUtil mPictureUtil = new PictureUtil();
            bm = mPictureUtil.getSmallBitmapChat(text, screenWidth);
            if (bm != null) {
                picMap.put(text, bm);
            }
        }
        return bm;
    }

    /**
     * Stored as the row view's tag so recycled rows skip the findViewById lookups; isPic and
     * picUrl are overwritten on every bind.
     */
    private class ViewHolder {
        private LinearLayout mLinearLayoutMe = null;
        private LinearLayout mLinearLayoutHe = null;

        private TextView tvDate = null;
        private TextView tvDatehe = null;
        private TextView tvText = null;
        private TextView tvTexthe = null;
        private String picUrl = "";
        private int isPic = 0;
        private ImageView messagegedetail_rov_icon;
        private ImageView messagegedetail_rov_icon_he;

        private PSImageProgress imageProgress_me;
    }


    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Reports non-empty even when the list has no messages.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
    }

    /**
     * When the whole message is bracketed, e.g. "[ok]", a trailing space is appended before
     * matching, giving "[ok] ".
     */
    private CharSequence convertNormalStringToSpannableString(String message) {
        String hackTxt;
        if (message.startsWith("[") && message.endsWith("]")) {
            hackTxt = message + " ";
        } else {
            hackTxt = message;
        }
        SpannableString value = SpannableString.valueOf(hackTxt);
        Matcher localMatcher = EMOTION_URL.matcher(value);
        while (localMatcher.find()) {
            String emotionKey = localMatcher.group(0);
            int start = localMatcher.start();
            int end = localMatcher.end();
            // Only matches shorter than 8 characters, brackets included, are considered: "[ok]"
            // spans 4 and is looked up, while "[laughing]" spans 10 and stays plain text.
            if (end - start < 8) {
                if (AppContext.getInstance().getFaceMap().containsKey(emotionKey)) {
                    int face = AppContext.getInstance().getFaceMap().get(emotionKey);
                    // The face resource is decoded again for every match and every bind; nothing
                    // here caches it.
                    Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), face);
                    if (bitmap != null) {
                        ImageSpan localImageSpan = new ImageSpan(ctx, bitmap, ImageSpan.ALIGN_BASELINE);
                        value.setSpan(localImageSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        return value;
    }

    /**
     * Replaces the entire message string with one ImageSpan, using picMap first and decoding at
     * screenWidth otherwise.
     */
    private CharSequence getPic(String message) {
        PictureUtil mPictureUtil = new PictureUtil();
        SpannableString value = SpannableString.valueOf(message);

        int start = 0;
        int end = message.length();
        Bitmap bitmap;
        if (picMap.containsKey(message)) {
            bitmap = picMap.get(message);
        } else {
            bitmap = mPictureUtil.getSmallBitmapChat(message, screenWidth);
        }

        // A null bitmap, whether from the cache or from the first decode, triggers one more decode
        // attempt.
        if (bitmap == null) {
            bitmap = mPictureUtil.getSmallBitmapChat(message, screenWidth);
        }

        ImageSpan localImageSpan = new ImageSpan(ctx, bitmap);
        value.setSpan(localImageSpan, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        if (bitmap != null) {
            // Only non-null bitmaps are cached, keyed by the path text.
            picMap.put(message, bitmap);
        }
        return value;
    }

    /**
     * Uploads one picture path. The result string is the server's first response line, or one of
     * the failure codes "" (exception), "2" (tag mismatch or save failure) and "4" (image not
     * decodable).
     */
    private class UpLoadTask extends AsyncTask<String, Integer, String> {
        String path = "";
        int i = 0;
        ChatMsgEntity mChatMsgEntity;
        PSImageProgress imageProgress;
        TextView tvText;

        public UpLoadTask(ChatMsgEntity mChatMsgEntity, PSImageProgress imageProgress, TextView tvText) {
            this.mChatMsgEntity = mChatMsgEntity;
            this.imageProgress = imageProgress;
            this.tvText = tvText;
        }

        @Override
        protected String doInBackground(String... params) {
            // Checked on the background thread; if the overlay's row was recycled to another
            // message, the upload is skipped.
            if (imageProgress.getTag().toString()
                    .equals(mChatMsgEntity.getText())) {
                path = params[0];
                File mFile = new File(path);
                // The image is reduced and the same path is passed to saveBitmap2file, so the
                // uploaded bytes come from that saved file.
                Bitmap bm = PictureUtil.getSmallBitmap(mFile.toString());
                if (bm == null) {
                    return "4";
                } else {
                    boolean isSaved = PictureUtil.saveBitmap2file(bm, mFile.toString());
                    if (isSaved) {
                        String fileName = mFile.getName();
                        SharePreferenceUtil mSpUtil = AppContext.getInstance().getSpUtil();
                        // The file name, the user's uuid and the entity's contactsId travel as
                        // query parameters; the body carries only the raw file bytes.
                        String url = "http://uploads.example:8080/volunteer/mobile/uploadChatImage?filename=" + fileName + "&uuid=" + mSpUtil.getmUuid() + "&eventId=" + mChatMsgEntity.getContactsId();
                        String boundary = "*****";
                        HttpURLConnection con = null;
                        FileInputStream mFileInputStream = null;
                        try {
                            URL re_url = new URL(url);
                            con = (HttpURLConnection) re_url.openConnection();
                            // Connect timeout of 180000 ms, i.e. three minutes.
                            con.setConnectTimeout(180000);
                            con.setDoInput(true);
                            con.setDoOutput(true);
                            con.setUseCaches(false);
                            con.setRequestMethod("POST");
                            con.setRequestProperty("Connection", "Keep-Alive");
                            con.setRequestProperty("Charset", "UTF-8");
                            con.setRequestProperty("Content-Type",
                                    "application/octet-stream" + ";boundary="
                                            + boundary);
                            DataOutputStream ds = new DataOutputStream(
                                    con.getOutputStream());
                            mFileInputStream = new FileInputStream(mFile);
                            // available() serves as the total size for progress; e.g. with 10000
                            // bytes, after the first 4096-byte read percent is (int)(40.96) = 40.
                            long total = mFileInputStream.available();
                            int length = 0;
                            int buffersize = 1024 * 4;
                            byte[] buffer = new byte[buffersize];
                            int count = 0;
                            while ((count = mFileInputStream.read(buffer)) != -1) {
                                ds.write(buffer, 0, count);
                                length = length + count;
                                int percent = (int) (((float) length / total) * 100);
                                publishProgress(percent);
                            }
                            mFileInputStream.close();
                            ds.flush();
                            InputStream ism = con.getInputStream();
                            InputStreamReader isr = new InputStreamReader(ism,
                                    "utf-8");
                            BufferedReader br = new BufferedReader(isr);
                            // Only the first line of the response is returned to onPostExecute.
                            String result = br.readLine();
                            ds.close();
                            return result;
                        } catch (Exception e) {
                            // Any I/O or URL failure yields "", which onPostExecute treats as a
                            // failure.
                            return "";
                        } finally {
                            UploadFile.close(mFileInputStream, con);
                        }
                    }
                }
            }

            // Reached when the tag no longer matches or saving the reduced bitmap failed.
            return "2";
        }

        @Override
        protected void onPreExecute() {
            imageProgress.setProgress(0);
            // Runs on the UI thread before doInBackground, resetting the overlay to empty.
            mChatMsgEntity.setIsNewMessage(0);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Percent is scaled to a 0..1 fraction for the overlay, e.g. 40 becomes 0.4.
            imageProgress.setProgress(((float) values[0] / 100));
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {

            // On failure the map entry is kept and progress stays unset, so later binds keep the
            // overlay visible but do not start another upload for this path.
            if ("\"error\"".equals(result) || "".equals(result) || "2".equals(result) || "4".equals(result)) {
                ToastUtil.showToastView(ctx, "图片发送失败", 0);

            } else {
                // On success the entry is released and progress is set to 1 so future binds hide
                // the overlay; the server reply goes to the handler as message 2.
                mUpLoadTaskMap.remove(mChatMsgEntity.getText());
                mChatMsgEntity.setProgress(1);
                imageProgress.setProgress(1);
                imageProgress.setVisibility(View.GONE);
                tvText.setVisibility(View.VISIBLE);
                Message msg = handler.obtainMessage(2);
                msg.obj = result;
                msg.what = 2;
                handler.sendMessage(msg);
            }
            super.onPostExecute(result);
        }
    }
}
