// Stand-in for Baidu's navigation SDK (not served; no navigation renderer here): the navigator
// shows the route of its Bundle as plain text, and takes the host's lifecycle calls.
package com.baidu.navisdk.ui.routeguide;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public class BNavigator {
    public static final String START_LATITUDE = "start_latitude";
    public static final String START_LONGITUDE = "start_longitude";
    public static final String START_NAME = "start_name";
    public static final String END_LATITUDE = "end_latitude";
    public static final String END_LONGITUDE = "end_longitude";
    public static final String END_NAME = "end_name";

    private static BNavigator instance;

    public static synchronized BNavigator getInstance() {
        if (instance == null) {
            instance = new BNavigator();
        }
        return instance;
    }

    public static synchronized void destory() {
        instance = null;
    }

    public View init(Activity activity, Bundle params) {
        TextView routeView = new TextView(activity);
        routeView.setText(String.format(Locale.US, "%s (%.6f, %.6f) → %s (%.6f, %.6f)",
                params.getString(START_NAME), params.getDouble(START_LATITUDE), params.getDouble(START_LONGITUDE),
                params.getString(END_NAME), params.getDouble(END_LATITUDE), params.getDouble(END_LONGITUDE)));
        return routeView;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void onConfigurationChanged(Configuration configuration) {
    }

    public void onBackPressed() {
    }
}
