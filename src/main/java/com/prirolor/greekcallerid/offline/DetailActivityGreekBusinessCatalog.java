/*
 * Shows one business listing received through Intent extras and offers menu actions on it.
 * onCreate binds the views and copies ten string extras into fields. It then hides empty sections
 * through hideEmptyFields and renders each value with Html.fromHtml. onOptionsItemSelected reads
 * the same fields to build intents for adding a contact, dialing, opening a map, composing an
 * email or opening a website, so onCreate must set them before any menu action runs. The dial,
 * map, email and website actions check their value for emptiness first and show a toast instead of
 * launching.
 */
package com.prirolor.greekcallerid.offline;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.prirolor.greekcallerid.R;

public class DetailActivityGreekBusinessCatalog extends AppCompatActivity {

    /**
     * Value views are kept as fields because hideEmptyFields hides them, while the name, category
     * and phone views stay local to onCreate since they are never hidden.
     */
    private TextView streetText;
    private TextView faxText;
    private TextView emailText;
    private TextView websiteText;
    private TextView descriptionText;
    private TextView otherPhoneText;
    private TextView productDescriptionText;

    /**
     * Raw extra strings, rendered through Html.fromHtml for display but passed unchanged into the
     * contact, dial, map, email and website intents.
     */
    private String businessName;
    private String phone;
    private String category;
    private String address;
    private String otherPhones;
    private String fax;
    private String website;
    private String email;
    private String businessDesc;
    private String productDesc;

    /**
     * Label and divider views, one per section, so a whole section is hidden together as label,
     * line and value.
     */
    private TextView otherPhonesLabel;
    private TextView streetLabel;
    private TextView faxLabel;
    private TextView emailLabel;
    private TextView websiteLabel;
    private TextView descriptionLabel;

    private View streetLine;
    private View faxLine;
    private View emailLine;
    private View websiteLine;
    private View descriptionLine;
    private View otherPhonesLine;

    /**
     * Only the address is trimmed before the empty check, so an address of spaces is hidden while
     * a fax of a single space stays visible.
     */
    private void hideEmptyFields(){
        //if there are no details, do not show them, their labels or their lines
        if (address.trim().equals("")){
            streetLabel.setVisibility(View.GONE);
            streetLine.setVisibility(View.GONE);
            streetText.setVisibility(View.GONE);
        }
        if (fax.equals("")){
            faxLabel.setVisibility(View.GONE);
            faxLine.setVisibility(View.GONE);
            faxText.setVisibility(View.GONE);
        }
        if (email.equals("")){
            emailLabel.setVisibility(View.GONE);
            emailLine.setVisibility(View.GONE);
            emailText.setVisibility(View.GONE);
        }
        if (website.equals("")){
            websiteLabel.setVisibility(View.GONE);
            websiteLine.setVisibility(View.GONE);
            websiteText.setVisibility(View.GONE);
        }
        // The description section hides only when both texts are empty; with businessDesc "" and
        // productDesc "Shoes", the label, line and description view all stay.
        if (businessDesc.equals("") && productDesc.equals("")){
            descriptionLabel.setVisibility(View.GONE);
            descriptionLine.setVisibility(View.GONE);
            descriptionText.setVisibility(View.GONE);
        }
        if (otherPhones.equals("")){
            otherPhonesLabel.setVisibility(View.GONE);
            otherPhonesLine.setVisibility(View.GONE);
            otherPhoneText.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_offline_greek_business_catalog);

        TextView nameText = findViewById(R.id.tv_name);
        TextView categoryText = findViewById(R.id.tv_category);
        streetText = findViewById(R.id.tv_street);
        TextView phoneText = findViewById(R.id.tv_telephone);
        faxText = findViewById(R.id.tv_fax);
        emailText = findViewById(R.id.tv_email);
        websiteText = findViewById(R.id.tv_website);
        descriptionText = findViewById(R.id.tv_description);
        otherPhoneText = findViewById(R.id.tv_other_telephone);
        productDescriptionText = findViewById(R.id.tv_product_description);

        streetLabel = findViewById(R.id.tv_street_static);
        otherPhonesLabel = findViewById(R.id.tv_other_phone_static);
        faxLabel = findViewById(R.id.tv_fax_static);
        emailLabel = findViewById(R.id.tv_email_static);
        websiteLabel = findViewById(R.id.tv_website_static);
        descriptionLabel = findViewById(R.id.tv_description_static);

        streetLine = findViewById(R.id.line_street_static);
        faxLine = findViewById(R.id.line_fax_static);
        emailLine = findViewById(R.id.line_email_static);
        websiteLine = findViewById(R.id.line_website_static);
        descriptionLine = findViewById(R.id.line_description_static);
        otherPhonesLine = findViewById(R.id.line_other_phones_static);

        // The keys read here must match the ones the launching code puts into the intent, or the
        // fields receive null.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            businessName = bundle.getString("business_name");
            phone = bundle.getString("phone");
            category = bundle.getString("category");
            address = bundle.getString("address");
            otherPhones = bundle.getString("other_phones");
            fax = bundle.getString("fax");
            website = bundle.getString("website");
            email = bundle.getString("email");
            businessDesc = bundle.getString("business_desc");
            productDesc = bundle.getString("product_desc");
        }

