/*
 * Builds the North American area code search screen: an auto-complete field fed with suggestion
 * strings from GreekPlaces and a search button. On click the text is trimmed, every "+1" is
 * removed, and the table from NorthAmericaAreaCodes is scanned once for each of its three columns.
 * Empty input sets an error on the field. No match shows a short toast, and any match goes to
 * showAlertDialog.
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

import com.prirolor.greekcallerid.R;

import app.dialing.GreekPlaces;
import app.dialing.NorthAmericaAreaCodes;

/**
 * Looks up one input in all three columns of NorthAmericaAreaCodes, case-insensitively, and shows
 * every matching row together in one dialog.
 */
public class AreaCodesUsaFragment extends Fragment {
    private AutoCompleteTextView editTextCode;
    /**
     * Shared between clicks; resultStr is reset to empty at the start of each non-empty search so
     * text from an earlier search never carries over.
     */
    private String codeStr = "", resultStr;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_area_codes_usa, container, false);
        // Keeps the soft keyboard hidden when the screen opens, until the user taps the field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Button buttonSearchCode = view.findViewById(R.id.btn_search);
        editTextCode = view.findViewById(R.id.et_auto_complete_code_north_america);

        // All three callbacks are empty, so typing triggers nothing; the search runs only from the
        // button.
        editTextCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        GreekPlaces greekPlaces = new GreekPlaces();
        String[] suggestions = greekPlaces.getNorthAmericaSuggestions();

        ArrayAdapter<String> suggestionsAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, suggestions);
        editTextCode.setAdapter(suggestionsAdapter);

        buttonSearchCode.setOnClickListener(v -> {
            codeStr = editTextCode.getText().toString().trim();

            // The text was trimmed first, so input made only of spaces also takes the empty case.
            switch (codeStr) {
                case "":
                    editTextCode.setError(getResources().getString(R.string.error_empty));
                    break;

                default:
                    // Removes every "+1" anywhere in the text, so "+1212" becomes "212" before
                    // matching.
                    codeStr = codeStr.replace("+1", "");
                    resultStr = "";

                    NorthAmericaAreaCodes areaCodeTable = new NorthAmericaAreaCodes();
                    String[][] areaCodeArray = areaCodeTable.getAreaCodes();

                    // Each match is put in front of resultStr, so later matches appear above
                    // earlier ones and matches from the third loop end up at the top of the
                    // dialog.
                    for (String[] areaCodeItem : areaCodeArray) {
                        if (areaCodeItem[0].equalsIgnoreCase(codeStr)) {
                            resultStr = "(001) " + areaCodeItem[1] + ": " + areaCodeItem[2] + "\n\n" + resultStr;
                        }
                    }

                    for (String[] areaCodeItem : areaCodeArray) {
                        // Column 1 matches show column 0 and column 2, without the "(001)" prefix
                        // used in the first loop.
                        if (areaCodeItem[1].equalsIgnoreCase(codeStr)) {
                            resultStr = areaCodeItem[0] + ": " + areaCodeItem[2] + "\n\n" + resultStr;
                        }
                    }

                    for (String[] areaCodeItem : areaCodeArray) {
                        // Column 2 matches show column 0 and then column 1 with the "(001)"
                        // prefix.
                        if (areaCodeItem[2].equalsIgnoreCase(codeStr)) {
                            resultStr = areaCodeItem[0] + ": (001) " + areaCodeItem[1] + "\n\n" + resultStr;
                        }
                    }

                    //Show result
                    if (resultStr.equals("")) {
                        // resultStr is still empty only when none of the three loops matched.
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_postal_code_found), Toast.LENGTH_SHORT).show();
                    } else {
                        showAlertDialog(resultStr);
                    }
            }
        });
        return view;
    }

    private void showAlertDialog(String result) {
        //Alert dialog function
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setMessage(result);
        // With cancel turned off, back and outside taps do not close the dialog; the OK button,
        // whose null listener just dismisses, is the only way out.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(getResources().getString(R.string.dialog_ok), null);

        dialogBuilder.show();
    }
}
