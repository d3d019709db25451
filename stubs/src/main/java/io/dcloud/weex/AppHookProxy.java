// Stand-in for the uni-app runtime: what it calls at application start.
package io.dcloud.weex;

import android.app.Application;

public interface AppHookProxy {

    void onCreate(Application application);
}
