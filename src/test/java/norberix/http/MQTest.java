package norberix.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadLocalRandom;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.args.ClientPauseMode;

import norberix.http.apps.dbnet.DBAdaptation;
import norberix.http.modulars.mq.MQ;
import norberix.http.modulars.mq.Msg;
import norberix.http.modulars.mq.User;
import norberix.http.utills.GlobalData;
import norberix.http.utills.RedisUtil;
import norberix.http.utills.xmlparser.Server_Conf_Dom4j;

/** Message queue (job 14), called as a controller calls it: one MQ per request, closed after. */
class MQTest {
    /**
     * Filled by topic() and user() across all tests, whatever their order, and emptied of rows
     * only once, in cleanUp.
     */
    static final List<Integer> users = new ArrayList<>(), topics = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @AfterAll
    static void cleanUp() {
        for (int uid : users) {
            for (String table : new String[]{"bq_user_subscrptid", "bq_msg_user"}) {
                // Subscription rows and per-user message rows are deleted before the bq_user row
                // itself.
                DBAdaptation.getDataActions().DeleteBase("delete from " + table + " where uid=?", List.of(uid));
            }
            DBAdaptation.getDataActions().deleteById(uid, "bq_user");
        }
        // Messages are deleted by topic, so every message sent to one of this class's random topic
        // ids is removed.
        for (int tpcid : topics) DBAdaptation.getDataActions().DeleteBase("delete from bq_msg where tpcid=?", List.of(tpcid));
        close();
    }

    static void close() {
        // Called after every MQ operation, matching one MQ per request with its data actions
        // closed at the end.
        DBAdaptation.getDataActions().close();
    }

    static int topic() {
        // nextInt(900000) gives 0 to 899999, so ids run from 100000 to 999999; a random id makes
        // clashes with other tests or leftover rows unlikely, and the id is recorded for cleanup.
        topics.add(100000 + ThreadLocalRandom.current().nextInt(900000));
        return topics.get(topics.size() - 1);
    }

    /** Registers a user (utype 1 consumer, 2 producer) and subscribes it to the topics. */
    static User user(int utype, int sbscrbtp, String route, int... tpcids) {
        // Arguments are the subscription type (0 pull, 1 push to route, as the tests use them),
        // the route and the user type; the returned User carries the id and token that later MQ
        // calls authenticate with.
        User user = new MQ().register(sbscrbtp, route, utype);
        close();
        users.add(user.getId());
        List<Integer> list = new ArrayList<>();
        for (int tpcid : tpcids) list.add(tpcid);
        // Subscribing needs an MQ opened with the user's id and token. A user given no topics,
        // like the producer in refusals, stays unsubscribed.
        if (!list.isEmpty()) new MQ(user.getId(), user.getToken()).subscribe(list);
        close();
        return user;
    }

    static int send(User user, String msg, int tpcid) {
        // In these tests sendMsg returns 1 when the message is accepted, 2 when the producer has
        // no subscription to the topic, and 3 when a consumer tries to send.
        int res = new MQ(user.getId(), user.getToken()).sendMsg(msg, tpcid);
        close();
        return res;
    }

    static Msg get(User user) {
        // Null means nothing is waiting for this user, or that the user may not pull messages, as
        // for the producer in refusals.
        Msg msg = new MQ(user.getId(), user.getToken()).getMsg();
        close();
        return msg;
    }

    @Test
    void databaseQueueHandsTheMessageOnce() {
        int tpcid = topic();
        User producer = user(2, 0, "", tpcid);
        User first = user(1, 0, "", tpcid), second = user(1, 0, "", tpcid);
        // One send reaches both consumers, and each gets it exactly once: a second getMsg for the
        // same consumer returns null.
        assertEquals(1, send(producer, "db " + tpcid, tpcid));
        for (User consumer : List.of(first, second)) {
            Msg msg = get(consumer);
            assertEquals("db " + tpcid, msg.getMsg());
            assertEquals(tpcid, msg.getTpcid());
            assertNull(get(consumer));
        }
    }

    /** Runs the body with the queue kept in the local Redis (mq_save 0). */
    static void inRedis(Executable body) throws Throwable {
        Server_Conf_Dom4j conf = GlobalData.server_conf_dom4j;
        String host = conf.getRd_host();
        // The old Redis host, port and mq_save are saved, so the finally block restores them even
        // when the body fails.
        int port = conf.getRd_port(), save = conf.getMq_save();
        try {
            conf.setRd_host("127.0.0.1");
            conf.setRd_port(6379);
            conf.setMq_save(0);
            // getRedisUtil is called after the settings change so it picks up the local address;
            // the instance is published in GlobalData.redisUtil for the code under test.
            GlobalData.redisUtil = RedisUtil.getRedisUtil();
            body.execute();
        } finally {
            conf.setRd_host(host);
            conf.setRd_port(port);
            conf.setMq_save(save);
            // Nulling the shared instance and restoring mq_save leave later tests on the settings
            // they started with.
            GlobalData.redisUtil = null;
        }
    }

