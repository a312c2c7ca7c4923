/*
 * Orders workflows by start date, newest first, placing workflows without a start date after dated
 * ones.
 */
package com.evremex.payscan.util;

import com.evremex.payscan.classes.Workflow;

import java.util.Calendar;
import java.util.Comparator;

public class WorkflowHistoryComparator implements Comparator<Workflow> {
	@Override
	public int compare(Workflow lhs, Workflow rhs) {
		int result = 0;

		Calendar start1 = lhs.getStartDate();
		Calendar start2 = rhs.getStartDate();
		
		// Workflows with no start date sort after dated ones.
		if (start1 == null || start2 == null) {
			// Example: an undated lhs with a dated rhs gives 1, so lhs goes later; two undated
			// workflows give 0.
			return start1 == null ? (start2 == null ? 0 : 1) : -1;
		}

		// Sort late to early
        if (start1.before(start2)) {
        	result = 1;
        }
        else if (start1.after(start2)) {
        	result = -1;
        }
        else {
            if (start1.equals(start2) != true) {
            }
	    }

		// Equal start dates leave result at 0.
		return result;
	}
}
