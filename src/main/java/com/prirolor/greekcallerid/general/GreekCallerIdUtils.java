/*
 * Helpers without state: a random digit pair with its sum, a membership test by string equality,
 * and Greek-to-Latin transliteration through a chain of character replacements.
 */
package com.prirolor.greekcallerid.general;

import java.util.ArrayList;
import java.util.Random;

public class GreekCallerIdUtils {

    /**
     * Returns [a, b, a + b] with a and b each from 0 to 9, so the sum ranges from 0 to 18; for
     * example, 3 and 7 give [3, 7, 10].
     */
    public ArrayList<Integer> generateRandomPair() {
        int pair1 = new Random().nextInt(10);
        int pair2 = new Random().nextInt(10);
        int sum = pair1 + pair2;
        ArrayList<Integer> arrayList = new ArrayList<>();
        arrayList.add(pair1);
        arrayList.add(pair2);
        arrayList.add(sum);
        return arrayList;

    }

    /**
     * Compares areaName with each element using String.equals, so only equal String elements
     * match. A null areaName throws NullPointerException when the list is not empty.
     */
    public boolean listContains(ArrayList<?> arrayList, String areaName) {
        for (int pointer = 0; pointer < arrayList.size(); pointer++) {
            if (areaName.equals(arrayList.get(pointer))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each replace scans the whole string in turn: plain lowercase letters, then uppercase
     * letters, then accented and diaeresis forms. All outputs are ASCII, so no replacement feeds a
     * later one, and unlisted characters pass through. Two-letter outputs lengthen the text;
     * "Θέμα" becomes "THema".
     */
    public String transliterateGreek(String greekString) {
        String currentString = greekString;
        currentString = currentString.replace("\u03b1", "a").replace("\u03b2", "b").replace("\u03b3", "g").replace("\u03b4", "d")
                .replace("\u03b5", "e").replace("\u03b6", "z").replace("\u03b7", "i").replace("\u03b8", "th").replace("\u03b9", "i")
                .replace("\u03ba", "k").replace("\u03bb", "l").replace("\u03bc", "m").replace("\u03bd", "n").replace("\u03be", "x")
                .replace("\u03bf", "o").replace("\u03c0", "p").replace("\u03c1", "r").replace("\u03c3", "s").replace("\u03c4", "t")
                .replace("\u03c5", "i").replace("\u03c6", "f").replace("\u03c7", "x").replace("\u03c8", "ps").replace("\u03c9", "o")
                .replace("\u0391", "A").replace("\u0392", "B").replace("\u0393", "G").replace("\u0394", "D")
                .replace("\u0395", "E").replace("\u0396", "Z").replace("\u0397", "I").replace("\u0398", "TH").replace("\u0399", "I")
                .replace("\u039a", "K").replace("\u039b", "L").replace("\u039c", "M").replace("\u039d", "N").replace("\u039e", "X")
                .replace("\u039f", "O").replace("\u03a0", "P").replace("\u03a1", "R").replace("\u03a3", "S").replace("\u03a4", "T")
                .replace("\u03a5", "I").replace("\u03a6", "F").replace("\u03a7", "X").replace("\u03a8", "PS").replace("\u03a9", "O")
                .replace("\u03ad", "e").replace("\u0388", "E").replace("\u03cd", "i").replace("\u038e", "I")
                .replace("\u03af", "i").replace("\u038a", "I").replace("\u03cc", "o").replace("\u038c", "O")
                .replace("\u03ac", "a").replace("\u0386", "A").replace("\u03ae", "i").replace("\u0389", "H")
                .replace("\u03ce", "o").replace("\u038f", "O").replace("\u03c2", "s").replace("\u0390", "i")
                .replace("\u03aa", "I").replace("\u03ab", "Y").replace("\u03b0", "u").replace("\u03ca", "i")
                .replace("\u03cb", "u");

        return currentString;
    }

}
