/*
 * Collects app usage and promotion events and posts them as signed JSON to a tracking host.
 * Registered as lifecycle callbacks on the Application, it turns creation, resume and pause of the
 * activity class com.fenvabex.AppActivity into install/active and sessionIn/sessionOut events,
 * while public methods add purchase, custom and ad events. Each event bean gets app id, channel,
 * version and local time, then goes through checkAuidAndTrace, which waits for the AuidManager id
 * when needed, and doTrace, which adds the group id, signs the JSON and posts it. Session numbers
 * and the first-launch flag persist in the "track" SharedPreferences.
 */
package com.fenvabex.statistics.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.fenvabex.auid.AuidManager;
import com.fenvabex.auid.bean.AuidInfo;
import com.fenvabex.network.callback.StringCallback;
import com.fenvabex.network.http.HttpRequest;
import com.fenvabex.network.http.HttpUtils;
import com.fenvabex.statistics.bean.AdTrackReqBean;
import com.fenvabex.statistics.bean.BaseTrackReqBean;
import com.fenvabex.statistics.bean.UserTrackReqBean;
import com.fenvabex.statistics.exception.FenvabexTrackException;
import com.fenvabex.utils.JacksonUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.HttpException;

public class TrackingService implements Application.ActivityLifecycleCallbacks {
    private static final String TAG                  = "fenvabex-statistics";
    private static final String KEY_SIGN             = "sign";
    private static final String KEY_SESSION_FLAG     = "sessionId";
    private static final String KEY_FIRST_PLAY       = "first_play";
    private static final String DATE_FORMAT          = "yyyy-MM-dd HH:mm:ss";
    private static final String CHANNEL_KEY = "FENVABEX_CHANNEL";
    private static final String CHANNEL_GOOGLE_PLAY = "GOOGLE_PLAY";
    //用户日志连接
    private static final String JOIN_PRE = "/event_pre";
    private static final String JOIN_CUSTOM     = "/event_custom";
    //推广日志连接,包括内推和外推
    private static final String JOIN_PROMO      = "/promo";

    private String       mVersion;
    /**
     * Running session number; -1 means not yet read from preferences. Only sessionIn and
     * sessionOut events send it, and every other event sends -1.
     */
    private int          mSessionFlag           = -1;
    /**
     * A resume that comes more than this many milliseconds after the last pause starts a new
     * session number.
     */
    private long          mSessionContinueMillis = 60000;
    private String       mAppId;
    private String       mTimeZone;
    private String       mChannel;
    /**
     * Wall-clock time of the last pause of the tracked activity; it stays 0 until the first pause,
     * so the first resume always counts as a new session.
     */
    private long         mPauseTime;
    private String                  mHostUrl;
    private String                  mAppKey;
    private boolean                 mFirstPlay;
    /**
     * Built with no Looper argument, so it binds to the constructing thread's Looper; the
     * constructor must run on a thread that has one, normally the main thread.
     */
    private Handler                 trackHandler  = new Handler();
    /**
     * -1 means no group: doTrace then leaves the bean's group id unset, and with forceGroup
     * lifecycle events are held back for 4 s.
     */
    private int                     groupId;
    private boolean forceGroup;
    private Context                 mContext;
    private SharedPreferences       mSharedPreference;
    private SimpleDateFormat        mTimeFormat;

    public TrackingService(Context context, String appKey, int groupId, boolean forceGroup, boolean isTest, int adId) {
        // The test flag switches every endpoint to the test host (the system property
        // fenvabex.track.testUrl, by default the maker's one); each join path is appended to this base.
        mHostUrl = isTest ? System.getProperty("fenvabex.track.testUrl", "http://192.168.0.23:28080/log_entry") : "https://track.analytics.example/v2";
        mAppKey = appKey;
        this.groupId = groupId;
        this.forceGroup = forceGroup;
        // All state hangs off the application context. The cast to Application below relies on it,
        // and it keeps the service from holding an activity.
        mContext = context.getApplicationContext();
        mTimeFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        mSharedPreference = mContext.getSharedPreferences("track", Context.MODE_PRIVATE);
        // Defaults to true, so the very first activity creation after install reports "install"
        // instead of "active".
        mFirstPlay = mSharedPreference.getBoolean(KEY_FIRST_PLAY, true);
        getTimezone();
        // Throws FenvabexTrackException on an empty key before app parameters are read and before
        // the callbacks are registered, so an invalid service never receives lifecycle events.
        checkAppKey();
        getAppParam();
        // Loads the stored session number (0 if none); the first resume then raises it by one,
        // because mPauseTime is still 0.
        getSessionFlag();
        ((Application) mContext).registerActivityLifecycleCallbacks(this);
    }

