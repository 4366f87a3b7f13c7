package com.fenvabex.libpromo.tracker;

/**
 * Reports events of one promote entry: each event carries the shared tracker's device fields and
 * the entry's code, and goes out through PromoteTracker.request (a click is kept there for a later
 * install). Call on the main thread.
 */
public abstract class PromoteTrackerCreator {

    private final PromoteTracker tracker;
    private final String entryCode;

    /**
     * The entry code goes into every event as currentEntry.
     */
    PromoteTrackerCreator(PromoteTracker tracker, String entryCode) {
        this.tracker = tracker;
        this.entryCode = entryCode;
    }

    /**
     * The promoted app was shown to the user.
     */
    public void trackShow(String promotedAppId) {
        send("show", promotedAppId);
    }

    /**
     * The user clicked the promoted app; an install reported within 30 minutes is attributed to it.
     */
    public void trackClick(String promotedAppId) {
        send("click", promotedAppId);
    }

    /**
     * A new bean per event. The tracker's fields are read at send time, so later changes to them
     * show in later events.
     */
    private void send(String actionType, String promotedAppId) {
        TrackerRequestBean bean = new TrackerRequestBean();
        bean.setAppId(tracker.appId);
        bean.setChannel(tracker.channel);
        bean.setDeviceType(tracker.deviceType);
        bean.setVersion(tracker.version);
        bean.setUdid(tracker.udid);
        bean.setCurrentEntry(entryCode);
        // Taken when this event is sent, not when the creator was made.
        bean.setLocalTime(tracker.getLocalTime());
        bean.setTimeZone(tracker.timeZone);
        bean.setActionType(actionType);
        bean.setPromotedAppId(promotedAppId);
        tracker.request(bean);
    }
}
