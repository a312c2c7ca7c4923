package com.evremex.payscan.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.LookupItem;
import com.evremex.payscan.util.Common;
import com.evremex.payscan.util.CustomArrayAdapter;
import com.evremex.payscan.util.LookUpCaller;
import com.evremex.payscan.util.LookUpItemFilter;

import java.util.ArrayList;

/**
 * LookUpAdapter.java
 * An ArrayAdapter extension that allows for the list items in the LookUpFragment to be
 * easily populated
 */
public class LookUpAdapter extends ArrayAdapter<LookupItem> implements CustomArrayAdapter
{
    private final LookUpFragment mFragment;
    private final ArrayList<LookupItem> mList;
    private final boolean mHideCodeColumn;
    private final Common.LookUpType mLookUpType;
    private ArrayList<LookupItem> mOriginalList;
    
    /**
     * @param list - the unfiltered original list
     */
    public void setOriginalList(ArrayList<LookupItem> list)
    {
        this.mOriginalList = list;
    }
    
    /**
     * @return the unfiltered original list
     */
    public ArrayList<LookupItem> getOriginalList()
    {
        return this.mOriginalList;
    }

    /**
     * Constructor for the adapter class
     * @param fragment - The LookUpFragment this adapter will be writing into
     * @param list - List of LookupItems that are to be displayed in the listView
     * @param lookupType - the type of look up we are writing to the UI
     */
    public LookUpAdapter(LookUpFragment fragment, ArrayList<LookupItem> list, Common.LookUpType lookupType) 
    {
        super(fragment.getActivity(), R.layout.list_item_search_lookup_light, list);
        this.mFragment = fragment;
        this.mList = list;
        // This is a separate list holding the same items, so the full set stays intact when mList
        // changes. The checked flags are shared between both lists.
        this.mOriginalList = new ArrayList<LookupItem>();
        // Expense type lookups hide the code column.
        this.mHideCodeColumn = lookupType == Common.LookUpType.EXPENSE_TYPE;
        this.mLookUpType = lookupType;
        for (LookupItem item : list)
        {
            mOriginalList.add(item);
        }
    }
    
    @Override
    public int getCount() 
    {
        return (mList != null ? mList.size() : 0);
    }
    
    @Override
    public LookupItem getItem(int position)
    {
        // A position past the end returns null instead of throwing.
        return (mList != null && position < mList.size() ? mList.get(position) : null);
    }

