package com.evremex.payscan.classes;

import java.io.Serializable;

/**
 * One named column of an invoice register or payable detail line ("Column" element of the
 * reply). Fields start as empty strings, since callers read them without null checks.
 */
public class DetailColumn implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mDataColumnName = "";
	private String mCode = "";
	private String mDescription = "";
	private String mValue = "";

	public DetailColumn() {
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

	public void setCode(String code) {
		mCode = code;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		mValue = value;
	}
}
