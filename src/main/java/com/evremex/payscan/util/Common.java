package com.evremex.payscan.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.evremex.payscan.R;
import com.evremex.payscan.views.SignInActivity;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Static helpers shared by the screens and web services, and the enums and callback they pass
 * around. Never instantiated.
 */
public class Common {
	/**
	 * Set once the user has accepted the untrusted-certificate warning. From then on
	 * WebServiceUtil skips certificate pinning. Written on the UI thread and read on background
	 * threads, hence volatile.
	 */
	public static volatile boolean RootCertPKWarned = false;

	// Pins that matched at run time, added by AddCertPK; kept for the life of the process.
	private static final Set<String> mCertPKs = Collections.synchronizedSet(new HashSet<String>());

	public enum LookUpType {
		PROPERTY, ACCOUNT, PO, VENDOR, USER, JOB, ITEM_TYPE, INVOICE_REGISTER_BATCH, CONTRACT, EXPENSE_TYPE,
		BOOK, ACCOUNT_TREE, JOB_CATEGORY, COST_CODE, WORKFLOW, DISPLAY_TYPE, UNIT, ATTACHMENT_TYPE,
		INVENTORY_LOCATION, PAYEE, TENANT, COMPANY, FUNDING_ENTITY, IR_AP_ACCOUNT, IR_CASH_ACCOUNT,
		PO_PROCUREMENT_EXPENSE_TYPE, PO_ITEM_TYPE
	}

	public enum ObjectType {
		INVOICE_REGISTER, PAYABLE, PURCHASE_ORDER
	}

	public enum LookUpSelectBy {
		ID, CODE, DESCRIPTION
	}

	/**
	 * The names are stored in the preferences (DashboardFragment), so they must not change.
	 */
	public enum SortOrder {
		ASCENDING, DESCENDING
	}

	/**
	 * The names are stored in the preferences (DashboardFragment), so they must not change.
	 */
	public enum SortBy {
		CODE, COMPANY, ORDER_DATE, PO_NUMBER, VENDOR, EXPENSE_TYPE, TOTAL_AMOUNT, PROPERTY, BATCH,
		CONTROL_NUMBER, INVOICE_AMOUNT, INVOICE_DATE, INVOICE_NUMBER, DATE, ID, AMOUNT, PAYEE, DUE_DATE
	}

	/**
	 * The order matches the positions of R.array.search_lookup_payee_options.
	 */
	public enum PayeeType {
		TENANT, PROPERTY_OWNER, VENDOR, PROSPECT, EMPLOYEE, ROOMMATE, CUSTOMER
	}

	public enum DateContext {
		SEARCH_PAYABLE_INVOICE_DATE, SEARCH_PAYABLE_POST_MONTH, SEARCH_VENDOR_LIABILITY, SEARCH_VENDOR_WORKERS_COMP,
		SEARCH_PO_ORDER_DATE, SEARCH_PO_SCHEDULED_DELIVERY_DATE, SEARCH_PO_ACTUAL_DELIVERY_DATE,
		SEARCH_PO_PAYMENT_DUE_DATE, SEARCH_PO_REQUIRED_BY_DATE, SEARCH_PO_CLOSE_DATE, SEARCH_IR_POST_MONTH,
		SEARCH_IR_INVOICE_DATE, DASHBOARD_DATE, VENDOR_SPENDING, BUDGET_COMPARISON
	}

	public enum DateDialogContext {
		FROM_DATE, TO_DATE, PO_EDIT_ORDER_DATE, PO_EDIT_PAYMENT_DUE, PO_EDIT_SCHED_DELIVERY, PO_EDIT_REQUIRED_BY,
		PO_EDIT_CLOSED_DATE, IR_EDIT_FROM_DATE, IR_EDIT_TO_DATE, IR_EDIT_INVOICE_DATE, IR_EDIT_DUE_DATE,
		IR_EDIT_POST_MONTH
	}

	public enum SearchType {
		PAYABLE, PO, IR, VENDOR, DASHBOARD
	}

	public enum ListType {
		APPROVAL_ONLY, PREF_APPROVAL_ONLY, APPROVED, OPEN, REJECTED, WORKFLOW_IN_PROGRESS, NO_WORKFLOW_ATTACHED,
		SEARCH, RECEIVED, READY_FOR_ENTRY, APPROVED_NOT_POSTED, APPROVED_POSTED, UNPOSTED_BATCHES,
		PENDING_PAYMENT_APPROVAL, APPROVED_UNPAID_PARTIALLY_PAID
	}

