/*
 * Shows directory search results in list rows. Each row occupies "columns" consecutive strings:
 * name at offset 0, address at 1, phone at 2, category at 3, and at 4 a field whose non-emptiness
 * marks that more phones exist. getItem returns the row's name. getView binds through a holder
 * cached in the row's tag, hiding optional lines that are empty.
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

public class OteResultAdapter extends BaseAdapter {

    // Flat list of fields; every row takes "columns" consecutive entries
    private final ArrayList<String> items;
    /**
     * Stride between rows; must be at least 5 for the offsets read in getView, and non-zero for
     * getCount.
     */
    private final Integer columns;
    private final LayoutInflater inflater;
    private final Context context;

    public OteResultAdapter(Context context, ArrayList<String> items, int columns) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = items;
        this.columns = columns;
    }

    @Override
    public int getCount() {
        return (items.size() / columns);
    }

    @Override
    public String getItem(int position) {
        // Returns the first string of the row, the name: with 5 columns, position 2 gives index
        // 10.
        return items.get(position * columns);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OteViewHolder holder;
        if (convertView == null) {
            holder = new OteViewHolder();
            convertView = inflater.inflate(R.layout.adapter_ote, null);
            holder.nameText = convertView.findViewById(R.id.tv_name);
            holder.categoryText = convertView.findViewById(R.id.tv_category);
            holder.addressText = convertView.findViewById(R.id.tv_address);
            holder.phoneText = convertView.findViewById(R.id.tv_phone);
            holder.multiplePhonesText = convertView.findViewById(R.id.tv_multiple_phones);
            convertView.setTag(holder);
        } else {
            holder = (OteViewHolder) convertView.getTag();
        }

        holder.nameText.setText(items.get(position * columns));
        // The category comes from offset 3 even though it is drawn above the address from offset
        // 1. An empty category hides the view.
        if (items.get(position * columns + 3).equals(""))
            holder.categoryText.setVisibility(View.GONE);
        else {
            holder.categoryText.setText(items.get(position * columns + 3));
            holder.categoryText.setVisibility(View.VISIBLE);
        }
        if (items.get(position * columns + 1).equals(""))
            holder.addressText.setVisibility(View.GONE);
        else {
            holder.addressText.setText(context.getResources().getString(R.string.address) + " " + items.get(position * columns + 1));
            holder.addressText.setVisibility(View.VISIBLE);
        }
        holder.phoneText.setText(items.get(position * columns + 2));
        // Only emptiness of offset 4 matters; its text is never shown. Any non-empty value shows a
        // fixed localized notice about multiple phones.
        if (items.get(position * columns + 4).equals(""))
            holder.multiplePhonesText.setVisibility(View.GONE);
        else {
            holder.multiplePhonesText.setText(context.getResources().getString(R.string.found_multiple_phones));
            holder.multiplePhonesText.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    private class OteViewHolder {
        TextView nameText;
        TextView categoryText;
        TextView addressText;
        TextView phoneText;
        TextView multiplePhonesText;
    }

}
