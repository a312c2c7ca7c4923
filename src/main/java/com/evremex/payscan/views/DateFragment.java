/*
 * Lets the user pick a from and to date, or month, for one of several search or report screens,
 * then hands the range back to the fragment that opened it. The caller sets the date context,
 * optional starting dates and month-only mode before the view is created. When the fragment is
 * shown in a popup, the caller also sets a PopupController and popup root name. The from and to
 * buttons open a picker dialog that targets this fragment and reports back through updateDate and
 * clearDate, which store the choice and redraw the labels. Save picks the target's update methods
 * from the date context, then pops this fragment off the back stack.
 */
package com.evremex.payscan.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evremex.payscan.R;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.DateDialogCaller;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.PopupController;

import java.util.Calendar;

public class DateFragment extends Fragment implements BackKeyListener, DateDialogCaller {
    /**
     * Back stack name that Save pops. It is also compared with the popup root name to decide
     * whether closing this fragment should hide the popup too.
     */
    public static final String FRAGMENT_NAME = "date_fragment";

    /**
     * When true, the pickers and labels work with months instead of full dates. It must be set
     * before onActivityCreated, since refreshUi and showDialog read it there and later.
     */
    private boolean mIsMonthOnly = false;
    private PopupController mPopupController;
    private Calendar mFromDate;
    private Calendar mToDate;
    /**
     * Name of the back stack entry the popup started from. It stays empty unless a non-null name
     * is set, and the popup close action pops back to it.
     */
    private String mPopupRootFragmentName = "";
    private boolean mUseLightTheme = false;
    /**
     * Chooses both the title and which target-fragment methods Save calls. It must be set before
     * onActivityCreated, because the switch in configureTitle throws NullPointerException on a
     * null enum.
     */
    private Common.DateContext mDateContext;

    public void setFromDate(Calendar fromDate) { mFromDate = fromDate; }
    public void setToDate(Calendar toDate) { mToDate = toDate; }
    public void setMonthOnly(boolean value) { mIsMonthOnly = value; }
    public void setDateContext(Common.DateContext dateContext) { mDateContext = dateContext; }

    public Calendar getFromDate() { return mFromDate; }
    public Calendar getToDate() { return mToDate; }

    /**
     * A non-null controller turns on the close menu item, the popup resize in onCreateView and the
     * popup hide calls.
     */
    public void setPopupController(PopupController popupController) { mPopupController = popupController; }
    public void setPopupRootFragmentName(String popupRootFragmentName) {
        if (popupRootFragmentName != null) {
            mPopupRootFragmentName = popupRootFragmentName;
        }
    }

