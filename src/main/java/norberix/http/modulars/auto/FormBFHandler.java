/*
 * Before-hook: takes the form value map, returns the map used instead.
 */
package norberix.http.modulars.auto;

import java.util.Map;

public interface FormBFHandler {
    Map<String,Object> handlerBF(Map<String,Object> setsmap);
}
