/*
 * Input filter that rejects a whole insertion if it contains any of the given forbidden
 * characters, leaving the existing text unchanged. Deletions and inserts without those characters
 * pass through. The EditText is only stored and returned by its getter.
 */
package com.miderex.emobility.ekwh.component;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

public class ForbiddenCharsInputFilter implements InputFilter {

  private final Character[] forbidden;
  private final EditText editText;

  public ForbiddenCharsInputFilter(EditText editText, Character... forbidden) {
    this.editText = editText;
    // Null or no arguments leave an empty array, so nothing is forbidden.
    if (forbidden != null && forbidden.length > 0) {
      this.forbidden = forbidden;
    } else {
      this.forbidden = new Character[0];
    }
  }

  @Override
  public CharSequence filter(CharSequence source, int start, int end, Spanned destSpanned, int dstart,
      int dend) {
    final String dest = destSpanned.toString();

    boolean error = false;

    // insert token into input
    String inputText = dest.substring(0, dstart) + source + dest.substring(dend);

    // empty check
    if ("".equals(inputText)) {
      error = false;
    } else {
      // Once one forbidden character is found, error stays true. For example, with ';' forbidden,
      // pasting "a;b" is rejected as a whole, while typing "ab" is kept.
      for (Character c : forbidden) {
        if (!error && source.toString().indexOf(c) == -1) {
          error = false;
        } else {
          error = true;
        }
      }

    }
    if (error) {
      // reject the inserted text
      return "";
    }

    return null; // no filter
  }

  public EditText getEditText() {
    return editText;
  }

}
