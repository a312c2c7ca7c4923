package com.evremex.payscan.classes;

import java.io.Serializable;

/**
 * The signed-in user's contact details ("UserInfo" element of the reply). Fields start as empty
 * strings, so a blank User can be shown without null checks.
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mCode = "";
	private String mName = "";
	private String mPhoneNumber = "";
	private String mEmail = "";

	public User() {
	}

	public void setCode(String code) {
		mCode = code;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		mPhoneNumber = phoneNumber;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		mEmail = email;
	}
}
