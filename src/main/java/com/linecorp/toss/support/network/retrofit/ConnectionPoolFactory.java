/*
 * Supplies the OkHttp connection pool: zero idle connections are kept, and the keep-alive duration
 * is 5000 ms.
 */
package com.linecorp.toss.support.network.retrofit;

import com.squareup.okhttp.ConnectionPool;

public class ConnectionPoolFactory {

    public static final int MAX_IDLE_CONNECTIONS = 0;
    public static final int KEEP_ALIVE_DURATION_MS = 5000;

    private ConnectionPoolFactory() {

    }

    public static ConnectionPool createConnectionPool() {
        return new ConnectionPool(MAX_IDLE_CONNECTIONS, KEEP_ALIVE_DURATION_MS);
    }
}
