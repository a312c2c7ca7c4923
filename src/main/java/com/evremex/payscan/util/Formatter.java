/*
 * Converts between app values and text: sort fields and sort orders to fixed keys or localized
 * labels and back, calendars to and from date strings, amounts to and from two-decimal text, and
 * string or integer lists to and from caret-separated strings. It also scales density-independent
 * sizes to pixels, builds currency formatters and joins an address line. Every method is static
 * and the class has no fields, so calls share no state and need no order. Several conversions
 * swallow parse or format exceptions and return an empty string, null or zero instead of throwing.
 */
package com.evremex.payscan.util;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;

import com.evremex.payscan.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

public class Formatter {
	/**
	 * Multiplies by the screen density and adds 0.5 before truncating, so the result rounds to the
	 * nearest pixel: 3 dip at density 1.5 gives 4.5 + 0.5 = 5. A null context yields 0 rather than
	 * throwing.
	 */
	public static int fromDipToPixel(Context context, int dip) {
		if (context != null)
			return (int)(dip * context.getResources().getDisplayMetrics().density + 0.5f);
		else
			return 0;
	}

	/**
	 * Each label comes from the app's string resources, so the text follows the device language;
	 * fromStringToSortBy reads such labels back. A value with no case here leaves the result
	 * empty.
	 */
	public static String fromSortByToLocalizedString(Activity activity, Common.SortBy sortBy) {
		String result = "";
		
		switch (sortBy) {
		case CODE:
			result = activity.getString(R.string.code);
			break;
		case COMPANY:
			result = activity.getString(R.string.company);
			break;
		case ORDER_DATE:
			result = activity.getString(R.string.order_date);
			break;
		case PO_NUMBER:
			result = activity.getString(R.string.po_number);
			break;
		case VENDOR:
			result = activity.getString(R.string.vendor);
			break;
		case EXPENSE_TYPE:
			result = activity.getString(R.string.expense_type);
			break;
		case TOTAL_AMOUNT:
			result = activity.getString(R.string.total_amount);
			break;
		case PROPERTY:
			result = activity.getString(R.string.property);
			break;
		case BATCH:
			result = activity.getString(R.string.batch);
			break;
		case CONTROL_NUMBER:
			result = activity.getString(R.string.control_number);
			break;
		case INVOICE_AMOUNT:
			result = activity.getString(R.string.invoice_amount);
			break;
		case INVOICE_DATE:
			result = activity.getString(R.string.invoice_date);
			break;
		case INVOICE_NUMBER:
			result = activity.getString(R.string.invoice_number);
			break;
		case DATE:
			result = activity.getString(R.string.date);
			break;
		case ID:
			result = activity.getString(R.string.po_ir_id);
			break;
		case AMOUNT:
			result = activity.getString(R.string.amount);
			break;
		case PAYEE:
			result = activity.getString(R.string.payee);
			break;
		case DUE_DATE:
			result = activity.getString(R.string.due_date);
			break;
		}
		
		return result;
	}

	/**
	 * Gives fixed English keys that do not change with the device language, so they differ from
	 * the localized labels; for example ORDER_DATE becomes OrderDate and ID becomes Id. A value
	 * with no case here returns an empty string.
	 */
	public static String fromSortByToString(Common.SortBy sortBy) {
		String result = "";
		
		switch (sortBy) {
		case CODE:
			result = "Code";
			break;
		case COMPANY:
			result = "Company";
			break;
		case ORDER_DATE:
			result = "OrderDate";
			break;
		case PO_NUMBER:
			result = "PONumber";
			break;
		case VENDOR:
			result = "Vendor";
			break;
		case EXPENSE_TYPE:
			result = "ExpenseType";
			break;
		case TOTAL_AMOUNT:
			result = "TotalAmount";
			break;
		case PROPERTY:
			result = "Property";
			break;
		case BATCH:
			result = "Batch";
			break;
		case CONTROL_NUMBER:
			result = "ControlNumber";
			break;
		case INVOICE_AMOUNT:
			result = "InvoiceAmount";
			break;
		case INVOICE_DATE:
			result = "InvoiceDate";
			break;
		case INVOICE_NUMBER:
			result = "InvoiceNumber";
			break;
		case DATE:
			result = "Date";
			break;
		case ID:
			result = "Id";
			break;
		case AMOUNT:
			result = "Amount";
			break;
		case PAYEE:
			result = "Payee";
			break;
		case DUE_DATE:
			result = "DueDate";
			break;
		}
		
		return result;
	}

	/**
	 * Only ASCENDING and DESCENDING produce a label; null or any other value yields an empty
	 * string.
	 */
	public static String fromSortOrderToLocalizedString(Activity activity, Common.SortOrder sortOrder) {
		String result = "";
		
		if (sortOrder == Common.SortOrder.ASCENDING)
			result = activity.getString(R.string.ascending);
		else
			if (sortOrder == Common.SortOrder.DESCENDING)
				result = activity.getString(R.string.descending);
		
		return result;
	}

