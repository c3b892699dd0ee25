/*
 * X5 web view for the game page, with JavaScript and DOM storage turned on. setWebOutInterface
 * exposes to the page's scripts an object named H5Shell whose innerlogout forwards to the handler
 * it is given.
 */
package com.evdelix.h5microdalanshell.webview;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.sdk.WebView;

/**
 * 承载H5游戏的X5 WebView
 */
public class H5GameWebview extends WebView {
    public static final String JS_BRIDGE_NAME = "H5Shell";//H5游戏调用客户端的对象名

    public H5GameWebview(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }

    public void setWebOutInterface(final IWebOutInterface webOutInterface) {
        // Only methods marked @JavascriptInterface are reachable from the page, so this wrapper
        // carries the mark and the page sees innerlogout whatever class implements the handler.
        addJavascriptInterface(new IWebOutInterface() {
            @JavascriptInterface
            @Override
            public void innerlogout() {
                webOutInterface.innerlogout();
            }
        }, JS_BRIDGE_NAME);
    }
}
