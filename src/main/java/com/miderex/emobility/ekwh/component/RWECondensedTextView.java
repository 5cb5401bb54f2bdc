/*
 * Text view that loads a font from the app assets and applies it whenever it is built with XML
 * attributes; a failed load is only logged, and the default typeface stays.
 */
package com.miderex.emobility.ekwh.component;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

/**
 * This extended {@link android.widget.TextView} adds changes the fonts font
 * face
 */
public class RWECondensedTextView extends TextView {

	/**
	 * Skips setTypeFaces, so a view built in code keeps the default typeface.
	 */
	public RWECondensedTextView(Context context) {
		super(context);
	}

	public RWECondensedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeFaces(context, attrs);
	}

	public RWECondensedTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setTypeFaces(context, attrs);
	}

    public void setTypeFaces(Context ctx, AttributeSet attrs) {
    	
        try{
        	// attrs is not read; every view loads the same asset path.
        	Typeface font = Typeface.createFromAsset(ctx.getAssets(), "fonts/RTRGC.ttf");
        	setTypeface(font);
        }catch(Exception e){
        	Log.e("ekwh", "", e);
        }
    }
	

}
