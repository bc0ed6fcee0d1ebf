/*
 * Runs FlowEngine against the test database the way a controller calls it: one engine per call,
 * closed afterwards. setUp creates an organisation, three admins (applicant, approver, other), a
 * note and a model row, all tagged with a random MARK. cleanUp deletes those rows, plus the flows
 * with that mark and their tasks, current-task rows and opinions. Flows are stored as JSON node
 * lists. The tests check passes, sequential and parallel approval, rejection that ends or restarts
 * a task, the handler calls recorded by FlowProbe, and the numeric result codes.
 */
package norberix.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import norberix.http.apps.dbnet.DBAdaptation;
import norberix.http.apps.dbnet.DataActions;
import norberix.http.apps.dynamic.DynamicCompiler;
import norberix.http.modulars.flow.FlowEngine;

/** Approval flows (job 13), called as a controller calls them: one FlowEngine per request, closed after. */
class FlowEngineTest {
    /**
     * A random mark tags every inserted row so that cleanUp can find exactly these rows and runs
     * do not mix.
     */
    static final String MARK = "flow" + UUID.randomUUID().toString().substring(0, 8);
    static int applicant, approver, other, noteId;

    @BeforeAll
    static void setUp() throws Exception {
        TestServer.start();
        // Compiles FlowProbe, the handler class named in the node events.
        DynamicCompiler.compileDir("src/test/resources/javadir-flow");
        int oid = insert("sys_organization", "name", MARK, "pid", 0);
        applicant = insert("sys_admins", "name", MARK, "oid", oid);
        approver = insert("sys_admins", "name", MARK, "oid", oid);
        other = insert("sys_admins", "name", MARK, "oid", oid);
        noteId = insert("mcb_note", "title", MARK);
        // Links MARK to the mcb_note table. The passing test then expects the task's dataset to be
        // written into the note.
        insert("sm_cmodel", "mark", MARK, "tablename", "mcb_note", "isdelete", 0);
    }

    @AfterAll
    static void cleanUp() {
        // Task ids are found through the flows of this mark; the first two deletes use this
        // subquery.
        String tasks = "(select id from wf_task where fid in (select id from wf_flows where mark=?))";
        // Each statement has exactly one "?", filled with MARK. Current-task rows and opinions go
        // before tasks, and tasks before flows.
        for (String sql : new String[]{"delete from wf_task_current where tid in " + tasks, "delete from wf_opinion where tid in " + tasks,
                "delete from wf_task where fid in (select id from wf_flows where mark=?)", "delete from wf_flows where mark=?",
                "delete from sys_admins where name=?", "delete from sys_organization where name=?",
                "delete from mcb_note where title=?", "delete from sm_cmodel where mark=?"}) {
            DBAdaptation.getDataActions().DeleteBase(sql, List.of(MARK));
        }
        close();
    }

    static void close() {
        DBAdaptation.getDataActions().close();
    }

    static int insert(String table, Object... kv) {
        Map<String, Object> sets = new HashMap<>();
        // kv alternates column and value: ("mcb_note", "title", MARK) sets title=MARK. An odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) sets.put((String) kv[i], kv[i + 1]);
        // The returned new-row id becomes the ids the tests use for the admins, the note and the
        // flows.
        int id = DBAdaptation.getDataActions().connActionInsertPr(table, sets);
        close();
        return id;
    }

    static Object value(String sql, Object... datas) {
        DataActions dataActions = DBAdaptation.getDataActions();
        // Takes the first column of the first row; an empty result throws
        // IndexOutOfBoundsException.
        Object v = dataActions.connActionQuery(sql, Arrays.asList(datas)).get(0).values().iterator().next();
        dataActions.close();
        return v;
    }

