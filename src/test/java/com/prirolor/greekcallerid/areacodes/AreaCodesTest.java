/*
 * Drives FragmentMainAreaCodes as a user would. tab selects a pager page and finds its fragment's
 * view; ask types into a field, presses that page's search button and reads back the text of the
 * dialog that opens. The tests check lookups in both directions, code to place and place to code,
 * on all five pages, plus the no-match and empty-input messages. All pages share one activity,
 * built fresh before each test.
 */
package com.prirolor.greekcallerid.areacodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.prirolor.greekcallerid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The five area-code tabs, each reached by its tab, as a user types into them. */
@RunWith(RobolectricTestRunner.class)
public class AreaCodesTest {
    private FragmentMainAreaCodes activity;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so the tab layout and pager exist before any test
        // selects a tab.
        activity = Robolectric.buildActivity(FragmentMainAreaCodes.class).setup().get();
    }

    @Test
    public void eachTabAnswersACodeAndAName() {
        View world = tab(0, AreaCodesWorldFragment.class);
        // "Greece" resolves forward to its codes; "30" resolves back and lists both the English
        // and the Greek row of that country.
        assertTrue(ask(world, R.id.et_auto_complete_code_countries, "Greece").startsWith("Country code: 30\nExit code: 00"));
        String code = ask(world, R.id.et_auto_complete_code_countries, "30");
        assertTrue(code.contains("Country: Greece\n") && code.contains("Country: Ελλάδα\n"));

        View greece = tab(1, GreeceAreaCodesFragment.class);
        // A full international number also works: "+302102012345" gives a list of places, starting
        // with Άνω Πατήσια.
        assertTrue(ask(greece, R.id.et_auto_complete_code_municipality, "+302102012345").startsWith("Άνω Πατήσια\nΚάτω Πατήσια\n"));
        ((TextView) greece.findViewById(R.id.et_auto_complete_code_municipality)).setText("");
        // The municipality field was emptied just above, so only the towns field holds input; a
        // town label gives its code in the (0030) form.
        assertEquals("(0030) 2292", ask(greece, R.id.et_auto_complete_code_towns, "Ν. Αττικής - ΛΑΥΡΙΟ"));

        View usa = tab(2, AreaCodesUsaFragment.class);
        assertEquals("New York: New York City - Manhattan area\n\n", ask(usa, R.id.et_auto_complete_code_north_america, "+1212"));
        assertTrue(ask(usa, R.id.et_auto_complete_code_north_america, "new york").contains("(001) 212: New York City - Manhattan area\n\n"));

        View germany = tab(3, GermanyAreaCodesFragment.class);
        // "030" and "+4930" name the same place, so the +49 form is read like the 0 trunk form.
        assertEquals("Berlin", ask(germany, R.id.et_auto_complete_code_germany, "030"));
        assertEquals("Berlin", ask(germany, R.id.et_auto_complete_code_germany, "+4930"));
        assertEquals("(0049) 030", ask(germany, R.id.et_auto_complete_code_germany, "Berlin"));

        View australia = tab(4, AustraliaAreaCodesFragment.class);
        assertEquals("Sydney", ask(australia, R.id.et_auto_complete_code_australia, "027"));
        assertEquals("Sydney", ask(australia, R.id.et_auto_complete_code_australia, "+6127"));
        // A place with several codes lists each one on its own line, and every line ends in "\n".
        assertEquals("(0061) 027\n(0061) 028\n(0061) 029\n", ask(australia, R.id.et_auto_complete_code_australia, "Sydney"));
    }

    @Test
    public void eachTableRowKeepsItsOwnCode() {
        View world = tab(0, AreaCodesWorldFragment.class);
        // The English and the Greek row of a country give the same exit and trunk codes.
        for (String code : new String[] {"91", "856", "218", "86", "229", "235", "253", "268"}) {
            // Answers for one code are separated by blank lines; the English row comes first and
            // the Greek row second, as in the "30" case.
            String[] rows = ask(world, R.id.et_auto_complete_code_countries, code).split("\n\n");
            // Cutting at the first newline drops the "Country: ..." line, so only the code lines
            // after it are compared.
            assertEquals(rows[0].substring(rows[0].indexOf('\n')), rows[1].substring(rows[1].indexOf('\n')));
        }
        assertTrue(ask(world, R.id.et_auto_complete_code_countries, "India").startsWith("Country code: 91\nExit code: 00\nTrunk code: 0\n"));

        View greece = tab(1, GreeceAreaCodesFragment.class);
        assertEquals("(0030) 2723", ask(greece, R.id.et_auto_complete_code_towns, "Ν. Μεσσηνίας - ΠΥΛΟΣ, ΜΕΘΩΝΗ"));
        assertEquals("Ν. Μαγνησίας - ΑΛΜΥΡΟΣ", ask(greece, R.id.et_auto_complete_code_towns, "2422"));

        View germany = tab(3, GermanyAreaCodesFragment.class);
        assertEquals("Grefrath/Nettetal", ask(germany, R.id.et_auto_complete_code_germany, "02158"));

        // A suggestion picked from the dropdown finds every code of that place.
        View australia = tab(4, AustraliaAreaCodesFragment.class);
        ListAdapter suggestions = ((AutoCompleteTextView) australia.findViewById(R.id.et_auto_complete_code_australia)).getAdapter();
        String picked = null;
        // Scans the dropdown adapter for the first entry starting with "Bend", so the exact
        // suggestion text, including whatever follows the name, is what gets searched.
        for (int i = 0; picked == null; i++) {
            if (((String) suggestions.getItem(i)).startsWith("Bend")) picked = (String) suggestions.getItem(i);
        }
        assertEquals("(0061) 0334\n(0061) 0344\n(0061) 0354\n", ask(australia, R.id.et_auto_complete_code_australia, picked));
        // The reverse lookup gives back only the place name.
        assertEquals("Bendigo", ask(australia, R.id.et_auto_complete_code_australia, "+61354"));
    }

    @Test
    public void unknownAndEmptyInputGiveTheirMessages() {
        int[] fields = {R.id.et_auto_complete_code_countries, R.id.et_auto_complete_code_municipality,
                R.id.et_auto_complete_code_north_america, R.id.et_auto_complete_code_germany, R.id.et_auto_complete_code_australia};
        Class<?>[] types = {AreaCodesWorldFragment.class, GreeceAreaCodesFragment.class, AreaCodesUsaFragment.class,
                GermanyAreaCodesFragment.class, AustraliaAreaCodesFragment.class};
        // fields and types are parallel arrays in tab order, so index i names both the page and
        // its search field.
        for (int i = 0; i < 5; i++) {
            View page = tab(i, types[i]);
            TextView field = page.findViewById(fields[i]);
            // Cleared before each search, so the latest toast comes from that search alone.
            ShadowToast.reset();
            assertEquals(null, ask(page, fields[i], "Atlantis"));
            assertEquals("No code found", ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
            // Whitespace-only input counts as empty, and the null answer shows that no dialog
            // opened.
            assertEquals(null, ask(page, fields[i], "  "));
            // Greece has two fields and says so in a toast; the others mark the field.
            assertEquals("This field is empty", i == 1 ? ShadowToast.getTextOfLatestToast() : field.getError().toString());
        }
    }

    private View tab(int position, Class<?> type) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(position).select();
        // Idling lets the pager attach the selected page's fragment before the code looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment manager can also hold fragments of other pages, so the match is made by
        // class.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.getView();
        }
        throw new AssertionError(type + " not shown");
    }

    /** Types the text, presses search and returns the answer dialog's text (null if none opened). */
    private static String ask(View page, int field, String text) {
        ((TextView) page.findViewById(field)).setText(text);
        // Reset so that a dialog from an earlier search is not mistaken for this one's.
        ShadowDialog.reset();
        page.findViewById(R.id.btn_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null) return null;
        // Dismissed so it does not carry over into the next search.
        dialog.dismiss();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
