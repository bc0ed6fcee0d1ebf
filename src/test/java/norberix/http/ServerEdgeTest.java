/*
 * Tests edge behaviour of the running TestServer: redirect entries added to the live
 * configuration, proxying to a backend, refusal of URIs with listed words or bad escapes,
 * JSESSIONID sessions, HTTPS from PEM cert and key files, and read and write timeout handlers.
 * Tests that change the shared Server_Conf_Dom4j restore the old values in finally blocks. The
 * HTTPS and timeout tests build their own pipelines with HttpCore.channelInitializer rather than
 * touching the running server. The class-level timeout bounds each test to 60 s.
 */
package norberix.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import norberix.http.apps.HttpCore;
import norberix.http.apps.request.HttpRequestWrapper;
import norberix.http.utills.GlobalData;
import norberix.http.utills.xmlparser.Server_Conf_Dom4j;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** Redirects, the proxy, the URL filter, sessions, HTTPS and timeouts of the running server. */
@Timeout(60)
class ServerEdgeTest {
    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void redirectType1Answers308ForStarAndForAPrefix() throws Throwable {
        // Type 1 answers 308 with the target followed by the full request path; the * entry
        // catches any path.
        withRedirect("*", "http://127.0.0.1:1", "1", () -> assertEquals("308 http://127.0.0.1:1/any/where", head("/any/where")));
        withRedirect("/edge-old", "http://127.0.0.1:2", "1", () -> {
            assertEquals("308 http://127.0.0.1:2/edge-old/p?x=1", head("/edge-old/p?x=1"));
            // A prefix entry leaves other paths alone: / is still served with 200 and no Location
            // header.
            assertEquals("200 null", head("/"));
        });
    }

