/*
 * Paints the scale behind TossScaleBar: a translucent gradient line, a small circle at each scale
 * point and a text label under each point. It has no state of its own for the points; it reads
 * their x positions, labels and selection flags from the list shared with TossScaleBar on every
 * draw call. Selected labels use a darker paint than unselected ones, and all paints and
 * dimensions are fixed in the constructor. Width comes from the bounds it is given; height comes
 * from a dimension resource.
 */
package com.linecorp.toss.ui.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.linecorp.toss.R;
import com.linecorp.toss.support.util.CollectionUtils;
import com.linecorp.toss.support.util.DimensionUtils;
import com.linecorp.toss.ui.common.TossFontCache;

import java.util.List;

public class TossScaleDrawable extends Drawable {
    private static final int SCALE_LINE_ALPHA = 230;
    private final Context context;
    private final Drawable myBase;
    /**
     * The list owned by TossScaleBar; this class only reads it.
     */
    private final List<Dot> dots;
    private float lineStrokeWidth;
    private float lineTopMargin;
    private float dotRadius;
    private final float textTopMargin;
    private final float totalHeight;
    private final Paint textUnselected;
    private final Paint textSelected;
    private final Drawable line;
    private Paint circleLinePaint;

    public TossScaleDrawable(Context context, Drawable base, List<Dot> dots, int textSize, boolean useTypeface) {
        // Holding the application context keeps the drawable from holding on to an activity.
        this.context = context.getApplicationContext();
        this.myBase = base;
        this.dots = dots;
        this.lineStrokeWidth = dipToPixel(1.5f);
        this.lineTopMargin = dipToPixel(21.5f);
        this.dotRadius = dipToPixel(3.25f);
        this.textTopMargin = dipToPixel(9f);
        this.totalHeight = context.getResources().getDimension(R.dimen.location_scalebar_height_without_line);
        final int unSelectedTextColor = context.getResources().getColor(R.color.gray_99);
        final int selectedTextColor = context.getResources().getColor(R.color.gray_64);
        final int circleColor = context.getResources().getColor(R.color.gray_5A);

        this.textUnselected = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textUnselected.setTextSize(textSize);
        this.textUnselected.setColor(unSelectedTextColor);

        this.textSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textSelected.setTextSize(textSize);
        this.textSelected.setColor(selectedTextColor);

        // Both paints get the same typeface from TossFontCache, so selected and unselected labels
        // differ only in colour.
        if (useTypeface) {
            Typeface typeFace = TossFontCache.getInstance()
                .getTypefaceIfNotExistPut(context.getAssets(), context.getString(R.string.font_helveticaneue_roman));
            this.textSelected.setTypeface(typeFace);
            this.textUnselected.setTypeface(typeFace);
        }
        this.line = context.getResources().getDrawable(R.drawable.location_scale_line_gradient);
        line.setAlpha(SCALE_LINE_ALPHA);

        this.circleLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.circleLinePaint.setColor(circleColor);

    }

    @Override
    protected final void onBoundsChange(Rect bounds) {
        // The base drawable is kept sized with this one but is never drawn here.
        this.myBase.setBounds(bounds);
    }

    @Override
    protected final boolean onStateChange(int[] state) {
        // Reporting itself as stateful makes state changes redraw it, but returning false tells
        // the caller its appearance did not change.
        invalidateSelf();
        return false;
    }

    @Override
    public final boolean isStateful() {
        return true;
    }

    @Override
    public final void draw(Canvas canvas) {
        // Before any points exist, only the line is drawn, inset by the circle radius on both
        // sides of the bounds.
        if (CollectionUtils.isEmpty(this.dots)) {
            this.line
                .setBounds((int) this.dotRadius, (int) this.lineTopMargin, (int) (getBounds().right - this.dotRadius),
                           (int) (this.lineTopMargin + this.lineStrokeWidth));
            this.line.draw(canvas);
        } else {
            Dot startDot = dots.get(0);
            Dot endDot = dots.get(this.dots.size() - 1);
            this.line.setBounds(startDot.getX(), (int) this.lineTopMargin, endDot.getX(),
                                (int) (this.lineTopMargin + this.lineStrokeWidth));
            this.line.draw(canvas);

            for (Dot dot : this.dots) {
                canvas.save();
                // Centres each circle on the point's x and on the line's vertical middle.
                canvas.translate(dot.getX(), this.lineTopMargin + this.lineStrokeWidth / 2);
                canvas.drawCircle(0, 0, dotRadius, this.circleLinePaint);
                canvas.restore();

                canvas.save();
                // Only a vertical shift is applied for labels; drawText works out each label's
                // horizontal position itself.
                canvas.translate(0, this.lineTopMargin + this.lineStrokeWidth + this.textTopMargin);
                drawText(canvas, dot);
                canvas.restore();
            }
        }
    }

    private void drawText(Canvas canvas, Dot dot) {
        String text = dot.getText();
        float textDrawXPosition = dot.getX();

        // Text is measured with the selected paint for every label, which only matches the drawn
        // width while both paints share size and typeface.
        Rect textBounds = new Rect();
        this.textSelected.getTextBounds(text, 0, dot.getText()
                .length(), textBounds);
        // Relies on ids matching list indexes. The last label ends at the circle's right edge and
        // the first starts at its left edge, so neither runs past the line ends; others are
        // centred, so a 40 px label on a point at x 200 starts at 180.
        if (dot.getId() == this.dots.size() - 1) {
            // [dotX + dotRadius - textLength, dotX + dotRadius]
            textDrawXPosition = textDrawXPosition + this.dotRadius - textBounds.width();
        } else if (dot.getId() == 0) {
            textDrawXPosition -= this.dotRadius;
        } else {
            textDrawXPosition -= textBounds.width() / 2;
        }
        // The baseline is placed one text height below the translated origin, so the label's top
        // falls near textTopMargin under the line.
        float textDrawYPosition = textBounds.height();
        if (dot.isSelected()) {
            canvas.drawText(text, textDrawXPosition, textDrawYPosition, this.textSelected);
        } else {
            canvas.drawText(text, textDrawXPosition, textDrawYPosition, this.textUnselected);
        }
    }

    @Override
    public final int getIntrinsicHeight() {
        // Width is not overridden, so only the height is fixed by this drawable.
        return (int) this.totalHeight;
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int i) {
        // Not implemented
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Not implemented
    }

    private float dipToPixel(float sizeDip) {
        return DimensionUtils.dipToPixel(this.context.getResources()
                .getDisplayMetrics(), sizeDip);
    }
}
