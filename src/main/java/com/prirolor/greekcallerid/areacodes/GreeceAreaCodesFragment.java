/*
 * Looks up Greek area codes from two search boxes, one for municipalities and one for towns, each
 * with its own dropdown of place names. The click handler uses the municipality box when it has
 * text and falls back to the town box only when it is empty. Each path matches the text both as a
 * number prefix and as an exact name against a PhoneCodeTables table. A preference read when the
 * view is created decides whether the result is transliterated. The result is shown in a dialog,
 * or in a long toast when it is empty.
 */
package com.prirolor.greekcallerid.areacodes;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.dialing.GreekPlaces;
import app.dialing.PhoneCodeTables;
import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.general.GreekCallerIdUtils;

public class GreeceAreaCodesFragment extends Fragment {

  private String municipalityText, townText;
  private String result;
  /**
   * Read only in onCreateView, so a changed preference takes effect only after the view is
   * rebuilt.
   */
  private Boolean convertToGreeklish;
  private AutoCompleteTextView municipalityInput, townInput;

  private void showResultDialog(String dialogMsg) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(dialogMsg);
    builder.setCancelable(false);
    builder.setPositiveButton(getResources().getString(R.string.dialog_ok), null);
    builder.show();
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_area_codes_greece, container, false);
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    convertToGreeklish = sharedPref.getBoolean("pref_convert_to_greeklish", false);

    Button btn_area_code = v.findViewById(R.id.btn_search);

    municipalityInput = v.findViewById(R.id.et_auto_complete_code_municipality);

    townInput = v.findViewById(R.id.et_auto_complete_code_towns);

    municipalityInput.addTextChangedListener(
        new TextWatcher() {
          public void beforeTextChanged(CharSequence s, int start, int before, int count) {
          }

          public void onTextChanged(CharSequence s, int start, int before, int count) {
          }

          public void afterTextChanged(Editable s) {
          }

        });

    townInput.addTextChangedListener(
        new TextWatcher() {
          public void beforeTextChanged(CharSequence s, int start, int before, int count) {
          }

          public void onTextChanged(CharSequence s, int start, int before, int count) {
          }

          public void afterTextChanged(Editable s) {
          }

        });

    GreekPlaces greekPlaces = new GreekPlaces();
    String[] gr_municipalities = greekPlaces.getMunicipalities();
    String[] gr_towns = greekPlaces.getTowns();

    // this is the names of gr places to show on the dropdown list
    ArrayAdapter<String> adapter_municipalities = new ArrayAdapter<String>(getActivity(),
        android.R.layout.simple_dropdown_item_1line, gr_municipalities);

    ArrayAdapter<String> adapter_towns = new ArrayAdapter<String>(getActivity(),
        android.R.layout.simple_dropdown_item_1line, gr_towns);

    municipalityInput.setAdapter(adapter_municipalities);
    townInput.setAdapter(adapter_towns);

    btn_area_code.setOnClickListener(v1 -> {
      municipalityText = municipalityInput.getText().toString().trim();
      townText = townInput.getText().toString().trim();

      // The error appears only when both boxes are empty; if either one has text the search runs.
      if (municipalityText.equals("") && townText.equals("")) {
        Toast.makeText(getActivity(),
            getActivity().getResources().getString(R.string.error_empty), Toast.LENGTH_SHORT).show();
      } else {
        result = "";
        if (!municipalityText.equals("")) {
          // "+30" is removed outright rather than replaced by a digit; for example "+302101234567"
          // becomes "2101234567".
          municipalityText = municipalityText.replace("+30", "");
          // Text that starts with 210 and is at least eight characters long loses those three
          // digits before the prefix match, so "2101234567" becomes "1234567"; shorter text such
          // as "210" is left as it is.
          if (municipalityText.startsWith("210") && municipalityText.length() >= 8) {
            municipalityText = municipalityText.substring(3);
          }

          PhoneCodeTables areaCodesTable = new PhoneCodeTables();
          String[][] areaCodes = areaCodesTable.getGreekCodeNames();
          for (String[] areaCode : areaCodes) {
            // Each row whose code starts the text appends its column-2 name, so one number can
            // list several names, one per line.
            if (municipalityText.startsWith(areaCode[0])) {
              result = result + areaCode[2] + "\n";
            }
          }

          for (String[] areaCode : areaCodes) {
            // Exact name matches append "(003021X) " followed by the code; these lines come after
            // any prefix-match lines in the same result.
            if (areaCode[2].equalsIgnoreCase(municipalityText)) {
              result = result + "(003021X) " + areaCode[0] + "\n";
            }
          }
          if (convertToGreeklish) {
            // Transliteration runs on the whole assembled string, including the prefix text.
            result = new GreekCallerIdUtils().transliterateGreek(result);
          }
          if (result.equals("")) {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_postal_code_found), Toast.LENGTH_LONG).show();
          } else {
            // show the result dialog
            showResultDialog(result);
          }
        } else {
          townText = townText.replace("+30", "");
          PhoneCodeTables townCodesTable = new PhoneCodeTables();
          // Rows of this table are read as a code at index 0 and a name at index 1, unlike the
          // municipality table, whose name is read from index 2.
          String[][] townCodes = townCodesTable.getGreekCodes();
          for (String[] townCode : townCodes) {
            if (townText.startsWith(townCode[0])) {
              // Here each prefix match overwrites result, so only the name from the last matching
              // row survives.
              result = townCode[1];
            }
          }

          for (String[] townCode : townCodes) {
            if (townCode[1].equalsIgnoreCase(townText)) {
              // A name match replaces any prefix result with "(0030) " followed by the code, and
              // the last matching row wins.
              result = "(0030) " + townCode[0];
            }
          }
          if (convertToGreeklish) {
            result = new GreekCallerIdUtils().transliterateGreek(result);
          }
          if (result.equals("")) {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_postal_code_found), Toast.LENGTH_LONG).show();
          } else {
            // show the result dialog
            showResultDialog(result);
          }
        }
      }
    });


    return v;
  }
}
