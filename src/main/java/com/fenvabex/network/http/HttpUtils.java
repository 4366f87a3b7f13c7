package com.fenvabex.network.http;

import android.os.Handler;
import android.os.Looper;

import com.fenvabex.network.callback.StringCallback;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.HttpException;

/**
 * The one HTTP client of the program, on OkHttp. Requests run on OkHttp's threads; every answer
 * reaches its callback on the main thread: the body text of a 2xx answer through onSuccess, any
 * other answer as retrofit2.HttpException (its code readable), and a failed connection or an
 * unreadable body as the IOException, through onFailure.
 */
public class HttpUtils {

    /**
     * OkHttp encodes a String body with this charset.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * volatile makes the double-checked lock in getInstance publish a fully built instance.
     */
    private static volatile HttpUtils instance;

    private final OkHttpClient client;

    private HttpUtils(OkHttpClient client) {
        this.client = client;
    }

    /** Makes the client from the builder; requests made before use a default one. */
    public static void initClient(ClientBuilder builder) {
        // Replaces any existing instance. Calls already enqueued finish on the old client.
        instance = new HttpUtils(builder.builder.build());
    }

    public static HttpUtils getInstance() {
        if (instance == null) {
            synchronized (HttpUtils.class) {
                if (instance == null) {
                    instance = new HttpUtils(new ClientBuilder().builder.build());
                }
            }
        }
        return instance;
    }

    public void get(Object tag, String url, HttpRequest request, StringCallback callback) {
        execute(tag, url, request, null, callback);
    }

    /** Posts the request's body text (empty when it has none) as application/json. */
    public void post(Object tag, String url, HttpRequest request, StringCallback callback) {
        // A POST needs a body in OkHttp, so a missing body is sent as "".
        String body = request.bodyParams == null ? "" : request.bodyParams;
        execute(tag, url, request, RequestBody.create(body, JSON), callback);
    }

    private void execute(Object tag, String url, HttpRequest request, RequestBody body, StringCallback callback) {
        // parse returns null for a malformed or non-http(s) url. The failure still reaches the
        // callback later, on the main thread.
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            deliver(callback, null, new IllegalArgumentException("Bad url: " + url));
            return;
        }
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        for (Map.Entry<String, String> param : request.urlParams.entrySet()) {
            // addQueryParameter percent-encodes both name and value.
            urlBuilder.addQueryParameter(param.getKey(), param.getValue());
        }
        Request.Builder builder = new Request.Builder().url(urlBuilder.build()).tag(tag);
        for (Map.Entry<String, String> header : request.headerParams.entrySet()) {
            // OkHttp refuses a null header value; such a header is left out.
            if (header.getValue() != null) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }
        // Without a body, the request stays a GET.
        if (body != null) {
            builder.post(body);
        }
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, null, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is read in full, then closed by the try, which frees the connection.
                try (ResponseBody responseBody = response.body()) {
                    String text = responseBody == null ? "" : responseBody.string();
                    if (response.isSuccessful()) {
                        deliver(callback, text, null);
                    } else {
                        MediaType type = responseBody == null ? null : responseBody.contentType();
                        // The original body is already consumed, so the error response gets a new
                        // body built from the text read.
                        deliver(callback, null, new HttpException(
                                retrofit2.Response.error(ResponseBody.create(text, type), response)));
                    }
                } catch (IOException e) {
                    deliver(callback, null, e);
                }
            }
        });
    }

    private static void deliver(StringCallback callback, String response, Throwable failure) {
        // Posted to the main looper, so callbacks run on the UI thread wherever execute or OkHttp
        // called this.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (failure == null) {
                callback.onSuccess(response);
            } else {
                callback.onFailure(failure);
            }
        });
    }

    public static class ClientBuilder {
        /**
         * Each ClientBuilder makes its own executor and dispatcher.
         */
        private final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .dispatcher(new Dispatcher(daemonExecutor()));

        public ClientBuilder sslSocketFactory(SSLSocketFactory sslSocketFactory, X509TrustManager trustManager) {
            builder.sslSocketFactory(sslSocketFactory, trustManager);
            return this;
        }

        public ClientBuilder hostnameVerifier(HostnameVerifier hostnameVerifier) {
            builder.hostnameVerifier(hostnameVerifier);
            return this;
        }

        // OkHttp's own request threads are not daemons and would hold a finished JVM run open
        // for a minute; these are.
        private static ExecutorService daemonExecutor() {
            // No core threads and a SynchronousQueue: each call takes an idle thread or a new one,
            // and idle threads end after 60 seconds. The dispatcher still limits how many calls
            // run at once.
            return new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>(), runnable -> {
                Thread thread = new Thread(runnable, "HttpUtils request");
                thread.setDaemon(true);
                return thread;
            });
        }
    }
}
