/*
 * Static string helpers: a brightness estimate for a hex color, and the capitalizing and
 * trailing-space trimming that ItemStore applies to names.
 */
package app.shopping;

import java.util.Locale;

public abstract class StringUtils {
    /**
     * Returns a value indicating the brightness of a color in a string.
     * Only the first hex digit of each channel is used.
     * @param color A color String in the format #ffffff
     * @return Brightness between 0 and 15
     */
    public static int colorBrightness(String color) {
        int r = Integer.parseInt(color.substring(1,2),16);
        int g = Integer.parseInt(color.substring(3,4),16);
        int b = Integer.parseInt(color.substring(5,6),16);
        // Green counts three times, red twice and blue once, divided by six; for "#ff8a65" the
        // digits are f, 8 and 6, giving (15+15+6+8+8+8)/6 = 10. The input has to be "#" followed
        // by six hex digits.
        return (r+r+b+g+g+g)/6;
    }
    public static String capitalize(String s) {
        // A null or empty string throws inside the try and is returned unchanged; only the first
        // character is upper-cased, using the US locale.
        try {
            String ausgabe = s.substring(0, 1);
            String rest = s.substring(1, s.length());
            s = ausgabe.toUpperCase(Locale.US) + rest;
        } catch (Exception e) {
            // doesn't need to be capitalized
        }
        return s;
    }
    /**
     * Entfernt Leerzeichen am Ende. Leerzeichen am Anfang bleiben erhalten.
     * @param s String
     * @return Bereinigter String
     */
    public static String trimTrailingSpaces(String s) {
        // Only the space character is removed, not tabs or other whitespace; a null input throws.
        while(s.endsWith(" ")) {
            s = s.substring(0,s.length()-1);
        }
        return s;
    }
}
