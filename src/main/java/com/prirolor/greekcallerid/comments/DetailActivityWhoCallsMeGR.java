/*
 * Shows one comment's user, date and text, passed in as the "User", "Date" and "Comments" extras,
 * by rendering each string as HTML in its own text view; the up button closes the screen.
 */
package com.prirolor.greekcallerid.comments;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prirolor.greekcallerid.R;

public class DetailActivityWhoCallsMeGR extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_who_calls_me_gr);

        TextView user = findViewById(R.id.tv_user);
        TextView date = findViewById(R.id.tv_date);
        TextView comment = findViewById(R.id.tv_comments);

        Bundle extras = getIntent().getExtras();
        String userText = extras.getString("User");
        String dateText = extras.getString("Date");
        String commentText = extras.getString("Comments");

        // Html.fromHtml turns any markup in the strings into styled text rather than showing the
        // tags literally.
        user.setText(Html.fromHtml(userText));
        date.setText(Html.fromHtml(dateText));
        comment.setText(Html.fromHtml(commentText));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar's up arrow just finishes this activity, returning to the results list
            // that started it.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
