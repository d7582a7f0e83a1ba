/*
 * A settings screen with one toggle backed by the boolean shared preference
 * "use_location_info_flag". onActivityCreated shows the stored value and its description, then
 * attaches a listener that logs a click, updates the description and saves each change
 * immediately. When the view is destroyed, a REFRESH_MAIN_PHOTO_LOCATIONS SettingEvent carrying
 * the final value is posted only if that value differs from the one loaded.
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

public class SettingPhotoLocationFragment extends SettingBaseFragment {

    private ToggleButton photoLocationCheck;
    private TextView photoLocationDescription;

    /**
     * originalOn is the value read at load, and newOn tracks the latest user choice; only their
     * difference decides whether onDestroyView posts.
     */
    private boolean originalOn;
    private boolean newOn;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting_photo_location, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both views are looked up here and first touched in onActivityCreated, which runs after
        // this method.
        photoLocationCheck = (ToggleButton) view.findViewById(R.id.setting_photo_locations_check);
        photoLocationDescription = (TextView) view.findViewById(R.id.setting_photo_locations_description);
    }

    @Override
    protected String findNavigationTitle() {
        return getString(R.string.photo_location);
    }

    @Override
    protected void performAceEventBackNavigation() {
        Ace.client().nClick("setting", "set*l", "set*l.back", "");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        originalOn = SharedPreferenceUtils.getPreferenceBoolean(getActivity(), "use_location_info_flag");
        newOn = originalOn;
        // The toggle is set before bindEvent, so the initial value does not log a click or write
        // the preference again.
        photoLocationCheck.setChecked(originalOn);
        photoLocationDescription.setText(findDescriptionStringResource(originalOn));

        bindEvent();
    }

    private void bindEvent() {
        photoLocationCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                Ace.client().nClick("setting", "set*l", "set*l.onoff", "");

                // newOn is recorded here, but the refresh event waits for onDestroyView.
                newOn = isChecked;

                photoLocationDescription.setText(findDescriptionStringResource(isChecked));
                // The preference is written on every change, so leaving the screen in any way
                // keeps the last chosen value.
                SharedPreferenceUtils.putPreferenceValue(getActivity(),
                        "use_location_info_flag", isChecked);
            }
        });
    }

    private int findDescriptionStringResource(boolean isChecked) {
        return isChecked ? R.string.share_locations_on : R.string.share_locations_off;
    }

    @Override
    public void onDestroyView() {
        // Two toggles that cancel out (off, on, off) leave newOn equal to originalOn, so no event
        // is sent.
        if (originalOn != newOn) {
            EventBusProvider.getInstance().post(new SettingEvent(SettingEvent.EventType.REFRESH_MAIN_PHOTO_LOCATIONS, newOn));
        }
        super.onDestroyView();
    }
}
