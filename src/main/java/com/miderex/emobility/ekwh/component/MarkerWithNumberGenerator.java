/*
 * Renders a map marker into a bitmap. The marker layout is inflated once, the number label is set
 * and the pin image for the charger color is shown. The view is then measured, laid out and drawn
 * onto a transparent ARGB bitmap sized to its content. The view is built lazily on the first
 * makeIcon call and reused by later calls on the same instance, since the number and color are
 * final.
 */
package com.miderex.emobility.ekwh.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miderex.emobility.ekwh.R;

import ekwh.model.ChargerColor;

public class MarkerWithNumberGenerator {

  private final Context context;
  private final int number;
  private final ChargerColor chargerColor;
  private ViewGroup container;

  public MarkerWithNumberGenerator(Context context, int number, ChargerColor chargerColor) {
    this.context = context;
    this.number = number;
    this.chargerColor = chargerColor;
  }

  /**
   * Creates the marker icon for the number and charger color.
   *
   * @return Bitmap (bitmap icon)
   */
  public Bitmap makeIcon() {
    final ViewGroup view = getContainer();
    // UNSPECIFIED with size 0 lets the view take its natural size in both directions.
    int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    view.measure(spec, spec);

    final int measuredWidth = view.getMeasuredWidth();
    final int measuredHeight = view.getMeasuredHeight();

    // Layout gives the children their positions, and it must happen before draw; the bounds are
    // the measured size.
    view.layout(0, 0, measuredWidth, measuredHeight);
    final Bitmap bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
    // Starting from transparent keeps any pixels the marker does not paint see-through.
    bitmap.eraseColor(Color.TRANSPARENT);
    final Canvas canvas = new Canvas(bitmap);
    view.draw(canvas);
    return bitmap;
  }

  private ViewGroup getContainer() {
    ensureViewsSetUp();
    return container;
  }

  private void ensureViewsSetUp() {
    if (container == null) {
      final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // With a null parent, the root view's layout params from the XML are not applied.
      container = (ViewGroup) inflater.inflate(R.layout.map_marker, null, false);

      TextView text = (TextView) container.findViewById(R.id.text);
      // Zero and negative numbers give an empty label; for example 0 shows nothing and 3 shows
      // "3".
      if (number <= 0) {
        text.setText("");
      } else {
        text.setText("" + number);
      }
      ImageView pinGray = (ImageView) container.findViewById(R.id.pin_gray);
      ImageView pinGreen = (ImageView) container.findViewById(R.id.pin_green);
      ImageView pinRed = (ImageView) container.findViewById(R.id.pin_red);

      // Only the pin for this color is made visible; the other two keep the visibility set in the
      // layout. A null color throws at the switch.
      switch (chargerColor) {
        case GRAY:
          pinGray.setVisibility(View.VISIBLE);
          break;
        case GREEN:
          pinGreen.setVisibility(View.VISIBLE);
          break;
        case RED:
          pinRed.setVisibility(View.VISIBLE);
          break;
      }
    }
  }
}