	/**
	 * The names are written into parcels (Attachment), so they must not change.
	 */
	public enum ListItemState {
		DEFAULT, UPDATE_IN_PROGRESS, UPDATE_SUCCESS, UPDATE_FAIL, SELECTED
	}

	public enum BatchApproveType {
		NEXT_STEP, APPROVE, REJECT
	}

	public enum FragmentState {
		DEFAULT, UPDATE_IN_PROGRESS, UPDATE_COMPLETED
	}

	public enum PartialReceiveMethod {
		SPLIT, CLOSE
	}

	public enum BudgetComparisonRowType {
		REGULAR, HEADER, TOTAL
	}

	/**
	 * Called when the user chooses to continue despite the untrusted-certificate warning.
	 */
	public interface OnInvalidCertificateAcceptance {
		void accepted();
	}

	/**
	 * True on xlarge (tablet) screens, the same test as the layout-xlarge resource qualifier.
	 */
	public static boolean isXLargeScreen(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Does nothing for a null view or a view without a window.
	 */
	public static void hideSoftKeyboard(View view) {
		if (view == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void showSoftKeyboard(View view) {
		if (view == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Ends an idle session. When more than R.integer.idle_timeout_minutes have passed since the
	 * time recorded by setActiveTime, the user is sent back to SignInActivity with the extra
	 * "Timeout" (which makes it explain why) and false is returned. The stored time is removed
	 * then, so other screens checking before the activity finishes do not redirect again. With no
	 * time stored the user counts as active. An active user's time is refreshed.
	 */
	public static boolean isUserActive(Activity activity) {
		if (activity == null) {
			return true;
		}
		SharedPreferences preferences = activity.getSharedPreferences(activity.getString(R.string.pref_name), Context.MODE_PRIVATE);
		String key = activity.getString(R.string.key_last_active_time);
		long lastActiveTime = preferences.getLong(key, 0);
		long now = System.currentTimeMillis();
		long limit = activity.getResources().getInteger(R.integer.idle_timeout_minutes) * 60L * 1000L;

		if (lastActiveTime > 0 && now - lastActiveTime > limit) {
			preferences.edit().remove(key).commit();

			// Take user back to sign in screen
			Intent intent = new Intent(activity, SignInActivity.class);
			intent = intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("Timeout", true);

			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			activity.finish();
			return false;
		}

		if (lastActiveTime > 0) {
			preferences.edit().putLong(key, now).apply();
		}
		return true;
	}

	/**
	 * Records now as the time of the last activity. Called from web service background threads,
	 * so it touches no UI.
	 */
	public static void setActiveTime(Activity activity) {
		if (activity == null) {
			return;
		}
		SharedPreferences preferences = activity.getSharedPreferences(activity.getString(R.string.pref_name), Context.MODE_PRIVATE);
		preferences.edit().putLong(activity.getString(R.string.key_last_active_time), System.currentTimeMillis()).apply();
	}

	/**
	 * The dialog warns that the server's certificate is not trusted. Continue sets
	 * RootCertPKWarned, so later connections skip pinning, and then calls the listener; Cancel
	 * only dismisses. The caller shows the dialog.
	 */
	public static AlertDialog getInvalidCertificateAlertDialog(Activity activity, final OnInvalidCertificateAcceptance listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.warning))
			.setMessage(activity.getString(R.string.msg_untrusted_certificate))
			.setCancelable(false)
			.setPositiveButton(activity.getString(R.string.continue_label), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					RootCertPKWarned = true;
					dialog.dismiss();
					if (listener != null) {
						listener.accepted();
					}
				}
			})
			.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		return builder.create();
	}

	/**
	 * The trusted certificate pins: the built-in R.array.trusted_cert_pins plus those added by
	 * AddCertPK.
	 */
	public static Set<String> GetCertPKHash(Context context) {
		Set<String> pins = new HashSet<String>(Arrays.asList(context.getResources().getStringArray(R.array.trusted_cert_pins)));
		synchronized (mCertPKs) {
			pins.addAll(mCertPKs);
		}
		return pins;
	}

	public static void AddCertPK(String pin) {
		if (pin != null) {
			mCertPKs.add(pin);
		}
	}

	/**
	 * The supportVersion methods read the flags the sign-in screens store for the web service
	 * versions the server lists. A screen that is no longer attached (no activity) supports none.
	 */
	public static boolean supportVersion2(Activity activity) {
		return supportVersion(activity, R.string.support_version_2_0_0);
	}

	public static boolean supportVersion3(Activity activity) {
		return supportVersion(activity, R.string.support_version_3_0_0);
	}

	public static boolean supportVersion310(Activity activity) {
		return supportVersion(activity, R.string.support_version_3_1_0);
	}

	public static boolean supportVersion4(Activity activity) {
		return supportVersion(activity, R.string.support_version_4_0_0);
	}

	public static boolean supportVersion5(Activity activity) {
		return supportVersion(activity, R.string.support_version_5_0_0);
	}

	public static boolean supportVersion510(Activity activity) {
		return supportVersion(activity, R.string.support_version_5_1_0);
	}

	private static boolean supportVersion(Activity activity, int keyId) {
		if (activity == null) {
			return false;
		}
		SharedPreferences preferences = activity.getSharedPreferences(activity.getString(R.string.pref_name), Context.MODE_PRIVATE);
		return preferences.getBoolean(activity.getString(keyId), false);
	}

	/**
	 * Upper-cases the first letter of each word and leaves the rest as it is, e.g. "requested by"
	 * gives "Requested By". Null gives "".
	 */
	public static String capitalizeString(String string) {
		if (string == null) {
			return "";
		}
		char[] chars = string.toCharArray();
		boolean wordStart = true;
		for (int i = 0; i < chars.length; i++) {
			if (Character.isWhitespace(chars[i])) {
				wordStart = true;
			} else if (wordStart) {
				chars[i] = Character.toUpperCase(chars[i]);
				wordStart = false;
			}
		}
		return String.valueOf(chars);
	}

	/**
	 * Decodes Base64 image data, sampled down by a power of two to about the requested size.
	 * Returns null for empty or undecodable data.
	 */
	public static Bitmap decodeBitmap(Context context, String base64, int reqWidth, int reqHeight) {
		if (base64 == null || base64.length() == 0) {
			return null;
		}
		try {
			byte[] data = Base64.decode(base64, Base64.DEFAULT);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);

			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * The largest power of two that keeps both sides at least the requested size, from options
	 * already filled by a bounds-only decode. A requested size of 0 or less gives 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}

		int halfWidth = options.outWidth / 2;
		int halfHeight = options.outHeight / 2;
		while (halfWidth / inSampleSize >= reqWidth && halfHeight / inSampleSize >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * Loads the image file and returns it as Base64 PNG data. A width or height of 0 keeps the
	 * image's size; otherwise it is scaled to width x height. An unreadable file gives "".
	 */
	public static String encodeBitmap(String filePath, int width, int height) {
		if (filePath == null) {
			return "";
		}
		Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		if (bitmap == null) {
			return "";
		}
		if (width > 0 && height > 0) {
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		}

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
	}

	/**
	 * The file path behind a document, media or file URI, for BitmapFactory.decodeFile. Returns
	 * null when the URI has no file path.
	 */
	public static String getPath(Context context, Uri uri) {
		Uri contentUri = uri;
		String selection = null;
		String[] selectionArgs = null;

		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}

		if (DocumentsContract.isDocumentUri(context, uri)) {
			String documentId = DocumentsContract.getDocumentId(uri);
			String[] split = documentId.split(":");

			if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
				// "primary:Pictures/x.png" on the primary shared storage
				if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
					return Environment.getExternalStorageDirectory() + "/" + split[1];
				}
				return null;
			} else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
				if (documentId.startsWith("raw:")) {
					return documentId.substring(4);
				}
				contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId));
			} else if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
				// "image:42": the media type and the row id
				if ("image".equals(split[0])) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(split[0])) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(split[0])) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				} else {
					return null;
				}
				selection = "_id=?";
				selectionArgs = new String[] { split[1] };
			} else {
				return null;
			}
		} else if (!"content".equalsIgnoreCase(uri.getScheme())) {
			return null;
		}

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(contentUri, new String[] { MediaStore.MediaColumns.DATA }, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Whether the "to" date can be sent as it is. False when "from" is set and "to" is unset or
	 * before it (by day; times of day are ignored), so the caller sends a one-day range. A range
	 * with no "from" (cleared, or open at the start) is valid.
	 */
	public static boolean dateValidation(Calendar from, Calendar to) {
		if (from == null) {
			return true;
		}
		if (to == null) {
			return false;
		}
		if (from.get(Calendar.YEAR) != to.get(Calendar.YEAR)) {
			return from.get(Calendar.YEAR) < to.get(Calendar.YEAR);
		}
		return from.get(Calendar.DAY_OF_YEAR) <= to.get(Calendar.DAY_OF_YEAR);
	}
}
