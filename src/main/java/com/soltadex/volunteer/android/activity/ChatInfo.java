/*
 * Shows the chat thread for one event: it loads up to 50 stored messages for the event from the
 * local database, asks the server over HTTP for unread ones, and keeps a raw socket to the chat
 * server for live JSON messages. InitAsyncTask opens the socket and writes an "Open" object; on
 * success a background thread runs ReceiveMsg, which cuts the byte stream into JSON objects with
 * nextMsg and hands text messages to the handler, while image messages are first downloaded by
 * DownPicTask. All messages end up in the shared list, which updateListview binds to the adapter
 * and savechatInfoMessage stores, using isNewMessage 0 to mean "not yet stored". Outgoing text
 * goes through SendMsgAsyncTask, which writes a "Chat" object and retries after RETRY_DELAY when
 * the write fails. isFinish, set in onDestroy, makes send and connect tasks return state 4, which
 * schedules no retry.
 */
package com.soltadex.volunteer.android.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltadex.volunteer.android.AppContext;
import com.soltadex.volunteer.android.R;
import com.soltadex.volunteer.android.SharePreferenceUtil;
import com.soltadex.volunteer.android.adapter.FaceAdapter;
import com.soltadex.volunteer.android.adapter.FacePageAdeapter;
import com.soltadex.volunteer.android.adapter.GridviewPicAdapter;
import com.soltadex.volunteer.android.bean.PicItem;
import com.soltadex.volunteer.android.db.FinalDb;
import com.soltadex.volunteer.android.net.PostRequest;
import com.soltadex.volunteer.android.util.CameraUtil;
import com.soltadex.volunteer.android.util.IJSONArray;
import com.soltadex.volunteer.android.util.IJSONObject;
import com.soltadex.volunteer.android.util.PictureUtil;
import com.soltadex.volunteer.android.util.ToastUtil;
import com.soltadex.volunteer.android.util.Util;
import com.soltadex.volunteer.android.view.CirclePageIndicator;
import com.soltadex.volunteer.android.view.JazzyViewPager;
import com.soltadex.volunteer.android.view.JazzyViewPager.TransitionEffect;
import com.soltadex.volunteer.android.view.View_Util;
import com.soltadex.volunteer.android.view.XListView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HandlerLeak is suppressed for the anonymous Handler subclass that holds this activity, and
 * NewApi because executeOnExecutor is also called outside the version check in init.
 */
