/*
 * Sends one multipart/form-data POST over an HttpURLConnection opened from an OkHttp client that
 * uses only HTTP/1.1, 30-second connect and read timeouts and a pool from ConnectionPoolFactory.
 * upload puts the string parts first and the file part last into a MultipartItemBuilder. It sets
 * headers from the builder's boundary content type and precomputed length, streams the body, reads
 * the whole response into a string and logs the headers and body. All headers and the fixed-length
 * mode are set before the output stream is requested, because HttpURLConnection rejects those
 * changes once it has connected.
 */
package com.linecorp.toss.support.network.multipart;

import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.network.retrofit.ConnectionPoolFactory;
import com.linecorp.toss.support.util.TossUserAgentUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;
import com.squareup.okhttp.Protocol;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

/**
 * Uploader based on the HttpURLConnection, OkUrlFactory.
 */
public class MultiPartUploader {
    
    private static final String LOG_TAG = "MultiPartUploader";

    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_CONTENT_LENGTH = "Content-Length";
    private static final String HEADER_COOKIE = "Cookie";

    private static final String POST_METHOD = "POST";

    private final OkUrlFactory okUrlFactory;

    public MultiPartUploader() {
        final OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(30000L, TimeUnit.MILLISECONDS);
        okHttpClient.setReadTimeout(30000L, TimeUnit.MILLISECONDS);
        okHttpClient.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
        okHttpClient.setConnectionPool(ConnectionPoolFactory.createConnectionPool());
        this.okUrlFactory = new OkUrlFactory(okHttpClient);
    }

    /**
     * upload single file with string parameters
     * 
     * @param url
     *            upload url
     * @param fileItem
     *            fileItem
     * @param stringItemList
     *            stringItemList
     * @return response String
     * @throws IOException
     */
    public String upload(URL url, String cookie, MultipartFileItem fileItem, List<MultipartStringItem> stringItemList) throws IOException {
        // Items are written in the order they are added, so the file part comes after every string
        // part; only the first item added gets a boundary without a leading CRLF.
        MultipartItemBuilder multipartItemBuilder = new MultipartItemBuilder();
        for (MultipartItem each : stringItemList) {
            multipartItemBuilder.addItem(each);
        }
        multipartItemBuilder.addItem(fileItem);

        // The connection is only configured here; the network exchange starts when the output
        // stream is requested.
        HttpURLConnection connection = getConnection(url);
        TossLog.d(LOG_TAG, "connection URL : " + connection.getURL());
        addContentTypeToHeader(connection, multipartItemBuilder.contentType());

        long contentLength = multipartItemBuilder.contentLength();
        addContentLengthToHeader(connection, contentLength);

        // With fixed-length streaming the connection sends the body without buffering it whole,
        // and it expects exactly contentLength bytes from writeToOutputStream.
        connection.setFixedLengthStreamingMode((int) contentLength);

        addCookieToHeader(connection, cookie);

        writeToOutputStream(multipartItemBuilder, connection);

        // Reading the input stream completes the exchange; for an HTTP error status
        // HttpURLConnection throws IOException here, so nothing is logged or returned.
        String result = getResponseStream(connection);

        loggingResponse(result, connection);

        return result;
    }
    
    /**
     * The timeouts repeat the client's 30000 ms values on this connection; doOutput must be true
     * to allow a request body.
     */
    private HttpURLConnection getConnection(URL url) throws ProtocolException {
        HttpURLConnection connection = okUrlFactory.open(url);
        connection.setRequestMethod(POST_METHOD);
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);

        connection.setDoInput(true);
        connection.setDoOutput(true);
        return connection;
    }

    private void addContentTypeToHeader(URLConnection connection, String contentType) {
        connection.addRequestProperty(HEADER_CONTENT_TYPE, contentType);
    }

    private void addContentLengthToHeader(URLConnection connection, long contentLength) {
        connection.addRequestProperty(HEADER_CONTENT_LENGTH, String.valueOf(contentLength));
    }

    /**
     * setRequestProperty replaces any earlier User-Agent value, while addRequestProperty adds the
     * cookie alongside any existing Cookie value.
     */
    private void addCookieToHeader(URLConnection connection, String cookie) {
        connection.addRequestProperty(HEADER_COOKIE, cookie);
        connection.setRequestProperty("User-Agent", TossUserAgentUtils.findAgentIfNotExistCreate());
    }

    /**
     * Closing the buffered wrapper in finally also closes the connection's output stream, which
     * ends the request body; errors from closing are swallowed by closeQuietly.
     */
    private void writeToOutputStream(MultipartItemBuilder multipartItemBuilder, HttpURLConnection connection) throws IOException {
        DataOutputStream outputStream = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));
        try {
            multipartItemBuilder.writeTo(connection.getOutputStream());
        } finally {
            IOUtils.closeQuietly(outputStream);
        }
    }

    /**
     * IOUtils.toString(InputStream) decodes with the platform default charset, not the charset
     * from the response headers.
     */
    private String getResponseStream(HttpURLConnection connection) throws IOException {
        BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());

        try {
            return IOUtils.toString(inputStream);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    private void loggingResponse(String result, HttpURLConnection connection) throws IOException {

        // log response header
        Map<String, List<String>> headers = connection.getHeaderFields();
        TossLog.d(LOG_TAG, "----headers----");
        for (Map.Entry<String, List<String>> each : headers.entrySet()) {
            TossLog.d(LOG_TAG, each.getKey() + " : " + each.getValue());
        }
        TossLog.d(LOG_TAG, "---------------");

        // log response string
        TossLog.d(LOG_TAG, result);
    }
}
