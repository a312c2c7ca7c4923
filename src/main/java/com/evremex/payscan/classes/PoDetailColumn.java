package com.evremex.payscan.classes;

import java.io.Serializable;

/**
 * One named column of a purchase order detail line. The reply sets only the name and value; code
 * and description stay empty strings.
 */
public class PoDetailColumn implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mDataColumnName = "";
	private String mCode = "";
	private String mDescription = "";
	private String mValue = "";

	public PoDetailColumn() {
	}

	public String getDataColumnName() {
		return mDataColumnName;
	}

	public void setDataColumnName(String dataColumnName) {
		mDataColumnName = dataColumnName;
	}

	public String getCode() {
		return mCode;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		mValue = value;
	}
}
