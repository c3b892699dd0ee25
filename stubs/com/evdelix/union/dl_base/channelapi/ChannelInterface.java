// Stand-in for the channel's sign-in SDK (the real SDK is not served, and sign-in services are not rebuilt).
// init reads the game's channel settings from the app's assets (evdelix_channel.properties); login answers a new
// session_id and the uid kept for this install. Every callback reaches the main thread.
package com.evdelix.union.dl_base.channelapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.evdelix.union.dl_base.adapter.ActionListenerAdapter;
import com.evdelix.union.dl_base.interfaces.IDispatcherCb;
import com.evdelix.union.dl_common.utils.LogUtil;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class ChannelInterface {
    private static final String[] KEYS = {"game_id", "channel_id", "game_channel_id", "game_name", "game_ver"};
    private static final Properties settings = new Properties();
    private static boolean inited;
    private static boolean failNextLogin;
    private static ActionListenerAdapter listener;

    public static void init(Activity activity, boolean isLandscape, IDispatcherCb callback) {
        List<String> missing = new ArrayList<>();
        settings.clear();
        try (InputStream in = activity.getAssets().open("evdelix_channel.properties")) {
            settings.load(in);
        } catch (IOException e) {
            missing.add("evdelix_channel.properties");
        }
        for (String key : KEYS) {
            if (settings.getProperty(key, "").isEmpty()) {
                missing.add(key);
            }
        }
        inited = missing.isEmpty();
        answer(callback, inited ? 0 : 1, Map.of("msg", inited ? "ok" : "missing " + missing));
    }

    public static String getGameId() {
        return settings.getProperty("game_id");
    }

    public static String getChannelID() {
        return settings.getProperty("channel_id");
    }

    public static String getGameChannelId() {
        return settings.getProperty("game_channel_id");
    }

    public static String getGameName() {
        return settings.getProperty("game_name");
    }

    public static String getGameVersion() {
        return settings.getProperty("game_ver");
    }

    /** For a test's own call only: the next login answers a failure, as when the player cancels it. */
    public static void failNextLogin() {
        failNextLogin = true;
    }

    public static void login(Activity activity, IDispatcherCb callback, ActionListenerAdapter actionListener) {
        if (!inited || failNextLogin) {
            failNextLogin = false;
            answer(callback, 1, Map.of("msg", inited ? "login cancelled" : "not initialised"));
            return;
        }
        listener = actionListener;
        SharedPreferences preferences = activity.getSharedPreferences("evdelix_channel", Activity.MODE_PRIVATE);
        String uid = preferences.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            preferences.edit().putString("uid", uid).apply();
        }
        answer(callback, 0, Map.of("session_id", UUID.randomUUID().toString(), "uid", uid));
    }

    /** The channel's own account menu: the player logs out. */
    public static void logout(Activity activity) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onAccountLogout);
        }
    }

    /** This channel has no exit screen of its own. */
    public static void exit(Activity activity, IDispatcherCb callback) {
        answer(callback, 26, Map.of("msg", "no exit ui"));
    }

    private static void answer(IDispatcherCb callback, int retCode, Map<String, String> data) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onFinished(retCode, new JSONObject(data)));
    }

    public static void onCreate(Activity activity) {
        LogUtil.d("channel onCreate");
    }

    public static void onStart(Activity activity) {
        LogUtil.d("channel onStart");
    }

    public static void onRestart(Activity activity) {
        LogUtil.d("channel onRestart");
    }

    public static void onResume(Activity activity) {
        LogUtil.d("channel onResume");
    }

    public static void onPause(Activity activity) {
        LogUtil.d("channel onPause");
    }

    public static void onStop(Activity activity) {
        LogUtil.d("channel onStop");
    }

    public static void onDestroy(Activity activity) {
        LogUtil.d("channel onDestroy");
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        LogUtil.d("channel onNewIntent");
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        LogUtil.d("channel onActivityResult " + requestCode + " " + resultCode);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        LogUtil.d("channel onRequestPermissionsResult " + requestCode);
    }
}
