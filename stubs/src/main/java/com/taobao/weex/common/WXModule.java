/*
 * Stand-in for the uni-app / Weex host's WXModule: the base of a native module. The host sets
 * mWXSDKInstance and passes on the activity's stop and destroy.
 */
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;

    public void onActivityStop() {
    }

    public void onActivityDestroy() {
    }
}
