/*
 * Renders a throwable's full stack trace, with any cause chain, as one string.
 */
package norberix.http.utills.http;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {
    public static String toString(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
