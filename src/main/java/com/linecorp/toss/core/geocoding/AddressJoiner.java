/*
 * Contract for merging a list of address parts into one string, given a country code.
 */
package com.linecorp.toss.core.geocoding;

import java.util.List;

public interface AddressJoiner {
    public String join(List<String> items, String countryCode);
}
