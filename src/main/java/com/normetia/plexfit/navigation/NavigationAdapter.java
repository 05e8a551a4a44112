/*
 * Turns the navigation item list into drawer rows, each showing an item's icon resource and label.
 */
package com.normetia.plexfit.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.normetia.plexfit.R;

import java.util.List;

public class NavigationAdapter extends ArrayAdapter {
    private Context context;
    private List<NavigationItem> items;

    public NavigationAdapter(Context context, List<NavigationItem> items) {
        // The same list is handed to ArrayAdapter, so the row count it reports matches the
        // positions getView is asked for.
        super(context, R.layout.navigation_rowlayout, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.navigation_rowlayout, parent, false);
        ImageView imageView = (ImageView) row.findViewById(R.id.imageViewIcon);
        TextView textView = (TextView) row.findViewById(R.id.textViewName);
        NavigationItem item = items.get(position);
        imageView.setImageResource(item.iconResId);
        textView.setText(item.label);
        return row;
    }
}
