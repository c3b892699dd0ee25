/*
 * Runs an H5 game in a full-screen web view and ties it to a channel SDK for init, login, logout
 * and exit. onCreate shows a splash image from assets, starts channel init and registers a screen
 * on/off receiver. When init succeeds, the game URL is fetched from the server and the channel
 * login follows; the returned session_id and uid are appended to that URL, which is then loaded in
 * the web view. The web view is built either at once, when the web core is already ready, or later
 * in initSuccess; mAutoLoad carries a finished login across to that moment on first launch. A
 * logout from the page or the channel puts the screen back to the splash and login button.
 */
package com.evdelix.h5microdalanshell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evdelix.h5microdalanshell.service.X5InitCallback;
import com.evdelix.h5microdalanshell.utils.ButtonUtils;
import com.evdelix.h5microdalanshell.utils.DeviceUtil;
import com.evdelix.h5microdalanshell.utils.PreferenceUtil;
import com.evdelix.h5microdalanshell.utils.UiUtils;
import com.evdelix.h5microdalanshell.webview.H5GameWebview;
import com.evdelix.h5microdalanshell.webview.H5WebViewClient;
import com.evdelix.h5microdalanshell.webview.IWebOutInterface;
import com.evdelix.union.dl_base.adapter.ActionListenerAdapter;
import com.evdelix.union.dl_base.channelapi.ChannelInterface;
import com.evdelix.union.dl_base.interfaces.IDispatcherCb;
import com.evdelix.union.dl_common.common.RequestManager;
import com.evdelix.union.dl_common.network.interfaces.HttpCallback;
import com.evdelix.union.dl_common.utils.LogUtil;
import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewExtension;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 游戏页
 */
public class H5GameActivity extends Activity implements X5InitCallback {
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no live instance exists.
     */
    public static H5GameActivity sActivity;
    /**
     * Values for the shared isInit flag below; nothing in this class writes it after its default.
     */
    public static final int IS_NOT_INIT = 0;//未初始化
    public static final int INIT_SUCCESS = 1;//初始化成功
    public static final int INIT_FAIL = 2;//初始化失败
    public static int isInit = IS_NOT_INIT;
    private H5GameWebview mH5GameWebview;
    private RelativeLayout mRlRootView;//根布局容器
    private ImageView mImgBg;
    private Button mBtnLogin;

    /**
     * Reset to empty by handlerGameUrlFail.
     */
    private String mGameUrl = ""; //记录从服务端换取game_url(游戏地址)
    /**
     * Set by startGameUrl when no web view exists yet, read by initSuccess to replay the load, and
     * cleared by realStartGameUrl.
     */
    private boolean mAutoLoad = false; //在获取到game_url时, X5内核还没有下载完毕，则在拿到回调后进行自动拼接后加载
    /**
     * Kept in fields as well as passed on, so initSuccess can start the deferred load with the
     * same credentials.
     */
    private String session_id = "";//游戏后端验证字符串
    private String uid = "";//游戏自身用户id

    private ScreenBroadcastReceiver mScreenReceiver;
    private IntentFilter mIntentFilter;
    /**
     * Preference key that defaults to true; realStartGameUrl writes false after the first real
     * load, which changes how startGameUrl behaves on later launches.
     */
    private static final String FIRST_IN = "mir_first_in";
    /**
     * Set on screen off so that the next onResume resumes the web view once and clears the flag.
     */
    private boolean mLocked = false;
    private Handler mHandler = new Handler();
    /**
     * Delay in milliseconds between showing the progress dialog and calling the channel login.
     */
    private int loginDelayMillis = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run before initListener, because the listener setup uses mBtnLogin;
        // initVariable only starts asynchronous channel init.
        ChannelInterface.onCreate(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        sActivity = this;
        initView();
        initVariable();
        initListener();
        LogUtil.d("DeviceUtil.getDevice(this) = " + DeviceUtil.getDevice(this));
    }

