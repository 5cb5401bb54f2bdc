/*
 * Full-screen translucent dialog where the user turns load management on or off and picks a
 * departure date and time, each through its own system picker. Two calendars hold the state.
 * originalDeparture keeps the constructor value, and plannedDeparture takes each accepted pick.
 * Both are cut to whole minutes, so dateWasChanged compares minutes only. A pick that lies in the
 * past is rejected with an InfoDialog. Save calls the registered listener and then dismisses, so
 * the listener reads isLoadManaged, getNewDeparture and dateWasChanged from the dialog; close
 * dismisses without calling it.
 */
package com.miderex.emobility.ekwh.component;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.miderex.emobility.ekwh.MainActivity;
import com.miderex.emobility.ekwh.R;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Lets the user choose whether charging is load managed and set the
 * requested departure time ({@link #getNewDeparture()}).
 */
public class LoadManagedDialog extends Dialog {

  private TextView date, time;
  private CheckBox loadManaged;

  /**
   * plannedDeparture is changed in place by both pickers, while originalDeparture is never written
   * after initDates.
   */
  private Calendar originalDeparture, plannedDeparture;
  private MainActivity mainActivity;
  private OnActionListener onActionListener;

  public LoadManagedDialog(MainActivity activity, long departure) {
    super(activity, android.R.style.Theme_Translucent);
    this.mainActivity = activity;
    initDates(departure);
  }

  private void initDates(long departure) {
    plannedDeparture = Calendar.getInstance();
    originalDeparture = Calendar.getInstance();

    plannedDeparture.setTimeInMillis(departure);
    // Both copies are cut the same way so they stay equal until the user changes a field; for
    // example 10:15:42.500 becomes 10:15:00.000 in each.
    clearSecondsAndMillis(plannedDeparture);
    originalDeparture.setTimeInMillis(departure);
    clearSecondsAndMillis(originalDeparture);
  }

  private void clearSecondsAndMillis(Calendar calendar) {
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_departure);

    setCancelable(true);

    loadManaged = (CheckBox) findViewById(R.id.cb_load_managed);
    // The listener only runs on a change of the check state, so the fields' enabled state before
    // any toggle comes from the layout.
    loadManaged.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          date.setEnabled(true);
          date.setClickable(true);
          time.setEnabled(true);
          time.setClickable(true);
        } else {
          date.setEnabled(false);
          date.setClickable(false);
          time.setEnabled(false);
          time.setClickable(false);
        }
      }
    });


    date = (TextView) findViewById(R.id.tv_planned_depart_date);
    date.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
          @Override
          public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar newDate = Calendar.getInstance();
            // The candidate is tested on a copy, so a rejected pick leaves plannedDeparture
            // untouched and keeps its hour and minute.
            newDate.setTimeInMillis(plannedDeparture.getTimeInMillis()); // just preserving time only
            newDate.set(Calendar.YEAR, year);
            newDate.set(Calendar.MONTH, monthOfYear);
            newDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            // A result of 0 or less means now is not after the candidate. Because the candidate
            // has zero seconds, a pick for the current minute fails: at 10:15:30, choosing today
            // at 10:15 gives 10:15:00, which is earlier.
            if (Calendar.getInstance().compareTo(newDate) <= 0) {  // must be future
              // update
              plannedDeparture.set(Calendar.YEAR, year);
              plannedDeparture.set(Calendar.MONTH, monthOfYear);
              plannedDeparture.set(Calendar.DAY_OF_MONTH, dayOfMonth);
              updateDate();
            } else {
              // InfoDialog is a support DialogFragment, so it needs the activity's support
              // fragment manager; this is why the dialog keeps the MainActivity.
              new InfoDialog(getContext().getString(R.string.LM_MSG_CHARGESESSION_PLANNEDENDMUSTBEFUTURE))
                  .show(mainActivity.getSupportFragmentManager(), InfoDialog.class.getSimpleName());
            }
          }
        }, plannedDeparture.get(Calendar.YEAR),
            plannedDeparture.get(Calendar.MONTH),
            plannedDeparture.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
      }
    });
    // Fills the date label from the initial planned value before any pick.
    updateDate();

    time = (TextView) findViewById(R.id.tv_planned_depart_time);
    time.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The picker opens at the planned hour and minute in 24-hour mode. It keeps the planned
        // day and applies the same future check as the date picker.
        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
          @Override
          public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Calendar newDate = Calendar.getInstance();
            newDate.setTimeInMillis(plannedDeparture.getTimeInMillis());  // preserve day
            newDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
            newDate.set(Calendar.MINUTE, minute);

            if (Calendar.getInstance().compareTo(newDate) <= 0) {  // must be future
              // update
              plannedDeparture.set(Calendar.HOUR_OF_DAY, hourOfDay);
              plannedDeparture.set(Calendar.MINUTE, minute);
              updateTime();
            } else {
              new InfoDialog(getContext().getString(R.string.LM_MSG_CHARGESESSION_PLANNEDENDMUSTBEFUTURE))
                  .show(mainActivity.getSupportFragmentManager(), InfoDialog.class.getSimpleName());
            }
          }
        }, plannedDeparture.get(Calendar.HOUR_OF_DAY), plannedDeparture.get(Calendar.MINUTE), true);
        timePickerDialog.show();
      }
    });
    updateTime();

    Button close = (Button) findViewById(R.id.btn_lm_close);
    close.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (LoadManagedDialog.this.isShowing()) {
          LoadManagedDialog.this.dismiss();
        }
      }
    });
    Button save = (Button) findViewById(R.id.btn_lm_action);
    save.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The isShowing guard stops a repeated tap after dismissal from firing the listener a
        // second time.
        if (LoadManagedDialog.this.isShowing()) {
          // The listener runs before dismiss, while the dialog is still showing.
          onAction();
          LoadManagedDialog.this.dismiss();
        }
      }
    });
  }

  /**
   * Whether user want to use Load Managed
   *
   * @return boolean value
   */
  public boolean isLoadManaged() {
    // Needs onCreate to have run, since loadManaged is assigned only there.
    return loadManaged.isChecked();
  }

  /**
   * Requested departure time (by user)
   *
   * @return time in millis
   */
  public long getNewDeparture() {
    // If nothing was picked, this is the constructor value cut to the minute.
    return plannedDeparture.getTimeInMillis();
  }

  public boolean dateWasChanged() {
    // Picking a date and time equal to the original still yields false, because only the resulting
    // instant is compared.
    return originalDeparture.compareTo(plannedDeparture) != 0;
  }

  private void updateDate() {
    // The SHORT format follows the device's default locale.
    date.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(plannedDeparture.getTime()));
  }

  private void updateTime() {
    time.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(plannedDeparture.getTime()));
  }

  public void setOnActionListener(OnActionListener onActionListener) {
    this.onActionListener = onActionListener;
  }

  private void onAction() {
    if (onActionListener != null) {
      onActionListener.onAction(this);
    }
  }

  public interface OnActionListener {
    void onAction(LoadManagedDialog loadManagedDialog);
  }
}
