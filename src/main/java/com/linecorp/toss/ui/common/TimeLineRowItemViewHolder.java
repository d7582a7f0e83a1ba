/*
 * Holds the custom row layout found by id in a timeline row view, so binding code can reuse it
 * instead of searching the view again.
 */
package com.linecorp.toss.ui.common;

import android.view.View;

import com.linecorp.toss.R;
import com.linecorp.toss.ui.common.widget.TossTimeLineRowLayout;

public class TimeLineRowItemViewHolder
{
    public TossTimeLineRowLayout tossTimeLineRowLayout;

    public static TimeLineRowItemViewHolder valueOf(View view)
    {
        TimeLineRowItemViewHolder result = new TimeLineRowItemViewHolder();
        result.tossTimeLineRowLayout = (TossTimeLineRowLayout) view.findViewById(R.id.timeline_row_image);
        return result;
    }
}
