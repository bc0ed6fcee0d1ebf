/*
 * Scheduled job with two methods that share key sched4 and frequency 1; each call bumps its own
 * static counter, A or B, which tests can read.
 */
import java.util.concurrent.atomic.AtomicInteger;

import norberix.http.annotation.Frequency;
import norberix.http.annotation.Schedules;
import norberix.http.annotation.SchedulesKey;

@Schedules
public class Sched4 {
    public static final AtomicInteger A = new AtomicInteger(), B = new AtomicInteger();

    @Frequency(1) @SchedulesKey("sched4")
    public void tickA() { A.incrementAndGet(); }

    @Frequency(1) @SchedulesKey("sched4")
    public void tickB() { B.incrementAndGet(); }
}
