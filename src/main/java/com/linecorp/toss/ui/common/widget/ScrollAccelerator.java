/*
 * Turns a vertical drag into continuous scrolling of an attached AbsListView, while showing a date
 * title panel and a progress line. A touch down animates the title panel toward the side away from
 * the finger and posts a show event. Dragging moves this view up or down within a clamped range.
 * Each time the offset has changed by enough, it restarts a repeating animator that scrolls the
 * list by that offset on every frame. Lifting or cancelling stops the scroll, reverses the title
 * animation, springs the view back and posts a hide event once it settles. setAbsListView has to
 * be called before a drag can move or scroll anything.
 */
package com.linecorp.toss.ui.common.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.linecorp.toss.R;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.ui.TimeLineEvent;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.linecorp.toss.ui.common.TossDateFormatter;

import java.util.Date;

public class ScrollAccelerator extends FrameLayout {
    private static final String TAG = ScrollAccelerator.class.getSimpleName();

    /**
     * Constants ending in DP are converted to pixels in init; the two text sizes are passed to
     * setTextSize unchanged.
     */
    private static final float DAY_TITLE_RIGHT_MARGIN_START_DP = 19;
    private static final float DAY_TITLE_RIGHT_MARGIN_END_DP = 10;
    private static final float PROGRESS_LINE_THICKNESS_DP = 5;
    private static final float MIN_OFFSET_DP = 200;
    private static final float MAX_OFFSET_DP = -200;
    private static final float DAY_TITLE_TEXT_SIZE_START = 40;
    private static final float DAY_TITLE_TEXT_SIZE_END = 30;

    private int startRightMargin;
    private int endRightMargin;
    private float startTextSize;
    private float endTextSize;
    /**
     * Clamp bounds for the drag offset in pixels: minOffset is the positive limit (+200 dp) and
     * maxOffset the negative one (-200 dp).
     */
    private int maxOffset, minOffset;


    private ProgressLineView progressLineView;
    private View titlePanel;
    /**
     * Resting Y of this view, taken in onMeasure; a drag places the view at this value plus the
     * clamped offset.
     */
    private float initScrollRawY;
    /**
     * Title panel X before its first animation; 0 means it has not been recorded yet.
     */
    private float initTitlePanelX;
    private float firstDownRawX, firstDownRawY;
    /**
     * The current clamped drag offset, and the offset that last restarted scrollAnimator.
     */
    private float offsetRawY, previousOffsetRawY;
    private TossTextView dayTitleTextView, monthTitleTextView, yearTitleTextView;
    private ValueAnimator titleAnimator, scrollAnimator;
    private AbsListView absListView;
    /**
     * Becomes true once a drag in the current gesture has started list scrolling, and is reset on
     * up or cancel.
     */
    private boolean isMoved = false;

    public ScrollAccelerator(Context context) {
        super(context);
        init();
    }

    public ScrollAccelerator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScrollAccelerator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        initScrollRawY = 0;
        initTitlePanelX = 0;

        Resources resources = getContext().getResources();
        // A dp value becomes pixels as value times density plus 0.5, then an int cast; at density
        // 2.0, 19 dp gives 38.5, which becomes 38.
        float density = resources.getDisplayMetrics().density;

        /**
         * Title Panel
         */
        startRightMargin = (int) (DAY_TITLE_RIGHT_MARGIN_START_DP * density + 0.5f);
        endRightMargin = (int) (DAY_TITLE_RIGHT_MARGIN_END_DP * density + 0.5f);

        startTextSize = DAY_TITLE_TEXT_SIZE_START;
        endTextSize = DAY_TITLE_TEXT_SIZE_END;

        // The cast truncates toward zero, so at density 2.0 the negative bound -200 dp gives
        // -399.5, which becomes -399 rather than -400.
        maxOffset = (int) (MAX_OFFSET_DP * density + 0.5f);
        minOffset = (int) (MIN_OFFSET_DP * density + 0.5f);

        // Progress Bar (Default Bar)
        int progressLineSideMargin = (int) (PROGRESS_LINE_THICKNESS_DP * density + 0.5f);
        progressLineView = new ProgressLineView(getContext());
        progressLineView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // getLayoutParams returns the FrameLayout.LayoutParams just set, which extend
        // MarginLayoutParams, so the cast holds; the side margins reuse the 5 dp thickness
        // constant and only take effect once the params are set again.
        MarginLayoutParams lineParams = (MarginLayoutParams) progressLineView.getLayoutParams();
        lineParams.leftMargin = lineParams.rightMargin = progressLineSideMargin;
        progressLineView.setLayoutParams(lineParams);
        addView(progressLineView);

