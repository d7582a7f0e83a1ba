package com.linecorp.toss.core.geocoding;

import com.linecorp.toss.support.ObjectSupport;

import java.util.List;

/**
 * Response of the Google Geocoding API. GoogleGeocodingClient parses it with
 * LOWER_CASE_WITH_UNDERSCORES, so results, address_components, long_name, short_name and types map
 * onto the fields below.
 */
public class GoogleGeocodingResponse extends ObjectSupport {
    private List<GeocodingItem> results;

    public GoogleGeocodingResponse(List<GeocodingItem> results) {
        this.results = results;
    }

    public List<GeocodingItem> getResults() {
        return results;
    }

    /**
     * One result: the components of one address.
     */
    public static class GeocodingItem extends ObjectSupport {
        private List<AddressComponent> addressComponents;

        public GeocodingItem(List<AddressComponent> addressComponents) {
            this.addressComponents = addressComponents;
        }

        public List<AddressComponent> getAddressComponents() {
            return addressComponents;
        }

        /**
         * One part of an address, e.g. long name "대한민국", short name "KR", types ["country",
         * "political"].
         */
        public static class AddressComponent extends ObjectSupport {
            private String longName;
            private String shortName;
            private List<String> types;

            public AddressComponent(String longName, String shortName, List<String> types) {
                this.longName = longName;
                this.shortName = shortName;
                this.types = types;
            }

            public String getLongName() {
                return longName;
            }

            public String getShortName() {
                return shortName;
            }

            public List<String> getTypes() {
                return types;
            }
        }
    }
}
