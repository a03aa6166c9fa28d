/*
 * Shows the comments stored for one phone number, received through the intent extras as parallel
 * string lists. onCreate copies these lists into fields and flattens them into adapterSource for
 * the list view. It also fills the header and decides whether the new-comment button is shown.
 * Tapping a row opens a detail screen with that index's user, date and text. The menu opens other
 * screens with the cached phone number. With no extras at all, the activity shows a toast and
 * finishes.
 */
package com.prirolor.greekcallerid.greekcalleridsite;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.adapters.WhoCallsMeAdapter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.comments.DetailActivityWhoCallsMeGR;
import com.prirolor.greekcallerid.contacts.AddappContactActivity;

import java.util.ArrayList;

public class Comments extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Holds the first entry of the "PHONE" extra so the Report and AddappContactActivity menu
     * actions can pass it on; it stays empty if extras were missing.
     */
    private String phoneNumber = "";

    private ListView lv;
    /**
     * comment, date and text are replaced by the extras lists in onCreate and are read as parallel
     * lists, where index i of each describes the same comment.
     */
    private ArrayList<String> comment= new ArrayList<>();
    private ArrayList<String> date= new ArrayList<>();
    private ArrayList<String> text= new ArrayList<>();
    private ArrayList<String> phoneId= new ArrayList<>();
    /**
     * Flattened copy of the three lists with three consecutive entries per comment, so two
     * comments give six entries in user, date, text order.
     */
    private final ArrayList<String> adapterSource = new ArrayList<>();

    /**
     * Must run after adapterSource is filled and lv is found; onCreate calls it once, so later
     * changes to adapterSource are not picked up here.
     */
    private void populateList(){
        WhoCallsMeAdapter queryAdapter= new WhoCallsMeAdapter(this, adapterSource, 3);
        lv.setAdapter(queryAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments_result);
        TextView tvName = findViewById(R.id.tv_name);
        TextView tvNumberOfComments = findViewById(R.id.tv_number_of_comments);
        lv = findViewById(R.id.lv_comment_results);
        FloatingActionButton newComment = findViewById(R.id.fb_new_comment);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            ArrayList<String> phone = extras.getStringArrayList("PHONE");
            ArrayList<String> name = extras.getStringArrayList("NAME");
            extras.getStringArrayList("COMMENTS");
            comment = extras.getStringArrayList("COMMENT");
            date = extras.getStringArrayList("DATE");
            text = extras.getStringArrayList("TEXT");
            phoneId = extras.getStringArrayList("PHONE_ID");
            ArrayList<String> allowComments = extras.getStringArrayList("ALLOW_COMMENTS");

            // Only the first entry of the PHONE and NAME lists is used, so both lists are expected
            // to hold at least one entry.
            phoneNumber = phone.get(0);

            // Each comment takes three consecutive entries: user, date, text
            for (int i = 0; i < comment.size(); i++) {
                adapterSource.add(comment.get(i));
                adapterSource.add(date.get(i));
                adapterSource.add(text.get(i));
            }

            lv.setOnItemClickListener(this);
            populateList();

            tvName.setText(name.get(0));

            // The count label is only made visible when there is at least one comment; with none
            // it keeps the visibility set by the layout.
            if (comment.size() > 0) {
                tvNumberOfComments.setVisibility(View.VISIBLE);
                String resultsText = getResources().getString(R.string.for_the_number) + " " + phone.get(0) + " "
                        + getResources().getString(R.string.found_lowcase) + " " + comment.size() + " "
                        + getResources().getString(R.string.comments);
                tvNumberOfComments.setText(resultsText);
            }

            // A value of "1" hides the button; any other value wires it to open NewComment with
            // the first phone id.
            if (allowComments.get(0).equals("1")) {
                newComment.hide();
            }
            else {
                newComment.setOnClickListener(v -> {
                    Intent intent = new Intent(Comments.this, NewComment.class);
                    intent.putExtra("PHONE_ID", phoneId.get(0));
                    startActivity(intent);
                });
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.error_on_extras), Toast.LENGTH_SHORT).show();

            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_comment, menu);
        return true;
    }

    /**
     * position is used directly as an index into the comment, date and text lists, not into the
     * flattened adapterSource.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(Comments.this, DetailActivityWhoCallsMeGR.class);
        intent.putExtra("User", comment.get(position));
        intent.putExtra("Date", date.get(position));
        intent.putExtra("Comments", text.get(position));
        startActivity(intent);
    }

    /**
     * Report and app-contact get the cached phone number, a new spam entry gets no extras, and Up
     * closes this screen; unknown ids fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int id = item.getItemId();

        switch (id) {
            case R.id.action_new_spam_entry:
                intent = new Intent(Comments.this, NewPhone.class);
                startActivity(intent);
                return true;
            case R.id.action_report:
                intent = new Intent(Comments.this, Report.class);
                intent.putExtra("PHONE_NUMBER", phoneNumber);
                startActivity(intent);
                return true;
            case R.id.action_create_app_contact:
                intent = new Intent(Comments.this, AddappContactActivity.class);
                intent.putExtra("PHONE_NUMBER", phoneNumber);
                startActivity(intent);
                return true;
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
