/*
 * Shows generic search results as rows with name, address and phone. The rows are read from a flat
 * string list in blocks of "columns" strings: offset 0 name, 1 address, 2 phone. getView inflates
 * a row once, caches its three text views in a tag holder, and refills them for whichever position
 * the list asks for.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prirolor.greekcallerid.R;

import java.util.ArrayList;

public class ClassicAdapter extends BaseAdapter {

    // Flat list of fields; every row takes "columns" consecutive entries
    private final ArrayList<String> items;
    /**
     * Stride between rows. It must be at least 3 for the offsets read in getView, and non-zero for
     * getCount.
     */
    private final Integer columns;
    private final LayoutInflater inflater;
    private final Context context;

    public ClassicAdapter(Context context, ArrayList<String> items, int columns) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = items;
        this.columns = columns;
    }

    @Override
    public int getCount() {
        // Whole rows only: 7 strings with 3 columns give 2 rows.
        return (items.size() / columns);
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ClassicViewHolder holder;
        if (convertView == null) {
            holder = new ClassicViewHolder();
            convertView = inflater.inflate(R.layout.adapter_classic, null);
            holder.nameText = convertView.findViewById(R.id.tv_name);
            holder.addressText = convertView.findViewById(R.id.tv_address);
            holder.phoneText = convertView.findViewById(R.id.tv_phone);
            convertView.setTag(holder);
        } else {
            holder = (ClassicViewHolder) convertView.getTag();
        }

        holder.nameText.setText(items.get(position * columns));
        // An empty address hides the line, and a non-empty one is prefixed with the address label.
        // VISIBLE is set again for recycled rows that were hidden earlier.
        if (items.get(position * columns + 1).equals(""))
            holder.addressText.setVisibility(View.GONE);
        else {
            holder.addressText.setText(context.getResources().getString(R.string.address) + " " + items.get(position * columns + 1));
            holder.addressText.setVisibility(View.VISIBLE);
        }
        // The phone is always shown as given, without a label.
        holder.phoneText.setText(items.get(position * columns + 2));

        return convertView;
    }

    private class ClassicViewHolder {
        TextView nameText;
        TextView addressText;
        TextView phoneText;
    }

}
