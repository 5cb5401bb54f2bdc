/*
 * Builds the dropdown rows for a list of Duration values. Each row is an inner FrameLayout that
 * inflates include_duration and shows the item's toString in its text view; a row handed back by
 * the list is reused only when it is already of that inner type.
 */
package com.miderex.emobility.ekwh.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miderex.emobility.ekwh.R;

import ekwh.model.Duration;

import java.util.List;

public class DurationArrayAdapter extends ArrayAdapter<Duration> {

  public DurationArrayAdapter(Context context, int resource, List<Duration> objects) {
    super(context, resource, objects);
  }

  /**
   * Only dropdown rows are customised; the collapsed selection keeps ArrayAdapter's default view
   * built from the constructor's resource.
   */
  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    DurationView view = null;
    if (convertView instanceof DurationView) {
      view = (DurationView) convertView;
    } else {
      view = new DurationView(getContext());
    }
    view.update(getItem(position));
    return view;
  }

  private final class DurationView extends FrameLayout {

    public DurationView(Context context) {
      super(context);
      LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      li.inflate(R.layout.include_duration, this);
    }

    public synchronized void update(Duration item) {
      TextView duration = (TextView) this.findViewById(R.id.tv_formated_duration);
      duration.setText(item.toString());
    }

  }
}
