/*
 * Builds Google Static Maps image URLs with a group of markers. One entry point takes a cluster
 * and adds its farthest item positions around a representative point; the other takes one
 * representative point per cluster. Both paths format the points through createLatLngParameters,
 * which caps them at five. They then add fixed size, locale, center and zoom parameters in
 * createBuilder. Finally buildUri adds either the app API key or a client id plus an HMAC
 * signature, depending on whether GoogleMapSigningKeyHolder holds a signing key.
 */
package com.linecorp.toss.core.google;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.linecorp.toss.R;
import com.linecorp.toss.TossApplication;
import com.linecorp.toss.core.clustering.TossScale;
import com.linecorp.toss.core.localmedia.LocalMediaItem;
import com.linecorp.toss.support.util.ClusterUtils;
import com.linecorp.toss.support.util.SharedPreferenceUtils;
import com.linecorp.toss.ui.location.LocationClusteredItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GoogleStaticMapUriHelper {
    private static final String TOSS_MARKER_ICON = "http://goo.gl/l05h7o";

    private static final String BASE_URL = "http://maps.googleapis.com/maps/api";

    /**
     * The total includes the representative point, so the cluster path adds at most four other
     * positions.
     */
    private static final int MAX_MARKER = 5;
    private static final int DEFAULT_SCALE = 2;
    private static final boolean DEFAULT_SENSOR = false;
    /**
     * The size parameter is divided by the scale: 640/2 by 276/2 gives "320x138", which at scale 2
     * yields an image of 640x276 pixels.
     */
    private static final int DEFAULT_WIDTH = 640;
    private static final int DEFAULT_HEIGHT = 276;

    /**
     * One signer per helper; it caches the decoded key after its first successful use.
     */
    private UrlSigner urlSigner = new UrlSigner();

    /**
     * The representative point is always the first marker and the map's center; the zoom comes
     * from the scale's Google zoom level.
     */
    public String createGoogleStaticMapUri(LatLng representLatLng, LocationClusteredItem clusteredItem, TossScale tossScale) {
        List<LatLng> representLatLngs = new ArrayList<LatLng>();

        representLatLngs.add(representLatLng);

        // Keyed by distance, so items at exactly the same distance overwrite each other and only
        // the last one is kept; for example, two photos from the same spot produce one marker.
        Map<Double, LatLng> latLngByDistance = new HashMap<Double, LatLng>();

        for (LocalMediaItem each : clusteredItem.getItems()) {
            LatLng position = each.getPosition();
            double distanceMeter = ClusterUtils.fastDistanceMeters(Math.toRadians(representLatLng.latitude), Math.toRadians(representLatLng.longitude),
                    Math.toRadians(position.latitude), Math.toRadians(position.longitude));
            latLngByDistance.put(distanceMeter, position);
        }

        // farthest items first, so the markers span the cluster
        List<Double> distances = new ArrayList<Double>(latLngByDistance.keySet());
        Collections.sort(distances, Collections.reverseOrder());

        // Four positions plus the representative point fill MAX_MARKER.
        int end = Math.min(distances.size(), 4);
        List<Double> targetDistances = distances.subList(0, end);

        for (Double each : targetDistances) {
            LatLng latLng = latLngByDistance.get(each);

            // Skips the representative point itself, since it is already first; if it is among the
            // four farthest, fewer than four extra markers are added.
            if (latLng != null && !latLng.equals(representLatLng)) {
                representLatLngs.add(latLng);
            }
        }

        List<String> latLngParameters = createLatLngParameters(representLatLngs);

        Uri.Builder builder = createBuilder(representLatLng, tossScale.getGoogleZoomLevel(), latLngParameters);

        return buildUri(builder);
    }

    /**
     * Places one marker at each cluster's representative point, keeping only the first five. The
     * float zoom is truncated later in createBuilder.
     */
    public String createGoogleStaicMapUri(LatLng representLatLng, List<LocationClusteredItem> clusteredItems, float zoom) {
        List<LatLng> representLatLngs = new ArrayList<LatLng>();
        for (LocationClusteredItem each : clusteredItems) {
            representLatLngs.add(each.getRepresentLatLng());
        }

        List<String> latLngParameters = createLatLngParameters(representLatLngs);

        Uri.Builder builder = createBuilder(representLatLng, zoom, latLngParameters);

        return buildUri(builder);
    }

    private String buildUri(Uri.Builder builder) {
        String signingKey = GoogleMapSigningKeyHolder.getInstance().getSigningKey();

        String uri;
        // StringUtils.isEmpty also covers the null that the holder returns after a decrypt error,
        // so that case falls back to the API key.
        if (StringUtils.isEmpty(signingKey)) {
            builder.appendQueryParameter("key", TossApplication.getInstance().getString(R.string.google_api_key));

            Uri uriBuilt = builder.build();
            uri = uriBuilt.toString();
        } else {
            builder.appendQueryParameter("client", "gme-YOUR_CLIENT_ID");

            Uri parameterAddedUri = builder.build();
            // Signing comes after every parameter has been appended, because the signature covers
            // the whole encoded path and query.
            uri = urlSigner.sign(parameterAddedUri, signingKey);
        }

        return uri;
    }

    private Uri.Builder createBuilder(LatLng representLatLng, float zoom, List<String> latLngParameters) {
        // A "GOOGLE_MAPS_API_URL" preference can replace BASE_URL; "/staticmap" is appended to
        // whichever value is used.
        Uri.Builder builder = Uri.parse(SharedPreferenceUtils.getPreferenceString(TossApplication.getInstance(),
                "GOOGLE_MAPS_API_URL", BASE_URL) + "/staticmap").buildUpon();
        builder.appendQueryParameter("size", DEFAULT_WIDTH / DEFAULT_SCALE + "x" + DEFAULT_HEIGHT / DEFAULT_SCALE);
        builder.appendQueryParameter("scale", Integer.toString(DEFAULT_SCALE));
        builder.appendQueryParameter("sensor", DEFAULT_SENSOR ? "true" : "false");
        builder.appendQueryParameter("language", findLanguageCode());
        builder.appendQueryParameter("region", findCountryCode());
        builder.appendQueryParameter("center", createLatLngQueryParameter(representLatLng));
        // The cast truncates, so a zoom of 14.7 is sent as 14.
        builder.appendQueryParameter("zoom", Integer.toString((int) zoom));

        String latLngParameterQuery = TextUtils.join("|", latLngParameters);

        String marker = "scale:" + DEFAULT_SCALE + "|icon:" + createIconUrlParameter();
        // Style entries come first, then the locations, all joined by "|", for example
        // "scale:2|icon:<url>|37.5,127.0|37.6,127.1".
        builder.appendQueryParameter("markers", marker + "|" + latLngParameterQuery);
        return builder;
    }

    private List<String> createLatLngParameters(List<LatLng> representLatLngs) {
        int size = Math.min(representLatLngs.size(), MAX_MARKER);

        List<String> result = new ArrayList<String>();
        for (int i = 0; i < size; i++) {
            LatLng each = representLatLngs.get(i);
            result.add(createLatLngQueryParameter(each));
        }
        return result;
    }

    private String findLanguageCode() {
        Locale locale = Locale.getDefault();

        // Locale.toString gives forms such as "en_US" or "ko_KR", not a bare language code.
        return locale.toString();
    }

    private String findCountryCode() {
        Locale locale = Locale.getDefault();

        // This is empty when the default locale has no country.
        return locale.getCountry();
    }

    private String createIconUrlParameter() {
        return TOSS_MARKER_ICON;
    }

    private String createLatLngQueryParameter(LatLng latLng) {
        // Uses the default double formatting, for example "37.5,127.0".
        return latLng.latitude + "," + latLng.longitude;
    }
}
