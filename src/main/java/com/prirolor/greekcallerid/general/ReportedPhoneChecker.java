/*
 * Checks a phone number against the reported_phones table, either as a yes/no answer or as a
 * message for the user, and manages a private debug log file. Both lookups build SQL LIKE queries
 * in the same order: the whole number, then its leading 9, 8 and 7 digits followed by a wildcard,
 * plus 6 digits for the message. The first query that returns rows ends the search. Numbers that
 * are not ten digits long never reach the database. writeDebugLog appends lines to the file named
 * debug, and clearDebugFile deletes it.
 */
package com.prirolor.greekcallerid.general;

import android.content.Context;
import android.widget.Toast;

import app.dialing.ReportedPhonesDb;

import com.prirolor.greekcallerid.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Looks up a phone number in the reported_phones table through ReportedPhonesDb. It tries an exact
 * match first, then numbers that start with a shorter leading part of the number.
 */
public class ReportedPhoneChecker {

    private final Context context;

    public ReportedPhoneChecker(Context context) {
        this.context = context;
    }

    /**
     * Returns true only when a debug file existed and was deleted; a missing file or any exception
     * gives false.
     */
    public boolean clearDebugFile() {

        boolean success = false;

        try {
            final File file = context.getFileStreamPath("debug");
            if (file.exists()) {
                success = file.delete();
            }
        } catch (Exception ignored) {
        }

        return success;
    }

    /**
     * Builds the text shown for a number: the reported entry on an exact match, similar reported
     * numbers on a prefix match, a not-spam note when nothing matches, or an abort note when the
     * number is not ten digits.
     */
    public String getSpamMessage(String phone) {

        String additionalInfo = "";
        String message = "";
        // done1 marks an exact match and done2 to done5 mark a match on the 9, 8, 7 and 6 digit
        // prefixes; each later query runs only while all earlier flags are false.
        boolean done1 = false;
        boolean done2 = false;
        boolean done3 = false;
        boolean done4 = false;
        boolean done5 = false;


        if (phone.length() == 10) {

            // Quotes are doubled so the number stays inside the SQL literal
            final String checkPhone1 = phone.substring(0, 9).replace("'", "''");
            final String checkPhone2 = phone.substring(0, 8).replace("'", "''");
            final String checkPhone3 = phone.substring(0, 7).replace("'", "''");
            final String checkPhone4 = phone.substring(0, 6).replace("'", "''");

            String selection;

            // Without a wildcard, LIKE compares against the stored phone as a whole; for
            // 1234567890 the next query uses '123456789%'.
            selection = "SELECT id, phone, name" +
                    " FROM reported_phones" +
                    " WHERE phone like '" + phone.replace("'", "''") + "'";

            // One ReportedPhonesDb instance serves every query of this call.
            final ReportedPhonesDb reportedPhonesDb = new ReportedPhonesDb(context);

            final ArrayList<String> spamPhones = reportedPhonesDb.queryReportedPhones(selection, false);
            // For an exact match, message holds the last entry returned, prefixed with the
            // the_phone_reported_as text.
            for (int i = 0; i < spamPhones.size(); i++) {
                reportedPhonesDb.close();
                done1 = true;
                message = context.getResources().getString(R.string.the_phone_reported_as)
                        + " " + spamPhones.get(i);
            }

            if (!done1) {
                selection = "SELECT id, phone, name" +
                        " FROM reported_phones" +
                        " WHERE phone like '" + checkPhone1 + "%'";

                final ArrayList<String> spamPhones1 = reportedPhonesDb.queryReportedPhones(selection, false);
                // Entries are taken two at a time and joined as "first: second"; each pair
                // overwrites additionalInfo, so only the last full pair is kept and an odd
                // trailing entry is ignored. For example, entries A, B, C, D give "C: D" followed
                // by two newlines.
                for (int i = 0; i + 1 < spamPhones1.size(); ) {
                    reportedPhonesDb.close();
                    done2 = true;
                    additionalInfo = spamPhones1.get(i++) + ": " + spamPhones1.get(i) + "\n\n";
                }
            }
            if (!done1 && !done2) {
                selection = "SELECT id, phone, name" +
                        " FROM reported_phones" +
                        " WHERE phone like '" + checkPhone2 + "%'";

                final ArrayList<String> spamPhones2 = reportedPhonesDb.queryReportedPhones(selection, false);
                for (int i = 0; i + 1 < spamPhones2.size(); ) {
                    reportedPhonesDb.close();
                    done3 = true;
                    additionalInfo = spamPhones2.get(i++) + ": " + spamPhones2.get(i) + "\n\n";
                }
            }
            if (!done1 && !done2 && !done3) {
                selection = "SELECT id, phone, name" +
                        " FROM reported_phones" +
                        " WHERE phone like '" + checkPhone3 + "%'";

                final ArrayList<String> spamPhones3 = reportedPhonesDb.queryReportedPhones(selection, false);
                for (int i = 0; i + 1 < spamPhones3.size(); ) {
                    reportedPhonesDb.close();
                    done4 = true;
                    additionalInfo = spamPhones3.get(i++) + ": " + spamPhones3.get(i) + "\n\n";
                }
            }
            if (!done1 && !done2 && !done3 && !done4) {
                selection = "SELECT id, phone, name" +
                        " FROM reported_phones" +
                        " WHERE phone like '" + checkPhone4 + "%'";

                final ArrayList<String> spamPhones4 = reportedPhonesDb.queryReportedPhones(selection, false);
                for (int i = 0; i + 1 < spamPhones4.size(); ) {
                    reportedPhonesDb.close();
                    done5 = true;
                    additionalInfo = spamPhones4.get(i++) + ": " + spamPhones4.get(i) + "\n\n";
                }
            }
            // When every query came back empty the loops never ran, so the database is closed here
            // instead.
            if (!done1 && !done2 && !done3 && !done4 && !done5) {
                reportedPhonesDb.close();
            }
        } else {
            message = context.getResources().getString(R.string.abort_number_not_ten_digits);
        }

        // additionalInfo is non-empty only after a prefix match, so one of done2 to done5 is set
        // and every branch builds the same text: part one, the number, part two, then the kept
        // pair.
        if (!additionalInfo.equals("")) {

            if (done2) {
                message = context.getResources().getString(R.string.maybe_spam_call_part_one) +
                        " " + phone + " " + context.getResources().getString(R.string.maybe_spam_call_part_two) + "\n\n" +
                        additionalInfo;
            } else if (done3) {
                message = context.getResources().getString(R.string.maybe_spam_call_part_one) +
                        " " + phone + " " + context.getResources().getString(R.string.maybe_spam_call_part_two) + "\n\n" +
                        additionalInfo;
            } else if (done4) {
                message = context.getResources().getString(R.string.maybe_spam_call_part_one) +
                        " " + phone + " " + context.getResources().getString(R.string.maybe_spam_call_part_two) + "\n\n" +
                        additionalInfo;
            } else if (done5) {
                message = context.getResources().getString(R.string.maybe_spam_call_part_one) +
                        " " + phone + " " + context.getResources().getString(R.string.maybe_spam_call_part_two) + "\n\n" +
                        additionalInfo;
            }

        } else if (!done1 && phone.length() == 10) {
            // Reached for a ten-digit number with no match at all; an exact match keeps its
            // message from above.
            message = context.getResources().getString(R.string.maybe_not_spam_call);
        }

        return message;
    }

