/*
 * Builds a navigation list from a string array with three row styles. getItemViewType marks fixed
 * positions as section headers, the first five entries as icon rows and the rest as plain rows.
 * getView inflates the layout for that type. Icon and plain rows read their drawable from the
 * typed array at the same position as the text, so headers simply leave their icon slot unused.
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

public class NavigationAdapter extends ArrayAdapter<String> {

    private final String[] items;
    private final LayoutInflater inflater;
    private final TypedArray icons;
    private final int plainLayoutId;
    private final int headerLayoutId;
    private final int iconLayoutId;

    public NavigationAdapter(Context context, int plainLayoutId, int headerLayoutId, int iconLayoutId, String[] items, TypedArray icons) {
        super(context, plainLayoutId, items);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.icons = icons;
        this.plainLayoutId = plainLayoutId;
        this.headerLayoutId = headerLayoutId;
        this.iconLayoutId = iconLayoutId;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public String getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    // 0: section header, 1: first entries (up to position 4), 2: the rest
    @Override
    public int getItemViewType(int position) {
        // The header positions are fixed and checked first. Position 3 returns 1, 7 returns 2, and
        // 10 returns 0. Positions 0 to 4 are never headers, so the order of these checks does not
        // change their result.
        if (position == 5 || position == 10 || position == 14) return 0;
        if (position <= 4) return 1;
        return 2;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType can return, 0 to 2.
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View option;

        // The layout is picked by type on every call, and a new view is inflated each time instead
        // of reusing convertView.
        if (getItemViewType(position) == 0) {
            option = inflater.inflate(headerLayoutId, null);
            TextView optionText = option.findViewById(R.id.navigation_text_header);
            optionText.setText(items[position]);
        } else if (getItemViewType(position) == 1) {
            option = inflater.inflate(iconLayoutId, null);
            ImageView optionIcon = option.findViewById(R.id.navigation_icon);
            // The icon index is the item position, so the icons array must line up with the items
            // array, including slots at header positions.
            optionIcon.setImageDrawable(icons.getDrawable(position));
            TextView optionText = option.findViewById(R.id.navigation_text);
            optionText.setText(items[position]);
        } else {
            option = inflater.inflate(plainLayoutId, null);
            ImageView optionIcon = option.findViewById(R.id.navigation_icon);
            optionIcon.setImageDrawable(icons.getDrawable(position));
            TextView optionText = option.findViewById(R.id.navigation_text);
            optionText.setText(items[position]);
        }
        return option;
    }

}