    private void getTimezone() {
        try {
            TimeZone timeZone = TimeZone.getDefault();
            // The short zone name, such as a daylight or standard abbreviation, is chosen by
            // whether daylight time is in effect now. If lookup throws, mTimeZone stays null and
            // events carry no zone.
            mTimeZone = timeZone.getDisplayName(timeZone.inDaylightTime(new Date()), TimeZone.SHORT);
        } catch (AssertionError ignored) {

        } catch (Exception ignored) {

        }
    }

    public void setSessionContinueMillis(long millis) {
        mSessionContinueMillis = millis;
    }

    public void trackPurchase(String currency, double cost, String item) {
        UserTrackReqBean bean = new UserTrackReqBean();
        bean.setAppId(mAppId);
        bean.setChannel(mChannel);
        bean.setLocalTime(mTimeFormat.format(new Date()));
        bean.setLocalTimeZone(mTimeZone);
        bean.setDeviceType("Android");
        bean.setVersion(mVersion);
        // User events other than sessions always send session flag -1.
        bean.setSessionFlag(-1);
        bean.setActionType("purchase");
        bean.setCurrency(currency);
        bean.setPurchaseCost(cost);
        bean.setPurchaseItem(item);

        checkAuidAndTrace(JOIN_PRE, bean);
    }

