/*
 * Drives the module from the text file named by the "calls" system property, one call per line.
 * "wait N" sleeps N milliseconds; any other line names a @UniJSMethod method and gives its plain
 * arguments as JSON values after a space. Each UniJSCallback parameter receives a callback that
 * prints the method name with the JSON it gets. The renderer serves 600 seconds of media for the
 * whole run.
 */
package com.seldatia.dlna;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.seldatia.dlna.standin.StandInRenderer;
import com.taobao.weex.WXSDKEngine;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start: plays the uni-app runtime, with the stand-in renderer on the network, as the calls file says
@RunWith(RobolectricTestRunner.class)
public class UniAppRuntimeExample {

    @Test
    public void run() throws Exception {
        StandInRenderer renderer = new StandInRenderer("Stand-in TV", "uuid:stand-in-tv-1", 600);
        renderer.start();
        new SeldatiaDLNAAppProxy().onCreate(RuntimeEnvironment.getApplication());
        SeldatiaDLNAWXModule module =
                (SeldatiaDLNAWXModule) WXSDKEngine.getModuleClass("seldatia-DLNA").newInstance();
        BufferedReader reader = new BufferedReader(new FileReader(System.getProperty("calls")));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            // The added space ensures two parts: "pauseVideo" gives ["pauseVideo", ""] and "seek
            // 30" gives ["seek", "30 "].
            String[] call = (line.trim() + " ").split(" ", 2);
            if ("wait".equals(call[0])) {
                Thread.sleep(Long.parseLong(call[1].trim()));
            }
            // The annotation check keeps a "wait" line from matching Object.wait; every annotated
            // method with the name is invoked.
            for (Method method : module.getClass().getMethods()) {
                if (method.getName().equals(call[0]) && method.isAnnotationPresent(UniJSMethod.class)) {
                    // Bracketing turns the comma-separated values, e.g. "{'udn':'x'}, 5", into one
                    // JSON array.
                    JSONArray values = JSON.parseArray("[" + call[1] + "]");
                    Class<?>[] types = method.getParameterTypes();
                    Object[] args = new Object[types.length];
                    // next counts JSON values apart from parameters, since callbacks take none:
                    // playVideo(JSONObject, UniJSCallback) gets values[0], then a printer.
                    for (int i = 0, next = 0; i < types.length; ++i) {
                        args[i] = types[i] == UniJSCallback.class ? print(call[0]) : values.getObject(next++, types[i]);
                    }
                    method.invoke(module, args);
                }
            }
        }
        reader.close();
        module.destroy();
        renderer.stop();
    }

    private static UniJSCallback print(final String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(name + " " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }
}
