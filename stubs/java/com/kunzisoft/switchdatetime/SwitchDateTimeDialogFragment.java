// Stands in for the SwitchDateTimePicker library's com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment.
package com.kunzisoft.switchdatetime;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SwitchDateTimeDialogFragment extends DialogFragment {
    private String title;
    private String positive;
    private String negative;
    private boolean is24Hours = true;
    private Date minimum;
    private Date maximum;
    private Date defaultDate = new Date();
    private OnButtonClickListener listener;

    public interface OnButtonClickListener {
        void onPositiveButtonClick(Date date);

        void onNegativeButtonClick(Date date);
    }

    public static class SimpleDateMonthAndDayFormatException extends Exception {
    }

    public static SwitchDateTimeDialogFragment newInstance(String title, String positive, String negative) {
        SwitchDateTimeDialogFragment f = new SwitchDateTimeDialogFragment();
        f.title = title;
        f.positive = positive;
        f.negative = negative;
        return f;
    }

    /**
     * Empty in this stub; the library would open the dialog on its calendar view.
     */
    public void startAtCalendarView() {
    }

    public void set24HoursMode(boolean is24Hours) {
        this.is24Hours = is24Hours;
    }

    public void setMinimumDateTime(Date date) {
        minimum = date;
    }

    public void setMaximumDateTime(Date date) {
        maximum = date;
    }

    public void setDefaultDateTime(Date date) {
        defaultDate = date;
    }

    /**
     * Ignores the format and never throws, while the library throws this exception for a pattern
     * that holds more than month and day fields.
     */
    public void setSimpleDateMonthAndDayFormat(SimpleDateFormat format) throws SimpleDateMonthAndDayFormatException {
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(defaultDate);
        DatePicker date = new DatePicker(requireContext());
        date.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        if (minimum != null) {
            date.setMinDate(minimum.getTime());
        }
        if (maximum != null) {
            date.setMaxDate(maximum.getTime());
        }
        TimePicker time = new TimePicker(requireContext());
        time.setIs24HourView(is24Hours);
        time.setHour(cal.get(Calendar.HOUR_OF_DAY));
        time.setMinute(cal.get(Calendar.MINUTE));
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(date);
        layout.addView(time);
        return new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(positive, (d, w) -> {
                    if (listener != null) {
                        Calendar c = Calendar.getInstance();
                        c.clear();
                        c.set(date.getYear(), date.getMonth(), date.getDayOfMonth(), time.getHour(), time.getMinute());
                        listener.onPositiveButtonClick(c.getTime());
                    }
                })
                .setNegativeButton(negative, (d, w) -> {
                    if (listener != null) {
                        listener.onNegativeButtonClick(defaultDate);
                    }
                })
                .create();
    }
}