    /** start -> approval node 2 (approver, appway 1, FlowProbe on executeType) -> end; returns the flow id. */
    static int flow(int redeal, int executeType) {
        // redeal and executeType are written straight into node 2's JSON. FlowProbe sets a system
        // property named after the flow id, whose value joins the approver id, MARK and the
        // applicant id.
        String flsets = "[{\"id\":1,\"name\":\"开始\",\"type\":1},"
                + "{\"id\":2,\"name\":\"审批\",\"type\":2,\"pids\":\"1\",\"appway\":1,\"redeal\":" + redeal + ",\"cuids\":\"\","
                + "\"suids\":[{\"uid\":" + approver + ",\"sort\":1}],"
                + "\"events\":{\"executeType\":" + executeType + ",\"bindClassName\":\"FlowProbe\"}},"
                + "{\"id\":3,\"name\":\"结束\",\"type\":7,\"pids\":\"2\"}]";
        return flow(flsets);
    }

    /** A flow of the given nodes, written by other (not the applicant who starts its tasks). */
    static int flow(String flsets) {
        // datatitlefield "title" makes a task's datatitle the note's title, MARK, as the first
        // test checks.
        return insert("wf_flows", "mark", MARK, "datatitlefield", "title", "flsets", flsets, "uid", other);
    }

    /** Starts a task of the flow on the note and returns its id. */
    static int start(int fid, String dataset) {
        // 1001 is the success code throughout; checking it here makes every test fail early if
        // starting breaks.
        assertEquals(1001, new FlowEngine(fid).start(applicant, noteId, dataset));
        close();
        // Each flow here gets one task, so the first row for fid is that task.
        return ((Number) value("select id from wf_task where fid=?", fid)).intValue();
    }

    static long count(String sql, Object... datas) {
        return ((Number) value(sql, datas)).longValue();
    }

    @Test
    void passByTheApproverEndsTheTaskAndRunsTheHandler() {
        int fid = flow(1, 1);
        int tid = start(fid, "{\"num\":7}");
        assertEquals(MARK, value("select datatitle from wf_task where id=?", tid));
        // Starting leaves one open row (act 0) for the approver at node 2.
        assertEquals(1, count("select count(*) from wf_task_current where tid=? and ndid=2 and uid=? and act=0", tid, approver));

        // Passing node 2 reaches end node 3. The status becomes 1, no open rows remain, a type 1
        // opinion is kept, num 7 from the dataset reaches the note, and FlowProbe runs under
        // executeType 1.
        assertEquals(1001, new FlowEngine(fid).pass(tid, "同意", approver, 2, "sign"));
        close();
        assertEquals(1, value("select status from wf_task where id=?", tid));
        assertEquals(0, count("select count(*) from wf_task_current where tid=? and act=0", tid));
        assertEquals(1, count("select count(*) from wf_opinion where tid=? and type=1 and uid=?", tid, approver));
        assertEquals(7, value("select num from mcb_note where id=?", noteId));
        assertEquals(approver + ":" + MARK + ":" + applicant, System.getProperty("FlowProbe." + fid));
        // the task has ended: passing again is refused and changes nothing
        assertEquals(10015, new FlowEngine(fid).pass(tid, "同意", approver, 2, "sign"));
        close();
        // The opinion count is still one, so the refused pass wrote nothing.
        assertEquals(1, count("select count(*) from wf_opinion where tid=? and type=1 and uid=?", tid, approver));
    }

    @Test
    void sequentialApproversPassInTurn() {
        // appway 3: approver, then other; the node has no events
        int fid = flow("[{\"id\":1,\"name\":\"开始\",\"type\":1},"
                + "{\"id\":2,\"name\":\"依次审批\",\"type\":2,\"pids\":\"1\",\"appway\":3,\"cuids\":\"\","
                + "\"suids\":[{\"uid\":" + approver + ",\"sort\":1},{\"uid\":" + other + ",\"sort\":2}]},"
                + "{\"id\":3,\"name\":\"结束\",\"type\":7,\"pids\":\"2\"}]");
        // With appway 3 the approvers act in sort order, and this flow's node has no events.
        int tid = start(fid, null);
        // other (sort 2) acting first is refused with 10015, and the task stays at status 0.
        assertEquals(10015, new FlowEngine(fid).pass(tid, "抢先", other, 2, ""));
        close();
        assertEquals(0, value("select status from wf_task where id=?", tid));
        assertEquals(1001, new FlowEngine(fid).pass(tid, "同意", approver, 2, ""));
        close();
        // The task ends with status 1 only after both approvers have passed, in sort order.
        assertEquals(1001, new FlowEngine(fid).pass(tid, "同意", other, 2, ""));
        close();
        assertEquals(1, value("select status from wf_task where id=?", tid));
    }

