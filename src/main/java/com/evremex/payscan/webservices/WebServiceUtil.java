/*
 * Sends form-encoded requests from an Android screen to a configured web service and returns the
 * response body as one string. HttpPost reads the saved preferences (cloud flag, per-alias
 * credential maps, default database and website) and fills the caller's parameter map. It then
 * picks the host, opens the connection, optionally checks certificate pins through validatePinning
 * and trustedChain, writes the body and reads the reply. getWebApiUrl builds the route in cloud
 * mode. getErrorCode and getErrorCodeString turn the numeric codes the server returns into enum
 * values and localized text, and isOnline reports whether any network is active.
 */
package com.evremex.payscan.webservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.X509TrustManagerExtensions;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.SettingsDatabase;
import com.evremex.payscan.classes.SettingsWebsite;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Serializer;
import com.evremex.payscan.views.SignInActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class WebServiceUtil{
    /**
     * Request kinds. In cloud mode the "requestType" parameter is resolved with valueOf, so it
     * must match a constant's name exactly. getWebApiUrl also appends the constant's name() as the
     * last path segment, so renaming a constant changes both the accepted parameter value and the
     * route it is sent to.
     */
    public enum WebServiceRequest{
        // Attachment Request Types
        AttachmentAdd, Attachment, AttachmentList,
        // Audit Record Request Types
        AuditRecordAdd,
        // Budget Record Request Types
        BudgetComparison, Budget,
        // Dashboard Request Types
        DashboardInvoiceRegisterCounts, DashboardInvoiceRegisterList,
        DashboardPurchaseOrderCounts, DashboardPurchaseOrderList,
        DashboardPayableCounts, DashboardPayableList,
        // Invoice Register Types
        InvoiceRegisterCount, InvoiceRegisterList, InvoiceRegisterSearch, InvoiceRegisterEditCreate,
        InvoiceRegisterEditInfo, InvoiceRegisterImage, InvoiceRegisterThumbnail,
        InvoiceRegisterValidate, InvoiceRegisterBatchCreate, InvoiceRegister,
        // Payable Request Types
        PayableCount, PayableList, PayableSearch, PayableImage, PayableThumbnail, Payable,
        // Lookup Types
        PropertyLookup, AccountLookup, PurchaseOrderLookup, VendorLookup, UserLookup, JobLookup,
        StockLookup, InvoiceRegisterBatchLookup, ContractLookup, ExpenseTypeLookup, BookLookup,
        AccountTreeLookup, JobCategoryLookup, CostCodeLookup, WorkflowLookup, DisplayTypeLookup,
        UnitLookup, AttachmentTypeLookup, InventoryLocationLookup, PersonLookup,

        // Lookups without a web API route
        TenantLookup, CompanyLookup,

        /**
         * These three share the lookup route in getWebApiUrl even though they are listed after the
         * lookups that have no route.
         */
        FundingEntityLookup, ApAccountLookup, CashAccountLookup,
        // Login Request Types
        Login, UserInfo,
        // Purchase Order Request Types
        PurchaseOrderCount, PurchaseOrderEditCreate, PurchaseOrderEditInfo, PurchaseOrderList,
        PurchaseOrderProcurementCreatePOs, PurchaseOrderProcurementGetSession,
        PurchaseOrderGetReceive, PurchaseOrderSetReceive,
        PurchaseOrderSearch, PurchaseOrder,
        // Workflow Request Types
        WorkflowSetNextStep, WorkflowHistory, WorkflowNextSteps,
        // Vendor Request Types
        VendorLedger, VendorSearch, VendorMonthlySpending, Vendor,
    }

    /**
     * Results getErrorCode can produce from server code strings. CertificateError is never
     * returned by that mapping, and getErrorCodeString has no text for it, so it yields an empty
     * description.
     */
    public enum WebServiceErrorCode{
        OK, LoginError, ApplicationError, ParserError, ValidationError, InvalidParameterError, PasswordExpiredError,
        InvalidLicenceError, PermissionError, PasswordExpiringWarning, MiscLicenceWarning, ValidationWarning,
        OverbudgetWarning, DuplicateWarning, CertificateError
    }

    /**
     * Mutates the caller's map: it adds credentials and device fields and removes the two override
     * keys, so a reused map carries these values into the next call. It returns the whole response
     * body, or "" when a cloud-mode 403 has already sent the user to sign-in. Timeouts, other 403s
     * and pin failures surface as exceptions.
     */
    public static String HttpPost(Activity activity, HashMap<String, String> urlParams) throws OutOfMemoryError, Exception{
        Common.setActiveTime(activity);
        SharedPreferences appSharedPrefs = activity.getSharedPreferences(activity.getString(R.string.pref_name), Activity.MODE_PRIVATE);
        // The flag picks between two authentication modes. With it off, username, password and
        // server details travel in the body; with it on, a bearer token header is sent and the URL
        // comes from getWebApiUrl.
        boolean isUsingEvremexCloud = appSharedPrefs.getBoolean(activity.getString(R.string.key_is_using_evremex_cloud), false);


        // Get username for currently selected default site
        HashMap<String, String> usernameList;
        String selectedServerUsername = "";
        String usernameListSerialized = appSharedPrefs.getString(activity.getString(R.string.username_list), "");
        // The credential maps are keyed by database alias. A missing preference, or one that does
        // not deserialize, leaves the map null, and the null checks below then keep the defaults.
        usernameList = (HashMap<String, String>) Serializer.deserialize(usernameListSerialized);

        // Get password for currently selected default site
        HashMap<String, String> passwordList;
        String selectedServerPassword = "";
        String passwordListSerialized = appSharedPrefs.getString(activity.getString(R.string.password_list), "");
        passwordList = (HashMap<String, String>) Serializer.deserialize(passwordListSerialized);

        // Get server for currently selected default site
        String defaultDatabaseSerialized = appSharedPrefs.getString(activity.getString(R.string.default_database_instance), "");
        SettingsDatabase defaultDatabase = (SettingsDatabase) Serializer.deserialize(defaultDatabaseSerialized);

        if (usernameList != null && defaultDatabase != null){
            // An alias with no stored entry gives null here; the ternaries at the put calls turn
            // that into an empty value, which the body loop then drops.
            selectedServerUsername = usernameList.get(defaultDatabase.getAlias());
        }

        if (passwordList != null && defaultDatabase != null){
            selectedServerPassword = passwordList.get(defaultDatabase.getAlias());
        }


        // A caller that supplies its own username skips this whole block, so serverAlias and
        // CredentialName are not added either, and any password the caller passed is kept.
        if (!urlParams.containsKey("username")) {
            // If not using the cloud, add the username and password
            if(!isUsingEvremexCloud){
                urlParams.put("username", selectedServerUsername != null ? selectedServerUsername : "");
                urlParams.put("password", selectedServerPassword != null ? selectedServerPassword : "");
            }
            urlParams.put("serverAlias", defaultDatabase != null ? defaultDatabase.getAlias() : "");

            if (defaultDatabase != null && defaultDatabase.getCredentialName().length() > 0) {
                // User selected CAL login
                urlParams.put("CredentialName", defaultDatabase.getCredentialName());
            }
        }

        // If not using the cloud, add the server, database and platform
        if(!isUsingEvremexCloud){
            // Missing settings become empty strings, and empty values are left out of the body, so
            // the server simply receives no server, database or platform field.
            urlParams.put("server", defaultDatabase != null ? defaultDatabase.getServer() : "");
            urlParams.put("database", defaultDatabase != null ? defaultDatabase.getName() : "");
            urlParams.put("platform", defaultDatabase != null ? defaultDatabase.getPlatform() : "");
        }else{
            // If using the cloud, add loginAlias parameter
            urlParams.put("loginAlias", defaultDatabase != null ? defaultDatabase.getCredentialName() : "");
        }

        urlParams.put("clientVersion", activity.getString(R.string.app_version));
        urlParams.put("mobilePlatformVersion", Integer.toString(Build.VERSION.SDK_INT));
        urlParams.put("mobilePlatform", "Android");
        // Get a hardware based ID for the device
        urlParams.put("deviceId", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
        urlParams.put("deviceModel", Build.MODEL);

        // Host and Method overrides
        String url = null;
        // The overrides are taken out before the body is built so they are never sent as form
        // fields. HOST_OVERRIDE wins over both host choices below.
        if (urlParams.containsKey("HOST_OVERRIDE")){
            url = urlParams.get("HOST_OVERRIDE");
            urlParams.remove("HOST_OVERRIDE");
        }
        String httpMethod = null;
        if (urlParams.containsKey("HTTP_METHOD_OVERRIDE")){
            httpMethod = urlParams.get("HTTP_METHOD_OVERRIDE");
            urlParams.remove("HTTP_METHOD_OVERRIDE");
        }

        // HashMap order is unspecified, so field order in the body can vary between calls. Empty
        // or null values are skipped; for example {a="x y", b=""} encodes as "a=x+y".
        StringBuilder postData = new StringBuilder();
        for (String key: urlParams.keySet()){
            String value = urlParams.get(key);
            if (value != null && value.length() > 0){
                postData.append(postData.length() != 0 ? "&" : "");
                postData.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(urlParams.get(key), "UTF-8"));
            }
        }

        Log.e("isUsingEvremexCloud", Boolean.toString(isUsingEvremexCloud));

        // Determine the proper host to use
        SettingsWebsite defaultWebsite = (SettingsWebsite) Serializer.deserialize(appSharedPrefs.getString(activity.getString(R.string.default_website_instance), ""));



        // Example in cloud mode with requestType=VendorLookup: getWebApiServerUrl() +
        // "api/payscan/mobile/lookup/VendorLookup?loginAlias=...". The two parts are joined with
        // no separator, so the base URL must end with a slash. A missing or unknown requestType
        // makes valueOf throw before any connection is made.
        if (defaultWebsite != null && url == null){
            if(isUsingEvremexCloud){
                url = defaultWebsite.getWebApiServerUrl() + getWebApiUrl(activity, WebServiceRequest.valueOf(urlParams.get("requestType")));
            }else{
                url = defaultWebsite.getUrl();
            }

        }else if (url == null){
            // With no website and no override the URL is empty, and new URL("") throws
            // MalformedURLException, which passes through the generic catch unchanged.
            url = "";
        }

        Log.d("HTTP request host", url);
        for (String key: urlParams.keySet()){
            // Only the key "password" is masked. Every other value, including tokens passed as
            // parameters, is logged as is.
            Log.d("params", key + " : " + ("password".equals(key) ? "****" : urlParams.get(key)));
        }

        HttpURLConnection conn = null;
        InputStream stream = null;
        try{
            conn = (HttpURLConnection) (new URL(url)).openConnection();
            // Both limits are 60000 ms. Expiry raises SocketTimeoutException, which the catch
            // below rethrows with a fixed message.
            conn.setReadTimeout(60000);	// Don't wait over 60 seconds for server to respond
            conn.setConnectTimeout(60000);

            if(httpMethod != null){
                conn.setRequestMethod(httpMethod);
            }else{
                conn.setRequestMethod("POST");
            }

            conn.setDoInput(true);
            conn.setRequestProperty("User-Agent", "Android");

            // Only POST, whether the default or given explicitly, is marked for output and given
            // the form Content-Type. These must be set before connect(), because the pinning block
            // connects early and the connection rejects such changes after that.
            if(httpMethod != null && !httpMethod.equals("POST")){
                conn.setDoOutput(false);
            }else{
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setDoOutput(true);
            }

            if(isUsingEvremexCloud){
                // Set request property to bearer token
                String bearerToken = appSharedPrefs.getString(activity.getString(R.string.key_evremex_cloud_access_token), "");
                // An unset token preference still sends the header, as "Bearer " with nothing
                // after it.
                conn.setRequestProperty("Authorization",  String.format("Bearer %s", bearerToken));
            }


            // Certificate Pinning support
            if (!Common.RootCertPKWarned && conn instanceof HttpsURLConnection){
                // init with a null KeyStore loads the platform's default trusted roots. The first
                // X509TrustManager found is wrapped so checkServerTrusted can return the validated
                // chain.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore)null);
                X509TrustManager x509Tm = null;
                for (TrustManager t : tmf.getTrustManagers()){
                    if (t instanceof X509TrustManager){
                        x509Tm = (X509TrustManager) t;
                        break;
                    }
                }
                X509TrustManagerExtensions x509TmExt = new X509TrustManagerExtensions(x509Tm);
                // The connection is opened here so getServerCertificates is available for the pin
                // check before any body is written or response read.
                conn.connect();
                // A failed pin check disconnects and throws "Certificate PIN Error". It reaches
                // the IllegalStateException catch, is printed, and is rethrown with the same
                // message.
                if (!validatePinning(x509TmExt, (HttpsURLConnection) conn, activity)){
                    if (conn != null){
                        conn.disconnect();
                    }
                    throw new IllegalStateException("Certificate PIN Error");
                }
            }

            // The body is written only for POST, whether defaulted or explicit. Any other override
            // method sends no body, so the encoded parameters built above are not transmitted at
            // all.
            if(httpMethod != null){
                if(httpMethod.equals("POST")){
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writeBuffer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writeBuffer.write(postData.toString());
                    writeBuffer.flush();
                    writeBuffer.close();
                    os.close();

                }
            }else{
                OutputStream os = conn.getOutputStream();
                BufferedWriter writeBuffer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writeBuffer.write(postData.toString());
                writeBuffer.flush();
                writeBuffer.close();
                os.close();
            }

            // getResponseCode triggers the exchange if the connection is not yet open, as on the
            // non-pinning path. The WWW-Authenticate header is read but nothing below uses it.
            int responseCode = conn.getResponseCode();
            String authHeader = conn.getHeaderField("WWW-Authenticate");

            if(responseCode == 403){ // Access Denied
                if(isUsingEvremexCloud){
                    // On the sign-in screen itself there is nowhere to redirect, so the error is
                    // thrown for that screen to handle instead.
                    if(activity instanceof SignInActivity){
                        // Throw an exception
                        throw new IllegalStateException("Access Denied (0)");
                    }

                    // Take user back to sign in screen
                    Intent intent = new Intent(activity, SignInActivity.class);
                    // CLEAR_TOP removes activities above an existing sign-in instance. The
                    // "Expired" extra tells it why it was shown, and finish() closes the current
                    // screen; control then falls out of the try and the method returns "".
                    intent = intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("Expired", true);

                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    activity.finish();

                }else{
                    throw new IllegalStateException("Access Denied (1)");
                }
            }else{
                // Any non-403 status takes this branch. getInputStream throws IOException for
                // error statuses such as 404 or 500, and that exception is rethrown to the caller.
                stream = conn.getInputStream();

                // convert content stream to a String
                String resultString= "";
                // readLine drops line terminators, so a multi-line body comes back joined into one
                // line. Decoding uses the platform default charset, not the UTF-8 used for the
                // request body.
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(stream));
                String inputStr;
                while ((inputStr = streamReader.readLine()) != null){
                    resultString += inputStr;
                }
                streamReader.close();

                return resultString;
            }



        }catch(SocketTimeoutException e){
            // The original timeout exception is replaced, so callers see only the message
            // "Connection Timeout", without the original stack.
            throw new SocketTimeoutException("Connection Timeout");
        }catch(IllegalStateException e){
            e.printStackTrace();
            // Rethrowing with only the message drops the original stack, which is printed just
            // above for that reason.
            throw new IllegalStateException(e.getMessage());
        }catch(Exception e){
            throw e;
        }finally{
            // Runs on every exit path. Close errors are ignored so they cannot hide the real
            // result or exception, and disconnect releases the connection even after an early
            // return.
            if (stream != null){
                try{
                    stream.close();
                }catch(Exception e){ }
            }
            if (conn != null){
                conn.disconnect();
            }
        }
        // Reached only after the cloud-mode 403 redirect, because every other path returns or
        // throws inside the try.
        return "";
    }

    public static boolean isOnline(Context context){
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // "Connecting" counts as online, so this can return true before a network is usable. No
        // active network gives null and therefore false.
        if (netInfo != null && netInfo.isConnectedOrConnecting()){
            return true;
        }
        return false;
    }

    /**
     * Returns true when some certificate's key hash in the validated chain is among the configured
     * pins. Any exception, including a failed chain check, makes it return false, so HttpPost
     * rejects the connection.
     */
    private static boolean validatePinning(X509TrustManagerExtensions x509TmExt, HttpsURLConnection conn, Context context){

        boolean anchorIsInPins = false;

        try{
            List<X509Certificate> trustedChain = trustedChain(x509TmExt, conn);
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            String anchorPin = null;
            for (X509Certificate value : trustedChain){
                // Each pin is the Base64 (no line wrap) SHA-256 of the certificate's encoded
                // public key. digest() resets the MessageDigest, so each loop pass hashes only one
                // key.
                final byte[] publicKey = value.getPublicKey().getEncoded();
                messageDigest.update(publicKey, 0, publicKey.length);
                String pin = Base64.encodeToString(messageDigest.digest(), Base64.NO_WRAP);
                // The pin of the chain's first entry is kept separately. On a match it is that
                // first pin, not the matching one, that is passed to Common.AddCertPK.
                if (null == anchorPin){
                    anchorPin = pin;
                }
                // GetCertPKHash is fetched again on every iteration; the loop stops at the first
                // certificate whose pin it contains.
                if (Common.GetCertPKHash(context).contains(pin)){
                    anchorIsInPins = true;
                    Common.AddCertPK(anchorPin);
                    break;
                }
            }
        }catch(Exception e){}

        return anchorIsInPins;
    }

    /**
     * Asks the platform to validate the server's certificates for this host and returns the chain
     * it actually verified. Pins are therefore compared against certificates that lead to a
     * trusted root, not just the list the server sent.
     */
    private static List<X509Certificate> trustedChain(X509TrustManagerExtensions x509TmExt, HttpsURLConnection conn) throws SSLException
    {
        Certificate[] serverCertificates = conn.getServerCertificates();
        // The typed copy throws ArrayStoreException if any server certificate is not X.509.
        // validatePinning's catch turns that into false.
        X509Certificate[] untrustedCerts = Arrays.copyOf(serverCertificates, serverCertificates.length, X509Certificate[].class);
        String host = conn.getURL().getHost();
        try
        {
            // The auth type is fixed to "RSA" and the URL's host is passed for hostname-aware
            // checks. A CertificateException is rethrown as SSLException, keeping the cause.
            return x509TmExt.checkServerTrusted(untrustedCerts, "RSA", host); } catch (CertificateException e) {
            throw new SSLException(e);
        }
    }

    /**
     * Exact string matching; compareTo(...) == 0 here is the same as equals. Any unlisted string
     * falls back to ApplicationError, for example "13000" gives OverbudgetWarning but "42" or " 0"
     * give ApplicationError. A null argument throws NullPointerException.
     */
    public static WebServiceErrorCode getErrorCode(String errorCodeStr){
        WebServiceErrorCode webServiceErrorCode = WebServiceErrorCode.ApplicationError;

        // Codes from 10000 upward map to warnings and those up to 800 map to errors. Callers tell
        // them apart by the enum constant, not by the number.
        if(errorCodeStr.compareTo("0") == 0){
            webServiceErrorCode = WebServiceErrorCode.OK;
        }else if (errorCodeStr.compareTo("100") == 0){
            webServiceErrorCode = WebServiceErrorCode.LoginError;
        }else if (errorCodeStr.compareTo("200") == 0){
            webServiceErrorCode = WebServiceErrorCode.ApplicationError;
        }else if (errorCodeStr.compareTo("300") == 0){
            webServiceErrorCode = WebServiceErrorCode.ParserError;
        }else if (errorCodeStr.compareTo("400") == 0){
            webServiceErrorCode = WebServiceErrorCode.ValidationError;
        }else if (errorCodeStr.compareTo("500") == 0){
            webServiceErrorCode = WebServiceErrorCode.InvalidParameterError;
        }else if (errorCodeStr.compareTo("600") == 0){
            webServiceErrorCode = WebServiceErrorCode.PasswordExpiredError;
        }else if (errorCodeStr.compareTo("700") == 0){
            webServiceErrorCode = WebServiceErrorCode.InvalidLicenceError;
        }else if (errorCodeStr.compareTo("800") == 0){
            webServiceErrorCode = WebServiceErrorCode.PermissionError;
        }else if (errorCodeStr.compareTo("10000") == 0){
            webServiceErrorCode = WebServiceErrorCode.PasswordExpiringWarning;
        }else if (errorCodeStr.compareTo("11000") == 0){
            webServiceErrorCode = WebServiceErrorCode.MiscLicenceWarning;
        }else if (errorCodeStr.compareTo("12000") == 0){
            webServiceErrorCode = WebServiceErrorCode.ValidationWarning;
        }else if (errorCodeStr.compareTo("13000") == 0){
            webServiceErrorCode = WebServiceErrorCode.OverbudgetWarning;
        }else if (errorCodeStr.compareTo("14000") == 0){
            webServiceErrorCode = WebServiceErrorCode.DuplicateWarning;
        }

        return webServiceErrorCode;
    }

    /**
     * Maps a code to localized text from resources. OK returns the literal "OK", untranslated, and
     * CertificateError matches no case, so it returns the empty initial value.
     */
    public static String getErrorCodeString(Context context, WebServiceErrorCode webServiceErrorCode){
        String description = "";

        switch(webServiceErrorCode){
            case OK:
                description = "OK";
                break;
            case LoginError:
                description = context.getString(R.string.login_error);
                break;
            case ApplicationError:
                description = context.getString(R.string.application_error);
                break;
            case ParserError:
                description = context.getString(R.string.parser_error);
                break;
            case ValidationError:
                description = context.getString(R.string.validation_error);
                break;
            case InvalidParameterError:
                description = context.getString(R.string.invalid_parameters);
                break;
            case PasswordExpiredError:
                description = context.getString(R.string.password_expired_error);
                break;
            case InvalidLicenceError:
                description = context.getString(R.string.invalid_licence_error);
                break;
            case PermissionError:
                description = context.getString(R.string.permission_error);
                break;
            case PasswordExpiringWarning:
                description = context.getString(R.string.password_expiring_warning);
                break;
            case MiscLicenceWarning:
                description = context.getString(R.string.misc_licence_warning);
                break;
            case ValidationWarning:
                description = context.getString(R.string.validation_warning);
                break;
            case OverbudgetWarning:
                description = context.getString(R.string.overbudget_warning);
                break;
            case DuplicateWarning:
                description = context.getString(R.string.duplicate_warning);
                break;
        }

        return description;
    }


    /**
     * Builds a path relative to the web API base URL: a group prefix plus the enum name, then the
     * login alias as a query string. For example, Budget with alias "A B" gives
     * "api/payscan/mobile/budget/Budget?loginAlias=A+B".
     */
    private static String getWebApiUrl(Context context, WebServiceRequest webServiceRequest){
        StringBuilder urlBuilder = new StringBuilder();

        switch(webServiceRequest){
            // Attachment Requests
            case AttachmentAdd:
            case Attachment:
            case AttachmentList:
                // The enum name is used verbatim, keeping its case, so the route segment is
                // "AttachmentAdd", not a lower-case form.
                urlBuilder.append("api/payscan/mobile/attachment/" + webServiceRequest.name());
                break;
            // Audit Sections Requests
            case AuditRecordAdd:
                urlBuilder.append("api/payscan/mobile/audit/" + webServiceRequest.name());
                break;
            // Budget Requests
            case BudgetComparison:
            case Budget:
                urlBuilder.append("api/payscan/mobile/budget/" + webServiceRequest.name());
                break;
            // Dashboard Requests
            case DashboardInvoiceRegisterCounts:
            case DashboardInvoiceRegisterList:
            case DashboardPurchaseOrderCounts:
            case DashboardPurchaseOrderList:
            case DashboardPayableCounts:
            case DashboardPayableList:
                urlBuilder.append("api/payscan/mobile/dashboard/" + webServiceRequest.name());
                break;
            // Invoice Register Requests
            case InvoiceRegisterCount:
            case InvoiceRegisterList:
            case InvoiceRegisterSearch:
            case InvoiceRegisterEditCreate:
            case InvoiceRegisterEditInfo:
            case InvoiceRegisterImage:
            case InvoiceRegisterThumbnail:
            case InvoiceRegisterValidate:
            case InvoiceRegisterBatchCreate:
            case InvoiceRegister:
                urlBuilder.append("api/payscan/mobile/invoiceregister/" + webServiceRequest.name());
                break;
            // Payable Requests
            case PayableCount:
            case PayableList:
            case PayableSearch:
            case PayableImage:
            case PayableThumbnail:
            case Payable:
                urlBuilder.append("api/payscan/mobile/payable/" + webServiceRequest.name());
                break;
            // User Requests
            case Login:
            case UserInfo:
                urlBuilder.append("api/payscan/mobile/user/" + webServiceRequest.name());
                break;
            // Lookup Requests
            case PropertyLookup:
            case AccountLookup:
            case PurchaseOrderLookup:
            case VendorLookup:
            case UserLookup:
            case JobLookup:
            case StockLookup:
            case InvoiceRegisterBatchLookup:
            case ContractLookup:
            case ExpenseTypeLookup:
            case BookLookup:
            case AccountTreeLookup:
            case JobCategoryLookup:
            case CostCodeLookup:
            case WorkflowLookup:
            case DisplayTypeLookup:
            case UnitLookup:
            case AttachmentTypeLookup:
            case InventoryLocationLookup:
            case PersonLookup:
            case FundingEntityLookup:
            case ApAccountLookup:
            case CashAccountLookup:
                // TenantLookup and CompanyLookup have no case, so they add no path and the result
                // is only "?loginAlias=..." appended to the base URL.
                urlBuilder.append("api/payscan/mobile/lookup/" + webServiceRequest.name());
                break;
            // Purchase Order Requests
            case PurchaseOrderCount:
            case PurchaseOrderEditCreate:
            case PurchaseOrderEditInfo:
            case PurchaseOrderList:
            case PurchaseOrderProcurementCreatePOs:
            case PurchaseOrderProcurementGetSession:
            case PurchaseOrderGetReceive:
            case PurchaseOrderSetReceive:
            case PurchaseOrderSearch:
            case PurchaseOrder:
                urlBuilder.append("api/payscan/mobile/purchaseorder/" + webServiceRequest.name());
                break;
            // Vendor Requests
            case VendorLedger:
            case VendorSearch:
            case VendorMonthlySpending:
            case Vendor:
                urlBuilder.append("api/payscan/mobile/vendor/" + webServiceRequest.name());
                break;
            // Workflow Requests
            case WorkflowSetNextStep:
            case WorkflowHistory:
            case WorkflowNextSteps:
                urlBuilder.append("api/payscan/mobile/workflow/" + webServiceRequest.name());
                break;
        }

        // append the logged in database
        SharedPreferences appSharedPrefs = context.getSharedPreferences(context.getString(R.string.pref_name), Activity.MODE_PRIVATE);
        String defaultDatabaseSerialized = appSharedPrefs.getString(context.getString(R.string.default_database_instance), "");
        SettingsDatabase defaultDatabase = (SettingsDatabase) Serializer.deserialize(defaultDatabaseSerialized);

        try {
            // The query string is always added, even when the switch added no path. A missing
            // database gives an empty alias, i.e. "?loginAlias=".
            urlBuilder.append("?loginAlias=");
            urlBuilder.append(URLEncoder.encode(defaultDatabase != null ? defaultDatabase.getCredentialName() : "", "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return urlBuilder.toString();
    }
}
