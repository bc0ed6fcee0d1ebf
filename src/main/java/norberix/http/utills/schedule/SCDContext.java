/*
 * Holds the DataActions that ScheduledTasks.startScheduled passes into each ScheduleStart run.
 */
package norberix.http.utills.schedule;

import norberix.http.apps.dbnet.DataActions;

/**
 * 定时类传入参数
 */
public class SCDContext {
    public DataActions dataActions;

    public SCDContext(DataActions dataActions){
        this.dataActions = dataActions;
    }
}
