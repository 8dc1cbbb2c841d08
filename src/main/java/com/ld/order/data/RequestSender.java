package com.ld.order.data;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ld.order.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one GET request for a built URL and parses the JSON reply. Blocking, so it must run off
 * the main thread.
 */
public class RequestSender {

    private static final Logger log = Logger.forClass(RequestSender.class);

    private final Gson gson = new Gson();

    /**
     * Returns the reply parsed as the given type, or null on a network error, a status other than
     * 200, or a reply that is not valid JSON.
     */
    public <T> T send(UrlBuilder builder, Class<T> type) {
        String json = request(builder.toString());
        log.debug("json={}", json);
        T result = null;
        if (json != null) {
            try {
                result = gson.fromJson(json, type);
            } catch (JsonSyntaxException e) {
                log.warn("invalid json. err={}", e.toString());
            }
        }
        return result;
    }

    private String request(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(6 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Charset", "utf-8");

            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                log.warn("request failed. url={}, code={}", url, code);
                return null;
            }

            InputStream in = conn.getInputStream();
            try {
                Reader reader = new InputStreamReader(in, "utf-8");
                StringBuilder sb = new StringBuilder();
                char[] buffer = new char[1024];
                int len;
                while ((len = reader.read(buffer)) != -1) {
                    sb.append(buffer, 0, len);
                }
                return sb.toString();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            log.warn("request failed. url={}, err={}", url, e.toString());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
