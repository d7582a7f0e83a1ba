/*
 * A settings screen whose notification toggle is confirmed by the server before it takes effect.
 * Each toggle sends the device's ANDROID_ID with "Y" or "N". Only a response code of "0" updates
 * newOn, the description and the "use_notification_flag" preference; any other code, or a request
 * failure, puts the toggle back to the last accepted value. onDestroyView posts a
 * REFRESH_MAIN_NOTIFICATION SettingEvent when newOn differs from the value loaded. A success that
 * arrives after the view is gone posts that event itself.
 */
package com.linecorp.toss.ui.setting;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.linecorp.toss.R;
import com.linecorp.toss.TossApplication;
import com.linecorp.toss.core.api.TossHttpsApiClient;
import com.linecorp.toss.core.api.TossPushMessageResponse;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.util.SharedPreferenceUtils;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.nhncorp.nstatlog.ace.Ace;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SettingNotificationFragment extends SettingBaseFragment {

	private static final String TAG = SettingNotificationFragment.class.getSimpleName();
	
    private ToggleButton notificationCheck;
    private TextView notificationDescription;
    
    /**
     * originalOn is the preference as loaded. newOn changes only after the server accepts a
     * change, so it always holds the last accepted value.
     */
    private boolean originalOn;
 	private boolean newOn;

 	private TossHttpsApiClient apiClient;
	private String uniqueId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The client and the ANDROID_ID are fetched once here and reused for every push-setting
		// request the toggle sends.
		this.apiClient = TossApplication.getInstance().getApiClient();
		this.uniqueId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting_notification, container, false);
    }
    
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        notificationCheck = (ToggleButton) view.findViewById(R.id.setting_notification_check);
        notificationDescription = (TextView) view.findViewById(R.id.setting_notification_description);
    }

    @Override
    protected String findNavigationTitle() {
        return getString(R.string.notifications);
    }
    
    @Override
    protected void performAceEventBackNavigation() {
        Ace.client().nClick("setting", "set*n", "set*n.back", "");
    }
	
	@Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		
        originalOn = SharedPreferenceUtils.getPreferenceBoolean(getActivity(), "use_notification_flag");
        newOn = originalOn;
        // The loaded value is set before bindEvent, so showing it sends no request to the server.
        notificationCheck.setChecked(originalOn);
        notificationDescription.setText(findDescriptionStringResource(originalOn));
		
		bindEvent();
	}
	
	private void bindEvent() {
		notificationCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
			@Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

                Ace.client().nClick("setting", "set*n", "set*n.onoff", "");

                // The success callback writes the preference through this captured context rather
                // than calling getActivity() when the response arrives.
                final Context applicationContext = getActivity().getApplicationContext();
                
                // The checked state is sent as "Y" for on and "N" for off.
                apiClient.requestSetPushMessage(uniqueId, isChecked ? "Y" : "N", new Callback<TossPushMessageResponse>() {
					
					@Override
					public void success(TossPushMessageResponse tossPushMessageResponse, Response response) {

					    String code = tossPushMessageResponse.getCode();
					    
						// Any code other than "0", including a null code, is treated as a
						// rejection.
						if (!"0".equals(code)) {
							TossLog.e(TAG, "fail to register notification: code = " + code);
							restoreToggle();
						} else {
							// changed is true only when the accepted value differs from the
							// previous accepted one; for example, newOn false and isChecked true
							// gives true.
							boolean changed = newOn != isChecked;
							newOn = isChecked;
							
							notificationDescription.setText(findDescriptionStringResource(isChecked));
							SharedPreferenceUtils.putPreferenceValue(applicationContext,
                                    "use_notification_flag", isChecked);
							// The view is already gone, so onDestroyView could not report this change.
							if (changed && getView() == null) {
								EventBusProvider.getInstance().post(new SettingEvent(SettingEvent.EventType.REFRESH_MAIN_NOTIFICATION, newOn));
							}
						}
					}
					
					@Override
					public void failure(RetrofitError error) {
						// On a network or conversion failure the preference and newOn stay
						// untouched, and only the toggle is moved back.
						TossLog.e(TAG, "fail to register notification", error);
						restoreToggle();
					}
				});
			}
		});
	}
	
	private int findDescriptionStringResource(boolean isChecked) {
		return isChecked ? R.string.notifications_on : R.string.notifications_off;
	}

	// Returns the toggle to the last accepted value without sending another request.
	private void restoreToggle() {
		// With the listener detached, setChecked triggers no onCheckedChanged; bindEvent then
		// attaches a fresh listener for later user changes.
		notificationCheck.setOnCheckedChangeListener(null);
		notificationCheck.setChecked(newOn);
		bindEvent();
	}

	@Override
	public void onDestroyView() {
	    // Example: loaded off, then the server accepts on, so newOn is true and the event carries
	    // true; a rejected change never alters newOn.
	    if (originalOn != this.newOn) {
	    	EventBusProvider.getInstance().post(new SettingEvent(SettingEvent.EventType.REFRESH_MAIN_NOTIFICATION, newOn));
        }
		super.onDestroyView();
	}
}
