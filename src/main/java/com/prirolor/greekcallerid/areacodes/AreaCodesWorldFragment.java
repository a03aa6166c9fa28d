/*
 * Builds the country dialing code search screen: an auto-complete field fed with country
 * suggestions from GreekPlaces and a search button. On click the trimmed text is compared,
 * case-insensitively, with column 0 and then column 1 of the CountryDialingCodes table. Each
 * matching row adds a labelled block built from columns 2 and 3 plus the other searched column.
 * The result goes to a non-cancelable dialog, or a toast when nothing matched.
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

import app.dialing.CountryDialingCodes;
import app.dialing.GreekPlaces;

public class AreaCodesWorldFragment extends Fragment {
    private AutoCompleteTextView editTextCountry;
    /**
     * resultStr is reset to empty at each non-empty search; queryCountry holds the trimmed input
     * of the last click.
     */
    private String resultStr, queryCountry;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_area_codes_world, container, false);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Button buttonSearchCountry = view.findViewById(R.id.btn_search);
        editTextCountry = view.findViewById(R.id.et_auto_complete_code_countries);

        editTextCountry.addTextChangedListener(new TextWatcher() {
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
        String[] suggestions = greekPlaces.getCountrySuggestions();

        ArrayAdapter<String> suggestionsAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, suggestions);
        editTextCountry.setAdapter(suggestionsAdapter);

        buttonSearchCountry.setOnClickListener(v -> {
            queryCountry = editTextCountry.getText().toString().trim();

            // Trimming first means input of only spaces is treated as empty and gets the error
            // instead of a search.
            if (queryCountry.equals("")) {
                editTextCountry.setError(getResources().getString(R.string.error_empty));
            } else {
                resultStr = "";

                CountryDialingCodes countryDialingCodes = new CountryDialingCodes();
                String[][] countryDialingCodesArray = countryDialingCodes.getCountries();

                // Unlike the North American screen, results are appended, so table order is kept
                // and all column 0 matches come before column 1 matches.
                for (String[] countryCodesItem : countryDialingCodesArray) {
                    if (countryCodesItem[0].equalsIgnoreCase(queryCountry)) {
                        // A column 0 match shows columns 1, 2 and 3, each after its label string
                        // and on its own line, and the block ends with a blank line.
                        resultStr += getActivity().getResources().getString(R.string.code_country) + " " + countryCodesItem[1] + "\n"
                                + getActivity().getResources().getString(R.string.exit_code) + " " + countryCodesItem[2] + "\n"
                                + getActivity().getResources().getString(R.string.trunk_code) + " " + countryCodesItem[3] + "\n\n";
                    }
                }

                for (String[] countryCodesItem : countryDialingCodesArray) {
                    if (countryCodesItem[1].equalsIgnoreCase(queryCountry)) {
                        // A column 1 match shows column 0 under the country label, followed by
                        // columns 2 and 3 as in the first loop.
                        resultStr += getActivity().getResources().getString(R.string.country) + " " + countryCodesItem[0] + "\n"
                                + getActivity().getResources().getString(R.string.exit_code) + " " + countryCodesItem[2] + "\n"
                                + getActivity().getResources().getString(R.string.trunk_code) + " " + countryCodesItem[3] + "\n\n";
                    }
                }

                //Show result
                if (resultStr.equals("")) {
                    // Reached only when neither loop matched any row.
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
        // Back and outside taps are ignored, so only the OK button, whose null listener just
        // dismisses, closes the dialog.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(getResources().getString(R.string.dialog_ok), null);

        dialogBuilder.show();
    }
}
