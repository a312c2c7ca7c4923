package com.evremex.payscan.classes;

/**
 * One named column of a purchase order detail line. The reply sets only the name and value; code
 * and description stay empty strings.
 */
public class PoDetailColumn extends DetailColumn {

	private static final long serialVersionUID = 1L;
}
