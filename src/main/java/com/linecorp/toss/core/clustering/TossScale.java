/*
 * Defines four map scales, each with a distance in meters and a map zoom level, and chooses which
 * field of a TossAddress names a place at that scale.
 */
package com.linecorp.toss.core.clustering;

import com.linecorp.toss.core.geocoding.TossAddress;

public enum TossScale {

    /**
     * Meters grow tenfold per step from TOWN to COUNTRY while the zoom level falls; for example,
     * CITY pairs 10000 meters with zoom 10 and shows admin area level 2.
     */
    TOWN  (1000, 14.0f) {
        public String createDisplayAddress(TossAddress tossAddress) {
            return tossAddress.getAdminAreaLevel3();
        }
    },
    CITY  (10000, 10.0f) {
        public String createDisplayAddress(TossAddress tossAddress) {
            return tossAddress.getAdminAreaLevel2();
        }
    },

    STATE (100000, 7.0f) {
        public String createDisplayAddress(TossAddress tossAddress) {
            return tossAddress.getAdminAreaLevel1();
        }
    },
    COUNTRY (1000000, 4.0f) {
        public String createDisplayAddress(TossAddress tossAddress) {
            return tossAddress.getCountry();
        }
    };

    private final int meter;
    private final float googleZoomLevel;

    TossScale(int meter, float googleZoomLevel) {
        this.meter = meter;
        this.googleZoomLevel = googleZoomLevel;
    }

    public abstract String createDisplayAddress(TossAddress tossAddress);

    public int getMeter() {
        return meter;
    }

    public float getGoogleZoomLevel() {
        return googleZoomLevel;
    }
}