    @Test
    void parallelBranchesJoinOnTheirOwnParents() {
        // start -> branches 2 (other), 3 and 12 (approver); node 4 joins 12 and 3 only
        String branch = ",\"type\":2,\"pids\":\"1\",\"appway\":1,\"batchid\":1,\"cuids\":\"\",\"suids\":[{\"uid\":";
        int fid = flow("[{\"id\":1,\"name\":\"开始\",\"type\":1},"
                + "{\"id\":2,\"name\":\"分支\"" + branch + other + ",\"sort\":1}]},"
                + "{\"id\":3,\"name\":\"分支\"" + branch + approver + ",\"sort\":1}]},"
                + "{\"id\":12,\"name\":\"分支\"" + branch + approver + ",\"sort\":1}]},"
                + "{\"id\":4,\"name\":\"汇合\",\"type\":2,\"pids\":\"12,3\",\"pbatchid\":1,\"appway\":1,\"cuids\":\"\","
                + "\"suids\":[{\"uid\":" + approver + ",\"sort\":1}]}]");
        int tid = start(fid, null);
        // One open row per branch leaving the start node.
        assertEquals(3, count("select count(*) from wf_task_current where tid=?", tid));
        // Passing 3 and 12 completes both parents of node 4 while branch 2 has not acted, so
        // exactly one open row for node 4 appears.
        for (int ndid : new int[]{3, 12}) {
            assertEquals(1001, new FlowEngine(fid).pass(tid, "同意", approver, ndid, ""));
            close();
        }
        assertEquals(1, count("select count(*) from wf_task_current where tid=? and ndid=4 and act=0", tid));
    }

    @Test
    void noPassEndsOrRestartsAsRedealSays() {
        // redeal 1 with executeType 2: rejecting ends the task with status 2, and FlowProbe
        // records the rejection.
        int ending = flow(1, 2);
        int tid = start(ending, null);
        assertEquals(1001, new FlowEngine(ending).noPass(tid, "不同意", approver, "", 2));
        close();
        assertEquals(2, value("select status from wf_task where id=?", tid));
        assertEquals(approver + ":" + MARK + ":" + applicant, System.getProperty("FlowProbe." + ending));

        // redeal 0 restarts instead: the status stays 0, the old row is marked act 1, and a new
        // open row is made for the approver.
        int restarting = flow(0, 1);
        tid = start(restarting, null);
        assertEquals(1001, new FlowEngine(restarting).noPass(tid, "重做", approver, "", 2));
        close();
        assertEquals(0, value("select status from wf_task where id=?", tid));
        assertEquals(1, count("select count(*) from wf_task_current where tid=? and act=1", tid));
        assertEquals(1, count("select count(*) from wf_task_current where tid=? and uid=? and act=0", tid, approver));
        // written after the restart's batch insert of wf_task_current: lost while doBatchInsert left autocommit off
        assertEquals(1, count("select count(*) from wf_opinion where tid=? and type=2", tid));
    }

    @Test
    void errorCodes() {
        int fid = flow(1, 1);
        int tid = start(fid, null);
        FlowEngine engine = new FlowEngine(fid);
        // 1002 for an id of 0, whether it is the applicant, the node or the task.
        assertEquals(1002, engine.start(0, noteId, null));
        assertEquals(1002, engine.pass(tid, "x", approver, 0, ""));
        assertEquals(1002, engine.noPass(0, "x", approver, "", 2));
        // 10013 for a node id that is not in the flow.
        assertEquals(10013, engine.pass(tid, "x", approver, 99, ""));
        // 10014 when the acting user is not an approver of that node.
        assertEquals(10014, engine.pass(tid, "x", other, 2, ""));
        close();
        // None of the refused calls changed the task.
        assertEquals(0, value("select status from wf_task where id=?", tid));
        // An id of 0 is refused in the constructor by throwing an Error, not by returning a result
        // code.
        assertThrows(Error.class, () -> new FlowEngine(0));
    }
}
