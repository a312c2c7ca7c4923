/*
 * Shows one BudgetDetail as a list of caption and value rows inflated into the root layout when
 * the activity is created. setDetail must be called before then, or the list stays empty. When a
 * PopupController is set, the options menu offers a close action that pops the back stack through
 * the "budget_fragment" entry and hides the popup.
 */
package com.evremex.payscan.views;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.BudgetDetail;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.PopupController;

public class BudgetDetailFragment extends Fragment implements BackKeyListener {

    public static final String FRAGMENT_NAME = "budget_detail_fragment";

    private PopupController mPopupController;

    private BudgetDetail mDetail = null;

    public void setDetail(BudgetDetail detail) {
        mDetail = detail;
    }

    public void setPopupController(PopupController popupController) {
        this.mPopupController = popupController;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.budget_detail, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mDetail != null) {
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout root = (LinearLayout) getView().findViewById(
                    R.id.root_budget_detail);
            // One row per column, appended in column order below anything already in the root
            // layout.
            for (BudgetDetail.Column column : mDetail.getColumns()) {
                View view = inflater.inflate(R.layout.list_item_budget_detail,
                        root, false);
                ((TextView) view.findViewById(R.id.lbl_list_item_budget_detail_caption))
                        .setText(column.getCaption());
                TextView lblValue = (TextView) view
                        .findViewById(R.id.lbl_list_item_budget_detail_value);
                // Negative values are detected from the text alone: "-12.50" shows red, while
                // "12.50" or "(12.50)" show gray.
                lblValue.setTextColor(ContextCompat.getColor(getActivity(), column.getValue().startsWith("-")? R.color.red: R.color.gray));
                lblValue.setText(column.getValue());
                root.addView(view);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.isUserActive(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Without a popup controller no menu is inflated, so the close action never appears.
        if (mPopupController != null) {
            inflater.inflate(R.menu.popup, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        boolean isXLargeScreen = Common.isXLargeScreen(getActivity());
        // Shows sign-out only on smaller screens and close only on extra-large ones, and hides
        // every other item.
        for (int i = 0; i < menu.size(); i++) {
            switch (menu.getItem(i).getItemId()) {
                case R.id.action_main_signout:
                    menu.getItem(i).setVisible(!isXLargeScreen);
                    break;
                case R.id.action_popup_close:
                    menu.getItem(i).setVisible(isXLargeScreen);
                    break;
                default:
                    menu.getItem(i).setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.action_popup_close) {
            // POP_BACK_STACK_INCLUSIVE also pops the "budget_fragment" entry itself, not just the
            // entries above it.
            getFragmentManager()
                    .popBackStack("budget_fragment",
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
            if (mPopupController != null) {
                mPopupController.hidePopup();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