    // Only partial (prefix) matches mark the number; an exact match just stops the search
    public Boolean isReportedPhone(String phone) {


        // spam stays false for numbers that are not ten digits and when none of the 9, 8 or 7
        // digit prefixes match.
        boolean spam = false;
        boolean done1 = false;
        boolean done2 = false;
        boolean done3 = false;


        if (phone.length() == 10) {

            // Quotes are doubled so the number stays inside the SQL literal
            final String checkPhone1 = phone.substring(0, 9).replace("'", "''");
            final String checkPhone2 = phone.substring(0, 8).replace("'", "''");
            final String checkPhone3 = phone.substring(0, 7).replace("'", "''");

            String selection;

            selection = "SELECT id, phone, name" +
                    " FROM reported_phones" +
                    " WHERE phone like '" + phone.replace("'", "''") + "'";

            final ReportedPhonesDb reportedPhonesDb = new ReportedPhonesDb(context);

            // The second argument is true here and false in getSpamMessage; this method only looks
            // at whether each returned list is empty.
            final ArrayList<String> spamPhones = reportedPhonesDb.queryReportedPhones(selection, true);
            reportedPhonesDb.close();
            for (int i = 0; i < spamPhones.size(); i++) {
                done1 = true;
            }

            if (!done1) {
                selection = "SELECT id, phone, name" +
                        " FROM reported_phones" +
                        " WHERE phone like '" + checkPhone1 + "%'";

                final ArrayList<String> spamPhones2 = reportedPhonesDb.queryReportedPhones(selection, true);
                for (int i = 0; i < spamPhones2.size(); i++) {
                    done2 = true;
                    spam = true;
                }
            }
            if (!done1 && !done2) {
                selection = "SELECT id, phone, name" +
                        " FROM reported_phones" +
                        " WHERE phone like '" + checkPhone2 + "%'";

                final ArrayList<String> spamPhones3 = reportedPhonesDb.queryReportedPhones(selection, true);
                for (int i = 0; i < spamPhones3.size(); i++) {
                    done3 = true;
                    spam = true;
                }
            }
            if (!done1 && !done2 && !done3) {
                selection = "SELECT id, phone, name" +
                        " FROM reported_phones" +
                        " WHERE phone like '" + checkPhone3 + "%'";

                final ArrayList<String> spamPhones4 = reportedPhonesDb.queryReportedPhones(selection, true);
                for (int i = 0; i < spamPhones4.size(); i++) {
                    spam = true;
                }
            }
        }

        return spam;
    }

    /**
     * Appends the message and a newline to the private file debug, creating the file if it is
     * absent; on failure it shows the write-error toast instead of throwing.
     */
    public void writeDebugLog(Context context, String message) {

        try {
            // MODE_APPEND keeps earlier lines, so the log keeps growing until clearDebugFile
            // removes it.
            final FileOutputStream outputStream = this.context.openFileOutput("debug", Context.MODE_APPEND);
            final OutputStreamWriter outputWriter = new OutputStreamWriter(outputStream);

            outputWriter.append(message).append("\n");
            outputWriter.close();
        } catch (Exception e) {
            Toast.makeText(this.context, this.context.getResources().getString(R.string.error_on_writing_file), Toast.LENGTH_SHORT).show();
        }
    }
}
