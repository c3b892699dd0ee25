// Stand-in for the channel SDK's request library (the real SDK is not served): a form-encoded HTTP POST
// off the main thread, answered on the main thread. The system property request.base (e.g.
// http://127.0.0.1:8080) takes the place of the URL's scheme and host.
package com.evdelix.union.dl_common.common;

import android.os.Handler;
import android.os.Looper;

import com.evdelix.union.dl_common.network.interfaces.HttpCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class RequestManager {
    public static void requestNormal(String url, Map<String, Object> params, HttpCallback<JSONObject> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                URL target = new URL(url);
                String base = System.getProperty("request.base");
                if (base != null) {
                    target = new URL(base + target.getFile());
                }
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                HttpURLConnection connection = (HttpURLConnection) target.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
                int status = connection.getResponseCode();
                if (status / 100 != 2) {
                    main.post(() -> callback.onFail(status, "HTTP " + status));
                    return;
                }
                JSONObject result = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                main.post(() -> callback.onSuccess(result));
            } catch (IOException | JSONException e) {
                main.post(() -> callback.onFail(-1, e.toString()));
            }
        }).start();
    }
}
