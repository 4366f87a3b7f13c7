/*
 * Posts signed JSON tracking events and turns a recent click into an install event. The creators
 * returned by the static factories all wrap one shared tracker instance, which supplies app,
 * channel, version and device fields. request() must run on the main thread, and it caches each
 * click by promoted app id, keeping only the latest. trackInstalledEvent takes that cached click
 * out of the cache. It resends the click as "install" only if the click happened within 30
 * minutes.
 */
package com.fenvabex.libpromo.tracker;

import android.os.Looper;
import android.util.Log;

import com.fenvabex.auid.AuidManager;
import com.fenvabex.libpromo.Constants;
import com.fenvabex.libpromo.PromoteSDK;
import com.fenvabex.libpromo.utils.PromoteUtils;
import com.fenvabex.network.callback.StringCallback;
import com.fenvabex.network.http.HttpRequest;
import com.fenvabex.network.http.HttpUtils;
import com.fenvabex.utils.AppInfoUtils;
import com.fenvabex.utils.JacksonUtils;
import com.fenvabex.utils.MetaDataUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class PromoteTracker {

    /**
     * Tracking responses and failures are discarded, so a failed event is neither retried nor
     * reported.
     */
    private static class DefaultCallback extends StringCallback {

        @Override
        public void onSuccess(String data) {
        }

        @Override
        public void onFailure(Throwable t) {
        }
    }

    String appId;
    String channel;
    String deviceType = "Android";
    String version;

    /**
     * Stays null until AuidManager has an id; getDeviceId may fill it in later through a callback.
     */
    String udid; // Auid
    String currentEntry; // 用于标识广告来自哪个入口，其取值为相应的代码
    String timeZone;
    /**
     * Set to the package name and appended to the body before signing.
     */
    private String appKey;
    /**
     * The same formatter writes event times and parses them back in requestInstalled, so both use
     * the device's default zone and precision to the second.
     */
    private DateFormat mTimeFormat;
    private List<TrackerRequestBean> caches;

    /**
     * Created eagerly when the class initializes, so PromoteSDK.getContext() must already return a
     * context by then.
     */
    private static final PromoteTracker TRACKER = new PromoteTracker();

    /**
     * Each call returns a new creator, but every creator points at the same TRACKER and so shares
     * its click cache.
     */
    public static synchronized PromoteInterTrackerCreator trackInter() {
        return new PromoteInterTrackerCreator(TRACKER);
    }

    public static synchronized PromoteMoreGameTrackerCreator trackMoreGame() {
        return new PromoteMoreGameTrackerCreator(TRACKER);
    }

    public static synchronized PromoteMoreGameEntryTrackerCreator trackMoreGameEntry() {
        return new PromoteMoreGameEntryTrackerCreator(TRACKER);
    }

    public static synchronized PromoteVideoAttachTrackerCreator trackVideoAttachEntry() {
        return new PromoteVideoAttachTrackerCreator(TRACKER);
    }

    public static synchronized void trackInstalledEvent(String promotedAppId) {
        TRACKER.requestInstalled(promotedAppId);
    }

    private PromoteTracker() {
        caches = new ArrayList<>();
        appId = PromoteSDK.getContext().getPackageName();
        channel = MetaDataUtils.getStringValue("FENVABEX_CHANNEL");
        version = AppInfoUtils.getVersionName();
        // This is the short name of the zone's standard time, with daylight saving ignored.
        timeZone = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
        mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        getDeviceId();
        appKey = appId;
    }

    /**
     * 获取本地时间 yyyy-MM-dd HH:mm:ss
     */
    String getLocalTime() {
        return mTimeFormat.format(new Date());
    }

    /**
     * Throws rather than logging, so caches, which is an unsynchronized ArrayList, is only touched
     * on the main thread.
     */
    private void uiThreadCheck() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new RuntimeException("Track execute is not main thread.");
        }
    }

    /**
     * 获取cache的click事件，在30分钟内的点击事件上报为安装事件
     *
     * @param promotedAppId 被推广应用id
     */
    private void requestInstalled(String promotedAppId) {
        if (caches.isEmpty()) {
            Log.w("PromoteAd", "Tracker installed click cached event is null.");
            return;
        }

        // The lookup also removes the entry, so a click that fails the checks below cannot be
        // reused by a later install call.
        TrackerRequestBean clickEvent = getClickEventCache(promotedAppId);
        if (clickEvent != null) {
            try {
                Date date = mTimeFormat.parse(clickEvent.getLocalTime());
                // Times of 1000 ms after the epoch or earlier are rejected as unset.
                if (date == null || date.getTime() <= 1000) {
                    Log.w("PromoteAd", "Track install failed. This package's event time is invalid(" + date + ").");
                    return;
                }

                long now = System.currentTimeMillis();
                // 1800000 ms is 30 minutes. For example, a click at 10:00:00 reported at 10:31:00
                // is 1860000 ms old and is dropped.
                if (now - date.getTime() > 1800000) {
                    Log.w("PromoteAd", "Track install failed. This package's event is time out.");
                    return;
                }

                // Once the type changes from "click", request() sends the event without caching it
                // again.
                clickEvent.setActionType("install");
                request(clickEvent);
            } catch (ParseException e) {
                Log.w("PromoteAd", "Track install failed. Get click event cache time failed.", e);
            }
        } else {
            Log.w("PromoteAd", "Tracker installed click cached event is null.");
        }
    }

    void request(TrackerRequestBean bean) {
        uiThreadCheck();

        // Clicks are cached before sending, so an install can be matched even if this post fails.
        if (bean.getActionType().equals("click")) {
            cacheClickEvent(bean);
        }

        String params = JacksonUtils.beanAsString(bean);
        // The server receives a signature over exactly the serialized body plus appKey in the
        // "sign" header, so the body must not be reformatted after this point.
        String sign = PromoteUtils.getSign(params + appKey);

        if (PromoteSDK.isDebug()) {
            Log.d("PromoteAd", "Track request params: \n" + params);
        }

        HttpRequest request = new HttpRequest.ClientBuilder()
                .addHeaderParams("sign", sign)
                .addBodyParams(params)
                .build();
        HttpUtils.getInstance().post("PromoteAd", Constants.TRACKER_URL, request, new DefaultCallback());
    }

    /**
     * Replaces at most one earlier entry with the same promoted app id and then appends, so each
     * id keeps only its latest click. Beans with a null id are never cached.
     */
    private void cacheClickEvent(TrackerRequestBean bean) {
        if (bean == null || bean.getPromotedAppId() == null) {
            return;
        }

        Iterator<TrackerRequestBean> iterator = caches.iterator();
        while (iterator.hasNext()) {
            String promotedAppId = iterator.next().getPromotedAppId();
            if (promotedAppId != null && promotedAppId.equals(bean.getPromotedAppId())) {
                iterator.remove();
                break;
            }
        }

        caches.add(bean);
    }

    private TrackerRequestBean getClickEventCache(String promotedAppId) {
        Iterator<TrackerRequestBean> iterator = caches.iterator();
        while (iterator.hasNext()) {
            TrackerRequestBean bean = iterator.next();
            // No null check is needed here, because cacheClickEvent never stores a bean whose
            // promotedAppId is null.
            if (bean.getPromotedAppId().equals(promotedAppId)) {
                iterator.remove();
                return bean;
            }
        }

        return null;
    }

    private void getDeviceId() {
        if (AuidManager.INSTANCE.isUniqueIdInitialized()) {
            udid = AuidManager.INSTANCE.getUniqueIdInfo().getId();
        } else {
            // If the id is not ready yet, udid is filled in later when initialization finishes.
            // Events sent before then carry a null udid.
            AuidManager.INSTANCE.addIdInitFinishCallback((uniqueIdInfo) -> {
                udid = AuidManager.INSTANCE.getUniqueIdInfo().getId();
            });
        }
    }
}
