/*
 * Adds one contact to the stored contact list. It loads mycontacts.txt through ListStorage, puts
 * the five fields in front of the existing entries, saves the list back and shows a toast. Each
 * call reads and writes the file on its own, so the field holds the list only during the call.
 */
package com.prirolor.greekcallerid.contacts;

import android.content.Context;
import android.widget.Toast;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.general.ListStorage;

import java.util.ArrayList;

public class ContactSaver {

    private ArrayList<String> contacts = new ArrayList<>();

    public void addContact(Context context, String name, String comment, String address, String phone, String mobile) {
        contacts.clear();
        contacts = new ListStorage(context).loadList(context, "mycontacts.txt");

        String nameF, addressF, phoneF, mobileF;

        // without a comment a blank is stored in its place
        if (comment == null) {
            comment = " ";
        }
        // Name, address, phone and mobile follow the same rule, so all five stored entries are
        // non-null.
        if (name == null) {
            nameF = " ";
        } else {
            nameF = name;
        }

        if (address == null) {
            addressF = " ";
        } else {
            addressF = address;
        }

        if (phone == null) {
            phoneF = " ";
        } else {
            phoneF = phone;
        }

        if (mobile == null) {
            mobileF = " ";
        } else {
            mobileF = mobile;
        }

        // the new contact goes to the top of the list
        contacts.add(0, mobileF);
        // Each insert at index 0 pushes the earlier ones right, so adding mobile first and name
        // last leaves name, comment, address, phone and mobile at indices 0 to 4.
        contacts.add(0, phoneF);
        contacts.add(0, addressF);
        contacts.add(0, comment);
        contacts.add(0, nameF);

        new ListStorage(context).saveList(context, "mycontacts.txt", contacts);

        Toast.makeText(context, context.getResources().getString(R.string.successfully_added), Toast.LENGTH_SHORT).show();
    }
}
