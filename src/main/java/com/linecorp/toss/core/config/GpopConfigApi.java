/*
 * Declares the form-encoded POST that asks the GPOP server for connection settings;
 * GpopConfigApiClient binds it to a base address and fills in every field except the callback.
 */
package com.linecorp.toss.core.config;

import com.linecorp.toss.core.api.TossGpopConnectionsResponse;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * GPOP API interface.
 *
 */
public interface GpopConfigApi {

    /**
     * A void return plus a Callback parameter makes Retrofit run the call asynchronously and
     * deliver the result to the callback.
     */
    @FormUrlEncoded
    @POST("/gpop/v1/connections.json")
    void requestGpopConnections(@Field("serviceId") String serviceId,
                                @Field("carrierCode") String carrierCode,
                                @Field("appVersion") String appVersion,
                                @Field("buildDate") long buildDate,
                                Callback<TossGpopConnectionsResponse> callback);

}
