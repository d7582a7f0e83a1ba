/*
 * Runs a token request built from the launching intent's extras and routes its outcome. Every
 * extra is read as a serialized NeoIdApiRequestData, and the list goes to NeoIdGetTokenTask, which
 * reports back through mNeoIdHandler. A parsing failure opens the returned URL and content in the
 * in-app browser for a result, and its finish URL is passed to NeoIdSdkManager.callFinish in
 * onActivityResult. Any other response finishes this screen and goes to
 * NeoIdSdkManager.propagationResult.
 */
package com.nhn.android.neoid.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.nhn.android.neoid.NeoIdHandler;
import com.nhn.android.neoid.NeoIdSdkManager;
import com.nhn.android.neoid.data.NeoIdApiRequestData;
import com.nhn.android.neoid.data.NeoIdApiResponse;
import com.nhn.android.neoid.data.NeoIdErrorCode;
import com.nhn.android.neoid.ui.NeoIdInAppBrowserActivity.NeoIdInAppBrowserInIntentData;
import com.nhn.android.neoid.ui.NeoIdInAppBrowserActivity.NeoIdInAppBrowserOutIntentData;

import java.util.ArrayList;
import java.util.List;

public class NeoIdTokenLoginActivity extends Activity {

	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		Bundle bundles = this.getIntent().getExtras();
		List<NeoIdApiRequestData> requestDataList = new ArrayList<NeoIdApiRequestData>();
		
		for (String s : bundles.keySet()) {
			// Each extra's value is cast, so an extra that is not a NeoIdApiRequestData throws
			// ClassCastException; list order follows the bundle's key set.
			requestDataList.add((NeoIdApiRequestData)this.getIntent().getSerializableExtra(s));
		}

		NeoIdSdkManager.NeoIdGetTokenTask task = new NeoIdSdkManager.NeoIdGetTokenTask();
		task.setTokenInfo(this, requestDataList, mNeoIdHandler);
		task.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// request code of the in-app browser started below
		if (100 == requestCode) {
			// When the browser closes without setting a result (close button or back), data is
			// null and an empty URL reaches callFinish.
			String url = "";
			if (null != data) {
				url = data.getStringExtra(NeoIdInAppBrowserOutIntentData.INTENT_PARAM_KEY_URL);
			}
			NeoIdSdkManager.callFinish(mContext, url, null);
		}
		// Finishes for any request code, not only 100.
		finish();
	}

	
	private NeoIdHandler mNeoIdHandler = new NeoIdHandler() {
		@Override
		public void run(NeoIdApiResponse NeoIdApiResponse) {
			// on a parsing failure, open the returned url and content in the in-app browser
			if(NeoIdErrorCode.CLIENT_ERROR_PARSING_FAIL.equals(NeoIdApiResponse.getErrorCode())) { 
				startNeoIdWebviewActivityForResult((Activity) mContext, NeoIdApiResponse.getUrl(), NeoIdApiResponse.getContent());	
			}
			
			else {
				NeoIdTokenLoginActivity.this.finish();
				NeoIdSdkManager.propagationResult(NeoIdApiResponse, null);
			}
		}
	};

	/**
	 * Request code 100 must match the check in onActivityResult; the flag set to true makes the
	 * browser return its finish URL as a result instead of calling callFinish itself.
	 */
	private static void startNeoIdWebviewActivityForResult(Activity callerActivity, String url, String content) {
		Intent intent = new Intent(callerActivity, NeoIdInAppBrowserActivity.class);
		intent.putExtra(NeoIdInAppBrowserInIntentData.INTENT_PARAM_KEY_FROM_TOKEN_LOGIN, true);
		intent.putExtra(NeoIdInAppBrowserInIntentData.INTENT_PARAM_KEY_URL, url);
		intent.putExtra(NeoIdInAppBrowserInIntentData.INTENT_PARAM_KEY_CONTENT, content);

		callerActivity.startActivityForResult(intent, 100);
	}

}
