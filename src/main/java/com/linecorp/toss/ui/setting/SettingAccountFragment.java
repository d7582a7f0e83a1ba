/*
 * Account settings screen showing the login type, the nickname and a logout or login button. A
 * guest who taps the button is sent to the login activity with guest login turned off. Other users
 * confirm in a bottom dialog; the code then turns off push on the server and revokes the token.
 * Inside the revoke callback it runs LogoutPostProcessor, closes the dialog, pops this screen and
 * posts refresh events. Nickname refresh events reload the shown account info.
 */
package com.linecorp.toss.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.linecorp.toss.R;
import com.linecorp.toss.TossApplication;
import com.linecorp.toss.core.api.TossHttpsApiClient;
import com.linecorp.toss.core.api.TossPushMessageResponse;
import com.linecorp.toss.core.api.TossUserInfoResponse;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.util.SharedPreferenceUtils;
import com.linecorp.toss.ui.activity.LoginActivity;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.linecorp.toss.ui.common.UIEvent;
import com.linecorp.toss.ui.common.widget.TossBottomPopupDialog;
import com.nhn.android.neoid.NeoIdHandler;
import com.nhn.android.neoid.NeoIdSdkManager;
import com.nhn.android.neoid.data.NeoIdApiResponse;
import com.nhncorp.nstatlog.ace.Ace;
import com.squareup.otto.Subscribe;

