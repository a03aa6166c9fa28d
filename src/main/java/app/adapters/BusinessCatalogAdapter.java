/*
 * Turns a flat list of strings into business rows for an Android list widget. Each row is a block
 * of "columns" consecutive strings: name at offset 0, phone at 1, kind at 2 and address at 3. With
 * 4 columns, row 2 reads indices 8 to 11. getCount derives the row count from the list size.
 * getView fills a new or recycled row through a holder cached in the view's tag.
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

public class BusinessCatalogAdapter extends BaseAdapter {

    // Flat list of fields; every row takes "columns" consecutive entries
    private final ArrayList<String> items;
    /**
     * Stride between rows. It must be at least 4 because getView reads up to offset 3, and it must
     * not be zero because getCount divides by it.
     */
    private final Integer columns;
    private final LayoutInflater inflater;
    private final Context context;

    public BusinessCatalogAdapter(Context context, ArrayList<String> items, int columns) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = items;
        this.columns = columns;
    }

    @Override
    public int getCount() {
        // Integer division drops a trailing partial block: 10 strings with 4 columns give 2 rows,
        // and the last 2 strings are never shown.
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
        BusinessViewHolder holder;
        // The four text views are looked up only when a row is first inflated. A recycled row
        // brings its holder back from the tag.
        if (convertView == null) {
            holder = new BusinessViewHolder();
            convertView = inflater.inflate(R.layout.adapter_greek_business_catalog, null);
            holder.nameText = convertView.findViewById(R.id.tv_name);
            holder.kindText = convertView.findViewById(R.id.tv_kind);
            holder.addressText = convertView.findViewById(R.id.tv_address);
            holder.phoneText = convertView.findViewById(R.id.tv_phone);
            convertView.setTag(holder);
        } else {
            holder = (BusinessViewHolder) convertView.getTag();
        }

        holder.nameText.setText(items.get(position * columns));
        // An empty kind hides its view. The else branch sets VISIBLE again because a recycled row
        // may have been hidden for an earlier entry.
        if (items.get(position * columns + 2).equals(""))
            holder.kindText.setVisibility(View.GONE);
        else {
            holder.kindText.setText(items.get(position * columns + 2));
            holder.kindText.setVisibility(View.VISIBLE);
        }
        if (items.get(position * columns + 3).equals(""))
            holder.addressText.setVisibility(View.GONE);
        else {
            holder.addressText.setText(context.getResources().getString(R.string.offline_address) + " " +
                    items.get(position * columns + 3));
            holder.addressText.setVisibility(View.VISIBLE);
        }
        // The phone line is always shown, prefixed with the localized phone label and a space.
        holder.phoneText.setText(context.getResources().getString(R.string.phone) + " " + items.get(position * columns + 1));

        return convertView;
    }

    private class BusinessViewHolder {
        TextView nameText;
        TextView kindText;
        TextView addressText;
        TextView phoneText;
    }

}
