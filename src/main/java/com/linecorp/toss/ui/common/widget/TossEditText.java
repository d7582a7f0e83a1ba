/*
 * Gives an EditText its font from TossFontCache, either from XML attributes at inflation or later
 * from a font path or a string resource holding one.
 */
package com.linecorp.toss.ui.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.linecorp.toss.ui.common.TossFontCache;

public class TossEditText extends EditText {

    public TossEditText(Context context) {
        super(context);
    }

    public TossEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Skipped in the layout editor preview; the one-argument constructor applies no font at
        // all.
        if(!isInEditMode()) {
            TossFontCache.getInstance().setFont(this, attrs);
        }
    }

    public TossEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if(!isInEditMode()) {
            TossFontCache.getInstance().setFont(this, attrs);
        }
    }

    public void setFont(String fontPath) {
        TossFontCache.getInstance().setFont(this, fontPath);
    }

    public void setFont(int resID) {
        String fontPath = getContext().getString(resID);
        setFont(fontPath);
    }
}
