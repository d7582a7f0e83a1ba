/*
 * Saves the body of a URL to a file with OkHttp, sending an optional Cookie header. The shared
 * client gets 30 s connect and read timeouts. The overload with per-call timeouts clones it, so
 * the shared client keeps its settings.
 */
package com.linecorp.toss.support.network.filedownload;

import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.network.retrofit.ConnectionPoolFactory;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * OkHttp wrapper that writes a response body to a file. Failures are logged, then thrown to the
 * caller.
 */
public class FileDownloader{

	private static final String HEADER_COOKIE = "Cookie";
	private static final String LOG_TAG = FileDownloader.class.getSimpleName();

	private final OkHttpClient client;

	public FileDownloader() {
		client = new OkHttpClient();
		client.setConnectionPool(ConnectionPoolFactory.createConnectionPool());
		initTimeout(client, 30000, 30000);
	}

	
	public void downloadFile(URL resource, File destination) throws IOException {
		downloadFile(resource, destination, null);
	}

		
	public void downloadFile(URL resource, File destination, String cookie) throws IOException {
		Request request = createRequest(resource, cookie);
		download(client, request, destination);
	}

	
	public void downloadFile(URL resource, File destination, String cookie, int connectionTimeoutInSeconds, int readTimeoutInSeconds) throws IOException {
		// The clone takes the new timeouts, given in seconds and converted to milliseconds, while
		// the shared client is left unchanged.
		OkHttpClient clone = client.clone();
		initTimeout(clone, (int) TimeUnit.SECONDS.toMillis(connectionTimeoutInSeconds), (int) TimeUnit.SECONDS.toMillis(readTimeoutInSeconds));
		Request request = createRequest(resource, cookie);
		download(clone, request, destination);
	}

	private void initTimeout(OkHttpClient client, int connectionTimeout, int readTimeout) {
		client.setConnectTimeout(connectionTimeout, TimeUnit.MILLISECONDS);
		client.setReadTimeout(readTimeout, TimeUnit.MILLISECONDS);
	}

	private Request createRequest(URL resource, String cookie) {
		Request.Builder builder = new Request.Builder().url(resource);

		// A null or empty cookie adds no header.
		if (StringUtils.isNotEmpty(cookie)) {
			builder.addHeader(HEADER_COOKIE, cookie);
		}

		return builder.build();
	}

	private void download(OkHttpClient client, Request request, File destination) throws IOException {
		try {
			Response response = client.newCall(request).execute();

			// A non-2xx response becomes an IOException that is logged and rethrown below.
			if (!response.isSuccessful()) {
				response.body().close();
				throw new IOException("Unexpected code " + response);
			}

			InputStream inputStream = response.body().byteStream();

			// Commons IO writes the stream to the destination, overwriting any existing file.
			FileUtils.copyInputStreamToFile(inputStream, destination);
		} catch (Exception e) {
			TossLog.e(LOG_TAG, "FILE DOWNLOAD ERROR", e);
			// The caught exception is rethrown as is; only IOException can reach here, which
			// Java's precise rethrow lets the declared throws clause cover.
			throw e;
		}
	}
}