    @Override
    public Filter getCustomFilter()
    {
        return new LookUpItemFilter(mFragment, LookUpAdapter.this, mOriginalList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View v = convertView;
        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (v == null)
        {
            // The theme is chosen only when a row is inflated. Recycled rows keep the layout they
            // were created with.
            int viewId = (mFragment.isUseLightTheme() ? R.layout.list_item_search_lookup_light : R.layout.list_item_search_lookup_dark);
            v = vi.inflate(viewId, null);
        }
        final LookupItem listItem = mList.get(position);
        if (listItem != null) 
        {   
            //update the code field
            TextView lookupCode = (TextView)v.findViewById(R.id.lbl_search_lookup_code);
            if (lookupCode != null)
            {
                lookupCode.setVisibility(mHideCodeColumn ? View.GONE : View.VISIBLE);
                lookupCode.setText(listItem.getCode());
            }

            //update the description field
            TextView lookupDescription = (TextView)v.findViewById(R.id.lbl_search_lookup_description);
            if (lookupDescription != null)
            {
                lookupDescription.setText(listItem.getDescription());
            }

            //update the header field
            configureHeader(listItem, v, position);

            //update the checked image
            View checkImageView = v.findViewById(R.id.check);
            checkImageView.setVisibility(listItem.isChecked() ? View.VISIBLE : View.INVISIBLE);
            
            //look up the fragment to see if we can make the list items clickable
            LookUpCaller caller = null;
            // Rows become clickable only when the target fragment is a LookUpCaller.
            if (mFragment.getTargetFragment() instanceof LookUpCaller)
            {
                caller = (LookUpCaller)mFragment.getTargetFragment();
            }
            if (caller != null)
            {
                v.setClickable(true);
                v.setOnClickListener
                (
                    new View.OnClickListener() 
                    {
                        @Override
                        public void onClick(View v) 
                        {
                            // The checked state is read from the check icon, which getView sets
                            // from isChecked.
                            boolean isChecked = v.findViewById(R.id.check).getVisibility() == View.VISIBLE;
                            if (isChecked)
                            {
                                listItem.setChecked(false);
                                mFragment.removeFromSelection(listItem);
                            }
                            else
                            {
                                boolean isSingleSelection = mFragment.isSingleSelection();
                                // Single selection clears the fragment's selection and every item
                                // in mList and in the unfiltered original list before checking the
                                // new one.
                                if (isSingleSelection)
                                {
                                    mFragment.removeAllSelected();
                                    for (LookupItem item : mList)
                                    {
                                        item.setChecked(false);
                                    }
                                    for (LookupItem item : mOriginalList)
                                    {
                                        item.setChecked(false);
                                    }
                                }
                                listItem.setChecked(true);
                                mFragment.addToSelection(listItem);
                            }
                            notifyDataSetChanged();
                        }
                    }
                );
            }
        }
        return v;
    }
    
    /**
     * Configures the header string of each LookUpItem object
     * @param listItem - The item to configure its header for
     * @param v - the view of the list item it is configuring
     * @param position - the current position in the list
     */
    private void configureHeader(LookupItem listItem, View v, int position)
    {
        // A header shows only on the first row of a group, found by comparing the first code
        // character with the previous row's, ignoring case. For example, "apple" then "Avocado"
        // gives only the first row an "A". Groups are contiguous only if the list is sorted by
        // code.
        LookupItem previousListItem = (position != 0 ? mList.get(position - 1) : null);
        String headerString = "";
        String currentHeader = "";
        String previousHeader = "";

        if (listItem != null)
        {
            if (isNumeric(listItem.getCode()))
            {
                // Codes starting with a digit or '.' share the "#" group.
                currentHeader = "#";
            }
            else if (listItem.getCode().length() > 0)
            {
                currentHeader = listItem.getCode().substring(0, 1);
            }
            else
            {
                currentHeader = "";
            }
        }
        if (previousListItem != null)
        {
            if (isNumeric(previousListItem.getCode()))
            {
                previousHeader = "#";
            }
            else if (previousListItem.getCode().length() > 0)
            {
                previousHeader = previousListItem.getCode().substring(0, 1);
            }
            else
            {
                previousHeader = "";
            }
        }

        if ((currentHeader.length() > 0) && (currentHeader.compareToIgnoreCase(previousHeader) != 0))
        {
            headerString = currentHeader;
        }

        // These lookup types never show group headers.
        if (mLookUpType == Common.LookUpType.ACCOUNT ||
            mLookUpType == Common.LookUpType.PO ||
            mLookUpType == Common.LookUpType.INVOICE_REGISTER_BATCH)
        {
            headerString = "";
        }
        
        TextView headerView = (TextView)v.findViewById(R.id.header_search_lookup);
        headerView.setVisibility(headerString.length() > 0 ? View.VISIBLE : View.GONE);
        // The text is set even when hidden. Visibility alone decides whether the header appears.
        headerView.setText(currentHeader);
    }

    /**
     * Determins if a string is numeric or contains a decimal (in which case it is sorted inside the number range)
     * @param strNum - the string to check
     * @return whether the string is, could, or contains a decimal - or is a number
     */
    public static boolean isNumeric(String strNum) 
    {
        boolean returnValue = false;
        // strNum must not be null. An empty string is not numeric.
        if (strNum.length() > 0)
        {
            // Send decimals to the top by using a '.' character
            String firstChar = strNum.substring(0, 1);
            // A leading '.' counts as numeric, so ".5" sorts into the number range.
            if (firstChar.compareToIgnoreCase(".") == 0)
            {
                returnValue = true;
            }
            else
            {
                // Determine if the first character is a number
                char character = strNum.charAt(0);
                // Character.isDigit also accepts non-ASCII digits.
                returnValue = Character.isDigit(character);
            }
        }
        return returnValue;
    }
}
