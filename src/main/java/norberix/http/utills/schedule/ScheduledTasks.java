/*
 * Runs periodic jobs on a shared pool of 50 scheduler threads. Each job's ScheduledFuture is
 * recorded under a string key, so a key runs at most one schedule until stopScheduled frees it.
 * Jobs come either from public Frequency-annotated methods of a class, via start, or from a
 * ScheduleStart instance, via startScheduled. On each tick the pool thread only starts a new
 * Thread for the job, so a run slower than the period overlaps the next one. Every run obtains its
 * own DataActions, injects it with RejectionUtil and closes it afterwards.
 */
package norberix.http.utills.schedule;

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
import norberix.http.apps.dbnet.DBAdaptation;
import norberix.http.apps.dbnet.DataActions;
import norberix.http.utills.RejectionUtil;

/**
 * 定时任务
 */
public class ScheduledTasks {
    private static ScheduledTasks scheduledTasks ;
    /**
     * Creates the instance on the first call; the pool and the key map are static, so every
     * instance would share them anyway.
     */
    public static ScheduledTasks get(){
        if(scheduledTasks == null){
            scheduledTasks = new ScheduledTasks();
        }
        return scheduledTasks;
    }

    private ScheduledTasks(){}

    /**
     * 实例化ScheduledExecutorService，初始化50个线程
     */
    static ScheduledExecutorService executorService = Executors.newScheduledThreadPool(50);
    /**
     * Maps each key to its running schedule; an entry reserves its key until stopScheduled removes
     * it.
     */
    static Map<String,ScheduledFuture<?>> scheduleManager = new HashMap<String,ScheduledFuture<?>>();


    /**
     * Schedules every public method of dclass annotated with Frequency. One without SchedulesKey
     * takes the key "nokey".
     */
    public void start(Class dclass){
        // getMethods returns public methods only, inherited ones included.
        Method[] methods = dclass.getMethods();
        for(Method method : methods) {
            if (method.isAnnotationPresent(Frequency.class)){
                Frequency frequency = method.getAnnotation(Frequency.class);
                SchedulesKey schedulesKey = method.getAnnotation(SchedulesKey.class);
                // Methods without SchedulesKey or with the value "null" share the key "nokey", so
                // only the first of them is scheduled.
                String key = schedulesKey == null || "null".equals(schedulesKey.value()) ? "nokey":schedulesKey.value();
                // A non-positive Frequency falls back to 5 seconds, so @Frequency(0) runs every
                // 5s.
                int frequencyvalue = frequency.value() > 0?frequency.value(): 5;
                this.initSc(frequencyvalue,method,dclass,key);
            }
        }
    }


    /**
     *  初始化定时调用线程
     * @param frequency 频率/秒
     * @param method
     * @param dclass
     * @param key
     */
    private void initSc(Integer frequency, Method method, Class dclass, String key){
        // An existing key is skipped without any message, unlike in startScheduled.
        if(scheduleManager.get(key) == null) {
            // Initial delay 0 starts the first run at once; the period is counted in seconds.
            ScheduledFuture<?> future = executorService.scheduleAtFixedRate(() -> {
                /**
                 * 数据库连接，数据库独立，一个连接为一个任务服务
                 */
                Runnable task = ()->{
                    DataActions dataActions = null;
                    try {

                        /**
                         * 连接实例化【Service对象】，一个连接为一个任务服务
                         */
                        dataActions = DBAdaptation.getDataActions();
                        // A new object is built for each run with the class's no-argument
                        // constructor, so runs share no instance state.
                        Object obj = dclass.newInstance();
                        RejectionUtil.rejectionModelMember(dclass, obj, dataActions);

                        // Invoked with no arguments; a method that takes parameters fails here on
                        // every run, and the failure is only printed.
                        method.invoke(obj);

                        obj = null;

                        //关闭事务
                        dataActions.close();
                        dataActions = null;

                        //连接回收
                        System.gc();
                    }catch (Exception e) {
                        // The run is on its own thread, so a failure is printed and never cancels
                        // the schedule.
                        e.printStackTrace();
                    } finally {
                        // A run that threw closes its DataActions here.
                        if (dataActions != null) dataActions.close();
                    }
                };
                //启动定时任务
                Thread thread = new Thread(task);
                thread.start();
                //多久执行一次/秒
            }, 0, frequency.intValue(), TimeUnit.SECONDS);
            scheduleManager.put(key, future);
        }
    }

        /**
     *  启动定时任务classStartTimer
     * @param frequency   ==   频率/秒
     * @param scheduleStart  定时类继承ScheduleStart
     * @param key  一个定时任务的唯一标识，在调用时将不再产生重复的定时线程，调用stopSchedule(key)停止后可再次启动
     */
    public void startScheduled(int frequency, ScheduleStart scheduleStart, String key) {

        Class dclass = scheduleStart.getClass();
        if(scheduleManager.get(key) == null) {
            // Same tick pattern as initSc, but the one ScheduleStart instance is reused for every
            // run, so overlapping runs share it.
            ScheduledFuture<?> future = executorService.scheduleAtFixedRate(()->{
                /**
                 * 数据库连接，数据库独立，一个连接为一个任务服务
                 */
                Runnable task = ()->{

                    /**
                     * 连接实例化【Service对象】，一个连接为一个任务服务
                     */
                    DataActions dataActions = DBAdaptation.getDataActions();

                    SCDContext scdContext = new SCDContext(dataActions);

                    // With no catch, an exception leaves through the spawned thread after the
                    // finally has closed DataActions; the schedule keeps running.
                    try {
                        RejectionUtil.rejectionModelMember(dclass, scheduleStart, dataActions);

                        scheduleStart.run(scdContext);
                    } finally {
                        //关闭事务
                        dataActions.close();
                    }
                    dataActions = null;
                    scdContext = null;
                    //连接回收
                    System.gc();
                };

                //启动定时任务
                Thread thread = new Thread(task);
                thread.start();

                //多久执行一次/秒
            },0,frequency, TimeUnit.SECONDS);

            scheduleManager.put(key, future);
        }else{
            // A taken key leaves the existing schedule untouched.
            System.out.println("重复启动定时任务 key=" + key);
            System.gc();
        }
    }




    /**
     * 停止定时任务
     */
    public boolean stopScheduled(String key) {

        if(scheduleManager == null || scheduleManager.get(key) == null) {
            return false;
        }

        // cancel(true) may interrupt the tick, but runs already started on their own threads go
        // on; if cancel returns false, the key stays reserved.
        boolean iscancel = scheduleManager.get(key).cancel(true);
        if(iscancel) {
            scheduleManager.remove(key);
            System.out.println(key +" is stoped");
        }else {
            System.out.println("It is failed to stop " + key);
        }

        //连接回收
        System.gc();
        return iscancel;
    }

    /**
     * 判读定时是否存活
     * @param key
     * @return
     */
    public boolean isActive(String key) {
        // Active means only that the key is in the map, not that the future is still running.
        boolean is = scheduleManager != null && scheduleManager.get(key) != null;
        if(is) {
            System.out.println(key +" is active");
        }else {
            System.out.println(key + " is inactive");
        }
        return is;
    }


}
