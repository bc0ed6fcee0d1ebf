import java.util.Map;

import norberix.http.modulars.auto.FormAFTHandler;

/** Test-only after handler of TableApiTest: wraps the insert answer. */
public class TaNoteAFT implements FormAFTHandler {
    public String handlerAFT(Map<String, Object> setsmap, String res) {
        return "{\"aft\":" + res + "}";
    }
}
