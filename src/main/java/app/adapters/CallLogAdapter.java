/*
 * Binds call log entries to list rows showing name, address, phone and date. The entries come as a
 * flat string list with "columns" strings per row: offset 0 is the name, which may start with a
 * reported prefix in English or Greek; 1 is the address, 2 the phone and 3 the date. getView
 * reuses row views through a holder kept in the tag. It switches the name colour, icon and extra
 * reported line depending on that prefix.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.prirolor.greekcallerid.R;

import java.util.ArrayList;

public class CallLogAdapter extends BaseAdapter {

    // Flat list of fields; every row takes "columns" consecutive entries
    private final ArrayList<String> items;
    /**
     * Row stride; must be at least 4 since getView reads offsets 0 to 3, and non-zero since
     * getCount divides by it.
     */
    private final Integer columns;
    private final LayoutInflater inflater;
    private final Context context;

    public CallLogAdapter(Context context, ArrayList<String> items, int columns) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = items;
        this.columns = columns;
    }

    @Override
    public int getCount() {
        // Integer division ignores leftover strings that do not fill a whole row.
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
        CallLogViewHolder holder;
        // New rows are inflated and their six views cached in a holder. Recycled rows reuse that
        // holder from the tag.
        if (convertView == null) {
            holder = new CallLogViewHolder();
            convertView = inflater.inflate(R.layout.adapter_call_log, null);
            holder.nameText = convertView.findViewById(R.id.tv_name);
            holder.addressText = convertView.findViewById(R.id.tv_address);
            holder.phoneText = convertView.findViewById(R.id.tv_phone);
            holder.dateText = convertView.findViewById(R.id.tv_date);
            holder.reportedDataText = convertView.findViewById(R.id.tv_reported_data);
            holder.iconView = convertView.findViewById(R.id.ic_icon_id);
            convertView.setTag(holder);
        } else {
            holder = (CallLogViewHolder) convertView.getTag();
        }

        // The prefix, with its colon and space, is cut from the displayed name, so "Reported as:
        // Bob" shows as "Bob". The check below still reads the untouched list entry.
        holder.nameText.setText(items.get(position * columns)
                .replace("Reported as: ", "")
                .replace("Έχει αναφερθεί ως: ", "")
                .trim());
        // The test uses the prefix without its colon. A reported entry gets the reported colour,
        // the caution icon and the reported-data line. Each branch sets all three so a recycled
        // row drops the look of its previous entry.
        if (items.get(position * columns).startsWith("Reported as") || items.get(position *
                columns).startsWith("Έχει αναφερθεί ως")) {
            holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.color_tv_adapter_call_log_reported));
            holder.reportedDataText.setVisibility(View.VISIBLE);
            holder.iconView.setImageResource(R.drawable.ic_icon_caution);
        } else {
            holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.color_tv_adapter_name));
            holder.reportedDataText.setVisibility(View.GONE);
            holder.iconView.setImageResource(R.drawable.ic_icon_id);
        }
        // Both an empty string and a single dash count as no address and hide the line.
        if (items.get(position * columns + 1).equals("") || items.get(position * columns +
                1).equals("-"))
            holder.addressText.setVisibility(View.GONE);
        else {
            holder.addressText.setText(context.getResources().getString(R.string.address) + " " +
                    items.get(position * columns + 1).trim());
            holder.addressText.setVisibility(View.VISIBLE);
        }
        // Phone and date are trimmed and always shown, with no label.
        holder.phoneText.setText(items.get(position * columns + 2).trim());
        holder.dateText.setText(items.get(position * columns + 3).trim());

        return convertView;
    }

    private class CallLogViewHolder {
        TextView nameText;
        TextView addressText;
        TextView phoneText;
        TextView dateText;
        TextView reportedDataText;
        ImageView iconView;
    }

}
