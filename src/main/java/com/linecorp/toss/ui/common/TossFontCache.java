/*
 * Applies custom typefaces to text views, loading each font asset once and reusing the Typeface
 * from a map held by one shared instance. The font path comes either straight from the caller or
 * from the view's TossTextView XML attribute.
 */
package com.linecorp.toss.ui.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.linecorp.toss.R;

import java.util.HashMap;
import java.util.Map;

public class TossFontCache
{
    private static TossFontCache instance = new TossFontCache();

    private Map<String, Typeface> fontCache;

    private TossFontCache()
    {
        fontCache = new HashMap<>();
    }

    public static TossFontCache getInstance()
    {
        return instance;
    }

    public void setFont(TextView textView, AttributeSet attrs)
    {
        String fontName = getFontName(textView.getContext(), attrs);
        setFont(textView, fontName);
    }

    public void setFont(TextView textView, String fontName)
    {
        // A null name, as when the attribute is absent, leaves the view's current typeface in
        // place.
        if (fontName != null)
        {
            textView.setTypeface(getTypefaceIfNotExistPut(textView.getContext().getAssets(), fontName));
        }
    }

    /**
     * Keyed by asset path: the first request creates the Typeface from assets and stores it, and
     * later requests return that same object.
     */
    public Typeface getTypefaceIfNotExistPut(AssetManager assetManager, String fontName)
    {
        Typeface typeface = fontCache.get(fontName);

        if (typeface == null)
        {
            typeface = Typeface.createFromAsset(assetManager, fontName);
            fontCache.put(fontName, typeface);
        }

        return typeface;
    }

    public static String getFontName(Context ctx, AttributeSet attrs)
    {
        TypedArray attributes = ctx.obtainStyledAttributes(attrs, R.styleable.TossTextView);
        // first attribute of the TossTextView styleable holds the font asset path
        String fontName = attributes.getString(0);
        // Recycled only after the value has been read, which returns the TypedArray to the system
        // for reuse.
        attributes.recycle();
        return fontName;
    }

}
