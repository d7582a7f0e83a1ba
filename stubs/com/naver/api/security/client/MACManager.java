/*
 * Stand-in for the NHN URL-signing client (com.naver.api.security.client.MACManager), which is not
 * served. It signs a URL with HMAC-SHA1 under the key set at start: it appends msgpad (the current
 * time in milliseconds) and md (the Base64 HMAC of the URL followed by msgpad, URL-encoded).
 */
package com.naver.api.security.client;

import java.net.URLEncoder;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MACManager {

    private static final String ALGORITHM = "HmacSHA1";

    private static volatile SecretKeySpec key;

    private MACManager() {
    }

    public static void initialize(String secret) throws Exception {
        key = new SecretKeySpec(secret.getBytes("UTF-8"), ALGORITHM);
    }

    /**
     * Throws IllegalStateException when no key was set.
     */
    public static String getEncryptUrl(String url) throws Exception {
        SecretKeySpec currentKey = key;
        if (currentKey == null) {
            throw new IllegalStateException("MACManager key not initialized");
        }
        String msgpad = String.valueOf(System.currentTimeMillis());
        Mac mac = Mac.getInstance(ALGORITHM);
        mac.init(currentKey);
        byte[] digest = mac.doFinal((url + msgpad).getBytes("UTF-8"));
        String md = Base64.getEncoder().encodeToString(digest);
        String separator = url.indexOf('?') < 0 ? "?" : "&";
        return url + separator + "msgpad=" + msgpad + "&md=" + URLEncoder.encode(md, "UTF-8");
    }
}
