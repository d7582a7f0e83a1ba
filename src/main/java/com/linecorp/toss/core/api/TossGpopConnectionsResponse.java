/*
 * Connection settings reply with no code or message, so it does not implement TossBaseResponse.
 * The nesting runs from connection to apis to a primary url and ssl pair, and from apis to a
 * fallback with its own url and ssl. An untyped optional value and a numeric build date sit
 * alongside.
 */
package com.linecorp.toss.core.api;

import com.linecorp.toss.support.ObjectSupport;

public class TossGpopConnectionsResponse extends ObjectSupport {
    private final TossGpopConnection connection;
    /**
     * Untyped, so callers must check its runtime type before use.
     */
    private final Object optional;
    /**
     * A raw long, not converted to a date here.
     */
    private final long buildDate;

    public TossGpopConnectionsResponse(TossGpopConnection connection, Object optional, long buildDate) {
        this.connection = connection;
        this.optional = optional;
        this.buildDate = buildDate;
    }

    public TossGpopConnection getConnection() {
        return connection;
    }

    public Object getOptional() {
        return optional;
    }

    public long getBuildDate() {
        return buildDate;
    }

    public static class ConnectionFallBack extends ObjectSupport {
        private final String url;
        /**
         * ssl is kept as a string, not a boolean or port number.
         */
        private final String ssl;

        public ConnectionFallBack(String url, String ssl) {
            this.url = url;
            this.ssl = ssl;
        }

        public String getUrl() {
            return url;
        }

        public String getSsl() {
            return ssl;
        }
    }

    public static class ConnectionApis extends ObjectSupport {
        private final String url;
        private final String ssl;
        /**
         * May be null if the reply carries no fallback; callers should check before reading it.
         */
        private final ConnectionFallBack fallback;

        public ConnectionApis(String url, String ssl, ConnectionFallBack fallback) {
            this.url = url;
            this.ssl = ssl;
            this.fallback = fallback;
        }

        public String getUrl() {
            return url;
        }

        public String getSsl() {
            return ssl;
        }

        public ConnectionFallBack getFallback() {
            return fallback;
        }
    }

    /**
     * Only wraps the apis block, so reaching a URL takes getConnection().getApis().getUrl().
     */
    public static class TossGpopConnection extends ObjectSupport {
        private final ConnectionApis apis;

        public TossGpopConnection(ConnectionApis apis) {
            this.apis = apis;
        }

        public ConnectionApis getApis() {
            return apis;
        }
    }
}