import org.apache.commons.lang3.StringUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SettingAccountFragment extends SettingBaseFragment {

	private static final String TAG = SettingAccountFragment.class.getSimpleName();
	protected TextView nameText;
	protected View logoutLayout;
	protected TextView logoutBtn;
	protected TextView accountType;
	protected ImageView accountIcon;


	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_setting_account, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.accountIcon = (ImageView) view.findViewById(R.id.setting_account_icon);
		this.accountType = (TextView) view.findViewById(R.id.setting_account_type);
		this.nameText = (TextView) view.findViewById(R.id.setting_account_line_name);
		this.logoutLayout = view.findViewById(R.id.setting_account_logout);
		this.logoutBtn = (TextView) view.findViewById(R.id.setting_account_logout_btn);
	}

	@Override
	protected String findNavigationTitle() {
		return getString(R.string.account);
	}

	@Override
	protected void performAceEventBackNavigation() {
		Ace.client().nClick("setting", "set*c", "set*c.back", "");
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadAccountInfo();

		logoutLayout.setOnClickListener(new View.OnClickListener() {
			// Kept in the listener so the dialog callbacks can dismiss the instance built on the
			// latest click.
			private TossBottomPopupDialog dialog;

			@Override
			public void onClick(View v) {
				if (isGuestLogin())
					startLoginActivityWithNoQuestLogin();
				else {
					Ace.client().nClick("setting", "set*c", "set*c*logout", "");
					this.dialog = new TossBottomPopupDialog(getActivity());
					dialog.setMainTitle(getString(R.string.logout));
					dialog.setSubtitle(getString(R.string.logout_alert));
					dialog.setOkBtnText(getString(R.string.logout));
					dialog.setCancelText(getString(R.string.cancel));
					dialog.setBottomPopupDialogListener(new TossBottomPopupDialog.BottomPopupDialogListener() {
						@Override
						public void onClickOkBtn() {

							// The token revoke waits for the push answer, since the push request
							// is made with the token. Local cleanup runs in the revoke callback
							// whatever the push result is.
							final TossHttpsApiClient apiClient = TossApplication.getInstance().getApiClient();

							// Captured before the asynchronous call. The application context
							// serves the preference write and the cleanup, and the activity is
							// passed to the token revoke.
							final Activity activity = getActivity();
							final Context applicationContext = activity.getApplicationContext();
							// The device's ANDROID_ID identifies this device in the push request.
							final String uniqueId = Settings.Secure.getString(
									applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
							apiClient.requestSetPushMessage(uniqueId, "N",
									new retrofit.Callback<TossPushMessageResponse>() {
										@Override
										public void success(final TossPushMessageResponse tossPushMessageResponse, final Response response) {
											final String code = tossPushMessageResponse.getCode();
											// Only code "0" turns the local notification
											// preference off; any other code is logged. Either way
											// the token revoke follows.
											if (!"0".equals(code)) {
												TossLog.e(TAG, "fail to unregister notification: code = " + code);
											} else {
												SharedPreferenceUtils.putPreferenceValue(applicationContext, "use_notification_flag", false);
											}
											revokeToken(activity, applicationContext);
										}

										@Override
										public void failure(final RetrofitError error) {
											// A failed request is logged with its cause, and
											// logout still continues.
											TossLog.e(TAG, "fail to unregister notification", error.getCause());
											revokeToken(activity, applicationContext);
										}
									}
							);
						}

						private void revokeToken(final Activity activity, final Context applicationContext) {
							NeoIdSdkManager.revokeToken(activity, new NeoIdHandler() {
								@Override
								public void run(NeoIdApiResponse neoIdApiResponse) {
									// The revoke response is not inspected, so cleanup runs
									// whatever the result. State is cleared before the two refresh
									// events are posted, then the screen pops.
									final LogoutPostProcessor logoutPostProcessor = new LogoutPostProcessor(applicationContext);
									logoutPostProcessor.process();
									dismiss();
									popBackStack();
									EventBusProvider.getInstance().post(new UIEvent(UIEvent.EventType.MYTOSS_REFRESH, null));
									EventBusProvider.getInstance().post(new SettingEvent(SettingEvent.EventType.REFRESH_MAIN_ALL, null));

								}
							});
						}

						@Override
						public void onClickCancelBtn() {
							dismiss();
						}

						private void dismiss() {
							// Dismisses only a dialog that exists and is still showing.
							if (dialog != null && dialog.isShowing()) dialog.dismiss();
						}

					});
					dialog.show();
				}

			}
		});
	}

	/**
	 * Delivered by the Otto event bus; only REFRESH_ACCOUNT_NICKNAME reloads the info, and other
	 * types are ignored.
	 */
	@Subscribe
	public void onSettingEvent(final SettingEvent settingEvent) {
		final SettingEvent.EventType eventType = settingEvent.getEventType();
		if (SettingEvent.EventType.REFRESH_ACCOUNT_NICKNAME == eventType) loadAccountInfo();
	}

	/**
	 * Guests see the guest icon and a login label on the button; others see the account icon and a
	 * logout label.
	 */
	private void loadAccountInfo() {
		if (isGuestLogin()) {
			accountType.setText(R.string.account_guest);
			accountIcon.setImageResource(R.drawable.setting_account_icon_guest);
			logoutBtn.setText(R.string.line_login);

		} else {
			accountType.setText(R.string.setting_account_line);
			accountIcon.setImageResource(R.drawable.setting_account_icon_line);
			logoutBtn.setText(R.string.logout);
		}

		changeNickName();
	}

	/**
	 * The name row is shown only when user info exists and its nickname is non-empty; after logout
	 * the info is null, so the row is hidden.
	 */
	private void changeNickName() {
		final TossUserInfoResponse.TossUserInfoItem tossUserInfo = TossApplication.getInstance().getTossUserInfo();
		String nickName = null;
		if (tossUserInfo != null) {
			nickName = tossUserInfo.getNickName();
		}

		if (StringUtils.isNotEmpty(nickName)) {
			nameText.setText(nickName);
			this.nameText.setVisibility(View.VISIBLE);
		} else {
			this.nameText.setVisibility(View.GONE);
		}
	}


	/**
	 * CLEAR_TOP with SINGLE_TOP reuses a login activity already on the stack, and the extra turns
	 * guest login off.
	 */
	private void startLoginActivityWithNoQuestLogin() {
		final Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
		loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		loginIntent.putExtra("extra_allow_guest_login", false);
		startActivity(loginIntent);
		getActivity().overridePendingTransition(R.anim.bottom_up, R.anim.scale_down_and_fadeout);
	}

}
