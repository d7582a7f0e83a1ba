/*
 * A SeekBar that snaps its thumb to a fixed row of labelled scale points and reports the point
 * under the thumb to an item-click listener. Points come from the "entries" attribute or
 * setAdapter and live in one list that is handed, by reference, to the TossScaleDrawable used as
 * the progress drawable, so the x positions set here are the ones the drawable paints. Positions
 * are computed from the view width, so they are only meaningful once onSizeChanged has run. The
 * thumb either follows the touch (snapping to the nearest point in onDraw) or sits on a point
 * picked with setSelection, until the next touch.
 */
package com.linecorp.toss.ui.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.SeekBar;

import com.linecorp.toss.R;
import com.linecorp.toss.support.util.DimensionUtils;

import java.util.ArrayList;
import java.util.List;

public class TossScaleBar extends SeekBar {
    /**
     * The same list instance is passed to TossScaleDrawable, so clearing or refilling it here
     * changes what the drawable draws without rebuilding it.
     */
    private List<Dot> dots;
    private Drawable thumb;
    private float dotRadius;
    private float leftRightMargin;
    private float thumbTopMargin;
    /**
     * The point last reported to the listener; handleClick compares against it so that repeated
     * onDraw passes over the same point do not fire the listener again.
     */
    private Dot prevSelected = null;
    /**
     * True after setSelection, when the selected point, not the touch position, decides where the
     * thumb goes; onTouchEvent sets it back to false.
     */
    private boolean isSelected = false;
    private int textSize;
    private AdapterView.OnItemClickListener itemClickListener;

    public TossScaleBar(Context context) {
        this(context, null);
    }

    /**
     * Instantiates a new scale bar. It reads following attributes: 1) textSize - scale points text size;
     * 2) entries - values of scale points; 3) thumb - thumb drawable.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public TossScaleBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.dots = new ArrayList<>();
        // The 3.25 dip radius matches the radius TossScaleDrawable uses for its circles and label
        // alignment, so the two stay consistent only if both are changed together.
        this.dotRadius = toPix(3.25f);
        this.leftRightMargin = toPix(16.5f);
        this.thumbTopMargin = toPix(12f);

        // Outside the layout editor the drawable is told to load the custom typeface; in edit mode
        // it keeps the default one.
        boolean changeFont = false;
        if (!this.isInEditMode()) {
            changeFont = true;
        }

        // Must run before the drawable is built, because the text size it reads is passed to the
        // drawable's constructor.
        loadAttributes(context, attrs);

        // The platform's own progress drawable is passed in as the base; the new drawable only
        // forwards bounds to it.
        setProgressDrawable(new TossScaleDrawable(context, super.getProgressDrawable(), this.dots, this.textSize, changeFont));
        // Any padding from the style is discarded; onMeasure adds padding, and the point positions
        // rely only on the fixed side margin.
        setPadding(0, 0, 0, 0);
    }


    private void loadAttributes(Context context, AttributeSet attrs) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.TossScaleBar);

        // Indexes 0, 1 and 2 follow the attribute order of the TossScaleBar styleable; a missing
        // text size falls back to 5 pixels.
        this.textSize = attributes.getDimensionPixelSize(0, 5);

        CharSequence[] entries = attributes.getTextArray(1);
        if (entries != null) {
            List<String> entryList = new ArrayList<>();
            for (CharSequence entry : entries) {
                entryList.add(entry.toString());
            }
            setAdapter(entryList);
        }

        Drawable thumbDrawable = attributes.getDrawable(2);
        if (thumbDrawable != null) {
            setThumb(thumbDrawable);
        }

        attributes.recycle();
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // a touch gives control back to the thumb position
        this.isSelected = false;
        return super.onTouchEvent(event);
    }

    /**
     * Selects the scale point at the given position.
     *
     * @param position the scale point position in a scale points list
     * @throws IllegalArgumentException if position does not exist
     */
    public synchronized void setSelection(int position) {
        // Ids are assigned 0 to size-1 by setAdapter, so a valid position is also the id of
        // exactly one point.
        if (position < 0 || position >= this.dots.size()) {
            throw new IllegalArgumentException("Position is out of bounds:" + position);
        }
        for (Dot dot : this.dots) {
            if (dot.getId() == position) {
                dot.setSelected(true);
            } else {
                dot.setSelected(false);
            }
        }
        // Keeps the thumb on this point in onDraw until the user touches the bar again.
        this.isSelected = true;
        invalidate();
    }

    public void setAdapter(List<String> strings) {
        this.dots.clear();
        int i = 0;
        for (String entry : strings) {
            Dot dot = new Dot(i++, entry);
            this.dots.add(dot);
        }
        initDotsCoordinates();
    }

