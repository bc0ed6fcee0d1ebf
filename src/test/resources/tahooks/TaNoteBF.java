import java.util.Map;

import norberix.http.modulars.auto.FormBFHandler;

/** Test-only before handler of TableApiTest: fills content before the insert. */
public class TaNoteBF implements FormBFHandler {
    public Map<String, Object> handlerBF(Map<String, Object> setsmap) {
        setsmap.put("content", "bf");
        return setsmap;
    }
}
