/*
 * Static helpers that build and show AlertDialogs with a centered message: a one-button notice, a
 * confirmation with up to two buttons, and a dialog around a caller's view whose continue button
 * depends on a notes field. Each helper returns without showing anything when the activity is
 * finishing. The notice and confirmation helpers leave out a null or empty title or message, and
 * buttons without their own listener use a shared listener that only dismisses.
 */
package com.evremex.payscan.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evremex.payscan.R;

public class SimpleDialog {
	/**
	 * Shared default click handler; a button given it does nothing but close the dialog.
	 */
	final static DialogInterface.OnClickListener mDismiss = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which) 
		{
			dialog.dismiss();
		}
	};

	public static void createInformationDialog(Activity activity, String title, String message) {
		// Skipped when the activity is finishing, so no dialog is shown for an activity that is
		// going away.
		if (activity.isFinishing()) {
			return;
		}
		
	    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
	    if (message != null && message.length() > 0) {
	    	alertDialog.setMessage(message);
	    }
	    if (title != null && title.length() > 0) {
	    	alertDialog.setTitle(title);
	    }
	    // Not cancelable, so the back key does not close it; only the OK button does.
	    alertDialog.setCancelable(false)
	    	.setPositiveButton(activity.getString(R.string.ok), mDismiss);
	    
	    AlertDialog dialog = alertDialog.show();

	    // Center align text
	    TextView messageview = (TextView)dialog.findViewById(android.R.id.message);  
	    if (messageview != null) {
	    	messageview.setGravity(Gravity.CENTER);
	    }
	}
    
	public static void createWarningDialog(Activity activity, String title, String message, String positiveLabel, String negativeLabel, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		if (activity.isFinishing()) {
			return;
		}

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
	    if (message != null && message.length() > 0) {
	    	alertDialog.setMessage(message);
	    }
	    if (title != null && title.length() > 0) {
	    	alertDialog.setTitle(title);
	    }
	    // The builder is made uncancelable, but the shown dialog is set cancelable right after
	    // show(), so in the end the back key does close it.
	    alertDialog.setCancelable(false);
	    // A null or empty label leaves that button out; a label with a null listener gets the
	    // dismiss-only default.
	    if (positiveLabel != null && positiveLabel.length() > 0) {
	    	alertDialog.setPositiveButton(positiveLabel, (positiveListener == null) ? mDismiss : positiveListener);
	    }
	    if (negativeLabel != null && negativeLabel.length() > 0) {
	    	alertDialog.setNegativeButton(negativeLabel, (negativeListener == null) ? mDismiss : negativeListener);
	    }
	    
	    AlertDialog dialog = alertDialog.show();
		dialog.setCancelable(true);
		
	    // Center align text
	    TextView messageview = (TextView)dialog.findViewById(android.R.id.message);  
	    if (messageview != null) {
	    	messageview.setGravity(Gravity.CENTER);
	    }
	}

	/**
	 * The view must contain an EditText with id txt_custom_dialog_notes, which receives noteHint
	 * as its hint. When mandatory is true, Continue is enabled only while that field has text;
	 * otherwise it is always enabled. yesListener handles Continue, and Cancel hides the soft
	 * keyboard before dismissing.
	 */
	public static void createCustomDialog(final Activity activity, final View view, final boolean mandatory, final String noteHint, DialogInterface.OnClickListener yesListener) {
		if (activity.isFinishing()) {
			return;
		}
		
	    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
	    alertDialog.setView(view);
	    alertDialog.setCancelable(true)
      		.setPositiveButton(activity.getString(R.string.continue_label), yesListener)
      		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        	@Override
	        	public void onClick(DialogInterface dialog, int which) {
	        		// Hide keyboard for cancel
	        		Common.hideSoftKeyboard(view);
	        		dialog.dismiss();
	        	}
	    	});
	    	
	    AlertDialog dialog = alertDialog.show();
	    // Dialog buttons exist only after show(), so the positive button is fetched here.
	    final Button yesButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

	    // Center align text
	    TextView messageView = (TextView)dialog.findViewById(android.R.id.message);  
	    if (messageView != null) {
	    	messageView.setGravity(Gravity.CENTER);
	    }
	    
	    final EditText notesView = (EditText)view.findViewById(R.id.txt_custom_dialog_notes);
	    notesView.setHint(noteHint);
	    // Sets the initial state for text already in the field, and the watcher below keeps it in
	    // step on each edit. Example: with mandatory true and empty notes it starts disabled;
	    // typing one character enables it, and deleting it disables it again.
	    yesButton.setEnabled((notesView.getText().length() != 0 || mandatory == false));
	    
	    notesView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				yesButton.setEnabled((s.length() != 0 || mandatory == false));
			}
	    });
	}
}
