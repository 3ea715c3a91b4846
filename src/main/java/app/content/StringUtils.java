/*
 * Turns null into an empty string and returns any other string unchanged.
 */
package app.content;

public class StringUtils {

    public static String nullToEmpty(String string) {
        return (string == null) ? "" : string;
    }

}
