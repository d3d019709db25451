package com.seldatia.dlna;

import android.app.Application;

import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.common.WXException;

import io.dcloud.weex.AppHookProxy;

/**
 * Registers the JS module at application start, so uni-app pages can load it under the name
 * "seldatia-DLNA".
 */
public class SeldatiaDLNAAppProxy implements AppHookProxy {

    public void onCreate(Application application) {
        try {
            // A registration failure is only logged; the app still starts, and the module is then
            // not available to scripts.
            WXSDKEngine.registerModule("seldatia-DLNA", SeldatiaDLNAWXModule.class);
        } catch (WXException e) {
            e.printStackTrace();
        }
    }

}
