/*
 * Collects a name, comment, address, phone and mobile for a new contact and passes them to
 * ContactSaver.addContact. The phone field can be prefilled from a "PHONE_NUMBER" extra. After
 * each save the form is cleared but stays open for another entry.
 */
package com.prirolor.greekcallerid.contacts;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.prirolor.greekcallerid.R;

public class AddappContactActivity extends AppCompatActivity {

    private EditText nameInput, commentInput, addressInput, phoneInput, mobileInput;
    private String name = "", comment = "", address = "", phone = "", mobile = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_app_contact);

        // Keeps the soft keyboard hidden until the user taps a field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        Button btnAdd = findViewById(R.id.btn_add_app_contact);
        nameInput = findViewById(R.id.et_input_name);
        commentInput = findViewById(R.id.et_input_comment);
        addressInput = findViewById(R.id.et_input_address);
        phoneInput = findViewById(R.id.et_input_phone);
        mobileInput = findViewById(R.id.et_input_mobile);

        Bundle extras;
        if ((extras = getIntent().getExtras()) != null) {
            // A missing PHONE_NUMBER key leaves the prefill empty rather than stopping the screen.
            phone = extras.getString("PHONE_NUMBER");
            phoneInput.setText(phone);
        }

        btnAdd.setOnClickListener(v -> {

            name = nameInput.getText().toString().trim();
            // The name is the only required field; a trimmed empty name shows an error and nothing
            // is saved.
            if (name.equals("")) {
                nameInput.setError(getResources().getString(R.string.error_empty_name));
            } else {

                comment = commentInput.getText().toString().trim();
                address = addressInput.getText().toString().trim();
                // The phone is read again from the field, so any edit to the prefilled number is
                // what gets saved.
                phone = phoneInput.getText().toString().trim();
                mobile = mobileInput.getText().toString().trim();
                ContactSaver contactSaver = new ContactSaver();
                contactSaver.addContact(AddappContactActivity.this, name, comment, address, phone, mobile);
                // Clearing every field after the save lets the user enter another contact without
                // leaving the screen.
                nameInput.setText("");
                commentInput.setText("");
                addressInput.setText("");
                phoneInput.setText("");
                mobileInput.setText("");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
