/*
 * Looks up a cloud URL for one tenant and keeps the result for the caller. sendWebServiceQuery
 * sends the request through WebServiceUtil.HttpPost, and parse reads the JSON reply with Gson into
 * a yAuth object. The outcome is left in fields: getUrl returns the URL, and getErrorCode and
 * getErrorMessage report what went wrong. Call these getters only after sendWebServiceQuery
 * returns, since the fields change only during that call.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.evremex.payscan.R;
import com.evremex.payscan.classes.yAuth;
import com.evremex.payscan.webservices.WebServiceUtil.WebServiceErrorCode;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Locale;

import org.xml.sax.helpers.DefaultHandler;

public class yAuthUrlWS extends DefaultHandler
{
	/***********************************
	 * Class Variables and Members
	 ***********************************/
	private Activity 				mContext		= null;
	/**
	 * Starts as ApplicationError, so a query that gets an empty response and never reaches parse
	 * still reports failure.
	 */
	private WebServiceErrorCode		mErrorCode		= WebServiceErrorCode.ApplicationError;
	private String 					mErrorMessage	= "";
	private StringBuilder 			mBuilder		= new StringBuilder();
	private String					mTenantId		= "";
	/**
	 * Stays null until a parse succeeds, so it is only meaningful after sendWebServiceQuery
	 * returns true.
	 */
	private String					mUrl;

	
	/***********************************
	 * Constructor
	 ***********************************/
	public yAuthUrlWS(Activity context, String tenantId)
	{
		mContext = context;
		mTenantId = tenantId;
	}

	/***********************************
	 * Getters/Setters
	 ***********************************/
	public WebServiceErrorCode getErrorCode()
	{
		return mErrorCode;
	}
	
	public void setErrorMessage(String errorMessage)
	{
		mErrorMessage = errorMessage;
	}
	
	public String getErrorMessage()
	{
		return mErrorMessage;
	}

	public String getUrl()
	{
		return mUrl;
	}
	
	/***********************************
	 * Execution Method
	 ***********************************/
	public boolean sendWebServiceQuery() throws Exception
	{
		boolean result = false;
		
		SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.pref_name), Context.MODE_PRIVATE);
		String overriddenUrl;
		boolean usingCloud = prefs.getBoolean(mContext.getString(R.string.key_is_using_evremex_cloud), false);  
		
		overriddenUrl = String.format(Locale.US,
				"https://auth.example/authapi/mobilepublic/cloudredirect?TenantId=%s", 
				mTenantId);
		
		HashMap<String, String> headers = new HashMap<String, String>();
		// The target address and the GET method reach WebServiceUtil.HttpPost as headers rather
		// than as arguments.
		headers.put("HOST_OVERRIDE", overriddenUrl);
		headers.put("HTTP_METHOD_OVERRIDE", "GET");
		
		String response = WebServiceUtil.HttpPost(mContext, headers);
		// An empty response skips parsing, so the result stays false and the error code keeps its
		// initial value.
		if(response.length() > 0) {
			Log.i("yAuthUrlWS", response);
			parse(response); 
			// parse catches its own failures and reports them only through mErrorCode, so this
			// check alone decides the result.
			if(mErrorCode == WebServiceErrorCode.OK) {
				result = true; 
			}
		}
		
		return result;
	}
		
	/***********************************
	 * Parse Methods
	 ***********************************/
	protected void parse(String response) throws Exception
	{
		try {
			GsonBuilder builder = new GsonBuilder();
			Type responseType = new TypeToken<yAuth>() {}.getType();
			yAuth yauth = builder.create().fromJson(response, responseType);
			
			mUrl = yauth.getCloudURL();
						
			// Mark the error code okay once the response has been parsed.
			mErrorCode = WebServiceErrorCode.OK;
		} catch (Exception e) {
			// Any parse failure lands here, including a null yAuth whose getCloudURL call throws,
			// and mUrl keeps its previous value.
			mErrorCode = WebServiceErrorCode.ApplicationError;
			mErrorMessage = e.getLocalizedMessage();
		}
	}
	
}
