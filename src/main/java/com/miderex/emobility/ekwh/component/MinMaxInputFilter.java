/*
 * Input filter that rejects any edit whose resulting text falls outside min to max or fails to
 * parse. The text is parsed as an Integer or a Double, depending on the type of min. The filter
 * rebuilds the would-be text from the current content and the replacement. It then blocks the edit
 * by returning empty text or accepts it by returning null. An optional listener is told each
 * rejected value.
 */
package com.miderex.emobility.ekwh.component;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

public class MinMaxInputFilter<T extends Number> implements InputFilter {
  final T min;
  final T max;
  private OnViolationListener listener;
  /**
   * Only stored and returned by getEditText; filter itself does not use it.
   */
  final EditText editText;

  public MinMaxInputFilter(T min, T max, EditText editText) {
    this.min = min;
    this.max = max;
    this.editText = editText;
  }

  public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
    String destStr = dest.toString();
    // For example, current text "12" with "5" inserted at position 2 gives "125".
    String resultStr = destStr.substring(0, dstart) + source + destStr.substring(dend);
    // An empty result is accepted so the field can be cleared.
    if ("".equals(resultStr)) {
      return null;
    }
    boolean isBanedValue;

    try {
      isBanedValue = false;
      // Only Integer and Double bounds are checked; for any other Number type the flag stays false
      // and every edit passes. With a minimum of 10, typing a first digit such as "5" is rejected.
      if (min instanceof Integer) {
        int input = Integer.valueOf(resultStr);
        isBanedValue = input < min.intValue() || input > max.intValue();
      }

      if (min instanceof Double) {
        double input = Double.valueOf(resultStr);
        isBanedValue = input < min.doubleValue() || input > max.doubleValue();
      }
    } catch (NumberFormatException nfe) {
      // Text that does not parse, such as "-" alone, or "1.5" against Integer bounds, is rejected.
      isBanedValue = true;
    }

    if (isBanedValue && listener != null) {
      listener.onViolation(this, resultStr);
    }

    // Returning "" replaces the inserted source with nothing, so the current text stays; null
    // accepts the source unchanged.
    return isBanedValue ? "" : null;
  }

  public void setListener(OnViolationListener listener) {
    this.listener = listener;
  }

  public T getMin() {
    return min;
  }

  public T getMax() {
    return max;
  }

  public EditText getEditText() {
    return editText;
  }

  public interface OnViolationListener {
    /**
     * Called when any violation occur on provided editText
     *
     * @param inputFilter         is {@code this}
     * @param resultStr           what is gonna be result of this input
     */
    void onViolation(MinMaxInputFilter inputFilter, String resultStr);
  }
}
