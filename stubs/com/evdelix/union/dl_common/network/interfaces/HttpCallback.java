// Stand-in for the channel SDK's request callback (the real SDK is not served).
package com.evdelix.union.dl_common.network.interfaces;

public interface HttpCallback<T> {
    void onSuccess(T result);

    void onFail(int errCode, String msg);
}
