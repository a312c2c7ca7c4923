/*
 * Feeds workflow history entries to a list view, one row per entry showing names, notes, a
 * "<status> by <user>" line and a date header. The list is sorted once in place at construction
 * and kept by reference, so positions follow that sorted order. Each row compares its formatted
 * date with the previous entry's, and a header appears only where that date changes.
 */
package com.evremex.payscan.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.Workflow;
import com.evremex.payscan.util.Formatter;
import com.evremex.payscan.util.WorkflowHistoryComparator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * Adapter used for the workflow history list view
 */
public class WorkflowHistoryAdapter extends ArrayAdapter<Workflow> {
    
	/**
	 * The same list object the superclass holds, so the adapter and getList both reflect later
	 * changes made through it.
	 */
	private final ArrayList<Workflow> mWhList;
	
    public WorkflowHistoryAdapter(Context context, int resource, ArrayList<Workflow> list) {
        super(context, resource, list);
        
        // Sorting after super() still changes what the superclass shows, because both refer to the
        // same list.
        Collections.sort(list, new WorkflowHistoryComparator());
        mWhList = list;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	LayoutInflater mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);    	
        View v = convertView;
        
        // Recycled rows are reused, so every field below is set on each call to overwrite the
        // previous entry's values.
        if (v == null) {
        	v = mInflater.inflate(R.layout.list_item_workflow_history_phone, parent, false);
        }
        
        Workflow wh = mWhList.get(position);
        
        if (wh != null) {
        	TextView header = (TextView) v.findViewById(R.id.lbl_list_item_workflow_history_name);   
        	header.setText(wh.getWorkflowName());
        	
        	TextView bottomText = (TextView) v.findViewById(R.id.lbl_list_item_workflow_history_step_name);
        	bottomText.setText(wh.getWorkflowStepName());

        	TextView notesText = (TextView) v.findViewById(R.id.lbl_list_item_workflow_history_notes);
        	notesText.setText(wh.getNotes());
        	// Empty notes hide the notes line.
        	notesText.setVisibility(wh.getNotes().length() > 0 ? View.VISIBLE : View.GONE);
        	
        	bottomText = (TextView) v.findViewById(R.id.lbl_list_item_workflow_history_status);
        	Calendar sectionDate = null;
        	
        	StringBuilder status = new StringBuilder(wh.getStatus() +" by ");
        	// Only Started, Completed and Canceled pick a date and append a user; any other status
        	// leaves the text ending in "by " and sectionDate null.
        	if (wh.getStatus().equals("Started")) {
        		sectionDate = wh.getStartDate();
        		status.append(wh.getStartedByUserCode());
        	} else if (wh.getStatus().equals("Completed")
        			|| wh.getStatus().equals("Canceled")) {
        		sectionDate = wh.getCompleteDate();
        		status.append(wh.getApprovedByUserCode());
        	}
        	
        	bottomText.setText(status.toString());
        	
        	// Show the date header only when the date differs from the previous item
        	boolean isNewDate = true;
        	// The first row always shows its header. Later rows compare with the previous entry's
        	// date, taking its start date when it was Started and its completion date otherwise.
        	// Two entries completed on the same formatted date show the header only above the
        	// first.
        	if (position > 0) {
        		String prevDate = mWhList.get(position
        				-1).getStatus().equals("Started") ? Formatter.fromCalendarToString(mWhList.get(position
						-1).getStartDate(), 1) : Formatter.fromCalendarToString(mWhList.get(position
        				-1).getCompleteDate(), 1);
        		String nextDate = Formatter.fromCalendarToString(sectionDate, 1);
        		isNewDate = !prevDate.equals(nextDate);
        	}
        	
        	TextView section = (TextView) v.findViewById(R.id.header_list_item_workflow_history);
        	section.setText(Formatter.fromCalendarToString(sectionDate, 1));
        	section.setVisibility(isNewDate ? View.VISIBLE : View.GONE);
        	
        	(v.findViewById(R.id.btn_list_item_workflow_history)).setSelected(wh.isSelected());
        }
        return v;
    }

    /**
     * Returns the adapter's own sorted list, not a copy.
     */
    public ArrayList<Workflow> getList() { return mWhList; }
}
