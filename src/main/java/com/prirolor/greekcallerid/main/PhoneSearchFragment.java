/*
 * Lets the user type a phone number, cleans it, and posts it to a lookup web endpoint on a
 * background AsyncTask. The tags in the returned document are read into parallel string lists held
 * as fields, and the Comments activity is opened with those lists as extras. A progress dialog
 * covers the request, and its cancel button stops the task. A long press on the search button
 * shows offline calls loaded from a stored list file, and the floating button opens NewPhone. When
 * the hosting activity was started with a data URI, its scheme-specific part is put in the input
 * field.
 */
package com.prirolor.greekcallerid.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.general.ConnectionChecker;
import com.prirolor.greekcallerid.general.ListStorage;
import com.prirolor.greekcallerid.greekcalleridsite.Comments;
import com.prirolor.greekcallerid.greekcalleridsite.NewPhone;
import com.prirolor.greekcallerid.offline.OfflineCallsDialog;

import org.jsoup.Connection;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.util.ArrayList;

public class PhoneSearchFragment extends Fragment {
    private View rootView;
    private EditText phoneInput;
    private Button searchButton;
    private FloatingActionButton newEntryButton;
    private PhoneSearchTask searchTask;
    /**
     * Set on the main thread at click time and read by doInBackground, so they must be set before
     * the task starts.
     */
    private String searchUrl, phoneNumber;
    /**
     * Static and reassigned in every onCreateView, so every instance shares the most recent
     * container's context.
     */
    private static Context appContext;
    /**
     * Not final, because loadOfflineCalls swaps in the list that ListStorage returns.
     */
    private ArrayList<String> offlineCalls = new ArrayList<>();
    /**
     * These lists are filled on the background thread for each response and then passed as extras
     * from onPostExecute. The same instances are reused across searches.
     */
    private final ArrayList<String> results = new ArrayList<>();
    private final ArrayList<String> allowComments = new ArrayList<>();
    private final ArrayList<String> phones = new ArrayList<>();
    private final ArrayList<String> names = new ArrayList<>();
    private final ArrayList<String> comments = new ArrayList<>();
    private final ArrayList<String> commentNames = new ArrayList<>();
    private final ArrayList<String> commentDates = new ArrayList<>();
    private final ArrayList<String> commentTexts = new ArrayList<>();
    private final ArrayList<String> phoneIds = new ArrayList<>();

    public PhoneSearchFragment() {

    }

    private void setupSearchClick() {
        searchButton.setOnClickListener(v -> {
            // Removes spaces and the characters / ) N , * ; # ( wherever they occur; hyphens and
            // dots stay. For example, "+30 (210) 1234567" becomes "+302101234567".
            phoneNumber = phoneInput.getText().toString().replace(" ", "")
                    .replace("/","")
                    .replace(")","")
                    .replace("N","")
                    .replace(",","")
                    .replace("*","")
                    .replace(";","")
                    .replace("#","")
                    .replace("(","")
                    .trim();

            // Input made only of stripped characters, such as "( )", ends up empty and gets a
            // field error, with no request sent.
            if (phoneNumber.equals("")) {
                phoneInput.setError(getResources().getString(R.string.error_empty_phone_number));
            } else if (!new ConnectionChecker(appContext).isOnline()) {
                Toast.makeText(appContext, appContext.getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            } else {
                // String.replace removes every "+30", not only a leading one. For example,
                // "+302101234567" becomes "2101234567".
                phoneNumber = phoneNumber.replace("+30", "");
                searchUrl = "https://www.phonelookup.example/api/search.php";
                searchTask = null;
                // An AsyncTask can be executed only once, so each search builds a fresh task, and
                // the field lets the dialog's cancel button reach it.
                searchTask = new PhoneSearchTask();
                searchTask.execute();
            }
        });
    }

    /**
     * The first element of the returned list drives onPostExecute. It is "Exception Caught" on an
     * IOException or UncheckedIOException, "" when nothing came back, and otherwise the first "result" value.
     */
    private class PhoneSearchTask extends AsyncTask<String, Void, ArrayList<String>> {
        ProgressDialog progressDialog;
        /**
         * The params are not used; the URL and number come from the fields. A null return (task
         * already cancelled) is never delivered to onPostExecute, because cancelled tasks go to
         * onCancelled instead.
         */
        protected ArrayList<String> doInBackground(String... params) {
            ArrayList<String> answer = new ArrayList<>();
            if (!isCancelled()) {
                try {
                    Connection connection = org.jsoup.Jsoup.connect(searchUrl);
                    // The connection gives up after 8000 milliseconds, and a timeout arrives as an
                    // IOException.
                    connection.timeout(8000);
                    connection.data("phone", phoneNumber);
                    // Sends a form POST with a single field "phone" and parses the reply into an
                    // element tree.
                    Element doc = connection.post();

                    if (doc != null) {
                        int resultCount = 0;
                        // Clearing first keeps entries from an earlier search out of this one's
                        // extras.
                        results.clear();
                        allowComments.clear();
                        phones.clear();
                        names.clear();
                        comments.clear();
                        commentNames.clear();
                        commentDates.clear();
                        commentTexts.clear();
                        phoneIds.clear();
                        // resultCount counts "result" entries. When it is zero, an empty string is
                        // added below so that index 0 always exists.
                        for (Element result : doc.select("result")) {
                            results.add(result.text());
                            resultCount++;
                        }
                        for (Element allowComment : doc.select("allow_comments")) {
                            allowComments.add(allowComment.text());
                        }
                        for (Element phone : doc.select("phone")) {
                            phones.add(phone.text());
                        }
                        for (Element name : doc.select("name")) {
                            names.add(name.text());
                        }
                        for (Element comment : doc.select("comments")) {
                            comments.add(comment.text());
                        }
                        for (Element commentName : doc.select("comment_name")) {
                            commentNames.add(commentName.text());
                        }
                        for (Element commentDate : doc.select("comment_date")) {
                            commentDates.add(commentDate.text());
                        }
                        for (Element commentText : doc.select("comment_text")) {
                            commentTexts.add(commentText.text());
                        }
                        for (Element id : doc.select("phone_id")) {
                            phoneIds.add(id.text());
                        }
                        // All result texts are copied, but onPostExecute looks only at index 0.
                        answer.addAll(results);

                        // For example, a reply with no result tag gives answer [""], which leads
                        // to the no-result toast.
                        if (resultCount == 0) {
                            answer.add("");
                        }

                    } else {
                        answer.add("");
                    }
                } catch (IOException | org.jsoup.UncheckedIOException e) {
                    answer.add("Exception Caught");
                }
                return answer;
            }
            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be dismissed by back or by an outside touch; its single button
            // dismisses it and cancels the task with interruption.
            progressDialog = new ProgressDialog(appContext);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(appContext.getResources().getString(R.string.please_wait));
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.dialog_cancel), (dialog, which) -> {
                progressDialog.dismiss();
                if (searchTask != null) {
                    // Once cancelled, onPostExecute does not run and onCancelled does nothing, so
                    // the lists keep whatever was parsed.
                    searchTask.cancel(true);
                }
            });
            progressDialog.show();
        }

