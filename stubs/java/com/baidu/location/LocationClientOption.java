// Stand-in for Baidu Location SDK's com.baidu.location.LocationClientOption (the options MainActivity sets).
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode {
        Hight_Accuracy
    }

    private boolean isNeedAddress;

    public void setLocationMode(LocationMode locationMode) {
    }

    /**
     * Ignored here: the setting's coordinates come back as stored, whereas Baidu converts to this
     * type.
     */
    public void setCoorType(String coorType) {
    }

    public void setOpenGps(boolean openGps) {
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    public void setLocationNotify(boolean locationNotify) {
    }

    public void setIgnoreKillProcess(boolean ignoreKillProcess) {
    }

    public void SetIgnoreCacheException(boolean ignoreCacheException) {
    }

    public void setWifiCacheTimeOut(int wifiCacheTimeOut) {
    }

    public void setEnableSimulateGps(boolean enableSimulateGps) {
    }

    boolean isNeedAddress() {
        return isNeedAddress;
    }

}