    @Test
    void redirectType2ProxiesToAnotherServer() throws Throwable {
        // The backend answers 201 with its own request URI, so the assertions show the status,
        // path and query passing through unchanged.
        HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/", ex -> {
            byte[] body = ("backend " + ex.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(201, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        backend.start();
        try {
            withRedirect("/edge-proxy", "http://127.0.0.1:" + backend.getAddress().getPort(), "2", () -> {
                String[] res = TestServer.send("/edge-proxy/a?b=c", null, null);
                assertEquals("201", res[0]);
                assertEquals("backend /edge-proxy/a?b=c", res[1]);
            });
        } finally {
            backend.stop(0);
        }
    }

    @Test
    void uriWithAListedWordOrBadEscapeIsRefused() throws Exception {
        // The word select in the path, an encoded CR or LF, and the invalid escape %zz all get the
        // same refusal text.
        assertEquals("URL非法", TestServer.send("/a/select", null, null)[1]);
        assertEquals("URL非法", TestServer.send("/a%0d1", null, null)[1]);
        assertEquals("URL非法", TestServer.send("/a%0a", null, null)[1]);
        assertEquals("URL非法", TestServer.send("/a%zz", null, null)[1]);
    }

    @Test
    void sessionCookieCarriesValuesToTheNextRequest() throws Exception {
        // Element 2 of send's result is the Set-Cookie header; a first visit gets a new JSESSIONID
        // cookie.
        String setCookie = TestServer.send("/", null, null)[2];
        assertTrue(setCookie.startsWith("JSESSIONID="), setCookie);
        String cookie = setCookie.split(";")[0];
        // Sending that cookie back gets no new Set-Cookie, so the server recognised the session.
        assertNull(TestServer.send("/", null, cookie)[2]);
        String marker = UUID.randomUUID().toString();
        // Two separate wrappers carrying the same cookie share the value, so the session is found
        // through the cookie id, not through the request object.
        withCookie(cookie).setSession("edge", marker);
        assertEquals(marker, withCookie(cookie).getSession("edge"));
    }

    @Test
    void sessionIsFoundAmongSeveralCookies() throws Exception {
        // The session cookie comes after another cookie, so the lookup must pick JSESSIONID out by
        // name rather than take the first pair.
        String cookie = "theme=dark; " + TestServer.send("/", null, null)[2].split(";")[0];
        assertNull(TestServer.send("/", null, cookie)[2]);
        withCookie(cookie).setSession("edge", "two");
        assertEquals("two", withCookie(cookie).getSession("edge"));
    }

    @Test
    void certAndKeySettingsServeHttps(@TempDir Path dir) throws Exception {
        Path store = dir.resolve("ks.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "k", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "edgepass", "-keypass", "edgepass")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store.toFile())) {
            ks.load(in, "edgepass".toCharArray());
        }
        // The certificate and the PKCS#8 private key are written as PEM files, and those paths are
        // what the certPath and keyPath settings get here.
        Path cert = pem(dir.resolve("cert.pem"), "CERTIFICATE", ks.getCertificate("k").getEncoded());
        Path key = pem(dir.resolve("key.pem"), "PRIVATE KEY", ks.getKey("k", "edgepass".toCharArray()).getEncoded());
        Server_Conf_Dom4j conf = GlobalData.server_conf_dom4j;
        String oldCert = conf.getCertPath(), oldKey = conf.getKeyPath();
        // A separate one-thread event loop serves this HTTPS pipeline on a free port, leaving the
        // running TestServer as it was.
        EventLoopGroup group = new NioEventLoopGroup(1);
        try {
            // Set before the bind, so the channels accepted by this server are built with TLS.
            conf.setCertPath(cert.toString());
            conf.setKeyPath(key.toString());
            Channel server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                    .childHandler(HttpCore.channelInitializer(conf)).bind("127.0.0.1", 0).sync().channel();
            int port = ((InetSocketAddress) server.localAddress()).getPort();
            // The client trusts only the store's certificate, so the request succeeds only if the
            // server presents that very certificate.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection conn = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + "/").openConnection();
            conn.setSSLSocketFactory(ssl.getSocketFactory());
            assertEquals(200, conn.getResponseCode());
            assertTrue(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<h1>norberix http</h1>"));
        } finally {
            conf.setCertPath(oldCert);
            conf.setKeyPath(oldKey);
            // Settings are restored before the event loop shuts down, so no later pipeline picks
            // up the temporary files.
            group.shutdownGracefully();
        }
    }

    @Test
    void timeoutsAbove0AddNettysTimeoutHandlers() throws Exception {
        Server_Conf_Dom4j conf = GlobalData.server_conf_dom4j;
        int oldRead = conf.getReadtimeout(), oldWrite = conf.getWritetimeout();
        try {
            conf.setReadtimeout(0);
            conf.setWritetimeout(0);
            // EmbeddedChannel runs the initializer at once, so the pipeline can be inspected
            // without any network connection.
            ChannelPipeline plain = new EmbeddedChannel(HttpCore.channelInitializer(conf)).pipeline();
            assertNull(plain.get(ReadTimeoutHandler.class));
            assertNull(plain.get(WriteTimeoutHandler.class));
            conf.setReadtimeout(7);
            conf.setWritetimeout(9);
            ChannelPipeline timed = new EmbeddedChannel(HttpCore.channelInitializer(conf)).pipeline();
            // The settings are in seconds: 7 becomes a reader idle time of 7000 ms.
            assertEquals(7000, timed.get(ReadTimeoutHandler.class).getReaderIdleTimeInMillis());
            assertNotNull(timed.get(WriteTimeoutHandler.class));
        } finally {
            conf.setReadtimeout(oldRead);
            conf.setWritetimeout(oldWrite);
        }
    }

    private static void withRedirect(String path, String rdct, String type, Executable body) throws Throwable {
        Server_Conf_Dom4j.Redirect redirect = new Server_Conf_Dom4j.Redirect();
        redirect.setPath(path);
        redirect.setRdct(rdct);
        redirect.setType(type);
        // Adds to the live redirect list, so the entry applies to the next request without a
        // restart; the finally block removes the same object again.
        List<Server_Conf_Dom4j.Redirect> list = GlobalData.server_conf_dom4j.getRedirectList();
        list.add(redirect);
        try {
            body.execute();
        } finally {
            list.remove(redirect);
        }
    }

    /** "status Location" of a GET that does not follow redirects. */
    private static String head(String path) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + TestServer.PORT + path).openConnection();
        conn.setInstanceFollowRedirects(false);
        // A response without a Location header yields the text null.
        return conn.getResponseCode() + " " + conn.getHeaderField("Location");
    }

    private static HttpRequestWrapper withCookie(String cookie) {
        // Wraps a bare Netty GET / request with only the Cookie header set, which is all the
        // session lookup reads here.
        HttpRequestWrapper request = new HttpRequestWrapper(new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/"));
        request.getAllHeaders().set("Cookie", cookie);
        return request;
    }

    private static Path pem(Path file, String type, byte[] der) throws Exception {
        // MIME Base64 with 64-character lines and LF separators, the line layout of PEM.
        String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der);
        return Files.writeString(file, "-----BEGIN " + type + "-----\n" + body + "\n-----END " + type + "-----\n");
    }
}
