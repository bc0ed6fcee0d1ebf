/*
 * Drives the table API over HTTP against the running server, covering the numbered actype
 * operations, their error answers, the auth and security switches, the model list and the before
 * and after insert hooks. Every title written starts with MARK, a random prefix, so the after-all
 * hook can delete this run's rows; it also removes the sys_role_oper rows for note. Tests share
 * one admin cookie made once by login. The per-test hook puts auth back to 1 and security back to
 * 0, since several tests change these global switches. Two tests call DataActions directly to
 * check that writes after a batch insert persist.
 */
package norberix.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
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
import norberix.http.apps.dynamic.DynamicCompiler;
import norberix.http.apps.request.HttpRequestWrapper;
import norberix.http.utills.GlobalData;
import norberix.http.utills.entity.CModel;

/** The table API /api/{model} (job 7), its permissions, /mdlst (job 10) and the insert hooks (job 8). */
class TableApiTest {
    /**
     * Ten hex characters of a UUID keep marks from separate runs apart; the cleanup conditions are
     * given this value.
     */
    static final String MARK = "ta" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    static String admin;

    @BeforeAll
    static void open() throws Exception {
        TestServer.start();
        // Set to api, the first segment of every path that api() calls, and reset to null once all
        // tests are done.
        GlobalData.Horpcitfs = "api";
        // Admin session with id 7 and rid 3; the hook test below expects uid 7, the id given here.
        admin = login(7, 3);
    }

    @AfterAll
    static void close() {
        GlobalData.Horpcitfs = null;
        DataActions d = DBAdaptation.getDataActions();
        d.Delete("mcb_note", ConditionPJ.inits(1, "title", "mcb_vgeq", MARK));
        d.Delete("mcb_note_tag", ConditionPJ.inits(1, "tag", "mcb_vgeq", MARK));
        d.Delete("sys_role_oper", ConditionPJ.inits(1, "mdid", "mcb_eq", "note"));
        d.close();
    }

    @AfterEach
    void restore() {
        GlobalData.server_conf_dom4j.setAuth(1);
        GlobalData.server_conf_dom4j.setSecurity(0);
    }

