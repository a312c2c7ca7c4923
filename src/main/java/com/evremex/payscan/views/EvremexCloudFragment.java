package com.evremex.payscan.views;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.yAuth;
import com.evremex.payscan.util.PopupController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class EvremexCloudFragment extends Fragment {

	public static final String FRAGMENT_NAME = "evremex_cloud_fragment";
	public static final String BUNDLE_KEY_URL = "url";
	public static final String BUNDLE_KEY_CLIENT_ID = "client_id";
	private String mUrl = "";
	private String clientID = "";
	private PopupController mPopupController;
	private WebView mWebView;
	// The sign-in this page started; only its redirect is taken.
	private yAuth mAuth;

	public void setPopupController(PopupController popupController) {
		mPopupController = popupController;
	}

	/**
	 * A null or empty value is left out of the bundle, so onCreate keeps its "" default for that
	 * key.
	 */
	public static EvremexCloudFragment newInstance(String url, String clientId) {
		EvremexCloudFragment evremexCloudFragment = new EvremexCloudFragment();
		Bundle args = new Bundle();
		if (url != null && url.length() > 0) {
			args.putString(BUNDLE_KEY_URL, url);
		}
		if (clientId != null && clientId.length() > 0) {
			args.putString(BUNDLE_KEY_CLIENT_ID, clientId);
		}
		evremexCloudFragment.setArguments(args);
		return evremexCloudFragment;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setHasOptionsMenu(true);
        
        if (getArguments() != null) {
	        if (getArguments().containsKey(BUNDLE_KEY_URL)) {
	        	mUrl = getArguments().getString(BUNDLE_KEY_URL);
	        }
	        if (getArguments().containsKey(BUNDLE_KEY_CLIENT_ID)) {
	        	clientID = getArguments().getString(BUNDLE_KEY_CLIENT_ID);
	        }
        }
        
        // Keeps both fields non-null even if a stored argument is null, so the yAuth built in
        // onCreateView always receives strings.
        if (mUrl == null) {
        	mUrl = "";
        }
        if (clientID == null) {
        	clientID = "";
        }

        // clear cookies, stored credentials, form data and cache before signing in
        if(Build.VERSION.SDK_INT >= 22){
            // From API 22 the asynchronous removal runs with no callback, and flush writes the
            // cleared cookie store to disk.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            // Before API 22, cookie removal is wrapped in a CookieSyncManager session and a final
            // sync so the cleared state is persisted.
            CookieSyncManager cookieSyncMgr = CookieSyncManager.createInstance(getActivity());
            cookieSyncMgr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMgr.stopSync();
            cookieSyncMgr.sync();
        }
        // With saved HTTP credentials wiped, the first auth challenge on this page normally falls
        // through to the dialog.
        WebViewDatabase.getInstance(getActivity()).clearHttpAuthUsernamePassword();
        WebViewDatabase.getInstance(getActivity()).clearUsernamePassword();
        WebViewDatabase.getInstance(getActivity()).clearFormData();
        deleteCache(getActivity());
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.signin_evremex_cloud_webview, container, false);
		mWebView = (WebView) view.findViewById(R.id.web_signin_evremex_cloud_webview);
		mWebView.getSettings().setBuiltInZoomControls(false);
		mWebView.getSettings().setJavaScriptEnabled (true);
		// Together with the deleted cache directory, this makes pages load from the network rather
		// than from stored copies.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		mWebView.setWebViewClient(new WebViewClient() {  

			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				boolean urlOverridden = false;
				// Returning true stops the WebView from loading the custom scheme itself; every
				// other URL returns false and loads normally.
				if (url != null && url.startsWith("payscan://yauth/")) {
					urlOverridden = true;
	
					// parse the url callback and extract parameters
					Uri uri = Uri.parse(url);
					mAuth.parseUrlFragment(getActivity(), uri.getFragment());

					// hand over to the sign in fragment and close this one
					if (getTargetFragment() != null && getTargetFragment() instanceof SignInEvremexCloudFragment) {
						((SignInEvremexCloudFragment) getTargetFragment()).signInUsingEvremexCloud();
						// Runs only after the sign-in fragment has been told to continue; with no
						// matching target the redirect is still consumed but this page stays open.
						getFragmentManager().popBackStack();
					}	
				}
				return urlOverridden;
			}
			
			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				String user = "";
				String pass = "";
				// The stored pair holds the user at index 0 and the password at index 1. Only when
				// both are non-empty is the challenge answered silently.
				String[] up = view.getHttpAuthUsernamePassword(host, realm);
				if (up != null && up.length > 1) {
					user = up[0];
				}
				if (up != null && up.length > 1) {
					pass = up[1];
				}
				if (user == null || user.length() == 0 || pass == null || pass.length() == 0) {
					showHttpAuthenticationDialog(handler, host, realm);
				} else {
					handler.proceed(user, pass);
				}
			}
		});  

		// Built here rather than in onCreate, so each newly created view starts with a fresh
		// yAuth.
		mAuth = new yAuth(this.clientID,this.mUrl);
		mWebView.loadUrl(mAuth.getYAuthUrl());
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.popup, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {		
		// Hides every menu item except the close action.
		for (int i = 0; i < menu.size(); i++) {
			switch (menu.getItem(i).getItemId()) {
				case R.id.action_popup_close:
						break;
				default:
					menu.getItem(i).setVisible(false);
					break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_popup_close) {
			mPopupController.hidePopup();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showHttpAuthenticationDialog(final HttpAuthHandler handler, final String host, final String realm) {
		final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_signin, null);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setTitle(host);
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.setView(dialogView);
		
		alertDialog.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
	    		String userName = ((EditText) dialogView.findViewById(R.id.txt_dialog_signin_username)).getText().toString();
	    		String password = ((EditText) dialogView.findViewById(R.id.txt_dialog_signin_password)).getText().toString();
				// Saving the pair for this host and realm lets a repeat challenge proceed without
				// the dialog, until the next onCreate clears it.
				mWebView.setHttpAuthUsernamePassword(host, realm, userName, password);
				handler.proceed(userName, password);
			}
		});
		alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int item) {
				  // Both Cancel and dismissing the dialog cancel the handler, so a challenge is
				  // never left unanswered.
				  handler.cancel();
			  }
		});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
		    	  handler.cancel();
			}
		});
		
		AlertDialog dialog = alertDialog.create();
		// Opens the soft keyboard together with the dialog so the user can type straight away.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		dialog.show();
	}

    /**
     * Any exception is swallowed so cache cleanup cannot stop onCreate.
     */
    private static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) { }
    }

    /**
     * Deletes depth-first, children before the directory, and returns false at the first child
     * that cannot be removed. Applied to the cache directory, it removes that directory too.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String aChildren : children) {
                boolean success = deleteDir(new File(dir, aChildren));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

	/**
	 * A newline is appended after every line, the last included, so "a\nb" comes back as "a\nb\n".
	 * Closing the reader also closes the stream.
	 */
	public static String convertStreamToString(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		reader.close();
		return sb.toString();
	}

	/**
	 * Returns "" when the file cannot be read, after printing the stack trace.
	 */
	public static String getStringFromFile (String filePath) {
		String out_string = "";
		try {
			File fl = new File(filePath);
			FileInputStream fin = new FileInputStream(fl);
			out_string = convertStreamToString(fin);
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();

		}
		return out_string;
	}
}
