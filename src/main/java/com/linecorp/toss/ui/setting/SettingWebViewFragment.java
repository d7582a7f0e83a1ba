package com.linecorp.toss.ui.setting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.linecorp.toss.R;

/**
 * Shows a web page (terms, privacy policy, help) under the setting navigation bar, with the given
 * title. Links on the page open in the same view.
 */
public class SettingWebViewFragment extends SettingBaseFragment {

	private static final String ARG_TITLE = "setting_webview_title";
	private static final String ARG_URL = "setting_webview_url";

	private WebView webView;

	public static SettingWebViewFragment newInstance(String title, String url) {
		SettingWebViewFragment fragment = new SettingWebViewFragment();

		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putString(ARG_URL, url);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_setting_webview, container, false);
	}

	@Override
	public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.webView = (WebView) view.findViewById(R.id.setting_webview);
		// Without a client, following a link would leave the app for a browser.
		this.webView.setWebViewClient(new WebViewClient());
		this.webView.loadUrl(getArguments().getString(ARG_URL));
	}

	@Override
	public void onDestroyView() {
		webView.stopLoading();
		super.onDestroyView();
	}

	@Override
	protected String findNavigationTitle() {
		return getArguments().getString(ARG_TITLE);
	}

	@Override
	protected void performAceEventBackNavigation() {
		// no statistics event for this screen
	}
}
