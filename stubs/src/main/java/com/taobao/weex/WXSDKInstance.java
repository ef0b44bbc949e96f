/*
 * Stand-in for the uni-app / Weex host's WXSDKInstance (no Weex SDK is served by the registries):
 * the page instance that a module belongs to, holding the Android context it runs in.
 */
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
