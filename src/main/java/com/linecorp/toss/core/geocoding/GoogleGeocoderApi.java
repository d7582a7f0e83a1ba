/*
 * Retrofit description of the reverse-geocoding call: a blocking GET of "/json" under the client's
 * base URL, with each argument sent as a query parameter.
 */
package com.linecorp.toss.core.geocoding;

import retrofit.http.GET;
import retrofit.http.Query;

public interface GoogleGeocoderApi {

    @GET("/json")
    public GoogleGeocodingResponse requestGeocoding(
            @Query("latlng") String latLngQueryParameterValue,
            @Query("language") String languageQueryParameterValue,
            @Query("region") String regionQueryParameterValue,
            @Query("sensor") boolean sensorQueryParameterValue
    );

}
