package com.linecorp.toss;

import android.content.Context;

import com.nhn.nni.NNIBroadcastReceiver;

/**
 * nni receiver
 * 
 */
public class TossNNIBroadcastReceiver extends NNIBroadcastReceiver 
{

	/**
	 * GCM 메시지 수신용 IntentService의 class name을 넘기도록 구현합니다.
	 */
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		// Must match NPushIntentService's fully qualified name, or push delivery breaks.
		return "com.linecorp.toss.NPushIntentService";
	}
}
