// Stand-in for the uni-app runtime: keeps the modules registered by name.
package com.taobao.weex;

import com.taobao.weex.common.WXException;

import java.util.HashMap;
import java.util.Map;

public class WXSDKEngine {

    private static final Map<String, Class<?>> sModules = new HashMap<String, Class<?>>();

    public static void registerModule(String moduleName, Class<?> moduleClass) throws WXException {
        sModules.put(moduleName, moduleClass);
    }

    public static Class<?> getModuleClass(String moduleName) {
        return sModules.get(moduleName);
    }
}
