/*
 * Renders contact entries as list rows. Each row is a block of "columns" strings in a flat list:
 * name at offset 0, comments at 1, address at 2, phone at 3 and mobile at 4. getView caches seven
 * text views per row in a tag holder. Each optional field is shown or hidden on its own, and the
 * phone and mobile values are toggled together with their fixed label views.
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

public class ContactAdapter extends BaseAdapter {

    // Flat list of fields; every row takes "columns" consecutive entries
    private final ArrayList<String> items;
    /**
     * Stride between rows; must be at least 5 because getView reads offsets up to 4, and non-zero
     * for the division in getCount.
     */
    private final Integer columns;
    private final LayoutInflater inflater;
    private final Context context;

    public ContactAdapter(Context context, ArrayList<String> items, int columns) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = items;
        this.columns = columns;
    }

    @Override
    public int getCount() {
        // Integer division: 12 strings with 5 columns give 2 rows, and the last 2 strings are
        // unused.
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
        ContactViewHolder holder;
        // All seven views are resolved once per inflated row. Later bindings only touch the cached
        // holder.
        if (convertView == null) {
            holder = new ContactViewHolder();
            convertView = inflater.inflate(R.layout.adapter_app_contact, null);
            holder.nameText = convertView.findViewById(R.id.tv_name);
            holder.commentsText = convertView.findViewById(R.id.tv_comments);
            holder.addressText = convertView.findViewById(R.id.tv_address);
            holder.phoneText = convertView.findViewById(R.id.tv_phone);
            holder.mobileText = convertView.findViewById(R.id.tv_mobile);
            holder.phoneStaticText = convertView.findViewById(R.id.tv_phone_static);
            holder.mobileStaticText = convertView.findViewById(R.id.tv_mobile_static);
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }

        holder.nameText.setText(items.get(position * columns));
        // Empty comments hide the view; otherwise the text is shown as given, with no label.
        if (items.get(position * columns + 1).equals(""))
            holder.commentsText.setVisibility(View.GONE);
        else {
            holder.commentsText.setText(items.get(position * columns + 1));
            holder.commentsText.setVisibility(View.VISIBLE);
        }
        if (items.get(position * columns + 2).equals(""))
            holder.addressText.setVisibility(View.GONE);
        else {
            holder.addressText.setText(context.getResources().getString(R.string.address) + " " +
                    items.get(position * columns + 2));
            holder.addressText.setVisibility(View.VISIBLE);
        }
        // The phone value and its static label share one visibility, so a contact without a phone
        // shows neither. Both are set back to VISIBLE for recycled rows.
        if (items.get(position * columns + 3).equals("")) {
            holder.phoneStaticText.setVisibility(View.GONE);
            holder.phoneText.setVisibility(View.GONE);
        } else {
            holder.phoneText.setText(items.get(position * columns + 3));
            holder.phoneText.setVisibility(View.VISIBLE);
            holder.phoneStaticText.setVisibility(View.VISIBLE);
        }
        // Same pairing for the mobile number and its label, driven by offset 4.
        if (items.get(position * columns + 4).equals("")) {
            holder.mobileText.setVisibility(View.GONE);
            holder.mobileStaticText.setVisibility(View.GONE);
        } else {
            holder.mobileText.setText(items.get(position * columns + 4));
            holder.mobileText.setVisibility(View.VISIBLE);
            holder.mobileStaticText.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    private class ContactViewHolder {
        TextView nameText;
        TextView commentsText;
        TextView addressText;
        TextView phoneText;
        TextView mobileText;
        TextView phoneStaticText;
        TextView mobileStaticText;
    }

}
