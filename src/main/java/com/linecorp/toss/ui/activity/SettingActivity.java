package com.linecorp.toss.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.linecorp.toss.R;
import com.linecorp.toss.ui.setting.SettingMainFragment;

/**
 * Settings screen. Shows SettingMainFragment; its sub-screens are added on the back stack, so
 * Back pops them before it closes the screen.
 */
public class SettingActivity extends BaseFragmentActivity {

	private static final String TAG_FRAGMENT = "SETTING_MAIN_FRAGMENT";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_container);

		// On recreation the fragment manager restores the tagged fragment, so a new one is added
		// only when none exists.
		Fragment frag = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
		if (null == frag) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.root_container, new SettingMainFragment(), TAG_FRAGMENT);
			ft.commit();
		}
	}

	/**
	 * The reverse of the animation MyTossFragment opens this screen with.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.scale_up_and_fadein, R.anim.left_out);
	}
}
