/*
 * Holds the views of a timeline section header, looked up once by valueOf from an inflated header
 * layout so that later binding skips repeated findViewById calls.
 */
package com.linecorp.toss.ui.common;

import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.linecorp.toss.R;

public class TimeLineHeaderViewHolder
{
    public View sectionShare;
    public ToggleButton sectionShareCheck;
    public TextView headerText;
    public TextView subHeaderText;
    /**
     * valueOf does not set this, so it stays 0 until the caller assigns it.
     */
    public int position;

    public static TimeLineHeaderViewHolder valueOf(View view)
    {
        TimeLineHeaderViewHolder result = new TimeLineHeaderViewHolder();
        result.sectionShare = view.findViewById(R.id.section_share_image);
        result.sectionShareCheck = (ToggleButton) view.findViewById(R.id.section_share_toggleBtn);
        result.headerText = (TextView) view.findViewById(R.id.section_day_text);
        result.subHeaderText = (TextView) view.findViewById(R.id.section_sub_text);
        return result;
    }
}
