// Stand-in for Baidu's navigation SDK (not served): the route planner, whose observer the host
// clears on leaving.
package com.baidu.navisdk.comapi.routeplan;

public class BNRoutePlaner {
    private static BNRoutePlaner instance;
    private Object observer;

    public static synchronized BNRoutePlaner getInstance() {
        if (instance == null) {
            instance = new BNRoutePlaner();
        }
        return instance;
    }

    public void setObserver(Object observer) {
        this.observer = observer;
    }
}
