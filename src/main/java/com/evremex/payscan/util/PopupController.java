/*
 * Operations a host provides to show, hide, resize and query a popup.
 */
package com.evremex.payscan.util;

public interface PopupController {
	void showPopup();
	void hidePopup();
	void hidePopupWithWarning(String message);
	void resizePopup(int menuWidth, int popupHeight);
	boolean isPopupShowing();
}
