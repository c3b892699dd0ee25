/*
 * Two process-wide time guards on the since-boot clock: one drops a repeat click on the same view
 * within a second, the other drops a login that comes within a caller-given interval of the last
 * one let through.
 */
package com.evdelix.h5microdalanshell.utils;

import android.os.SystemClock;

/**
 * 防止快速重复点击/登录
 */
public class ButtonUtils {
    private static final long CLICK_INTERVAL = 1000;
    private static int lastClickViewId;
    private static long lastClickTime;
    private static long lastLoginTime;

    public static boolean isFastDoubleClick(int viewId) {
        long now = SystemClock.elapsedRealtime();
        // A blocked call does not move the stamp, so the window runs from the last accepted click:
        // accepted at 0, same id at 999 blocked, at 1000 passed. A stamp of 0 means none yet.
        if (lastClickTime != 0 && viewId == lastClickViewId && now - lastClickTime < CLICK_INTERVAL) {
            return true;
        }
        lastClickViewId = viewId;
        lastClickTime = now;
        return false;
    }

    public static boolean isFastLogin(long intervalMillis) {
        long now = SystemClock.elapsedRealtime();
        if (lastLoginTime != 0 && now - lastLoginTime < intervalMillis) {
            return true;
        }
        lastLoginTime = now;
        return false;
    }
}