    /** Takes the consumer's messages until none is left (and drops their Redis copies). */
    static List<String> drain(User consumer) {
        List<String> got = new ArrayList<>();
        // Stops at the first null. When Redis is in use, the msg_<id> copy of each message is
        // deleted before its text is collected.
        for (Msg msg; (msg = get(consumer)) != null; got.add(msg.getMsg())) {
            if (GlobalData.redisUtil != null) GlobalData.redisUtil.deleteKey("msg_" + msg.getId());
        }
        return got;
    }

    @Test
    void redisQueueHandsTheMessageOnce() throws Throwable {
        inRedis(() -> {
            int tpcid = topic();
            User producer = user(2, 0, "", tpcid);
            User consumer = user(1, 0, "", tpcid);
            // Clears any queue_<id> list left in Redis under this user id, so only the new message
            // is waiting.
            GlobalData.redisUtil.deleteKey("queue_" + consumer.getId());
            assertEquals(1, send(producer, "redis " + tpcid, tpcid));
            Msg msg = get(consumer);
            // The msg_<id> copy is removed before the assertions, so a failed assertion leaves no
            // key behind.
            GlobalData.redisUtil.deleteKey("msg_" + msg.getId());
            assertEquals("redis " + tpcid, msg.getMsg());
            assertNull(get(consumer));
        });
    }

    @Test
    void redisIdThatIsNoNumberStartsAgain() throws Throwable {
        inRedis(() -> {
            // Keeps the current msgid counter and then overwrites it with a non-numeric value. The
            // send must still succeed and deliver, and the finally block writes the old counter
            // back when there was one.
            String stored = GlobalData.redisUtil.getByKey("msgid");
            try {
                GlobalData.redisUtil.setKV("msgid", "abc");
                int tpcid = topic();
                User producer = user(2, 0, "", tpcid), consumer = user(1, 0, "", tpcid);
                assertEquals(1, send(producer, "after abc", tpcid));
                assertEquals(List.of("after abc"), drain(consumer));
            } finally {
                if (stored != null) GlobalData.redisUtil.setKV("msgid", stored);
            }
        });
    }

    /** Eight producers send at once to one pull consumer, which already has a message queued. */
    static void concurrentSendsAllArrive() throws Exception {
        int tpcid = topic();
        User consumer = user(1, 0, "", tpcid);
        List<Callable<Integer>> sends = new ArrayList<>();
        // Nine producers are made. The first sends alone, so the consumer already holds one
        // message; the remaining eight then send in parallel, one thread each.
        for (int i = 0; i < 9; i++) {
            User producer = user(2, 0, "", tpcid);
            sends.add(() -> send(producer, "m", tpcid));
        }
        assertEquals(1, sends.remove(0).call());
        ExecutorService pool = Executors.newFixedThreadPool(sends.size());
        try {
            // invokeAll waits for every send, and each must report 1.
            for (Future<Integer> res : pool.invokeAll(sends)) assertEquals(1, res.get());
        } finally {
            pool.shutdown();
        }
        // The one message sent first plus the eight concurrent ones: none may be lost under
        // concurrent writes.
        assertEquals(9, drain(consumer).size());
    }

    @Test
    void concurrentSendsLoseNoMessage() throws Throwable {
        // Runs the same scenario against the database store and then inside inRedis; topic() gives
        // each run its own topic id.
        concurrentSendsAllArrive();
        inRedis(MQTest::concurrentSendsAllArrive);
    }

