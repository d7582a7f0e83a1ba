/*
 * Clears login state on logout: it signs out of the SDK, drops the cached user profile, deletes
 * the friends cache and resets the collage selection. process runs these steps in that fixed
 * order.
 */
package com.linecorp.toss.ui.setting;

import android.content.Context;

import com.linecorp.toss.TossApplication;
import com.linecorp.toss.core.share.FriendsCacheRepository;
import com.linecorp.toss.ui.collage.CollageViewCheckedItemManager;
import com.linecorp.toss.ui.collage.CollageViewDataManager;

import jp.line.android.sdk.LineSdkContext;
import jp.line.android.sdk.LineSdkContextManager;
import jp.line.android.sdk.login.LineAuthManager;

/**
 * 로그아웃시 처리해야 하는 후처리 작업을 정의한다.
 *
 */
public class LogoutPostProcessor {
	/**
	 * Built in the constructor from the given context, so deleteAll acts on the cache tied to that
	 * context.
	 */
	private final FriendsCacheRepository friendsCacheRepository;

	public LogoutPostProcessor(Context context) {
		this.friendsCacheRepository = new FriendsCacheRepository(context);
	}

	public void process() {
		logoutLine();
		removeProfile();
		removeFriendsCache();
		resetCollageViewItem();
	}

	private void logoutLine() {
		final LineSdkContext sdkContext = LineSdkContextManager.getSdkContext();
		final LineAuthManager authManager = sdkContext.getAuthManager();
		// The SDK sign-out is skipped when the context has no auth manager; the remaining cleanup
		// still runs.
		if (authManager != null) {
			authManager.logout();
		}
	}

	private void removeProfile() {
		// A null profile makes the account screen hide the nickname row on its next reload.
		TossApplication.getInstance().setTossUserInfo(null);
	}


	private void removeFriendsCache() {
		this.friendsCacheRepository.deleteAll();
	}

	private void resetCollageViewItem() {
		CollageViewDataManager.getInstance().resetItems();
		CollageViewCheckedItemManager.getInstance().uncheckAllItems();
	}

}
