/*
 * Starts the X5 web engine when the process starts and, once its view setup ends, sets the
 * process-wide x5Inited flag. It then tells the game activity through its static sActivity, if one
 * is set at that moment.
 */
package com.evdelix.h5microdalanshell;

import android.app.Application;

import com.evdelix.h5microdalanshell.service.X5InitCallback;
import com.evdelix.union.dl_common.utils.LogUtil;
import com.tencent.smtt.sdk.QbSdk;

/**
 * 应用入口, 初始化X5内核
 */
public class MirApplication extends Application {
    public static boolean x5Inited = false;//X5内核是否初始化完毕
    public static boolean isMir = true;//Mir版本: 渠道初始化成功即视为内核可用

    @Override
    public void onCreate() {
        super.onCreate();
        QbSdk.initX5Environment(getApplicationContext(), new QbSdk.PreInitCallback() {
            // Nothing waits on core setup; only the view callback below marks readiness.
            @Override
            public void onCoreInitFinished() {
            }

            @Override
            public void onViewInitFinished(boolean isX5) {
                LogUtil.d("x5 onViewInitFinished " + isX5);
                // Set whatever isX5 is, and before the null check, so the flag records that setup
                // ended even when no activity is there to be told.
                x5Inited = true;
                X5InitCallback callback = H5GameActivity.sActivity;
                if (callback != null) {
                    callback.initSuccess();
                }
            }
        });
    }
}
