/*
 * Callbacks that report, for a Common.LookUpType, a LookupItem being selected or deselected, or
 * every item of that type being deselected.
 */
package com.evremex.payscan.util;

import com.evremex.payscan.classes.LookupItem;

public interface LookUpCaller {
	void didSelectLookupValue(Common.LookUpType which, LookupItem item);
	void didDeselectLookupValue(Common.LookUpType which, LookupItem item);
	void didDeselectAllLookupValues(Common.LookUpType which);
}
