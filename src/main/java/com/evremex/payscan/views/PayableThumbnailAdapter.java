/*
 * Grid adapter that draws one square cell per thumbnail string, showing a progress indicator while
 * a string is null or empty and a decoded bitmap once it is filled. It keeps a reference to the
 * caller's array, so slots changed by the caller appear after notifyDataSetChanged.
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

public class PayableThumbnailAdapter extends ArrayAdapter<String>
{
	private final String[] mThumbnailStringsList;
	private int mColumnWidth;
	private final Activity mActivity;

	/**
	 * A new width takes effect only as cells are next bound in getView.
	 */
	public void setColumnWidth(int width)
	{
		mColumnWidth = width;
	}
	
	public PayableThumbnailAdapter(Activity activity, int layout, String[] thumbnailStrings, int columnWidth)
	{
		super(activity, layout, thumbnailStrings);

		this.mThumbnailStringsList = thumbnailStrings;
		this.mColumnWidth = columnWidth;
		this.mActivity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView;
		
		if (convertView == null)
		{
			rowView = inflater.inflate(R.layout.list_item_thumbnail, parent, false);
		}
		else
		{
			rowView = convertView;
		}
		
		// Layout params are set on every bind, recycled cells included, so each cell stays a
		// column-width square.
		rowView.setLayoutParams(new AbsListView.LayoutParams(mColumnWidth, mColumnWidth));
				
		ImageView thumbnail = (ImageView)rowView.findViewById(R.id.thumbnail);
		
		if (mThumbnailStringsList[position] == null || mThumbnailStringsList[position].length() == 0)
		{
			thumbnail.setVisibility(View.GONE);
			rowView.findViewById(R.id.thumbnail_progress).setVisibility(View.VISIBLE);
		}
		else
		{
			thumbnail.setVisibility(View.VISIBLE);
			// The bitmap is decoded to the column width on both sides and stretched with FIT_XY to
			// fill the square.
			thumbnail.setImageBitmap(Common.decodeBitmap(mActivity, mThumbnailStringsList[position], mColumnWidth,
					mColumnWidth));
			thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
			rowView.findViewById(R.id.thumbnail_progress).setVisibility(View.GONE);
		}
		
		return rowView;
	}
}
