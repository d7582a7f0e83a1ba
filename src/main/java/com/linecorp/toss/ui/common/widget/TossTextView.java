/*
 * Applies a font when the view is inflated with attributes, by handing the attribute set to
 * TossFontCache after TextView has set itself up; a view built with only a Context keeps the
 * default typeface.
 */
package com.linecorp.toss.ui.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.linecorp.toss.ui.common.TossFontCache;

/**
 * TextView that applies the font named by its font attribute, through TossFontCache.
 */
public class TossTextView extends TextView {

    public TossTextView(Context context) {
        super(context);
    }

    public TossTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Skipped in the layout editor preview, which then shows the default typeface.
        if(!isInEditMode()) {
            TossFontCache.getInstance().setFont(this, attrs);
        }
    }

    public TossTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if(!isInEditMode()) {
            TossFontCache.getInstance().setFont(this, attrs);
        }
    }
}
