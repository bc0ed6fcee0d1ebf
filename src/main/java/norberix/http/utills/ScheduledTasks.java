/*
 * Runs methods or callbacks repeatedly on one shared scheduled pool, keyed by string so that each
 * key holds at most one active schedule. start scans a class's public methods that carry Frequency
 * and schedules each one under its key. On every tick a new thread builds a fresh instance, passes
 * it to RejectionUtil.rejectionModelMember, then invokes the method. startScheduled does the same
 * for a ScheduleStart callback, and stopScheduled cancels a key and frees it for reuse.
 */
package norberix.http.utills;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import norberix.http.annotation.Frequency;
import norberix.http.annotation.ScheduleStart;
import norberix.http.annotation.SchedulesKey;

/**
 * 定时任务添加
 */
public class ScheduledTasks {
    /**
     * Each tick only starts a new thread, so a slow task does not hold a pool thread, and runs can
     * overlap when a task outlasts its period.
     */
    static ScheduledExecutorService executorService = Executors.newScheduledThreadPool(100);

    /**
     * A key already present here makes later schedule requests under that key do nothing.
     */
    static Map<String, ScheduledFuture<?>> map = new HashMap<>();

    /**
     * 启动定时任务
     */
    public static void start(Class dclass) {
        Method[] methods = dclass.getMethods();
        for (Method m : methods) {

            boolean hasFrequency = m.isAnnotationPresent(Frequency.class);

            if (hasFrequency) {
                Frequency frequency = m.getAnnotation(Frequency.class);
                SchedulesKey schedulesKey = m.getAnnotation(SchedulesKey.class);

                // 无注解或注解值为 "null" 时使用默认键
                String key = schedulesKey == null || schedulesKey.value() == "null" ? "nokey" : schedulesKey.value();

                // 频率未设置或非正数时默认 5 秒
                int frequencyvalue = frequency.value() > 0 ? frequency.value() : 5;

                 // Methods that share a key, such as two without SchedulesKey that both get
                 // "nokey", are not all scheduled; only the first one reached is.
                 initSc(frequencyvalue, m, dclass, key);
            }

        }
    }

    private static void initSc(Integer frequency, Method method, Class dclass, String key) {

        if (map.get(key) == null) {

            // The initial delay is 0, so with frequency 5 the runs start at 0, 5, 10 seconds and
            // so on.
            ScheduledFuture<?> Task = executorService.scheduleAtFixedRate(() -> {
                Runnable task = () -> {
                    Object obj;
                    try {
                        // A new instance is made for each run, so no state carries between runs;
                        // any exception is printed and that run is skipped while the schedule goes
                        // on.
                        obj = dclass.newInstance();
                        RejectionUtil.rejectionModelMember(dclass, obj);
                        method.invoke(obj);
                        obj = null;
                        System.gc();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                };
                Thread thread = new Thread(task);
                thread.start();
            }, 0L, frequency.intValue(), TimeUnit.SECONDS);

            map.put(key, Task);
        }
    }

    // 启动Scheduled
    public static void startScheduled(int frequency, ScheduleStart scheduleStart, String key) {

        if (map.get(key) == null) {
            ScheduledFuture<?> Task = executorService.scheduleAtFixedRate(() -> {
                Runnable task = () -> {
                    scheduleStart.run();
                    System.gc();
                };
                Thread thread = new Thread(task);
                thread.start();
            }, 0L, frequency, TimeUnit.SECONDS);

            map.put(key, Task);
        }

    }


    // 关闭Scheduled
    public static void stopScheduled(String key) {
        if (map != null && map.get(key) != null) {
            // Cancelling with interruption stops future ticks, but threads already started by
            // earlier ticks keep running.
            map.get(key).cancel(true);
            map.remove(key);
            System.out.println(key + "is stoped");
        }
    }


}
