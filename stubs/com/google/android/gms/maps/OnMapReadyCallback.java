package com.google.android.gms.maps;

/**
 * Stand-in for Google Play services' maps OnMapReadyCallback: receives the map from
 * MapFragment.getMapAsync.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
