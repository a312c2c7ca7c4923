/*
 * Shows setup instructions from a bundled HTML asset in a WebView, using a tablet page or a phone
 * page depending on screen size. A button mails the instructions as an HTML attachment. When a
 * PopupController is supplied, the fragment acts as a popup: on extra-large screens it resizes the
 * popup and adds a close action that hides the popup and clears the back stack. setPopupController
 * has to be called before onCreate, because onCreate decides whether the options menu is enabled.
 */
package com.evremex.payscan.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evremex.payscan.R;
import com.evremex.payscan.util.BackKeyListener;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.PopupController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InstructionFragment extends Fragment implements BackKeyListener{
	private PopupController mPopupController;
	public static final String FRAGMENT_NAME = "instruction_fragment";
	
	/**
	 * Must be set before the fragment is created. onCreate, onActivityCreated and the menu
	 * callbacks read it to decide whether to act as a popup.
	 */
	public void setPopupController(PopupController popupController){
		   mPopupController = popupController;
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	   // The menu callbacks run only when a popup controller was set by this point.
	   setHasOptionsMenu(mPopupController!=null);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.instruction, container, false);
		WebView web = (WebView) view.findViewById(R.id.web_instruction);
	
		WebSettings s = web.getSettings();
		s.setBuiltInZoomControls(false);
		web.loadUrl(Common.isXLargeScreen(getActivity())?
				"file:///android_asset/instruction_tablet.html":
				"file:///android_asset/instruction_phone.html");
		
		view.findViewById(R.id.btn_instruction_email).setOnClickListener(
			new OnClickListener(){
				@Override
				public void onClick(View view) {
					try {
						// copy the html in asset folder into the cache folder and let the user mail the file
						File outFile = new File (getActivity().getCacheDir(), "instruction.html");
						 
						InputStream in = getActivity().getAssets().open("instruction.html");
						FileOutputStream out = new FileOutputStream(outFile);
						// Copies in 5 KB chunks. read returns -1 at the end of the asset, which
						// ends the loop.
						byte[] buf = new byte[1024*5];
						 
						int len;
						try {
							while((len = in.read(buf))>0) out.write(buf, 0, len);
						} finally {
							out.close();
							in.close();
						}
					}
					catch (IOException e) {e.printStackTrace();}
					
					Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
					// The content Uri points at the cached copy, which the provider serves to the
					// mail app. It is built even when the copy above failed.
					Uri uri = FileProvider.getUriForFile(getActivity(), "com.evremex.payscan.provider", new File (getActivity().getCacheDir(), "instruction.html"));
	
				    // The text/html type together with EXTRA_STREAM attaches the file, and the
				    // chooser lets the user pick which app sends it.
				    mailIntent.setType("text/html");
				    mailIntent.putExtra(android.content.Intent.EXTRA_STREAM,uri);
				    mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "PAYscanMobile Setup Instruction");
					getActivity().startActivity(Intent.createChooser(mailIntent, "Send mail..."));
				}
			}
		); 
		return view;
	}
	
	@Override 
	public void onActivityCreated(Bundle savedInstanceState) { 
		super.onActivityCreated(savedInstanceState);
		// On large screens the popup is resized to 500 x 600 dp, converted to pixels.
		// The popup is resized only when mPopupController has been set.
		if(mPopupController!=null && Common.isXLargeScreen(getActivity()))
			mPopupController.resizePopup(
					Formatter.fromDipToPixel(getActivity(), 500), 
					Formatter.fromDipToPixel(getActivity(), 600)); 
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if(mPopupController!=null && Common.isXLargeScreen(getActivity()))
			inflater.inflate(R.menu.popup, menu);
	}	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// In popup mode, every menu item other than close is hidden, including items added by the
		// hosting activity.
		if(mPopupController!=null) {
			 for(int i=0;i<menu.size();i++) 
				 if(menu.getItem(i).getItemId()!=R.id.action_popup_close)
					 menu.getItem(i).setVisible(false);
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	  switch (item.getItemId()) {
	  case R.id.action_popup_close:
		  mPopupController.hidePopup();
		  // A null name combined with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack,
		  // not just this fragment.
		  getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	      return true;
	  default:
	      return super.onOptionsItemSelected(item);
	  }
	}
	
	@Override
	public boolean onBackPressed() {
		return false;	// false means no custom handling
	}
}
