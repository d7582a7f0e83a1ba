package com.linecorp.toss.ui.common.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that shows its image fitted to the view and lets the user zoom it with two fingers
 * and move the zoomed image with one. Zoom 1 is the fitted size.
 *
 * A listener given to setOnTouchListener still receives every touch event, after the view has
 * used it; a single tap performs the click listener. While zoomed, the view tells a parent
 * ViewPager (canScrollHorizontally) that it can still move sideways, so the pager only turns the
 * page at the image's edge.
 */
public class TouchImageView extends ImageView {

    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 3f;

    private final Matrix matrix = new Matrix();
    private final float[] matrixValues = new float[9];
    private final PointF lastTouch = new PointF();

    private float currentZoom = MIN_ZOOM;
    /**
     * Set when the number of fingers changes, so the next move does not jump.
     */
    private boolean resetLastTouch;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private OnTouchListener userTouchListener;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return performClick();
            }
        });
        super.setOnTouchListener(new TouchHandler());
    }

    /**
     * The listener is called with every touch event after the view has handled it; its result
     * does not stop the zoom and move handling.
     */
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        this.userTouchListener = listener;
    }

    /**
     * A new image is shown fitted, unzoomed.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        currentZoom = MIN_ZOOM;
        applyZoomCentered();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyZoomCentered();
    }

    /**
     * Zooms to the given factor of the fitted size, around the centre of the view. The value is
     * kept between getMinZoom() and the maximum zoom.
     */
    public void setZoom(float zoom) {
        currentZoom = clampZoom(zoom);
        applyZoomCentered();
    }

    public float getMinZoom() {
        return MIN_ZOOM;
    }

    public boolean isZoomed() {
        return currentZoom > MIN_ZOOM;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (!isZoomed() || !hasImageAndSize()) {
            return false;
        }
        matrix.getValues(matrixValues);
        float transX = matrixValues[Matrix.MTRANS_X];
        float contentWidth = getDrawable().getIntrinsicWidth() * matrixValues[Matrix.MSCALE_X];
        float viewWidth = getViewWidth();
        if (contentWidth <= viewWidth) {
            return false;
        }
        if (direction < 0) {
            // More of the image lies to the left.
            return transX < -1f;
        }
        return transX > viewWidth - contentWidth + 1f;
    }

    private float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private int getViewWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getViewHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private boolean hasImageAndSize() {
        Drawable drawable = getDrawable();
        return drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && getViewWidth() > 0 && getViewHeight() > 0;
    }

    /**
     * Scale that fits the whole image into the view.
     */
    private float findFitScale() {
        Drawable drawable = getDrawable();
        float scaleX = (float) getViewWidth() / drawable.getIntrinsicWidth();
        float scaleY = (float) getViewHeight() / drawable.getIntrinsicHeight();
        return Math.min(scaleX, scaleY);
    }

    private void applyZoomCentered() {
        // The ImageView constructor may set an image before this class has initialized its fields.
        if (matrix == null || !hasImageAndSize()) {
            return;
        }
        Drawable drawable = getDrawable();
        float scale = findFitScale() * currentZoom;
        matrix.setScale(scale, scale);
        matrix.postTranslate((getViewWidth() - drawable.getIntrinsicWidth() * scale) / 2f,
                (getViewHeight() - drawable.getIntrinsicHeight() * scale) / 2f);
        setImageMatrix(matrix);
    }

    /**
     * Centres the image on an axis where it is smaller than the view; elsewhere keeps the view
     * covered, so no empty space shows beside a zoomed image.
     */
    private void fixTranslation() {
        Drawable drawable = getDrawable();
        matrix.getValues(matrixValues);
        float scale = matrixValues[Matrix.MSCALE_X];
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];
        float fixedX = fixTranslation(transX, getViewWidth(), drawable.getIntrinsicWidth() * scale);
        float fixedY = fixTranslation(transY, getViewHeight(), drawable.getIntrinsicHeight() * scale);
        matrix.postTranslate(fixedX - transX, fixedY - transY);
    }

    private static float fixTranslation(float trans, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return (viewSize - contentSize) / 2f;
        }
        return Math.max(viewSize - contentSize, Math.min(0f, trans));
    }

    private void requestParentKeepTouches() {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            requestParentKeepTouches();
            return hasImageAndSize();
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float newZoom = clampZoom(currentZoom * detector.getScaleFactor());
            float factor = newZoom / currentZoom;
            currentZoom = newZoom;
            matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            fixTranslation();
            setImageMatrix(matrix);
            return true;
        }
    }

    private class TouchHandler implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouch.set(event.getX(), event.getY());
                    resetLastTouch = false;
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    requestParentKeepTouches();
                    resetLastTouch = true;
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    resetLastTouch = true;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (resetLastTouch) {
                        lastTouch.set(event.getX(), event.getY());
                        resetLastTouch = false;
                    } else if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()
                            && isZoomed() && hasImageAndSize()) {
                        matrix.postTranslate(event.getX() - lastTouch.x, event.getY() - lastTouch.y);
                        fixTranslation();
                        setImageMatrix(matrix);
                        lastTouch.set(event.getX(), event.getY());
                    }
                    break;

                default:
                    break;
            }

            if (userTouchListener != null) {
                userTouchListener.onTouch(v, event);
            }
            return true;
        }
    }
}
