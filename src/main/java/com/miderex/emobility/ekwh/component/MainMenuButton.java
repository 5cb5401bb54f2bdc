/*
 * Clickable, focusable RelativeLayout that inflates the main menu button layout into itself. It
 * fills the icon and title from XML attributes; built from code with no attributes, the icon and
 * title keep their layout defaults.
 */
package com.miderex.emobility.ekwh.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miderex.emobility.ekwh.R;

public class MainMenuButton extends RelativeLayout {

  public MainMenuButton(Context context) {
    super(context);
    initView(context, null);
  }

  public MainMenuButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context, attrs);
  }

  public MainMenuButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initView(context, attrs);
  }

  private void initView(Context context, AttributeSet attrs) {
    setBackgroundResource(R.drawable.mb_item_selector);
    setClickable(true);
    setFocusable(true);
    // With this as root, the layout is attached as children and this view is returned, so the
    // lookups below search inside it.
    View menuBtnView = inflate(context, R.layout.main_menu_button, this);

    ImageView ivIcon = (ImageView) menuBtnView.findViewById(R.id.iv_icon);
    TextView tvTitle = (TextView) menuBtnView.findViewById(R.id.tv_title);

    if (attrs != null) {
      // Attributes are read by index, 1 for the title and 0 for the icon, so the order of the
      // styleable entries matters.
      TypedArray typedArray = context.getResources().obtainAttributes(attrs, R.styleable.MainMenuButtonAttributes);
      tvTitle.setText(typedArray.getString(1));
      // The -1 default marks a missing icon attribute; INVISIBLE hides the icon but keeps its
      // space in the layout.
      int drawableId = typedArray.getResourceId(0, -1);
      if (drawableId < 0) {
        ivIcon.setVisibility(View.INVISIBLE);
      } else {
        ivIcon.setImageResource(drawableId);
      }
      // Recycling must come after the last read from the array.
      typedArray.recycle();
    }
  }
}
