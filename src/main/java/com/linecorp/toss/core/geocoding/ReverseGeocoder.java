/*
 * Resolves a coordinate to a TossAddress. It checks a disk cache first and calls the Google API
 * only on a miss while the network is up. Language and region come from the default locale, read
 * once in the constructor, so a later locale change affects neither the requests nor the cache
 * keys of this instance. Only converted addresses are cached, so a failed lookup is retried on the
 * next call. The API call blocks the calling thread.
 */
package com.linecorp.toss.core.geocoding;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.cache.CacheSpec;
import com.linecorp.toss.support.cache.CacheStorageType;
import com.linecorp.toss.support.cache.SingleValueDiskCache;
import com.linecorp.toss.support.util.NetworkUtils;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ReverseGeocoder {
    private static final String LOG_TAG = ReverseGeocoder.class.getSimpleName();

    private static final int CACHE_VERSION = 2;
    private static final int ONE_MEGA_BYTES = 1 * 1024 * 1024;
    private static final String CACHE_DIRECTORY = "reverse_geocoding";

    private final Context applicationContext;
    private final GoogleGeocodingClient googleGeocodingClient;
    private final TossAddressConverter converter;

    private final SingleValueDiskCache diskCache;

    private final String languageCode;
    private final String regionCode;

    public ReverseGeocoder(Context context) {
        // Keeps only the application context, so holding this object does not keep an Activity
        // alive.
        this.applicationContext = context.getApplicationContext();
        this.googleGeocodingClient = new GoogleGeocodingClient();
        this.converter = new TossAddressConverter();

        this.diskCache = new SingleValueDiskCache(context, createCacheSpec());
        this.languageCode = findLanguageCode();
        this.regionCode = findRegionCode();
    }

    private CacheSpec createCacheSpec() {
        return new CacheSpec(CacheStorageType.INTERNAL, CACHE_DIRECTORY, CACHE_VERSION, ONE_MEGA_BYTES, true);
    }

    public ReverseGeocodingResult reverseGeocoding(LatLng latLng) {
        String diskCacheKey = createDiskCacheKey(latLng, languageCode);
        TossAddress tossAddress = (TossAddress) diskCache.get(diskCacheKey);
        ReverseGeocodingResult reverseGeocodingResult;
        if (tossAddress != null) {
            // A cache hit is reported as OK without any network check.
            reverseGeocodingResult = ReverseGeocodingResult.valueOf(tossAddress);
        } else {
            boolean networkNotAvailable = NetworkUtils.isNotAvailableNetwork(applicationContext);
            if (networkNotAvailable) {
                // With no network and no cached value, the result has a null address and nothing
                // is cached.
                reverseGeocodingResult = ReverseGeocodingResult.valueOfNetworkUnAvailable();
            } else {
                GoogleGeocodingResponse response = reverseGeocodingByGoogleApi(latLng);
                // A null response from a failed call converts to null, which valueOf reports as
                // FAIL.
                tossAddress = converter.convert(response);
                if (tossAddress != null) {
                    // Only non-null addresses are stored, so the cast on read holds for keys
                    // written here.
                    diskCache.put(diskCacheKey, tossAddress);
                }
                reverseGeocodingResult = ReverseGeocodingResult.valueOf(tossAddress);
            }
        }
        return reverseGeocodingResult;
    }

    private String createDiskCacheKey(LatLng latLng, String languageCode) {
        String latKeyPart = StringUtils.replaceChars(String.valueOf(latLng.latitude), ".", "_");
        String lngKeyPart = StringUtils.replaceChars(String.valueOf(latLng.longitude), ".", "_");
        // Dots become underscores and the parts are joined by "-". For example 37.5665, 126.978
        // with language ko_KR give "37_5665-126_978-ko_kr". Any change in the last digit of either
        // coordinate gives a different key.
        return latKeyPart + "-" + lngKeyPart + "-" + languageCode.toLowerCase();
    }

    private GoogleGeocodingResponse reverseGeocodingByGoogleApi(LatLng latLng) {
        GoogleGeocodingResponse response = null;
        try {
            // Any exception from the call is logged and turned into a null response, so
            // reverseGeocoding never sees it.
            response = googleGeocodingClient.reverseGeocoding(latLng, languageCode, regionCode);
        } catch (Exception e) {
            TossLog.w(LOG_TAG, "Google GeoCoder Api Error", e);
        }
        return response;
    }

    private String findLanguageCode() {
        Locale locale = Locale.getDefault();
        // Locale.toString gives forms such as "ko_KR", used both as the API language value and in
        // the cache key.
        return locale.toString();
    }

    private String findRegionCode() {
        Locale locale = Locale.getDefault();
        // Two-letter country such as "KR", or empty when the default locale has no country.
        return locale.getCountry();
    }

}
