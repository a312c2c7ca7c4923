/*
 * Adapter for a spinner of SettingsDatabase entries: the closed view shows the alias centred on a
 * transparent background, and drop-down rows show alias and URL on the action-bar colour. The
 * constructor sorts the list it is given by alias ignoring case and then reverses it, so entries
 * run from Z to A; the sort works in place on the caller's list, which is also the list this
 * adapter serves. indexOf gives a position by exact alias, for selecting an entry.
 */
package com.evremex.payscan.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evremex.payscan.R;
import com.evremex.payscan.classes.SettingsDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SettingsDatabaseAdapter extends ArrayAdapter<SettingsDatabase> {
    private final ArrayList<SettingsDatabase> mList;

    public SettingsDatabaseAdapter(Context context, int resource, ArrayList<SettingsDatabase> objects) {
        super(context, resource, objects);

        Collections.sort(objects, new Comparator<SettingsDatabase>() {
            @Override
            public int compare(SettingsDatabase lhs, SettingsDatabase rhs) {
                return lhs.getAlias().compareToIgnoreCase(rhs.getAlias());
            }
        });

        // Reversing gives descending order; e.g. "beta", "Alpha", "gamma" sort to Alpha, beta,
        // gamma and end as gamma, beta, Alpha.
        Collections.reverse(objects);

        mList = objects;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent, true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent, false);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent, boolean dropdown) {
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;

        // Closed and drop-down views share one layout and a view may be reused in either role, so
        // background, gravity and URL visibility are set again on every call.
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_item_signin_database_spinner, parent, false);
        } else {
            view = convertView;
        }

        view.setBackgroundColor(dropdown ? ContextCompat.getColor(view.getContext(), R.color.actionbar_background) : Color.TRANSPARENT);

        SettingsDatabase entry = mList.get(position);
        TextView alias = (TextView) view.findViewById(R.id.database_selection_item_alias);
        TextView url = (TextView) view.findViewById(R.id.database_selection_item_url);

        alias.setTextColor(Color.WHITE);
        alias.setGravity(dropdown ? Gravity.LEFT : Gravity.CENTER);
        url.setVisibility(dropdown ? View.VISIBLE : View.GONE);
        url.setTextColor(Color.WHITE);

        // A null entry keeps whatever text a reused view already had.
        if (entry != null) {
            alias.setText(entry.getAlias());
            url.setText(entry.getUrl());
        }

        return view;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public SettingsDatabase getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The match is exact and case-sensitive, unlike the constructor's sort; -1 means no entry has
     * that alias.
     */
    public int indexOf(String alias) {
        for (int i = 0; i < mList.size(); i++)
            if (mList.get(i).getAlias().equals(alias))
                return i;

        return -1;
    }
}