	/**
	 * Same two cases as the localized version but with fixed English words, and an empty string
	 * for anything else.
	 */
	public static String fromSortOrderToString(Common.SortOrder sortOrder) {
		String result = "";
		
		if (sortOrder == Common.SortOrder.ASCENDING)
			result = "Ascending";
		else
			if (sortOrder == Common.SortOrder.DESCENDING)
				result = "Descending";
		
		return result;
	}

	/**
	 * Compares the text, ignoring case, with the labels of the current language, so the input must
	 * be in the same language as those resources. Only the thirteen labels checked here are
	 * recognized, and any other text keeps the CODE default.
	 */
	public static Common.SortBy fromStringToSortBy(Activity activity, String sortBy) {
		Common.SortBy result = Common.SortBy.CODE; 
		
		if (sortBy.equalsIgnoreCase(activity.getString(R.string.code)))
			result = Common.SortBy.CODE;
		else
			if (sortBy.equalsIgnoreCase(activity.getString(R.string.company)))
				result = Common.SortBy.COMPANY;
			else
				if (sortBy.equalsIgnoreCase(activity.getString(R.string.order_date)))
					result = Common.SortBy.ORDER_DATE;
				else
					if (sortBy.equalsIgnoreCase(activity.getString(R.string.po_number)))
						result = Common.SortBy.PO_NUMBER;
					else
						if (sortBy.equalsIgnoreCase(activity.getString(R.string.vendor)))
							result = Common.SortBy.VENDOR;
						else
							if (sortBy.equalsIgnoreCase(activity.getString(R.string.expense_type)))
								result = Common.SortBy.EXPENSE_TYPE;
							else
								if (sortBy.equalsIgnoreCase(activity.getString(R.string.total_amount)))
									result = Common.SortBy.TOTAL_AMOUNT;
								else
									if (sortBy.equalsIgnoreCase(activity.getString(R.string.property)))
										result = Common.SortBy.PROPERTY;
									else
										if (sortBy.equalsIgnoreCase(activity.getString(R.string.batch)))
											result = Common.SortBy.BATCH;
										else
											if (sortBy.equalsIgnoreCase(activity.getString(R.string.control_number)))
												result = Common.SortBy.CONTROL_NUMBER;
											else
												if (sortBy.equalsIgnoreCase(activity.getString(R.string.invoice_amount)))
													result = Common.SortBy.INVOICE_AMOUNT;
												else
													if (sortBy.equalsIgnoreCase(activity.getString(R.string.invoice_date)))
														result = Common.SortBy.INVOICE_DATE;
													else
														if (sortBy.equalsIgnoreCase(activity.getString(R.string.invoice_number)))
															result = Common.SortBy.INVOICE_NUMBER;
		return result;
	}

	/**
	 * Matches the text, ignoring case, against the localized ascending and descending labels;
	 * unmatched text keeps the ASCENDING default.
	 */
	public static Common.SortOrder fromStringToSortOrder(Activity activity,
			String sortOrder) {
		Common.SortOrder result = Common.SortOrder.ASCENDING; 
		
		if (sortOrder.equalsIgnoreCase(activity.getString(R.string.ascending)))
			result = Common.SortOrder.ASCENDING;
		else
			if (sortOrder.equalsIgnoreCase(activity.getString(R.string.descending)))
				result = Common.SortOrder.DESCENDING;
		
		return result;
	}

	/**
	 * The UnderlineSpan covers the whole decimal text, so 42 shows as an underlined 42 and for -7
	 * the minus sign is underlined too.
	 */
	public static SpannableString fromIntToUnderlineString(int value) {
		String string = Integer.toString(value);
		SpannableString spanString = new SpannableString(string);
		spanString.setSpan(new UnderlineSpan(), 0, string.length(), 0);
		
		return spanString;
	}

	/**
	 * Uses a caller-supplied SimpleDateFormat pattern in the US locale, so month and day names
	 * stay English whatever the device language. An empty pattern falls back to M/d/yyyy; a null
	 * calendar, or any exception thrown while formatting, returns an empty string.
	 */
	public static String fromCalendarToString(Calendar calendar, String format) {
		String result = "";
		
		if (calendar == null)
		{
			return "";
		}
		
		if (format.length() == 0)
			format = "M/d/yyyy";
		
		DateFormat df = new SimpleDateFormat(format, Locale.US);
		
		try
		{
			result = df.format(calendar.getTime());
		}
		catch(Exception ex)
		{
			
		}
		
		return result;
	}

