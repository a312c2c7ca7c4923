package com.evremex.payscan.util;

/**
 * Lets fragments open or close the navigation drawer and lock or unlock navigation.
 */
public interface DrawerController {
	void hideDrawer();
	void showDrawer();
	boolean isDrawerOpen();
	void enableNavigations();
	void disableNavigations();
}