        protected void onCancelled() {

        }

        protected void onPostExecute(final ArrayList<String> answer) {
            // The dialog may already be gone, closed by onDestroy or by the cancel button.
            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (answer.get(0).equalsIgnoreCase("Exception Caught")) {
                Toast.makeText(appContext, appContext.getResources().getString(R.string.error_page), Toast.LENGTH_LONG).show();
            } else if (answer.get(0).equals("") || answer.get(0).equals("0")) {
                Toast.makeText(appContext, appContext.getResources().getString(R.string.gcid_no_result_found_), Toast.LENGTH_LONG).show();
            } else {
                //goto comments activity
                Intent commentsIntent = new Intent(appContext, Comments.class);
                // The Comments activity reads these lists back under these exact keys, so renaming
                // a key on one side breaks the hand-off.
                commentsIntent.putStringArrayListExtra("PHONE", phones);
                commentsIntent.putStringArrayListExtra("NAME", names);
                commentsIntent.putStringArrayListExtra("COMMENTS", comments);
                commentsIntent.putStringArrayListExtra("COMMENT", commentNames);
                commentsIntent.putStringArrayListExtra("DATE", commentDates);
                commentsIntent.putStringArrayListExtra("TEXT", commentTexts);
                commentsIntent.putStringArrayListExtra("PHONE_ID", phoneIds);
                commentsIntent.putStringArrayListExtra("ALLOW_COMMENTS", allowComments);
                appContext.startActivity(commentsIntent);
            }
        }
    }

    private void setupLongClickAndNewEntry() {
        // The list is reloaded from storage on each long press. Returning true consumes the event,
        // so the normal click search does not also run.
        searchButton.setOnLongClickListener(v -> {
            loadOfflineCalls();
            if (offlineCalls.size() == 0) {
                new AlertDialog.Builder(appContext)
                        .setCancelable(true)
                        .setMessage(getResources().getString(R.string.tv_empty_phones_view))
                        .setPositiveButton(getResources().getString(R.string.dialog_ok), null)
                        .show();
            } else {
                // The dialog object is not kept; only its construction with the root view is
                // needed here.
                new OfflineCallsDialog(appContext, rootView, false);
            }
            return true;
        });

        newEntryButton.setOnClickListener((v) -> startActivity(new Intent(appContext, NewPhone.class)));
    }

    public static PhoneSearchFragment newInstance() {
        return new PhoneSearchFragment();
    }

    /**
     * The clear only empties the old list, since the field is then replaced by whatever loadList
     * returns from "offlinecalls.txt".
     */
    private void loadOfflineCalls() {
        offlineCalls.clear();
        ListStorage listStorage = new ListStorage(appContext);
        offlineCalls = listStorage.loadList(appContext, "offlinecalls.txt");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appContext = container.getContext();
        rootView = inflater.inflate(R.layout.activity_main_fragment_comments, container, false);
        // Keeps the soft keyboard hidden when the screen first appears, until the user taps the
        // input.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        phoneInput = rootView.findViewById(R.id.et_input_phone_search);
        searchButton = rootView.findViewById(R.id.button_search);
        newEntryButton = rootView.findViewById(R.id.fb_new_entry);
        setupSearchClick();
        setupLongClickAndNewEntry();

        // Reads the data URI of the activity that hosts this fragment. For a URI like
        // "tel:2101234567", the scheme-specific part is "2101234567".
        Uri data = getActivity().getIntent().getData();
        if (data != null) { phoneInput.setText(data.getSchemeSpecificPart()); }

        return rootView;
    }

    /**
     * The progress dialog belongs to this activity's window, so it is closed here. A search still
     * running, e.g. after a rotation, then finds it closed and opens its result from appContext.
     */
    @Override
    public void onDestroy() {
        if (searchTask != null && searchTask.progressDialog != null)
            searchTask.progressDialog.dismiss();
        super.onDestroy();
    }
}
