package com.velmera.core.net;

import com.google.gson.reflect.TypeToken;
import com.velmera.NetCallback;
import com.velmera.common.utils.ThreadPools;
import com.velmera.media.model.BaseBean;
import com.velmera.media.model.bidding.BiddingBean;
import com.velmera.media.model.bidding.BiddingParams;
import com.velmera.media.model.config.ConfigBean;
import com.velmera.utils.GsonUtils;
import com.velmera.utils.VelmeraUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Talks JSON over HTTP to the ad server. Each call POSTs to baseUrl + its endpoint off the main
 * thread; a transport error or a non-2xx status is a failure, anything else the parsed answer.
 */
public class NetManager {
    /**
     * The ad server's base URL, ending in '/'. There is no built-in host: the app sets it, or the
     * system property velmera.base_url does.
     */
    public static volatile String baseUrl = System.getProperty("velmera.base_url");
    private static volatile int timeoutMs = 5000;

    public static void requestConfig(Map<String, Object> params, NetCallback<BaseBean<ConfigBean>> callback) {
        post("config", params, TypeToken.getParameterized(BaseBean.class, ConfigBean.class).getType(), true, callback);
    }

    public static void request(BiddingParams params, NetCallback<BaseBean<BiddingBean>> callback) {
        post("bidding", params, TypeToken.getParameterized(BaseBean.class, BiddingBean.class).getType(), false, callback);
    }

    public static void report(Object events, NetCallback<BaseBean<Object>> callback) {
        post("report", events, BaseBean.class, false, callback);
    }

    /**
     * net_timeout (ms) sets the connect and read timeouts.
     */
    public static void updateConfig(Map<String, Object> extra) {
        if (extra != null && VelmeraUtils.safeToInt(extra.get("net_timeout")) > 0) {
            timeoutMs = VelmeraUtils.safeToInt(extra.get("net_timeout"));
        }
    }

    /**
     * With keepRaw, the answer's message is replaced by the raw response text.
     */
    private static <T> void post(String path, Object body, Type type, boolean keepRaw, NetCallback<BaseBean<T>> callback) {
        ThreadPools.getExecutor().execute(() -> {
            int status;
            String text = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
                connection.setConnectTimeout(timeoutMs);
                connection.setReadTimeout(timeoutMs);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(GsonUtils.toJson(body).getBytes(StandardCharsets.UTF_8));
                }
                status = connection.getResponseCode();
                if (status >= 200 && status < 300) {
                    try (InputStream in = connection.getInputStream()) {
                        text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
                connection.disconnect();
            } catch (Exception e) {
                callback.onFailure(-1, String.valueOf(e));
                return;
            }
            if (text == null) {
                callback.onFailure(status, "http " + status);
                return;
            }
            BaseBean<T> bean = GsonUtils.fromJson(text, type);
            if (keepRaw && bean != null) {
                bean.setMessage(text);
            }
            callback.onSuccess(bean);
        });
    }
}
