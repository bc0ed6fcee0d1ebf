/*
 * Checks ScheduledTasks on the running TestServer in three ways: a @Schedules class compiled at
 * run time from a source folder, a lambda started under a key with startScheduled, and tasks that
 * throw on each run. Each test sleeps for a few seconds, reads what the runs recorded, and stops
 * every task by its key so it does not keep running into later tests.
 */
package norberix.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import norberix.http.annotation.Frequency;
import norberix.http.apps.dbnet.DatabasePool;
import norberix.http.apps.dynamic.DynamicCompiler;
import norberix.http.utills.GlobalData;
import norberix.http.utills.schedule.ScheduledTasks;

/** Scheduled tasks (job 12): a @Schedules class of a source folder, and a ScheduleStart object. */
class ScheduleTest {
    @Test
    void schedulesClassRunsOneMethodPerKey() throws Exception {
        TestServer.start();
        // Compiles the folder's sources; the test then finds the class Sched4 in
        // GlobalData.dynamicClass and relies on its schedule having started with no further call.
        DynamicCompiler.compileDir("src/test/resources/javadir-sched");
        try {
            Thread.sleep(2200);
            Class<?> cls = GlobalData.dynamicClass.get("Sched4");
            int a = ((AtomicInteger) cls.getField("A").get(null)).get(), b = ((AtomicInteger) cls.getField("B").get(null)).get();
            // Within 2.2 s the two counters must add up to at least two runs, yet one of them must
            // stay 0: only one method runs for the key.
            assertTrue(a + b >= 2 && Math.min(a, b) == 0, a + " " + b);
        } finally {
            // Stopping inside finally ends the task even when the assertion fails.
            assertTrue(ScheduledTasks.get().stopScheduled("sched4"));
        }
    }

    @Test
    void startScheduledRunsWithLiveDataActionsUntilStopped() throws Exception {
        TestServer.start();
        List<Object> runs = new CopyOnWriteArrayList<>();
        // Every run gets a context whose dataActions can query the database, and the result of
        // each run's select 1 is stored.
        ScheduledTasks.get().startScheduled(1, ctx -> runs.add(ctx.dataActions.connActionQuery("select 1 as one", new ArrayList<>())), "st4");
        Thread.sleep(2200);
        assertTrue(ScheduledTasks.get().stopScheduled("st4"));
        // Stopping gives true once for a running key and false once the key is gone.
        assertFalse(ScheduledTasks.get().stopScheduled("st4"));
        // After a short wait for any run already in progress, the count is frozen; 1.3 s later,
        // more than the gap between the runs seen above, it must be unchanged.
        Thread.sleep(300);
        int n = runs.size();
        assertTrue(n >= 2, "" + n);
        assertEquals("[{one=1}]", runs.get(0).toString());
        Thread.sleep(1300);
        assertEquals(n, runs.size());
    }

    /**
     * Collects the connection that each failing run takes from DatabasePool, so the test can check
     * afterwards that it was closed.
     */
    static final List<Connection> failedRunConnections = new CopyOnWriteArrayList<>();

    /** A @Schedules class whose method has no @SchedulesKey and throws. */
    public static class FailingNoKey {
        @Frequency(1)
        public void tick() {
            failedRunConnections.add(DatabasePool.getConnection());
            throw new IllegalStateException("run fails");
        }
    }

    @Test
    void failingRunsCloseTheirDataActions() throws Exception {
        TestServer.start();
        ScheduledTasks.get().start(FailingNoKey.class);
        ScheduledTasks.get().startScheduled(1, ctx -> {
            failedRunConnections.add(DatabasePool.getConnection());
            throw new IllegalStateException("run fails");
        }, "st5");
        Thread.sleep(500);
        assertTrue(ScheduledTasks.get().stopScheduled("nokey"));
        assertTrue(ScheduledTasks.get().stopScheduled("st5"));
        // Exactly one run of each task falls in the 500 ms window, so two connections are
        // collected, and each must be closed even though its run threw.
        assertEquals(2, failedRunConnections.size());
        for (Connection connection : failedRunConnections) assertTrue(connection.isClosed());
    }
}
