/*
 * Stand-in for the NNI push SDK's receiver (com.nhn.nni.NNIBroadcastReceiver), which is not served.
 * It passes each push intent (registration or message) on to the IntentService whose class the app
 * names in getGCMIntentServiceClassName.
 */
package com.nhn.nni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class NNIBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context, getGCMIntentServiceClassName(context));
        context.startService(service);
    }

    protected abstract String getGCMIntentServiceClassName(Context context);
}
