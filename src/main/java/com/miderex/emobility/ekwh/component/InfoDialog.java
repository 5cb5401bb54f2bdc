/*
 * Shows a cancelable alert with one neutral "OK" button. The message is either plain text or, when
 * links are requested, a white TextView whose web URLs can be tapped. The message is fixed at
 * construction. The optional callback is set through the chaining setter before showing, and runs
 * after the OK press has closed the dialog. A null message makes the dialog dismiss itself during
 * creation.
 */
package com.miderex.emobility.ekwh.component;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.widget.TextView;

public class InfoDialog extends DialogFragment {
  private final String message;
  private final boolean withLinks;
  private OnClickCallback onClickCallback;

  /**
   * For the system, which re-creates a shown dialog through this constructor: the message and
   * callback are lost then, so that dialog closes.
   */
  public InfoDialog() {
    this(null);
  }

  public InfoDialog(String message) {
    this.message = message;
    this.withLinks = false;
  }

  public InfoDialog(String message, boolean withLinks) {
    this.message = message;
    this.withLinks = withLinks;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // This branch covers the no-argument constructor: dismissing and returning the base dialog
    // ends the fragment without ever building an alert.
    if (message == null) {
      dismiss();
      return super.onCreateDialog(savedInstanceState);
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    if (withLinks) {
      TextView tvMessage = new TextView(getActivity());
      tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
      tvMessage.setPadding(20, 20, 20, 20);


      SpannableString spannableString = new SpannableString(message);
      // The white span covers the whole text, from 0 to its length; Linkify then adds its URL
      // spans over it.
      spannableString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      Linkify.addLinks(spannableString, Linkify.WEB_URLS);
      tvMessage.setText(spannableString);
      // Without LinkMovementMethod the link spans would still be drawn but would not react to
      // taps.
      tvMessage.setMovementMethod(LinkMovementMethod.getInstance());

      builder.setView(tvMessage);
    } else {
      builder.setMessage(message);
    }

    // The button dismisses first and then calls the callback if one is set; closing by back press
    // or an outside touch skips the callback.
    return builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        if (onClickCallback != null) {
          onClickCallback.onClick();
        }
      }
    })
        .setCancelable(true)
        .create();
  }

  /**
   * Returns this so the call can be chained between the constructor and show.
   */
  public InfoDialog setOnClickCallback(OnClickCallback onClickCallback) {
    this.onClickCallback = onClickCallback;
    return this;
  }

  public interface OnClickCallback {
    void onClick();
  }
}
