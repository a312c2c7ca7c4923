/*
 * Groups an overbudget flag, an explanatory narrative and a list of BudgetDetail rows; it and
 * BudgetDetail implement Serializable, so the whole structure can be serialized together.
 */
package com.evremex.payscan.classes;

import java.io.Serializable;
import java.util.ArrayList;

public class Budget implements Serializable {
    
    private static final long serialVersionUID = 1;
    
    private boolean  mIsOverbudget = false;
    private String mOverbudgetNarrative = "";
    private ArrayList<BudgetDetail> mBudgetDetails = new ArrayList<BudgetDetail>();
    
    public Budget() {
    }
    
    public void setIsOverbudget(boolean isOverbudget) {
        
        mIsOverbudget = isOverbudget;
    }
    
    public boolean getIsOverbudget() {
        
        return mIsOverbudget;
    }

    public void setOverbudgetNarrative(String narrative) {
        
        mOverbudgetNarrative = narrative;
    }
    
    public String getOverbudgetNarrative() {
        
        return mOverbudgetNarrative;
    }
    
    public void setBudgetDetails(ArrayList<BudgetDetail> budgetDetails) {
        
        // Stores the caller's list itself, so later changes to that list show through
        // getBudgetDetails, and a null argument replaces the empty default.
        mBudgetDetails = budgetDetails;
    }
    
    public ArrayList<BudgetDetail> getBudgetDetails() {
        
        return mBudgetDetails;
    }
}