        // Inflating with this as the parent but without attaching gives the root FrameLayout
        // params. These are then replaced by centered wrap-content params, and the panel is added
        // after the line, so it draws on top of it.
        titlePanel = LayoutInflater.from(getContext()).inflate(R.layout.scroll_accelerator_title, this, false);
        titlePanel.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        this.dayTitleTextView = (TossTextView) titlePanel.findViewById(R.id.scroll_accelerator_title_day);
        this.monthTitleTextView = (TossTextView) titlePanel.findViewById(R.id.scroll_accelerator_title_month);
        this.yearTitleTextView = (TossTextView) titlePanel.findViewById(R.id.scroll_accelerator_title_year);
        addView(titlePanel);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getY includes translation. The check keeps the first non-zero value, so later setY calls
        // from dragging do not shift the resting point. While the view sits at Y 0, the value is
        // read again on each measure.
        if(initScrollRawY == 0)
            initScrollRawY = getY();
    }

    /**
     * DOWN, MOVE and UP return true so this view keeps the gesture. ACTION_CANCEL is handled like
     * UP. Any other action returns false and changes no state.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Read on the first down only, or again while the recorded value is still 0, so
                // later downs start from the same spot even if a reverse is still running.
                if(initTitlePanelX == 0.0f) {
                    initTitlePanelX = titlePanel.getX();
                }
                firstDownRawX = event.getRawX();
                firstDownRawY = event.getRawY();
                // A new animator is built on every down, and up or cancel reverses whichever one
                // was built last, so they rely on a down having come first.
                titleAnimator = ValueAnimator.ofFloat(0, 1);
                titleAnimator.setDuration(getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime));
                titleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float progress = (Float) animation.getAnimatedValue();
                        float start, end;
                        // A touch on the right half sends the panel to the left edge, otherwise to
                        // the right edge. For example, with width 1080, panel width 300 and a down
                        // at x 400, end is 780.
                        if(firstDownRawX > (getWidth()/2)) {
                            start = initTitlePanelX;
                            end = 0;
                        } else {
                            start = initTitlePanelX;
                            end = getWidth() - titlePanel.getWidth();
                        }
                        // Linear from 40 to 30; at progress 0.5 the size is 35.
                        float textSize = startTextSize + (endTextSize - startTextSize) * progress;
                        dayTitleTextView.setTextSize(textSize);

                        MarginLayoutParams param = (MarginLayoutParams) dayTitleTextView.getLayoutParams();

                        // In CJK mode the left margin changes, otherwise the right. At density 2.0
                        // it goes from 38 to 20 px, so it is 29 at progress 0.5.
                        if(TossDateFormatter.isCJK()) {
                            param.leftMargin = (int) (startRightMargin + (endRightMargin - startRightMargin) * progress);
                        } else {
                            param.rightMargin = (int) (startRightMargin + (endRightMargin - startRightMargin) * progress);
                        }

                        // Setting the params again is what makes the new margin take effect in
                        // layout.
                        dayTitleTextView.setLayoutParams(param);

                        float x = start + (end - start) * progress;
                        titlePanel.setX(x);
                    }
                });
                titleAnimator.start();
                EventBusProvider.getInstance().post(new TimeLineEvent(TimeLineEvent.EventType.SHOW_SCROLL_ACCELERATOR, null));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // end() stops the infinitely repeating scroll animator, so the list stops being
                // scrolled.
                if(scrollAnimator != null && scrollAnimator.isRunning())
                    scrollAnimator.end();
                // reverse() runs from the current progress back to 0, restoring the text size, the
                // margin and the panel X.
                titleAnimator.reverse();
                // MOVE positions the view with setY, which sets translationY, so animating
                // translationY to 0 returns the view to its layout position. The overshoot adds a
                // bounce, and the hide event waits for the animation to end.
                animate().translationY(0).
                        setDuration(getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime)).
                        setInterpolator(new OvershootInterpolator()).
                        setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                EventBusProvider.getInstance().post(new TimeLineEvent(TimeLineEvent.EventType.HIDE_SCROLL_ACCELERATOR, null));
                            }
                        });
                // Clearing previousOffsetRawY means the next gesture starts scrolling once its
                // offset is 100 px away from zero.
                isMoved = false;
                previousOffsetRawY = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // Without a list, nothing moves, not even this view.
                if(absListView == null) {
                    TossLog.d(TAG, "AbsListView is null");
                    break;
                }
                // Raw screen coordinates are used, so moving this view does not change the
                // measured offset.
                offsetRawY = event.getRawY() - firstDownRawY;

                // An offset under 10 px neither moves the view nor starts scrolling.
                if(Math.abs(offsetRawY) < 10) {
                    break;
                }

                // At density 2.0 a drag of +550 is clamped to 400, and a drag of -550 to -399.
                if(offsetRawY > 0) {
                    offsetRawY = Math.min(offsetRawY, minOffset);
                } else {
                    offsetRawY = Math.max(offsetRawY, maxOffset);
                }
                setY(initScrollRawY + offsetRawY);


                // 이전 위치와 100 이상 차이가 날 때만 자동 스크롤을 다시 시작한다.
                if(Math.abs(offsetRawY - previousOffsetRawY) < 100) {
                    break;
                }

                // A running scroll is ended before it is replaced, so only the newest animator
                // keeps calling smoothScrollBy.
                if(scrollAnimator != null && scrollAnimator.isRunning()) {
                    scrollAnimator.end();
                }

                // The evaluator returns the end value for every fraction, so each frame of this
                // endless animator yields offsetRawY. The list is then smooth-scrolled by that
                // many pixels over 200 ms on every frame, so a larger drag scrolls further per
                // frame.
                scrollAnimator = ValueAnimator.ofInt(0, (int) offsetRawY);
                scrollAnimator.setRepeatCount(ValueAnimator.INFINITE); // 반복 횟수 : 무한대
                scrollAnimator.setEvaluator(new ScrollTypeEvaluator());
                scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        absListView.smoothScrollBy((Integer) animation.getAnimatedValue(), 200);
                    }
                });
                scrollAnimator.start();
                isMoved = true;
                previousOffsetRawY = offsetRawY;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Lets callers tell a drag that started scrolling from a plain touch, until up or cancel
     * resets it.
     */
    public boolean isMoved() {
        return isMoved;
    }

    public void setAbsListView(AbsListView absListView) {
        this.absListView = absListView;
    }

    /**
     * A null date leaves the current texts in place.
     */
    public void setTitle(Date date) {
        if(date != null) {
            dayTitleTextView.setText(TossDateFormatter.extractDayForQuickScroll(date));
            monthTitleTextView.setText(TossDateFormatter.extractMonthForQuickScroll(date));
            yearTitleTextView.setText(TossDateFormatter.extractYearForQuickScroll(date));
        }
    }

    /**
     * The ratio scales the line's width and is not clamped; 0.25 on a 1000 px line fills 250 px.
     */
    public void setProgressRatio(float ratio) {
        progressLineView.setRatio(ratio);
    }

    /**
     * Ignores the fraction and the start value and returns endValue every time.
     */
    private static class ScrollTypeEvaluator implements TypeEvaluator<Integer> {
        @Override
        public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
            return endValue;
        }
    }

    /**
     * Draws a horizontal 1 dp line across the middle of its height, filled from the left edge up
     * to width times ratio.
     */
    private static class ProgressLineView extends View {

        private float ratio;
        private Paint paint;

        public ProgressLineView(Context context) {
            super(context);
            init();
        }

        private void init() {
            float density = getContext().getResources().getDisplayMetrics().density;
            paint = new Paint();
            paint.setStrokeWidth(1 * density);

            ratio = 0.0f;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // The track is drawn over the full width first, then the filled part is drawn over it
            // in the second color.
            paint.setColor(Color.parseColor("#787878"));
            canvas.drawLine(0, getHeight()/2, getWidth(), getHeight()/2, paint);


            paint.setColor (Color.parseColor("#04d37c"));
            canvas.drawLine(0, getHeight()/2, (getWidth()) * ratio, getHeight()/2, paint);
        }

        public void setRatio(float ratio) {
            this.ratio = ratio;
            // invalidate schedules onDraw, so the new ratio appears.
            invalidate();
        }
    }
}
