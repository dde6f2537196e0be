// Stand-in for Baidu's navigation SDK (not served; no map renderer here): the map view's
// controller, which takes the host's pause and resume.
package com.baidu.navisdk.comapi.mapcontrol;

public class BNMapController {
    private static BNMapController instance;

    public static synchronized BNMapController getInstance() {
        if (instance == null) {
            instance = new BNMapController();
        }
        return instance;
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
