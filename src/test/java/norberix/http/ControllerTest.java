/*
 * Drives dynamically compiled controllers through the running test server. Before the tests,
 * GlobalData.Horpcitfs is set to "api" and the test controllers are compiled, so requests to
 * /api/Module/method reach them; the prefix is cleared afterwards. Helpers post a form with
 * actype=10 and a data field, and create a session holding an admin with a chosen rid. Tests cover
 * compile errors, single-answer responses, result caching, error replies, admin and permission
 * checks, and ClassReplacer. Tests that change shared global settings restore them in finally
 * blocks.
 */
package norberix.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;
import norberix.http.apps.dynamic.ClassReplacer;
import norberix.http.apps.dynamic.DynamicCompiler;
import norberix.http.apps.request.HttpRequestWrapper;
import norberix.http.utills.GlobalData;
import norberix.http.utills.ServerResponseInfo;

/** Controllers of javadir (job 9) on the running server; test controllers in src/test/resources/javadir-test. */
class ControllerTest {
    /**
     * The whole reply an unauthorised call receives, compared as a full string.
     */
    static final String NO_AUTH = ServerResponseInfo.NOTAUTO;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        GlobalData.Horpcitfs = "api";
        DynamicCompiler.compileDir("src/test/resources/javadir-test");
    }

    @AfterAll
    static void close() {
        GlobalData.Horpcitfs = null;
    }

    static String call(String path, String data, String cookie) throws Exception {
        // Returns element 1 of send's result, the body. data goes into the form as-is, without URL
        // encoding.
        return TestServer.send("/api/" + path, "actype=10&data=" + data, cookie)[1];
    }

    /** A new session whose `admin` has the given rid. */
    static String admin(int rid) throws Exception {
        // Even a refused call starts a session. Element 2 is taken as the Set-Cookie value and cut
        // at the first ";" to keep only name=value.
        String cookie = TestServer.send("/api/Ctl4/closed", "actype=10", null)[2].split(";")[0];
        // A wrapper built here with that cookie reaches the same server-side session, so the admin
        // set on it is seen by later HTTP calls that send the cookie.
        HttpRequestWrapper req = new HttpRequestWrapper(new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/"));
        req.getAllHeaders().set("Cookie", cookie);
        req.setSession("admin", Map.of("id", 1, "rid", rid));
        return cookie;
    }

    @Test
    void readmeControllerAnswers() throws Exception {
        assertEquals("{\"hello\":\"x\"}", call("Hello/say", "{\"name\":\"x\"}", null));
    }

    @Test
    void compileReportsBrokenSourceAndLoadsTheOthers(@TempDir Path dir) throws Exception {
        // One valid and one invalid source show that a compile error is reported per file while
        // the valid class still loads.
        Files.writeString(dir.resolve("Good4.java"), "public class Good4 {}");
        Files.writeString(dir.resolve("Broken4.java"), "public class Broken4 { int x = ; }");
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.err is captured because compile errors are printed there rather than thrown. It
        // is restored in finally even if compileDir throws.
        System.setErr(new PrintStream(buf, true));
        try {
            DynamicCompiler.compileDir(dir.toString());
        } finally {
            System.setErr(err);
        }
        assertTrue(buf.toString().contains("Broken4.java"));
        assertTrue(GlobalData.dynamicClassname.contains("Good4"));
        assertFalse(GlobalData.dynamicClass.containsKey("Broken4"));
    }

    @Test
    void modelProxyWorksOnItsTableAndRunsSelect() throws Exception {
        // A fresh title per run keeps rows left by other runs from matching the query.
        String title = "m4-" + UUID.randomUUID();
        assertEquals("[{\"num\":7}][{\"num\":7}][{\"num\":7}]", call("Ctl4/model?title=" + title, "{}", null));
    }

    @Test
    void httpResponseSendsOneAnswer() throws Exception {
        assertOneAnswer("str", "str4");
        assertOneAnswer("bytes", "bytes4");
        assertOneAnswer("file", "<h1>norberix http</h1>");
    }

    /** Raw keep-alive request: everything the server sends within a short wait is one response. */
    static void assertOneAnswer(String method, String body) throws Exception {
        try (Socket s = new Socket("127.0.0.1", TestServer.PORT)) {
            String form = "actype=10";
            // The form is ASCII, so its character count equals the byte count sent as
            // Content-Length.
            s.getOutputStream().write(("POST /api/Ctl4/" + method + " HTTP/1.1\r\nHost: localhost\r\nContent-Type: application/x-www-form-urlencoded\r\n"
                    + "Content-Length: " + form.length() + "\r\n\r\n" + form).getBytes(StandardCharsets.UTF_8));
            // With keep-alive the server never closes the socket, so this 700 ms timeout is what
            // ends the read loop.
            s.setSoTimeout(700);
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            InputStream in = s.getInputStream();
            try {
                // Collects bytes until end of stream or until the timeout throws; both end the
                // reading.
                for (int b; (b = in.read()) >= 0; ) got.write(b);
            } catch (SocketTimeoutException ignored) {
            }
            String res = got.toString(StandardCharsets.UTF_8);
            // Splitting with limit -1 gives one piece more than the number of status lines, so one
            // response gives two pieces and a count of 1.
            assertEquals(1, res.split("HTTP/1.1 ", -1).length - 1, res);
            // Together with the count above, this checks the single-answer rule of
            // HttpResponseWrapper: nothing containing "after" follows the first response.
            assertTrue(res.contains(body) && !res.contains("after"), res);
        }
    }

    @Test
    void cachedAnswersSameParametersFromCache() throws Exception {
        String first = call("Ctl4/cached", "{\"k\":\"1\"}", null);
        // Equal bodies for equal data, and a different body for other data, show the cache is
        // keyed by the request parameters.
        assertEquals(first, call("Ctl4/cached", "{\"k\":\"1\"}", null));
        assertNotEquals(first, call("Ctl4/cached", "{\"k\":\"2\"}", null));
    }

    @Test
    void errorAnswers() throws Exception {
        // A path without a method part, an unknown module and an unknown method each give their
        // own error reply.
        assertEquals(ServerResponseInfo.customE("访问路径错误"), call("Ctl4", "{}", null));
        assertEquals(ServerResponseInfo.customE("不存在模块Nope4"), call("Nope4/say", "{}", null));
        assertEquals(ServerResponseInfo.noFunction("nope"), call("Ctl4/nope", "{}", null));
    }

    @Test
    void methodsNeedAdminUnlessExcluded() throws Exception {
        // Without a session admin the call is refused. Any admin passes, and with auth set to 0
        // the call passes even without one.
        assertEquals(NO_AUTH, call("Ctl4/closed", "{}", null));
        assertEquals("{\"closed\":1}", call("Ctl4/closed", "{}", admin(2)));
        int auth = GlobalData.server_conf_dom4j.getAuth();
        // auth is global configuration, so the old value is put back in finally and later tests
        // see it unchanged.
        GlobalData.server_conf_dom4j.setAuth(0);
        try {
            assertEquals("{\"closed\":1}", call("Ctl4/closed", "{}", null));
        } finally {
            GlobalData.server_conf_dom4j.setAuth(auth);
        }
    }

    @Test
    void permissionNeedsAdminWithListedRid() throws Exception {
        // perm needs more than a login: an admin with rid 2 is refused and one with rid 3
        // accepted.
        assertEquals(NO_AUTH, call("Ctl4/perm", "{}", null));
        assertEquals(NO_AUTH, call("Ctl4/perm", "{}", admin(2)));
        assertEquals("{\"perm\":1}", call("Ctl4/perm", "{}", admin(3)));
    }

    /** A class that ClassReplacer reads again from the class folder. */
    public static class Swap4 {
    }

    @Test
    void classReplacerRegistersAFreshCopyOfTheClass() throws Exception {
        // Swap4 is read again from its class file, so the registered class has the same name but
        // is a distinct Class object, which means it was defined by another loader.
        ClassReplacer.replace(Swap4.class);
        try {
            // Registry keys are the binary simple name, without the package.
            Class<?> now = GlobalData.dynamicControllerClass.get("ControllerTest$Swap4");
            assertEquals(Swap4.class.getName(), now.getName());
            assertNotSame(Swap4.class, now);
        } finally {
            // All three registries are cleared so that later tests do not see the replaced class.
            GlobalData.dynamicClass.remove("ControllerTest$Swap4");
            GlobalData.dynamicControllerClass.remove("ControllerTest$Swap4");
            GlobalData.dynamicClassname.remove("ControllerTest$Swap4");
        }
    }
}
