/*
 * Page client for the game's X5 web view, inheriting all handling from WebViewClient.
 */
package com.evdelix.h5microdalanshell.webview;

import android.content.Context;

import com.tencent.smtt.sdk.WebViewClient;

/**
 * 游戏页的WebViewClient
 */
public class H5WebViewClient extends WebViewClient {
    public H5WebViewClient(Context context) {
    }
}
