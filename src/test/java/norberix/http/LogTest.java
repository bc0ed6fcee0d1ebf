/*
 * Checks the request log that the server writes to the vun_system_log table. Real HTTP requests go
 * to TestServer while the log setting is switched between 1 and 2. Each test tags its URL or
 * parameters with the random MARK, so logs() can find its rows. The class opens the API prefix
 * and, in close(), clears it again and deletes every tagged row.
 */
package norberix.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import norberix.http.apps.dbnet.ConditionPJ;
import norberix.http.apps.dbnet.DBAdaptation;
import norberix.http.apps.dbnet.DataActions;
import norberix.http.utills.GlobalData;

/** The request log to vun_system_log (job 6), fed by HttpHandler. */
class LogTest {
    /**
     * Random ten-character hex tag that keeps this run's rows apart from older rows in the same
     * table; tests append 1 or 2 to keep their own rows apart.
     */
    static final String MARK = "lg" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);

    @BeforeAll
    static void open() throws Exception {
        TestServer.start();
        GlobalData.Horpcitfs = "api";
    }

    @AfterAll
    static void close() {
        GlobalData.Horpcitfs = null;
        DataActions d = DBAdaptation.getDataActions();
        // Two passes are needed: page and API requests carry MARK in url, while the refused
        // request carries it only in pares.
        d.Delete("vun_system_log", ConditionPJ.inits(1, "url", "mcb_vgeq", MARK));
        d.Delete("vun_system_log", ConditionPJ.inits(1, "pares", "mcb_vgeq", MARK));
        d.close();
    }

    @AfterEach
    void restore() {
        // Each test sets its own level; putting 0 back after each test keeps that level from
        // leaking into the next test.
        GlobalData.server_conf_dom4j.setLog(0);
    }

    /**
     * Opens its own DataActions, fetches every row whose column ky matches vl by mcb_vgeq, and
     * closes it before returning the list.
     */
    static List<Map<String, Object>> logs(String ky, String vl) {
        DataActions d = DBAdaptation.getDataActions();
        List<Map<String, Object>> rows = d.getAll("vun_system_log", ConditionPJ.inits(1, ky, "mcb_vgeq", vl), null);
        d.close();
        return rows;
    }

    @Test
    void logOneWritesARowForEachRequest() throws Exception {
        GlobalData.server_conf_dom4j.setLog(1);
        TestServer.send("/mdlst?q=" + MARK + "1", null, null);
        TestServer.send("/api/mdnote?q=" + MARK + "1", "actype=6&condition=[]", null);
        List<Map<String, Object>> rows = logs("url", MARK + "1");
        // Both the page request and the API request are logged. The API row is expected first with
        // type 2, and the page row second with type 3 and uid 0 because no one is logged in.
        assertEquals(2, rows.size());
        assertEquals(2, rows.get(0).get("type"));
        assertEquals("/mdlst?q=" + MARK + "1", rows.get(1).get("url"));
        assertEquals(3, rows.get(1).get("type"));
        assertEquals(0, rows.get(1).get("uid"));
    }

    @Test
    void logTwoOnlyForALoggedInAdmin() throws Exception {
        GlobalData.server_conf_dom4j.setLog(2);
        TestServer.send("/mdlst?q=" + MARK + "2", null, null);
        assertEquals(0, logs("url", MARK + "2").size());
        // TableApiTest.login(7, 3) gives a cookie for user id 7; under level 2 only this request
        // is logged, with that uid.
        TestServer.send("/mdlst?q=" + MARK + "2", null, TableApiTest.login(7, 3));
        List<Map<String, Object>> rows = logs("url", MARK + "2");
        assertEquals(1, rows.size());
        assertEquals(7, rows.get(0).get("uid"));
    }

    @Test
    void aParameterHoldingUpdateIsRefused() throws Exception {
        GlobalData.server_conf_dom4j.setLog(1);
        String body = "actype=6&condition=[]&q=update" + MARK;
        try (Socket socket = new Socket("127.0.0.1", TestServer.PORT)) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(("POST /api/mdnote HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: application/x-www-form-urlencoded\r\n"
                    + "Content-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
            // A read of -1 means the server closed the socket without sending a single byte of a
            // response.
            assertEquals(-1, socket.getInputStream().read(), "closed with no answer");
        }
        // Level 1 logs the refused request anyway; the row is found through its parameters in
        // pares and carries event 3 with eventmsg update.
        List<Map<String, Object>> rows = logs("pares", "update" + MARK);
        assertEquals(1, rows.size());
        assertEquals(3, rows.get(0).get("event"));
        assertEquals("update", rows.get(0).get("eventmsg"));
    }
}
