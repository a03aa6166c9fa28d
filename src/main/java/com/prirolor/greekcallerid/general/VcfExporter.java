/*
 * Writes contacts as vCard 3.0 text files, either many contacts from a flat string list or one
 * contact from separate fields, and can open the single-contact file in a viewer. Before Android
 * 10 both methods require mounted, writable external storage and write to its root. From Android
 * 10 they skip that check and write to the app-specific external files folder. Text values are
 * escaped for backslash, semicolon and comma before writing, and each method reports its outcome
 * by toast rather than by a return value or exception.
 */
package com.prirolor.greekcallerid.general;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.prirolor.greekcallerid.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

public class VcfExporter {

    public VcfExporter() {}

    /**
     * listToVcf holds five entries per contact: name, an entry that is not written, address, first
     * phone and second phone.
     */
    public void exportContactsToVcf(Context context, String fileName, ArrayList<String> listToVcf) {

        boolean mExternalStorageAvailable = true;
        boolean mExternalStorageWriteable = true;
        String state;

        // From Android 10 the storage state is not read, and both flags keep their initial value
        // of true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Get the external storage state to see if we can write or read
            state = Environment.getExternalStorageState();

            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                    mExternalStorageAvailable = mExternalStorageWriteable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // We can only read the media
                mExternalStorageAvailable = true;
                mExternalStorageWriteable = false;
            } else {
                // We can neither read nor write the media
                mExternalStorageAvailable = mExternalStorageWriteable = false;
            }
        }

        // Read-only media, removed media or any other state shows the storage-failure toast and
        // writes nothing.
        if (mExternalStorageAvailable && mExternalStorageWriteable) {

            File file;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                file = new File(Environment.getExternalStorageDirectory(), fileName + ".vcf");
            } else {
                // getExternalFilesDir(null) is the app's own folder on external storage.
                file = new File(context.getExternalFilesDir(null), fileName + ".vcf");
            }

            // FileWriter replaces an existing file with the same name and uses the platform
            // default encoding.
            try {
                //Contact init
                final FileWriter fw = new FileWriter(file);
                final BufferedWriter bfWriter = new BufferedWriter(fw);
                // Integer division drops an incomplete last group, so 12 entries give 2 contacts
                // and entries 10 and 11 are ignored.
                for (int i = 0; i < listToVcf.size() / 5; i++) {
                    bfWriter.append("BEGIN:VCARD\r\n");
                    bfWriter.write("VERSION:3.0\r\n");
                    String name = listToVcf.get(i * 5);
                    final String adress = listToVcf.get((i * 5) + 2);
                    final String tel1 = listToVcf.get((i * 5) + 3);
                    final String tel2 = listToVcf.get((i * 5) + 4);

                    // Backslashes are escaped first so the backslashes added for semicolons and
                    // commas are not doubled; for example, a;b\c becomes a\;b\\c.
                    name = name.replace("\\", "\\\\");
                    name = name.replace(";", "\\;");
                    name = name.replace(",", "\\,");

                    final String addressV = adress.replace("\\", "\\\\");
                    final String adressVcf = addressV.replace(";", "\\;");
                    final String adressVcf2 = adressVcf.replace(",", "\\,");

                    String tel1v = tel1.replace("\\", "\\\\");
                    tel1v = tel1v.replace(";", "\\;");
                    final String tel1v2 = tel1v.replace(",", "\\,");

                    String tel2v = tel2.replace("\\", "\\\\");
                    tel2v = tel2v.replace(";", "\\;");
                    final String tel2v2 = tel2v.replace(",", "\\,");

                    // N has five parts and the name fills the first one, the family name; FN
                    // repeats it as the display name.
                    bfWriter.write("N:" + name + ";;;;\r\n");
                    bfWriter.write("FN:" + name + "\r\n");
                    bfWriter.write("TEL;TYPE=WORK,VOICE:" + tel1v2 + "\r\n");
                    bfWriter.write("TEL;TYPE=HOME,VOICE:" + tel2v2 + "\r\n");
                    // ADR has seven parts; the two leading semicolons put the address in the third
                    // part, the street, and four more semicolons follow.
                    bfWriter.write("ADR;TYPE=WORK:;;" + adressVcf2 + ";;;;\r\n");
                    bfWriter.write("END:VCARD\r\n");
                }
                bfWriter.flush();
                bfWriter.close();
                    Toast.makeText(context, context.getResources().getString(R.string.save_vcf_to_sd_success),
                            Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                // Any exception, such as a null entry in the list or a file that cannot be
                // created, shows the write-error toast.
                Toast.makeText(context, context.getResources().getString(R.string.error_on_writing_file), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.sd_state_failed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes one contact to vcfName.vcf and, if asked, opens it with ACTION_VIEW. email becomes
     * EMAIL and website becomes URL. Every text field must be non-null.
     */
    public void saveContactAsVcf(
            Context context,
            Boolean openAfterSave,
            String vcfName,
            String name,
            String organization,
            String tel1,
            String tel2,
            String address,
            String email,
            String website
    ) {

        // A name over 40 characters is cut to its first 35, so a 41-character name becomes 35 long
        // while a 38-character name is kept whole.
        if (vcfName.length() > 40) {
            vcfName = vcfName.substring(0, 35);
        }

        // Strips characters that common file systems reject in file names, then trims; a name that
        // ends up empty becomes contact.
        vcfName = vcfName.replace("\\", "");
        vcfName = vcfName.replace("/", "");
        vcfName = vcfName.replace(":", "");
        vcfName = vcfName.replace("*", "");
        vcfName = vcfName.replace("?", "");
        vcfName = vcfName.replace("\"", "");
        vcfName = vcfName.replace("<", "");
        vcfName = vcfName.replace(">", "");
        vcfName = vcfName.replace("|", "");
        vcfName = vcfName.replace("%", "");
        vcfName = vcfName.trim();

        if (vcfName.equals("")) {
            vcfName = "contact";
        }

        // Uses the same escaping as exportContactsToVcf on every field; a null field throws
        // NullPointerException here, before any file is written.
        name = name.replace("\\", "\\\\");
        name = name.replace(";", "\\;");
        name = name.replace(",", "\\,");

        organization = organization.replace("\\", "\\\\");
        organization = organization.replace(";", "\\;");
        organization = organization.replace(",", "\\,");

        tel1 = tel1.replace("\\", "\\\\");
        tel1 = tel1.replace(";", "\\;");
        tel1 = tel1.replace(",", "\\,");

        tel2 = tel2.replace("\\", "\\\\");
        tel2 = tel2.replace(";", "\\;");
        tel2 = tel2.replace(",", "\\,");

        address = address.replace("\\", "\\\\");
        address = address.replace(";", "\\;");
        address = address.replace(",", "\\,");

        email = email.replace("\\", "\\\\");
        email = email.replace(";", "\\;");
        email = email.replace(",", "\\,");

        website = website.replace("\\", "\\\\");
        website = website.replace(";", "\\;");
        website = website.replace(",", "\\,");

        boolean mExternalStorageAvailable = true;
        boolean mExternalStorageWriteable = true;
        String state;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Get the external storage state to see if we can write or read
            state = Environment.getExternalStorageState();

            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                mExternalStorageAvailable = mExternalStorageWriteable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // We can only read the media
                mExternalStorageAvailable = true;
                mExternalStorageWriteable = false;
            } else {
                // We can neither read nor write the media
                mExternalStorageAvailable = mExternalStorageWriteable = false;
            }
        }

        if (mExternalStorageAvailable && mExternalStorageWriteable) {

            File file;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Reusing a vcfName overwrites the earlier file, so saving two contacts under one
                // name keeps only the second.
                file = new File(Environment.getExternalStorageDirectory(), vcfName + ".vcf");
            } else {
                file = new File(context.getExternalFilesDir(null), vcfName + ".vcf");
            }

            try {
                //Contact init
                final FileWriter fw = new FileWriter(file);
                final BufferedWriter bfWriter = new BufferedWriter(fw);

                bfWriter.append("BEGIN:VCARD\r\n");
                bfWriter.write("VERSION:3.0\r\n");

                bfWriter.write("N:" + name + ";;;;\r\n");
                bfWriter.write("FN:" + name + "\r\n");
                bfWriter.write("ORG:" + organization + "\r\n");
                bfWriter.write("TEL;TYPE=WORK,VOICE:" + tel1 + "\r\n");
                bfWriter.write("TEL;TYPE=HOME,VOICE:" + tel2 + "\r\n");
                bfWriter.write("ADR;TYPE=WORK:;;" + address + ";;;;\r\n");
                bfWriter.write("EMAIL;TYPE=PREF,INTERNET:" + email + "\r\n");
                bfWriter.write("URL:" + website + "\r\n");
                bfWriter.write("END:VCARD\r\n");
                bfWriter.flush();
                bfWriter.close();
                // openAfterSave is unboxed here; a null value throws inside the try and ends in
                // the write-error toast after the file is already written.
                if (openAfterSave) {
                    // The file is already written when the viewer starts. If starting it throws,
                    // the error toast shows instead of the success toast. From Android 7 on a
                    // file:// URI may not leave the app, so the viewer gets a content URI.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // getUriForFile throws unless a FileProvider with the authority
                    // <package>.fileprovider is declared and its configured paths cover this file.
                    intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file), "text/x-vcard");
                    // The viewer needs this flag to read the content URI, because the file belongs
                    // to this app.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(intent);
                }
                Toast.makeText(context, context.getResources().getString(R.string.save_vcf_to_sd_success),
                        Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                Toast.makeText(context, context.getResources().getString(R.string.error_on_writing_file), Toast.LENGTH_SHORT).show();
            }
        } else {
                Toast.makeText(context, context.getResources().getString(R.string.sd_state_failed), Toast.LENGTH_LONG).show();
        }
    }
}