        // Hidden sections still get their text below, so making one visible later would show the
        // right value without re-reading the extras.
        hideEmptyFields();

        // fromHtml interprets tags and entities, so a name stored as A &amp; B shows as A & B.
        nameText.setText(Html.fromHtml(businessName));
        categoryText.setText(Html.fromHtml(category));
        streetText.setText(Html.fromHtml(address));
        phoneText.setText(Html.fromHtml(phone));
        faxText.setText(Html.fromHtml(fax));
        emailText.setText(Html.fromHtml(email));
        websiteText.setText(Html.fromHtml(website));
        descriptionText.setText(Html.fromHtml(businessDesc));
        otherPhoneText.setText(Html.fromHtml(otherPhones));
        productDescriptionText.setText(Html.fromHtml(productDesc));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_offline_greek_business_catalog_details, menu);
        // Returning true makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar up button simply ends this activity, returning to whatever screen
            // launched it.
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_add_to_contacts:
                try{
                    // INSERT_OR_EDIT with the contact item type lets the user choose a new or an
                    // existing contact, prefilled with the name, trimmed address, phone and email.
                    Intent intent = new Intent(android.content.Intent.ACTION_INSERT_OR_EDIT);
                    intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                    intent.putExtra(ContactsContract.Intents.Insert.NAME, businessName);
                    intent.putExtra(ContactsContract.Intents.Insert.POSTAL, address.trim());
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
                    intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
                    // Notes join three fields with newlines; category Bakery, website shop.gr and
                    // an empty description give Bakery, shop.gr and a trailing empty line.
                    intent.putExtra(ContactsContract.Intents.Insert.NOTES, category + "\n" + website + "\n" + businessDesc);
                    startActivity(intent);
                } catch (ActivityNotFoundException e){
                    // Reached when no installed app handles the contact insert request.
                    Toast.makeText(this, getResources().getString(R.string.error_on_create_contact), Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.action_call_phone:
                // An empty phone never builds a tel: Uri; the toast explains why, and the item
                // still counts as handled.
                if(phone.equals("")){
                    Toast.makeText(this, getResources().getString(R.string.null_phone), Toast.LENGTH_SHORT).show();
                    return true;
                }
                try{
                    // ACTION_DIAL only opens the dialer with the number filled in, so no call
                    // permission is needed; phone 2101234567 gives tel:2101234567.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                    // The flag starts the dialer activity in its own task.
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(callIntent);

                } catch (ActivityNotFoundException e){
                    Toast.makeText(this, getResources().getString(R.string.error_on_action_dial), Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.action_search_address:
                // Trimmed the same way as in hideEmptyFields, so this action refuses exactly the
                // addresses whose section is hidden.
                if (address.trim().equals(""))
                    Toast.makeText(this, getResources().getString(R.string.null_address), Toast.LENGTH_SHORT).show();
                else{
                    Toast.makeText(this, getResources().getString(R.string.searching_on_map_please_wait), Toast.LENGTH_SHORT).show();
                    // The untrimmed address is encoded as the q query value of the maps link.
                    Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?q=" + Uri.encode(address));
                    // For the address Odos 5 the link ends in q=Odos%205, since encoding turns the
                    // space and any non-ASCII letters into percent escapes.
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    startActivity(mapIntent);
                }
                return true;
            case R.id.action_send_email:
                if(email.equals(""))
                    Toast.makeText(this, getResources().getString(R.string.null_email), Toast.LENGTH_SHORT).show();
                else {
                    // fromParts places the address as the mailto scheme-specific part; SENDTO with
                    // mailto limits the handlers to email apps, and the chooser shows the given
                    // title.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                            Uri.fromParts("mailto", email, null));
                    startActivity(Intent.createChooser(emailIntent,
                            getResources().getString(R.string.email_chooser_title)));
                }
                return true;
            case R.id.action_visit_website:
                if (website.equals("")){
                    Toast.makeText(this, getResources().getString(R.string.null_website), Toast.LENGTH_SHORT).show();
                } else {
                    // The stored website string is used as the full Uri; a bare host name gets
                    // http://, which a browser handles.
                    Uri webUri = Uri.parse(website);
                    if (webUri.getScheme() == null) webUri = Uri.parse("http://" + website);
                    Intent i = new Intent(Intent.ACTION_VIEW, webUri);
                    startActivity(i);
                }
                return true;
            default:
                // Items not handled here go to the superclass, which decides the return value.
                return super.onOptionsItemSelected(item);
        }
    }
}
