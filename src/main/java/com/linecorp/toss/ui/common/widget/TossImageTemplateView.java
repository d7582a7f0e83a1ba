/*
 * Builds a timeline image cell from a template layout: an image, a video overlay icon and a check
 * toggle. check and unCheck keep the toggle and a dimming color filter on the image in step.
 */
package com.linecorp.toss.ui.common.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.linecorp.toss.R;

public class TossImageTemplateView extends FrameLayout {

    private ImageView imageView;
    private ImageView videoOverlayImageView;
    private ToggleButton toggleButton;
    /**
     * Field initializers run after the FrameLayout constructor, so getResources already works
     * here.
     */
    private final int dimmedColor = getResources().getColor(R.color.black_transparency_50_per);

    public TossImageTemplateView(Context context) {
        super(context);
        inflate();
    }

    private void inflate() {
        LayoutInflater.from(getContext()).inflate(R.layout.timeline_image_template, this);
        imageView = (ImageView) findViewById(R.id.template_image);
        videoOverlayImageView = (ImageView) findViewById(R.id.template_video_overlay_image);
        toggleButton = (ToggleButton) findViewById(R.id.template_check_toggleBtn);
    }

    public ImageView getImageView() {
        return imageView;
    }

    public ImageView getVideoOverlayImageView() {
        return videoOverlayImageView;
    }

    /**
     * Changing the toggle directly through this getter neither adds nor removes the dimming
     * filter.
     */
    public ToggleButton getToggleButton() {
        return toggleButton;
    }

    /**
     * setColorFilter(int) tints with SRC_ATOP, laying the translucent color over the image.
     */
    public void check() {
        toggleButton.setChecked(true);
        imageView.setColorFilter (dimmedColor);
    }

    public void unCheck() {
        toggleButton.setChecked(false);
        imageView.setColorFilter(null);
    }

    public void showToggle() {
        toggleButton.setVisibility(View.VISIBLE);
    }

    public void hideToggle() {
        toggleButton.setVisibility(View.GONE);
    }

    public void showVideoOverlay() {
        videoOverlayImageView.setVisibility(View.VISIBLE);
    }

    public void hideVideoOverlay() {
        videoOverlayImageView.setVisibility(View.GONE);
    }
}
