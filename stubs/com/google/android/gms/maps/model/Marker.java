package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * Stand-in for Google Play services' maps Marker: a marker on a GoogleMap, made by
 * GoogleMap.addMarker from MarkerOptions. remove() takes it off the map's marker list.
 */
public final class Marker {

    private final Collection<Marker> owner;
    private final String title;
    private final BitmapDescriptor icon;
    private volatile LatLng position;

    /**
     * @param owner the map's marker list, which holds this marker until remove()
     */
    public Marker(MarkerOptions options, Collection<Marker> owner) {
        this.owner = owner;
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void remove() {
        owner.remove(this);
    }

    @Override
    public String toString() {
        return "Marker{position=" + position + ", title=" + title + ", icon=" + (icon != null) + "}";
    }
}
