package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' MapFragment: an android.app.Fragment whose view is a plain
 * view (no tiles are drawn). It holds one GoogleMap, made with its first view.
 */
public class MapFragment extends Fragment {

    private static final int MAP_BACKGROUND_COLOR = Color.rgb(229, 227, 223);

    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<OnMapReadyCallback>();
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getActivity());
        view.setBackgroundColor(MAP_BACKGROUND_COLOR);
        if (map == null) {
            map = new GoogleMap(view);
        } else {
            map.setView(view);
        }
        for (OnMapReadyCallback each : pendingCallbacks) {
            postMapReady(each);
        }
        pendingCallbacks.clear();
        return view;
    }

    /**
     * The map, or null while the fragment has no view yet.
     */
    public GoogleMap getMap() {
        return map;
    }

    /**
     * Hands the map to the callback on the main thread, once the fragment has its view.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            pendingCallbacks.add(callback);
        } else {
            postMapReady(callback);
        }
    }

    private void postMapReady(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
