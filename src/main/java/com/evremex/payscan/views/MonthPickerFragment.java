/*
 * Shows a dialog with month and year pickers, opened on mCalendar or the current date, and reports
 * the choice to the target fragment when it implements DateDialogCaller. Save sends a Calendar on
 * day 1 of the picked month, Clear asks the caller to clear its date, and both pass back the
 * mContext value given through setContext. Context, calendar and title must be set before the
 * dialog is built, since onCreateDialog reads them then.
 */
package com.evremex.payscan.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.evremex.payscan.R;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.DateDialogCaller;

import java.util.Calendar;

/**
 *
 * Allows the user to select a month and year.
 * 
 */
public class MonthPickerFragment extends DialogFragment {

    private AlertDialog mAlertDialog;
    private Calendar mCalendar;
    private Common.DateDialogContext mContext;
    private String mDialogTitle;

    public void setContext(Common.DateDialogContext context) {
        mContext = context;
    }

    public void setCalendar(Calendar calendar) { mCalendar = calendar; }

    public void setTitle(String title) { mDialogTitle = title; }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View monthPickerView = inflator.inflate(R.layout.month_picker, null);

        initializePickers(monthPickerView);

        // Resolved once when the dialog is built; with no target, or one that is not a
        // DateDialogCaller, the buttons only close the dialog.
        final DateDialogCaller callerFragment = getTargetFragment() instanceof DateDialogCaller ?
                (DateDialogCaller)getTargetFragment() : null;

        DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (callerFragment != null) {
                    Calendar setDate = Calendar.getInstance();
                    // Day is fixed at 1 while hour, minute and second keep the current time from
                    // getInstance. Example: picking month 3 sets Calendar month 2, day 1.
                    setDate.set(getYear(monthPickerView), getMonth(monthPickerView), 1);
                    callerFragment.updateDate(mContext, setDate);
                }
                Common.hideSoftKeyboard(monthPickerView);
                dialog.dismiss();
            }
        };

        DialogInterface.OnClickListener negListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (callerFragment != null) {
                    // Clear tells the caller to drop its date instead of receiving a new one.
                    callerFragment.clearDate(mContext);
                }
                Common.hideSoftKeyboard(monthPickerView);
                dialog.dismiss();
            }
        };

        mAlertDialog = new AlertDialog.Builder(getActivity())
            .setTitle(this.mDialogTitle)
            .setView(monthPickerView)
            .setPositiveButton(getString(R.string.save), posListener)
            .setNegativeButton(getString(R.string.clear), negListener)
            .create();

        return mAlertDialog;
    }

    private void initializePickers(View monthPickerView) {
        // Without a calendar from setCalendar, the pickers open on the current month and year.
        if (mCalendar == null) {
            mCalendar = Calendar.getInstance();
        }

        // API 11 and newer use the platform NumberPicker; older versions use the app's own widget
        // through setRange and setCurrent. Both allow months 1 to 12 and years 1900 to 2100, and
        // getMonth and getYear branch the same way to read them back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            android.widget.NumberPicker monthPicker =
                    monthPickerView.findViewById(R.id.month_picker);
            android.widget.NumberPicker yearPicker =
                    monthPickerView.findViewById(R.id.year_picker);

            monthPicker.setMaxValue(12);
            monthPicker.setMinValue(1);
            yearPicker.setMinValue(1900);
            yearPicker.setMaxValue(2100);

            // Calendar months are zero-based, so 1 is added for the 1 to 12 picker; getMonth
            // subtracts it again.
            monthPicker.setValue(mCalendar.get(Calendar.MONTH) + 1);
            yearPicker.setValue(mCalendar.get(Calendar.YEAR));
        }
        else {
            com.evremex.payscan.widget.numberpicker.NumberPicker monthPicker =
                    monthPickerView.findViewById(R.id.month_picker);
            com.evremex.payscan.widget.numberpicker.NumberPicker yearPicker =
                    monthPickerView.findViewById(R.id.year_picker);

            monthPicker.setRange(1, 12);
            yearPicker.setRange(1900, 2100);

            monthPicker.setCurrent(mCalendar.get(Calendar.MONTH) + 1);
            yearPicker.setCurrent(mCalendar.get(Calendar.YEAR));
        }
    }

    // Returns the selected month as a zero-based Calendar month.
    private int getMonth(View monthPickerView) {
        int month;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            android.widget.NumberPicker monthPicker =
                    monthPickerView.findViewById(R.id.month_picker);

            month = monthPicker.getValue();
        } else {
            com.evremex.payscan.widget.numberpicker.NumberPicker monthPicker =
                    monthPickerView.findViewById(R.id.month_picker);

            month = monthPicker.getCurrent();
        }
        return month -1;
    }

    /**
     * Reads the year with the same version branch as getMonth, without an offset, since Calendar
     * years are not zero-based.
     */
    private int getYear(View monthPickerView) {
        int year;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            android.widget.NumberPicker yearPicker =
                    monthPickerView.findViewById(R.id.year_picker);

            year = yearPicker.getValue();
        } else {
            com.evremex.payscan.widget.numberpicker.NumberPicker yearPicker =
                    monthPickerView.findViewById(R.id.year_picker);

            year = yearPicker.getCurrent();
        }
        return year;
    }
}