@SuppressLint({"HandlerLeak", "ShowToast", "NewApi"})
public class ChatInfo extends ABaseActivity implements View.OnClickListener, View.OnTouchListener {
    // receive comes msg
    public static final int NEW_MESSAGE = 10;
    //gridview中的图片数据
    private ArrayList<PicItem> arrayDataGridView;
    // Socket opened by InitAsyncTask; its streams are kept in dis and dos.
    private Socket cSocket;
    // Checked after each chunk in DownPicTask's read loop; while it stays false the download runs
    // until end of stream.
    private boolean interceptFlag;
    private TextView titlename;
    // Messages shown in the chat view, oldest first; init replaces it with the database result
    // before the first updateListview, and every later change (onClick, onActivityResult, handler,
    // DownPicTask.onPostExecute) happens on the main thread.
    private ArrayList<ChatMsgEntity> list;
    private XListView talkView;
    private EditText mContentText;
    private ImageButton mSend, mEmoticon, chatinfo_emoticon2;
    private Context mContext;
    // Last complete JSON object taken from the receive buffer by ReceiveMsg, or null while the
    // buffer holds no full object.
    private String reMsg = null;
    private GridView event_gridview;
    // Set to true by InitAsyncTask once the Open object has been written; ReceiveMsg keeps looping
    // only while it is true.
    public boolean isConnect = false;
    private ArrayList<String> mr_id;
    // Shared database from AppContext holding the stored chat history for every event.
    private FinalDb fdb;
    private LinearLayout event_chat_ll;
    // Bar with the picture, camera, location and gift entries, toggled by chatinfo_emoticon2 and
    // hidden whenever the list or event panel is touched.
    private LinearLayout mLayoutMessagePlusBar;
    // Pressing the gift entry swaps this bar for the emoji pager and back.
    private LinearLayout mLayoutMessagePlusGift;
    private TextView event_tacking_content_title,
            event_tacking_content_time, event_tacking_content_1;
    // Created on the first updateListview call that finds list non-empty; later calls only notify
    // it.
    private ChatMsgViewAdapter mChatMsgViewAdapter;
    private InputMethodManager imm;// 输入法管理者
    private GridviewPicAdapter mGridviewPicAdapter;
    // Text sizes in MB written by DownPicTask: this one holds the bytes downloaded so far, picSize
    // the total from Content-Length.
    private String tmpicSize;
    private String picSize;
    // Set just before the camera is launched with request 101, and read back in onActivityResult
    // to build the image message, so it must stay unchanged between the two.
    private File tempFile; // 照相临时文件
    private CameraUtil mCameraUtil;
    // Percent of the current download, computed by DownPicTask as count / length × 100; e.g.
    // 524288 of 1048576 bytes gives 50.
    private int progress;
    private LinearLayout mLayoutMessagePlusPicture, mLayoutMessagePlusCamera, mLayoutMessagePlusLocation;
    private Boolean isContect = false;
    // Pager holding the five emoji grids built by initFacePage.
    private JazzyViewPager faceViewPager;
    private LinearLayout faceLinearLayout;
    // Face map keys copied once in init; getGridView uses one index into both this list and the
    // face map's values, so both rely on the same map iteration order.
    private List<String> keys;
    // Event this chat belongs to; replaced from the intent in init, stored as contactsId in the
    // database and sent as eventId in every JSON object.
    private String eventId = "0";
    private String eventTime = "";
    private String eventTitle = "";
    private String eventContent = "";
    private String eventType1Name = "";
    // Comma-separated attachment paths from the intent; init turns each one into a PicItem for the
    // grid.
    private String appAttachementAddress = "";
    // Text taken from the input on the last send click.
    String msgText = "";
    private String p_id = "";
    private String text = "";
    // Indexed by mSpUtil.getFaceEffect() in initFacePage to choose the pager transition; the
    // twelve entries allow stored values 0 to 11.
    private TransitionEffect[] mEffects = {
            TransitionEffect.Standard,
            TransitionEffect.Tablet,
            TransitionEffect.CubeIn,
            TransitionEffect.CubeOut,
            TransitionEffect.FlipVertical,
            TransitionEffect.FlipHorizontal,
            TransitionEffect.Stack,
            TransitionEffect.ZoomIn,
            TransitionEffect.ZoomOut,
            TransitionEffect.RotateUp,
            TransitionEffect.RotateDown,
            TransitionEffect.Accordion
    };
    private String mTitle = "";
    // Emoji page currently shown; updated by the indicator listener and used to turn a grid
    // position into a face index.
    private int currentPage = 0;
    // Replaced in findViewById by the screen height converted to dip, which then selects the event
    // panel height.
    private Integer screenHegih = 400;// 屏幕高度

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        fdb = AppContext.getInstance().getfDb();
        this.setContentView(R.layout.chatinfo);
        // 获得屏幕的高
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        mCameraUtil = new CameraUtil(this);
        initTitle();
        findViewById();
        init();
    }

    private void initTitle() {
        super.initCommonTitle();
        // The launching intent has to carry extras with a "title" entry; initCommonTitle runs
        // first so the shared title view is set up before its text is written.
        mTitle = this.getIntent().getExtras().getString("title");
        super.title.setText(mTitle);
    }

    // Stores any message still flagged isNewMessage 0 each time the activity leaves the
    // foreground.
    protected void onPause() {
        super.onPause();
        savechatInfoMessage(list);
    }

    // Clears isFinish so send and connect tasks started afterwards run normally again.
    protected void onResume() {
        super.onResume();
        isFinish =false;
    }

    protected void onDestroy() {
        // isFinish is set before disConnect so any send or connect task that starts from now on
        // returns state 4 and schedules no retry, and the receive thread ends without the error
        // toast.
        isFinish =true;
        disConnect();
        super.onDestroy();
    }

    // Binds the views, sizes the event panel from the screen height and registers this activity as
    // click and touch listener.
    private void findViewById() {
        mEmoticon = (ImageButton) this.findViewById(R.id.chatinfo_emoticon);
        mContentText = (EditText) this.findViewById(R.id.chatinfo_content);
        mSend = (ImageButton) this.findViewById(R.id.chatinfo_send);
        event_gridview = (GridView) this.findViewById(R.id.event_gridview);
        talkView = (XListView) this.findViewById(R.id.chatinfo_display);
        talkView.setPullLoadEnable(false);
        talkView.setPullRefreshEnable(false);
        faceLinearLayout = (LinearLayout) this.findViewById(R.id.face_ll);
        // 加载表情
        faceViewPager = (JazzyViewPager) this.findViewById(R.id.face_pager);
        chatinfo_emoticon2 = (ImageButton) this
                .findViewById(R.id.chatinfo_emoticon2);//控制加帖子的bar
        mLayoutMessagePlusBar = (LinearLayout) this.findViewById(R.id.message_plus_layout_bar);
        mLayoutMessagePlusPicture = (LinearLayout) this.findViewById(R.id.message_plus_layout_picture);
        mLayoutMessagePlusCamera = (LinearLayout) this.findViewById(R.id.message_plus_layout_camera);
        mLayoutMessagePlusLocation = (LinearLayout) this
                .findViewById(R.id.message_plus_layout_location);
        mLayoutMessagePlusGift = (LinearLayout) this.findViewById(R.id.message_plus_layout_gift);
        event_chat_ll = (LinearLayout) this.findViewById(R.id.event_chat_ll);
        event_tacking_content_title = (TextView) this
                .findViewById(R.id.event_tacking_content_title);
        event_tacking_content_time = (TextView) this
                .findViewById(R.id.event_tacking_content_time);
        titlename = (TextView) this.findViewById(R.id.titlename);
        // The "+" or "-" text is the state of the event panel toggle read in onClick: "+" means
        // the panel is hidden.
        titlename.setText("+");
        titlename.setVisibility(View.VISIBLE);
        event_tacking_content_1 = (TextView) this
                .findViewById(R.id.event_tacking_content_1);
        // Height in dip picks the event panel height: 1200 and up gives 250dp, 1000 to 1199 gives
        // 220dp, 800 to 999 gives 200dp, and below 800 the layout's own height stays; e.g. a
        // 1080-dip screen gives 220dp.
        screenHegih = View_Util.px2dip(this,
                View_Util.getScreenHeight(this));
        ViewGroup.LayoutParams lp = event_chat_ll.getLayoutParams();
        if (screenHegih >= 1200) {
            lp.height = View_Util.dip2px(this, 250);
        } else if (screenHegih >= 1000) {
            lp.height = View_Util.dip2px(this, 220);
        } else if (screenHegih >= 800) {
            lp.height = View_Util.dip2px(this, 200);
        }
        // Touches on the message list hide the keyboard and panels, touches on the input show the
        // keyboard; see onTouch.
        talkView.setOnTouchListener(this);
        mContentText.setOnTouchListener(this);

        mSend.setOnClickListener(this);
        titlename.setOnClickListener(this);
        chatinfo_emoticon2.setOnClickListener(this);
        mLayoutMessagePlusPicture.setOnClickListener(this);
        mLayoutMessagePlusCamera.setOnClickListener(this);
        mLayoutMessagePlusLocation.setOnClickListener(this);
        mLayoutMessagePlusGift.setOnClickListener(this);
        event_chat_ll.setOnClickListener(this);
    }

    private void updateListview() {
        // Does nothing while list is empty, so no adapter exists until the first message; since
        // the adapter is built from list once and later only notified, changes must go into that
        // same list object.
        if (list.size() > 0) {
            if (mChatMsgViewAdapter == null) {
                mChatMsgViewAdapter = new ChatMsgViewAdapter(this, list, this,
                        handler);
                talkView.setAdapter(mChatMsgViewAdapter);
            } else {
                mChatMsgViewAdapter.notifyDataSetChanged();
            }
            // 滚动到最后一条消息
            talkView.setSelection(mChatMsgViewAdapter.getCount() - 1);
        }
    }

    // Reads the event extras, fills the header and attachment grid, builds the emoji pages, loads
    // stored history and then starts the socket connection and the unread fetch.
    private void init() {
        imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        mSpUtil = AppContext.getInstance().getSpUtil();
        list = new ArrayList<ChatMsgEntity>();
        eventId = this.getIntent().getExtras().getString("eventId");
        eventTime = this.getIntent().getExtras().getString("eventTime");
        eventTitle = this.getIntent().getExtras().getString("eventTitle");
        eventContent = this.getIntent().getExtras().getString("eventContent");
        eventType1Name = this.getIntent().getExtras().getString("type1Name");
        appAttachementAddress = this.getIntent()
                .getExtras().getString("appAttachementAddress");

        event_tacking_content_title.setText("【" + eventType1Name + "】 "
                + eventTitle);
        event_tacking_content_time.setText("事发时间：" + eventTime);
        event_tacking_content_1.setText("事发描述：" + eventContent);
        mContentText.setText("");
        mContentText.clearFocus();// 使editText失去焦点
        // The keys are copied once here so emoji indexes stay the same for the life of the
        // activity.
        Set<String> keySet = AppContext.getInstance().getFaceMap().keySet();
        keys = new ArrayList<String>();
        keys.addAll(keySet);
        mLayoutMessagePlusBar.setVisibility(View.GONE);// initialiser

        arrayDataGridView = new ArrayList<PicItem>();
        // Each comma-separated entry becomes one grid item whose local path is VOLUNTEER_PATH plus
        // its file name; e.g. "a/1.jpg,b/2.jpg" yields two items with local paths ending in /1.jpg
        // and /2.jpg.
        if (appAttachementAddress != null && appAttachementAddress.length() > 0) {
            String[] picArr = appAttachementAddress.split(",");
            if (picArr != null) {
                for (int i = 0; i < picArr.length; i++) {
                    PicItem mPicItem = new PicItem();
                    mPicItem.setPicUrl(picArr[i]);
                    String picPath = AppContext.VOLUNTEER_PATH + "/" + new File(picArr[i]).getName();
                    mPicItem.setLocalUrl(picPath);
                    arrayDataGridView.add(mPicItem);
                }

            }
        }
        mGridviewPicAdapter = new GridviewPicAdapter(arrayDataGridView,
                this, this);
        event_gridview.setAdapter(mGridviewPicAdapter);
        initFacePage();
        // Single quotes in eventId are doubled so the value stays inside the SQL string literal,
        // e.g. a'b becomes a''b; chatType=0 matches the rows written by savechatInfoMessage.
        String strWhere = "contactsId='" + String.valueOf(eventId).replace("'", "''")
                + "' and chatType=0 ORDER BY date DESC " + "  ";
        try {
            // The inner query sorts newest first and the outer limit keeps the 50 newest rows;
            // reversing then puts them oldest first for display.
            list = (ArrayList<ChatMsgEntity>) fdb
                    .findSQL(
                            ChatMsgEntity.class,
                            "select * from (select * from com_soltadex_volunteer_android_activity_ChatMsgEntity  where " +
                                    strWhere + ") limit 50 ");
            Collections.reverse(list);
        } catch (Exception e) {
            // Fallback when the limited query throws: every stored message for this event, newest
            // first, then reversed the same way.
            list = (ArrayList<ChatMsgEntity>) fdb.findAllByWhere(
                    ChatMsgEntity.class, strWhere);
            Collections.reverse(list);
        }
        updateListview();

        // On API 14 and up both tasks go to the thread pool so the unread fetch runs alongside the
        // socket connect instead of waiting behind it on the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            new InitAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new GetUnreadChatlogList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new InitAsyncTask().execute();
            new GetUnreadChatlogList().execute();
        }
    }

    // Host and port of the chat socket opened by InitAsyncTask.
    private final String ADDRESS = "volunteer.example";
    private final int PORT = 8083;
    // Used both by SendMsgAsyncTask to resend and by InitAsyncTask to reconnect; 3000 ms.
    private static final long RETRY_DELAY = 3000;// 连接或发送失败后重试的间隔
    // Streams of cSocket, null until InitAsyncTask connects; dis is read only by the receive
    // thread, dos is written by send tasks and disConnect.
    private InputStream dis = null;
    private DataOutputStream dos = null;
    // True from onDestroy until the next onResume; checked by the send and connect tasks and by
    // ReceiveMsg before it reports a lost connection.
    private boolean isFinish = false;

    // Runs on the thread started from doThread. Each pass first tries to take a complete object
    // from the pending bytes and only blocks on the socket for up to 1024 more bytes when none is
    // ready, so several objects arriving in one read are all handled before the next read.
    private void ReceiveMsg() {
        try {
            ByteArrayOutputStream got = new ByteArrayOutputStream();// 已收到、还没取出的字节
            while (isConnect) {
                byte[] buffer = new byte[1024];
                reMsg = nextMsg(got);
                if (reMsg == null) {
                    // read blocks until data arrives; -1 means the server closed the stream, which
                    // ends the loop.
                    int count = dis.read(buffer, 0, 1024);
                    if (count == -1) {
                        break;
                    }
                    got.write(buffer, 0, count);
                }
                if (reMsg != null) {
                    try {
                        final IJSONObject mIJSONObject = new IJSONObject(reMsg);
                        // Open replies are ignored, and messages whose fromUsername is the current
                        // user are skipped because local sends are already in list from onClick or
                        // onActivityResult.
                        if (mIJSONObject.getString("action").equals("Open")) {// 返回打开的内容

                        } else if (!mIJSONObject.getString("fromUsername")
                                .equals(mSpUtil.getUserName())) {
                            final ChatMsgEntity mChatMsgEntity = new ChatMsgEntity();
                            // Image messages are not posted to the handler here; DownPicTask adds
                            // the entity to list once the file is saved. isMe 1 marks messages
                            // from others, isNewMessage 0 marks the entity for storing.
                            if (mIJSONObject.getString("msgType").equals("Image")) {
                                mChatMsgEntity.setIsPic(1);
                                mChatMsgEntity.setDate(mIJSONObject
                                        .getString("createTime"));
                                mChatMsgEntity.setIsMe(1);
                                mChatMsgEntity.setTvnum(0);
                                mChatMsgEntity.setContactsId(mIJSONObject
                                        .getString("eventId"));
                                mChatMsgEntity
                                        .setHeadUrl("http://volunteer.example:8080/volunteer/"
                                                + mIJSONObject.getString("headPhoto"));
                                mChatMsgEntity.setIsNewMessage(0);// 是否是新消息为false
                                new DownPicTask(mChatMsgEntity)
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        "http://volunteer.example:8080/volunteer/"
                                                + mIJSONObject.getString("content"));
                            } else {
                                mChatMsgEntity.setIsPic(0);
                                mChatMsgEntity.setText(mIJSONObject
                                        .getString("content"));
                                mChatMsgEntity.setDate(mIJSONObject
                                        .getString("createTime"));
                                mChatMsgEntity.setIsMe(1);
                                mChatMsgEntity.setTvnum(0);
                                mChatMsgEntity.setContactsId(mIJSONObject
                                        .getString("eventId"));
                                mChatMsgEntity
                                        .setHeadUrl("http://volunteer.example:8080/volunteer/"
                                                + mIJSONObject.getString("headPhoto"));
                                // Text messages reach list only through the handler, which runs on
                                // the main thread where all other list changes happen.
                                Message handlerMsg = handler.obtainMessage(NEW_MESSAGE);
                                handlerMsg.obj = mChatMsgEntity;
                                handlerMsg.what = NEW_MESSAGE;
                                handler.sendMessage(handlerMsg);
                                // Pauses 100 ms after each handed-off text message before reading
                                // on.
                                Thread.sleep(100);
                            }
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();// 解析不了的消息跳过，继续接收
                    }
                }
            }
        } catch (SocketException e) {
            // A closed socket ends the loop here, e.g. when disConnect closes dis while read is
            // blocked.
            System.out.println("exit!");
        } catch (Exception e) {
            // Any other failure, such as a read error or a missing field in a parsed message, also
            // ends the receive loop.
            System.out.println("exit!");
        }
        // The error toast (handler message 3) is only for unexpected ends; after onDestroy the end
        // of the loop is expected.
        if (!isFinish) {
            handler.sendEmptyMessage(3);
        }
    }

    /**
     * 取出第一条完整的消息（服务器发来的JSON对象之间没有分隔符），还没收全时返回null
     */
    private String nextMsg(ByteArrayOutputStream got) {
        // Scans bytes tracking brace depth, ignoring braces inside quoted strings and skipping the
        // byte after a backslash inside a string; when a closing brace brings depth to 0 or below,
        // the bytes up to it are returned and the rest stay in got. Example: got holds
        // {"a":"}"}{"b" — the quoted } is ignored, {"a":"}"} is returned and {"b" stays buffered
        // for later reads.
        byte[] b = got.toByteArray();
        int depth = 0;
        boolean inString = false;
        for (int i = 0; i < b.length; i++) {
            if (inString) {
                if (b[i] == '\\') {
                    i++;
                } else if (b[i] == '"') {
                    inString = false;
                }
            } else if (b[i] == '"') {
                inString = true;
            } else if (b[i] == '{') {
                depth++;
            } else if (b[i] == '}' && --depth <= 0) {
                got.reset();
                got.write(b, i + 1, b.length - i - 1);
                // Decoded with the platform default charset; with UTF-8 input, bytes of multibyte
                // characters are all 0x80 or above, so they never match the ASCII quote, brace or
                // backslash tested above.
                return new String(b, 0, i + 1);
            }
        }
        return null;
    }

    // Runs on the main thread: what 10 appends an incoming entity and stores it, what 2 sends the
    // string in obj as an Image chat message, what 3 shows the connection-lost toast; every case
    // ends by refreshing the list.
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == ChatInfo.NEW_MESSAGE) {
                ChatMsgEntity mChatMsgEntity = (ChatMsgEntity) msg.obj;
                // Resetting the flag to 0 right before savechatInfoMessage makes that call store
                // this entity and flip it to 1.
                mChatMsgEntity.setIsNewMessage(0);// 是否是新消息为false
                list.add(mChatMsgEntity);
                savechatInfoMessage(list);
            } else if (msg.what == 2) {
                String result = (String) msg.obj;
                new SendMsgAsyncTask(result).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, "Image");
            } else if (msg.what == 3) {
                ToastUtil.showToastView(mContext, "接受消息失败，请检查你的网络连接", 2000);
            }
            updateListview();
        }
    };
    // Body of the receive thread started by InitAsyncTask.onPostExecute.
    private Runnable doThread = new Runnable() {
        public void run() {
            ReceiveMsg();
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean back;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            back = true;
        } else {
            back = super.onKeyDown(keyCode, event);
        }
        return back;
    }

    private String getText() {

        return mContentText.getText().toString();
    }

    /**
     * 判断是否隐藏键盘
     *
     * @return 隐藏返回true
     */
    public boolean isShouldHideInput(View view, MotionEvent event) {
        // Returns true when the touch point lies outside the EditText's rectangle in window
        // coordinates; points exactly on an edge count as outside because the comparisons are
        // strict, and views that are not EditText give false.
        if (view != null && (view instanceof EditText)) {
            int[] leftTop = {0, 0};
            view.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + view.getHeight();
            int right = left + view.getWidth();
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    public JSONObject setOpenJason() throws JSONException {
        // Built for the first write on each new socket; it carries the same identity fields as the
        // Close and Chat objects, with usertype fixed at "1".
        JSONObject object = new JSONObject();
        if (mSpUtil == null) {
            mSpUtil = AppContext.getInstance().getSpUtil();
        }
        object.put("action", "Open");
        object.put("eventId", eventId);
        object.put("fromUsername", mSpUtil.getUserName());
        object.put("displayName", mSpUtil.getName().toString());
        object.put("usertype", "1");
        return object;
    }

    public JSONObject setCloseJason() throws JSONException {
        // Written by disConnect just before the input stream is closed.
        JSONObject object = new JSONObject();
        if (mSpUtil == null) {
            mSpUtil = AppContext.getInstance().getSpUtil();
        }
        object.put("action", "Close");
        object.put("eventId", eventId);
        object.put("fromUsername", mSpUtil.getUserName());
        object.put("displayName", mSpUtil.getName().toString());
        object.put("usertype", "1");
        return object;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the event panel hides the keyboard, the plus bar and the emoji pager and
            // refreshes the attachment grid.
            case R.id.event_chat_ll:
                imm.hideSoftInputFromWindow(mContentText.getWindowToken(), 0);
                mLayoutMessagePlusBar.setVisibility(View.GONE);
                faceLinearLayout.setVisibility(View.GONE);
                mGridviewPicAdapter.notifyDataSetChanged();
                break;
            case R.id.chatinfo_emoticon2:
                // Toggles the plus bar and always hides the emoji pager so only one panel shows.
                imm.hideSoftInputFromWindow(mContentText.getWindowToken(), 0);
                if (!mLayoutMessagePlusBar.isShown()) {
                    mLayoutMessagePlusBar.setVisibility(View.VISIBLE);
                } else {
                    mLayoutMessagePlusBar.setVisibility(View.GONE);
                }
                faceLinearLayout.setVisibility(View.GONE);
                break;
            case R.id.chatinfo_send:
                msgText = getText();
                // Only spaces are removed before the emptiness test, so "   " shows a hint instead
                // of sending, while text with tabs or newlines counts as content.
                if ("".equals(msgText.replace(" ", ""))) {
                    ToastUtil
                        .showToastView(mContext, "输一点点内容嘛！", 3000);
                } else {
                    String date = Util.getSystemDatess();
                    // 这里就是界面UI改变了。。。
                    ChatMsgEntity newMessage = new ChatMsgEntity();
                    // The entity (isMe 0) goes into list and onto the screen before the network
                    // write, and SendMsgAsyncTask stores list once the write succeeds.
                    newMessage.setDate(date);
                    newMessage.setText(msgText);
                    newMessage.setIsMe(0);
                    list.add(newMessage);
                    mContentText.setText("");
                    new SendMsgAsyncTask(msgText).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, "Text");
                    updateListview();
                }
                break;
            case R.id.message_plus_layout_picture:
                // The picture and camera entries reuse the bar toggle, then open the gallery or
                // camera with request codes 100 and 101, both handled in onActivityResult.
                imm.hideSoftInputFromWindow(mContentText.getWindowToken(), 0);
                if (!mLayoutMessagePlusBar.isShown()) {
                    mLayoutMessagePlusBar.setVisibility(View.VISIBLE);
                } else {
                    mLayoutMessagePlusBar.setVisibility(View.GONE);
                }
                mCameraUtil.openPhotos(this, 100);
                break;
            case R.id.message_plus_layout_camera:
                imm.hideSoftInputFromWindow(mContentText.getWindowToken(), 0);
                if (!mLayoutMessagePlusBar.isShown()) {
                    mLayoutMessagePlusBar.setVisibility(View.VISIBLE);
                } else {
                    mLayoutMessagePlusBar.setVisibility(View.GONE);
                }
                // The photo file name comes from PictureUtil; tempFile keeps it until
                // onActivityResult case 101 reads it back.
                tempFile = new File(AppContext.VOLUNTEER_PATH,
                        PictureUtil.getPhotoFileName());
                mCameraUtil.openCamera(this,
                        101, tempFile);
                break;
            case R.id.message_plus_layout_gift:
                // Shows the emoji pager and hides the plus bar, or the reverse when the pager is
                // already visible.
                imm.hideSoftInputFromWindow(mContentText.getWindowToken(), 0);
                if (!faceLinearLayout.isShown()) {
                    mLayoutMessagePlusBar.setVisibility(View.GONE);
                    faceLinearLayout.setVisibility(View.VISIBLE);
                } else {
                    faceLinearLayout.setVisibility(View.GONE);
                    mLayoutMessagePlusBar.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.titlename:
                // The title text carries the panel state: "+" opens the event panel and switches
                // to "-", anything else closes it and switches back.
                if (titlename.getText().toString().equals("+")) {
                    event_chat_ll.setVisibility(View.VISIBLE);
                    titlename.setText("-");
                } else {
                    event_chat_ll.setVisibility(View.GONE);
                    titlename.setText("+");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 发送图片、摄像 事件回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored; otherwise request 100 (gallery) and 101 (camera) each add
        // a local image entity with progress 0 for this event.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case 100:
                    // 从相册返回的数据
                    {
                        // 得到图片的全路径
                        Uri uri = data.getData();
                        // The gallery Uri is turned into a file path that becomes both the
                        // entity's text and its picLocal.
                        String path = Util.getPath(mContext, uri);
                        String date = Util.getSystemDatess();
                        ChatMsgEntity newMessage = new ChatMsgEntity();
                        newMessage.setDate(date);
                        newMessage.setText(path);
                        newMessage.setIsMe(0);
                        newMessage.setIsPic(1);
                        newMessage.setPicLocal(path);
                        newMessage.setProgress(0);
                        newMessage.setContactsId(eventId);
                        newMessage.setIsNewMessage(0);// 是否是新消息为false
                        list.add(newMessage);
                        updateListview();
                    }
                    break;
                case 101:
                    // The camera writes the photo to tempFile, set when the camera was opened, so
                    // its path is used for text and picLocal.
                    String date = Util.getSystemDatess();
                    ChatMsgEntity newMessage = new ChatMsgEntity();
                    newMessage.setDate(date);
                    newMessage.setText(tempFile.toString());
                    newMessage.setIsMe(0);
                    newMessage.setIsPic(1);
                    newMessage.setProgress(0);
                    newMessage.setContactsId(eventId);
                    newMessage.setPicLocal(tempFile.toString());
                    newMessage.setIsNewMessage(0);// 是否是新消息为false
                    list.add(newMessage);
                    updateListview();
                    break;
            }
        }
    }

    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so the touched view still gets its normal handling, such as scrolling or
        // placing the cursor.
        switch (v.getId()) {
            case R.id.chatinfo_display:

                imm.hideSoftInputFromWindow(mContentText.getWindowToken(), 0);
                faceLinearLayout.setVisibility(View.GONE);
                mLayoutMessagePlusBar.setVisibility(View.GONE);
                break;
            case R.id.chatinfo_content:
                imm.showSoftInput(mContentText, 0);
                updateListview();
                break;
            default:
                break;
        }
        return false;
    }

    public void disConnect() {
        // Acts only once a connection has been made. The thread writes Close and then closes dis,
        // which makes the blocked read in ReceiveMsg fail and ends the receive thread.
        if (dos != null) {
            new Thread(new Runnable() {// 网络操作不能在主线程
                public void run() {
                    try {
                        dos.write(setCloseJason().toString().getBytes());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        dis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    public void savechatInfoMessage(ArrayList<ChatMsgEntity> mChatlist) {
        // 将未保存的消息写入数据库
        for (int i = 0; i < mChatlist.size(); i++) {
            ChatMsgEntity mChatMsgEntity = mChatlist.get(i);
            if (mChatMsgEntity.getIsNewMessage() == 0) {
                mChatMsgEntity.setContactsId(eventId);
                mChatMsgEntity.setChatType(0);
                mChatMsgEntity.setIsNewMessage(1);
                fdb.save(mChatMsgEntity);
            }
        }
    }

    // Downloads one image message's file into VOLUNTEER_PATH and adds its entity to list only
    // after the file is complete.
    private class DownPicTask extends AsyncTask<String, Void, String> {
        private ChatMsgEntity mChatMsgEntity;

        DownPicTask(ChatMsgEntity mChatMsgEntity) {
            this.mChatMsgEntity = mChatMsgEntity;
        }

        private String picPath;
        private FileOutputStream fos = null;

        protected String doInBackground(String... params) {
            URL url = null;
            String picUrl = params[0];
            // Data goes to a temp file that is renamed to picPath only at end of stream, so
            // picPath exists only for a completed download.
            picPath = AppContext.VOLUNTEER_PATH + "/"
                    + PictureUtil.getPhotoFileName();
            String tmpFilePath = AppContext.VOLUNTEER_PATH + "/"
                    + PictureUtil.getPhotoFileTemp();
            File picFile = new File(picPath);
            File tmpFile = new File(tmpFilePath);
            String result = "";
            try {
                fos = new FileOutputStream(tmpFile);
                url = new URL(picUrl);
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                conn.connect();
                // 获取文件大小
                int length = conn.getContentLength();
                InputStream is = conn.getInputStream();
                DecimalFormat df = new DecimalFormat("0.00");
                // Sizes are shown in MB with two decimals, e.g. 1572864 bytes gives "1.50MB".
                picSize = df.format((float) length / 1024 / 1024) + "MB";
                int count = 0;
                byte buf[] = new byte[1024];
                do {
                    int numread = is.read(buf);
                    count += numread;
                    tmpicSize = df.format((float) count / 1024 / 1024) + "MB";
                    // 更新进度
                    progress = (int) (((float) count / length) * 100);
                    // A read of 0 or less marks end of stream: both streams are closed, a
                    // successful rename returns "0", a failed rename falls through to the ""
                    // result.
                    if (numread <= 0) {
                        fos.close();
                        is.close();
                        if (tmpFile.renameTo(picFile)) {
                            return "0";
                        }
                        break;
                    }
                    fos.write(buf, 0, numread);
                } while (!interceptFlag);
                fos.close();
                is.close();
                result = "";
            } catch (MalformedURLException e) {
            } catch (IOException e) {
                result = "";
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onPostExecute(String result) {
            // Result "0" sets the local file path as the entity's text, then shows and stores it;
            // any result other than "0" or "3" shows a failure toast.
            if ("0".equals(result)) {
                mChatMsgEntity.setText(picPath);
                list.add(mChatMsgEntity);
                updateListview();
                savechatInfoMessage(list);
            } else if ("3".equals(result)) {
            } else {
                ToastUtil.showToastView(mContext, "与服务器连接请求失败", 0);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * 获取未读的聊天记录
     */
    private class GetUnreadChatlogList extends AsyncTask<Void, Void, String> {
        /**
         * Asks the server for messages newer than the newest stored one for this event and hands
         * each to the handler or DownPicTask.
         */
        String mUrl = "http://volunteer.example:8080/volunteer/mobile/getUnreadChatlogList";
        Map<String, String> param;

        protected String doInBackground(Void... params) {
            String state = "2";
            param = new HashMap<String, String>();
            param.put("eventId", eventId);
            // The single newest stored row gives searchDateTime; with nothing stored an empty
            // string is sent.
            String strWhere = "contactsId='" + String.valueOf(eventId).replace("'", "''")
                    + "' and chatType=0 ORDER BY date DESC   limit 1";
            ArrayList<ChatMsgEntity> unreadList = (ArrayList<ChatMsgEntity>) fdb
                    .findAllByWhere(ChatMsgEntity.class, strWhere);
            param.put("searchDateTime", unreadList.size() != 0 ? unreadList.get(0).getDate() : "");
            {
                IJSONObject object = null;
                IJSONArray mJSONArray = null;
                boolean isNend = false;
                // An empty reply gives state "1", a literal "2" keeps "2", and a JSON reply with
                // status "success" gives "0"; a parse error keeps whatever state was set before
                // it.
                String result = new PostRequest(null, false).newDoReq(mUrl,
                        param);
                if ("".equals(result)) {
                    state = "1";
                } else if ("2".equals(result)) {
                    state = "2";
                } else {
                    try {
                        object = new IJSONObject(result);
                        if (object.getString("status").equals("success")) {
                            state = "0";
                            mJSONArray = object.getIJSONArray("content");
                            for (int i = 0; i < mJSONArray.length(); i++) {
                                IJSONObject mJSONObject = mJSONArray
                                        .getIJSONObject(i);

                                ChatMsgEntity mChatMsgEntity = new ChatMsgEntity();
                                // Items from other users get isMe 1 and a head photo URL; items
                                // from the current user are handled only while isNend is true, and
                                // it is false in this method.
                                if (!mJSONObject.getString("username")
                                        .equals(mSpUtil.getUserName())) {
                                    if (mJSONObject.getString("msgType")
                                            .equals("Image")) {
                                        mChatMsgEntity.setIsPic(1);
                                        mChatMsgEntity.setDate(mJSONObject
                                                .getString("createdAt"));
                                        mChatMsgEntity.setIsMe(1);
                                        mChatMsgEntity.setTvnum(0);
                                        mChatMsgEntity.setContactsId(mJSONObject
                                                .getString("eventId"));
                                        mChatMsgEntity
                                                .setHeadUrl("http://volunteer.example:8080/volunteer/"
                                                        + mJSONObject
                                                        .getString("headPhoto"));
                                        mChatMsgEntity.setIsNewMessage(0);
                                        // 是否是新消息为false
                                        new DownPicTask(mChatMsgEntity)
                                                .executeOnExecutor(
                                                AsyncTask.THREAD_POOL_EXECUTOR,
                                                "http://volunteer.example:8080/volunteer/"
                                                        + mJSONObject
                                                        .getString("content"));
                                    } else {
                                        mChatMsgEntity.setIsPic(0);
                                        // Text items take the same handler path as socket
                                        // messages, while image items go through DownPicTask; here
                                        // the date comes from createdAt instead of createTime.
                                        mChatMsgEntity.setText(mJSONObject
                                                .getString("content"));
                                        mChatMsgEntity.setDate(mJSONObject
                                                .getString("createdAt"));
                                        mChatMsgEntity.setIsMe(1);
                                        mChatMsgEntity.setTvnum(0);
                                        mChatMsgEntity.setContactsId(mJSONObject
                                                .getString("eventId"));
                                        mChatMsgEntity.setIsNewMessage(0);
                                        // 是否是新消息为false
                                        mChatMsgEntity
                                                .setHeadUrl("http://volunteer.example:8080/volunteer/"
                                                        + mJSONObject
                                                        .getString("headPhoto"));
                                        handler.obtainMessage(NEW_MESSAGE, mChatMsgEntity).sendToTarget();
                                    }
                                } else if (isNend) {
                                    if (mJSONObject.getString("msgType")
                                            .equals("Image")) {
                                        mChatMsgEntity.setIsPic(1);
                                        mChatMsgEntity
                                                .setDate(mJSONObject
                                                        .getString("createdAt"));
                                        mChatMsgEntity.setIsMe(0);
                                        mChatMsgEntity.setTvnum(0);
                                        mChatMsgEntity
                                                .setContactsId(mJSONObject
                                                        .getString("eventId"));
                                        mChatMsgEntity
                                                .setIsNewMessage(0);
                                        new DownPicTask(mChatMsgEntity)
                                                .executeOnExecutor(
                                                AsyncTask.THREAD_POOL_EXECUTOR,
                                                "http://volunteer.example:8080/volunteer/"
                                                        + mJSONObject
                                                        .getString("content"));

                                    } else {
                                        mChatMsgEntity.setIsPic(0);
                                        mChatMsgEntity
                                                .setText(mJSONObject
                                                        .getString("content"));
                                        mChatMsgEntity
                                                .setDate(mJSONObject
                                                        .getString("createdAt"));
                                        mChatMsgEntity.setIsMe(0);
                                        mChatMsgEntity.setTvnum(0);
                                        mChatMsgEntity
                                                .setContactsId(mJSONObject
                                                        .getString("eventId"));
                                        mChatMsgEntity
                                                .setIsNewMessage(0);
                                        handler.obtainMessage(NEW_MESSAGE, mChatMsgEntity).sendToTarget();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return state;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onPostExecute(String result) {
            // Only state "0" refreshes the list here; each handed-off entity also triggers a
            // refresh when the handler processes it.
            if ("0".equals(result)) {
                updateListview();
            } else if ("3".equals(result)) {

            }
            super.onPostExecute(result);
        }
    }

    /**
     * 发送聊天消息
     */
    public class SendMsgAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * Text of the message, or for images the string that becomes the Image message content;
         * kept so a failed send can be retried unchanged.
         */
        private String msg = "";
        private String type = "Text";

        public SendMsgAsyncTask(String message) {
            msg = message;
        }

        @Override
        protected String doInBackground(String... params) {
            String state = "2";
            type = params[0];
            try {
                if (isFinish) {
                    state = "4";//说明是已经关闭的
                    return state;
                }
                dos.write(setChatJason(type, msg).toString().getBytes());
                state = "0";
            } catch (Exception e) {
                state = "3";
            }
            return state;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onPostExecute(String result) {
            // Success stores list and shows a toast; any failure other than "4" resends the same
            // message and type after RETRY_DELAY, repeating until a write succeeds or the activity
            // finishes.
            if ("0".equals(result)) {
                savechatInfoMessage(list);
                ToastUtil.showToastView(mContext, "发送成功", 0);
            } else if (!"4".equals(result)) {
                handler.postDelayed(new Runnable() {// 发送失败，过一会儿按原类型重发
                    public void run() {
                        new SendMsgAsyncTask(msg).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                type);
                    }
                }, RETRY_DELAY);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * 连接聊天服务器
     */
    private class InitAsyncTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String state = "2";
            if (isFinish) {
                state = "4";//说明是已经关闭的
                return state;
            }
            try {
                cSocket = new Socket(ADDRESS, PORT);
                dis = cSocket.getInputStream();
                dos = new DataOutputStream(cSocket.getOutputStream());
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                dos.write(setOpenJason().toString().getBytes());
                isConnect = true;
                state = "0";
            } catch (Exception e) {
                isConnect = false;
                state = "3";
            }

            return state;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onPostExecute(String result) {
            // State "0" starts the receive thread; a failure schedules both the unread fetch and a
            // new connection after RETRY_DELAY, so a reconnect also picks up messages missed while
            // offline.
            if ("0".equals(result)) {
                new Thread(doThread).start();
            } else if ("4".equals(result)) {
                new Thread(doThread).start();
            } else {
                handler.postDelayed(new Runnable() {// 连不上服务器，过一会儿再连
                    public void run() {
                        new GetUnreadChatlogList()
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        new InitAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, RETRY_DELAY);
            }
            super.onPostExecute(result);
        }
    }

    // Builds five emoji grid pages, applies the saved transition effect, links the dot indicator
    // and records page changes in currentPage, which getGridView needs to map a tap to a face; the
    // pager starts hidden.
    private void initFacePage() {
        // 获取页卡视图
        List<View> lv = new ArrayList<View>();
        for (int i = 0; i < 5; ++i) {
            lv.add(getGridView(i));
        }
        FacePageAdeapter adapter = new FacePageAdeapter(lv, faceViewPager);

        faceViewPager.setAdapter(adapter);
        faceViewPager.setCurrentItem(currentPage);
        faceViewPager.setTransitionEffect(mEffects[mSpUtil
                .getFaceEffect()]);
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(faceViewPager);
        adapter.notifyDataSetChanged();
        faceLinearLayout.setVisibility(View.GONE);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                currentPage = arg0;
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    // Seven columns per page, i picks the FaceAdapter page, and move events are swallowed so only
    // the pager scrolls.
    private GridView getGridView(int i) {
        GridView gv = new GridView(this);
        gv.setNumColumns(7);
        gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gv.setBackgroundColor(Color.TRANSPARENT);
        gv.setCacheColorHint(Color.TRANSPARENT);
        gv.setHorizontalSpacing(1);
        gv.setVerticalSpacing(1);
        gv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        gv.setGravity(Gravity.CENTER);
        gv.setAdapter(new FaceAdapter(this, i));
        gv.setOnTouchListener(forbidenScroll());
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Position AppContext.NUM is the delete cell: if the character before the cursor
                // is ']', the text from the last '[' before the cursor up to the cursor is removed
                // as one face code, otherwise one character. Example: "hi[smile]" with the cursor
                // at 9 deletes 2..9 and leaves "hi".
                if (position == AppContext.NUM) {// 如果点击了最后一个回退按钮,则调用删除键事件
                    int selection = mContentText.getSelectionStart();
                    String text = mContentText.getText().toString();
                    if (selection > 0) {
                        String lastChar = text.substring(selection - 1, selection);
                        if ("]".equals(lastChar)) {
                            int start = text.lastIndexOf("[", selection);
                            int end = selection;
                            mContentText.getText().delete(start, end);
                        } else {
                            mContentText.getText().delete(selection - 1,
                                    selection);
                        }
                    }
                } else {
                    // Face index is page × NUM + position, e.g. page 2 and position 3 give
                    // 2×NUM+3; it indexes both the face map values (drawable ids) and keys.
                    int count = (currentPage) * AppContext.NUM + position;
                    Bitmap bitmap = BitmapFactory.decodeResource(
                            getResources(),
                            (Integer) AppContext.getInstance().getFaceMap()
                                    .values().toArray()[count]);
                    if (bitmap != null) {
                        // 获取原始宽高
                        int rawHeigh = bitmap.getHeight();
                        int rawWidth = bitmap.getWidth();
                        // 定义预转换成的图片的宽度和高度
                        int newHeight = 40;
                        int newWidth = 40;
                        // 计算缩放率，新尺寸除原始尺寸
                        float heightScale = ((float) newHeight) / rawHeigh;
                        float widthScale = ((float) newWidth) / rawWidth;
                        // 创建操作图片用的matrix对象
                        Matrix matrix = new Matrix();
                        // 缩放图片动作
                        matrix.postScale(widthScale, heightScale);
                        String emojiStr = keys.get(count);
                        try {
                            Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                                    rawWidth, rawHeigh, matrix, true);
                            ImageSpan imageSpan = new ImageSpan(mContext,
                                    newBitmap);
                            // The span covers the key from its first '[' through its first ']', so
                            // the input shows the picture while getText still returns the key text
                            // that is sent.
                            SpannableString spannableString = new SpannableString(
                                    emojiStr);
                            spannableString.setSpan(imageSpan,
                                    emojiStr.indexOf('['),
                                    emojiStr.indexOf(']') + 1,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            mContentText.append(spannableString);
                        } catch (Exception e) {
                            // If scaling or building the span fails, the plain key text is
                            // appended instead.
                            mContentText.append(keys.get(count));
                        }
                    } else {
                        // Without a bitmap the key is inserted at the cursor and the cursor moved
                        // past it, e.g. cursor 4 and a 6-character key give cursor 10.
                        String ori = mContentText.getText().toString();
                        int index = mContentText.getSelectionStart();
                        StringBuilder stringBuilder = new StringBuilder(ori);
                        stringBuilder.insert(index, keys.get(count));
                        mContentText.setText(stringBuilder.toString());
                        mContentText
                                .setSelection(index
                                        + keys.get(count).length());
                    }
                }
            }
        });
        return gv;
    }

    // Consumes MOVE events so the grid itself does not scroll; other actions return false so taps
    // still reach the item click listener.
    private View.OnTouchListener forbidenScroll() {
        return new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        };
    }

    // Chat object written to the socket: the identity fields as in Open plus msgType, headPhoto
    // and content, which is the typed text or, for images, the string passed to SendMsgAsyncTask.
    public JSONObject setChatJason(String msgType, String message)
            throws JSONException {
        if (mSpUtil == null) {
            mSpUtil = AppContext.getInstance().getSpUtil();
        }
        JSONObject object = new JSONObject();
        object.put("action", "Chat");
        object.put("eventId", eventId);
        object.put("fromUsername", mSpUtil.getUserName());
        object.put("displayName", mSpUtil.getName().toString());
        object.put("usertype", "1");
        object.put("msgType", msgType);
        object.put("headPhoto", mSpUtil.getHeadPhoto());
        object.put("content", message);
        return object;
    }

    private class UpLoadTask extends AsyncTask<String, Integer, String> {
        String path = "";
        ChatMsgEntity mChatMsgEntity;

        public UpLoadTask(ChatMsgEntity mChatMsgEntity) {
            this.mChatMsgEntity = mChatMsgEntity;
        }

        /**
         * Shrinks the picture with PictureUtil and saves it back over the same file, then POSTs
         * the raw file bytes with filename, uuid and eventId in the query string. Returns the
         * first response line, "" on any exception, or "2" when saving the smaller bitmap fails.
         */
        protected String doInBackground(String... params) {
            path = params[0];
            String boundary = "*****";
            File mFile = new File(path);
            Bitmap bm = PictureUtil.getSmallBitmap(mFile.toString());
            String resultCode = "2";
            if (PictureUtil.saveBitmap2file(bm, mFile.toString())) {
                String fileName = mFile.getName();
                SharePreferenceUtil mSpUtil = AppContext.getInstance()
                        .getSpUtil();
                String uploadUrl = "http://volunteer.example:8080/volunteer/"
                        + "mobile/uploadChatImage?filename=" + fileName
                        + "&uuid=" + mSpUtil.getmUuid() + "&eventId="
                        + eventId;
                int buffersize = 4096;
                try {
                    URL url = new URL(uploadUrl);
                    HttpURLConnection con = (HttpURLConnection) url
                            .openConnection();
                    // Connect timeout of 3 minutes: 3 × 60 × 1000 = 180000 ms.
                    con.setConnectTimeout(3 * 60 * 1000);
                    /* 允许Input、Output，不使用Cache */
                    con.setDoInput(true);
                    con.setDoOutput(true);
                    con.setUseCaches(false);
                    /* 设置传送的method=POST */
                    con.setRequestMethod("POST");
                    /* setRequestProperty */
                    con.setRequestProperty("Connection", "Keep-Alive");
                    con.setRequestProperty("Charset", "UTF-8");
                    con.setRequestProperty("Content-Type",
                            "application/octet-stream;boundary=" + boundary);
                    /* 设置DataOutputStream */
                    DataOutputStream ds = new DataOutputStream(
                            con.getOutputStream());
                    FileInputStream fStream = new FileInputStream(mFile);
                    int fileLen = fStream.available();
                    int length = 0;
                    byte[] buffer = new byte[buffersize];
                    int count = -1;
                    /* 从文件读取数据到缓冲区 */
                    count = fStream.read(buffer);
                    /* 将资料写入DataOutputStream中 */
                    while (count != -1) {
                        /* 写字节到输出流 */
                        ds.write(buffer, 0, count);
                        length += count;
                        count = fStream.read(buffer);
                    }
                    fStream.close();
                    ds.flush();
                    InputStream responseStream = con.getInputStream();
                    InputStreamReader reader = new InputStreamReader(
                            responseStream, "utf-8");
                    BufferedReader br = new BufferedReader(reader);
                    // Only the first line of the reply is read; onPostExecute sends it as the
                    // content of an Image chat message.
                    resultCode = br.readLine();
                    ds.close();
                    return resultCode;
                } catch (Exception e) {
                    return "";
                }
            } else {
                return resultCode;
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onPostExecute(String result) {
            // The quoted reply "error", an empty result or "2" count as failure and show a toast;
            // any other result is sent as an Image chat message.
            if ("\"error\"".equals(result) || "".equals(result) || "2".equals(result)) {
                ToastUtil.showToastView(mContext, "图片发送失败", 0);
            } else {
                new SendMsgAsyncTask(result).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, "Image");
            }
            super.onPostExecute(result);
        }
    }
}
