/*
 * Looks up Australian dialing codes in both directions from one search box: an entered code
 * returns its place name, and an entered name returns every code filed under it. onCreateView
 * loads the code table into areaCodes and wires a click handler that reads it. The handler builds
 * a result string that is shown in a dialog, or in a toast when nothing matched.
 */
package com.prirolor.greekcallerid.areacodes;

import android.os.Bundle;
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

import app.dialing.AreaCodes;
import app.dialing.GreekPlaces;
import com.prirolor.greekcallerid.R;

public class AustraliaAreaCodesFragment extends Fragment {

  private String input = "";
  private String result;
  /**
   * The click handler reads each row as a code at index 0 and a name at index 1.
   */
  private String[][] areaCodes;
  private AutoCompleteTextView codeInput;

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
    View v = inflater.inflate(R.layout.fragment_area_codes_australia, container, false);

    // Keeps the keyboard hidden when the screen opens.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    Button btn_area_code = v.findViewById(R.id.btn_search);

    codeInput = v.findViewById(R.id.et_auto_complete_code_australia);

    AreaCodes areaCodesTable = new AreaCodes();
    areaCodes = areaCodesTable.getAreaCodes();

    codeInput.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int start, int before, int count) {
      }
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
      public void afterTextChanged(Editable s) {
      }
    });

    // entries to show on the dropdown list
    GreekPlaces greekPlaces = new GreekPlaces();
    String[] placeNames = greekPlaces.getPlaces();
    ArrayAdapter<String> suggestionsAdapter = new ArrayAdapter<>(getActivity(),
        android.R.layout.simple_dropdown_item_1line, placeNames);
    codeInput.setAdapter(suggestionsAdapter);

    btn_area_code.setOnClickListener(v1 -> {
      input = codeInput.getText().toString().trim();

      // The input is already trimmed, so whitespace-only text also gets the empty-field error.
      if (input.equals("")) {
        codeInput.setError(getResources().getString(R.string.error_empty));
      } else {
        // Every "+61" in the input becomes the trunk 0 that the table codes start with. For
        // example, "+612" becomes "02".
        input = input.replace("+61", "0");
        // first look up the name for an entered code
        result = "";
        // If several rows share a code, the last row's name wins, because each match overwrites
        // result.
        for (String[] areaCode : areaCodes) {
          if (areaCode[0].equalsIgnoreCase(input)) {
            result = areaCode[1];
          }
        }

        // then collect every code whose name matches the input
        for (String[] areaCode : areaCodes) {
          // Matches append rather than overwrite, so a name filed under two codes yields two
          // lines, each prefixed "(0061) ".
          if (areaCode[1].equalsIgnoreCase(input)) {
            result = result + "(0061) " + areaCode[0] + "\n";
          }
        }

        // An empty result means neither loop matched, and that case gets a short toast instead of
        // a dialog.
        if (result.equals("")) {
          result = getActivity().getResources().getString(R.string.no_postal_code_found);
          Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
        } else {
          showResultDialog(result);
        }
      }
    });
    return v;
  }

}
