/*
 * Runs the login screen: each time it resumes it reads the stored user record and either opens the
 * home screen at once or logs in again, and the login button checks the two fields before starting
 * the same background login. LoginTask posts the credentials, parses the JSON reply, replaces the
 * stored Users row and returns a short result code. Its UI-thread half copies the user into shared
 * preferences, registers the username with the push service through mHandler, and picks the next
 * screen or sliding panel from the user's status. Each panel button swaps its own view into the
 * single SlidingLayer, and closing a panel refills the login fields from preferences.
 */
package com.soltadex.volunteer.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.soltadex.volunteer.android.AppContext;
import com.soltadex.volunteer.android.R;
import com.soltadex.volunteer.android.SharePreferenceUtil;
import com.soltadex.volunteer.android.bean.Users;
import com.soltadex.volunteer.android.db.FinalDb;
import com.soltadex.volunteer.android.net.PostRequest;
import com.soltadex.volunteer.android.receiver.MyReceiver;
import com.soltadex.volunteer.android.util.IJSONObject;
import com.soltadex.volunteer.android.util.ToastUtil;
import com.soltadex.volunteer.android.util.UpdateManager;
import com.soltadex.volunteer.android.view.LoadingDialog;
import com.soltadex.volunteer.android.view.SlidingLayer;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Listens to the sliding layer only so that onClosed can refill the fields after any panel closes.
 */
public class UserLoginActivity extends ABaseActivity implements SlidingLayer.OnInteractListener {

