/*
 * Renders a thumbnail, with an optional cluster-count label, into a bitmap for use as a map marker
 * icon. One inflated layout is reused for every icon. Each makeIcon call sets the image and label,
 * measures the layout unconstrained, lays it out at that size and draws it into a new transparent
 * ARGB_8888 bitmap. Because the views are shared, overlapping calls from several threads would
 * overwrite each other's content.
 */
package com.linecorp.toss.ui.location;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.linecorp.toss.R;

public class LocationMapIconGenerator {
  private final Context context;
  private TextView clusteredCountTextView;
  private FrameLayout container;
  private ImageView thumbnailView;

  public LocationMapIconGenerator(Context context) {
    // Keeping the application context stops the generator from holding on to an Activity.
    this.context = context.getApplicationContext();
    initView();
  }

  private void initView() {
    // Inflated with no parent because it is never attached to a window; it is only drawn
    // offscreen.
    container = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.on_map_thumbnail, null);
    thumbnailView = (ImageView) container.findViewById(R.id.on_map_thumbnail_image);
    clusteredCountTextView = (TextView) container.findViewById(R.id.on_map_clustered_count);
  }

  public Bitmap makeIcon(Bitmap thumbnail, String text) {
    // The text variant always shows the count label.
    clusteredCountTextView.setText(text);
    return makeIcon(thumbnail, true);
  }

  public Bitmap makeIcon(Bitmap thumbnail, boolean visible) {
    clusteredCountTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
    thumbnailView.setImageBitmap(thumbnail);

    final ViewGroup container = getContainer();
    // A spec of 0 with UNSPECIFIED lets the layout take its natural size in both directions.
    int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    container.measure(width, width);

    int measuredWidth = container.getMeasuredWidth();
    int measuredHeight = container.getMeasuredHeight();

    // Layout must come before draw so that the children have positions.
    container.layout(0, 0, measuredWidth, measuredHeight);

    final Bitmap r = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
    // Cleared so that areas the layout does not paint stay transparent.
    r.eraseColor(Color.TRANSPARENT);

    final Canvas canvas = new Canvas(r);
    container.draw(canvas);
    return r;
  }

  private ViewGroup getContainer() {
    return container;
  }
}
