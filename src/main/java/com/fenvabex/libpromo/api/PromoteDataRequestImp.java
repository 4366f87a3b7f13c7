/*
 * Sends promotion-center requests over HTTP and hands back the results. requestPromoteNotShowPop
 * fires a GET that only logs how it turned out. requestPromoteAd POSTs a JSON body and unwraps the
 * JSON reply, which holds "act", "msg" and "data". It maps "data" onto the bean class given to the
 * constructor and reports the outcome through PromoteRequestCallback. Either onSuccess or onFailed
 * is called once for each reply the HTTP layer delivers. The constructor captures the application
 * context, a channel read from manifest metadata, and the target class.
 */
package com.fenvabex.libpromo.api;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvabex.auid.AuidManager;
import com.fenvabex.libpromo.PromoteSDK;
import com.fenvabex.network.callback.StringCallback;
import com.fenvabex.network.http.HttpRequest;
import com.fenvabex.network.http.HttpUtils;
import com.fenvabex.utils.MetaDataUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoteDataRequestImp<T> {

    private Context mContext;
    private Class<T> beanClass;
    private String channel;

    /**
     * Keeps the application context rather than the Activity, so this object does not hold the
     * Activity itself.
     */
    public PromoteDataRequestImp(Activity act, Class<T> beanClass) {
        mContext = act.getApplicationContext();
        channel = MetaDataUtils.getStringValue("FENVABEX_CHANNEL");
        this.beanClass = beanClass;
    }

    /**
     * Returns "" rather than null while AuidManager has not finished initializing, so callers can
     * put the value straight into a request.
     */
    public String getAuid() {
        if (AuidManager.INSTANCE.isUniqueIdInitialized()) {
            return AuidManager.INSTANCE.getUniqueIdInfo().getId();
        }
        return "";
    }

    /**
     * 推广中心 提交不弹窗
     *
     * @param requestUrl api url
     * @param channel    渠道
     * @param appId      应用id
     * @param udid       请求设备的唯一标识
     */
    public void requestPromoteNotShowPop(String requestUrl, String channel, String appId, String udid) {
        StringCallback callback = new StringCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d("PromoteAd", "submit Promote not show pop success");
            }

            @Override
            public void onFailure(Throwable e) {
                Log.d("PromoteAd", "submit Promote not show pop failed：" + e.toString());
            }
        };

        // All three values go out as URL query parameters, not as a body.
        HttpRequest request = new HttpRequest.ClientBuilder()
                .addUrlParams("channel", channel)
                .addUrlParams("appId", appId)
                .addUrlParams("udid", udid)
                .build();
        HttpUtils.getInstance().get("PromoteAd", requestUrl, request, callback);
    }

    /**
     * 请求推广广告数据
     *
     * @param requestUrl POST url
     * @param params     json请求参数
     */
    public void requestPromoteAd(final String requestUrl,
                                 final String params,
                                 final PromoteRequestCallback<T> callback) {

        Log.d("PromoteAd", "Promote ad request start.");
        if (PromoteSDK.isDebug()) {
            Log.d("PromoteAd", "request params:\n " + params);
        }

        StringCallback stringCallback = new StringCallback() {
            @Override
            public void onSuccess(String result) {
                // An empty or null body goes to the failure branch below instead of being parsed.
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject root = new JSONObject(result);

                        // getInt and getString throw JSONException when a key is missing, so a
                        // reply without act, msg or data ends in the "Parser data json failed"
                        // branch.
                        int act = root.getInt("act");
                        String msg = root.getString("msg");
                        String dataString = root.getString("data");
                        // Only act == 1 counts as success. For example, act 0 with msg "busy"
                        // reports "Server callback error (busy). ".
                        if (act == 1) {
                            // A successful reply with empty data is still a success, so callers of
                            // onSuccess must handle a null bean.
                            if (TextUtils.isEmpty(dataString)) {
                                Log.d("PromoteAd", "Promote ad request. Ad data is null.");
                                callback.onSuccess(null);
                            } else {
                                ObjectMapper mapper = new ObjectMapper();
                                // Ignoring unknown properties lets the server add fields to the
                                // data object without breaking the mapping into beanClass.
                                mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                                T bean = mapper.readValue(dataString, beanClass);
                                Log.d("PromoteAd", "Promote ad request. Success.");
                                callback.onSuccess(bean);
                            }
                        } else {
                            callback.onFailed("Server callback error (" + msg + "). ");
                        }
                    } catch (JSONException e) {
                        callback.onFailed("Parser data json failed. ");
                        if (PromoteSDK.isDebug()) Log.w("PromoteAd", e);
                    } catch (JsonParseException e) {
                        callback.onFailed("Parser data json failed. ");
                        if (PromoteSDK.isDebug()) Log.w("PromoteAd", e);
                    } catch (JsonMappingException e) {
                        callback.onFailed("Parser data json failed. ");
                        if (PromoteSDK.isDebug()) Log.w("PromoteAd", e);
                    } catch (IOException e) {
                        callback.onFailed("Parser data json failed. ");
                        if (PromoteSDK.isDebug()) Log.w("PromoteAd", e);
                    }
                } else {
                    callback.onFailed("Callback is null.");
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Transport-level failures get one generic message, and the Throwable is only
                // logged in debug mode.
                callback.onFailed("Http error or interval error. ");
                if (PromoteSDK.isDebug()) Log.w("PromoteAd", t);
            }
        };

        // params is sent unchanged as the request body, so it must already be serialized JSON.
        HttpRequest request = new HttpRequest.ClientBuilder()
                .addBodyParams(params)
                .build();
        HttpUtils.getInstance().post("PromoteAd", requestUrl, request, stringCallback);
    }
}
