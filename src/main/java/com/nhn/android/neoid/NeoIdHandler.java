package com.nhn.android.neoid;

import android.os.Handler;
import android.os.Message;

import com.nhn.android.neoid.data.NeoIdApiResponse;

/**
 * Handler that delivers NeoId SDK API results to run()
 */
public abstract class NeoIdHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        run((NeoIdApiResponse) msg.obj);
    }

    public abstract void run(NeoIdApiResponse res);
}
