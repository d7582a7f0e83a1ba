/*
 * Full-screen map of media items clustered by location. onCreate takes the cluster handed over
 * through LocationClusteredItemHolder and closes if there is none. It requests the map only when
 * Play Services is available. onMapReady makes a ClusterManager the map's camera, marker and
 * info-window listener, zooms one level past the passed scale and loads the cluster's items.
 * Tapping a cluster or a single item wraps the tapped items in a new LocationClusteredItem, stores
 * it in the holder and opens LocationTimeLineActivity. Its result closes this map when every item
 * was deleted, and ItemDeleteEvent removes an item and re-clusters.
 */
package com.linecorp.toss.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.linecorp.toss.R;
import com.linecorp.toss.TossApplication;
import com.linecorp.toss.core.LocalMediaItemManager;
import com.linecorp.toss.core.clustering.TossScale;
import com.linecorp.toss.core.localmedia.LocalMediaItem;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.ui.ItemDeleteEvent;
import com.linecorp.toss.ui.LocationClusteredItemHolder;
import com.linecorp.toss.ui.location.LocationClusterRenderer;
import com.linecorp.toss.ui.location.LocationClusteredItem;
import com.nhncorp.nstatlog.ace.Ace;
import com.squareup.otto.Subscribe;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Location Full Map 을 그려주는 Activity.
 */
public class LocationMapActivity extends BaseFragmentActivity implements OnMapReadyCallback, ClusterManager.OnClusterClickListener<LocalMediaItem>, ClusterManager.OnClusterInfoWindowClickListener<LocalMediaItem>, ClusterManager.OnClusterItemClickListener<LocalMediaItem>, ClusterManager.OnClusterItemInfoWindowClickListener<LocalMediaItem> {
    private MapFragment mapFragment;
    private GoogleMap googleMap;

    private ClusterManager<LocalMediaItem> clusterManager;
    /**
     * Set from the holder in onCreate. Its item list is changed in place by deleteItem.
     */
    private LocationClusteredItem locationClusteredItem;