    @Override
    public void setThumb(Drawable thumb) {
        this.thumb = thumb;
        super.setThumb(thumb);
        super.setThumbOffset(0);
    }

    @Override
    protected synchronized void onDraw(@NonNull Canvas canvas) {
        // With fewer than two points there is no interval to snap against, so the thumb is left
        // where SeekBar placed it.
        if (this.thumb != null && dots.size() > 1) {
            if (this.isSelected) {
                for (Dot dot : dots) {
                    if (dot.isSelected()) {
                        Rect copyBounds = this.thumb.copyBounds();
                        copyBounds.right = dot.getX();
                        copyBounds.left = dot.getX();
                        this.thumb.setBounds(copyBounds);
                        break;
                    }
                }
            } else {
                // Assumes evenly spaced points, as initDotsCoordinates produces, so the first gap
                // stands for every gap.
                final int intervalWidth = dots.get(1).getX() - dots.get(0).getX();

                Rect copyBounds = this.thumb.copyBounds();
                Dot lastDot = dots.get(dots.size() - 1);
                // When the thumb centre lies to the right of the last point, the last point is
                // chosen and every other point is cleared.
                if (lastDot.getX() - copyBounds.centerX() < 0) {
                    copyBounds.right = lastDot.getX();
                    copyBounds.left = lastDot.getX();
                    this.thumb.setBounds(copyBounds);
                    for (Dot dot : dots) {
                        dot.setSelected(false);
                    }
                    lastDot.setSelected(true);
                    handleClick(lastDot);

                } else {
                    for (Dot dot : this.dots) {
                        // A point is chosen when the thumb centre is within half an interval of
                        // it; with a 160 px interval and the centre at 270, the point at 200 is 70
                        // away (at most 80) and is chosen, and the thumb is recentred on x 200.
                        if (Math.abs(dot.getX() - copyBounds.centerX()) <= intervalWidth / 2) {
                            copyBounds.top = (int) this.thumbTopMargin;
                            copyBounds.bottom = copyBounds.top + this.thumb.getIntrinsicHeight();
                            copyBounds.left = dot.getX() - this.thumb.getIntrinsicWidth() / 2;
                            copyBounds.right = dot.getX() + this.thumb.getIntrinsicWidth() / 2;
                            this.thumb.setBounds(copyBounds);

                            dot.setSelected(true);
                            handleClick(dot);
                        } else {
                            dot.setSelected(false);
                        }
                    }
                }

            }
        }
        super.onDraw(canvas);
    }

    private void handleClick(Dot dot) {
        // The listener gets no parent view and receives the point id as both position and id.
        if (prevSelected == null || !prevSelected.equals(dot)) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(null, this, dot.getId(), dot.getId());
            }
            prevSelected = dot;
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Assumes the progress drawable is still a TossScaleDrawable; the cast throws if another
        // drawable was set. The height is the taller of the thumb and the drawable.
        TossScaleDrawable scaleDrawable = (TossScaleDrawable) getProgressDrawable();
        int thumbHeight = thumb == null ? 0 : thumb.getIntrinsicHeight();

        int dw = 0;
        int dh = 0;
        if (scaleDrawable != null) {
            dw = scaleDrawable.getIntrinsicWidth();
            dh = Math.max(thumbHeight, scaleDrawable.getIntrinsicHeight());
        }

        dw += getPaddingLeft() + getPaddingRight();
        dh += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(dw, widthMeasureSpec), resolveSize(dh, heightMeasureSpec));
    }

    /**
     * Initialize physical scale coordinates for all scale points.
     */
    private void initDotsCoordinates() {
        int pointCount = this.dots.size();
        // Spreads the points so the outer edges of the first and last circles sit at the side
        // margins; for width 400, radius 6.5, margin 33 and three points, the gap is (400 - 39 -
        // 66) / 2 = 147.5, giving x 39, 200 and 360.
        float gap = (getWidth() - this.dotRadius * pointCount * 2 - this.leftRightMargin * 2) / (pointCount - 1);

        for (Dot dot : this.dots) {
            final int id = dot.getId();
            dot.setX((int) (this.leftRightMargin + this.dotRadius * (id * 2 + 1) + id * gap));
        }
    }


    private float toPix(float sizeDip) {
        return DimensionUtils.dipToPixel(getContext().getResources()
                .getDisplayMetrics(), sizeDip);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Width is 0 when setAdapter runs from the constructor, so positions have to be recomputed
        // once the real size is known.
        initDotsCoordinates();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
