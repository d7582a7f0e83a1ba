/*
 * Pairs each settings menu entry with a drawable icon resource id and a string name resource id,
 * both fixed when the constant is built and read back through the two getters.
 */
package com.linecorp.toss.ui.setting;

import com.linecorp.toss.R;

public enum SettingMenuUiResource {

    NOTICE(
            R.drawable.setting_icon_notice,
            R.string.notices
    ),

    PHOTO_LOCATION(
            R.drawable.setting_icon_location,
            R.string.photo_location
    ),

    ACCOUNT(
            R.drawable.setting_icon_account,
            R.string.account
    ),

    ABOUT(
            R.drawable.setting_icon_about,
            R.string.about_toss
    ),

    NOTIFICATION(
            R.drawable.setting_icon_noti,
            R.string.notifications
    ),

    /**
     * The name resource here is the same display_contact string that SettingDisplayContactFragment
     * uses as its title.
     */
    DISPLAY_CONTRACT(
            R.drawable.setting_icon_contact,
            R.string.display_contact
    ),

    ;

    private final int iconId;
    private final int nameId;

    private SettingMenuUiResource(int iconId, int nameId) {
        this.iconId = iconId;
        this.nameId = nameId;
    }

    public int getIconId() {
        return iconId;
    }

    public int getNameId() {
        return nameId;
    }
}
