/*
 * Starts the shared TestServer once for the class. It then checks the state that startup leaves in
 * GlobalData and three HTTP answers: the index page, a 404 for a missing file, and a 404 on an API
 * path while no API prefix is set.
 */
package norberix.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import norberix.http.utills.GlobalData;
import norberix.http.utills.ServerResponseInfo;

class HttpCoreTest {
    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void startsWithShippedSettingsAndServesIndex() throws Exception {
        // Startup has filled the shared GlobalData fields: the database pool, the cache and the
        // dynamic class names, one of which contains Hello.
        assertNotNull(GlobalData.databasePool);
        assertNotNull(GlobalData.beeCache);
        assertTrue(GlobalData.dynamicClassname.contains("Hello"));
        // send returns the status as text in element 0 and the body in element 1.
        String[] res = TestServer.send("/", null, null);
        assertEquals("200", res[0]);
        assertTrue(res[1].contains("<h1>norberix http</h1>"));
    }

    @Test
    void missingFileGives404() throws Exception {
        String[] res = TestServer.send("/nothing-here.html", null, null);
        assertEquals("404", res[0]);
        assertEquals(ServerResponseInfo.RESS_404, res[1]);
    }

    @Test
    void accessRefusedLeavesTheApiClosed() throws Exception {
        // tests that open the API set GlobalData.Horpcitfs themselves and clear it afterwards
        assertNull(GlobalData.HorpcService);
        assertNull(GlobalData.Horpcitfs);
        // With Horpcitfs null, /api/mdnote is not routed as an API even when it carries
        // parameters, and it gets the plain 404 page.
        String[] res = TestServer.send("/api/mdnote", "actype=1&page=1", null);
        assertEquals("404", res[0]);
        assertEquals(ServerResponseInfo.RESS_404, res[1]);
    }
}