    /** A new session whose `admin` is {id, rid}; answers its cookie. */
    static String login(int id, int rid) throws Exception {
        // The Set-Cookie header, index 2 of send's answer, is cut at the first semicolon to keep
        // only name=value, the form a Cookie request header carries.
        String cookie = TestServer.send("/mdlst", null, null)[2].split(";")[0];
        // The session is written through a wrapper built in this process, not over HTTP. This
        // reaches the server's session store because TestServer runs HttpCore inside this same
        // JVM.
        HttpRequestWrapper w = new HttpRequestWrapper(new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/"));
        w.getAllHeaders().set("Cookie", cookie);
        Map<String, Object> a = new HashMap<>();
        a.put("id", id);
        a.put("rid", rid);
        w.setSession("admin", a);
        return cookie;
    }

    static String api(String model, String body, String cookie) throws Exception {
        return TestServer.send("/api/" + model, body, cookie)[1];
    }

    /**
     * Builds a one-clause condition array with lgc 1 and operator mcb_eq. For example, ky title
     * and vl x give a single object with title as key and x as value.
     */
    static String cond(String ky, String vl) {
        return "[{\"lgc\":1,\"ky\":\"" + ky + "\",\"oprt\":\"mcb_eq\",\"vl\":\"" + vl + "\"}]";
    }

    static int insert(String model, String sets, String cookie) throws Exception {
        // actype 2 answers an object holding GENERATED_KEY; this returns that key, or 0 if the
        // field is absent, since fastjson's getIntValue yields 0 for a missing field.
        return JSON.parseObject(api(model, "actype=2&sets=" + sets, cookie)).getIntValue("GENERATED_KEY");
    }

    @Test
    void insertReadUpdateDelete() throws Exception {
        String t = MARK + "w";
        String one = api("mdnote", "actype=2&sets={\"title\":\"" + t + "\",\"num\":5,\"ctime\":\"2024-01-02 03:04:05\"}", admin);
        assertTrue(one.matches("\\{\"GENERATED_KEY\":\\d+}"), one);
        int id = JSON.parseObject(one).getIntValue("GENERATED_KEY");
        int id2 = insert("mdnote", "{\"title\":\"" + t + "x\"}", admin);
        // actype 9 updates the row with the given id and answers res 1.
        assertEquals("{\"res\":1}", api("mdnote", "actype=9&id=" + id + "&sets={\"num\":6}", admin));
        // actype 3 updates by condition. The content uses #adn; and #eqes; because a raw & or =
        // would split the form body, and the read below expects them stored as & and =.
        assertEquals("{\"res\":1}", api("mdnote", "actype=3&sets={\"content\":\"a#adn;#b#eqes;#c\"}&condition=" + cond("title", t), admin));
        JSONObject row = JSON.parseObject(api("mdnote", "actype=8&id=" + id, admin));
        assertEquals(6, row.getIntValue("num"));
        assertEquals("a&b=c", row.getString("content"));
        assertEquals("2024-01-02 03:04:05", row.getString("ctime"));
        // actype 7 deletes by id and actype 11 by condition; reading either id afterwards answers
        // an empty object.
        assertEquals("{\"status\":1}", api("mdnote", "actype=7&id=" + id, admin));
        assertEquals("{\"status\":1}", api("mdnote", "actype=11&condition=" + cond("title", t + "x"), admin));
        assertEquals("{}", api("mdnote", "actype=8&id=" + id, admin));
        assertEquals("{}", api("mdnote", "actype=8&id=" + id2, admin));
    }

    @Test
    void batchInsertThenListAndAggregates() throws Exception {
        String t = MARK + "b";
        List<Map<String, Object>> rows = new ArrayList<>();
        // Twelve rows with num 0 to 11 and content alternating even and odd make every aggregate
        // below predictable.
        for (int i = 0; i < 12; i++) {
            Map<String, Object> r = new HashMap<>();
            r.put("title", t);
            r.put("num", i);
            r.put("content", i % 2 == 0 ? "even" : "odd");
            rows.add(r);
        }
        assertEquals("{\"status\":1}", api("mdnote", "actype=12&sets=" + JSON.toJSONString(rows), admin));
        String c = "&condition=" + cond("title", t);
        // With sequence num 0 the pages ascend by num. The assertions show a page size of 10, so
        // page 1 holds nums 0 to 9 and page 2 holds 10 and 11.
        JSONArray page1 = JSON.parseArray(api("mdnote", "actype=1&page=1&sequence={\"num\":0}" + c, admin));
        JSONArray page2 = JSON.parseArray(api("mdnote", "actype=1&page=2&sequence={\"num\":0}" + c, admin));
        assertEquals(10, page1.size());
        assertEquals(0, page1.getJSONObject(0).getIntValue("num"));
        assertEquals(2, page2.size());
        assertEquals(11, page2.getJSONObject(1).getIntValue("num"));
        // actype 4 sums num over the twelve rows: 0+1+...+11 = 66.
        assertEquals("{\"sum_num\":66}", api("mdnote", "actype=4&sumby=num" + c, admin));
        // Two clauses with lgc 1 pick the row whose num is 3; actype 5 answers that single row as
        // an object.
        assertEquals(3, JSON.parseObject(api("mdnote", "actype=5&condition=[{\"lgc\":1,\"ky\":\"title\",\"oprt\":\"mcb_eq\",\"vl\":\"" + t
                + "\"},{\"lgc\":1,\"ky\":\"num\",\"oprt\":\"mcb_eq\",\"vl\":\"3\"}]", admin)).getIntValue("num"));
        assertEquals("{\"total\":12}", api("mdnote", "actype=6" + c, admin));
        // actype 13 answers the minimum as a string when min is sent (0), and the maximum
        // otherwise (11).
        assertEquals("{\"status\":1,\"res\":\"0\"}", api("mdnote", "actype=13&key=num&min=1" + c, admin));
        assertEquals("{\"status\":1,\"res\":\"11\"}", api("mdnote", "actype=13&key=num" + c, admin));
        // Grouping on content gives two values, even and odd, so there are two datasets, and
        // attach reports a total of 2. actype 15 counts the same two distinct values.
        JSONObject distinct = JSON.parseObject(api("mdnote", "actype=14&page=1&distance=5&distinctby=content" + c, admin));
        assertEquals(2, distinct.getJSONArray("datasets").size());
        assertEquals(2, distinct.getJSONArray("attach").getJSONObject(0).getIntValue("total"));
        assertEquals("{\"total\":2}", api("mdnote", "actype=15&distinctby=content" + c, admin));
        // sequence num 1 orders descending, so actype 16 answers the row with the highest num, 11.
        assertEquals(11, JSON.parseObject(api("mdnote", "actype=16&sequence={\"num\":1}" + c, admin)).getIntValue("num"));
    }

    @Test
    void backslashesAreStoredAsSent() throws Exception {
        // The Java literal puts a\\b into the JSON text, which the JSON parser reads as a single
        // backslash. The reads expect that one backslash kept, after the insert and after the
        // update.
        int id = insert("mdnote", "{\"title\":\"" + MARK + "bs\",\"content\":\"a\\\\b\"}", admin);
        assertEquals("a\\b", JSON.parseObject(api("mdnote", "actype=8&id=" + id, admin)).getString("content"));
        assertEquals("{\"res\":1}", api("mdnote", "actype=9&id=" + id + "&sets={\"content\":\"c\\\\d\"}", admin));
        assertEquals("c\\d", JSON.parseObject(api("mdnote", "actype=8&id=" + id, admin)).getString("content"));
    }

    @Test
    void noConditionMeansEveryRow() throws Exception {
        insert("mdnote", "{\"title\":\"" + MARK + "n\"}", admin);
        // Without a condition actype 6 counts the whole table, so the row just inserted makes the
        // total at least 1.
        assertTrue(JSON.parseObject(api("mdnote", "actype=6", admin)).getIntValue("total") > 0);
    }

    @Test
    void joinListsTheRowsOfTheOtherModel() throws Exception {
        String t = MARK + "j";
        int id = insert("mdnote", "{\"title\":\"" + t + "\"}", admin);
        insert("mdnotetag", "{\"noteid\":" + id + ",\"tag\":\"" + MARK + "1\"}", admin);
        insert("mdnotetag", "{\"noteid\":" + id + ",\"tag\":\"" + MARK + "2\"}", admin);
        // actype 17 joins the mdnotetag rows whose noteid equals this note's id, with the #eqes;
        // marker again standing for =. The joined rows arrive as a JSON string in adtDataSets, and
        // the test expects two of them.
        JSONArray res = JSON.parseArray(api("mdnote", "actype=17&page=1&condition=" + cond("title", t)
                + "&joinsets=[{\"relevant\":\"id#eqes;#noteid\",\"condition\":[],\"adtname\":\"mdnotetag\"}]", admin));
        assertEquals(1, res.size());
        JSONArray tags = JSON.parseArray(res.getJSONObject(0).getString("adtDataSets"));
        assertEquals(MARK + "1", tags.getJSONObject(1).getString("tag"));
        assertEquals(2, tags.size());
    }

    @Test
    void errorAnswers() throws Exception {
        // A body without actype and an out-of-range actype 18 both get the same error text; an
        // unknown model gets a different one.
        assertEquals("{\"serverinfo\":\"参数错误\"}", api("mdnote", "page=1", admin));
        assertEquals("{\"serverinfo\":\"参数错误\"}", api("mdnote", "actype=18", admin));
        assertEquals("{\"serverinfo\":\"没有对应的数据库表\"}", api("nomodel", "actype=6&condition=[]", admin));
        // Unparseable JSON in condition or sets is answered with status 0 and a message.
        for (String bad : new String[]{"actype=11&condition=bad", "actype=12&sets=bad", "actype=13&key=num&condition=bad"}) {
            assertTrue(api("mdnote", bad, admin).startsWith("{\"status\":0,\"msg\":"), bad);
        }
        // actype 14 sent without distance fails the page-size check and answers status 0 with that
        // message.
        assertEquals("{\"status\":0,\"msg\":\"分页设置错误，每页得超过30条记录，且不能为0\"}", api("mdnote", "actype=14&page=1", admin));
    }

    @Test
    void authZeroOpensEverything() throws Exception {
        GlobalData.server_conf_dom4j.setAuth(0);
        // With auth 0, an insert sent without any cookie succeeds and returns a positive key.
        assertTrue(insert("mdnote", "{\"title\":\"" + MARK + "a0\"}", null) > 0);
    }

    @Test
    void authOneLetsAnAdminDoAllAndOthersTheExcludedLetters() throws Exception {
        String sets = "actype=2&sets={\"title\":\"" + MARK + "a1\"}";
        // Under auth 1, a request without a session is refused the insert but may still run the
        // count, which answers total 0 because no a1 row exists. The admin session may insert.
        assertEquals("{\"serverinfo\":\"无此权限\"}", api("mdnote", sets, null));
        assertEquals("{\"total\":0}", api("mdnote", "actype=6&condition=" + cond("title", MARK + "a1"), null));
        assertTrue(api("mdnote", sets, admin).contains("GENERATED_KEY"));
    }

    @Test
    void authTwoFollowsSysRoleOper() throws Exception {
        GlobalData.server_conf_dom4j.setAuth(2);
        DataActions d = DBAdaptation.getDataActions();
        Map<String, Object> oper = new HashMap<>();
        // Gives role 913 operation R on model note in sys_role_oper; the after-all hook deletes
        // the rows for note.
        oper.put("rid", 913);
        oper.put("mdid", "note");
        oper.put("operation", "R");
        d.connActionInsert("sys_role_oper", oper);
        d.close();
        String reader = login(8, 913);
        String count = "actype=6&condition=" + cond("title", MARK + "a2");
        // Under auth 2 only sys_role_oper decides: role 913 may count but not insert. The admin's
        // role 3, which has no row here, is refused, as is a request with no session.
        assertEquals("{\"total\":0}", api("mdnote", count, reader));
        assertEquals("{\"serverinfo\":\"无此权限\"}", api("mdnote", "actype=2&sets={\"title\":\"" + MARK + "a2\"}", reader));
        assertEquals("{\"serverinfo\":\"无此权限\"}", api("mdnote", count, admin));
        assertEquals("{\"serverinfo\":\"无此权限\"}", api("mdnote", count, null));
    }

    @Test
    void securityOneDecidesByAddress() throws Exception {
        GlobalData.server_conf_dom4j.setSecurity(1);
        String count = "actype=6&condition=" + cond("title", MARK + "s");
        assertEquals("{\"total\":0}", api("mdnote", count, admin));
        GlobalData.DENYIP.add("127.0.0.1");
        try {
            assertEquals("{\"serverinfo\":\"无此权限\"}", api("mdnote", count, admin));
        } finally {
            GlobalData.DENYIP.remove("127.0.0.1");
        }
    }

    /** Security 1 allows the addresses that the server was reached at; request headers change nothing. */
    @Test
    void securityOneGoesByTheConnectionAlone() throws Exception {
        GlobalData.server_conf_dom4j.setSecurity(1);
        GlobalData.ALLOWEIP.clear();
        String count = "actype=6&condition=" + cond("title", MARK + "s");
        assertEquals("{\"serverinfo\":\"无此权限\"}", apiAt("127.0.0.2", count, "Referer", "http://127.0.0.2:" + TestServer.PORT + "/"));
        assertEquals("{\"total\":0}", apiAt("localhost", count, "Accept", "*/*"));
        assertEquals("{\"total\":0}", apiAt("127.0.0.1", count, "Max-Forwards", "10"));
    }

    /** POSTs to the table API at the given host with one more header. */
    static String apiAt(String host, String body, String header, String value) throws Exception {
        // setDoOutput makes HttpURLConnection send a POST. Unlike send, no Content-Type is set
        // here, and a 4xx answer would throw from getInputStream.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://" + host + ":" + TestServer.PORT + "/api/mdnote").openConnection();
        conn.setRequestProperty("Cookie", admin);
        conn.setRequestProperty(header, value);
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void mdlstAnswersTheModels() throws Exception {
        // Index 0 and 1 of the model list are expected to be mdnote and mdnotetag, in that order.
        JSONArray models = JSON.parseArray(TestServer.send("/mdlst", null, null)[1]);
        assertEquals("mdnote", models.getJSONObject(0).getString("name"));
        assertEquals("mdnotetag", models.getJSONObject(1).getString("name"));
    }

    @Test
    void insertRunsTheHooksOfAModelFromSmCmodel() throws Exception {
        // Compiles the hook classes so the names TaNoteBF and TaNoteAFT resolve. The next line
        // maps model tacmnote onto table mcb_note with them as the before and after hooks.
        DynamicCompiler.compileDir("src/test/resources/tahooks");
        GlobalData.mdMapTname.put("tacmnote", CModel.initate("mcb_note", "TaNoteBF", "TaNoteAFT"));
        try {
            JSONObject res = JSON.parseObject(api("tacmnote", "actype=2&sets={\"title\":\"" + MARK + "h\"}", admin));
            // The after hook wraps the insert answer under aft, so the key is read from there. The
            // row holds content bf, set by the before hook, and uid 7, the admin id given at
            // login.
            JSONObject row = JSON.parseObject(api("mdnote", "actype=8&id=" + res.getJSONObject("aft").getIntValue("GENERATED_KEY"), admin));
            assertEquals("bf", row.getString("content"));
            assertEquals(7, row.getIntValue("uid"));
        } finally {
            GlobalData.mdMapTname.remove("tacmnote");
            // Each hook name is removed from all three dynamic class maps so other tests see no
            // trace of it.
            for (String c : new String[]{"TaNoteBF", "TaNoteAFT"}) {
                GlobalData.dynamicClass.remove(c);
                GlobalData.dynamicControllerClass.remove(c);
                GlobalData.dynamicClassname.remove(c);
            }
        }
    }

    @Test
    void writesAfterABatchInsertOnTheSameConnectionStay() {
        DataActions d = DBAdaptation.getDataActions();
        Map<String, Object> r = new HashMap<>();
        r.put("title", MARK + "c");
        // A batch insert and then a plain insert run on the same connection. A fresh connection
        // must count both rows, 2, which shows the second write was kept after close.
        d.batchInsert(List.of(r), "mcb_note");
        d.connActionInsert("mcb_note", r);
        d.close();
        d = DBAdaptation.getDataActions();
        assertEquals(2L, d.gainCount("mcb_note", ConditionPJ.inits(1, "title", "mcb_eq", MARK + "c")).get("total"));
        d.close();
    }

    @Test
    void writesAfterAFailedBatchInsertStay() {
        DataActions d = DBAdaptation.getDataActions();
        Map<String, Object> r = new HashMap<>();
        r.put("title", MARK + "f");
        r.put("nosuchcolumn", 1);
        // The unknown column makes the batch throw. The following insert on the same connection
        // must still persist, so a new connection counts exactly one row.
        assertThrows(RuntimeException.class, () -> d.batchInsert(List.of(r), "mcb_note"));
        r.remove("nosuchcolumn");
        d.connActionInsert("mcb_note", r);
        d.close();
        DataActions d2 = DBAdaptation.getDataActions();
        assertEquals(1L, d2.gainCount("mcb_note", ConditionPJ.inits(1, "title", "mcb_eq", MARK + "f")).get("total"));
        d2.close();
    }
}
