/*
 * Adds the promotion fields to the common event fields. It has only setters, so the values leave
 * the object only when the bean is serialized.
 */
package com.fenvabex.statistics.bean;

/** A promotion event (outer ads and inner promotion), posted to /promo. */
public class AdTrackReqBean extends BaseTrackReqBean {

    private String adSource;
    private String adShowType;
    private String adLocation;
    private String promotedAppId;
    private String pictureId;
    private String videoId;

    public void setAdSource(String adSource) {
        this.adSource = adSource;
    }

    public void setAdShowType(String adShowType) {
        this.adShowType = adShowType;
    }

    public void setAdLocation(String adLocation) {
        this.adLocation = adLocation;
    }

    public void setPromotedAppId(String promotedAppId) {
        this.promotedAppId = promotedAppId;
    }

    public void setPictureId(String pictureId) {
        this.pictureId = pictureId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }
}
