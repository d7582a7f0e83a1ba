/*
 * Sets up a Retrofit client for the Google geocoding endpoint and exposes one blocking
 * reverse-geocoding call. The overridden hooks supply the HTTP client, a Gson converter for
 * snake_case JSON, and an interceptor that sets the User-Agent on every request. The constructor
 * then binds the API interface to the base URL, and the inherited api field serves the calls.
 * Failures of the call are not caught here and go to the caller.
 */
package com.linecorp.toss.core.geocoding;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.linecorp.toss.TossApplication;
import com.linecorp.toss.support.network.retrofit.GoogleSigningOkClient;
import com.linecorp.toss.support.network.retrofit.RetrofitClientSupport;
import com.linecorp.toss.support.util.SharedPreferenceUtils;
import com.linecorp.toss.support.util.TossUserAgentUtils;

import retrofit.RequestInterceptor;
import retrofit.client.Client;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;

public class GoogleGeocodingClient extends RetrofitClientSupport<GoogleGeocoderApi> {

    public GoogleGeocodingClient() {
        // The base URL can be replaced through the "GOOGLE_MAPS_API_URL" preference. "/geocode" is
        // appended either way, so the "/json" path of the interface resolves under the geocode
        // endpoint.
        initApi(GoogleGeocoderApi.class, SharedPreferenceUtils.getPreferenceString(TossApplication.getInstance(),
                "GOOGLE_MAPS_API_URL", "https://maps.googleapis.com/maps/api") + "/geocode");
    }

    @Override
    protected Client createClient() {
        return new GoogleSigningOkClient();
    }


    @Override
    protected Converter createConverter() {
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        return new GsonConverter(gson);
    }

    @Override
    protected RequestInterceptor createRequestInterceptor() {
        return new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader("User-Agent", TossUserAgentUtils.findAgentIfNotExistCreate());
            }
        };
    }

    @Override
    protected boolean needLog() {
        return false;
    }

    //+ for Service

    public GoogleGeocodingResponse reverseGeocoding(LatLng latLng, String regionLanguage, String region) {
        String latLngQueryParameterValue = createLatLngQueryParameter(latLng);
        String languageQueryParameterValue = regionLanguage;
        String regionQueryParameterValue = region;
        // The sensor parameter is always sent as false.
        return api.requestGeocoding(latLngQueryParameterValue, languageQueryParameterValue, regionQueryParameterValue, false);
    }

    private String createLatLngQueryParameter(LatLng latLng) {
        // Uses the default string form of each double, so 37.5665 and 126.978 give
        // "37.5665,126.978".
        return latLng.latitude + "," + latLng.longitude;
    }

}
