/*
 * Two-valued network state: either available or unavailable.
 */
package com.linecorp.toss;

public enum TossNetworkStatus {
    AVAILABLE,
    UNAVAILABLE
}
