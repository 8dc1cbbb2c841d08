/*
 * Builds a request URL by appending parameters to a base in one of two forms chosen at
 * construction. Mode 0 adds query parameters through Android's Uri builder, and any other mode
 * appends key,value/ segments with the value URL-encoded as UTF-8.
 */
package com.ld.order.data;

import android.net.Uri;

import com.ld.order.log.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlBuilder {
    private static final Logger log = Logger.forClass(UrlBuilder.class);
    private String url;
    private int mode;

    public UrlBuilder(String url) {
        this(url, 0);
    }

    public UrlBuilder(String url, int mode) {
        this.url = url;
        this.mode = mode;
    }

    public void appendParam(String key, String value) {
        if (this.mode == 0) {
            Uri uri = Uri.parse(this.url);
            Uri.Builder uriBuilder = uri.buildUpon();
            uriBuilder.appendQueryParameter(key, value);
            this.url = uriBuilder.build().toString();
        } else {

            try {
                this.url +=
                        key + "," + URLEncoder.encode(value, "UTF-8") + "/";
            } catch (UnsupportedEncodingException e) {
                log.warn("encode url failed. err={}", e.toString());
                this.url +=
                        key + "," + value + "/";
            }

        }
    }

    public void appendParam(String key, int value) {
        appendParam(key, Integer.toString(value));
    }

    @Override
    public String toString() {
        return this.url;
    }
}
