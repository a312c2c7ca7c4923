/*
 * Operations a host provides to show or hide its left pane and to toggle navigation.
 */
package com.evremex.payscan.util;

public interface SplitViewController {
	void hideLeftPane();
	void showLeftPane();
	boolean isLeftPaneVisible();
	void enableNavigations();
	void disableNavigations();
}
