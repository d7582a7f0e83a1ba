/*
 * Draws a round progress indicator: a filled circle, a white arc that sweeps clockwise from twelve
 * o'clock in proportion to current over max, and text whose content depends on state. In the error
 * state the circle uses a gray paint and only the error string is drawn. Otherwise, below the max
 * it shows the progress message and an "n / m" count. At or above the max, with auto-complete on,
 * it adds a check bitmap and the completion message. init, called from every constructor, sets
 * sizes and paints once. setProgressMessage, setError and setAutoComplete do not redraw; the
 * caller must invalidate.
 */
package com.linecorp.toss.ui.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.linecorp.toss.R;
import com.linecorp.toss.support.util.DimensionUtils;
import com.linecorp.toss.ui.common.TossFontCache;

public class CircleProgressView extends View {
	private float maxProgress;
	private float currentProgress;
	private float progressWidth;
	private float bitmapTopMargin;
	private float bitmapBottomMargin;
	private float progressTextTopMargin;
	private float errorMessageTopMargin;
	private float messageTopMargin;
	private Bitmap checkBitmap;
	private Paint progressPaint;
	private Paint backgroundPaint;
	private Paint errorBackgroundPaint;
	private float backgroundRadius;
	private Paint messagePaint;
	private Paint errorMessagePaint;
	private Paint progressTextPaint;
	private String errorMessage;
	private String completeMessage;
	private String progressMessage;
	private RectF ovalRectF;
	/**
	 * Selects the gray background and the error-only text in onDraw.
	 */
	private boolean isError;
	/**
	 * When false, a full bar still shows the progress message rather than the check and the
	 * completion message.
	 */
	private boolean autoComplete;

	public CircleProgressView(Context context) {
		super(context);
		init();
	}

	public CircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();

		// The radius is 92 dp, and each margin below is an offset from the circle's top edge.
		backgroundRadius = DimensionUtils.dipToPixel(displayMetrics, 92);
		bitmapTopMargin = DimensionUtils.dipToPixel(displayMetrics, 51);
		bitmapBottomMargin = DimensionUtils.dipToPixel(displayMetrics, 18);
		progressTextTopMargin = DimensionUtils.dipToPixel(displayMetrics, 1.5f);
		// Arc stroke width; half of it insets the arc so the stroke stays inside the circle.
		progressWidth = DimensionUtils.dipToPixel(displayMetrics, 4);
		errorMessageTopMargin = DimensionUtils.dipToPixel(displayMetrics, 76f);
		messageTopMargin = DimensionUtils.dipToPixel(displayMetrics, 88.5f);

		backgroundPaint = new Paint();
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setColor(getResources().getColor(R.color.toss_color));
		// About 90% opaque; setCircleBackgroundColor replaces the color, alpha included.
		backgroundPaint.setAlpha(230);

        errorBackgroundPaint = new Paint();
        errorBackgroundPaint.setAntiAlias(true);
        // setCircleBackgroundColor does not touch this paint, so the error state keeps the gray.
        errorBackgroundPaint.setColor(getResources().getColor(R.color.gray_99));
        errorBackgroundPaint.setAlpha(230);

		progressPaint = new Paint();
		progressPaint.setAntiAlias(true);
		progressPaint.setColor(Color.WHITE);
		progressPaint.setStrokeWidth(progressWidth);
		// Stroke style draws only the arc's outline, not a filled wedge.
		progressPaint.setStyle(Paint.Style.STROKE);
		// The same rect is reused by each onDraw, so drawing allocates no new rect.
		ovalRectF = new RectF();

		checkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.my_pop_check);

		messagePaint = new Paint();
		messagePaint.setTextAlign(Paint.Align.CENTER);
		messagePaint.setColor(Color.WHITE);
		messagePaint.setTextSize(getResources().getDisplayMetrics().density * 17);
		String messageFontName = getResources().getString(R.string.font_helveticaneue_bold);
		messagePaint.setTypeface(TossFontCache.getInstance().getTypefaceIfNotExistPut(getResources().getAssets(), messageFontName));
		messagePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

		errorMessagePaint = new Paint();
		errorMessagePaint.setTextAlign(Paint.Align.CENTER);
		errorMessagePaint.setColor(Color.WHITE);
		errorMessagePaint.setTextSize(getResources().getDisplayMetrics().density * 16.5f);
		messageFontName = getResources().getString(R.string.font_helveticaneue_bold);
		errorMessagePaint.setTypeface(TossFontCache.getInstance().getTypefaceIfNotExistPut(getResources().getAssets(), messageFontName));
		errorMessagePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

		progressTextPaint = new Paint();
		progressTextPaint.setTextAlign(Paint.Align.CENTER);
		progressTextPaint.setColor(Color.WHITE);
		progressTextPaint.setTextSize(getResources().getDisplayMetrics().density * 12.5f);
		//80% alpha
		progressTextPaint.setAlpha(204);
		String progressTextFontName = getResources().getString(R.string.font_helveticaneue_bold);
		progressTextPaint.setTypeface(TossFontCache.getInstance().getTypefaceIfNotExistPut(getResources().getAssets(), progressTextFontName));
		progressTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

		// With these defaults the first draw shows an empty arc and the count "0 / 1".
		maxProgress = 1.0f;
		currentProgress = 0.0f;
		completeMessage = "";
		progressMessage = "";
		errorMessage = getResources().getString(R.string.occurred_error);
		isError = false;
		autoComplete = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerX = getWidth() / 2;
		float centerY = getHeight() / 2;
		// Draw Background Circle
		if (!isError) {
			canvas.drawCircle(centerX, centerY, backgroundRadius, backgroundPaint);
		} else {
            canvas.drawCircle(centerX, centerY, backgroundRadius, errorBackgroundPaint);
		}

		// Draw Progress
		float strokeMargin = progressWidth / 2;
		// The rect is inset by half the stroke so the arc's outer edge meets the circle's edge.
		// With radius 276 px and stroke 12 px, the arc's path runs at radius 270.
		ovalRectF.left = centerX - backgroundRadius + strokeMargin;
		ovalRectF.top = centerY - backgroundRadius + strokeMargin;
		ovalRectF.right = centerX + backgroundRadius - strokeMargin;
		ovalRectF.bottom = centerY + backgroundRadius - strokeMargin;
		// The ratio is clamped to 1 so overshoot still draws a full ring. For example, 3 of 4
		// gives 0.75, a 270-degree sweep starting at canvas angle 270, the top.
		float progressRatio = Math.min(1, currentProgress / maxProgress);
		canvas.drawArc(ovalRectF, 270, 360 * progressRatio, false, progressPaint);


		// set error or complete or progress view
		if (!isError) {
			// progressing or complete state
			if (currentProgress < maxProgress) {
				// progressing
				float textPositionX = centerX;
				//1. message
				float textPositionY = centerY - backgroundRadius + messageTopMargin + (messagePaint.descent() - messagePaint.ascent()) / 2;
				if (progressRatio == 1) {
					canvas.drawText(completeMessage, textPositionX, textPositionY, messagePaint);
				} else {
					canvas.drawText(progressMessage, textPositionX, textPositionY, messagePaint);
				}
				//2. progress text
				textPositionY = centerY - backgroundRadius + messageTopMargin + (messagePaint.descent() - messagePaint.ascent()) + progressTextTopMargin + (progressTextPaint.descent() - progressTextPaint.ascent()) / 2;
				// Casting to int truncates, so 2.7 of 10 shows "2 / 10".
				String progressText = (int) currentProgress + " / " + (int) maxProgress;
				canvas.drawText(progressText, textPositionX, textPositionY, progressTextPaint);
			} else {
				// At or past the max, the text block moves down to make room for the check bitmap
				// above it.
				float checkedImageLeft = centerX - checkBitmap.getWidth() / 2;
				float checkedImageTop = centerY - backgroundRadius + bitmapTopMargin;


				// The check and the completion message need the ratio to be exactly 1 and
				// auto-complete on. Otherwise the progress message is drawn at the same spot, with
				// no bitmap.
				float textPositionX = centerX;
				// 1. message
				float textPositionY = checkedImageTop + checkBitmap.getHeight() + bitmapBottomMargin + (messagePaint.descent() - messagePaint.ascent()) / 2;
				// when progress is complete, show complete
				if (progressRatio == 1 && autoComplete) {
					canvas.drawBitmap(checkBitmap, checkedImageLeft, checkedImageTop, null);
					canvas.drawText(completeMessage, textPositionX, textPositionY, messagePaint);
				} else {
					canvas.drawText(progressMessage, textPositionX, textPositionY, messagePaint);
				}

				// 2. progress text
				textPositionY = checkedImageTop + checkBitmap.getHeight() + bitmapBottomMargin + (messagePaint.descent() - messagePaint.ascent()) + progressTextTopMargin + (progressTextPaint.descent() - progressTextPaint.ascent()) / 2;
				// Only the ratio is clamped, so an overshoot like 12 of 10 shows "12 / 10".
				String progressText = (int) currentProgress + " / " + (int) maxProgress;
				canvas.drawText(progressText, textPositionX, textPositionY, progressTextPaint);
			}
		} else {
			// error
			float textPositionX = centerX;
			// The error text is placed 76 dp below the circle's top, independent of progress.
			float textPositionY = centerY - backgroundRadius + errorMessageTopMargin + (errorMessagePaint.descent() - errorMessagePaint.ascent()) / 2;
			canvas.drawText(errorMessage, textPositionX, textPositionY, errorMessagePaint);
		}
	}

	/**
	 * Max is the divisor for the arc ratio and is also shown, truncated, in the count.
	 */
	public void setMaxProgress(float maxProgress) {
		this.maxProgress = maxProgress;
		invalidate();
	}

	public void setCurrentProgress(float currentProgress) {
		this.currentProgress = currentProgress;
		invalidate();
	}

	public void setProgressColor(int progressColor) {
		progressPaint.setColor(progressColor);
		invalidate();
	}

	public void setCircleBackgroundColor(int color) {
		backgroundPaint.setColor(color);
		invalidate();
	}

	public void setCompleteMessage(String completeMessage) {
		this.completeMessage = completeMessage;
		invalidate();
	}

	/**
	 * No redraw here; the new text appears on the next invalidate, such as the one
	 * setCurrentProgress triggers.
	 */
	public void setProgressMessage(String progressMessage) {
		this.progressMessage = progressMessage;
	}

	/**
	 * No redraw here; CircleProgressDialog.setError invalidates after calling this.
	 */
	public void setError(boolean error) {
		isError = error;
	}

	/**
	 * No redraw here; CircleProgressDialog.complete invalidates after turning this on.
	 */
	public void setAutoComplete(boolean autoComplete) {
		this.autoComplete = autoComplete;
	}
}
