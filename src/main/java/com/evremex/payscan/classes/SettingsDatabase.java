/*
 * Serializable holder for one database connection setting; its getters turn null text into empty
 * strings and getUrl builds a display label.
 */
package com.evremex.payscan.classes;

import java.io.Serializable;

public class SettingsDatabase implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private String mAlias = "";
	private String mServer = "";
	private String mName = "";
	private String mPlatform = "";
	private String mCredentialName = ""; // shown by getUrl() instead of the connection details when set
	private boolean mIsSSO = false;
	private boolean mIsAdvancedSecurity = false;
	
	/**
	 * The null guard matters because setPlatform and setCredentialName store their argument
	 * unchecked, so null can reach these fields.
	 */
	public String getAlias() { return ((mAlias == null) ? "" : mAlias); }
	public String getServer() { return ((mServer == null) ? "" : mServer); }
	public String getName() { return ((mName == null) ? "" : mName); }
	public String getPlatform() { return ((mPlatform == null) ? "" : mPlatform); }
	public String getCredentialName() { return ((mCredentialName == null) ? "" : mCredentialName); }
	
	public boolean isSSO() { return mIsSSO; }
	public boolean isAdvancedSecurity() { return mIsAdvancedSecurity; }
	
	/**
	 * For name "pay", server "db1" and platform "SQL" this gives "pay@db1 (SQL)"; a non-empty
	 * credential name replaces the whole label.
	 */
	public String getUrl() {
		if ((mCredentialName != null) && (mCredentialName.length() > 0))
			return mCredentialName;
		else
			return mName + "@" + mServer + " (" + mPlatform + ")";
	}
	
	/**
	 * The value is trimmed on the way in, so a null argument throws NullPointerException.
	 */
	public void setAlias(String value) { mAlias = value.trim(); }
	public void setServer(String value) { mServer = value.trim(); }
	public void setName(String value) { mName = value.trim(); }

	public void setPlatform(String value) { mPlatform = value; }
	public void setCredentialName(String value) { mCredentialName = value; }
	public void setIsSSO(boolean value) { mIsSSO = value; }
	public void setIsAdvancedSecurity(boolean value) { mIsAdvancedSecurity = value; }
	
}
