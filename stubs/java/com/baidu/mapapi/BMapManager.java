// Stand-in for Baidu's map SDK manager (no map engine here): created by the application and
// destroyed with the main screen.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
    private Context context;

    public BMapManager(Context context) {
        this.context = context;
    }

    public void destroy() {
        context = null;
    }
}
