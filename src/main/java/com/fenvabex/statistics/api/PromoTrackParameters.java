package com.fenvabex.statistics.api;

import java.util.HashMap;
import java.util.Map;

/**
 * One inner-promotion event for TrackingService.trackInnerPromo: the promoted app, the promotion
 * type, the action, and extra data by key (position, picture.ids, location, video.ids).
 */
public class PromoTrackParameters {

    private final String adAppId;
    private final String promoType;
    private final String action;
    private final Map<String, String> extData;

    public PromoTrackParameters(String adAppId, String promoType, String action, Map<String, String> extData) {
        this.adAppId = adAppId;
        this.promoType = promoType;
        this.action = action;
        // A null map becomes an empty one, so getExtData never meets a null map. A given map is
        // kept, not copied, so later changes to it show through.
        this.extData = extData == null ? new HashMap<>() : extData;
    }

    public String getAdAppId() {
        return adAppId;
    }

    public String getPromoType() {
        return promoType;
    }

    public String getAction() {
        return action;
    }

    /** Null when the key is absent. */
    public String getExtData(String key) {
        return extData.get(key);
    }
}
