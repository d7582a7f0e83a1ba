/*
 * Turns a Google geocoding response into a TossAddress by scanning each result's address
 * components for Google type names. Country, level 1 and level 2 each take a single long name.
 * Level 3 is built from possibly several names, merged by a joiner picked from the device locale,
 * and the response's country code chooses the separator. Empty upper levels are then filled from
 * the level below, so a sparse response still fills every field it can.
 */
package com.linecorp.toss.core.geocoding;

import com.linecorp.toss.support.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class TossAddressConverter {

    /**
     * Country long name and short code taken from the same component; both stay null when no
     * component has the country type.
     */
    private static class CountryAndCode {
        private final String country;
        private final String countryCode;
        public CountryAndCode(String country, String countryCode) {
            this.country = country;
            this.countryCode = countryCode;
        }
        public String getCountry() {
            return country;
        }
        public String getCountryCode() {
            return countryCode;
        }

    }

    public TossAddress convert(GoogleGeocodingResponse response) {
        TossAddress address = null;
        // A null response or an empty result list gives null, which callers report as a failed
        // lookup.
        if (response != null) {
            List<GoogleGeocodingResponse.GeocodingItem> items = response.getResults();
            if (!CollectionUtils.isEmpty(items)) {
                CountryAndCode countryAndCode = findCountryAndCode(items);
                String adminAreaLevel1 = findOneItem(items, Arrays.asList("administrative_area_level_1"));
                // Inside one component, locality is checked before administrative_area_level_2,
                // but across components the first one matching either type wins.
                String adminAreaLevel2 = findOneItem(items, Arrays.asList("locality", "administrative_area_level_2"));
                String adminAreaLevel3 = compositeAdminAreaLevel3(items, countryAndCode.getCountryCode());

                String country = countryAndCode.getCountry();

                // Fallbacks run bottom-up so one value can climb several levels: if only level 3
                // is set to S, then level 2, level 1 and the country all become S.
                if (StringUtils.isEmpty(adminAreaLevel2)) {
                    adminAreaLevel2 = adminAreaLevel3; //adminAreaLevel3
                }
                if (StringUtils.isEmpty(adminAreaLevel1)) {
                    adminAreaLevel1 = adminAreaLevel2; //adminAreaLevel2
                }
                if (StringUtils.isEmpty(country)) {
                    country = adminAreaLevel1; //adminAreaLevel1
                }
                address = new TossAddress(country, adminAreaLevel1, adminAreaLevel2, adminAreaLevel3);
            }
        }
        return address;
    }

    private CountryAndCode findCountryAndCode(List<GoogleGeocodingResponse.GeocodingItem> items) {
        String country = null;
        String countryCode = null;
        // The check at the start of each result stops the scan once a country is set, so the first
        // result with a country component supplies it; within that result the last such component
        // wins.
        for (GoogleGeocodingResponse.GeocodingItem eachItem : items) {
            List<GoogleGeocodingResponse.GeocodingItem.AddressComponent> addressComponents = eachItem.getAddressComponents();
            if (StringUtils.isNotEmpty(country)) { //이미 값이 정해진 경우
                break;
            }
            for (GoogleGeocodingResponse.GeocodingItem.AddressComponent eachComponent : addressComponents) {
                if (eachComponent.getTypes().contains("country")) {
                    country = eachComponent.getLongName();
                    countryCode = eachComponent.getShortName(); //Ex) 대한민국 -> KR
                }
            }
        }
        return new CountryAndCode(country, countryCode);
    }

    //+ sublocality, administrative_area_level_3 항목들을 locale에 맞는 joiner로 합성한다. 없으면 establishment, route 항목 하나로 대체한다.
    private String compositeAdminAreaLevel3(List<GoogleGeocodingResponse.GeocodingItem> items, String countryCode) {
        // findMultiItem returns an empty list, never null, when nothing matches.
        List<String> adminAreaLevel3Arrays = findMultiItem(items, Arrays.asList("sublocality", "administrative_area_level_3"));
        if (CollectionUtils.isEmpty(adminAreaLevel3Arrays)) {
            // If this fallback also finds nothing, the empty list still goes to the joiner.
            String alternativeAdminAreaLevel3 = findOneItem(items, Arrays.asList("establishment", "route"));
            if (StringUtils.isNotEmpty(alternativeAdminAreaLevel3)) {
                adminAreaLevel3Arrays = Arrays.asList(alternativeAdminAreaLevel3);
            }
        }
        // The joiner follows the device's default locale, not the response's country; the country
        // code, possibly null, only picks the separator.
        AddressJoiner addressJoiner = AddressJoinerFactory.create(Locale.getDefault());
        return addressJoiner.join(adminAreaLevel3Arrays, countryCode);
    }

    /**
     * Returns the long name of the first component, in result and then component order, that has
     * any of the target types; null when none match.
     */
    private String findOneItem(List<GoogleGeocodingResponse.GeocodingItem> items, List<String> targetTypes) {
        for (GoogleGeocodingResponse.GeocodingItem eachItem : items) {
            List<GoogleGeocodingResponse.GeocodingItem.AddressComponent> addressComponents = eachItem.getAddressComponents();
            for (GoogleGeocodingResponse.GeocodingItem.AddressComponent eachComponent : addressComponents) {
                List<String> types = eachComponent.getTypes();
                for (String targetType : targetTypes) {
                    if (types.contains(targetType)) {
                        return eachComponent.getLongName();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Collects names only from the first result that gives a match and stops before the next one.
     * A component with several target types is added once for each type that matches.
     */
    private List<String> findMultiItem(List<GoogleGeocodingResponse.GeocodingItem> items, List<String> targetTypes) {
        List<String> result = new ArrayList<String>();
        for (GoogleGeocodingResponse.GeocodingItem eachItem : items) {
            List<GoogleGeocodingResponse.GeocodingItem.AddressComponent> addressComponents = eachItem.getAddressComponents();
            if (CollectionUtils.isNotEmpty(result)) {
                break;
            }
            for (GoogleGeocodingResponse.GeocodingItem.AddressComponent eachComponent : addressComponents) {
                List<String> types = eachComponent.getTypes();
                for (String targetType : targetTypes) {
                    if (types.contains(targetType)) {
                        result.add(eachComponent.getLongName());
                    }
                }
            }
        }
        return result;
    }

}
