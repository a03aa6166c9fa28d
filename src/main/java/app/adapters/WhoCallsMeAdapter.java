/*
 * Shows caller reports as rows of name, date and comment. The rows are taken from a flat string
 * list in blocks of "columns" strings at offsets 0, 1 and 2. getItem returns the name of a row.
 * getView reuses a holder stored in the row's tag, so views are looked up only when a row is first
 * inflated.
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

public class WhoCallsMeAdapter extends BaseAdapter {

    // Flat list of fields; every row takes "columns" consecutive entries
    private final ArrayList<String> items;
    /**
     * Row stride; must be at least 3 because getView reads offsets 0 to 2, and non-zero for the
     * division in getCount.
     */
    private final Integer columns;
    private final LayoutInflater inflater;
    private final Context context;

    public WhoCallsMeAdapter(Context context, ArrayList<String> items, int columns) {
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
        // Maps a row to the index of its first string: with 3 columns, position 4 gives index 12.
        return items.get(position * columns);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WhoCallsViewHolder holder;
        if (convertView == null) {
            holder = new WhoCallsViewHolder();
            convertView = inflater.inflate(R.layout.adapter_who_calls_me_gr, null);
            holder.nameText = convertView.findViewById(R.id.tv_name);
            holder.dateText = convertView.findViewById(R.id.tv_date);
            holder.commentsText = convertView.findViewById(R.id.tv_comments);
            convertView.setTag(holder);
        } else {
            holder = (WhoCallsViewHolder) convertView.getTag();
        }

        // Name and date are shown as stored. None of the three fields is hidden, so empty values
        // leave blank lines.
        holder.nameText.setText(items.get(position * columns));
        holder.dateText.setText(items.get(position * columns + 1));
        // The comment follows the localized comment label and a space.
        holder.commentsText.setText(context.getResources().getString(R.string.comment) + " " + items.get(position *
                columns + 2));

        return convertView;
    }

    private class WhoCallsViewHolder {
        TextView nameText;
        TextView dateText;
        TextView commentsText;
    }

}
