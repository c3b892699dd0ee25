/*
 * Joins the build's manufacturer, model and Android release into one label of the form "maker
 * model, Android release".
 */
package com.evdelix.h5microdalanshell.utils;

import android.content.Context;
import android.os.Build;

/**
 * 设备信息
 */
public class DeviceUtil {
    public static String getDevice(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
    }
}
