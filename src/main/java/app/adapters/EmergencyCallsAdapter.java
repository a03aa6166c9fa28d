/*
 * Lists emergency services as rows of a name and a phone number taken from two parallel lists at
 * the same index. The row count comes from the names list alone. getView binds a recycled or new
 * row through a two-view holder and prefixes the number with a localized label.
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

public class EmergencyCallsAdapter extends BaseAdapter {

    /**
     * Parallel lists: entry i of numbers belongs to entry i of names, so numbers must be at least
     * as long as names.
     */
    private final ArrayList<String> names, numbers;
    private final LayoutInflater inflater;
    private final Context context;

    public EmergencyCallsAdapter(Context context, ArrayList<String> names, ArrayList<String> numbers) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.names = names;
        this.numbers = numbers;
    }

    @Override
    public int getCount() {
        // Each name is one row. Extra numbers beyond the names' length are ignored.
        return names.size();
    }

    @Override
    public String getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EmergencyViewHolder holder;
        if (convertView == null) {
            holder = new EmergencyViewHolder();
            convertView = inflater.inflate(R.layout.adapter_emergency_calls, null);
            holder.nameText = convertView.findViewById(R.id.tv_name);
            holder.phoneText = convertView.findViewById(R.id.tv_phone);
            convertView.setTag(holder);
        } else {
            holder = (EmergencyViewHolder) convertView.getTag();
        }

        holder.nameText.setText(names.get(position));
        // The number is shown after the localized telephone label and a space.
        holder.phoneText.setText(context.getResources().getString(R.string.show_telephone) + " " + numbers.get(position));
        return convertView;
    }

    private class EmergencyViewHolder {
        TextView nameText;
        TextView phoneText;
    }

}
