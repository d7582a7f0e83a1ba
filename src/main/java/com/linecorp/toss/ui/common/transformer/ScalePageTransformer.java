package com.linecorp.toss.ui.common.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Fades and shrinks pages as they move away from the center; pages beyond one page width away are
 * made fully transparent.
 */
public class ScalePageTransformer implements ViewPager.PageTransformer {
	private static final float MIN_SCALE = 0.94f;

	@Override
	public void transformPage(View page, float position) {
		if (position < -1) { // [-Infinity,-1)
			// This page is way off-screen to the left.
			page.setAlpha(0);

		} else if (position <= 0) { // [-1,0]
			// The alpha never drops below 0.35 inside [-1,0], so at position -0.8 the page shows
			// at 0.35 rather than 0.2.
			page.setAlpha(Math.max(1 - Math.abs(position), 0.35f));

			// Scale runs linearly from 1.0 at the center to MIN_SCALE at ±1; position -0.5 gives
			// 0.94 + 0.5 * 0.06 = 0.97.
			float scaleFactor = MIN_SCALE + (1 -Math.abs(position)) * (1 - MIN_SCALE);
			page.setScaleX(scaleFactor);
			page.setScaleY(scaleFactor);

		} else if (position <= 1) { // (0,1]
			page.setAlpha(Math.max(1 - position, 0.35f));

			float scaleFactor = MIN_SCALE + (1 -Math.abs(position)) * (1 - MIN_SCALE);
			page.setScaleX(scaleFactor);
			page.setScaleY(scaleFactor);

		} else { // (1,+Infinity]
			// This page is way off-screen to the right.
			page.setAlpha(0);
		}
	}
}
