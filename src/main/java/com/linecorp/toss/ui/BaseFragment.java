package com.linecorp.toss.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.linecorp.toss.ui.common.EventBusProvider;

/**
 * Base of the app's fragments. The fragment is on the event bus from onCreate to onDestroy, so
 * its @Subscribe methods also receive events while it is paused or its view is gone.
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with unregister in onDestroy.
        EventBusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBusProvider.getInstance().unregister(this);
    }
}
