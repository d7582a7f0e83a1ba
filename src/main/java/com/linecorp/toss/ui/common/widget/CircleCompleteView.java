/*
 * Draws a filled circle of 92 dp radius centered in the view, a check bitmap near the circle's
 * top, and a message below it that can span several lines. Every constructor calls init, which
 * converts all sizes from dp once, so onDraw only places things relative to the view's center. The
 * color and the message can be changed later, and each setter triggers a redraw.
 */
package com.linecorp.toss.ui.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.linecorp.toss.R;
import com.linecorp.toss.support.util.DimensionUtils;
import com.linecorp.toss.ui.common.TossFontCache;

public class CircleCompleteView extends View {
	private float bitmapTopMargin;
	private float bitmapBottomMargin;
	private Bitmap checkBitmap;
	private Paint backgroundPaint;
	private float backgroundRadius;
	private Paint messagePaint;
	private String completeMessage;

	public CircleCompleteView(Context context) {
		super(context);
		init();
	}

	public CircleCompleteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CircleCompleteView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();

		// The margins are offsets from the circle's top edge, not the view's, so the content moves
		// with the center.
		backgroundRadius = DimensionUtils.dipToPixel(displayMetrics, 92);
		bitmapTopMargin = DimensionUtils.dipToPixel(displayMetrics, 53.5f);
		bitmapBottomMargin = DimensionUtils.dipToPixel(displayMetrics, 18);

		backgroundPaint = new Paint();
		backgroundPaint.setAntiAlias(true);
		// The default color is drawn at alpha 230 of 255, about 90% opaque;
		// setCircleBackgroundColor replaces the whole ARGB value, alpha included.
		backgroundPaint.setColor(Color.parseColor("#fb6858"));
		backgroundPaint.setAlpha(230);

		checkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.my_pop_check);

		messagePaint = new Paint();
		messagePaint.setTextAlign(Paint.Align.CENTER);
		messagePaint.setColor(Color.WHITE);
		// The size is 17 times density, so text follows screen density but not the user's
		// font-scale setting.
		messagePaint.setTextSize(getResources().getDisplayMetrics().density * 17);
		String messageFontName = getResources().getString(R.string.font_helveticaneue_bold);
		messagePaint.setTypeface(TossFontCache.getInstance().getTypefaceIfNotExistPut(getResources().getAssets(), messageFontName));
		messagePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

		// With the empty default, the text step draws nothing until a message is set.
		completeMessage = "";
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// getWidth() / 2 is integer division, so an odd width rounds down to a whole pixel.
		float centerX = getWidth() / 2;
		float centerY = getHeight() / 2;

		// Draw Completion BG
		canvas.drawCircle(centerX, centerY, backgroundRadius, backgroundPaint);

		// Draw Checked Image
		float checkedImageLeft = centerX - checkBitmap.getWidth() / 2;
		// The check sits bitmapTopMargin below the circle's top. At density 3 with centerY 500,
		// the radius is 276 px and the margin 160.5 px, so the top is 224 + 160.5 = 384.5.
		float checkedImageTop = centerY - backgroundRadius + bitmapTopMargin;
		canvas.drawBitmap(checkBitmap, checkedImageLeft, checkedImageTop, null);

		// Draw Complete Message
		float textPositionX = centerX;
		// The first baseline comes after the bitmap and its bottom margin, plus half of one text
		// line's height.
		float textPositionY = checkedImageTop + checkBitmap.getHeight() +bitmapBottomMargin + (messagePaint.descent() - messagePaint.ascent()) / 2;
		drawMultilineText(completeMessage, canvas, textPositionX, textPositionY, messagePaint);
	}

	public void setCircleBackgroundColor(int color) {
		backgroundPaint.setColor(color);
		invalidate();
	}

	public void setCompleteMessage(String completeMessage) {
		this.completeMessage = completeMessage;
		invalidate();
	}

	public void drawMultilineText(String str, Canvas canvas, float x, float y, Paint paint) {
		// Each newline starts a line one font height (descent minus ascent, since ascent is
		// negative) lower, and every line is centered on x because the paint aligns center. A
		// message with no newline draws as a single line.
		String[] lines = str.split("\n");
		float txtSize = -paint.ascent() + paint.descent();
		for (String line: lines) {
			canvas.drawText(line, x, y, paint);
			y += txtSize;
		}
	}

}
