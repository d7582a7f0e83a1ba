package com.nhn.android.neoid.util;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Moves cookies between the HTTP client and the WebView cookie store (android.webkit.CookieManager),
 * so the in-app browser and the SDK's requests share one login session.
 */
public class CookieUtil {

    private CookieUtil() {
    }

    /**
     * Cookies stored for the url, as one "name=value; name2=value2" string, or null when there
     * are none.
     */
    public static String getCookie(String url) {
        return CookieManager.getInstance().getCookie(url);
    }

    /**
     * Values of every Set-Cookie header of the response, in order. Never null.
     */
    public static List<String> getCookie(HttpResponse httpResponse) {
        List<String> cookies = new ArrayList<String>();
        Header[] headers = httpResponse.getHeaders("Set-Cookie");
        for (Header header : headers) {
            cookies.add(header.getValue());
        }
        return cookies;
    }

    /**
     * Stores each Set-Cookie value for the url and writes the store out. An empty list changes
     * nothing. The write does not wait on another thread; InterruptedException is part of the
     * signature the caller handles.
     */
    public static void setCookie(String url, List<String> cookies) throws InterruptedException {
        if (cookies.isEmpty()) {
            return;
        }
        CookieManager cookieManager = CookieManager.getInstance();
        for (String cookie : cookies) {
            cookieManager.setCookie(url, cookie);
        }
        cookieManager.flush();
    }
}