    private static final String LOG_TAG = LocationMapActivity.class.getSimpleName();
    private static final int PLAY_SERVICE_REQUEST_CODE = 10042;
    private static final int LOCATION_TIMELINE_REQUEST_CODE = 20002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_location_map);
        // MapFragment is a platform fragment, so it is looked up through getFragmentManager rather
        // than the support manager.
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.location_map_fragment);

        locationClusteredItem = LocationClusteredItemHolder.getData();
        // With no cluster handed over, the activity closes at once and sets up nothing.
        if (null == locationClusteredItem) {
            finish();
        } else {
            // When Play Services is missing, the map, title and buttons are never set up. The
            // error dialog's result then finishes the activity through PLAY_SERVICE_REQUEST_CODE.
            if (isGooglePlayServiceAvailable()) {
                mapFragment.getMapAsync(this);
                changeTitle(locationClusteredItem.getDisplayAddress());
                bindEvent();
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        // MapFragment 에 있는 Controller 중 My Location Button 은 사용하지 않기로 결정. (사용하지 않음.)
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(false);

        // No Map Toolbox
        uiSettings.setMapToolbarEnabled(false);

        // clusterManager stays null until the map is ready, and changeClusterItems depends on it.
        clusterManager = new ClusterManager<LocalMediaItem>(this, googleMap);
        clusterManager.setRenderer(new LocationClusterRenderer(this, googleMap, clusterManager));
        clusterManager.setOnClusterClickListener(this);
        clusterManager.setOnClusterInfoWindowClickListener(this);
        clusterManager.setOnClusterItemClickListener(this);
        clusterManager.setOnClusterItemInfoWindowClickListener(this);

        // The map forwards camera moves and marker and info-window taps to the ClusterManager. The
        // manager re-clusters on zoom and dispatches the taps to this activity's listeners.
        googleMap.setOnCameraChangeListener(clusterManager);
        googleMap.setOnMarkerClickListener(clusterManager);
        googleMap.setOnInfoWindowClickListener(clusterManager);

        Bundle bundle = getIntent().getExtras();
        // The caller must put a TossScale under this key; the cast and the zoom read below assume
        // it is present.
        TossScale tossScale = (TossScale) bundle.getSerializable("google_map_zoom_level");

        // 전달받은 Zoom Level 보다 한 단계 더 확대.
        float zoomLevel = tossScale.getGoogleZoomLevel() + (float) 1;
        LatLng latLng = locationClusteredItem.getRepresentLatLng();

        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel);
        googleMap.animateCamera(update);

        changeClusterItems(locationClusteredItem.getItems());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Whatever the Play Services dialog returns, the map screen closes.
        if (PLAY_SERVICE_REQUEST_CODE == requestCode) {
            finish();
        } else {
            // Results from request code 20001 and from the timeline screen are handled alike. Only
            // RESULT_OK with detail_all_item_deleted set to true closes the map.
            if (20001 == requestCode
                    || LOCATION_TIMELINE_REQUEST_CODE == requestCode) {
                switch (resultCode) {
                    case RESULT_OK: {
                        // 이미지 전부 삭제되었으면 Map Activity 도 종료.
                        boolean isAllDeleted = data.getBooleanExtra("detail_all_item_deleted", false);
                        if (isAllDeleted) {
                            finish();
                        }
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A restored instance is not rebuilt; control goes back to MainActivity instead.
        startMainActivityWhenRestore();
    }

    private void changeTitle(String displayAddress) {
        View view;
        TextView titleText;

        // A null or empty address falls back to the unknown_location string.
        if (StringUtils.isEmpty(displayAddress)) {
            displayAddress = getString(R.string.unknown_location);
        }

        view = findViewById(R.id.full_map_title_text);
        titleText = (TextView) view;
        titleText.setText(displayAddress);
    }

    private void bindEvent() {
        // 상단 Bar 의 Close Button Event 처리.
        View view = findViewById(R.id.full_map_close_image);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Ace.client().nClick("location", "loc*a", "loc*a.mfback", "");
                finish();
            }
        });

        // 상단 Bar 의 All Photo Button Event 처리.
        // 전체 사진들을 보여주는 화면으로 전이.
        view = findViewById(R.id.full_map_all_photo);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks arriving before onMapReady has run are ignored.
                if (null == LocationMapActivity.this.googleMap || null == clusterManager) {
                    return;
                }

                Ace.client().nClick("location", "loc*a", "loc*a.mfall", "");

                // The button hides after its first use, and nothing here shows it again.
                v.setVisibility(View.GONE);

                String displayLocation = getString(R.string.all_photo);
                changeTitle(displayLocation);

                // 새로운 전체 사진을 위한 Item Instance 생성.
                LocationClusteredItem locationClusteredItem = new LocationClusteredItem(LocationMapActivity.this.locationClusteredItem.getRepresentLatLng());
                locationClusteredItem.setDisplayAddress(displayLocation);

                // 아래에서 또 쓰이기 때문에 변수로 뺌.
                LocalMediaItemManager localMediaItemManager = TossApplication.getInstance().getLocalMediaItemManager();
                // Every item with a valid location is fetched from the shared manager, not only
                // this cluster's items.
                List<LocalMediaItem> validLocationItems = localMediaItemManager.getValidLocationItems();
                locationClusteredItem.addItems(validLocationItems, new Date().getTime());

                // 현재 Scale 은 최 상단으로.
                GoogleMap googleMap = mapFragment.getMap();
                // The camera moves to the widest zoom the map allows, still centred on the
                // original cluster's position, and then all located items are re-clustered.
                float minZoomLevel = googleMap.getMinZoomLevel();

                // 그려주기 위한 기준점은 Current Location 의 중심으로.
                LatLng latLng = LocationMapActivity.this.locationClusteredItem.getRepresentLatLng();

                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, minZoomLevel);
                LocationMapActivity.this.googleMap.animateCamera(update);

                changeClusterItems(validLocationItems);
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Every close of this screen, whether from the button, a result or a missing cluster,
        // plays this exit animation.
        overridePendingTransition(R.anim.scale_up_and_fadein, R.anim.left_out);
    }

    private boolean isGooglePlayServiceAvailable() {
        boolean isAvailable;

        // Any result other than SUCCESS shows Play Services' own error dialog, which reports back
        // under PLAY_SERVICE_REQUEST_CODE.
        int playServiceAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(LocationMapActivity.this);

        if (playServiceAvailable == ConnectionResult.SUCCESS) {
            isAvailable = true;
        } else {
            TossLog.w(LOG_TAG, "GOOGLE PLAY SERVICE NOT AVAILABLE~~");
            GooglePlayServicesUtil.showErrorDialogFragment(
                    playServiceAvailable,
                    LocationMapActivity.this,
                    PLAY_SERVICE_REQUEST_CODE);

            isAvailable = false;
        }

        return isAvailable;
    }

    /**
     * Delivered over the event bus this activity joins in BaseFragmentActivity. The item is
     * removed from the handed-over cluster's list itself, and the map is re-clustered from that
     * list.
     */
    @Subscribe
    public void deleteItem(ItemDeleteEvent e) {
        List<LocalMediaItem> items = locationClusteredItem.getItems();
        items.remove(e.getItem());

        changeClusterItems(items);
    }

    /**
     * The order is a full reset: clear, add, then cluster. Without the final cluster call, the
     * markers on the map would not reflect the new items.
     */
    private void changeClusterItems(List<LocalMediaItem> items) {
        clusterManager.clearItems();
        clusterManager.addItems(items);
        clusterManager.cluster();
    }

    @Override
    public boolean onClusterClick(Cluster<LocalMediaItem> cluster) {
        Ace.client().nClick("location", "loc*a", "loc*a.mfthumb", "");
        
        LocationClusteredItem locationClusteredItem = new LocationClusteredItem(cluster.getPosition());
        locationClusteredItem.addItems(cluster.getItems(), new Date().getTime());
        startLocationTimeLineActivity(locationClusteredItem);

        return true;
    }

    @Override
    public boolean onClusterItemClick(LocalMediaItem item) {
        Ace.client().nClick("location", "loc*a", "loc*a.mfthumb", "");
        LocationClusteredItem locationClusteredItem = new LocationClusteredItem(item.getPosition());
        locationClusteredItem.addItem(item, new Date().getTime());
        startLocationTimeLineActivity(locationClusteredItem);
        return true;
    }

    /**
     * The current camera zoom travels in the intent, and the items travel through the static
     * holder. Nothing happens until the map is ready.
     */
    private void startLocationTimeLineActivity(LocationClusteredItem item) {
        if (null != googleMap) {
            Intent intent = new Intent(LocationMapActivity.this, LocationTimeLineActivity.class);

            float zoom = googleMap.getCameraPosition().zoom;
            intent.putExtra(LocationTimeLineActivity.INTENT_TOSS_ZOOM, zoom);

            LocationClusteredItemHolder.setData(item);
            startActivityForResult(intent, LOCATION_TIMELINE_REQUEST_CODE);
            overridePendingTransition(R.anim.right_in, R.anim.scale_down_and_fadeout);
        }
    }

    /**
     * Info-window clicks are accepted but deliberately do nothing.
     */
    @Override
    public void onClusterInfoWindowClick(Cluster<LocalMediaItem> cluster) {

    }

    @Override
    public void onClusterItemInfoWindowClick(LocalMediaItem item) {

    }
}