    @Test
    void pushSubscriberGetsTheMessageAtItsRoute() throws Exception {
        List<String> received = new ArrayList<>();
        // Local JDK HttpServer on a free port: its /push handler records each request body and
        // answers 200 with the body ok.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/push", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        try {
            int tpcid = topic();
            User producer = user(2, 0, "", tpcid);
            User pushed = user(1, 1, "http://127.0.0.1:" + server.getAddress().getPort() + "/push", tpcid);
            assertEquals(1, send(producer, "push" + tpcid, tpcid));
            // The push has already arrived when send returns, as a form body msg=<text>, and the
            // pushed user then has nothing left to pull.
            assertEquals(List.of("msg=push" + tpcid), received);
            assertNull(get(pushed));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void refusals() {
        int tpcid = topic();
        User producer = user(2, 0, "");
        User consumer = user(1, 0, "", tpcid);
        // The unsubscribed producer gets 2, a consumer sending gets 3, and a producer pulling gets
        // null. A wrong token, and a push registration (sbscrbtp 1) with an empty route, each
        // throw RuntimeException.
        assertEquals(2, send(producer, "x", tpcid));
        assertEquals(3, send(consumer, "x", tpcid));
        assertNull(get(producer));
        assertThrows(RuntimeException.class, () -> new MQ(consumer.getId(), "wrong"));
        assertThrows(RuntimeException.class, () -> new MQ().register(1, "", 1));
        // Closes the data actions after the refused calls, as the other helpers do after theirs.
        close();
    }

    /** The RedisUtil that HttpCore makes when rd_host is set, on the local Redis. */
    static RedisUtil redis() {
        Server_Conf_Dom4j conf = GlobalData.server_conf_dom4j;
        String host = conf.getRd_host();
        int port = conf.getRd_port();
        try {
            conf.setRd_host("127.0.0.1");
            conf.setRd_port(6379);
            return RedisUtil.getRedisUtil();
        } finally {
            conf.setRd_host(host);
            conf.setRd_port(port);
        }
    }

    static long connectionsReceived(Jedis admin) {
        // Pulls the total_connections_received counter out of the INFO stats text; the DOTALL
        // regex replaces the whole text with the digits after that field.
        return Long.parseLong(admin.info("stats").replaceAll("(?s).*total_connections_received:(\\d+).*", "$1"));
    }

    @Test
    void redisCommandsReusePooledConnections() {
        RedisUtil redis = redis();
        try (Jedis admin = new Jedis("127.0.0.1", 6379)) {
            redis.setKV("mqtest_kv", "v");
            // The counter is read after a first command, and five further reads must add fewer
            // than five connections, which holds only if RedisUtil reuses connections instead of
            // opening one per command.
            long before = connectionsReceived(admin);
            for (int i = 0; i < 5; i++) assertEquals("v", redis.getByKey("mqtest_kv"));
            assertTrue(connectionsReceived(admin) - before < 5);
            redis.deleteKey("mqtest_kv");
        }
    }

    @Test
    void redisReadOfAListKeyGivesNull() {
        RedisUtil redis = redis();
        try (Jedis admin = new Jedis("127.0.0.1", 6379)) {
            admin.rpush("mqtest_list", "1");
            // GET on a key that holds a list would fail in Redis with a wrong-type error; getByKey
            // must yield null instead of throwing.
            assertNull(redis.getByKey("mqtest_list"));
            admin.del("mqtest_list");
        }
    }

    @Test
    void redisConnectionBrokenMidCommandIsClosed() throws Exception {
        RedisUtil redis = redis();
        try (Jedis admin = new Jedis("127.0.0.1", 6379)) {
            // CLIENT PAUSE in WRITE mode holds write commands such as EXPIRE for up to 5 s, longer
            // than the RedisUtil timeout.
            admin.clientPause(5000, ClientPauseMode.WRITE);
            try {
                redis.expire("mqtest_kv", 60); // waits out its 3 s timeout: the connection breaks
            } finally {
                admin.clientUnpause();
            }
            // After the unpause and a short wait, no client may still show expire as its last
            // command. The connection that broke must have been closed, not kept for reuse.
            Thread.sleep(300);
            assertFalse(admin.clientList().contains("cmd=expire"), admin.clientList());
        }
    }

    @Test
    void pushClosesItsConnectionAfterTheAnswer() throws Exception {
        // Raw loopback ServerSocket with a backlog of 1, so the test controls the connection and
        // can see whether the pushing side closes it.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            int tpcid = topic();
            User producer = user(2, 0, "", tpcid);
            user(1, 1, "http://127.0.0.1:" + server.getLocalPort() + "/push", tpcid);
            FutureTask<Integer> afterAnswer = new FutureTask<>(() -> {
                try (Socket socket = server.accept()) {
                    socket.setSoTimeout(3000);
                    InputStream in = socket.getInputStream();
                    String request = "";
                    // Reads byte by byte until the body msg=close<topic> has arrived or the stream
                    // ends, then writes a complete 200 response with a 2-byte body.
                    for (int c; !request.endsWith("msg=close" + tpcid) && (c = in.read()) >= 0; ) request += (char) c;
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes());
                    // -1 comes only if the sender closes its side after the answer; a connection
                    // kept open would hit the 3 s read timeout and make afterAnswer.get throw.
                    return in.read();
                }
            });
            // The accept runs on its own thread, because send blocks until the push has been
            // answered.
            new Thread(afterAnswer).start();
            assertEquals(1, send(producer, "close" + tpcid, tpcid));
            assertEquals(-1, afterAnswer.get());
        }
    }
}
