package com.dratara.base.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dratara.base.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter over stream JSON objects. The given list is kept as items, so getItemsCount follows
 * addAll on the adapter.
 */
public class StreamsAdapter extends ArrayAdapter<JSONObject> implements IStreamsAdapter {
    private ArrayList<JSONObject> items;

    public StreamsAdapter(Context context, ArrayList<JSONObject> streams) {
        // Resource id 0 is given because getView inflates its own row layout.
        super(context, 0, streams);
        this.items = streams;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        JSONObject stream = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.listitem_search, parent, false);
        }
        // Lookup view for data population
        convertView.setTag(stream);
        TextView tvName = convertView.findViewById(R.id.tvName);
        TextView tvCategory = convertView.findViewById(R.id.tvCategory);
        TextView tvCountry = convertView.findViewById(R.id.tvCountry);

        // Populate the data into the template view using the data object. The fields are cleared
        // first, so a missing key leaves them empty and not with an earlier stream's text.
        tvName.setText("");
        tvCategory.setText("");
        tvCountry.setText("");
        try {
            tvName.setText(stream.getString("title"));
            tvCategory.setText(stream.getString("genre"));
            tvCountry.setText(stream.getString("country"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    @Override
    public int getItemsCount() {
        return items.size();
    }

}
