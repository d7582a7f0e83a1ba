/*
 * Immutable pair of a lookup status and the address it produced. The factories tie the two
 * together: OK always carries a non-null address, while FAIL and NETWORK_UNAVAILABLE carry null.
 * Callers check isSuccess before reading the address.
 */
package com.linecorp.toss.core.geocoding;

public class ReverseGeocodingResult {
    private final ReverseGeocodingStatus reverseGeocodingStatus;
    private final TossAddress tossAddress;

    private ReverseGeocodingResult(ReverseGeocodingStatus reverseGeocodingStatus, TossAddress tossAddress) {
        this.reverseGeocodingStatus = reverseGeocodingStatus;
        this.tossAddress = tossAddress;
    }

    //+ FACTORY METHOD

    public static ReverseGeocodingResult valueOf(TossAddress tossAddress) {
        // The status follows from the address alone, so callers pass the converter's output
        // unchanged.
        ReverseGeocodingStatus reverseGeocodingStatus = tossAddress != null ? ReverseGeocodingStatus.OK : ReverseGeocodingStatus.FAIL;
        return new ReverseGeocodingResult(reverseGeocodingStatus, tossAddress);
    }

    public static ReverseGeocodingResult valueOfNetworkUnAvailable() {
        return new ReverseGeocodingResult(ReverseGeocodingStatus.NETWORK_UNAVAILABLE, null);
    }

    //+ PUBLIC METHOD

    public ReverseGeocodingStatus getReverseGeocodingStatus() {
        return reverseGeocodingStatus;
    }

    public TossAddress getTossAddress() {
        return tossAddress;
    }

    public boolean isSuccess() {
        // NETWORK_UNAVAILABLE counts as unsuccessful, the same as FAIL.
        return ReverseGeocodingStatus.OK == reverseGeocodingStatus;
    }

    //+ INNER CLASS

    public enum ReverseGeocodingStatus {
        OK,
        FAIL,
        NETWORK_UNAVAILABLE,
        ;
    }

}
