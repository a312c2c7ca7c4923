/*
 * Adapts an array of thumbnail strings to square grid cells whose side is mColumnWidth. A cell
 * with a non-empty string shows its decoded bitmap; otherwise it shows a progress indicator.
 * setColumnWidth changes the size of cells drawn after the call.
 */
package com.evremex.payscan.views;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.evremex.payscan.R;
import com.evremex.payscan.util.Common;

public class IrThumbnailAdapter extends ArrayAdapter<String> {
	
	private final String[] mThumbnailStringsList;
	private int mColumnWidth;
	private final Activity mActivity;
	
	public void setColumnWidth(int columnWidth) {
		mColumnWidth = columnWidth;
	}
	
	public IrThumbnailAdapter(Activity activity, int resourceId, String[] list, int columnWidth) {
		
		super(activity, resourceId, list);
		
		mThumbnailStringsList = list;
		mColumnWidth = columnWidth;
		mActivity = activity;
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View view = convertView;
		
		if(view == null) {
			
			view = inflater.inflate(R.layout.list_item_thumbnail, parent, false);
			
		}
		
		// Layout params are set on every call, so recycled views also follow the current column
		// width.
		view.setLayoutParams(new AbsListView.LayoutParams(mColumnWidth, mColumnWidth));
		
		ImageView imageView = (ImageView) view.findViewById(R.id.thumbnail);
		
		// A null or empty entry hides the image and shows the progress indicator instead.
		if(mThumbnailStringsList[position] != null && mThumbnailStringsList[position].length() > 0) {
			
			imageView.setVisibility(View.VISIBLE);
			
			// The bitmap is decoded at the column width in both dimensions and stretched to fill
			// the square.
			imageView.setImageBitmap(Common.decodeBitmap(mActivity, mThumbnailStringsList[position], mColumnWidth, mColumnWidth));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);

			view.findViewById(R.id.thumbnail_progress).setVisibility(View.GONE);
			
		}
		else {
			
			imageView.setVisibility(View.GONE);
			
			view.findViewById(R.id.thumbnail_progress).setVisibility(View.VISIBLE);
			
		}

		return view;
		
	}

}
