/*
 * Full-screen translucent dialog with one centered field for mileage. MinMaxInputFilter holds the
 * value within 0 to 1,000,000 as the user types. The keyboard's Go action either hands the dialog
 * to the registered listener and closes it, or shows a red "input required" error when the text is
 * not a valid integer. The listener reads the value through getMileage.
 */
package com.miderex.emobility.ekwh.component;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.miderex.emobility.ekwh.MainActivity;
import com.miderex.emobility.ekwh.R;

public class MileageDialog extends Dialog {
  private EditText mileageEdit;
  private OnActionListener onActionListener;

  public MileageDialog(MainActivity mainActivity) {
    super(mainActivity, android.R.style.Theme_Translucent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_mileage);

    setCancelable(true);

    mileageEdit = (EditText) findViewById(R.id.et_mileage);
    // setFilters replaces any filters set in the layout. An edit turning 100000 into 1000000 is
    // accepted, while one giving 1000001 is dropped.
    mileageEdit.setFilters(new InputFilter[]{new MinMaxInputFilter<>(0, 1000000, mileageEdit)});
    mileageEdit.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    mileageEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_GO) {
          mileageEdit.setFocusable(false);
          mileageEdit.setFocusableInTouchMode(true);
          // Empty text gives null here, because Integer.valueOf throws on it.
          if (getMileage() != null) {
            onAction();
            dismiss();
          } else {
            mileageEdit.setError(Html.fromHtml("<font color='red'>" + getContext().getString(R.string.PT_INPUT_REQUIRED) + "</font>"));
          }
        }
        // Returning false leaves the action unconsumed, so the editor's default handling for it
        // still runs.
        return false;
      }
    });
  }

  public void setOnActionListener(OnActionListener onActionListener) {
    this.onActionListener = onActionListener;
  }

  private void onAction() {
    if (onActionListener != null) {
      onActionListener.onAction(this);
    }
  }

  /**
   * Returns null before onCreate and for empty or unparsable text, since the exception is
   * swallowed.
   */
  public Integer getMileage() {
    Integer mileage = null;
    try {
      if (mileageEdit != null && mileageEdit.getText() != null) {
        mileage = Integer.valueOf(mileageEdit.getText().toString());
      }
    } catch (Exception e) {
    }
    return mileage;
  }

  public interface OnActionListener {
    void onAction(MileageDialog mileageDialog);
  }
}
