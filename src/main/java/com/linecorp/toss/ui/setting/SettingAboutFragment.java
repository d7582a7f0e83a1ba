/*
 * Shows the app version, an update row, and help, terms and privacy rows. Views are found in
 * onViewCreated. onActivityCreated then runs after the base class sets the title and back button:
 * it fills in the version, adds the rows and binds the clicks, in that order, because bindEvent
 * needs the rows that addItems creates. An update is offered when the version saved by the notice
 * manager is greater than a built-in code. Taps log an event, then open the store or a web view
 * fragment.
 */
package com.linecorp.toss.ui.setting;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.linecorp.toss.R;
import com.linecorp.toss.support.util.GooglePlayUriUtils;
import com.linecorp.toss.support.util.TossLocaleUtils;
import com.nhn.android.navernotice.NaverNoticeData;
import com.nhn.android.navernotice.NaverNoticeManager;
import com.nhncorp.nstatlog.ace.Ace;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 토스 버전 정보 화면
 *
 */
public class SettingAboutFragment extends SettingBaseFragment {


	/**
	 * Rows are appended here in the order addItems creates them.
	 */
	private LinearLayout itemContainer;
	private View updateLayout;
	private TextView versionTextView;
	private View helpRow;

	private View termsRow;

	private View privacyRow;

	@Override
	public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_setting_about, container, false);
	}

	@Override
	public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.updateLayout = view.findViewById(R.id.setting_about_update_layout);
		this.itemContainer = (LinearLayout) view.findViewById(R.id.setting_about_item_container);
		this.versionTextView = (TextView) view.findViewById(R.id.setting_about_version_text);
	}

	@Override
	protected String findNavigationTitle() {
		return getString(R.string.about_toss);
	}

	@Override
	protected void performAceEventBackNavigation() {
		Ace.client().nClick("setting", "set*a", "set*a.back", "");
	}

	@Override
	public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initTossVersionLayout();
		addItems(savedInstanceState);
		bindEvent();
	}

	private void initTossVersionLayout() {
		this.versionTextView.setText(getString(R.string.setting_about_version, "1.1.3"));
		// With no newer version, the row is disabled and its text replaced. Otherwise it stays
		// enabled, and a tap opens the store.
		if (!isNeedUpdate()) {
			this.updateLayout.setEnabled(false);
			((TextView) updateLayout.findViewById(R.id.setting_about_update_text)).setText(R.string.toss_lastest_version);
		}
	}

	/**
	 * True only when saved update info exists and its version parses to an int above the built-in
	 * code. A missing or unparsable version falls back to that same code and gives false:
	 * "1010400" gives true, "abc" gives false.
	 */
	private boolean isNeedUpdate() {
		boolean isNeedUpdate = false;
		final NaverNoticeData savedUpdateInfo = NaverNoticeManager.getInstance().getSavedUpdateInfo();
		if (savedUpdateInfo != null) {
			final int currVersionCode = 1010300;
			final int savedVerCode = NumberUtils.toInt(savedUpdateInfo.getUpdateVersion(), currVersionCode);

			if (currVersionCode < savedVerCode) {
				isNeedUpdate = true;
			}
		}
		return isNeedUpdate;
	}

	private void addItems(final Bundle savedInstanceState) {
		final int help = R.string.help;
		// Each row is kept in a field so bindEvent can attach its listener.
		helpRow = addRow(savedInstanceState, itemContainer, help);
		termsRow = addRow(savedInstanceState, itemContainer, R.string.terms);
		privacyRow = addRow(savedInstanceState, itemContainer, R.string.policy);

	}

	private View addRow(final Bundle savedInstanceState, final LinearLayout itemContainer, final int rowNameId) {
		// Inflated with attachToRoot false so the container's layout params apply, then added
		// explicitly.
		final View row = getLayoutInflater(savedInstanceState).inflate(R.layout.template_setting_sub_item_no_icon, itemContainer, false);
		final TextView name = (TextView) row.findViewById(R.id.setting_item_name);
		name.setText(rowNameId);
		itemContainer.addView(row);
		return row;
	}

	private void bindEvent() {
		updateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logs the tap, then opens the store only if update info has been saved.
				Ace.client().nClick("setting", "set*a", "set*a.update", "");
				final NaverNoticeData savedUpdateInfo = NaverNoticeManager.getInstance().getSavedUpdateInfo();
				if (savedUpdateInfo != null) {
					goGooglePlay();
				}
			}
		});
		helpRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Ace.client().nClick("setting", "set*a", "set*a.help", "");
				final String helpUrlPart = getString(R.string.url_part_help);
				final String language = createLanguage();
				// The language code is appended with "&", which expects the help URL string to
				// already contain a query part.
				final String url = helpUrlPart + "&lang=" + language;

				addFragment(SettingWebViewFragment.newInstance(getString(R.string.help), url));
			}

		});
		termsRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Ace.client().nClick("setting", "set*a", "set*a.terms", "");
				addFragment(SettingWebViewFragment.newInstance(getString(R.string.terms), getString(R.string.url_terms_of_use)));
			}
		});
		privacyRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Ace.client().nClick("setting", "set*a", "set*a.privacy", "");
				addFragment(SettingWebViewFragment.newInstance(getString(R.string.policy), getString(R.string.url_privacy_policy)));
			}
		});
	}


	private String createLanguage() {
		return TossLocaleUtils.createHelpLanguageCode();
	}



	/**
	 * Tries the market URI first; if no activity can handle it, opens the web URI for the same
	 * package.
	 */
	private void goGooglePlay() {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, GooglePlayUriUtils.createMarketUri("com.linecorp.toss")));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, GooglePlayUriUtils.createWebUri("com.linecorp.toss")));
		}
	}

	/**
	 * Hides this fragment instead of replacing it and adds the new one on the back stack, so
	 * popping it shows this screen again. The four animations are enter, exit, pop-enter and
	 * pop-exit.
	 */
	private void addFragment(final Fragment newFragment) {
		getActivity().getSupportFragmentManager().beginTransaction().
				setCustomAnimations(R.anim.bottom_up, R.anim.scale_down_and_fadeout, R.anim.scale_up_and_fadein, R.anim.top_down).
						hide(this).
						add(R.id.root_container, newFragment).addToBackStack(null).commit();
	}
	
}
