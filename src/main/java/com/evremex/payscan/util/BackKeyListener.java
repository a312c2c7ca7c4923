/*
 * Callback for a back-key press that returns a boolean result to its caller.
 */
package com.evremex.payscan.util;

public interface BackKeyListener {
	public boolean onBackPressed ();
}
