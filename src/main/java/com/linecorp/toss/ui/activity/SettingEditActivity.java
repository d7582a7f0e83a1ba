package com.linecorp.toss.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.linecorp.toss.R;
import com.linecorp.toss.ui.setting.SettingEditProfileFragment;

/**
 * Profile entry of a guest sign-up, opened by LoginActivity for a result. The fragment sets
 * RESULT_OK and finishes once the profile is registered; leaving it any other way gives
 * RESULT_CANCELED.
 */
public class SettingEditActivity extends BaseFragmentActivity {

	private static final String TAG_FRAGMENT = "SETTING_EDIT_PROFILE_FRAGMENT";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_container);

		// On recreation the fragment manager restores the tagged fragment, so a new one is added
		// only when none exists.
		Fragment frag = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
		if (null == frag) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.root_container, SettingEditProfileFragment.newInstance(true), TAG_FRAGMENT);
			ft.commit();
		}
	}

	/**
	 * The reverse of the animation LoginActivity opens this screen with.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.scale_up_and_fadein, R.anim.top_down);
	}
}
