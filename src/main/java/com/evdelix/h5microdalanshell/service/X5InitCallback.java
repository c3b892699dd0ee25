/*
 * Lets the application tell the open game activity that X5 setup finished.
 */
package com.evdelix.h5microdalanshell.service;

/**
 * X5内核初始化完成回调
 */
public interface X5InitCallback {
    void initSuccess();
}