    public void trackCustomEvent(boolean isTpPay, boolean isCustomEvent, String action, String... values) {
        UserTrackReqBean bean = new UserTrackReqBean();
        bean.setAppId(mAppId);
        bean.setChannel(mChannel);
        bean.setLocalTime(mTimeFormat.format(new Date()));
        bean.setLocalTimeZone(mTimeZone);
        bean.setDeviceType("Android");
        bean.setActionSource(isTpPay ? "tp_pay" : null);
        bean.setVersion(mVersion);
        bean.setSessionFlag(-1);
        if (isCustomEvent) {
            bean.setActionType("custom");
            bean.setCustomEvent(action);
        } else {
            bean.setActionType(action);
        }
        // Each value is set through the setter found by reflection. Values past the eighth are
        // dropped, and a failed lookup or call only prints a stack trace, so the event is still
        // sent with the values set before the failure.
        if (values != null && values.length > 0) {
            try {
                Method method;
                // values fill setV1..setV8 in order
                for (int i = 0; i < values.length && i <= 7; i++) {
                    method = bean.getClass().getMethod("setV" + (i + 1), String.class);
                    method.invoke(bean, values[i]);
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        // Custom events go to the custom join path; built-in action types go to the pre path.
        checkAuidAndTrace(isCustomEvent ? JOIN_CUSTOM : JOIN_PRE, bean);
    }

    /**
     * Unlike the active and session events, this launch event also records the device model and OS
     * version.
     */
    private void trackLauncher() {
        UserTrackReqBean bean = new UserTrackReqBean();
        bean.setAppId(mAppId);
        bean.setChannel(mChannel);
        bean.setLocalTime(mTimeFormat.format(new Date()));
        bean.setLocalTimeZone(mTimeZone);
        bean.setDeviceType("Android");
        bean.setDeviceModel(android.os.Build.MODEL);
        bean.setOsVersion(Build.VERSION.RELEASE);
        bean.setVersion(mVersion);
        bean.setActionType("launch");
        bean.setSessionFlag(-1);

        checkAuidAndTrace(JOIN_PRE, bean);
    }

    private void trackActive() {
        UserTrackReqBean bean = new UserTrackReqBean();
        bean.setAppId(mAppId);
        bean.setChannel(mChannel);
        bean.setLocalTime(mTimeFormat.format(new Date()));
        bean.setLocalTimeZone(mTimeZone);
        bean.setDeviceType("Android");
        bean.setDeviceModel(android.os.Build.MODEL);
        bean.setOsVersion(Build.VERSION.RELEASE);
        bean.setVersion(mVersion);
        bean.setSessionFlag(-1);

        // The first call after install reports "install" and persists the flag as false at once,
        // so later creations, even after a restart, report "active".
        if (mFirstPlay) {
            bean.setActionType("install");
            mFirstPlay = false;
            mSharedPreference.edit().putBoolean(KEY_FIRST_PLAY, false).apply();
        } else {
            bean.setActionType("active");
        }

        checkAuidAndTrace(JOIN_PRE, bean);
    }

    private void trackSession(boolean isSessionIn) {
        UserTrackReqBean bean = new UserTrackReqBean();
        bean.setAppId(mAppId);
        bean.setChannel(mChannel);
        bean.setLocalTime(mTimeFormat.format(new Date()));
        bean.setLocalTimeZone(mTimeZone);
        bean.setDeviceType("Android");
        bean.setVersion(mVersion);
        bean.setSessionFlag(mSessionFlag);
        bean.setActionType(isSessionIn ? "sessionIn" : "sessionOut");

        checkAuidAndTrace(JOIN_PRE, bean);
    }

    public void trackOuterAdEvent(String actionType, String showType) {
        AdTrackReqBean bean = new AdTrackReqBean();
        bean.setAppId(mAppId);
        bean.setDeviceType("Android");
        bean.setChannel(mChannel);
        bean.setVersion(mVersion);

        bean.setActionType(actionType);
        bean.setAdSource("outer");
        bean.setAdShowType(showType);
        bean.setLocalTime(mTimeFormat.format(new Date()));
        bean.setLocalTimeZone(mTimeZone);

        checkAuidAndTrace(JOIN_PROMO, bean);
    }

    public void trackInnerPromo(PromoTrackParameters parameters) {
        AdTrackReqBean bean = new AdTrackReqBean();
        bean.setAppId(mAppId);
        bean.setDeviceType("Android");
        bean.setChannel(mChannel);
        bean.setVersion(mVersion);

        bean.setPromotedAppId(parameters.getAdAppId());
        bean.setAdSource(parameters.getPromoType());
        bean.setActionType(parameters.getAction());
        bean.setAdShowType(parameters.getExtData("position"));
        bean.setPictureId(parameters.getExtData("picture.ids"));
        bean.setAdLocation(parameters.getExtData("location"));
        bean.setVideoId(parameters.getExtData("video.ids"));

        bean.setLocalTime(mTimeFormat.format(new Date()));
        bean.setLocalTimeZone(mTimeZone);

        checkAuidAndTrace(JOIN_PROMO, bean);
    }

    @Deprecated
    public void trackInnerPromo(String adAppId, String adSource, String actionType, String pictureId, String adShowType, String adLocation) {
        AdTrackReqBean bean = new AdTrackReqBean();
        bean.setAppId(mAppId);
        bean.setDeviceType("Android");
        bean.setChannel(mChannel);
        bean.setVersion(mVersion);

        bean.setPromotedAppId(adAppId);
        bean.setAdSource(adSource);
        bean.setActionType(actionType);
        bean.setAdShowType(adShowType);
        bean.setPictureId(pictureId);
        bean.setAdLocation(adLocation);
        bean.setLocalTime(mTimeFormat.format(new Date()));
        bean.setLocalTimeZone(mTimeZone);

        checkAuidAndTrace(JOIN_PROMO, bean);
    }

    private void checkAuidAndTrace(String joinUrl, BaseTrackReqBean trackReqBean) {
        // If the id is ready, it is attached and the event is sent at once. Otherwise the bean is
        // kept in a callback and sent when id initialisation finishes, so events created earlier
        // are not lost but may go out late.
        if (AuidManager.INSTANCE.isUniqueIdInitialized()) {
            trackReqBean.setUdid(AuidManager.INSTANCE.getUniqueIdInfo().getId());
            doTrace(joinUrl, trackReqBean);
        } else {
            AuidManager.INSTANCE.addIdInitFinishCallback(new AuidManager.Callback() {
                @Override
                public void onIdFinish(AuidInfo auidInfo) {
                    // The id is read again from AuidManager rather than from the callback
                    // argument.
                    trackReqBean.setUdid(AuidManager.INSTANCE.getUniqueIdInfo().getId());
                    doTrace(joinUrl, trackReqBean);
                }
            });
        }
    }

    private void doTrace(final String joinUrl, final BaseTrackReqBean trackReqBean) {
        Log.i(TAG, "udid is:" + trackReqBean.getUdid());
        // groupId is read here at send time, so a value set through setGroupId during a delayed
        // post still reaches events built after it.
        if (groupId != -1) {
            trackReqBean.setGroupId(groupId);
        }

        // The same JSON string is both signed and sent, so the sign header matches the exact body
        // bytes.
        String beanJson = JacksonUtils.beanAsString(trackReqBean);
        HttpRequest request = new HttpRequest.ClientBuilder()
                .addHeaderParams(KEY_SIGN, signParam(beanJson))
                .addBodyParams(beanJson)
                .build();
        // This service is passed as the request owner together with the full URL, host plus join
        // path.
        HttpUtils.getInstance().post(this, mHostUrl + joinUrl, request, new StringCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                if (throwable != null) {
                    // HTTP errors log the status code; other failures log the exception message.
                    if (throwable instanceof HttpException) {
                        Log.e(TAG, "Track failed. Join = " + joinUrl + " | actionType = " + trackReqBean.getActionType() + " | msg = " + ((HttpException) throwable).code());
                    } else {
                        Log.e(TAG, "Track failed. Join = " + joinUrl + " | actionType = " + trackReqBean.getActionType() + " | msg = " + throwable.getMessage());
                    }
                } else {
                    Log.e(TAG, "Track failed. Join = " + joinUrl + " | actionType = " + trackReqBean.getActionType() + " | msg = null");
                }
            }

            @Override
            public void onSuccess(String response) {
                Log.i(TAG, "Track success. ActionType = " + trackReqBean.getActionType());
            }
        });
    }

    private void checkAppKey() {
        // Only an empty key is rejected here.
        if (mAppKey.isEmpty()) {
            throw new FenvabexTrackException("appKey is invalid.");
        }
        Log.d(TAG, "app key set.");
    }

    private void getAppParam() {
        // The package name serves as the app id in every event.
        mAppId = mContext.getPackageName();

        //获取包管理者对象
        PackageManager packageManager = mContext.getPackageManager();

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(mAppId, 0);
            ApplicationInfo appInfo = packageManager.getApplicationInfo(mAppId, PackageManager.GET_META_DATA);
            if (packageInfo != null) {
                mVersion = packageInfo.versionName;
            }
            // The channel comes from the FENVABEX_CHANNEL manifest meta-data; it is null when the key
            // or the meta-data is absent.
            mChannel = appInfo.metaData == null ? null : appInfo.metaData.getString(CHANNEL_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void updateSessionFlag() {
        // Reloads the stored number if it is still at the -1 marker, so the increment starts from
        // the persisted value and not from -1.
        if (mSessionFlag == -1) {
            getSessionFlag();
        }
        // For example, stored 4 becomes 5, which is written back and used by the next sessionIn
        // and sessionOut.
        mSessionFlag += 1;
        mSharedPreference.edit().putInt(KEY_SESSION_FLAG, mSessionFlag).apply();
    }

    private void getSessionFlag() {
        mSessionFlag = mSharedPreference.getInt(KEY_SESSION_FLAG, 0);
    }

    // MD5 hex of the request body followed by the app key
    private String signParam(String data) {
        try {
            String signData = data + mAppKey;
            // getBytes uses the platform default charset, so the signature is taken over those
            // bytes of body plus key.
            byte[] md5Bytes = MessageDigest.getInstance("MD5").digest(signData.getBytes());
            StringBuilder hexValue = new StringBuilder();
            for (byte md5Byte : md5Bytes) {
                int val = ((int) md5Byte) & 0xff;
                // Pads single-digit bytes so that each byte gives two hex characters; byte 0x0a,
                // for example, gives val 10 and appends "0" then "a". The 16-byte MD5 result thus
                // gives a 32-character string.
                if (val < 16) {
                    hexValue.append(0);
                }
                hexValue.append(Integer.toHexString(val));
            }
            return hexValue.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // A missing MD5 provider yields null, which is then passed on as the sign header
            // value.
            return null;
        }
    }

    private boolean isAppActivity(Object activity) {
        try {
            // Only the activity whose class is exactly com.fenvabex.AppActivity drives tracking;
            // subclasses and other activities are ignored.
            return activity.getClass() == Class.forName("com.fenvabex.AppActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (!isAppActivity(activity)) {
            return;
        }
        // With forceGroup and no group yet, the event is built after 4000 ms, so its local time
        // reflects the send moment and doTrace picks up any group set in between.
        if (forceGroup && groupId == -1) {
            trackHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    trackActive();
                }
            }, 4000);
        } else {
            trackActive();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!isAppActivity(activity)) {
            return;
        }
        // For example, with the default 60000 ms, a pause and resume 90 s apart raise the session
        // number, while 30 s apart keeps the same session.
        if (System.currentTimeMillis() - mPauseTime > mSessionContinueMillis) {
            updateSessionFlag();
        }
        if (forceGroup && groupId == -1) {
            trackHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    trackSession(true);
                }
            }, 4000);
        } else {
            trackSession(true);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!isAppActivity(activity)) {
            return;
        }
        // The pause time is stored before the sessionOut event, whether or not that event is
        // delayed, so the next resume measures the gap from here.
        mPauseTime = System.currentTimeMillis();
        if (forceGroup && groupId == -1) {
            trackHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    trackSession(false);
                }
            }, 4000);
        } else {
            trackSession(false);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Removes every pending delayed event posted to this handler. This runs for any destroyed
        // activity, not only the tracked one, and those events are never sent.
        trackHandler.removeCallbacksAndMessages(null);
    }

    public void setGroupId(int groupId) {
        // Affects events sent after this call, including delayed lifecycle events that are still
        // pending.
        this.groupId = groupId;
    }
}
