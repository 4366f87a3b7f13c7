/*
 * Holds the fields shared by all events. Getter detection is turned off, so the two getters here
 * add no JSON properties, and each field is written under its own name.
 */
package com.fenvabex.statistics.bean;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The fields every tracking event carries. The JSON body is made from the fields themselves;
 * unset ones (null) are left out, so a groupId is sent only once one is set.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BaseTrackReqBean {

    private String appId;
    private String channel;
    private String version;
    private String deviceType;
    private String localTime;
    private String localTimeZone;
    private String actionType;
    private String udid;
    /**
     * groupId is boxed so that it stays null, and is therefore left out, until setGroupId is
     * called. A primitive int would always be sent as 0.
     */
    private Integer groupId;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setLocalTime(String localTime) {
        this.localTime = localTime;
    }

    public void setLocalTimeZone(String localTimeZone) {
        this.localTimeZone = localTimeZone;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    /**
     * Takes an int and boxes it, so once it is set it cannot be unset back to null.
     */
    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }
}
