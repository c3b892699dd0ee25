/*
 * Calls the game page can make into the app, here only the in-game logout.
 */
package com.evdelix.h5microdalanshell.webview;

/**
 * H5游戏调用客户端的接口
 */
public interface IWebOutInterface {
    void innerlogout();//游戏内登出
}
