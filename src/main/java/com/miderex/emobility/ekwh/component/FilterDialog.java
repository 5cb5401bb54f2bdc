/*
 * Dialog that lets the user edit the charger filter on two swipeable pages and saves the result.
 * The constructor that takes the activity reads the current FilterCriteria and creates both pages
 * with a shared OnChangeListener, which keeps the coupon and cid options from being ticked
 * together; the pager adapter serves those same page instances. Pressing filter builds one
 * comma-separated criteria string from the pages' widgets, stores it in the activity's preferences
 * or clears it when nothing is selected, and then calls the OnFilterListener. Close just
 * dismisses.
 */
package com.miderex.emobility.ekwh.component;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.miderex.emobility.ekwh.MainActivity;
import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.data.FilterCriteria;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

public class FilterDialog extends DialogFragment {
  /**
   * CRITERIA_FORMAT formatted with every box unchecked and empty strings. A result equal to this clears the
   * filter instead of saving it.
   */
  private static final String EMPTY_CRITERIA = "false,,false,false,,,false,false,false";
  /**
   * Nine fields in order: free, current type, a fixed false, coupon active, coupon, access list,
   * cid, direct payment, free of charge.
   */
  private static final String CRITERIA_FORMAT = "%b,%s,%b,%b,%s,%s,%b,%b,%b";

  private OnFilterListener onFilterListener;
  /**
   * Pager order: the charge point type page first, then the accessibility page.
   */
  private final List<Fragment> filters = new ArrayList<Fragment>();

  private FilterChargePointType filterChargePointType;
  private FilterAccessibilityType filterAccessibilityType;
  /**
   * Set to null by clearFilter and replaced by a new FilterCriteria whenever a non-empty filter is
   * saved.
   */
  private FilterCriteria filterCriteria;

  private MainActivity mainActivity;

  /**
   * For the system, which re-creates a shown dialog through this constructor: the activity and
   * listener are lost then, so that dialog closes and its pages are not restored.
   */
  public FilterDialog() {
  }

