package com.evremex.payscan.util;

import java.util.Calendar;

/**
 * Callbacks from the date and month pickers to their target fragment; context names the date
 * concerned.
 */
public interface DateDialogCaller {
	void updateDate(Common.DateDialogContext context, Calendar date);
	void clearDate(Common.DateDialogContext context);
}
