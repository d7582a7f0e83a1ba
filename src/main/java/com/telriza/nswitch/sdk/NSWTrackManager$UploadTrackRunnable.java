package com.telriza.nswitch.sdk;

import android.util.Log;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class NSWTrackManager$UploadTrackRunnable implements Runnable {
    private final String serverUrl;

    public NSWTrackManager$UploadTrackRunnable(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    @Override
    public void run() {
        if(!NSWTrackManager.queue.isEmpty()) {
            NSWTrackManager.isUploading = true;
            String trackRequest;
            while (true) {
                trackRequest = NSWTrackManager.queue.peek();
                if (trackRequest == null) {
                    break;
                }

                HttpClient client = null;
                try {
                    client = new DefaultHttpClient();
                    client.getParams().setParameter("http.socket.timeout", Constants.HTTP_SOCKET_TIMEOUT);
                    URI uri = new URI(serverUrl + trackRequest);
                    HttpGet requestToSend = new HttpGet(uri);
                    requestToSend.getParams().setParameter("http.socket.timeout", Constants.HTTP_SOCKET_TIMEOUT);
                    HttpResponse response = client.execute(requestToSend);
                    int statusCode =response.getStatusLine().getStatusCode();
                    client.getConnectionManager().shutdown();
                    synchronized (NSWTrackManager.queueLock) {
                        NSWTrackManager.queue.poll();
                    }
                    if(NSWTrackManager.isLoggable) {
                        Log.d(Constants.LOG_TAG, String.format("Track complete (%d) : %s ", statusCode, trackRequest));
                    }
                } catch(Exception e) {
                    if (client != null) {
                        client.getConnectionManager().shutdown();
                    }
                    if (NSWTrackManager.isLoggable) {
                        Log.d(Constants.LOG_TAG, e.toString());
                        Log.d(Constants.LOG_TAG, "Track error: " + trackRequest);
                    }
                    break;
                }
            }
            NSWTrackManager.isUploading = false;
        }
    }
}
