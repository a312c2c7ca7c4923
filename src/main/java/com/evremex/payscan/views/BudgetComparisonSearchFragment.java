/*
 * Search form for a budget comparison report. onCreate restores the last-used criteria from the
 * shared preferences file, and onResume wires the buttons and copies the fields into the views.
 * The lookup and date panes replace the left pane and report back through the LookUpCaller
 * callbacks and updateDates, which change the fields without touching the views; the next onResume
 * redraws them. A successful search checks that every criterion is present, saves the criteria
 * back to the same preference keys, and puts a BudgetComparisonReportFragment in the right pane,
 * so setSplitViewController must be called before the search button is used.
 */
package com.evremex.payscan.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.LookupItem;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.DrawerController;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.LookUpCaller;
import com.evremex.payscan.util.SplitViewController;

import java.util.ArrayList;
import java.util.Calendar;

public class BudgetComparisonSearchFragment extends Fragment implements
        LookUpCaller, BackKeyListener {

    /**
     * Tag string for this fragment; nothing in this class reads it.
     */
    public static final String FRAGMENT_NAME = "budget_comparison_search_fragment";

    private DrawerController mDrawerController;
    private SplitViewController mSplitViewController;

    /**
     * Fixed at 0, so onResume always scrolls the form back to the top.
     */
    private final int mScrollY = 0;

    /**
     * Final lists that are only cleared and refilled, never reassigned; an empty list means no
     * property chosen and blocks the search.
     */
    private final ArrayList<Integer> mPropertyIds = new ArrayList<Integer>();
    /**
     * Same rules as mPropertyIds, for books.
     */
    private final ArrayList<Integer> mBookIds = new ArrayList<Integer>();
    /**
     * 0 means no account tree is chosen; showBudgetComparison treats 0 as a missing criterion and
     * the deselect callbacks set it back to 0.
     */
    private int mAccountTreeId = 0;
    private String mAccountTreeDescription = "";
    /**
     * Null means no range is chosen; only the month and year of these calendars are used when
     * saving or searching.
     */
    private Calendar mDateFrom = null;
    private Calendar mDateTo = null;
    private boolean mSuppressZero = false;
    private boolean mShowAccountCode = false;

    public BudgetComparisonSearchFragment() {
        // Required empty public constructor
    }

    public void setDrawerController(DrawerController drawerController) {
        this.mDrawerController = drawerController;
    }

    public void setSplitViewController(
            SplitViewController splitViewController) {
        this.mSplitViewController = splitViewController;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MainMenuActivity) getActivity())
                .setPreviousActionBarTitle(getString(R.string.budget_comparison));
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.budget_comparison));

        // Restores the criteria saved by the last successful search; with no saved values the
        // defaults leave the lists empty, the tree at 0 and both dates null.
        SharedPreferences preferences = getActivity().getSharedPreferences(
                getString(R.string.pref_name), Context.MODE_PRIVATE);
        mPropertyIds.clear();
        // The id lists are saved as single strings and parsed back here; an empty saved string
        // gives the default used when no search has been saved yet.
        mPropertyIds.addAll(Formatter.fromStringToIntegerArrayList(preferences.getString(
                getString(R.string.key_budget_comparison_search_property), "")));
        mBookIds.clear();
        mBookIds.addAll(Formatter.fromStringToIntegerArrayList(preferences.getString(
                getString(R.string.key_budget_comparison_search_book), "")));
        mAccountTreeId = preferences.getInt(
                getString(R.string.key_budget_comparison_search_account_tree), 0);
        mAccountTreeDescription = preferences.getString(
                getString(R.string.key_budget_comparison_search_account_tree_description),
                "");
        // Months are stored zero-based, so January (0) is a valid saved value
        if (preferences.getInt(
                getString(R.string.key_budget_comparison_search_month_from),
                0) >= 0
                && preferences.getInt(
                getString(R.string.key_budget_comparison_search_year_from),
                0) > 0) {
            // Reuses an existing calendar or creates one at the current time, then overwrites only
            // month and year, so day and time come from now. The month test passes for the default
            // 0, so in practice the saved year decides whether a start date is restored; e.g.
            // month 11 with a positive year gives December of that year.
            mDateFrom = mDateFrom == null ? Calendar.getInstance() : mDateFrom;
            mDateFrom.set(Calendar.MONTH, preferences.getInt(
                    getString(R.string.key_budget_comparison_search_month_from),
                    0));
            mDateFrom.set(Calendar.YEAR, preferences.getInt(
                    getString(R.string.key_budget_comparison_search_year_from),
                    0));
        }
        if (preferences.getInt(
                getString(R.string.key_budget_comparison_search_month_to),
                0) >= 0
                && preferences.getInt(
                getString(R.string.key_budget_comparison_search_year_to),
                0) > 0) {
            // Same restoration as the start date, using the month_to and year_to keys.
            mDateTo = mDateTo == null ? Calendar.getInstance() : mDateTo;
            mDateTo.set(Calendar.MONTH, preferences.getInt(
                    getString(R.string.key_budget_comparison_search_month_to),
                    0));
            mDateTo.set(Calendar.YEAR, preferences.getInt(
                    getString(R.string.key_budget_comparison_search_year_to),
                    0));
        }
        // Both options default to unchecked when no value has been saved.
        mSuppressZero = preferences.getBoolean(
                getString(R.string.key_budget_comparison_search_suppress_zero),
                false);
        mShowAccountCode = preferences.getBoolean(
                getString(R.string.key_budget_comparison_search_show_account),
                false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.budget_comparison_search, container,
                false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.isUserActive(getActivity());
        // Hands the current configuration to the activity once the activity exists.
        getActivity().onConfigurationChanged(getResources().getConfiguration());
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.isUserActive(getActivity());
        ((AppCompatActivity) getActivity()).setTitle(getString(R.string.budget_comparison));
        // configureButtons and updateUi both need the inflated view, which exists by onResume;
        // they run on every resume, so changes made in the lookup and date panes show up when this
        // form returns.
        configureButtons();
        updateUi();

        ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scroll_view);
        if (scrollView != null) {
            // Posted so the scroll runs after layout; calling scrollTo directly before layout may
            // have no effect.
            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.scrollTo(0, mScrollY);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the checkbox states before the view goes away, so the next updateUi puts back
        // what the user ticked rather than the values from the last restore or search.
        mSuppressZero = ((CheckBox) getView().findViewById(
                R.id.checkbox_search_budget_comparison_suppress_zero)).isChecked();
        mShowAccountCode = ((CheckBox) getView().findViewById(
                R.id.checkbox_search_budget_comparison_show_account_code)).isChecked();
    }

    /**
     * Writes every field into the form: lists show the selected text plus a count (e.g. three
     * properties give "<selected> 3"), or an empty label when the list is empty. It runs from
     * onResume and resetFields, not from the lookup callbacks.
     */
    private void updateUi() {
        ((TextView) getView().findViewById(R.id.lbl_search_budget_comparison_property))
                .setText(mPropertyIds.size() > 0 ? (getString(R.string.selected) + " " + mPropertyIds
                        .size()) : "");
        ((TextView) getView().findViewById(R.id.lbl_search_budget_comparison_book))
                .setText(mBookIds.size() > 0 ? (getString(R.string.selected) + " " + mBookIds.size())
                        : "");
        ((TextView) getView().findViewById(R.id.lbl_search_budget_comparison_account_tree))
                .setText(mAccountTreeDescription);
        ((TextView) getView().findViewById(R.id.lbl_search_budget_comparison_date_from))
                .setText(" " + Formatter.fromCalendarToStringMonthOnly(mDateFrom, 2));
        ((TextView) getView().findViewById(R.id.lbl_search_budget_comparison_date_to))
                .setText(" " + Formatter.fromCalendarToStringMonthOnly(mDateTo, 2));

        ((CheckBox) getView().findViewById(
                R.id.checkbox_search_budget_comparison_suppress_zero))
                .setChecked(mSuppressZero);
        ((CheckBox) getView().findViewById(
                R.id.checkbox_search_budget_comparison_show_account_code))
                .setChecked(mShowAccountCode);
    }

    private void configureButtons() {
        // Every button is looked up and checked for null, so a layout that leaves a button out
        // just gets no handler for it.
        View btnPropery = getView().findViewById(
                R.id.btn_search_budget_comparison_property);
        if (btnPropery != null) {
            btnPropery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Common.hideSoftKeyboard(view);
                    showLookUp(Common.LookUpType.PROPERTY);
                }
            });
        }
        View btnBook = getView().findViewById(
                R.id.btn_search_budget_comparison_book);
        if (btnBook != null) {
            btnBook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Common.hideSoftKeyboard(view);
                    showLookUp(Common.LookUpType.BOOK);
                }
            });
        }
        View btnAccountTree = getView().findViewById(
                R.id.btn_search_budget_comparison_account_tree);
        if (btnAccountTree != null) {
            btnAccountTree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Common.hideSoftKeyboard(view);
                    showLookUp(Common.LookUpType.ACCOUNT_TREE);
                }
            });
        }
        // A single button opens one month-only pane that sets both ends of the range.
        View btnDateRange = getView().findViewById(
                R.id.btn_search_budget_comparison_date_range);
        if (btnDateRange != null) {
            btnDateRange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Common.hideSoftKeyboard(view);
                    showDate(Common.DateContext.BUDGET_COMPARISON);
                }
            });
        }
        View btnReset = getView().findViewById(
                R.id.btn_search_budget_comparison_reset);
        if (btnReset != null) {
            // Unlike the other buttons, reset leaves the soft keyboard as it is.
            btnReset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resetFields();
                }
            });
        }
        View btnSearch = getView().findViewById(
                R.id.btn_search_budget_comparison);
        if (btnSearch != null) {
            btnSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Common.hideSoftKeyboard(view);
                    showBudgetComparison();
                }
            });
        }
    }

    /**
     * Clears only the in-memory criteria and redraws; the saved preferences stay until the next
     * successful search overwrites them, and titles turned red by a failed search stay red.
     */
    private void resetFields() {
        mPropertyIds.clear();
        mBookIds.clear();
        mAccountTreeId = 0;
        mAccountTreeDescription = "";
        mDateFrom = null;
        mDateTo = null;
        mSuppressZero = false;
        mShowAccountCode = false;

        updateUi();
    }

    /**
     * Checks the criteria, then either marks what is missing or saves the criteria and opens the
     * report.
     */
    private void showBudgetComparison() {
        // The report needs all five criteria: a non-zero tree, at least one book, at least one
        // property, and both dates.
        if (mAccountTreeId == 0 || mBookIds.size() == 0
                || mPropertyIds.size() == 0 || mDateFrom == null
                || mDateTo == null) {
            // Each missing criterion turns its title red independently; e.g. an empty book list
            // with everything else set turns only the book title red. The colours are only set
            // back to white on a later successful search.
            if (mPropertyIds.size() == 0) {
                ((TextView) getView().findViewById(
                        R.id.title_search_budget_comparison_property)).setTextColor(
                        Color.RED);
            }
            if (mBookIds.size() == 0) {
                ((TextView) getView().findViewById(
                        R.id.title_search_budget_comparison_book)).setTextColor(
                        Color.RED);
            }
            if (mAccountTreeId == 0) {
                ((TextView) getView().findViewById(
                        R.id.title_search_budget_comparison_account_tree))
                        .setTextColor(Color.RED);
            }
            if (mDateFrom == null || mDateTo == null) {
                ((TextView) getView().findViewById(
                        R.id.title_search_budget_comparison_date_range)).setTextColor(
                        Color.RED);
            }
            Toast.makeText(getActivity(),
                    getString(R.string.budget_comparison_required_fields),
                    Toast.LENGTH_SHORT).show();
        } else {
            // Hides the left pane that holds this form before the report is shown.
            mSplitViewController.hideLeftPane();

            ((TextView) getView().findViewById(
                    R.id.title_search_budget_comparison_property)).setTextColor(
                    Color.WHITE);
            ((TextView) getView().findViewById(
                    R.id.title_search_budget_comparison_book)).setTextColor(
                    Color.WHITE);
            ((TextView) getView().findViewById(
                    R.id.title_search_budget_comparison_account_tree))
                    .setTextColor(Color.WHITE);
            ((TextView) getView().findViewById(
                    R.id.title_search_budget_comparison_date_range)).setTextColor(
                    Color.WHITE);

            // The checkboxes are read back here and in onPause, so a toggle survives the lookup
            // and date panes.
            mSuppressZero = ((CheckBox) getView().findViewById(
                    R.id.checkbox_search_budget_comparison_suppress_zero))
                    .isChecked();

            mShowAccountCode = ((CheckBox) getView()
                    .findViewById(R.id.checkbox_search_budget_comparison_show_account_code))
                    .isChecked();

            // Saves every criterion under the keys onCreate reads, so the next visit starts from
            // this search; commit writes synchronously before the report opens.
            SharedPreferences preferences = getActivity()
                    .getSharedPreferences(
                            getActivity()
                                    .getString(R.string.pref_name), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(
                    getActivity()
                            .getString(R.string.key_budget_comparison_search_property),
                    Formatter.fromIntegerArrayListToString(mPropertyIds))
                    .putString(
                            getActivity()
                                    .getString(R.string.key_budget_comparison_search_book),
                            Formatter.fromIntegerArrayListToString(mBookIds))
                    .putString(
                            getActivity().getString(
                                    R.string.key_budget_comparison_search_account_tree_description),
                            mAccountTreeDescription)
                    .putInt(getActivity().getString(
                            R.string.key_budget_comparison_search_account_tree),
                            mAccountTreeId)
                    .putInt(getActivity().getString(
                            R.string.key_budget_comparison_search_month_from),
                            mDateFrom.get(Calendar.MONTH))
                    .putInt(getActivity().getString(
                            R.string.key_budget_comparison_search_year_from),
                            mDateFrom.get(Calendar.YEAR))
                    .putInt(getActivity().getString(
                            R.string.key_budget_comparison_search_month_to),
                            mDateTo.get(Calendar.MONTH))
                    .putInt(getActivity().getString(
                            R.string.key_budget_comparison_search_year_to),
                            mDateTo.get(Calendar.YEAR))
                    .putBoolean(
                            getActivity().getString(
                                    R.string.key_budget_comparison_search_suppress_zero),
                            mSuppressZero)
                    .putBoolean(
                            getActivity().getString(
                                    R.string.key_budget_comparison_search_show_account),
                            mShowAccountCode).commit();

            // The report receives the month and year ends of the range, both id lists, the tree
            // id, both options and the two controllers.
            BudgetComparisonReportFragment fragment = new BudgetComparisonReportFragment();
            fragment.setAccountTreeId(mAccountTreeId);
            fragment.setBookIds(mBookIds);
            fragment.setPropertyIds(mPropertyIds);
            fragment.setFromMonth(mDateFrom.get(Calendar.MONTH));
            fragment.setFromYear(mDateFrom.get(Calendar.YEAR));
            fragment.setToMonth(mDateTo.get(Calendar.MONTH));
            fragment.setToYear(mDateTo.get(Calendar.YEAR));
            fragment.setShowAccount(mShowAccountCode);
            fragment.setSuppressZero(mSuppressZero);
            fragment.setDrawerController(mDrawerController);
            fragment.setSplitViewController(mSplitViewController);
            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right,
                    R.anim.slide_out_left, R.anim.slide_in_left,
                    R.anim.slide_out_right);
            // Replaces the right pane without a back stack entry, so a new search replaces the
            // previous report rather than stacking on it.
            transaction.replace(R.id.right_pane, fragment,
                    "budget_comparison_report");
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            transaction.commit();
        }
    }

    /**
     * Opens the lookup pane for one criterion in the left pane; its choices come back through the
     * did* callbacks, which reach this fragment because it is set as the target fragment.
     */
    private void showLookUp(Common.LookUpType lookupType) {
        LookUpFragment fragment = new LookUpFragment();
        fragment.setSelectByType(Common.LookUpSelectBy.ID);
        fragment.setLookupType(lookupType);
        fragment.setTargetFragment(this, 0);
        fragment.setDisableNavigation(false);
        fragment.setShowConfirmExit(false);
        // A light theme is used on every screen that is not extra large.
        fragment.setUseLightTheme(!Common.isXLargeScreen(getActivity()));

        // Properties and books allow several choices and start from the current lists; the account
        // tree allows one.
        if (lookupType == Common.LookUpType.PROPERTY) {
            fragment.setSelectedIds(mPropertyIds);
            fragment.setIsSingleSelection(false);
        } else if (lookupType == Common.LookUpType.BOOK) {
            fragment.setSelectedIds(mBookIds);
            fragment.setIsSingleSelection(false);
        } else if (lookupType == Common.LookUpType.ACCOUNT_TREE) {
            // The current tree id is sent as a one-item list, so with nothing chosen the lookup
            // receives [0].
            ArrayList<Integer> selectedIds = new ArrayList<Integer>();
            selectedIds.add(mAccountTreeId);
            fragment.setSelectedIds(selectedIds);
            fragment.setIsSingleSelection(true);
        }

        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right,
                R.anim.slide_out_left, R.anim.slide_in_left,
                R.anim.slide_out_right);
        transaction.replace(R.id.left_pane, fragment,
                "look_up_fragment");
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        // Added to the back stack, so going back pops the lookup and brings this form back, which
        // triggers onResume and redraws the form.
        transaction.addToBackStack("look_up_fragment");
        transaction.commit();
    }

    /**
     * Opens a month-only range picker preset with the current dates, which may be null; its result
     * comes back through updateDates.
     */
    private void showDate(Common.DateContext context) {
        DateFragment fragment = new DateFragment();
        fragment.setFromDate(mDateFrom);
        fragment.setToDate(mDateTo);
        fragment.setMonthOnly(true);
        fragment.setDateContext(context);
        fragment.setTargetFragment(this, 0);
        fragment.setUseLightTheme(false);

        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right,
                R.anim.slide_out_left, R.anim.slide_in_left,
                R.anim.slide_out_right);
        transaction.replace(R.id.left_pane, fragment,
                "date_fragment");
        // Same back stack rule as the lookup pane; unlike showLookUp no transition is set here.
        transaction.addToBackStack("date_fragment");
        transaction.commit();
    }

    /**
     * Clears only the list or tree that matches the lookup type; no view is changed until the next
     * updateUi.
     */
    @Override
    public void didDeselectAllLookupValues(
            Common.LookUpType lookupType) {
        if (lookupType == Common.LookUpType.PROPERTY) {
            mPropertyIds.clear();
        } else if (lookupType == Common.LookUpType.BOOK) {
            mBookIds.clear();
        } else if (lookupType == Common.LookUpType.ACCOUNT_TREE) {
            mAccountTreeId = 0;
            mAccountTreeDescription = "";
        }
    }

    @Override
    public void didSelectLookupValue(Common.LookUpType lookupType,
                                     LookupItem value) {
        // The id is appended without a check, so the same id sent twice is stored twice and
        // counted twice in the label.
        if (lookupType == Common.LookUpType.PROPERTY) {
            mPropertyIds.add(value.getId());
        } else if (lookupType == Common.LookUpType.BOOK) {
            mBookIds.add(value.getId());
        } else if (lookupType == Common.LookUpType.ACCOUNT_TREE) {
            // Only one account tree is kept, so each selection overwrites the id and description.
            mAccountTreeId = value.getId();
            mAccountTreeDescription = value.getDescription();
        }
    }

    @Override
    public void didDeselectLookupValue(
            Common.LookUpType lookupType, LookupItem value) {
        if (lookupType == Common.LookUpType.PROPERTY) {
            // The cast picks remove(Object): with id 5, remove(5) would instead remove the element
            // at index 5. Only the first matching entry is removed.
            mPropertyIds.remove((Integer) value.getId());
        } else if (lookupType == Common.LookUpType.BOOK) {
            mBookIds.remove((Integer) value.getId());
        } else if (lookupType == Common.LookUpType.ACCOUNT_TREE) {
            mAccountTreeId = 0;
            mAccountTreeDescription = "";
        }
    }

    /**
     * Stores the calendars as given, null included; the labels change on the next updateUi,
     * normally when the date pane is popped and onResume runs.
     */
    public void updateDates(Calendar from, Calendar to) {
        mDateFrom = from;
        mDateTo = to;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
