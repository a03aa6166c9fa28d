/*
 * Builds autocomplete suggestion arrays by pulling chosen columns out of the app's code tables, so
 * every suggestion is text those tables hold. Each getter creates a fresh table object and passes
 * it through columns.
 */
package app.dialing;

import java.util.LinkedHashSet;

/**
 * Suggestions for the area-code and report fields. Each list is taken from the table that the
 * field's lookup compares, so a picked suggestion always matches a row. Duplicates are dropped and
 * the table order is kept.
 */
public class GreekPlaces {

    // Australian area names (AreaCodes column 1)
    public String[] getPlaces() {
        return columns(new AreaCodes().getAreaCodes(), 1);
    }

    // Greek municipality names (PhoneCodeTables.getGreekCodeNames column 2)
    public String[] getMunicipalities() {
        return columns(new PhoneCodeTables().getGreekCodeNames(), 2);
    }

    // Greek town labels (PhoneCodeTables.getGreekCodes column 1)
    public String[] getTowns() {
        return columns(new PhoneCodeTables().getGreekCodes(), 1);
    }

    // North American regions, then their place lists (NorthAmericaAreaCodes columns 0 and 2)
    public String[] getNorthAmericaSuggestions() {
        return columns(new NorthAmericaAreaCodes().getAreaCodes(), 0, 2);
    }

    // Country names (CountryDialingCodes column 0)
    public String[] getCountrySuggestions() {
        return columns(new CountryDialingCodes().getCountries(), 0);
    }

    /**
     * Collects every value of each listed column in turn, finishing one column before starting the
     * next; the LinkedHashSet keeps only the first occurrence of each value. Example: cols 0 and 2
     * over rows {NY, 212, NYC} and {NY, 718, NYC} give {NY, NYC}.
     */
    private static String[] columns(String[][] table, int... cols) {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (int col : cols) {
            for (String[] row : table) {
                names.add(row[col]);
            }
        }
        return names.toArray(new String[0]);
    }
}
