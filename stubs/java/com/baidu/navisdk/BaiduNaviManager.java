// Stand-in for Baidu's navigation SDK (not served; no navigation engine here). initEngine reports
// the start and success of the engine; the key check always fails, as no key server can be
// reached. launchNavigator, once the engine is up, hands the route it was given to the listener
// as the navigator's Bundle, which BNavigator shows.
package com.baidu.navisdk;

import android.app.Activity;
import android.os.Bundle;

import com.baidu.navisdk.ui.routeguide.BNavigator;
import com.baidu.navisdk.util.verify.BNKeyVerifyListener;

public class BaiduNaviManager {
    private static BaiduNaviManager instance;
    private boolean engineReady;

    public interface OnStartNavigationListener {
        void onJumpToNavigator(Bundle configParams);

        void onJumpToDownloader();
    }

    public static synchronized BaiduNaviManager getInstance() {
        if (instance == null) {
            instance = new BaiduNaviManager();
        }
        return instance;
    }

    public void initEngine(Activity activity, String sdcardDir, BNaviEngineManager.NaviEngineInitListener listener,
                           String key, BNKeyVerifyListener verifyListener) {
        listener.engineInitStart();
        engineReady = true;
        listener.engineInitSuccess();
        verifyListener.onVerifyFailed(-1, "no key server for " + key);
    }

    public void launchNavigator(Activity activity, double startLatitude, double startLongitude, String startName,
                                double endLatitude, double endLongitude, String endName,
                                int preference, boolean isGpsNavi, int strategy, OnStartNavigationListener listener) {
        if (!engineReady) {
            return;
        }
        Bundle params = new Bundle();
        params.putDouble(BNavigator.START_LATITUDE, startLatitude);
        params.putDouble(BNavigator.START_LONGITUDE, startLongitude);
        params.putString(BNavigator.START_NAME, startName);
        params.putDouble(BNavigator.END_LATITUDE, endLatitude);
        params.putDouble(BNavigator.END_LONGITUDE, endLongitude);
        params.putString(BNavigator.END_NAME, endName);
        listener.onJumpToNavigator(params);
    }
}
