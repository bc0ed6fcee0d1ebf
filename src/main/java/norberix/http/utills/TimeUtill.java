/*
 * Gives the current time either as local-zone text to the second, or as whole Unix seconds cut
 * down from milliseconds.
 */
package norberix.http.utills;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtill {
    public static String nowTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public static long nowUnix() {
        return System.currentTimeMillis() / 1000;
    }
}
