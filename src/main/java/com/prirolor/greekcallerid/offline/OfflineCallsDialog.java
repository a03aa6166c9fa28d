/*
 * Shows a no-title dialog that lists the phone numbers stored in "offlinecalls.txt". From it the
 * user can pick a number back into the host screen's phone field, or delete one. The constructor
 * loads the list, finds the host view's input field and optional counter button, and shows the
 * dialog at once. Picking a row fills the host field and closes the dialog. Deleting a row shrinks
 * the shared list, updates the heading count and counter button, and writes the list back to
 * storage. The adapter holds the same list object as the dialog, so removals show after
 * notifyDataSetChanged.
 */
package com.prirolor.greekcallerid.offline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.general.ListStorage;

import java.util.ArrayList;

public class OfflineCallsDialog {

    /**
     * When true, the host view is expected to contain the btn_offline_phones button, whose label
     * and visibility then follow each deletion.
     */
    private final Boolean showCounter;
    private final Context context;
    private AppCompatDialog dialog;
    /**
     * Replaced by the loaded list in loadLaterPhones before the adapter is built, so the adapter
     * and the delete handler work on the same object.
     */
    private ArrayList<String> laterPhones = new ArrayList<>();
    private final TextView countView;
    private final EditText phoneInput;
    /**
     * Only assigned when showCounter is true, and every use of it is guarded by that flag.
     */
    private Button counterButton;

    public OfflineCallsDialog(Context context, View view, Boolean show_counter) {
        this.context = context;
        this.showCounter = show_counter;

        // Must run before the adapter and the heading text are built, since both read laterPhones.
        this.loadLaterPhones();

        dialog = new AppCompatDialog(context);
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listview_search_later, null, false));
        dialog.setCancelable(true);

        ListView listView = dialog.findViewById(R.id.listview);
        countView = dialog.findViewById(R.id.tv_number_of_phones);
        EditText input = view.findViewById(R.id.et_input_phone_search);
        // Hosts without that field keep the number elsewhere: NewPhone and Report in et_phone,
        // YellowPages in et_input_who_search, OnlineGR in et_telephone.
        for (int id : new int[]{R.id.et_phone, R.id.et_input_who_search, R.id.et_telephone})
            if (input == null) input = view.findViewById(id);
        phoneInput = input;

        if (show_counter) {
            this.counterButton = view.findViewById(R.id.btn_offline_phones);
        }

        // The heading shows how many entries are stored; with three entries it ends in " (3):".
        countView.setText(this.context.getResources().getString(R.string.title_search_later) + " (" + this.laterPhones.size() + "):");
        listView.setOnItemClickListener((parent, row, position, id) -> {
            // Strips the country prefix and all spaces before filling the host field, so "+30 210
            // 1234567" becomes "2101234567".
            phoneInput.setText(laterPhones.get(position).replace("+30", "").replace(" ", ""));
            dialog.dismiss();
        });

        listView.setLongClickable(true);

        listView.setAdapter(new LaterPhonesAdapter(laterPhones));

        dialog.show();
    }

    private void loadLaterPhones() {
        this.laterPhones.clear();

        // The clear above only empties the old list; the field then points at the list returned
        // from storage.
        this.laterPhones = new ListStorage(this.context).loadList(this.context, "offlinecalls.txt");
    }

    /**
     * Writes the whole current list back under the same file name it was loaded from.
     */
    private void saveLaterPhones() {
        new ListStorage(this.context).saveList(this.context, "offlinecalls.txt", this.laterPhones);
    }

    private class LaterPhonesAdapter extends BaseAdapter implements ListAdapter {
        private final ArrayList<String> phones;

        LaterPhonesAdapter(ArrayList<String> phones) {
            this.phones = phones;
        }

        public int getCount() {
            return this.phones.size();
        }

        public Object getItem(int pos) {
            return this.phones.get(pos);
        }

        public long getItemId(int pos) {
            return 0;
        }

        @SuppressLint("InflateParams")
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                view = inflater.inflate(R.layout.adapter_search_later, null);
            }

            TextView tv_search_later = view.findViewById(R.id.tv_search_later);
            Button btn_delete = view.findViewById(R.id.btn_delete);

            tv_search_later.setText(this.phones.get(position));

            btn_delete.setOnClickListener(v -> {
                // position is the row index captured when this view was bound, and it indexes
                // laterPhones, the same list the adapter reads.
                laterPhones.remove(position);

                int number = OfflineCallsDialog.this.laterPhones.size();

                // Called after the removal so getCount reports the shorter list.
                notifyDataSetChanged();

                OfflineCallsDialog.this.countView.setText(context.getResources().getString(R.string.title_search_later) + " (" + number + "):");

                if (showCounter) {
                    // A count of one uses the singular label; any other count, zero included, uses
                    // the plural one.
                    if (number == 1) {
                        OfflineCallsDialog.this.counterButton.setText(number + " " + context.getResources().getString(R.string.offline_phones_counter_single));
                    } else {
                        OfflineCallsDialog.this.counterButton.setText(number + " " + context.getResources().getString(R.string.offline_phones_counter));
                    }
                }

                // Persists after every delete, so the file matches the list on screen.
                OfflineCallsDialog.this.saveLaterPhones();

                Toast.makeText(context, context.getResources().getString(R.string.success_delete), Toast.LENGTH_SHORT).show();

                // Once the last entry is gone, the dialog closes and the counter button is hidden,
                // since there is nothing left to open.
                if (laterPhones.size() == 0) {
                    OfflineCallsDialog.this.dialog.dismiss();
                    if (showCounter) {
                        OfflineCallsDialog.this.counterButton.setVisibility(View.GONE);
                    }
                }
            });

            return view;
        }
    }
}
