/*
 * Shows the saved favourite chargers as numbered rows and, in edit mode, lets the user delete one.
 * getView fills an inner ChargerView for each position, reusing recycled rows; each row holds the
 * FavouriteCharger it currently shows. A row's delete button removes that entry from the database
 * through the ORMLite helper, then from this adapter, which refreshes the list. The editMode flag
 * is shared by all rows and applied in getView, so rows only reflect a change once getView runs
 * again.
 */
package com.miderex.emobility.ekwh.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.data.DatabaseHelper;
import com.miderex.emobility.ekwh.data.FavouriteCharger;
import com.miderex.emobility.ekwh.util.FormatUtils;

import ekwh.model.ChargePoint;
import ekwh.model.Charger;

import java.util.List;

public class FavouriteChargerArrayAdapter extends ArrayAdapter<FavouriteCharger> {

  /**
   * Read on every getView; changing it does not redraw any row by itself.
   */
  private boolean editMode;

  public FavouriteChargerArrayAdapter(Context context, List<FavouriteCharger> objects) {
    super(context, R.layout.item_favourite, objects);
  }

  public void toggleEditMode() {
    this.editMode = !this.editMode;
  }

  public boolean isEditMode() {
    return editMode;
  }

  public void setEditMode(boolean editMode) {
    this.editMode = editMode;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final FavouriteCharger favouriteCharger = getItem(position);
    ChargerView view = null;
    if (convertView instanceof ChargerView) {
      view = (ChargerView) convertView;
      // a recycled view must delete the item it now shows
      view.setFavouriteCharger(favouriteCharger);
    } else {
      view = new ChargerView(getContext(), favouriteCharger);
    }
    final Charger item = favouriteCharger.getCharger();
    // Numbering is 1-based: position 0 shows "1." and position 4 shows "5.".
    view.setIndex((position + 1) + ".");
    view.setStreet(item.getStreet());
    view.setZipAndCity(item.getZipCode() + " " + item.getCity());
    view.setDistance(item.getDistanceString());
    view.setChargePoints(item.getChargePointList());
    // Every row in this list is a favourite, so the star is always shown.
    view.setFavourite(true);
    view.setEditMode(editMode);

    return view;
  }

  /**
   * Row view that looks up its child views once, at inflation, so later updates need no repeated
   * lookups.
   */
  private final class ChargerView extends FrameLayout {
    private FavouriteCharger favouriteCharger;
    private LayoutInflater layoutInflater;
    private TextView index;
    private TextView street;
    private TextView zipAndCity;
    private TextView distance;
    private ViewGroup chargePoints;
    private ImageView favourite;
    private FrameLayout deleteOverlay;
    private ImageButton edit;

    public ChargerView(Context context, FavouriteCharger favouriteCharger) {
      super(context);
      this.favouriteCharger = favouriteCharger;
      layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View chargerView = layoutInflater.inflate(R.layout.item_favourite, this);
      index = (TextView) chargerView.findViewById(R.id.charger_index);
      street = (TextView) chargerView.findViewById(R.id.street);
      zipAndCity = (TextView) chargerView.findViewById(R.id.zip_code_city);
      distance = (TextView) chargerView.findViewById(R.id.distance);
      chargePoints = (ViewGroup) chargerView.findViewById(R.id.ll_charge_points);
      favourite = (ImageView) chargerView.findViewById(R.id.iv_charger_fav_star);
      deleteOverlay = (FrameLayout) chargerView.findViewById(R.id.fl_delete_overlay);

      // The delete button sits inside the overlay, so it is hidden and shown together with it.
      edit = (ImageButton) deleteOverlay.findViewById(R.id.im_close);
    }

    public synchronized void setFavouriteCharger(FavouriteCharger favouriteCharger) {
      this.favouriteCharger = favouriteCharger;
    }

    public synchronized void setIndex(String index) {
      this.index.setText(index);
    }

    public synchronized void setStreet(String street) {
      this.street.setText(street);
    }

    public synchronized void setZipAndCity(String zipAndCity) {
      this.zipAndCity.setText(zipAndCity);
    }

    /**
     * Appends the unit, so a distance string "2.5" shows as "2.5 km".
     */
    public synchronized void setDistance(String distance) {
      this.distance.setText(distance + " km");
    }

    /**
     * The click listener reads the favouriteCharger field when the click happens, so a recycled
     * row deletes whatever it shows at that moment. Leaving edit mode only hides the overlay; the
     * listener stays attached but cannot be reached.
     */
    public synchronized void setEditMode(boolean edit) {
      if (edit) {
        this.deleteOverlay.setVisibility(View.VISIBLE);
        this.edit.setOnClickListener(new OnClickListener() {

          @Override
          public void onClick(View view) {
            deleteFavourite(favouriteCharger);
          }
        });
      } else {
        this.deleteOverlay.setVisibility(View.GONE);
      }
    }

    /**
     * Deletes from the database first, then from the adapter's list, then notifies so the
     * remaining rows renumber. The helper obtained here is released right after the single delete
     * call.
     */
    private void deleteFavourite(FavouriteCharger favouriteCharger) {
      if (favouriteCharger != null) {
        OpenHelperManager.getHelper(this.getContext(), DatabaseHelper.class).getFavouritesDao()
            .delete(favouriteCharger);
        OpenHelperManager.releaseHelper();
        remove(favouriteCharger);
        FavouriteChargerArrayAdapter.this.notifyDataSetChanged();
      }

    }

    public synchronized void setFavourite(boolean fav) {
      if (fav) {
        this.favourite.setVisibility(View.VISIBLE);
      } else {
        this.favourite.setVisibility(View.GONE);
      }

    }

    /**
     * Reuses existing child views by position and inflates only the missing ones. For example,
     * with 3 charge points and 5 existing children, children 0 to 2 are updated, then children 4
     * and 3 are removed.
     */
    public synchronized void setChargePoints(List<ChargePoint> chargePointList) {
      final int sizeCps = chargePointList.size();

      for (int i = 0; i < sizeCps; i++) {
        View cp = chargePoints.getChildAt(i);
        if (cp == null) {
          // Inflated without a parent, then added at index i so the child order matches the list
          // order.
          cp = layoutInflater.inflate(R.layout.include_charge_point_small, null);
          chargePoints.addView(cp, i);
        }
        updateView(cp, chargePointList.get(i));
      }

      // remove surplus views from the end so the indices stay valid
      final int sizeCpViews = chargePoints.getChildCount();
      for (int i = sizeCpViews - 1; i >= sizeCps; i--) {
        chargePoints.removeViewAt(i);
      }
    }

    /**
     * Writes the name and status text, and sets a status icon background that FormatUtils picks
     * from the charge point's colour.
     */
    private void updateView(View viewToUpdate, ChargePoint chargePoint) {
      ((TextView) viewToUpdate.findViewById(R.id.charge_point_name)).setText(chargePoint
          .getName());
      ((TextView) viewToUpdate.findViewById(R.id.charge_point_status)).setText(chargePoint
          .getStatusMsg());
      viewToUpdate.findViewById(R.id.charge_point_status_icon).setBackgroundResource(
          FormatUtils.colorToDrawable(chargePoint.getColor()));
    }

  }
}
