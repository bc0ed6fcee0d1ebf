/*
 * After-hook: takes form values and response text, returns replacement text.
 */
package norberix.http.modulars.auto;

import java.util.Map;

public interface FormAFTHandler {
    String handlerAFT(Map<String,Object> setsmap,String res);
}
