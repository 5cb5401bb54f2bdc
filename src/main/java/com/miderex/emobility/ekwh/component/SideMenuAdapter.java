/*
 * Adapter that shows UseCase entries as side menu rows. Each row is a SideMenuView, reused when
 * the list passes one back for recycling. Each row gets its label from the item's string resource,
 * and its icon shows only for the current-charging-sessions entry.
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
import com.miderex.emobility.ekwh.UseCase;

import java.util.List;

/**
 * Side menu list adapter.
 */
public class SideMenuAdapter extends ArrayAdapter<UseCase> {

	/**
	 * Kept for string lookup; getString returns empty text when it is null.
	 */
	private Context context;

	public SideMenuAdapter(Context context, List<UseCase> menuItems) {
		super(context, R.layout.item_side_menu, menuItems);
		this.context = context;
	}

	public SideMenuAdapter(Context context, UseCase[] menuItems) {
		super(context, R.layout.item_side_menu, menuItems);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SideMenuView sideMenuItem;
		// instanceof also rejects a null convertView, so the first pass and any other kind of view
		// get a fresh row.
		if (convertView instanceof SideMenuView) {
			sideMenuItem = (SideMenuView) convertView;
		} else {
			sideMenuItem = new SideMenuView(getContext());
		}
		UseCase item = getItem(position);
		sideMenuItem.setLabel(getString(item.getLabelResource()));
		// Every other item hides the icon explicitly, because a recycled row may still show it
		// from the current-sessions item.
		if (UseCase.CURRENT_CHARGING_SESSIONS ==  item) {
			sideMenuItem.setIconVisible();
		} else {
			sideMenuItem.setIconInvisible();
		}
		return sideMenuItem;
	}
	
	private String getString(int resource) {
		return (context != null) ? context.getString(resource) : "";
	}

	/**
	 * Side Menu view item.
	 */
	private final class SideMenuView extends FrameLayout {

		public SideMenuView(Context context) {
			super(context);
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutInflater.inflate(R.layout.item_side_menu, this);
		}

		public synchronized void setLabel(String label) {
			TextView textView = (TextView) findViewById(R.id.side_menu_label);
			textView.setText(label);
		}

		public synchronized void setIconVisible() {
			View icon = findViewById(R.id.iv_side_icon);
			icon.setVisibility(View.VISIBLE);
		}

		public synchronized void setIconInvisible() {
			View icon = findViewById(R.id.iv_side_icon);
			// GONE also removes the icon's space from the layout, unlike INVISIBLE.
			icon.setVisibility(View.GONE);
		}
	}
}
