package com.prirolor.greekcallerid.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.prirolor.greekcallerid.R;

/**
 * Lets the user pick a toast colour theme and a vertical offset, preview them, and store both in
 * the default shared preferences. The offset is kept in three places that should agree:
 * msgPosition, the EditText and the seek bar. The checks below assume seek bar progress 0..2000,
 * which is the offset plus 1000, so offsets -1000..1000.
 */
public class TestMsg extends AppCompatActivity {

    private EditText inputPosition;
    private RadioGroup themesGroup;
    private FloatingActionButton testButton;
    private FloatingActionButton saveButton;
    private String inputText;
    private Integer msgPosition;
    private Integer savedPosition;
    private SharedPreferences.Editor prefsEditor;
    private SeekBar seekBar;
    /**
     * Kept when the stored size preference is not one of the listed values.
     */
    private int textSize = 14;
    private String fontName;
    private String toastBgColor;
    private String toastLineColor;
    private String toastTextColor;

    /** 
     * Custom Toast method which creates and displays a custom toast (inflating R.layout.toast_layout)
     * with the colors of the selected theme, the online icon and the provider and database labels.
     *
     * @param toastMessage -> the message text
     * @param position -> offset value from the center where the toast should be displayed
     */
    private void showCustomToast(String toastMessage, Integer position ){
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toast_layout, findViewById(R.id.toast_layout_root));
        TextView textView =  layout.findViewById(R.id.tv_text);

        // === Set or override various options of the view either from user"s preferences or fixate them ===
        try {
            // One unparsable colour string stops the rest of this block, so the icon and labels
            // stay unset. The toast is still shown afterwards.
            RelativeLayout rl_toastLayout =  layout.findViewById(R.id.toast_layout_root);
            View topLine =  layout.findViewById(R.id.top_line);
            View bottomLine =  layout.findViewById(R.id.bottom_line);

            ImageView icOnline = layout.findViewById(R.id.ic_icon_online);
            TextView tvProvider = layout.findViewById(R.id.tv_provider);
            TextView tvDbUsed = layout.findViewById(R.id.tv_db_used);

            // Get the colors from the hex strings available
            @ColorInt int toastBgColor = Color.parseColor(this.toastBgColor);
            @ColorInt int toastLineColor = Color.parseColor(this.toastLineColor);
            @ColorInt int toastTextColor = Color.parseColor(this.toastTextColor);

            // Set the different colors
            rl_toastLayout.setBackgroundColor(toastBgColor);
            topLine.setBackgroundColor(toastLineColor);
            textView.setTextColor(toastTextColor);
            bottomLine.setBackgroundColor(toastLineColor);

            // enable the icon and the provider and db used TextView
            icOnline.setVisibility(View.VISIBLE);
            tvDbUsed.setVisibility(View.VISIBLE);
            tvProvider.setVisibility(View.VISIBLE);
            tvDbUsed.setText(getResources().getString(R.string.icon_db_used_11888));
            tvProvider.setText(getResources().getString(R.string.test_provider));

        } catch (IllegalArgumentException exception) {
            // if the user set wrong values #AARRGGBB (i.e. #XXXXXXXXX), show an error
            Toast.makeText(this, getResources().getString(R.string.warning_not_valid_colors), Toast.LENGTH_SHORT).show();
        }

        // Set the text and its size
        textView.setText(toastMessage);
        // The value is taken as sp, the unit setTextSize(float) uses by default.
        textView.setTextSize(textSize);


        // Set a custom font according to the user's preferences
        if (!fontName.equals("default")) {
            // Any other font name keeps the layout's typeface.
            if (fontName.equals("comfortaa")) {
                textView.setTypeface(Typeface.createFromAsset(getAssets(), "Comfortaa-Regular.ttf"));
            } else if (fontName.equals("starzy")) {
                textView.setTypeface(Typeface.createFromAsset(getAssets(), "Starzy.ttf"));

            }
        }

