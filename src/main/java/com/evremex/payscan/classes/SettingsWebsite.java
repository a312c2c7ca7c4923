/*
 * Serializable holder for a web service location that normalizes the server and share path on
 * entry and joins them into full request URLs.
 */
package com.evremex.payscan.classes;

import java.io.Serializable;
import java.util.Locale;

public class SettingsWebsite implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private static final String mPage = "pages/PayScanMobileWebService.aspx";
	private String mAlias = "";
	private String mServer = "";
	private String mWebshare = "";
	
	public String getServer() { return mServer.toLowerCase(Locale.US); }
	
	// handle the server address which may start or end with something we need to parse
	public void setServer(String value) {
		value = value.toLowerCase(Locale.US);
		if (value.startsWith("http://")) {
			value = value.replace("http://", "https://");
		}
		
		if (value.endsWith("/")) {
			value = value.substring(0, value.length() - 1);
		}
		
		mServer = value.toLowerCase(Locale.US);
	}
	
	public String getWebshare() { return mWebshare.toLowerCase(Locale.US); }
	
	// handle the webshare address which may start or end with something we need to parse
	public void setWebshare(String value) {
		// Strips one slash from each end, so "/PayScan/" becomes "payscan"; a doubled slash keeps
		// one.
		if (value.startsWith("/")) {
			value = value.substring(1);
		}
		if (value.endsWith("/")) {
			value = value.substring(0, value.length() - 1);
		}
		mWebshare = value.toLowerCase(Locale.US);
	}
	
	public String getAlias() { return mAlias; }
	public void setAlias(String value) { mAlias = value; }
	
	public String getUrl() {
		String url = (mServer.startsWith("https://") ? "" : "https://") + mServer + "/" + mWebshare + "/" + mPage;
		return url.toLowerCase(Locale.US);
	}
	
	public String getWebApiServerUrl() {
		String url = ((mServer.startsWith("https://")) ? "" : "https://") + mServer + "/" + mWebshare + "/";
		return url.toLowerCase(Locale.US);
	}

}
