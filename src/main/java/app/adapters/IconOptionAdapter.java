/*
 * Builds option rows that pair an icon with a text for a list or picker. The row count and items
 * come straight from the options array. Every getView call inflates the given layout and reads the
 * drawable at the same position from the typed array.
 */
package app.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirolor.greekcallerid.R;

/**
 * Shows each entry of a string array as an option text together with
 * the icon at the same index of a typed array.
 */
public class IconOptionAdapter extends ArrayAdapter<String> {

    private final String[] options;
    private final LayoutInflater inflater;
    private final TypedArray icons;
    private final int layoutId;

    public IconOptionAdapter(Context context, int layoutId, String[] options, TypedArray icons) {
        // The same layout and array are handed to the ArrayAdapter base, but count, item and view
        // are all overridden below.
        super(context, layoutId, options);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.options = options;
        this.icons = icons;
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        // Count follows the options array; the icons array must have at least as many entries.
        return options.length;
    }

    @Override
    public String getItem(int position) {
        return options[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View option;
        // A new row is inflated on every call and convertView is not reused. The layout must
        // contain option_icon and option_text views.
        option = inflater.inflate(layoutId, null);

        ImageView optionIcon = option.findViewById(R.id.option_icon);
        // Icons are matched to options purely by index, so option 2 gets the drawable at index 2.
        optionIcon.setImageDrawable(icons.getDrawable(position));
        TextView optionText = option.findViewById(R.id.option_text);
        optionText.setText(options[position]);

        return option;
    }

}
