/*
 * Callback interface with a single run method that receives an SCDContext.
 */
package norberix.http.annotation;

import norberix.http.utills.schedule.SCDContext;

public interface ScheduleStart {
    void run(SCDContext scdContext);
}