  public FilterDialog(MainActivity mainActivity) {
    super();
    this.mainActivity = mainActivity;
    this.filterCriteria = mainActivity.getFilterCriteria();
    // Only a newly ticked box acts: ticking coupon active on the accessibility page unticks cid,
    // and ticking cid unticks coupon active. Unticking does nothing, and the setChecked(false) on
    // the other box fires that box's listener with false, so the calls do not bounce back and
    // forth.
    OnChangeListener onChangeListener = new OnChangeListener() {

      @Override
      public void onChange(Fragment fragment, CheckBox checkBox) {
        boolean enabled = true;
        if (fragment instanceof FilterAccessibilityType) {
          if (checkBox.isChecked() && filterChargePointType.getCid() != null) {
            filterChargePointType.getCid().setChecked(checkBox.isChecked() ? false : enabled);
          }
        } else {
          if (fragment instanceof FilterChargePointType) {
            if (checkBox.isChecked() && filterAccessibilityType.getCouponActive() != null) {
              filterAccessibilityType.getCouponActive().setChecked(
                  checkBox.isChecked() ? false : enabled);
            }

          }
        }

      }
    };

    this.filterChargePointType = new FilterChargePointType(filterCriteria, onChangeListener);
    this.filterAccessibilityType = new FilterAccessibilityType(filterCriteria, onChangeListener);
    filters.add(filterChargePointType);
    filters.add(filterAccessibilityType);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    if (mainActivity == null) {
      setShowsDialog(false);
      dismiss();
      return null;
    }
    View view = inflater.inflate(R.layout.dialog_filter, container);
    init(view, savedInstanceState);
    return view;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(mainActivity != null ? savedInstanceState : null);
    setCancelable(true);
    setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog_NoActionBar);
  }

  private void init(View view, Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ViewPager viewpager = (ViewPager) view.findViewById(R.id.filter_view_pager);
    viewpager.setAdapter(new FilterAdapter());

    CirclePageIndicator indicator =
        (CirclePageIndicator) view.findViewById(R.id.filter_indicator);
    // Sizes are in dp: on a density of 2.0 the dots get an 8 px radius and a 2 px stroke.
    float density = mainActivity.getResources().getDisplayMetrics().density;
    indicator.setRadius(4 * density);
    indicator.setPageColor(Color.WHITE);
    indicator.setFillColor(0xFF666666);
    indicator.setStrokeColor(0xFF666666);
    indicator.setStrokeWidth(1 * density);
    indicator.setViewPager(viewpager);

    Button close = (Button) view.findViewById(R.id.btn_flr_close);
    close.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        if (getDialog() != null && getDialog().isShowing()) {
          dismiss();
        }
      }
    });
    Button filter = (Button) view.findViewById(R.id.btn_flr_filter);
    filter.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // Saves and notifies before dismissing, while the page widgets still exist.
        if (getDialog() != null && getDialog().isShowing()) {
          onFilter();
          dismiss();
        }
      }
    });
  }

  public void setOnFilterListener(OnFilterListener onFilterListener) {
    this.onFilterListener = onFilterListener;

  }

  public FilterCriteria getFilterCriteria() {
    return filterCriteria;
  }

  /**
   * Builds the criteria string from the live widgets, so both pages must have created their views.
   * Example: free ticked, AC ticked, free and paid access, no coupon gives
   * "true,AC,false,false,,FREE_ACCESS;PAID_ACCESS,false,false,false".
   */
  private void saveFilter() {
    String type = "";
    if (filterChargePointType.getCurrentAc().isChecked()) {
      type = FilterCriteria.CurrentType.AC.name();
    }
    // Checked after AC, so DC would win if both were ticked.
    if (filterChargePointType.getCurrentDc().isChecked()) {
      type = FilterCriteria.CurrentType.DC.name();
    }

    String access = "";
    if (filterAccessibilityType.getFreeAccess().isChecked()) {
      access += FilterCriteria.Accessibility.FREE_ACCESS.name() + ";";
    }
    if (filterAccessibilityType.getPaidAccess().isChecked()) {
      access += FilterCriteria.Accessibility.PAID_ACCESS.name() + ";";
    }
    if (filterAccessibilityType.getRestrictedAccess().isChecked()) {
      access += FilterCriteria.Accessibility.RESTRICTED.name();
    }
    // Strips the separator left when restricted is not ticked, so "FREE_ACCESS;" becomes
    // "FREE_ACCESS".
    if (!access.isEmpty() && access.charAt(access.length() - 1) == ';') {
      access = access.substring(0, access.length() - 1);
    }

    String coupon = "";
    // A blank or whitespace-only coupon counts as none; any other text is kept untrimmed.
    if (!filterAccessibilityType.getCoupon().getText().toString().trim().isEmpty()) {
      coupon = filterAccessibilityType.getCoupon().getText().toString();
    }
    String criteria =
        new Formatter().format(CRITERIA_FORMAT, filterChargePointType.getFree().isChecked(), type, false,
            filterAccessibilityType.getCouponActive().isChecked(), coupon, access,
            filterChargePointType.getCid().isChecked(),
            filterChargePointType.getDirectPayment().isChecked(),
            filterChargePointType.getFreeOfCharge().isChecked()).toString();
    if (!criteria.equals(EMPTY_CRITERIA)) {
      filterCriteria = new FilterCriteria(mainActivity, criteria);
      // commit writes the preference synchronously, before the listener runs.
      mainActivity.getPreferenceEditor().putString("FILTER_CRITERIA", criteria)
          .commit();
    } else {
      clearFilter();

    }

  }

  private void onFilter() {
    // Without a listener nothing is saved, though the filter button still dismisses.
    if (onFilterListener != null) {
      saveFilter();
      onFilterListener.onFilter(this);
    }
  }

  /**
   * Drops the in-memory criteria and the stored preference together.
   */
  public void clearFilter() {
    this.filterCriteria = null;
    mainActivity.getPreferenceEditor().remove("FILTER_CRITERIA").commit();
  }

  class FilterAdapter extends FragmentStatePagerAdapter {

    FilterAdapter() {
      // Uses the child fragment manager because the pages live inside this dialog fragment.
      super(FilterDialog.this.getChildFragmentManager());
    }

    @Override
    public Fragment getItem(int position) {
      // Returns the instances built in the constructor, not new ones.
      return filters.get(position);
    }

    @Override
    public int getCount() {
      return filters.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return "";
    }
  }

  public interface OnFilterListener {
    public void onFilter(FilterDialog dialog);
  }

  public interface OnChangeListener {
    public void onChange(Fragment fragment, CheckBox checkBox);
  }
}