        // make the toast
        Toast toast = new Toast(this);
        // Zero keeps the toast's default placement. This is why callers pass 1 when the user asks
        // for 0, which forces a vertically centred toast.
        if (position != 0)
            // set the gravity with the provided offset position
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, position);
        toast.setDuration(Toast.LENGTH_LONG); // how long it will be displayed
        toast.setView(layout);
        toast.show();
    }

    /**
     *  onClick listeners for save and test buttons
     */
    private void initListeners() {
        saveButton.setOnClickListener(view -> {
            inputText = inputPosition.getText().toString();
            // Empty input is caught before parsing, so it gets its own message rather than the
            // number warning.
            if (inputText.equals("")) {
                // if nothing typed, show an error
                Toast.makeText(this, getResources().getString(R.string.no_value), Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                // Nothing is written unless the offset parses. The colours saved are those of the
                // selected theme, or the loaded ones if no theme was picked. commit() writes
                // synchronously, so the values are stored before finish() runs.
                savedPosition = Integer.parseInt(inputText);

                // write the values set by the user to the sharedPreferences so the app uses them
                prefsEditor.putInt("MsgPosition", savedPosition)
                        .putString("pref_custom_toast_bg_color", toastBgColor)
                        .putString("pref_custom_toast_line_color", toastLineColor)
                        .putString("pref_custom_toast_text_color", toastTextColor)
                        .commit();

            } catch (NumberFormatException exception) {
                // if the user set an invalid integer (i.e. "ew"), show an error
                Toast.makeText(this, getResources().getString(R.string.warning_not_number), Toast.LENGTH_SHORT).show();
                // Returning here keeps the screen open so the input can be corrected.
                return;
            }
            // close the activity if everything went on the happy path
            finish();

        });

        testButton.setOnClickListener(view -> {
            inputText = inputPosition.getText().toString();
            if (inputText.equals(""))  {
                Toast.makeText(this, getResources().getString(R.string.no_value), Toast.LENGTH_SHORT).show();
                return;
            }
            // Offsets outside -1000..1000 are still previewed but leave the seek bar where it was.
            // Moving the bar calls onProgressChanged, which writes the same number back into the
            // EditText.
            try {
                // the user set a value inside the editText field
                msgPosition = Integer.parseInt(inputText);

                // do not update the seek bar if the value entered is more than max or less than min allowed
                if ((msgPosition + 1000 <= 2000) && (msgPosition + 1000 >= 0)) {
                    // +1000 to match the seek bar 's limits
                    seekBar.setProgress(msgPosition + 1000);
                }

                // Display a test toast. Manually show the toast in the center of the screen if the user states so
                if (msgPosition == 0) {
                    // A plain 0 would skip setGravity, so 1 is passed to centre the toast.
                    showCustomToast(getResources().getString(R.string.test_msg), 1);
                } else {
                    showCustomToast(getResources().getString(R.string.test_msg), msgPosition);
                }

            } catch (NumberFormatException exception) {
                // if the user set an invalid integer (i.e. "ew"), show an error
                Toast.makeText(this, getResources().getString(R.string.warning_not_number), Toast.LENGTH_SHORT).show();
            }

        });

        // The user does not have to type anything, just move the seek bar back and forward to set the offset value
        seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seek, int value, boolean fromUser) {
                // Maps progress 0..2000 back to -1000..1000, e.g. progress 1250 gives 250. This
                // also runs for setProgress calls, not only for drags.
                msgPosition = value -1000;  // -1000 to match the limits of the editText
                inputPosition.setText(msgPosition.toString());
            }

            public void onStartTrackingTouch(SeekBar seek) {
                // do nothing
            }

            public void onStopTrackingTouch(SeekBar seek) {
                // do nothing
            }
        });

        // Set custom colors based on the provided themes
        themesGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Do operation based on the checked RadioButton
            if (checkedId == R.id.rb_theme_default) {
                // These colour triples must stay identical to the ones matched below. Otherwise
                // reopening the screen checks no theme.
                toastBgColor = "#DD000000";
                toastLineColor = "#444444";
                toastTextColor = "#FFFFFF";
            } else if (checkedId == R.id.rb_theme_blue) {
                toastBgColor = "#008AD6";
                toastLineColor = "#0075BD";
                toastTextColor = "#FAFAFA";
            } else if (checkedId == R.id.rb_theme_green) {
                toastBgColor = "#65A625";
                toastLineColor = "#508B09";
                toastTextColor = "#FAFAFA";
            } else if (checkedId == R.id.rb_theme_red) {
                toastBgColor = "#D02C2C";
                toastLineColor = "#BA1515";
                toastTextColor = "#FAFAFA";
            } else if (checkedId == R.id.rb_theme_yellow) {
                toastBgColor = "#EDEA18";
                toastLineColor = "#D6D329";
                toastTextColor = "#000000";
            } else if (checkedId == R.id.rb_theme_white) {
                toastBgColor = "#DDF2F1E9";
                toastLineColor = "#EDECE4";
                toastTextColor = "#000000";
            }
        });

        // Check the radio button of the theme whose colors are currently set
        if (toastBgColor.equals("#DD000000") && toastLineColor.equals("#444444") && toastTextColor.equals("#FFFFFF")) {
            // Checking a button fires the listener registered above, which reassigns the same
            // colours. Stored colours that match no theme leave every button unchecked and are
            // kept as they are.
            themesGroup.check(R.id.rb_theme_default);
        } else if (toastBgColor.equals("#008AD6") && toastLineColor.equals("#0075BD") && toastTextColor.equals("#FAFAFA")) {
            themesGroup.check(R.id.rb_theme_blue);
        } else if (toastBgColor.equals("#65A625") && toastLineColor.equals("#508B09") && toastTextColor.equals("#FAFAFA")) {
            themesGroup.check(R.id.rb_theme_green);
        } else if (toastBgColor.equals("#D02C2C") && toastLineColor.equals("#BA1515") && toastTextColor.equals("#FAFAFA")) {
            themesGroup.check(R.id.rb_theme_red);
        } else if (toastBgColor.equals("#EDEA18") && toastLineColor.equals("#D6D329") && toastTextColor.equals("#000000")) {
            themesGroup.check(R.id.rb_theme_yellow);
        } else if (toastBgColor.equals("#DDF2F1E9") && toastLineColor.equals("#EDECE4") && toastTextColor.equals("#000000")) {
            themesGroup.check(R.id.rb_theme_white);
        }
    }

    /**
     * Set the content view, get the preferences from shared preferences and set some default values
     *
     * @param savedInstanceState the saved bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_msg);
        // Keeps the keyboard closed on entry even though the screen has an EditText.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Create a SharedPreferences object so user preferences will be loaded when called
        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // === Get Preferences from shared preferences ===

        // Text size
        String textSizeString = mySharedPrefs.getString("pref_custom_msg_text_size", "14");
        // Any other string leaves the default of 14.
        switch (textSizeString) {
            case "12":
                textSize = 12;
                break;
            case "14":
                textSize = 14;
                break;
            case "16":
                textSize = 16;
                break;
            case "18":
                textSize = 18;
                break;
            case "20":
                textSize = 20;
                break;
        }

        // theme and toast position
        this.toastBgColor = mySharedPrefs.getString("pref_custom_toast_bg_color", "#DD000000");
        this.toastLineColor = mySharedPrefs.getString("pref_custom_toast_line_color", "#444444");
        this.toastTextColor = mySharedPrefs.getString("pref_custom_toast_text_color", "#FFFFFF");

        // Offset in pixels from the vertical centre, as used by setGravity. 0 means the default
        // toast placement.
        msgPosition = mySharedPrefs.getInt("MsgPosition", 0);

        // Custom font
        this.fontName = mySharedPrefs.getString("font", "default");

        // One editor serves the whole activity. Changes are stored only when the save button
        // commits.
        prefsEditor = mySharedPrefs.edit();


        // Get the ui elements
        inputPosition = findViewById(R.id.et_input_position);
        seekBar = findViewById(R.id.seek_bar);
        themesGroup = findViewById(R.id.rg_themes);
        testButton = findViewById(R.id.floating_button_test);
        saveButton = findViewById(R.id.floating_button_save);

        // Set the initial values for the seekbar and the inputPosition EditText view
        if ((msgPosition + 1000 <= 2000) && (msgPosition + 1000 >= 0)) {
            // The bar is set before its listener exists, so the EditText is filled separately
            // below. A stored offset out of range leaves the bar at its layout value.
            seekBar.setProgress(msgPosition + 1000);
        } // +1000 to match limits

        inputPosition.setText(msgPosition.toString());

        // Must run after the view lookups and after the colours are loaded. The listeners use the
        // views, and the theme check reads the colours.
        initListeners();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
