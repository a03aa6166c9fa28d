/*
 * Shows a list of phone contacts for one country and opens the phone dialer with the number of the
 * tapped row. The country comes from a stored preference. onCreate reads that preference and calls
 * exactly one loader. The loader fills three parallel lists: a label, a formatted number for
 * display and a digits-only number for dialing. Labels and display numbers are then bound to the
 * list view. The click handler uses the tapped row's position to index the dial list, so all three
 * lists must stay the same length and order, and a loader must finish before the adapter is built.
 */
package com.prirolor.greekcallerid.features;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.adapters.EmergencyCallsAdapter;

import com.prirolor.greekcallerid.R;

import java.util.ArrayList;

/**
 * Acts as its own item click listener, so the row taps registered in onCreate arrive in
 * onItemClick below.
 */
public class EmergencyCalls extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Localized row titles read from string resources; index i here belongs with index i in the
     * two number lists.
     */
    private final ArrayList<String> labels = new ArrayList<>();
    /**
     * Human-readable numbers handed to the adapter; they may hold spaces, slashes, parentheses,
     * letters, ranges or several alternatives, so they are never dialed directly.
     */
    private final ArrayList<String> displayNumbers = new ArrayList<>();
    /**
     * Numbers actually sent to the dialer, kept apart from the display text and never passed to
     * the adapter; only onItemClick reads them, by row position.
     */
    private final ArrayList<String> dialNumbers = new ArrayList<>();
    /**
     * Assigned in onCreate only after a loader has run; it is null before that, so setUpAdapter
     * and the click listener cannot be wired any earlier.
     */
    private ListView resultsView;

    /**
     * Appends the Australian entries. Like every loader, each entry is one add to each of the
     * three lists, in the same order, which keeps their indices aligned; adding to one list and
     * not the others would shift the dialed number of every later row.
     */
    private void loadAustraliaContacts() {
        this.labels.add(this.getResources().getString(R.string.aus_police));
        // Display and dial values are identical when the number carries no formatting.
        this.displayNumbers.add("000");
        this.dialNumbers.add("000");

        this.labels.add(this.getResources().getString(R.string.aus_assistance));
        // Shown as "132 500" but dialed as "132500"; the dial form drops the grouping spaces.
        this.displayNumbers.add("132 500");
        this.dialNumbers.add("132500");

        this.labels.add(this.getResources().getString(R.string.aus_police_attendance));
        this.displayNumbers.add("131 444");
        this.dialNumbers.add("131444");

        this.labels.add(this.getResources().getString(R.string.aus_helpline_inside));
        this.displayNumbers.add("1300 555 135");
        this.dialNumbers.add("1300555135");

        this.labels.add(this.getResources().getString(R.string.aus_helpline_outside));
        this.displayNumbers.add("+61 26261 3305");
        // The leading plus sign is kept in the dial string, so the tel: URI carries the
        // international form of the number.
        this.dialNumbers.add("+61262613305");
    }

    /**
     * Appends the Cyprus entries; 112 is added first, so it becomes row 0 on screen.
     */
    private void loadCyprusContacts() {
        this.labels.add(this.getResources().getString(R.string.evropaikos_ektaktis_anagis));
        this.displayNumbers.add("112");
        this.dialNumbers.add("112");

        this.labels.add(this.getResources().getString(R.string.ad_leykosia));
        this.displayNumbers.add("22 80 20 20");
        // "22 80 20 20" is shown while "22802020" is dialed, the same digits without spaces.
        this.dialNumbers.add("22802020");

        this.labels.add(this.getResources().getString(R.string.ad_lemesos));
        this.displayNumbers.add("25 80 50 50");
        this.dialNumbers.add("25805050");

        this.labels.add(this.getResources().getString(R.string.ad_larnaka));
        this.displayNumbers.add("24 80 40 40");
        this.dialNumbers.add("24804040");

        this.labels.add(this.getResources().getString(R.string.ad_pafos));
        this.displayNumbers.add("26 80 60 60");
        this.dialNumbers.add("26806060");

        this.labels.add(this.getResources().getString(R.string.ad_ammoxostos));
        this.displayNumbers.add("23 80 30 30");
        this.dialNumbers.add("23803030");

        this.labels.add(this.getResources().getString(R.string.politis));
        this.displayNumbers.add("1460");
        this.dialNumbers.add("1460");

        this.labels.add(this.getResources().getString(R.string.anafora_dasikon));
        this.displayNumbers.add("1407");
        this.dialNumbers.add("1407");

        this.labels.add(this.getResources().getString(R.string.anafora_blabon_pagiprios));
        this.displayNumbers.add("1800");
        this.dialNumbers.add("1800");

        this.labels.add(this.getResources().getString(R.string.plhroforisi_farmakon));
        this.displayNumbers.add("1401");
        this.dialNumbers.add("1401");

        this.labels.add(this.getResources().getString(R.string.iatriki_boithia));
        this.displayNumbers.add("1400");
        this.dialNumbers.add("1400");

        this.labels.add(this.getResources().getString(R.string.aids));
        this.displayNumbers.add("22305155");
        this.dialNumbers.add("22305155");

        this.labels.add(this.getResources().getString(R.string.narkotika));
        this.displayNumbers.add("1410");
        this.dialNumbers.add("1410");

        this.labels.add(this.getResources().getString(R.string.farmakia_lefkosia));
        this.displayNumbers.add("90 90 14 02");
        this.dialNumbers.add("90901402");

        this.labels.add(this.getResources().getString(R.string.farmakia_lemesos));
        this.displayNumbers.add("90 90 14 05");
        this.dialNumbers.add("90901405");

        this.labels.add(this.getResources().getString(R.string.farmakia_larnaka));
        this.displayNumbers.add("90 90 14 04");
        this.dialNumbers.add("90901404");

        this.labels.add(this.getResources().getString(R.string.farmakia_pafos));
        this.displayNumbers.add("90 90 14 06");
        this.dialNumbers.add("90901406");

        this.labels.add(this.getResources().getString(R.string.farmakia_ammoxostos));
        this.displayNumbers.add("90 90 14 03");
        this.dialNumbers.add("90901403");

        this.labels.add(this.getResources().getString(R.string.aeroporika_atiximata));
        this.displayNumbers.add("1441");
        this.dialNumbers.add("1441");

        this.labels.add(this.getResources().getString(R.string.aerodromio_larnaka));
        // Both airport entries share one number; rows are matched by position, not by number, so
        // they stay separate rows that dial the same digits.
        this.displayNumbers.add("77 77 88 33");
        this.dialNumbers.add("77778833");

        this.labels.add(this.getResources().getString(R.string.aerodromio_pafos));
        this.displayNumbers.add("77 77 88 33");
        this.dialNumbers.add("77778833");

        this.labels.add(this.getResources().getString(R.string.kedro_titlef_exipiretisis));
        this.displayNumbers.add("132");
        this.dialNumbers.add("132");

        this.labels.add(this.getResources().getString(R.string.anafora_blabon));
        this.displayNumbers.add("80000197");
        this.dialNumbers.add("80000197");

        this.labels.add(this.getResources().getString(R.string.plhrofories_katalogou));
        this.displayNumbers.add("11892");
        this.dialNumbers.add("11892");
    }

    /**
     * Appends the German entries. The display strings use area-code notation with slashes or
     * parentheses, while the dial strings hold the same digits run together.
     */
    private void loadGermanyContacts() {
        this.labels.add(this.getResources().getString(R.string.evropaikos_ektaktis_anagis));
        this.displayNumbers.add("112");
        this.dialNumbers.add("112");

        this.labels.add(this.getResources().getString(R.string.police));
        this.displayNumbers.add("110");
        this.dialNumbers.add("110");

        this.labels.add(this.getResources().getString(R.string.medical_assistance));
        // "01805/19 12 12" becomes "01805191212" by dropping the slash and the spaces.
        this.displayNumbers.add("01805/19 12 12");
        this.dialNumbers.add("01805191212");

        this.labels.add(this.getResources().getString(R.string.pharmacy));
        this.displayNumbers.add("089/59 44 75");
        this.dialNumbers.add("089594475");

        this.labels.add(this.getResources().getString(R.string.emergency_hearing));
        this.displayNumbers.add("089/1 92 94");
        this.dialNumbers.add("08919294");

        this.labels.add(this.getResources().getString(R.string.ambulance));
        this.displayNumbers.add("115");
        this.dialNumbers.add("115");

        this.labels.add(this.getResources().getString(R.string.national_directory));
        this.displayNumbers.add("11833");
        this.dialNumbers.add("11833");

        this.labels.add(this.getResources().getString(R.string.national_directory_eng));
        this.displayNumbers.add("11837");
        this.dialNumbers.add("11837");

        this.labels.add(this.getResources().getString(R.string.international_directory));
        this.displayNumbers.add("11834");
        this.dialNumbers.add("11834");

        this.labels.add(this.getResources().getString(R.string.central_information));
        // Parentheses and spaces are dropped, so "(0180) 5 10 11 12" dials as "01805101112".
        this.displayNumbers.add("(0180) 5 10 11 12");
        this.dialNumbers.add("01805101112");

        this.labels.add(this.getResources().getString(R.string.road_adac));
        this.displayNumbers.add("(01802) 22 22 22");
        this.dialNumbers.add("01802222222");

        this.labels.add(this.getResources().getString(R.string.road_ace));
        this.displayNumbers.add("(01802) 34 35 36");
        this.dialNumbers.add("01802343536");

        this.labels.add(this.getResources().getString(R.string.road_avd));
        this.displayNumbers.add("(0691) 66060");
        this.dialNumbers.add("069166060");

        this.labels.add(this.getResources().getString(R.string.rescue_club));
        this.displayNumbers.add("(0711) 70 10 70");
        this.dialNumbers.add("0711701070");

        this.labels.add(this.getResources().getString(R.string.poison_help_line));
        this.displayNumbers.add("(0761) 192 40");
        this.dialNumbers.add("076119240");

        this.labels.add(this.getResources().getString(R.string.berlin_lost_property));
        this.displayNumbers.add("(030) 69 65");
        this.dialNumbers.add("0306965");

        this.labels.add(this.getResources().getString(R.string.disabled_travelers));
        this.displayNumbers.add("(0511) 56 70");
        this.dialNumbers.add("05115670");

        this.labels.add(this.getResources().getString(R.string.goethe_institute));
        this.displayNumbers.add("(089) 15 92 10 ");
        this.dialNumbers.add("089159210");

        this.labels.add(this.getResources().getString(R.string.alcoholics_anonymous));
        this.displayNumbers.add("(089) 316 95 00");
        this.dialNumbers.add("0893169500");

        this.labels.add(this.getResources().getString(R.string.german_youth_hostel));
        this.displayNumbers.add("(05231) 99360");
        this.dialNumbers.add("0523199360");

        this.labels.add(this.getResources().getString(R.string.operator));
        this.displayNumbers.add("(0180) 2001033");
        this.dialNumbers.add("01802001033");

        this.labels.add(this.getResources().getString(R.string.aids_help));
        this.displayNumbers.add("(030) 690 08 70");
        this.dialNumbers.add("0306900870");
    }

    /**
     * Appends the Greek entries, which are also loaded for any stored country value the switch in
     * onCreate does not recognize. Row order follows the order of these calls, so 166 is row 0 and
     * 112 is row 5.
     */
    private void loadGreeceContacts() {
        this.labels.add(this.getResources().getString(R.string.amesi_bothia));
        this.displayNumbers.add("166");
        this.dialNumbers.add("166");

        this.labels.add(this.getResources().getString(R.string.kedro_dilitiriaseon));
        this.displayNumbers.add("210 7793777");
        this.dialNumbers.add("2107793777");

        this.labels.add(this.getResources().getString(R.string.efimerevoda));
        this.displayNumbers.add("14944");
        this.dialNumbers.add("14944");

        this.labels.add(this.getResources().getString(R.string.protes_boithies));
        this.displayNumbers.add("210 6467811");
        this.dialNumbers.add("2106467811");

        this.labels.add(this.getResources().getString(R.string.amesi_drasi));
        this.displayNumbers.add("100");
        this.dialNumbers.add("100");

        this.labels.add(this.getResources().getString(R.string.evropaikos_ektaktis_anagis));
        this.displayNumbers.add("112");
        this.dialNumbers.add("112");

        this.labels.add(this.getResources().getString(R.string.ekab));
        this.displayNumbers.add("213 214 3000");
        this.dialNumbers.add("2132143000");

        this.labels.add(this.getResources().getString(R.string.pirosvestiki));
        this.displayNumbers.add("199");
        this.dialNumbers.add("199");

        this.labels.add(this.getResources().getString(R.string.ika));
        // The display lists alternatives in parentheses, but only the first, 14884, is dialed; the
        // others can only be read.
        this.displayNumbers.add("14884 (14554, 14784, 14900)");
        this.dialNumbers.add("14884");

        this.labels.add(this.getResources().getString(R.string.ypourgio_igias));
        // A range such as "5232821-9" is shown, and the dial string uses its first number,
        // 2105232821.
        this.displayNumbers.add("210 5232821-9");
        this.dialNumbers.add("2105232821");

        this.labels.add(this.getResources().getString(R.string.ypourgio_igias_second));
        this.displayNumbers.add("210 5249011");
        this.dialNumbers.add("2105249011");

        this.labels.add(this.getResources().getString(R.string.keelkpno));
        this.displayNumbers.add("210 5212000");
        this.dialNumbers.add("2105212000");

        this.labels.add(this.getResources().getString(R.string.keelkpno2));
        this.displayNumbers.add("210 8899000");
        this.dialNumbers.add("2108899000");

        this.labels.add(this.getResources().getString(R.string.erithros_stavros));
        this.displayNumbers.add("210 3603449");
        this.dialNumbers.add("2103603449");

        this.labels.add(this.getResources().getString(R.string.organismos_metamosxefseon));
        this.displayNumbers.add("1147");
        this.dialNumbers.add("1147");

        this.labels.add(this.getResources().getString(R.string.kedro_aimodosias));
        this.displayNumbers.add("210 2410000");
        this.dialNumbers.add("2102410000");

        this.labels.add(this.getResources().getString(R.string.ekka));
        this.displayNumbers.add("197");
        this.dialNumbers.add("197");

        this.labels.add(this.getResources().getString(R.string.prostasia_kofalalon));
        this.displayNumbers.add("210 6465603");
        this.dialNumbers.add("2106465603");

        this.labels.add(this.getResources().getString(R.string.igionomiko_kedro));
        this.displayNumbers.add("210 8842411-13");
        this.dialNumbers.add("2108842411");

        this.labels.add(this.getResources().getString(R.string.giatroi_tou_kosmou));
        this.displayNumbers.add("210 3213150");
        this.dialNumbers.add("2103213150");

        this.labels.add(this.getResources().getString(R.string.giatri_xoris_sinora));
        this.displayNumbers.add("210 5200500 ");
        this.dialNumbers.add("2105200500");

        this.labels.add(this.getResources().getString(R.string.keethea));
        this.displayNumbers.add("1145");
        this.dialNumbers.add("1145");

        this.labels.add(this.getResources().getString(R.string.organismos_kata_narkotikon));
        this.displayNumbers.add("1031");
        this.dialNumbers.add("1031");

        this.labels.add(this.getResources().getString(R.string.to_xamogelo_tou_paidiou));
        this.displayNumbers.add("1056");
        this.dialNumbers.add("1056");

        this.labels.add(this.getResources().getString(R.string.xorio_sos));
        this.displayNumbers.add("210 3313661-3 ");
        this.dialNumbers.add("2103313661");

        this.labels.add(this.getResources().getString(R.string.grammi_zois_sos));
        this.displayNumbers.add("1065");
        this.dialNumbers.add("1065");

        this.labels.add(this.getResources().getString(R.string.simbouleytikos_stathmos_aids));
        this.displayNumbers.add("210 7222222");
        this.dialNumbers.add("2107222222");

        this.labels.add(this.getResources().getString(R.string.exipiretisi_ote));
        this.displayNumbers.add("13888");
        this.dialNumbers.add("13888");

        this.labels.add(this.getResources().getString(R.string.tilefonikos_katalogos_ote));
        this.displayNumbers.add("11888");
        this.dialNumbers.add("11888");

        this.labels.add(this.getResources().getString(R.string.blabes_ote));
        this.displayNumbers.add("121");
        this.dialNumbers.add("121");

        this.labels.add(this.getResources().getString(R.string.blabes_ote_second));
        this.displayNumbers.add("13888");
        this.dialNumbers.add("13888");

        this.labels.add(this.getResources().getString(R.string.deh));
        this.displayNumbers.add("10500");
        this.dialNumbers.add("10500");

        this.labels.add(this.getResources().getString(R.string.eydap));
        this.displayNumbers.add("1022");
        this.dialNumbers.add("1022");

        this.labels.add(this.getResources().getString(R.string.kep));
        this.displayNumbers.add("1500");
        this.dialNumbers.add("1500");

        this.labels.add(this.getResources().getString(R.string.ypiresia_kep));
        this.displayNumbers.add("1502");
        this.dialNumbers.add("1502");

        this.labels.add(this.getResources().getString(R.string.kedro_kofon));
        this.displayNumbers.add("18855");
        this.dialNumbers.add("18855");

        this.labels.add(this.getResources().getString(R.string.exipiretis_tou_politi));
        this.displayNumbers.add("195");
        this.dialNumbers.add("195");

        this.labels.add(this.getResources().getString(R.string.sinigoros_tou_politi));
        this.displayNumbers.add("801 1125000");
        this.dialNumbers.add("8011125000");

        this.labels.add(this.getResources().getString(R.string.sinigoros_tou_politi_second));
        this.displayNumbers.add("210 7289600");
        this.dialNumbers.add("2107289600");

        this.labels.add(this.getResources().getString(R.string.grammateia_tou_katanaloti));
        this.displayNumbers.add("1520");
        this.dialNumbers.add("1520");

        this.labels.add(this.getResources().getString(R.string.neo_inka));
        this.displayNumbers.add("210 9577422");
        this.dialNumbers.add("2109577422");

        this.labels.add(this.getResources().getString(R.string.kedro_dioikitikon_pliroorion));
        this.displayNumbers.add("1464");
        this.dialNumbers.add("1464");

        this.labels.add(this.getResources().getString(R.string.deltio_kerou));
        // Several rows in this list share 14944; each one still dials by its own position.
        this.displayNumbers.add("14944");
        this.dialNumbers.add("14944");

        this.labels.add(this.getResources().getString(R.string.ora_ellados));
        this.displayNumbers.add("14844");
        this.dialNumbers.add("14844");

        this.labels.add(this.getResources().getString(R.string.kteo));
        this.displayNumbers.add("14944");
        this.dialNumbers.add("14944");

        this.labels.add(this.getResources().getString(R.string.dromologia));
        this.displayNumbers.add("14944");
        this.dialNumbers.add("14944");

        this.labels.add(this.getResources().getString(R.string.eleftherios_benizelos));
        this.displayNumbers.add("210 3530000");
        this.dialNumbers.add("2103530000");

        this.labels.add(this.getResources().getString(R.string.oasa));
        this.displayNumbers.add("185");
        this.dialNumbers.add("185");

        this.labels.add(this.getResources().getString(R.string.hsap));
        this.displayNumbers.add("210 3248311-7");
        this.dialNumbers.add("2103248311");

        this.labels.add(this.getResources().getString(R.string.amel));
        this.displayNumbers.add("210 5194012");
        this.dialNumbers.add("2105194012");

        this.labels.add(this.getResources().getString(R.string.amel_second));
        this.displayNumbers.add("210 3279630");
        this.dialNumbers.add("2103279630");

        this.labels.add(this.getResources().getString(R.string.ose));
        this.displayNumbers.add("1110");
        this.dialNumbers.add("1110");

        this.labels.add(this.getResources().getString(R.string.elta));
        this.displayNumbers.add("800 1182000");
        this.dialNumbers.add("8001182000");

        this.labels.add(this.getResources().getString(R.string.elta_second));
        this.displayNumbers.add("210 3353100");
        this.dialNumbers.add("2103353100");

        this.labels.add(this.getResources().getString(R.string.limeniko_soma));
        this.displayNumbers.add("108");
        this.dialNumbers.add("108");

        this.labels.add(this.getResources().getString(R.string.troxaia_athinon));
        this.displayNumbers.add("210 5284000");
        this.dialNumbers.add("2105284000");

        this.labels.add(this.getResources().getString(R.string.troxaia_peiraia));
        // For a range like "4139240-41" the dial string again takes the first number, giving
        // 2104139240.
        this.displayNumbers.add("210 4139240-41");
        this.dialNumbers.add("2104139240");

        this.labels.add(this.getResources().getString(R.string.touristiki_astinomia));
        this.displayNumbers.add("171");
        this.dialNumbers.add("171");

        this.labels.add(this.getResources().getString(R.string.aditromakratiki));
        this.displayNumbers.add("170");
        this.dialNumbers.add("170");

        this.labels.add(this.getResources().getString(R.string.dioxi_narkotikon));
        this.displayNumbers.add("109");
        this.dialNumbers.add("109");

        this.labels.add(this.getResources().getString(R.string.stratonomia_athinon));
        this.displayNumbers.add("210 6011555");
        this.dialNumbers.add("2106011555");

        this.labels.add(this.getResources().getString(R.string.gr_aeronomia));
        this.displayNumbers.add("210 9642000");
        this.dialNumbers.add("2109642000");

        this.labels.add(this.getResources().getString(R.string.gr_agoranomia));
        this.displayNumbers.add("210 3840859");
        this.dialNumbers.add("2103840859");

        this.labels.add(this.getResources().getString(R.string.gr_prostasia_agrion_zwwn));
        this.displayNumbers.add("210 9510075");
        this.dialNumbers.add("2109510075");

        this.labels.add(this.getResources().getString(R.string.evropaiki_grami_gia_exafnismena_pedia));
        this.displayNumbers.add("116000");
        this.dialNumbers.add("116000");
    }

    /**
     * Builds the adapter from the labels and display numbers only. It must run after a loader has
     * filled them and after resultsView has been found.
     */
    private void setUpAdapter() {
        EmergencyCallsAdapter adapter = new EmergencyCallsAdapter(this, this.labels, this.displayNumbers);

        // From here the list view draws its rows from the adapter, and the tapped position
        // reported to onItemClick matches the index in the lists.
        this.resultsView.setAdapter(adapter);
    }

    /**
     * Appends the US entries. Several display strings show letter mnemonics or two forms; the dial
     * strings hold only the digits.
     */
    private void loadUsaContacts() {
        this.labels.add(this.getResources().getString(R.string.emergency));
        this.displayNumbers.add("911");
        this.dialNumbers.add("911");

        this.labels.add(this.getResources().getString(R.string.cris_lifline));
        // "(800) 273-TALK (8255)" dials as "8002738255": the digit form given in parentheses
        // replaces the letters.
        this.displayNumbers.add("(800) 273-TALK (8255)");
        this.dialNumbers.add("8002738255");

        this.labels.add(this.getResources().getString(R.string.drugs));
        this.displayNumbers.add("(800) 662 HELP (4357)");
        this.dialNumbers.add("8006624357");

        this.labels.add(this.getResources().getString(R.string.hiv_aids));
        // When the display shows two forms joined by a slash, only the numeric one is dialed.
        this.displayNumbers.add("(800) CDC-INFO / (800) 232-4636");
        this.dialNumbers.add("8002324636");

        this.labels.add(this.getResources().getString(R.string.national_child_abuse));
        this.displayNumbers.add("(800) 4-A-Child  / (800) 422-4453");
        this.dialNumbers.add("8004224453");

        this.labels.add(this.getResources().getString(R.string.domestic_violence));
        this.displayNumbers.add("(800) 799-SAFE (7233)");
        this.dialNumbers.add("8007997233");

        this.labels.add(this.getResources().getString(R.string.assault));
        this.displayNumbers.add("(800) 656-HOPE (4673)");
        this.dialNumbers.add("8006564673");

        this.labels.add(this.getResources().getString(R.string.red_cross));
        this.displayNumbers.add("(800) RED CROSS / (800) 733-2767");
        this.dialNumbers.add("8007332767");

        this.labels.add(this.getResources().getString(R.string.poison_control));
        this.displayNumbers.add("(800) 222-1222");
        this.dialNumbers.add("8002221222");
    }

    /**
     * Sets the layout, reads the country preference, fills the lists for that country, then wires
     * up the list view. Order matters: the lists must be filled before setUpAdapter, and
     * resultsView must be looked up before the listener and adapter are attached to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain a ListView with the id lv_results, which is looked up below.
        this.setContentView(R.layout.activity_yp_result);

        // The app's default shared preferences, the store the country key is read from.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // When the key has never been set, "greece" is returned and the Greek list is loaded.
        String country = sharedPref.getString("EmergencyPhoneCountry", "greece");

        int countryCode;

        // Maps the stored string to an int code. The match is exact and case-sensitive, so
        // "Cyprus" or "greece" both end up as -1.
        switch (country) {
            case "cyprus":
                countryCode = 0;
                break;
            case "usa":
                countryCode = 1;
                break;
            case "germany":
                countryCode = 2;
                break;
            case "australia":
                countryCode = 3;
                break;
            // Covers "greece" itself and any unrecognized value.
            default:
                countryCode = -1;
                break;
        }

        // Exactly one loader runs. The lists start empty for each new activity instance, so the
        // rows shown always come from a single country.
        switch (countryCode) {
            case 0:
                this.loadCyprusContacts();
                break;
            case 1:
                this.loadUsaContacts();
                break;
            case 2:
                this.loadGermanyContacts();
                break;
            case 3:
                this.loadAustraliaContacts();
                break;
            // Code -1 loads Greece, so an unknown preference value still shows a list rather than
            // an empty screen.
            default:
                this.loadGreeceContacts();
                break;
        }

        // Must follow setContentView; before the layout is set, findViewById returns null.
        this.resultsView = this.findViewById(R.id.lv_results);
        // Registers this activity, so taps on any row reach onItemClick with that row's position.
        this.resultsView.setOnItemClickListener(this);
        // Runs last, once the lists are filled and the view is known; for Australia this binds
        // five rows.
        this.setUpAdapter();
    }

    /**
     * Opens the dialer prefilled with the number at the tapped position. For example, with
     * Australia loaded, tapping position 2 reads "131444" and builds the URI tel:131444. The
     * position indexes dialNumbers directly, which relies on the adapter showing rows in the same
     * order as the lists it was given.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // ACTION_DIAL only puts the number into the dialer, and the user still has to press
            // call; no call permission is needed for it.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + this.dialNumbers.get(position)));
            // Launches the dialer as a new task rather than inside this activity's task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            // Shown when no installed app handles ACTION_DIAL, for example on a device without
            // telephony; the list stays open and nothing is dialed.
            Toast.makeText(this, this.getResources().getString(R.string.error_on_action_dial), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Closes the screen when the action bar's home or up button is pressed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // android.R.id.home is the id the framework gives the action bar's home or up button.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }

        // Items not handled here fall through to the superclass, which returns its own result.
        return super.onOptionsItemSelected(item);
    }

}
