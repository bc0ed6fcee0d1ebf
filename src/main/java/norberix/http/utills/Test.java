/*
 * Marks the class with @Schedules and its one method with @Frequency(3) and @SchedulesKey; the
 * method only prints 1111.
 */
package norberix.http.utills;

import norberix.http.annotation.Frequency;
import norberix.http.annotation.Schedules;
import norberix.http.annotation.SchedulesKey;

@Schedules
public class Test {
	
	@Frequency(3)
    @SchedulesKey("ddd")
    public void test1() {
		System.out.println(1111);
	}

}
