/*
 * Builds the HTTP User-Agent for the app once and caches it in a static field. It takes the
 * comment part of the system http.agent property, or of a synthetic agent when that property is
 * empty, and puts the product token in front.
 */
package com.linecorp.toss.support.util;

import android.os.Build;

import org.apache.commons.lang3.StringUtils;

public class TossUserAgentUtils {

    private static final String PRODUCT_NAME = "toss";
    private static String cachedAgentName;

    private TossUserAgentUtils() {
    }

    public static String findAgentIfNotExistCreate() {
        // Later calls return the cached value without reading system properties again.
        if (StringUtils.isNotEmpty(cachedAgentName)) {
            return cachedAgentName;
        }

        String systemDefaultAgent = System.getProperty("http.agent");
        if (StringUtils.isEmpty(systemDefaultAgent)) {
            systemDefaultAgent = createDummyDefaultAgent();
        }

        // Keeps everything after the first space, so "X/1 (Linux; U; ...)" becomes "(Linux; U;
        // ...)". With no space the comment is empty and the result ends in a bare space.
        String comment = StringUtils.substringAfter(systemDefaultAgent, " ");
        cachedAgentName = PRODUCT_NAME + "/1.1.3 " + comment;
        return cachedAgentName;
    }

    private static String createDummyDefaultAgent() {
        String partOfVersion = "Android " + Build.VERSION.RELEASE + ";";
        String partOfModel = Build.MODEL + " Build/" + Build.DISPLAY + ")";

        // Has the same "product (comment)" shape as a system agent, so the substring step above
        // keeps the parenthesized part.
        return "toss/1.0.0 (Linux; U; " + partOfVersion + " " + partOfModel;
    }

}