    public void setUseLightTheme(boolean value) { mUseLightTheme = value; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu exists only for the popup close item, so it is enabled only when a
        // popup controller was set before onCreate.
        setHasOptionsMenu(mPopupController != null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mPopupController != null) {
            // Sizes the popup to 500 by 600 dp, converted to pixels for the current screen
            // density.
            mPopupController.resizePopup(Formatter.fromDipToPixel(getActivity(), 500), Formatter.fromDipToPixel(getActivity(), 600));
        }
        // The layout is inflated without a parent, so it takes no layout parameters from the
        // container.
        View rootView = inflater.inflate(mUseLightTheme ? R.layout.search_date_light : R.layout.search_date_dark, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These run here rather than in onCreateView because both helpers find their views through
        // getView(), which is only set after onCreateView has returned.
        configureTitle();
        refreshUi();

        // Each picker opens on the date currently stored for its end. A null date is passed
        // straight through, and the date picker then starts at today.
        getView().findViewById(R.id.btn_search_date_from_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(getString(R.string.from), true, mFromDate);
            }
        });
        getView().findViewById(R.id.btn_search_date_to_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(getString(R.string.to), false, mToDate);
            }
        });
        // Clear resets only the local range and labels. Nothing is sent to the target until Save
        // is pressed.
        getView().findViewById(R.id.btn_search_date_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFromDate = null;
                mToDate = null;
                refreshUi();
            }
        });
        getView().findViewById(R.id.btn_search_date_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each cast below is null unless the target fragment is of that type. So a date
                // context paired with the wrong target falls through every branch and sends no
                // dates, though this fragment still closes.
                Fragment fragment = getTargetFragment();
                // When Common.dateValidation rejects the pair, every branch sends the from date as
                // the to date too. The target then gets a range that starts and ends on the from
                // date, or both ends null if no from date was chosen.
                boolean validDates = Common.dateValidation(mFromDate, mToDate);

                VendorSearchFragment vendorSearchFragment = (fragment instanceof VendorSearchFragment) ? (VendorSearchFragment) fragment : null;
                PoSearchFragment poSearchFragment = (fragment instanceof PoSearchFragment) ? (PoSearchFragment) fragment : null;
                IrSearchFragment irSearchFragment = (fragment instanceof IrSearchFragment) ? (IrSearchFragment) fragment : null;
                DashboardFragment dashboardFragment = (fragment instanceof DashboardFragment) ? (DashboardFragment) fragment : null;
                VendorSpendingFragment vendorSpendingFragment = (fragment instanceof VendorSpendingFragment) ? (VendorSpendingFragment) fragment : null;
                BudgetComparisonSearchFragment budgetComparisonSearchFragment = (fragment instanceof BudgetComparisonSearchFragment) ? (BudgetComparisonSearchFragment) fragment : null;
                PayableSearchFragment payableSearchFragment = (fragment instanceof PayableSearchFragment) ? (PayableSearchFragment) fragment : null;

                if (mDateContext == Common.DateContext.SEARCH_VENDOR_LIABILITY && vendorSearchFragment != null) {
                    vendorSearchFragment.updateLiabilityToDate(validDates ? mToDate : mFromDate);
                    vendorSearchFragment.updateLiabilityFromDate(mFromDate);
                } else if (mDateContext == Common.DateContext.SEARCH_VENDOR_WORKERS_COMP && vendorSearchFragment != null) {
                    vendorSearchFragment.updateWorkersCompToDate(validDates ? mToDate : mFromDate);
                    vendorSearchFragment.updateWorkersCompFromDate(mFromDate);
                } else if (mDateContext == Common.DateContext.SEARCH_PO_ORDER_DATE && poSearchFragment != null) {
                    poSearchFragment.updateOrderDateTo(validDates ? mToDate : mFromDate);
                    poSearchFragment.updateOrderDateFrom(mFromDate);
                } else if (mDateContext == Common.DateContext.SEARCH_PO_SCHEDULED_DELIVERY_DATE && poSearchFragment != null) {
                    poSearchFragment.updateScheduledDeliveryDateTo(validDates ? mToDate : mFromDate);
                    poSearchFragment.updateScheduledDeliveryDateFrom(mFromDate);
                } else if (mDateContext == Common.DateContext.SEARCH_PO_ACTUAL_DELIVERY_DATE && poSearchFragment != null) {
                    poSearchFragment.updateActualDeliveryDateTo(validDates ? mToDate : mFromDate);
                    poSearchFragment.updateActualDeliveryDateFrom(mFromDate);
                } else if (mDateContext == Common.DateContext.SEARCH_PO_PAYMENT_DUE_DATE && poSearchFragment != null) {
                    poSearchFragment.updatePaymentDueDateTo(validDates ? mToDate : mFromDate);
                    poSearchFragment.updatePaymentDueDateFrom(mFromDate);
                } else if (mDateContext == Common.DateContext.SEARCH_PO_REQUIRED_BY_DATE && poSearchFragment != null) {
                    poSearchFragment.updateRequiredByDateTo(validDates ? mToDate : mFromDate);
                    poSearchFragment.updateRequiredByDateFrom(mFromDate);
                } else if (mDateContext == Common.DateContext.SEARCH_PO_CLOSE_DATE && poSearchFragment != null) {
                    poSearchFragment.updateCloseDateTo(validDates ? mToDate : mFromDate);
                    poSearchFragment.updateCloseDateFrom(mFromDate);
                } else if (mDateContext == Common.DateContext.SEARCH_IR_POST_MONTH && irSearchFragment != null) {
                    irSearchFragment.updatePostMonthTo(validDates ? mToDate : mFromDate);
                    irSearchFragment.updatePostMonthFrom(mFromDate);
                } else if (mDateContext == Common.DateContext.SEARCH_IR_INVOICE_DATE && irSearchFragment != null) {
                    irSearchFragment.updateInvoiceDateTo(validDates ? mToDate : mFromDate);
                    irSearchFragment.updateInvoiceDateFrom(mFromDate);
                } else if (mDateContext == Common.DateContext.DASHBOARD_DATE && dashboardFragment != null) {
                    dashboardFragment.setToDate(validDates ? mToDate : mFromDate);
                    dashboardFragment.setFromDate(mFromDate);
                } else if (mDateContext == Common.DateContext.VENDOR_SPENDING && vendorSpendingFragment != null) {
                    vendorSpendingFragment.updateDates(mFromDate, validDates ? mToDate : mFromDate);
                } else if (mDateContext == Common.DateContext.BUDGET_COMPARISON && budgetComparisonSearchFragment != null) {
                    budgetComparisonSearchFragment.updateDates(mFromDate, validDates ? mToDate : mFromDate);
                } else if (mDateContext == Common.DateContext.SEARCH_PAYABLE_INVOICE_DATE && payableSearchFragment != null) {
                    // Here from is sent before to, unlike the vendor, PO, IR and dashboard
                    // branches above.
                    payableSearchFragment.updateInvoiceDateFrom(mFromDate);
                    payableSearchFragment.updateInvoiceDateTo(validDates ? mToDate : mFromDate);
                } else if (mDateContext == Common.DateContext.SEARCH_PAYABLE_POST_MONTH && payableSearchFragment != null) {
                    payableSearchFragment.updatePostMonthFrom(mFromDate);
                    payableSearchFragment.updatePostMonthTo(validDates ? mToDate : mFromDate);
                }

                // Pops this fragment and anything above it. If this fragment was also the popup's
                // root, the popup itself is hidden as well.
                getFragmentManager().popBackStack(FRAGMENT_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                if (mPopupRootFragmentName.equals(FRAGMENT_NAME) && mPopupController != null) {
                    mPopupController.hidePopup();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.isUserActive(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mPopupController != null) {
            inflater.inflate(R.menu.popup, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (mPopupController != null) {
            // Hides every other item in the menu, leaving only the popup close action visible
            // while the popup is shown.
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getItemId() != R.id.action_popup_close) {
                    menu.getItem(i).setVisible(false);
                } else {
                    menu.getItem(i).setVisible(true);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.action_popup_close:
                // Unlike Save, close pops back to the popup root entry, which also removes any
                // fragments between that entry and this one. If no root name was ever set, the
                // empty name is passed.
                getFragmentManager().popBackStack(mPopupRootFragmentName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                if (mPopupController != null) {
                    mPopupController.hidePopup();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Hides the popup when this fragment is the popup's root. This way, destroying the
        // fragment by any path, not only Save, closes the popup.
        if (mPopupRootFragmentName.equals(FRAGMENT_NAME)) {
            if (mPopupController != null) {
                mPopupController.hidePopup();
            }
        }
    }

    private void configureTitle() {
        // Contexts without a case below leave the title empty.
        String title = "";

        switch (mDateContext) {
            case DASHBOARD_DATE:
                title = getString(R.string.payscan_dashboard);
                break;
            case SEARCH_VENDOR_LIABILITY:
                title = getString(R.string.liability);
                break;
            case SEARCH_VENDOR_WORKERS_COMP:
                title = getString(R.string.workers_comp);
                break;
            case SEARCH_PO_ORDER_DATE:
                title = getString(R.string.order_date);
                break;
            case SEARCH_PO_SCHEDULED_DELIVERY_DATE:
                title = getString(R.string.scheduled_delivery_date);
                break;
            case SEARCH_PO_ACTUAL_DELIVERY_DATE:
                title = getString(R.string.actual_delivery_date);
                break;
            case SEARCH_PO_PAYMENT_DUE_DATE:
                title = getString(R.string.payment_due_date);
                break;
            case SEARCH_PO_REQUIRED_BY_DATE:
                title = getString(R.string.required_by_date);
                break;
            case SEARCH_PO_CLOSE_DATE:
                title = getString(R.string.closed_date);
                break;
            case SEARCH_IR_INVOICE_DATE:
                title = getString(R.string.invoice_date);
                break;
            case SEARCH_IR_POST_MONTH:
                title = getString(R.string.post_month);
                break;
            case VENDOR_SPENDING:
                title = getString(R.string.vendor_spending);
                break;
            case BUDGET_COMPARISON:
                title = getString(R.string.budget_comparison);
                break;
            case SEARCH_PAYABLE_INVOICE_DATE:
                title = getString(R.string.invoice_date);
                break;
            case SEARCH_PAYABLE_POST_MONTH:
                title = getString(R.string.post_month);
                break;
            default:
                break;
        }

        TextView tv = (TextView) getView().findViewById(R.id.lbl_search_date_title);
        tv.setText(title);
    }

    /**
     * Redraws both labels from the stored dates and blanks any label whose date is null. Both
     * labels use the month-only or full-date formatter, chosen by mIsMonthOnly.
     */
    private void refreshUi() {
        TextView tvFrom = (TextView) getView().findViewById(R.id.lbl_search_date_from);
        TextView tvTo = (TextView) getView().findViewById(R.id.lbl_search_date_to);

        if (mFromDate != null) {
            tvFrom.setText(mIsMonthOnly ? Formatter.fromCalendarToStringMonthOnly(mFromDate, 1) : Formatter.fromCalendarToString(mFromDate, 2));
        } else {
            tvFrom.setText("");
        }

        if (mToDate != null) {
            tvTo.setText(mIsMonthOnly ? Formatter.fromCalendarToStringMonthOnly(mToDate, 1) : Formatter.fromCalendarToString(mToDate, 2));
        } else {
            tvTo.setText("");
        }
    }

    /**
     * Opens the month or date picker for one end of the range. The dialog cannot be cancelled, so
     * it ends only through its own buttons. It targets this fragment, so the result comes back
     * through updateDate or clearDate with the FROM_DATE or TO_DATE context set here.
     */
    private void showDialog(String title, boolean isFromDate, Calendar calendar) {
        if (mIsMonthOnly) {
            MonthPickerFragment dlg = new MonthPickerFragment();
            dlg.setTitle(title);
            dlg.setCalendar(calendar);
            dlg.setCancelable(false);
            dlg.setContext(isFromDate ? Common.DateDialogContext.FROM_DATE : Common.DateDialogContext.TO_DATE);
            dlg.setTargetFragment(this, 0);
            dlg.show(getFragmentManager(), "dialog");
        } else {
            DatePickerFragment dlg = new DatePickerFragment();
            dlg.setTitle(title);
            dlg.setCalendar(calendar);
            dlg.setCancelable(false);
            dlg.setContext(isFromDate ? Common.DateDialogContext.FROM_DATE : Common.DateDialogContext.TO_DATE);
            dlg.setTargetFragment(this, 0);
            dlg.show(getFragmentManager(), "dialog");
        }
    }

    @Override
    public void updateDate(Common.DateDialogContext dialogContext, Calendar calendar) {
        if (dialogContext == Common.DateDialogContext.FROM_DATE) {
            mFromDate = calendar;

            if (mFromDate != null) {
                String str = mIsMonthOnly ? Formatter.fromCalendarToStringMonthOnly(mFromDate, 1) : Formatter.fromCalendarToString(mFromDate, 2);
                TextView tv = (TextView) getView().findViewById(R.id.lbl_search_date_from);
                tv.setText(str);
            }
        } else if (dialogContext == Common.DateDialogContext.TO_DATE) {
            mToDate = calendar;

            if (mToDate != null) {
                String str = mIsMonthOnly ? Formatter.fromCalendarToStringMonthOnly(mToDate, 1) : Formatter.fromCalendarToString(mToDate, 2);
                TextView tv = (TextView) getView().findViewById(R.id.lbl_search_date_to);
                tv.setText(str);
            }
        }

        refreshUi();
    }

    @Override
    public void clearDate(Common.DateDialogContext dialogContext) {
        if (dialogContext == Common.DateDialogContext.FROM_DATE) {
            mFromDate = null;
        } else if (dialogContext == Common.DateDialogContext.TO_DATE) {
            mToDate = null;
        }

        refreshUi();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
