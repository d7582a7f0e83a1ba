/*
 * Base for the app's activities. It registers each instance on the shared event bus from onCreate
 * to onDestroy and reports resume, pause and destroy to AppActiveChecker. It also gives subclasses
 * a helper that returns to MainActivity.
 */
package com.linecorp.toss.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.linecorp.toss.ui.common.EventBusProvider;
import com.nhn.android.system.AppActiveChecker;

public abstract class BaseFragmentActivity extends FragmentActivity  {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	
	    EventBusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The pause report is posted to the decor view's queue, so it runs after onPause has
        // returned instead of inside it.
        getWindow().getDecorView().post(pauseCheckRunnable);
    }

    final Runnable pauseCheckRunnable = new Runnable() {
        @Override
        public void run() {
            AppActiveChecker.pause(getApplicationContext());
        }
    };
    
    @Override
    protected void onResume() {
	    super.onResume();
	    AppActiveChecker.resume(getApplicationContext());
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

	    // Pairs with the register call in onCreate, so a destroyed activity stops receiving bus
	    // events.
	    EventBusProvider.getInstance().unregister(this);

	    AppActiveChecker.destroy(getApplicationContext());
    }

	/**
	 * CLEAR_TOP brings an existing MainActivity forward and clears the activities above it. The
	 * zero animations make the switch instant.
	 */
	protected void startMainActivityWhenRestore() {
		Intent i = new Intent(this, MainActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		overridePendingTransition(0, 0);
	}
}
