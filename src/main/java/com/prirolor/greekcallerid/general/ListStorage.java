/*
 * Keeps a list of strings in a private app file with a simple binary layout: an int count followed
 * by that many strings in DataOutputStream.writeUTF form. loadList reads that layout and saveList
 * writes it. When the file is absent, loadList also creates it holding a zero count, so later
 * loads find a valid empty list. Both methods replace the stored context with the one passed in,
 * and both report I/O errors by toast instead of throwing.
 */
package com.prirolor.greekcallerid.general;

import android.content.Context;
import android.widget.Toast;

import com.prirolor.greekcallerid.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ListStorage {

    private Context context;

    public ListStorage(Context context) {
        this.context = context;
    }

    // Returns a list of string from file
    public ArrayList<String> loadList(Context context, String filePath) {

        this.context = context;

        final ArrayList<String> arrTmp = new ArrayList<String>();

        // filePath is a plain name inside the app's files folder, not a full path, since
        // openFileInput and openFileOutput reject path separators.
        if (this.context.getFileStreamPath(filePath).exists()) {
            try (final FileInputStream fis = this.context.openFileInput(filePath);
                 final DataInputStream in = new DataInputStream(fis)) {

                final int size = in.readInt();

                for (int i = 0; i < size; i++) {
                    arrTmp.add(in.readUTF());
                }

                in.close();

            } catch (IOException io) {
                // On a read error the strings read so far are still returned, so a truncated file
                // yields a shorter list rather than none.
                Toast.makeText(this.context, this.context.getResources().getString(R.string.error_on_reading_file), Toast.LENGTH_SHORT).show();
            }
        } else {
            // If we didn't find the file we create a new one.
            // MODE_PRIVATE replaces any existing content.
            try (final FileOutputStream fos = this.context.openFileOutput(filePath, Context.MODE_PRIVATE);
                 final DataOutputStream out = new DataOutputStream(fos)) {

                out.writeInt(arrTmp.size());

                for (String stringTmp : arrTmp) {
                    out.writeUTF(stringTmp);
                }

                out.flush();
                out.close();
            } catch (IOException io) {
                Toast.makeText(this.context, this.context.getResources().getString(R.string.error_on_writing_file), Toast.LENGTH_SHORT).show();
            }
        }

        return arrTmp;
    }

    // Writes the array-list string to the file.
    public void saveList(Context context, String filePath, ArrayList<String> arrTmp) {

        this.context = context;

        try (final FileOutputStream fos = context.openFileOutput(filePath, Context.MODE_PRIVATE);
             final DataOutputStream out = new DataOutputStream(fos)) {

            // writeUTF fails for a string whose encoded form exceeds 65535 bytes; that IOException
            // ends in the write-error toast and leaves the entries written before it in the file.
            out.writeInt(arrTmp.size());

            for (String stringTmp : arrTmp) {
                out.writeUTF(stringTmp);
            }

            out.flush();
            out.close();
        } catch (IOException io) {
            Toast.makeText(this.context, this.context.getResources().getString(R.string.error_on_writing_file), Toast.LENGTH_SHORT).show();
        }
    }
}
