/*
 * Tests for an optionally signed whole number: "-12" passes, while "1.5", "+3" and null fail.
 */
package norberix.http.utills;

public class GFunctions {
    public static boolean isNumeric(String str) {
        return str != null && str.matches("-?\\d+");
    }
}
