/*
 * Displays postal code lookups as rows. The rows come from a flat list read in blocks of "columns"
 * strings: street at offset 0, numbers at 1, municipality at 2, area at 3 and code at 4. getItem
 * returns the street. getView caches five text views in a tag holder and writes each value after
 * its localized label.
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

public class PostalCodeAdapter extends BaseAdapter {

    // Flat list of fields; every row takes "columns" consecutive entries
    private final ArrayList<String> items;
    private final Integer columns;
    private final LayoutInflater inflater;
    private final Context context;

    public PostalCodeAdapter(Context context, ArrayList<String> items, int columns) {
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
        // Returns the row's first string, the street: with 5 columns, position 1 gives index 5.
        return items.get(position * columns);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PostalCodeViewHolder holder;
        if (convertView == null) {
            holder = new PostalCodeViewHolder();
            convertView = inflater.inflate(R.layout.adapter_greek_postal_codes, null);
            holder.addressText = convertView.findViewById(R.id.tv_address);
            holder.numbersText = convertView.findViewById(R.id.tv_numbers);
            holder.municipalityText = convertView.findViewById(R.id.tv_municipality);
            holder.areaText = convertView.findViewById(R.id.tv_area);
            holder.codeText = convertView.findViewById(R.id.tv_code);
            convertView.setTag(holder);
        } else {
            holder = (PostalCodeViewHolder) convertView.getTag();
        }

        // Address, municipality, area and code are always written with their label, even when the
        // value is empty.
        holder.addressText.setText(context.getResources().getString(R.string.offline_address)
                + " " + items.get(position * columns));
        // Empty numbers blank the text instead of hiding the view, so the row keeps its height.
        // Setting "" also clears text left over from a recycled row.
        if (items.get(position * columns + 1).equals(""))
            holder.numbersText.setText("");
        else
            holder.numbersText.setText(context.getResources().getString(R.string.offline_number)
                    + " " + items.get(position * columns + 1));
        // Each remaining field follows the same "label, space, value" pattern at its fixed offset.
        holder.municipalityText.setText(context.getResources().getString(R.string.offline_municipality)
                + " " + items.get(position * columns + 2));
        holder.areaText.setText(context.getResources().getString(R.string.offline_area)
                + " " + items.get(position * columns + 3));
        holder.codeText.setText(context.getResources().getString(R.string.offline_code)
                + " " + items.get(position * columns + 4));

        return convertView;
    }

    private class PostalCodeViewHolder {
        TextView addressText;
        TextView numbersText;
        TextView municipalityText;
        TextView areaText;
        TextView codeText;

    }

}