    private void adaptNotchScreen() {
        // Checks a vendor-specific system feature to detect a notched screen.
        boolean isNotch = getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        LogUtil.d("oppo刘海屏");
        if (isNotch) {
            // Pushes the root container 80 pixels down so that content clears the notch.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mRlRootView.getLayoutParams();
            layoutParams.setMargins(0, 80, 0, 0);
            mRlRootView.setLayoutParams(layoutParams);
        }
    }

    private void initView() {
        // Layout and views are looked up by name at runtime, so these exact resource names must
        // exist in the package; an unknown name yields id 0 and findViewById then returns null.
        setContentView(getResources().getIdentifier("mic_evdelix_activity_main", "layout", getPackageName()));
        mRlRootView = findViewById(getResources().getIdentifier("mir_rl_root_view", "id", getPackageName()));
        mImgBg = findViewById(getResources().getIdentifier("mir_img_bg", "id", getPackageName()));
        mBtnLogin = findViewById(getResources().getIdentifier("iv_login", "id", getPackageName()));
        // try-with-resources closes the asset stream; if the splash cannot be read, the error is
        // only printed and the background stays empty.
        try (InputStream splash = this.getAssets().open("evdelix_chameleon/chameleon_splashscreen_0.png")) {
            Drawable drawable = Drawable.createFromStream(splash, null);
            mImgBg.setImageDrawable(drawable);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If the web core was ready before this activity started, the web view is built now;
        // otherwise initSuccess builds it later.
        if (MirApplication.x5Inited) {
            //已经初始化完毕，直接执行下步操作
            initWebView();
        }
        adaptNotchScreen();
    }

    private void preinitX5WebCore() {
        if (!QbSdk.isTbsCoreInited()) {
            QbSdk.preInit(getApplicationContext(), new QbSdk.PreInitCallback() {
                @Override
                public void onViewInitFinished(boolean isX5) {
                }

                @Override
                public void onCoreInitFinished() {
                }
            });
        }
    }


    /**
     * x5webview加载内核完成后，初始化
     */
    public void initWebView() {
        // Added without layout params here; realStartGameUrl gives it MATCH_PARENT when a game is
        // loaded.
        mH5GameWebview = new H5GameWebview(this);
        mRlRootView.addView(mH5GameWebview);
        mH5GameWebview.setWebOutInterface(new IWebOutInterface() {
            @Override
            public void innerlogout() {
                //游戏内部登出, H5处登出，客户端需要重新登录一次
                reLogin();
            }
        });
        mH5GameWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
                LogUtil.d("game url load progress " + newProgress);
            }
        });
        // When a page finishes, the splash and progress dialog are hidden through hideProgress.
        mH5GameWebview.setWebViewClient(new H5WebViewClient(this) {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                LogUtil.d("game url load progress onPageFinished");
                hideProgress();
            }
        });
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
    }

    private void hideProgress() {
        // Only hides the splash while the web view is visible, so the about:blank load from
        // reLogin, with the web view GONE, leaves the splash showing.
        if (mH5GameWebview.getVisibility() == View.VISIBLE) {
            mImgBg.setVisibility(View.GONE);
        }
        UiUtils.hideProgressDialog();
    }

    private void reLogin() {
        // Posted to the main thread because callers are page-interface and channel callbacks,
        // which may run on other threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.d("H5GameActivity reLogin");
                if (mH5GameWebview != null) {
                    // Loading about:blank unloads the running game before the view is hidden and
                    // login starts again.
                    mH5GameWebview.loadUrl("about:blank");
                    mH5GameWebview.setVisibility(View.GONE);
                }
                mImgBg.setVisibility(View.VISIBLE);
                mBtnLogin.setVisibility(View.VISIBLE);
                H5GameActivity.this.login();
            }
        });
    }

    private void initVariable() {
        ChannelInterface.init(this, true, new IDispatcherCb() {
            @Override
            public void onFinished(int retCode, JSONObject data) {
                LogUtil.d("init, " + retCode);
                // A retCode of 0 means success; any other code goes to the failure dialog.
                if (retCode == 0) {

                    // On this path the core is marked ready and the web view is built immediately
                    // through initSuccess.
                    if(MirApplication.isMir){
                        MirApplication.x5Inited = true;
                        initSuccess();
                    }

                    /**
                     * 初始化成功后，开始换取 game_url
                     */
                    requestGameUrl();
                    LogUtil.d("初始化成功");
                } else {
                    /**
                     * 初始化失败
                     */
                    handlerGameUrlFail("");
                    LogUtil.d("初始化失败");
                }
            }
        });
    }

    private void login() {
        // 4秒内重复调用登录时直接忽略
        if (!ButtonUtils.isFastLogin(4000)) {
            // The dialog appears at once, while the channel call runs loginDelayMillis (1000 ms)
            // later on mHandler, which was created on the activity's main thread.
            UiUtils.showProgressDialog(this);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d("H5GameActivity login");
                    ChannelInterface.login(H5GameActivity.this, new IDispatcherCb() {
                        @Override
                        public void onFinished(int retCode, JSONObject data) {
                            if (retCode == 0) {
                                UiUtils.hideProgressDialog();
                                LogUtil.d("登录返回 login");
                                LogUtil.d("登录成功");
                                // On success, the progress dialog is closed, the credentials are
                                // stored, and the UI work is posted to the main thread.
                                session_id = data.optString("session_id");
                                uid = data.optString("uid");
                                H5GameActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBtnLogin.setVisibility(View.GONE);
                                        startGameUrl(session_id, uid);
                                    }
                                });
                            } else {
                                UiUtils.hideProgressDialog();
                                LogUtil.d("登录失败");
                                mBtnLogin.setVisibility(View.VISIBLE);
                            }
                        }
                    }, new ActionListenerAdapter() {
                        // A channel logout resets both the page and the app to the login state.
                        @Override
                        public void onAccountLogout() {
                            //添加渠道退出监听, 渠道退出后，H5和APP都回到登录状态
                            H5GameActivity.this.reLogin();
                        }
                    });

                }
            }, loginDelayMillis);
        }
    }

    private void requestGameUrl() {
        // Sends the same three ids that transferGameUrl later appends to the game URL.
        Map<String, Object> params = new HashMap<>();
        params.put("game_id", ChannelInterface.getGameId());
        params.put("channel_id", ChannelInterface.getChannelID());
        params.put("game_channel_id", ChannelInterface.getGameChannelId());
        UiUtils.showProgressDialog(H5GameActivity.this);
        RequestManager.requestNormal("https://gameapi.example/v1/getGameUrl", params, new HttpCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                UiUtils.hideProgressDialog();
                if (result != null) {
                    int ret = result.optInt("ret");
                    String msg = result.optString("msg");
                    // Only ret == 1 counts as success. For example,
                    // {"ret":1,"content":{"game_url":"u"}} stores "u" and starts login, while
                    // {"ret":0,"msg":"m"} calls handlerGameUrlFail("m").
                    if (ret == 1) {
                        JSONObject jsonObject = result.optJSONObject("content");
                        if (jsonObject != null) {
                            mGameUrl = jsonObject.optString("game_url");
                            // Login starts as soon as the URL is known; the button is shown so the
                            // user can retry, and a successful login hides it again.
                            login();
                            H5GameActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mBtnLogin.setVisibility(View.VISIBLE);
                                }
                            });
                        } else {
                            handlerGameUrlFail("数据异常");
                        }
                    } else {
                        handlerGameUrlFail(msg);
                    }
                } else {
                    handlerGameUrlFail("数据异常");
                }
            }

            @Override
            public void onFail(int errCode, String msg) {
                UiUtils.hideProgressDialog();
                handlerGameUrlFail(msg);
            }
        });
    }


    /**
     * Every caller in this class goes through the one-argument form, so only the log line and the
     * dialog appear.
     */
    private void handlerGameUrlFail(String msg, boolean allowToast) {
        LogUtil.e("msg = " + msg);
        if (allowToast) {
            Toast.makeText(this, "获取游戏地址失败 " + msg, Toast.LENGTH_SHORT).show();
        }
        // Clearing the URL means a later load would start from an empty base.
        mGameUrl = "";
        errorDialog();
    }

    private void handlerGameUrlFail(String msg) {
        handlerGameUrlFail(msg, false);
    }

    private void errorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(H5GameActivity.this);
        builder.setTitle("提示");
        builder.setMessage("初始化失败");
        // Not cancelable, so the only way out is the exit button.
        builder.setCancelable(false);
        builder.setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                exitApp();
            }
        }).create().show();
    }

    /**
     * Three cases: a web view exists, so load now; none exists and this is not the first launch,
     * so build it and load; first launch without a web view, so defer to initSuccess through
     * mAutoLoad.
     */
    private void startGameUrl(String session_id, String uid) {
        if (mH5GameWebview != null) {
            realStartGameUrl(session_id, uid);
        } else {
            // An absent preference reads as true, so a fresh install takes the deferred path.
            boolean isFirstIn = PreferenceUtil.getBoolean(this, FIRST_IN, true);
            if (!isFirstIn) {
                initWebView();
                realStartGameUrl(session_id, uid);
            } else {
                mAutoLoad = true;
            }
        }
    }

    private void realStartGameUrl(String session_id, String uid) {
        // Recorded before loading, so later launches build the web view without waiting for the
        // core callback.
        PreferenceUtil.putBoolean(this, FIRST_IN, false);
        mH5GameWebview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        UiUtils.showProgressDialog(this);
        mH5GameWebview.setVisibility(View.VISIBLE);
        mH5GameWebview.loadUrl(transferGameUrl(mGameUrl, session_id, uid));
        mAutoLoad = false;
    }

    /**
     * Uses "?" when the URL has no query and "&" otherwise. For example, "play" becomes
     * "play?game_id=..." and "play?a=1" becomes "play?a=1&game_id=...". Only the name, version and
     * credentials are Uri-encoded; the ids are appended as they are.
     */
    private String transferGameUrl(String url, String session_id, String uid) {
        String separator = "&";
        if (!url.contains("?")) {
            separator = "?";
        }
        url += separator + "game_id=" + ChannelInterface.getGameId() +
                "&channel_id=" + ChannelInterface.getChannelID() +
                "&game_name=" + Uri.encode(ChannelInterface.getGameName()) +
                "&game_ver=" + Uri.encode(ChannelInterface.getGameVersion()) +
                "&game_channel_id=" + ChannelInterface.getGameChannelId();
        LogUtil.d("game_url:" + url);
        // 登录凭证不写入日志
        url += "&session_id=" + Uri.encode(session_id) +
                "&uid=" + Uri.encode(uid);
        return url;
    }

    /**
     * Registered in initListener and unregistered in onDestroy; only screen off has an effect.
     */
    private class ScreenBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                screenOn();
                // 开屏
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                screenOff();
                // 锁屏
            }
        }
    }

    private void initListener() {
        mScreenReceiver = new ScreenBroadcastReceiver();
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        mIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //防止按钮快速点击
                if (!ButtonUtils.isFastDoubleClick(mBtnLogin.getId())) {
                    login();
                }
            }
        });
        // Screen on/off broadcasts reach only receivers registered at runtime, which is why this
        // is not declared statically.
        registerReceiver(mScreenReceiver, mIntentFilter);
    }

    private void unRegisterListener() {
        unregisterReceiver(mScreenReceiver);
    }

    @Override
    protected void onRestart() {
        LogUtil.d("onRestart");
        super.onRestart();
        ChannelInterface.onRestart(this);
    }

    @Override
    protected void onStart() {
        LogUtil.d("onStart");
        super.onStart();
        ChannelInterface.onStart(this);
    }


    @Override
    protected void onResume() {
        // Reapplied on every resume, because the system bars can reappear while the activity is in
        // the background.
        hideBottomUIMenu();
        LogUtil.d("onResume");
        super.onResume();
        ChannelInterface.onResume(this);
        // Resumes the web view only if screenOff paused it, and does so once per lock.
        if (mH5GameWebview != null && mLocked) {
            mLocked = false;
            mH5GameWebview.onResume();
        }
    }

    @Override
    protected void onPause() {
        LogUtil.d("onPause");
        super.onPause();
        ChannelInterface.onPause(this);
    }

    @Override
    protected void onStop() {
        LogUtil.d("onStop");
        super.onStop();
        ChannelInterface.onStop(this);
    }

    @Override
    protected void onDestroy() {
        LogUtil.d("onDestroy");
        // The web view is destroyed and the receiver unregistered before System.exit ends the
        // process, which also drops static state such as sActivity.
        super.onDestroy();
        sActivity = null;
        ChannelInterface.onDestroy(this);
        if (mH5GameWebview != null) {
            mH5GameWebview.destroy();
        }
        unRegisterListener();
        System.exit(0);
    }


    protected void hideBottomUIMenu() {

        // API 12–18 only hides the navigation bar; API 19 and above add fullscreen and sticky
        // immersive mode; API 11 and below get no change.
        if ((Build.VERSION.SDK_INT > 11) && (Build.VERSION.SDK_INT < 19)) {

            View v = this.getWindow().getDecorView();

            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        } else if (Build.VERSION.SDK_INT >= 19) {

            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            getWindow().getDecorView().setSystemUiVisibility(uiOptions);

        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogUtil.d("onNewIntent");
        super.onNewIntent(intent);
        ChannelInterface.onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d("onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        ChannelInterface.onActivityResult(this, requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {
        // Exit is delegated to the channel first; any return code other than 25 or 26 does
        // nothing.
        ChannelInterface.exit(this, new IDispatcherCb() {
            @Override
            public void onFinished(int retCode, JSONObject data) {
                switch (retCode) {
                    case 25: {
                        LogUtil.d("channel has exit ui");
                        // When "content" is missing it reads as 33, and 33 means the channel's own
                        // exit UI handles the exit, so no extra dialog or exit follows here.
                        int result = data.optInt("content", 33);
                        //在渠道退出界面弹出后，就不要加上自己的退出游戏的对话框了
                        if (result != 33) {
                            exitApp();
                        }
                    }
                    break;
                    case 26: {
                        LogUtil.d("channel has not exit ui");
                        // With no channel exit UI, this activity's own confirm dialog is shown
                        // instead.
                        showExitDialog();
                    }
                    break;
                }
            }
        });
    }

    private void exitApp() {
        // finish is followed by System.exit, so the process ends rather than staying cached.
        finish();
        System.exit(0);
    }

    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("继续游戏", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setNegativeButton("退出游戏", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                exitApp();
            }
        }).setMessage("确定要退出游戏吗?").create().show();
    }


    @Override
    public void initSuccess() {
        LogUtil.d("x5初始化完成");
        if (mH5GameWebview == null) {//首页已经加载过webview就不要走自动加载了
            initWebView();
            // A non-null extension shows that the X5 core, rather than the system web view, backs
            // the view.
            IX5WebViewExtension x5WebViewExtension = mH5GameWebview.getX5WebViewExtension();
            LogUtil.e("x5初始化 x5WebViewExtension 是否x5内核" + (x5WebViewExtension != null));
            // Replays a login that finished before the web view existed, using the stored
            // session_id and uid.
            if (mAutoLoad) {
                startGameUrl(session_id, uid);
            }
        }
    }

    private void screenOn() {
        LogUtil.d("screenOn");
    }

    private void screenOff() {
        LogUtil.d("screenOff");
        // Pauses the web view while the screen is off; onResume undoes this because of mLocked.
        mLocked = true;
        if (mH5GameWebview != null) {
            mH5GameWebview.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are forwarded so that the channel SDK can finish its own requests.
        ChannelInterface.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
