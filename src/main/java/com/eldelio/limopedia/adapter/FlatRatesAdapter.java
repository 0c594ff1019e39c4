/*
 * Supplies rows of flat-rate entries to an Android list and narrows them by a typed query. The
 * constructor keeps the caller's list as the unfiltered source and first shows that same list.
 * getCount, getItem and getView all read whichever list is currently shown. A query runs through
 * getFilter: performFiltering builds a list of entries whose name or zip codes contain the query,
 * ignoring case, and publishResults swaps it in as the shown list before asking the list view to
 * redraw.
 */
package com.eldelio.limopedia.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.eldelio.limopedia.R;
import com.eldelio.limopedia.objects.FlatRateWheelsRides;

import java.util.ArrayList;

public class FlatRatesAdapter extends BaseAdapter implements Filterable {

    /**
     * Unfiltered source that every query is matched against; it is held by reference, so later
     * changes to the caller's list show through here.
     */
    private final ArrayList<FlatRateWheelsRides> originalResultList;
    /**
     * List currently shown. The constructor replaces this initial empty list at once; afterwards
     * it is either the source itself or a list built by the filter.
     */
    private ArrayList<FlatRateWheelsRides> filteredResultList = new ArrayList<FlatRateWheelsRides>();
    private Context mContext;

    public FlatRatesAdapter(Context context, ArrayList<FlatRateWheelsRides> resultList) {
        this.mContext = context;
        this.originalResultList = resultList;
        // Shares the source reference, so the full list is shown until a filter runs.
        this.filteredResultList = originalResultList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final FlatRateWheelsRides flatrate = getItem(position);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated only when no recycled row is given; a recycled row keeps its layout and
            // only its texts are reset below.
            convertView = inflater.inflate(R.layout.flatrates_item, null);

        }
        TextView flatrate_name = (TextView) convertView.findViewById(R.id.flatrates_name);
        TextView flatrate_info = (TextView) convertView.findViewById(R.id.flatrates_info);

        flatrate_name.setText(flatrate.getName());

        // With no zip codes the info line holds only the rate; otherwise the zip codes follow the
        // rate on a second line.
        if (TextUtils.isEmpty(flatrate.getZipcodes())) {
            flatrate_info.setText(flatrate.getRate());
        } else {
            flatrate_info.setText(flatrate.getRate() + "\n" + flatrate.getZipcodes());
        }

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    @Override
    public int getCount() {
        return filteredResultList.size();
    }

    @Override
    public FlatRateWheelsRides getItem(int index) {
        return filteredResultList.get(index);
    }

    @Override
    public Filter getFilter() {
        // A new Filter is created on each call; it reads this adapter's source list and replaces
        // its shown list.
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                Log.v(getClass().getName(), "FILTER " + constraint);
                // A null or empty query restores the full source list.
                if (constraint != null && constraint.length() != 0) {

                    // Both the query and the fields are lowercased, so a query of "BRO" matches a
                    // name containing "Bronx".
                    String constraintString = constraint.toString().toLowerCase();

                    // A fresh local list is built rather than cleared, so the original list shared with
                    // the caller is never emptied; the shown list is swapped only in publishResults.
                    ArrayList<FlatRateWheelsRides> matchedList = new ArrayList<FlatRateWheelsRides>();
                    for (FlatRateWheelsRides flatRateWheelsRides : originalResultList) {
                        // An entry is kept if the query occurs anywhere in its name or its zip
                        // codes, and the source order is preserved.
                        if (flatRateWheelsRides.getName().toLowerCase().contains(constraintString) ||
                                flatRateWheelsRides.getZipcodes().toLowerCase().contains(constraintString)) {
                            matchedList.add(flatRateWheelsRides);
                        }
                    }

                    filterResults.values = matchedList;
                    filterResults.count = matchedList.size();
                    Log.v(getClass().getName(), filterResults.count + " size");
                } else {
                    filterResults.values = originalResultList;
                    filterResults.count = originalResultList.size();
                }

                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The shown list is replaced before the notify calls, so the redraw reads the new
                // rows.
                filteredResultList = (ArrayList<FlatRateWheelsRides>) results.values;
                // Results with at least one row trigger a normal refresh; zero matches marks the
                // data as invalidated instead.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }
}
