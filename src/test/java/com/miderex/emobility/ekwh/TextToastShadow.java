package com.miderex.emobility.ekwh;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Test host (robolectric.properties): a text toast as a device makes it for an app that targets
 * SDK 22 (the manifest's), with a view whose android.R.id.message TextView holds the text, which
 * BaseActivity.showToast centres. Robolectric's own text toast has no view.
 */
@Implements(Toast.class)
public class TextToastShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        message.setText(text);
        toast.setView(message);
        return toast;
    }
}
