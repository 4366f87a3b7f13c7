/*
 * Adds the device, session, purchase and custom-event fields to the common event fields. Every
 * field is set through a setter, and none can be read back from this class.
 */
package com.fenvabex.statistics.bean;

/**
 * A user event (launch, install/active, sessions, purchases, custom events), posted to /event_pre or
 * /event_custom; v1 to v8 carry a custom event's values in order.
 */
public class UserTrackReqBean extends BaseTrackReqBean {

    /**
     * A primitive int is never null, so sessionFlag cannot be left out the way unset fields are.
     * It goes out as 0 unless it is set.
     */
    private int sessionFlag;
    private String deviceModel;
    private String osVersion;
    private String actionSource;
    private String customEvent;
    private String currency;
    /**
     * purchaseCost is boxed so that it stays null until setPurchaseCost is called, while the
     * setter takes a plain double.
     */
    private Double purchaseCost;
    private String purchaseItem;
    /**
     * Each of v1 to v8 stays null until it is set, so a custom event fills only as many as it has
     * values.
     */
    private String v1;
    private String v2;
    private String v3;
    private String v4;
    private String v5;
    private String v6;
    private String v7;
    private String v8;

    public void setSessionFlag(int sessionFlag) {
        this.sessionFlag = sessionFlag;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setActionSource(String actionSource) {
        this.actionSource = actionSource;
    }

    public void setCustomEvent(String customEvent) {
        this.customEvent = customEvent;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setPurchaseCost(double purchaseCost) {
        this.purchaseCost = purchaseCost;
    }

    public void setPurchaseItem(String purchaseItem) {
        this.purchaseItem = purchaseItem;
    }

    public void setV1(String v1) {
        this.v1 = v1;
    }

    public void setV2(String v2) {
        this.v2 = v2;
    }

    public void setV3(String v3) {
        this.v3 = v3;
    }

    public void setV4(String v4) {
        this.v4 = v4;
    }

    public void setV5(String v5) {
        this.v5 = v5;
    }

    public void setV6(String v6) {
        this.v6 = v6;
    }

    public void setV7(String v7) {
        this.v7 = v7;
    }

    public void setV8(String v8) {
        this.v8 = v8;
    }
}
