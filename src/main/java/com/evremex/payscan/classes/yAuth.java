/*
 * Builds the browser sign-in address for an OpenID Connect implicit flow and reads the tokens back
 * from the redirect fragment. Each instance creates its own random state and nonce. The instance
 * that built the address must therefore also parse the returned fragment, or the state will not
 * match. Parsed tokens are saved to the app's private shared preferences.
 */
package com.evremex.payscan.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evremex.payscan.R;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.UUID;

public class yAuth {
    private String mState = "";
    private String mNonce = "";
    private String mClientId;

    public yAuth(String clientId) {
        mClientId = clientId;
        // A random UUID with its dashes removed gives a 32-character hex string.
        mState = UUID.randomUUID().toString().replace("-", "");
        mNonce = UUID.randomUUID().toString().replace("-", "");
    }

    private String CloudURL;
    public yAuth(String clientId, String cloudUrl) {
        mClientId = clientId;
        CloudURL = cloudUrl;
        mState = UUID.randomUUID().toString().replace("-", "");
        mNonce = UUID.randomUUID().toString().replace("-", "");
    }

    public String getCloudURL() {
        return CloudURL;
    }

    public String getYAuthUrl() {
        StringBuilder uriBuilder = new StringBuilder();
        uriBuilder.append(String.format("%s/yAuth2/identity/connect/authorize", CloudURL));

        // HashMap has no fixed iteration order, so the query parameters come out in arbitrary
        // order.
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("client_id", String.format("%s_payscan", mClientId));
        parameters.put("response_type", "id_token token");
        parameters.put("scope", "openid VoyagerAPI");
        parameters.put("redirect_uri", "payscan://yauth");
        parameters.put("response_mode", "fragment");
        parameters.put("state", mState);
        parameters.put("nonce", mNonce);

        StringBuilder parameterBuilder = new StringBuilder();
        for (String k: parameters.keySet()) {
            if (parameterBuilder.length() == 0) { parameterBuilder.append("?"); }
            else { parameterBuilder.append("&"); }
            try { parameterBuilder.append(URLEncoder.encode(k, "UTF-8")); }
            catch (Exception e) { }
            parameterBuilder.append("=");
            try { parameterBuilder.append(URLEncoder.encode(parameters.get(k), "UTF-8")); }
            catch (Exception e) { }
        }
        uriBuilder.append(parameterBuilder.toString());
        Log.i("Cloud URL", uriBuilder.toString());
        return uriBuilder.toString();
    }

    public void parseUrlFragment(Context context, String fragment) {
        HashMap<String, String> parameters = new HashMap<>();

        if (fragment != null) {
            String[] parts = fragment.split("\\&");
            for (String p : parts) {
                // Only items with exactly one "=" and a nonempty value are kept. "a=b=c" splits
                // into three parts, and "a=" splits into one because split drops trailing empty
                // strings.
                String[] keyValue = p.split("\\=");
                if (keyValue.length == 2) {
                    parameters.put(keyValue[0], keyValue[1]);
                }
            }
        }
        // Tokens count only from the redirect of the sign-in that sent this state; any other
        // redirect stores empty tokens, which the server refuses.
        if (!mState.equals(parameters.get("state"))) {
            parameters.clear();
        }
        String idToken = "";
        String accessToken = "";

        // If id_token is absent, decode receives null and throws; the exception is caught here, so
        // both tokens stay empty. If only access_token is absent, the id token is still kept.
        try {
            idToken = URLDecoder.decode(parameters.get("id_token"), "UTF-8");
            accessToken = URLDecoder.decode(parameters.get("access_token"), "UTF-8");
        } catch (Exception ex) {}

        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(context.getString(R.string.key_evremex_cloud_id_token), idToken);
        editor.putString(context.getString(R.string.key_evremex_cloud_access_token), accessToken);
        // commit writes synchronously before returning, so the tokens are stored by the time this
        // method ends.
        editor.commit();

    }
}
