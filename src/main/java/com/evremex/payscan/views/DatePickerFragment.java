/*
 * Shows a non-cancelable dialog with a DatePicker that starts on the caller's date, or on today
 * when none was given, and reports the result to its target fragment. Save sends the picked day
 * through updateDate, and Clear, shown only when clearing is allowed, sends clearDate. Both
 * callbacks carry the context the caller set. All setters must run before the dialog is created,
 * because onCreateDialog reads them.
 */
package com.evremex.payscan.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.evremex.payscan.R;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.DateDialogCaller;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {
    /**
     * Tells the caller which end of its range this dialog edits. It is passed back unchanged in
     * both callbacks.
     */
    private Common.DateDialogContext mContext;
    private Calendar mCalendar;
    private String mDialogTitle;
    private boolean mIsClearableDate = true;

    private AlertDialog mAlertDialog;

    public void setContext(Common.DateDialogContext context) {
        mContext = context;
    }
    public void setCalendar(Calendar calendar) {
        mCalendar = calendar;
    }
    public void setTitle(String title) { mDialogTitle = title; }
    public void setIsClearableDate(boolean value) { mIsClearableDate = value; }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View datePickerView = inflater.inflate(R.layout.date_picker, null);
        initializePickers(datePickerView);

        // If the target is missing or is not a DateDialogCaller, both buttons do nothing but hide
        // the keyboard.
        final DateDialogCaller callerFragment = getTargetFragment() instanceof DateDialogCaller ? (DateDialogCaller) getTargetFragment() : null;

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            final DatePicker dp = (DatePicker) datePickerView.findViewById(R.id.date_picker);
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callerFragment != null) {
                    // A fresh Calendar is built instead of changing mCalendar, so the caller's
                    // stored instance is not modified. Only the date is set, so the time of day
                    // stays at the moment Save was pressed.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
                    callerFragment.updateDate(mContext, calendar);
                }

                Common.hideSoftKeyboard(datePickerView);
            }
        };

        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callerFragment != null) {
                    callerFragment.clearDate(mContext);
                }

                Common.hideSoftKeyboard(datePickerView);
                dialog.dismiss();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(mDialogTitle)
                .setView(datePickerView)
                .setPositiveButton(getString(R.string.save), positiveListener)
                .setCancelable(false);

        if (mIsClearableDate) { builder.setNegativeButton(getString(R.string.clear), negativeListener); }

        mAlertDialog = builder.create();
        return mAlertDialog;
    }

    private void initializePickers(View view) {
        // With no starting date, the picker opens on today.
        if (mCalendar == null) {
            mCalendar = Calendar.getInstance();
        }

        DatePicker dp = (DatePicker) view.findViewById(R.id.date_picker);
        dp.updateDate(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));

        // The calendar view beside the spinners is shown only on extra-large screens.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            dp.setCalendarViewShown(Common.isXLargeScreen(getActivity()));
        }
    }
}
