/*
 * Scrolls a separate HorizontalScrollView in proportion to the pager's overall swipe progress,
 * giving a parallax background. setLayer must be called before the first scroll event.
 */
package com.linecorp.toss.ui.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.linecorp.toss.ui.TossViewPager;

public class ParallaxViewPager extends TossViewPager {

	private HorizontalScrollView layer;

	public ParallaxViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ParallaxViewPager(Context context) {
		super(context);
	}

	public void setLayer(HorizontalScrollView layer) {
		this.layer = layer;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		super.onPageScrolled(position, positionOffset, positionOffsetPixels);

		int pageWidth = this.getWidth();
		int viewpagerSwipeLength = (getAdapter().getCount() - 1) * pageWidth;
		int viewpagerOffset = position * pageWidth + positionOffsetPixels;
		// Progress runs from 0 on the first page to 1 on the last. For example, with 3 pages 1080
		// wide, page 1 plus 540 pixels gives 1620/2160=0.75.
		double viewpagerSwipeLengthRatio = (double)viewpagerOffset / (double)viewpagerSwipeLength;

		setOffset(layer, viewpagerSwipeLengthRatio);
	}

	private void setOffset(HorizontalScrollView layer, double viewpagerSwipeLengthRatio) {
		// Only the first child's width counts as the layer's content width.
		int layerContentWidth = layer.getChildAt(0).getWidth(); // get only one child
		int layerSwipeLength = layerContentWidth - layer.getWidth();
		// For example, content 2000 wide in a layer 1080 wide can scroll 920 pixels, so a progress
		// of 0.75 scrolls to 690.
		double pageOffset = layerSwipeLength * viewpagerSwipeLengthRatio;
		layer.scrollTo((int) pageOffset, 0);
	}

}
