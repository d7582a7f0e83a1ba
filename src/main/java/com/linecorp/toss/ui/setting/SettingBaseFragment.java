/*
 * Base for the setting screens. It finds the navigation title and back button in onViewCreated,
 * then in onActivityCreated sets the title from the subclass and binds the back button. A back tap
 * first calls the subclass's logging hook, then pops the back stack. Login checks delegate to the
 * ID SDK.
 */
package com.linecorp.toss.ui.setting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.linecorp.toss.R;
import com.linecorp.toss.ui.BaseFragment;
import com.nhn.android.neoid.NeoIdSdkManager;

import org.apache.commons.lang3.StringUtils;

public abstract class SettingBaseFragment extends BaseFragment {

	private TextView title;

	protected View backButton;

	@Override
	public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.title = (TextView) view.findViewById(R.id.setting_navigation_title);
		this.backButton = view.findViewById(R.id.setting_navigation_back);
	}

	@Override
	public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initNavigationTitle();
		bindBackButtonEvent();
	}

	private void initNavigationTitle() {
		this.title.setText(findNavigationTitle());
	}

	protected void bindBackButtonEvent() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performAceEventBackNavigation();
				popBackStack();
			}
		});
	}

	/**
	 * The isAdded check skips the pop when the fragment is no longer attached, for example when an
	 * async callback arrives late.
	 */
	protected void popBackStack() {
		if(isAdded()) getActivity().getSupportFragmentManager().popBackStack();
	}

	protected abstract String findNavigationTitle();

	protected abstract void performAceEventBackNavigation();

	/**
	 * Logged in means a non-empty token; a null token counts as not logged in.
	 */
	protected boolean isLogin() {
		return StringUtils.isNotEmpty(NeoIdSdkManager.getToken());
	}

	protected boolean isGuestLogin() {
		return NeoIdSdkManager.isGuest();
	}
}
