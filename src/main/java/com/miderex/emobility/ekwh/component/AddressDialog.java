/*
 * Shows a non-cancelable alert dialog that lists addresses through AddressArrayAdapter and has a
 * single cancel button. The list and both callbacks arrive through the constructor and live only
 * in fields, so onCreateDialog depends on them being set. Tapping a row passes the matching
 * Address to OnItemClickListener. The cancel button calls the plain click listener and then
 * dismisses. After the dialog is created, its list view is restyled to use spacing instead of
 * dividers.
 */
package com.miderex.emobility.ekwh.component;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.util.DimensionsUtils;

import java.util.List;

/**
 * Dialog letting the user pick one of several addresses or cancel.
 *
 */
public class AddressDialog extends DialogFragment {

    /**
     * Callback for a picked row: which is the row position and address is the adapter item at that
     * position.
     */
    public interface OnItemClickListener {
        public void onClick(DialogInterface dialog, int which, Address address);
    }

    /**
     * Either listener may be null; each click handler checks before calling it.
     */
    private final OnItemClickListener onItemClickListener;
    private final DialogInterface.OnClickListener onClickListener;
    private final List<Address> filteredAddressList;
    private AddressArrayAdapter addressArrayAdapter;

    /**
     * For the system, which re-creates a shown dialog through this constructor: the addresses and
     * listeners are lost then, so that dialog closes.
     */
    public AddressDialog() {
        this(null, null, null);
    }

    public AddressDialog(final List<Address> filteredAddressList, final OnItemClickListener onItemClickListener,
            final DialogInterface.OnClickListener onClickListener) {
        this.filteredAddressList = filteredAddressList;
        this.onItemClickListener = onItemClickListener;
        this.onClickListener = onClickListener;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // A null list means the no-argument constructor was used. The dialog then dismisses itself
        // and still returns a default Dialog, so the framework never gets null.
        if (filteredAddressList == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        // Kept in a field so the row click handler can map the clicked position back to its
        // Address.
        addressArrayAdapter = new AddressArrayAdapter(getActivity().getBaseContext(), filteredAddressList);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setNeutralButton(R.string.FLR_BTN_CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (AddressDialog.this.onClickListener != null) {
                    AddressDialog.this.onClickListener.onClick(dialog, which);
                }
                dialog.dismiss();
            }
        }).setCancelable(false).setAdapter(addressArrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                final Address address = addressArrayAdapter.getItem(which);
                if (AddressDialog.this.onItemClickListener != null) {
                    AddressDialog.this.onItemClickListener.onClick(dialog, which, address);
                }
            }
        });

        final AlertDialog alertDialog = builder.create();

        // The list view already exists after create() because an adapter was set, so it can be
        // styled before the dialog is shown.
        ListView listView = alertDialog.getListView();
        // 5 dp converted to pixels. The same value pads the top and bottom and becomes the gap
        // between rows, because the divider drawable is removed but a divider height is still set.
        int padding = DimensionsUtils.dpToPx(5);
        listView.setPadding(0, padding, 0, padding);
        listView.setDivider(null);
        listView.setDividerHeight(padding);
        listView.setScrollingCacheEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        // A zero cache color hint, the disabled scrolling cache and a transparent selector leave
        // the row backgrounds as the adapter draws them during scrolling and pressing.
        listView.setCacheColorHint(0);
        listView.setSelector(R.color.transparent);

        return alertDialog;
    }

}
