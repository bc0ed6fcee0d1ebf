/*
 * Compiles the test controllers before each test, then opens a WebSocket to the server's WS_PATH.
 * Tests send JSON text frames naming a controller method and read the replies from a queue that
 * the listener fills. Each frame carries url as Class/method and a datas object. ask sends one
 * frame and waits up to five seconds for one reply, so replies pair with requests only because
 * each test sends one frame at a time.
 */
package norberix.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import norberix.http.apps.HttpCore;
import norberix.http.apps.dbnet.ConditionPJ;
import norberix.http.apps.dbnet.DBAdaptation;
import norberix.http.apps.dbnet.DataActions;
import norberix.http.apps.dynamic.DynamicCompiler;

/** WebSocket text frames to controllers of src/test/resources/javadir-test (job 11). */
class WebSocketTest {
    final BlockingQueue<String> got = new LinkedBlockingQueue<>();
    WebSocket ws;

    @BeforeEach
    void open() throws Exception {
        TestServer.start();
        DynamicCompiler.compileDir("src/test/resources/javadir-test");
        ws = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + TestServer.PORT + HttpCore.WS_PATH), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
                        got.add(data.toString());
                        // Asks for one more message; without this the client delivers no frames
                        // after the first.
                        w.request(1);
                        return null;
                    }
                }).get(5, TimeUnit.SECONDS);
    }

    @AfterEach
    void close() {
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
    }

    String ask(String frame) throws Exception {
        ws.sendText(frame, true).join();
        // Returns null if no reply arrives within five seconds, which then fails the equality
        // check.
        return got.poll(5, TimeUnit.SECONDS);
    }

    @Test
    void frameCallsControllerAndReadsFreshDataEachTime() throws Exception {
        assertEquals("{\"echo\":\"x\"}", ask("{\"url\":\"Ctl4/echo\",\"datas\":{\"a\":\"x\"}}"));
        String t = "w4-" + UUID.randomUUID(), count = "{\"url\":\"Ctl4/count\",\"datas\":{\"t\":\"" + t + "\"}}";
        // The reply is Map.toString output. The count is read anew for each frame, so the row
        // inserted between the two asks changes the answer from 0 to 1.
        assertEquals("{total=0}", ask(count));
        DataActions db = DBAdaptation.getDataActions();
        db.connActionInsert("mcb_note", Map.of("title", t));
        try {
            assertEquals("{total=1}", ask(count));
        } finally {
            db.Delete("mcb_note", ConditionPJ.inits(1, "title", "mcb_eq", t));
            db.close();
        }
    }

    @Test
    void badFramesAnswerErrors() throws Exception {
        // A frame without url and a frame naming an unknown class each get their own plain error
        // text.
        assertEquals("数据格式错误", ask("{\"datas\":{}}"));
        assertEquals("模块不存在", ask("{\"url\":\"Nope4/echo\"}"));
    }
}
