/*
 * Looks up German dialing codes from one search box, using a main code table and a town-code table
 * whose rows both hold a code and then a name. onCreateView loads both tables, fills the dropdown
 * with every name from both, and wires a click handler. The handler runs four lookups in turn, and
 * each later match overwrites the result. That result goes to a dialog, or to a toast when nothing
 * matched.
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

import app.dialing.AreaCodeTable;
import app.dialing.GermanyTownCodes;
import com.prirolor.greekcallerid.R;

import java.util.ArrayList;

public class GermanyAreaCodesFragment extends Fragment {

  private String input = "";
  private String result;
  private String[][] areaCodes, extraAreaCodes;
  private AutoCompleteTextView code_input;
  /**
   * This list is a field that outlives a single view, so it is cleared before each refill to avoid
   * listing every name twice when onCreateView runs again.
   */
  private final ArrayList<String> suggestions = new ArrayList<>();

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
    View v = inflater.inflate(R.layout.fragment_area_codes_germany, container, false);

    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    Button btn_area_code = v.findViewById(R.id.btn_search);

    code_input = v.findViewById(R.id.et_auto_complete_code_germany);

    AreaCodeTable areaCodesTable = new AreaCodeTable();
    areaCodes = areaCodesTable.getAreaCodes();
    GermanyTownCodes townCodesTable = new GermanyTownCodes();
    extraAreaCodes = townCodesTable.getTownCodes();

    // clear the arraylist
    suggestions.clear();
    // add all the names to the suggestion list to get suggestions in the dropdown autocomplete menu
    for (String[] areaCode : areaCodes) {
      // Names from the main table come first in the dropdown, followed by the town names, and
      // duplicates are kept.
      suggestions.add(areaCode[1]);
    }
    for (String[] extraAreaCode : extraAreaCodes) {
      suggestions.add(extraAreaCode[1]);
    }

    code_input.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int start, int before, int count){}
      public void onTextChanged(CharSequence s, int start, int before, int count){}
      public void afterTextChanged(Editable s){}
    });

    ArrayAdapter<String> suggestionsAdapter = new ArrayAdapter<>(getActivity(),
        android.R.layout.simple_dropdown_item_1line, suggestions);
    code_input.setAdapter(suggestionsAdapter);

    btn_area_code.setOnClickListener(v1 -> {
      input = code_input.getText().toString().trim();

      if (input.equals("")) {
        code_input.setError(getResources().getString(R.string.error_empty));
      } else {
        // Every "+49" in the input becomes the trunk 0 that the table codes start with.
        input = input.replace("+49", "0");
        // first look up the name for an entered code
        result = "";
        // Codes are compared after "+49" has become "0", so "+4930" and "030" look up the same
        // row.
        for (String[] areaCode : areaCodes) {
          if (areaCode[0].equalsIgnoreCase(input)) {
            result = areaCode[1];
          }
        }

        // check in the extra list for codes
        for (String[] extraAreaCode : extraAreaCodes) {
          // A code found in the town table replaces a name already found in the main table.
          if (extraAreaCode[0].equalsIgnoreCase(input)) {
            result = extraAreaCode[1];
          }
        }

        // then look up the code for an entered name
        // check in the main list
        for (String[] areaCode : areaCodes) {
          // A name match replaces any earlier result, so only one code is reported per name: among
          // several matching rows the last wins, and the town table, checked next, overrides the
          // main one.
          if (areaCode[1].equalsIgnoreCase(input)) {
            result = "(0049) " + areaCode[0];
          }
        }
        // check in the extra list for names
        for (String[] extraAreaCode : extraAreaCodes) {
          if (extraAreaCode[1].equalsIgnoreCase(input)) {
            result = "(0049) " + extraAreaCode[0];
          }
        }

        // An empty result means none of the four loops matched.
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
