/*
 * Retrofit interface for the encode status of the object named by oid, in callback and blocking
 * forms.
 */
package com.linecorp.toss.core.api;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Path;

public interface OBSApi {
    @GET("/r/toss/c/{oid}/encode_status.nhn")
    void requestEncodeStatus(@Path("oid") String oid, Callback<TossDefaultResponse> cb);

    /**
     * Blocking form returns the raw Response, so the caller reads the body itself.
     */
    @GET("/r/toss/c/{oid}/encode_status.nhn")
    public Response requestSyncEncodeStatus(@Path("oid") String oid);
}
