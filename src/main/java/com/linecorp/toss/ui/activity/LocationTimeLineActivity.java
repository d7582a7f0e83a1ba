/*
 * Hosts LocationTimeLineFragment, built with the zoom level passed in the intent. Back presses go
 * to the fragment for approval, and a restored instance redirects to MainActivity.
 */
package com.linecorp.toss.ui.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.linecorp.toss.R;
import com.linecorp.toss.ui.BackPressAware;
import com.linecorp.toss.ui.location.LocationTimeLineFragment;

/**
 * Location TimeLine 을 그려주는 Activity.
 * Location Cluster 에 Clustering 되어진 Item 들의 최신 순서대로 나열.
 */
public class LocationTimeLineActivity extends BaseFragmentActivity{

	private static final String TAG_FRAGMENT = "LOCATION_TIMELINE_FRAGMENT";
	public static final String INTENT_TOSS_ZOOM = "TOSS_ZOOM";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_container);

		Bundle intentExtra = getIntent().getExtras();
		// getFloat yields 0 when the zoom extra is absent, while a missing extras bundle would
		// throw here.
		float zoomLevel= intentExtra.getFloat(INTENT_TOSS_ZOOM);
		
		Fragment frag = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
		// The fragment is added only when none is already attached under this tag, which avoids a
		// duplicate after recreation.
		if (null == frag) {
			FragmentTransaction ft =  getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.root_container, LocationTimeLineFragment.newInstance(zoomLevel), TAG_FRAGMENT);
			ft.commit();
		}
	}

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		startMainActivityWhenRestore();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.scale_up_and_fadein, R.anim.left_out);
	}

	@Override
	public void onBackPressed() {
		// Back is carried out only when the tagged fragment exists, implements BackPressAware and
		// allows it. In every other case the press is swallowed.
		Fragment frag = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
		if (null != frag) {
			if (frag instanceof BackPressAware) {
				BackPressAware backPressAware = (BackPressAware) frag;
				if(backPressAware.allowBackPressed()) {
					super.onBackPressed();
				}
			}
		}
	}
}
