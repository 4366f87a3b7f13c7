/*
 * This is a plain mutable holder with no checks, so any field may be null.
 * PromoteTrackerCreator.send fills all ten fields from the shared tracker and the event, then
 * hands the bean to PromoteTracker.request.
 */
package com.fenvabex.libpromo.tracker;

/**
 * One promote tracking event as posted to the tracker (JSON through its getters).
 */
public class TrackerRequestBean {

    private String appId;
    private String channel;
    private String deviceType;
    private String version;
    private String udid;
    /**
     * The entry code of the subclass that sent the event: "1" interstitial, "2" more-games list,
     * "3" more-games button, "4" video attach.
     */
    private String currentEntry;
    /**
     * Taken from tracker.getLocalTime() when the event is built.
     */
    private String localTime;
    private String timeZone;
    /**
     * The event kind; PromoteTrackerCreator sets only "show" or "click".
     */
    private String actionType;
    /**
     * The id of the app being promoted, as passed to trackShow or trackClick.
     */
    private String promotedAppId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public String getCurrentEntry() {
        return currentEntry;
    }

    public void setCurrentEntry(String currentEntry) {
        this.currentEntry = currentEntry;
    }

    public String getLocalTime() {
        return localTime;
    }

    public void setLocalTime(String localTime) {
        this.localTime = localTime;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getPromotedAppId() {
        return promotedAppId;
    }

    public void setPromotedAppId(String promotedAppId) {
        this.promotedAppId = promotedAppId;
    }
}
