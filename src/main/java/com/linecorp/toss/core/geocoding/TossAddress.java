/*
 * Immutable value holding a country and three administrative levels as strings, any of which may
 * be null. ReverseGeocoder stores instances in its disk cache and returns them inside its results.
 */
package com.linecorp.toss.core.geocoding;

import com.linecorp.toss.support.ObjectSupport;

import java.io.Serializable;

public class TossAddress extends ObjectSupport implements Serializable {
    /**
     * Fixed ID for the serialized form. Changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 6007537817883258387L;

    private final String country;
    private final String adminAreaLevel1;
    private final String adminAreaLevel2;
    private final String adminAreaLevel3;

    public TossAddress(String country, String adminAreaLevel1, String adminAreaLevel2, String adminAreaLevel3) {
        this.country = country;
        this.adminAreaLevel1 = adminAreaLevel1;
        this.adminAreaLevel2 = adminAreaLevel2;
        this.adminAreaLevel3 = adminAreaLevel3;
    }

    public String getCountry() {
        return country;
    }

    public String getAdminAreaLevel1() {
        return adminAreaLevel1;
    }

    public String getAdminAreaLevel2() {
        return adminAreaLevel2;
    }

    public String getAdminAreaLevel3() {
        return adminAreaLevel3;
    }

}
