/*
 * Lets the user write a comment for a phone id and post it to a web endpoint after answering a
 * simple addition captcha. onCreate loads or creates a per-install user id in shared preferences,
 * reads the phone id extra and shows the captcha. Pressing send checks that the comment is not
 * empty and that the captcha answer is right, then asks for confirmation. Confirming starts
 * SubmitCommentTask, which posts the fields on a background thread and parses the reply. Its
 * result, through the shared results list, decides which message is shown.
 */
package com.prirolor.greekcallerid.greekcalleridsite;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.general.GreekCallerIdUtils;
import com.prirolor.greekcallerid.general.ConnectionChecker;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class NewComment extends AppCompatActivity {

    private String userName = "";
    private String commentText = "";
    private String session = "";
    private String userId = "";
    private String phoneId = "";
    /**
     * Set in submitComment before the task starts and read by doInBackground on the background
     * thread.
     */
    private String apiUrl;
    /**
     * Shared between doInBackground, which refills it from each reply, and onPostExecute, which
     * reads its first entry to pick the outcome.
     */
    private final ArrayList<String> results = new ArrayList<>();
    private SubmitCommentTask submitTask;
    private EditText usernameInput;
    private EditText commentInput;
    private EditText captchaInput;
    private Button sendButton;
    private SharedPreferences prefs;
    /**
     * expectedAnswer is set by showCaptcha and enteredAnswer by readCaptchaAnswer; the send
     * listener compares the two.
     */
    private int expectedAnswer;
    private int enteredAnswer;

    /**
     * For "4512" this returns "4", and for an empty id it returns "000"; the result is sent as the
     * session field.
     */
    private String firstCharOf(String value) {
        return value.length() > 0 ? value.substring(0, 1) : "000";
    }

    /**
     * The first two numbers of the pair are shown in the hint and the third is taken as the
     * expected answer. Since only onCreate calls this, the same question stays for every send
     * attempt on this screen.
     */
    private void showCaptcha() {
        GreekCallerIdUtils greekCallerIdUtils = new GreekCallerIdUtils();
        ArrayList<Integer> captchaPair = greekCallerIdUtils.generateRandomPair();
        expectedAnswer = captchaPair.get(2);
        captchaInput.setHint(captchaPair.get(0) + " + " + captchaPair.get(1) + " = ?");
    }

    /**
     * Blank input becomes 21, and so does input that is no int (e.g. too many digits); no sum
     * is 21, so either is a wrong answer. The result is also stored in enteredAnswer.
     */
    private int readCaptchaAnswer() {
        String userInput = captchaInput.getText().toString().trim();
        try {
            return enteredAnswer = !userInput.equals("") ? Integer.parseInt(userInput) : 21;
        } catch (NumberFormatException e) {
            return enteredAnswer = 21;
        }
    }

    /**
     * With no ANDROID_ID the id looks like "ID:48213", with a random part from 0 to 999999. It is
     * saved under "User_ID", so later launches find it in onCreate and skip this.
     */
    private void createUserId() {
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) != null ?
                Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) : "";

        String androidPart = ( deviceId.equals("") ? "ID" : deviceId );
        int randomPart = new Random().nextInt( 1000000 );
        userId = androidPart + ':' + randomPart;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("User_ID", userId);
        editor.apply();
    }

    private void setSendListener() {
        sendButton.setOnClickListener(v -> {
            // Removes every space, so "Mary Ann" becomes "MaryAnn"; a blank name becomes the
            // anonymous string below.
            userName = usernameInput.getText().toString().trim().replace(" ", "");
            commentText = commentInput.getText().toString().trim();
            enteredAnswer = readCaptchaAnswer();

            if (userName.equals("")) {
                userName = getResources().getString(R.string.anonymous);
            }

            // The empty comment is checked first, so the captcha error only appears when there is
            // text. The post only goes ahead when both checks pass.
            if (commentText.equals(""))
                Toast.makeText(NewComment.this, getResources().getString(R.string.empty_comment), Toast.LENGTH_SHORT).show();
            else if (expectedAnswer != enteredAnswer) {
                captchaInput.setError(getResources().getString(R.string.wrong_captcha));
            }
            else {
                submitComment();
            }
        });
    }

    /**
     * Checks connectivity first, then asks for confirmation. The task is only created from the
     * positive button, and Cancel just closes the dialog.
     */
    private void submitComment() {
        apiUrl = "https://www.commentsite.example/api/add-comment.php";
        ConnectionChecker cc = new ConnectionChecker(getApplicationContext());

        if (cc.isOnline()) {

            String messageToConfirm = getResources().getString(R.string.username) + ' ' + userName
                    + "\n\n" + commentText;

            AlertDialog.Builder dialog = new AlertDialog.Builder(NewComment.this);
            dialog.setIcon(R.drawable.ic_icon_info);
            dialog.setTitle(
                    getResources().getString(R.string.title_report)
            );
            dialog.setMessage(messageToConfirm);

            dialog.setPositiveButton(
                    getResources().getString(R.string.dialog_send),
                    (dialogInterface, which) -> {
                        session = firstCharOf(phoneId);

                        // An AsyncTask can only run once, so each send builds a new one. The field
                        // keeps the latest task so onDestroy and the progress dialog's Cancel
                        // button can reach it.
                        submitTask = null;
                        submitTask = new SubmitCommentTask();
                        submitTask.execute();
            });

            dialog.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);
            dialog.show();
        } else {
            Toast.makeText(NewComment.this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_comment);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // prefs must be set before the stored id is read and before createUserId, which writes
        // through it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        userId = prefs.getString("User_ID", "");

        if( userId.equals("") )
            createUserId();

        usernameInput = findViewById(R.id.et_username);
        commentInput = findViewById(R.id.et_comment);
        captchaInput = findViewById(R.id.et_captcha);
        sendButton = findViewById(R.id.btn_send);
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            phoneId = extras.getString("PHONE_ID");
        }
        else
            finish();

        setSendListener();
        showCaptcha();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) { // Respond to the action bar's Up/Home button
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The progress dialog belongs to this screen's window, so it is closed here, and a post still
     * running, e.g. after a rotation, is cancelled without interrupting it: the request ends, but
     * no answer dialog is shown on the closed window.
     */
    @Override
    protected void onDestroy() {
        if (submitTask != null) {
            submitTask.cancel(false);
            submitTask.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Posts the comment to the server in the background.
     */
    private class SubmitCommentTask extends AsyncTask<String, Void, ArrayList<String>> {

        /**
         * Created in onPreExecute on the UI thread and closed by onPostExecute, its own Cancel
         * button or onDestroy.
         */
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(NewComment.this);
            // Back and outside taps do not close it, so the Cancel button below is the user's only
            // way out while posting.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.please_wait));

            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            getResources().getString(R.string.dialog_cancel),
                            (dialog, which) -> {

                                progressDialog.dismiss();

                                if(submitTask != null){
                                    // cancel(true) may interrupt the request thread. For a
                                    // cancelled task AsyncTask calls onCancelled instead of
                                    // onPostExecute, so no result message follows.
                                    submitTask.cancel(true);
                                }
                            });


            progressDialog.show();
        }

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            ArrayList<String> answer = new ArrayList<>();

            // A task cancelled before it starts returns null without touching the network; being
            // cancelled, it is not passed to onPostExecute.
            if (!isCancelled()) {
                try {
                    Connection.Response response;
                    Connection connection = Jsoup.connect(apiUrl);
                    connection.method(Connection.Method.POST);
                    connection.timeout(8000);//8 secs
                    connection.data("phone_id", phoneId);
                    connection.data("user_name", userName);
                    connection.data("comment", commentText);
                    connection.data("session", session);
                    connection.data("user_id", userId);
                    // Jsoup waits up to 8 seconds here, and by default an error HTTP status is
                    // thrown as an IOException, which the catch below turns into the marker
                    // string.
                    response = connection.execute();

                    if( response != null ) {
                        results.clear();
                        // The reply is parsed as HTML and the text of every result element is
                        // collected, so "<result>1</result>" gives results ["1"].
                        Document document = Jsoup.parse(response.body());
                        Elements elements = document.select("result");

                        for (Element element : elements){
                            results.add(element.text());
                        }
                    }

                    // answer always holds exactly one entry: the first result's text, or "" when
                    // the reply had no result element.
                    answer.add(results.size() == 0 ? "" : results.get(0));
                } catch (IOException | org.jsoup.UncheckedIOException ex) {
                    answer.add("Exception Caught");
                }
            } else {
                return null;
            }

            return answer;
        }

        @Override
        protected void onPostExecute(final ArrayList<String> result) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            // The checks run in order. results.get(0) is only reached when the answer is not "",
            // which means results holds at least one entry.
            if(result.get(0).equalsIgnoreCase("Exception Caught")){
                Toast.makeText(NewComment.this, getResources().getString(R.string.error_page), Toast.LENGTH_LONG)
                        .show();
            }
            else if((result.get(0).equals("") && result.size() == 1) || results.get(0).equals("0")){
                Toast.makeText(NewComment.this, getResources().getString(R.string.error_on_post), Toast.LENGTH_LONG)
                        .show();
            }
            else if(results.get(0).equals("1")){
                AlertDialog.Builder successDialog = new AlertDialog.Builder(NewComment.this);
                successDialog.setMessage(getResources().getString(R.string.success_submit_comment));
                successDialog.setCancelable(false);
                successDialog.setPositiveButton(getResources().getString(R.string.dialog_ok), null);
                successDialog.show();

                // Only the comment field is cleared; the name and captcha inputs keep their
                // values.
                commentInput.setText("");
            }
            else{
                AlertDialog.Builder dialog = new AlertDialog.Builder(NewComment.this);
                dialog.setMessage(getResources().getString(R.string.api_version_warning));
                dialog.setCancelable(false);
                dialog.setPositiveButton(getResources().getString(R.string.dialog_ok), null);
                dialog.show();
            }
        }

        /**
         * Left empty, so a cancelled post ends quietly; its progress dialog has already been
         * closed by the Cancel button or by onDestroy.
         */
        @Override
        protected void onCancelled() {

        }
    }
}
