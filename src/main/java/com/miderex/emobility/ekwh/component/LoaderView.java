/*
 * View whose background is the animated loader drawable, started whichever of the three
 * constructors is used.
 */
package com.miderex.emobility.ekwh.component;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.miderex.emobility.ekwh.R;

/**
 * View which shows the animated loader drawable as its background.
 */
public class LoaderView extends View {

  public LoaderView(Context context) {
    super(context);
    initBackground();
  }

  public LoaderView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    initBackground();
  }

  public LoaderView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    initBackground();
  }

  private void initBackground() {
    setBackgroundResource(R.drawable.anim_bg_loader);
    // The cast expects the loader resource to be an AnimationDrawable; any other drawable type
    // throws ClassCastException.
    final AnimationDrawable rotation = (AnimationDrawable) getBackground();
    // Posting defers start until the view's message queue runs it, after the constructor has
    // returned.
    post(new Runnable() {
      @Override
      public void run() {
        rotation.start();
      }
    });
  }
}
