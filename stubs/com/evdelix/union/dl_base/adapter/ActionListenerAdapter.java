// Stand-in for the channel SDK's account listener (the real SDK is not served).
package com.evdelix.union.dl_base.adapter;

public class ActionListenerAdapter {
    public void onAccountLogout() {
    }
}
