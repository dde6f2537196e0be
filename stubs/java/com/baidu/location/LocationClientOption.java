// Stand-in for Baidu's location SDK (not served): the options of a LocationClient. Only the scan
// span changes what the stand-in does; the rest are kept as given.
package com.baidu.location;

public class LocationClientOption {
    private boolean openGps;
    private String coorType;
    private String serviceName;
    private boolean cacheDisabled;
    private int scanSpan;
    private int poiNumber;
    private int priority;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void disableCache(boolean cacheDisabled) {
        this.cacheDisabled = cacheDisabled;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    int getScanSpan() {
        return scanSpan;
    }

    public void setPoiNumber(int poiNumber) {
        this.poiNumber = poiNumber;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