	/**
	 * Formats only the date part in the platform's style for the device locale. Style values other
	 * than LONG, MEDIUM and SHORT, FULL included, are replaced by MEDIUM before the formatter is
	 * built.
	 */
	public static String fromCalendarToString(Calendar calendar, int style) {
		String result = "";
		
		if (calendar == null)
		{
			return "";
		}
		
		Date date = calendar.getTime();
		if (date == null)
			return "";

		if (style != DateFormat.LONG && style != DateFormat.MEDIUM && style != DateFormat.SHORT)
			style = DateFormat.MEDIUM;
		
		DateFormat df = DateFormat.getDateInstance(style, Locale.getDefault());
		
		try
		{
			result = df.format(date);
		}
		catch(Exception ex)
		{
			
		}
		
		return result;
	}

	/**
	 * Shows only the month and the year after a comma, in the device locale. LONG uses nine month
	 * letters, which SimpleDateFormat prints as the full month name; MEDIUM and SHORT, and any
	 * other style once it has been coerced to MEDIUM, use the three-letter abbreviation.
	 */
	public static String fromCalendarToStringMonthOnly(Calendar calendar, int style) {
		String result = "";

		if (calendar == null)
		{
			return "";
		}
		
		Date date = calendar.getTime();
		if (date == null)
			return "";

		if (style != DateFormat.LONG && style != DateFormat.MEDIUM && style != DateFormat.SHORT)
			style = DateFormat.MEDIUM;

		DateFormat df = new SimpleDateFormat("MMMMMMMMM, yyyy", Locale.getDefault());
		
		if (style == DateFormat.MEDIUM || style == DateFormat.SHORT)
			df = new SimpleDateFormat("MMM, yyyy", Locale.getDefault());
		
		try
		{
			result = df.format(date);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Uses the default date-and-time style of the device locale, so the layout varies from device
	 * to device; a null calendar gives an empty string and formatting exceptions are printed and
	 * swallowed.
	 */
	public static String fromCalendarToStringWithTime(Calendar calendar) {
		String result = "";
		
		if (calendar == null)
		{
			return "";
		}
		
		Date date = calendar.getTime();

		DateFormat df = DateFormat.getDateTimeInstance();
		
		try
		{
			result = df.format(date);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Parses numeric month/day/year text separated by slashes, in the US locale, into a new
	 * Calendar. Empty text, and any text that fails to parse, yields null, so callers must check
	 * for null.
	 */
	public static Calendar fromStringToCalendar(String string) {
		Calendar result = null;
		int length = string.length();
		
		if (length > 0)
		{
			DateFormat format = new SimpleDateFormat("M/d/y", Locale.US);
			try
			{
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(format.parse(string));
				
				result = calendar;
			}
			catch (Exception ex)
			{
			}
		}
		
		return result;
	}

	/**
	 * Like fromStringToCalendar, but after a space it also expects a 12-hour time with seconds and
	 * an AM or PM marker, read with the US locale's English marker text.
	 */
	public static Calendar fromStringToCalendarWithTime(String string) {
		Calendar result = null;
		int length = string.length();
		
		if (length > 0)
		{
			DateFormat format = new SimpleDateFormat("M/d/y h:m:s a", Locale.US);
			try
			{
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(format.parse(string));
				
				result = calendar;
			}
			catch (Exception ex)
			{
			}
		}
		
		return result;
	}

	public static double fromStringToDouble(String string) {
		// Keeps only digits and dots, so currency signs, grouping commas and also any minus sign
		// are dropped: "$1,234.567" becomes "1234.567".
		String nonZeroDigits = string.replaceAll("[^0-9.]", "");
		double value = 0;
		
		// Text that still fails to parse, such as an empty result or one with two dots, leaves the
		// value at 0.
		try {
			value = Double.parseDouble(nonZeroDigits);
		} catch (Exception e) {
		}
		
		// Rounds to two decimals by scaling by 100: 1234.567 × 100 = 123456.7, which Math.round
		// turns into 123457, and dividing by 100 gives 1234.57.
		long exponent = (long)Math.pow(10, 2);
		return (Math.round(value * exponent))/((double) exponent);
	}

	/**
	 * Shows exactly two decimals, with the grouping and separators of the default locale, so
	 * 1234.5 becomes 1,234.50 in a US locale.
	 */
	public static String fromDoubleToString(double value) {
		DecimalFormat df = new DecimalFormat();
		df.setMinimumFractionDigits(2);
		df.setMaximumFractionDigits(2);
		
		String result = "";

		try {
			result = df.format(value);
		} catch (NumberFormatException e) {
		}

		return result;
	}

	/**
	 * Picks a rounded bound from the integer part of the value: 0 stays 0, 1 to 9 give 10, 10 to
	 * 99 give 100 and 100 to 999 give 1000. A negative value also passes the first nonzero test
	 * and gives 10, while -0.5 truncates to 0 and gives 0.
	 */
	public static int roundNumber(double val) {
		int rounded;
		int valAsInt = (int) val;
		
		if (valAsInt == 0) {
			rounded = 0;
		} else if (valAsInt <= 9) {
			rounded = 10;
		} else if (valAsInt <= 99) {
			rounded = 100;
		} else if (valAsInt <= 999) {
			rounded = 1000;
		} else {
			// From 1000 up, adds 1000 and truncates to whole thousands, giving the next multiple
			// of 1000 above the value: 1234.5 gives 2234, which becomes 2000, and exactly 3000
			// gives 4000.
			rounded = ((int)(val + 1000)/1000) * 1000;
		}
		
		return rounded;
	}

	/**
	 * Puts ^ between elements and first replaces every # with the word Number, so ["a", "b#1"]
	 * becomes a^bNumber1; a null or empty list gives an empty string.
	 */
	public static String fromArrayListToString(ArrayList<String> arrayList) {
		StringBuilder builder = new StringBuilder();
		int i;
		
		if (arrayList != null)
		{
			for (i = 0; i < arrayList.size(); ++i)
			{
				builder.append(arrayList.get(i).replaceAll("#", "Number"));
				if (i + 1 < arrayList.size())
					builder.append("^");
			}
		}
		
		return builder.toString();
	}

	/**
	 * Writes each integer in decimal with ^ between them, so [1, 22, 3] becomes 1^22^3; a null or
	 * empty list gives an empty string.
	 */
	public static String fromIntegerArrayListToString(
			ArrayList<Integer> arrayList) {
		StringBuilder builder = new StringBuilder();
		int i;
		
		if (arrayList != null)
		{
			for (i = 0; i < arrayList.size(); ++i)
			{
				builder.append(arrayList.get(i));
				if (i + 1 < arrayList.size())
					builder.append("^");
			}
		}
		
		return builder.toString();
	}

	/**
	 * StringTokenizer skips empty tokens, so a^^b gives [a, b] and an empty string gives an empty
	 * list. The # to Number replacement done when joining is not reversed here.
	 */
	public static ArrayList<String> fromStringToArrayList(String string) {
		ArrayList<String> result = new ArrayList<String>();
		final StringTokenizer st = new StringTokenizer(string, "^");
		
		while (st.hasMoreTokens()) {
			result.add(st.nextToken()); 
		}
		
		return result;
	}

	/**
	 * Splits the same way as fromStringToArrayList and keeps only the tokens that parse as int, so
	 * 1^x^3 gives [1, 3].
	 */
	public static ArrayList<Integer> fromStringToIntegerArrayList(
			String string) {
		ArrayList<Integer> result = new ArrayList<Integer>();
		final StringTokenizer st = new StringTokenizer(string, "^");
		
		while (st.hasMoreTokens()) {
			try
			{
				result.add(Integer.parseInt(st.nextToken())); 
			}
			catch (Exception ex)
			{
				
			}
		}
		
		return result;
	}

	/**
	 * Returns the capitalized words True and False, not the lower-case text that Boolean.toString
	 * gives.
	 */
	public static String fromBooleanToString(boolean val) {
		if (val) {
			return "True";
		} else {
			return "False";
		}
	}
	
	/**
	 * Builds a currency formatter for the device locale, capped at two fraction digits, and sets
	 * its currency from an ISO 4217 code. An unknown code, or any other exception such as one from
	 * a null code, falls back to the currency of the default locale.
	 */
	public static NumberFormat getCurrencyFormatter(String currencyCodeValue) {
		NumberFormat numFormat = NumberFormat.getCurrencyInstance();
		
		Currency currency = null;
		
		int maxFractionDigits = 2;
		
		try {
			currency = Currency.getInstance(currencyCodeValue);
		} catch (IllegalArgumentException e) {
			currency = Currency.getInstance(Locale.getDefault());
		} catch (Exception e) {
			currency = Currency.getInstance(Locale.getDefault());
		}
		
		numFormat.setMaximumFractionDigits(maxFractionDigits);
		numFormat.setCurrency(currency);
		
		return numFormat;
	}

	/**
	 * A comma and space follow a non-empty address, and one space is added once the builder holds
	 * anything. For example "12 Main St", "Springfield", "IL" gives "12 Main St, Springfield IL",
	 * and an empty address gives "Springfield IL".
	 */
	public static String buildAddressCityLine(String address, String city, String state) {
		StringBuilder builder = new StringBuilder(address);
		
		if (builder.length() > 0)
			builder.append(", ");

		builder.append(city);

		if (builder.length() > 0)
			builder.append(" ");
		
		builder.append(state);
		
		return builder.toString();
	}
}
