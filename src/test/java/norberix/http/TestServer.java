/*
 * Starts the HttpCore server once for the whole test run on a daemon thread and sends plain HTTP
 * requests to it. start is synchronized and guarded by a flag, so every test class may call it but
 * only the first call launches the server. send then talks to the fixed PORT and returns status,
 * body and Set-Cookie together.
 */
package norberix.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import norberix.http.apps.HttpCore;
import norberix.http.utills.GlobalData;

/**
 * Starts HttpCore once per test run with the shipped settings, and sends requests to it.
 * The access server is pointed at a closed loopback port: it refuses, as it does here anyway.
 */
public class TestServer {
    public static final int PORT = 8090;
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) return;
        // Loopback port 9 refuses connections here, so calls to the access server fail at once.
        GlobalData.RPCPATH = "http://127.0.0.1:9/accese";
        Thread thread = new Thread(() -> new HttpCore().start(), "http-core");
        // Daemon, so the server thread does not keep the JVM alive when the tests end.
        thread.setDaemon(true);
        thread.start();
        // Polls the port up to 300 times, 100 ms apart, about 30 seconds in all, until a
        // connection is accepted.
        for (int i = 0; i < 300; i++) {
            try (Socket ignored = new Socket("127.0.0.1", PORT)) {
                started = true;
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("server did not start");
    }

    /** Sends a request; body null means GET. Returns {status, body, Set-Cookie}. */
    public static String[] send(String path, String body, String cookie) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection();
        // Redirects are not followed, so a 3xx status and its Set-Cookie reach the caller.
        conn.setInstanceFollowRedirects(false);
        if (cookie != null) conn.setRequestProperty("Cookie", cookie);
        if (body != null) {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = conn.getResponseCode();
        // getInputStream throws for 4xx and 5xx answers, so those are read from the error stream,
        // which may be null when there is no body.
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) in.transferTo(buf);
        return new String[]{String.valueOf(status), buf.toString(StandardCharsets.UTF_8), conn.getHeaderField("Set-Cookie")};
    }
}
