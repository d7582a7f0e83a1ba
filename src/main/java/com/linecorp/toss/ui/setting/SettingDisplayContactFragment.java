/*
 * A settings screen with one toggle backed by the boolean shared preference "use_location_flag".
 * When the activity is created, the stored value is shown along with a matching description. Every
 * toggle writes the new value straight back to the preference. The value as loaded and the latest
 * chosen value are kept apart, and when the view is destroyed a REFRESH_MAIN_DISPLAY_CONTACT
 * SettingEvent with the latest value is posted on the event bus only if the two differ.
 */
package com.linecorp.toss.ui.setting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.linecorp.toss.R;
import com.linecorp.toss.support.util.SharedPreferenceUtils;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.nhncorp.nstatlog.ace.Ace;

public class SettingDisplayContactFragment extends SettingBaseFragment {

    private ToggleButton displayContactCheck;
    private TextView displayContactDescription;
	
	/**
	 * originalOn is the preference value as read in onActivityCreated, and newOn is the last value
	 * the user chose; onDestroyView compares the two.
	 */
	private boolean originalOn;
	private boolean newOn;
	
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting_display_contact, container, false);
    }
    
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These views are first used in onActivityCreated, which the fragment lifecycle calls
        // after onViewCreated, so they are set by then.
        displayContactCheck = (ToggleButton) view.findViewById(R.id.setting_display_contact_check);
        displayContactDescription = (TextView) view.findViewById(R.id.setting_display_contact_description);
    }

    @Override
    protected String findNavigationTitle() {
        return getString(R.string.display_contact);
    }
    
    @Override
    protected void performAceEventBackNavigation() {
        Ace.client().nClick("setting", "set*t", "set*t.back", "");
    }
    
	@Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		
        originalOn = SharedPreferenceUtils.getPreferenceBoolean(getActivity(), "use_location_flag");
        // Starting newOn equal to originalOn means leaving without touching the toggle posts no
        // event.
        newOn = originalOn;
        // setChecked runs before bindEvent attaches the listener, so showing the loaded value
        // neither logs a click nor rewrites the preference.
        displayContactCheck.setChecked(originalOn);
        displayContactDescription.setText(findDescriptionStringResource(originalOn));
		
		bindEvent();
	}
	
	private void bindEvent() {
		displayContactCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
			@Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                Ace.client().nClick("setting", "set*t", "set*t.onoff", "");

				// The preference is saved on every change, while the refresh event is deferred to
				// onDestroyView and sent at most once.
				newOn = isChecked;
				
				displayContactDescription.setText(findDescriptionStringResource(isChecked));
				SharedPreferenceUtils.putPreferenceValue(getActivity(), "use_location_flag", isChecked);
			}
		});
	}
	
	private int findDescriptionStringResource(boolean isChecked) {
		return isChecked ? R.string.display_contact_description : R.string.no_display_contact_description;
	}

	@Override
	public void onDestroyView() {
		// Turning the toggle on and then off again leaves newOn equal to originalOn, so no event
		// is posted.
		if (originalOn != this.newOn) {
	    	EventBusProvider.getInstance().post(new SettingEvent(SettingEvent.EventType.REFRESH_MAIN_DISPLAY_CONTACT, newOn));
	    }
		super.onDestroyView();
	}
}