    private Button login;
    private EditText username, pwd;
    private RelativeLayout user_anim;
    private TextView bt_updatepwd, bt_forgetpwd, bt_havecode;
    private Button bt_registration;
    private SlidingLayer mSlidingLayer;
    private UpdatePwd mUpdatePwd;
    private LoadingDialog mDialog;
    private Registration mRegistrationActivity;
    private ForgetPwd mForgetPwd;
    private Isexamine mIsexamine;
    /**
     * One instance that the background half of LoginTask fills and the UI-thread half reads, so
     * its values are those of the latest successful login.
     */
    private Users users = new Users();
    /**
     * Starts as "001" and is replaced with the server status only after a successful login.
     */
    private String status = "001";
    private SharePreferenceUtil mSpUtil;
    private FinalDb mFinalDb;
    /**
     * Set on the background thread when the server answers with status "error", and shown when the
     * task returns "3".
     */
    private String errorMessage;
    private static final int MSG_SET_TAGS = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_home);
        // Created here so the automatic login in onResume has a dialog to show; the login button
        // builds a fresh one on each tap.
        mDialog = new LoadingDialog(this, R.style.dialog);
        AppContext.getInstance().addActivity(this);
        mSpUtil = AppContext.getInstance().getSpUtil();
        mFinalDb = AppContext.getInstance().getfDb();
        // mSpUtil must already be set here because findviewbyid fills the username from it, and
        // listeners need the views found first.
        findviewbyid();
        setlistener();
    }

    @Override
    protected void onResume() {
        // Only the first stored row is read; LoginTask deletes every Users row before it saves
        // one, so after a login there is normally a single row.
        List<Users> lm = mFinalDb.findAll(Users.class);
        if (lm.size() > 0) {
            Users use = lm.get(0);
            // A stored status of "002" skips the network: push is resumed if stopped, the uuid is
            // restored and HomeActivity2 opens directly.
            if (use.getStatus().equals("002")) {
                if (JPushInterface.isPushStopped(getApplicationContext())) {
                    JPushInterface.resumePush(getApplicationContext());
                }
                mSpUtil.setmUuid(use.getUuid());
                Intent intent = new Intent();
                intent.setClass(UserLoginActivity.this, HomeActivity2.class);
                startActivity(intent);
            } else if (mSpUtil.getExamine().equals("002")
                    || (mSpUtil.getExamine().equals("003") && !pwd.getText().toString().equals(""))) {

                if (!mDialog.isShowing()) {
                    mDialog.show();
                }
                new LoginTask().execute();
            }
        }
        // The update check runs only when at least 30 × 60 × 1000 = 1,800,000 ms have passed since
        // AppContext.systime.
        if (System.currentTimeMillis() - AppContext.systime >= 30 * 60 * 1000) {
            UpdateManager.getUpdateManager().checkAppUpdate(UserLoginActivity.this,
                    false, null);
        }
        super.onResume();
    }

    public void findviewbyid() {
        login = (Button) findViewById(R.id.bt_login);
        username = (EditText) findViewById(R.id.et_user);
        // Prefills the last username saved in preferences.
        username.setText(mSpUtil.getUserName());
        pwd = (EditText) findViewById(R.id.et_pwd);
        user_anim = (RelativeLayout) findViewById(R.id.user_anim);
        mSlidingLayer = (SlidingLayer) findViewById(R.id.right_sliding_layer);
        mSlidingLayer.setOnInteractListener(this);
        bt_updatepwd = (TextView) findViewById(R.id.bt_updatepwd);
        bt_forgetpwd = (TextView) findViewById(R.id.bt_forgetpwd);
        bt_havecode = (TextView) findViewById(R.id.bt_havecode);
        bt_registration = (Button) findViewById(R.id.bt_registration);

    }

    public void setlistener() {

        login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The checks compare the raw text, so a username of spaces counts as filled in.
                if ("".equals(username.getText().toString())) {
                    ToastUtil.showToastView(UserLoginActivity.this, "用户名不能为空",
                            2000);

                    Animation anim = AnimationUtils.loadAnimation(
                            UserLoginActivity.this, R.anim.myanim);
                    user_anim.startAnimation(anim);
                } else if ("".equals(pwd.getText().toString())) {

                    ToastUtil.showToastView(UserLoginActivity.this, "密码不能为空",
                            2000);
                } else {
                    // When the network check fails, this code sends no request and shows no
                    // message.
                    if (AppContext.isNetConnected(UserLoginActivity.this)) {
                        mDialog = new LoadingDialog(UserLoginActivity.this,
                                R.style.dialog);
                        if (!mDialog.isShowing()) {
                            mDialog.show();
                        }
                        new LoginTask().execute();
                    }
                }
            }
        });
        bt_updatepwd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Every panel button clears the layer first, then builds and opens a new panel
                // only while the layer is closed.
                mSlidingLayer.removeAllViews();
                if (!mSlidingLayer.isOpened()) {
                    mUpdatePwd = new UpdatePwd(UserLoginActivity.this, mSlidingLayer);
                    mSlidingLayer
                            .addView(mUpdatePwd.getView());
                    mSlidingLayer.openLayer(true);

                }
            }
        });
        bt_forgetpwd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mSlidingLayer.removeAllViews();
                if (!mSlidingLayer.isOpened()) {
                    mForgetPwd = new ForgetPwd(UserLoginActivity.this, mSlidingLayer);
                    mSlidingLayer
                            .addView(mForgetPwd.getView());
                    mSlidingLayer.openLayer(true);
                }
            }
        });
        bt_registration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSlidingLayer.removeAllViews();
                if (!mSlidingLayer.isOpened()) {
                    // The third argument is 0 here and 1 for the "have code" link, the only
                    // difference between the two registration entries.
                    mRegistrationActivity = new Registration(UserLoginActivity.this, mSlidingLayer,
                            0);
                    mSlidingLayer.addView(mRegistrationActivity.getView());
                    mSlidingLayer.openLayer(true);
                }
            }
        });
        bt_havecode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSlidingLayer.removeAllViews();
                if (!mSlidingLayer.isOpened()) {
                    mRegistrationActivity = new Registration(UserLoginActivity.this, mSlidingLayer,
                            1);
                    mSlidingLayer.addView(mRegistrationActivity.getView());
                    mSlidingLayer.openLayer(true);
                }
            }
        });

    }

    /**
     * Does the request and parsing in doInBackground and hands onPostExecute one code: "0"
     * success, "2" request or parse failure, "3" server error, "4" empty password.
     */
    private class LoginTask extends AsyncTask<Void, Void, String> {
        // Result codes: "0" success, "2" request failed, "3" server error, "4" empty password
        @SuppressLint("DefaultLocale")
        @Override
        protected String doInBackground(Void... params) {

            Map<String, String> param = new HashMap<String, String>();
            String response;
            // An empty password returns "4" without any request; onPostExecute shows nothing for
            // it.
            if (pwd.getText().toString().equals("")) {
                response = "4";
            } else {
                // The username is lowercased with the default locale, which is why the
                // DefaultLocale lint warning is suppressed.
                param.put("username", username.getText().toString().toLowerCase());
                param.put("password", pwd.getText().toString());
                String mUrl = "http://volunteer.example:8080/volunteer/mobile/login";

                // The request result is the string "2" on failure, so response starts as "2" and
                // only other results are parsed.
                String result = new PostRequest(null, false).newDoReq(mUrl, param);
                response = "2";
                if (!result.equals("2")) {
                    try {

                        IJSONObject objectAll = new IJSONObject(result);
                        if (objectAll.getString("status").equals("success")) {
                            response = "0";
                            // The empty where clause deletes all stored users before the new one
                            // is saved; if a later getString throws, the catch returns "2" and no
                            // new row is saved.
                            mFinalDb.deleteByWhere(Users.class, "");
                            IJSONObject mJSONObject = objectAll.getIJSONObject("content");
                            users.setUuid(mJSONObject.getString("uuid"));
                            IJSONObject userJson = mJSONObject
                                    .getIJSONObject("volunteer");
                            users.setNickName(userJson.getString("nickname"));
                            users.setUsername(userJson.getString("username"));
                            users.setLine(userJson.getString("line"));
                            users.setLineStart(userJson.getString("lineStart"));
                            users.setLineEnd(userJson.getString("lineEnd"));
                            // An empty status from the server is stored as "004", which
                            // onPostExecute treats like "001" and "003".
                            if (userJson.getString("status").equals("")) {
                                users.setStatus("004");
                            } else {
                                users.setStatus(userJson.getString("status"));
                            }
                            users.setEmail(userJson.getString("email"));
                            users.setHeadPhoto(userJson.getString("headphoto"));
                            users.setBirthday(userJson.getString("birthday"));
                            users.setSex(userJson.getString("sex"));
                            users.setName(userJson.getString("name"));
                            mFinalDb.save(users);
                        } else if (objectAll.getString("status").equals("error")) {
                            errorMessage = objectAll.getString("errormsg");
                            response = "3";
                        }
                    } catch (Exception e) {
                        response = "2";

                    }

                }
            }
            return response;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {

            // The dialog is closed before any result is handled, so it never stays up after a
            // login attempt.
            if (mDialog.isShowing() && mDialog != null) {
                mDialog.dismiss();
            }
            if (result.equals("0")) {
                if (JPushInterface.isPushStopped(getApplicationContext())) {
                    JPushInterface.resumePush(getApplicationContext());
                }
                // The username becomes the push alias and only tag; sending it through mHandler
                // lets the retry path reuse the same message code.
                Set<String> tagSet = new LinkedHashSet<String>();
                tagSet.add(users.getUsername());
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_TAGS, tagSet));
                status = users.getStatus();
                mSpUtil.setExamine(users.getStatus());
                mSpUtil.setHeadPhoto(users.getHeadPhoto());
                // The local head photo is cleared so a photo saved from an earlier account is not
                // shown.
                mSpUtil.setHeadPhotoLocal("");
                mSpUtil.setmUuid(users.getUuid());
                mSpUtil.setUserName(users.getUsername());
                mSpUtil.setName(users.getName());
                mSpUtil.setNickName(users.getNickName());
                ToastUtil.showToastView(UserLoginActivity.this, "登陆成功", 2000);
                // Statuses "001", "003" and "004" open the review panel, "002" goes on to the
                // profile check, and any other status only shows the success toast.
                if (status.equals("001") || status.equals("003") || status.equals("004")) {
                    mSlidingLayer.removeAllViews();
                    if (!mSlidingLayer.isOpened()) {
                        mIsexamine = new Isexamine(UserLoginActivity.this, mSlidingLayer);
                        mSlidingLayer.addView(mIsexamine.getView());
                        mSlidingLayer.openLayer(true);
                    }
                } else if (status.equals("002")) {
                    // If birthday, name or sex is empty, the application form opens in the layer
                    // and the return keeps HomeActivity2 from starting.
                    if ("".equals(users.getBirthday()) || "".equals(users.getName())
                            || "".equals(users.getSex())) {
                        mSlidingLayer.removeAllViews();
                        ApplicationForm mApplicationForm = new ApplicationForm(UserLoginActivity.this,
                                mSlidingLayer, 1);
                        mSlidingLayer.addView(mApplicationForm.getView());
                        mSlidingLayer.openLayer(true);
                        return;
                    }
                    Intent mIntent = new Intent(UserLoginActivity.this, HomeActivity2.class);
                    startActivity(mIntent);
                }
            } else if ("3".equals(result)) {
                ToastUtil.showToastView(UserLoginActivity.this, errorMessage, 0);
            } else if (!"4".equals(result)) {
                Animation anim = AnimationUtils.loadAnimation(UserLoginActivity.this,
                        R.anim.myanim);
                user_anim.startAnimation(anim);

                ToastUtil.showToastView(UserLoginActivity.this, "登陆失败", 2000);
            }
            super.onPostExecute(result);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open panel first; only with no panel open does it kill the process.
        // Returning false leaves every key, back included, reported as unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mSlidingLayer.isOpened()) {
                mSlidingLayer.closeLayer(true);
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The review page goes with this screen, unless a newer one has taken the receiver.
        if (MyReceiver.mGetNewMessageHandler == mIsexamine) {
            MyReceiver.mGetNewMessageHandler = null;
        }
    }

    @Override
    public void onOpen() {

    }

    @Override
    public void onClose() {

    }

    @Override
    public void onOpened() {

    }

    @Override
    public void onClosed() {
        // Refills both fields from preferences, so values a panel saved there appear on the login
        // screen once it closes.
        username.setText(mSpUtil.getUserName());
        pwd.setText(mSpUtil.getPwd());
    }

    /**
     * Runs on the main thread; the login path and the retry from mTagsCallback both send
     * MSG_SET_TAGS here.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SET_TAGS:
                    if (msg.obj != null) {
                        // The first element of the set becomes the alias, then the whole set is
                        // sent as tags with a null alias; from the login path the set holds only
                        // the username.
                        Set<String> mAlias = (Set<String>) msg.obj;
                        Object[] ma = mAlias.toArray();
                        JPushInterface.setAlias(getApplicationContext(), String.valueOf(ma[0]),
                                mTagsCallback);
                        JPushInterface.setAliasAndTags(getApplicationContext(), null,
                                (Set<String>) msg.obj,
                                mTagsCallback);
                    }
                    break;
            }
        }
    };
    /**
     * Only code 6002 is acted on and all other codes are ignored; the retry message carries the
     * tags from the result, and if those are null the handler's null check drops the message.
     */
    private final TagAliasCallback mTagsCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            switch (code) {
                // 6002: retry setting alias and tags after a minute
                case 6002:
                    mHandler.sendMessageDelayed(
                            mHandler.obtainMessage(MSG_SET_TAGS,
                                    tags),
                            1000 * 60);
                    break;

            }

        }

    };
}
