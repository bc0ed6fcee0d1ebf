/*
 * A mutable bean of wayline task parameters, filled through setters and read through getters with
 * no checks or derived values. Five fields start with defaults that stay unless a setter replaces
 * them: time zone, return mode, precision type, out-of-control action and resumable status. The
 * rest start as null, or 0 for the primitive end_at. Both the fields and the accessor names keep
 * their snake_case spelling.
 */
package norberix.http.modulars.geomath.djrequestentities;

public class DJTask {
    //航线名
    private String name;
    //航线UUID
    private String wayline_uuid ;
    private String sn;
    //时区
    private String time_zone = "Asia/Chongqing";
    //返航高度
    private Integer rth_altitude;
    //返航模式
    private String rth_mode = "optimal";
    private String wayline_precision_type = "rtk";
    /**
     * Starts as an empty string rather than null, so the getter returns "" until a value is set.
     */
    private String out_of_control_action_in_flight = "";
    private String resumable_status = "manual";

    /*
    * 任务类型；枚举；
    immediate-立即执行任务；
    timing -定时执行任务；
    conditional -条件执行任务；
    ondemand-按需执行任务
    * */
    private String task_type;

    private String repeat_type;
    /**
     * begin_at is a boxed Integer (null when unset, at most 2147483647) while end_at is a
     * primitive long (0 when unset), so the two bounds differ in both range and empty value.
     */
    private Integer begin_at;
    private long end_at;
    private Integer recurring_task_start_time_list;
    //任务周期；Integer；
    private Integer continuous_task_periods;
    /**
     * Stored as given; no range is checked on battery capacity or on any other numeric field.
     */
    private Integer min_battery_capacity;
    private String repeat_option;

    //机场sn
    private String landing_dock_sn;
    public String getLanding_dock_sn() {
        return landing_dock_sn;
    }

    public void setLanding_dock_sn(String landing_dock_sn) {
        this.landing_dock_sn = landing_dock_sn;
    }

    public String getRepeat_option() {
        return repeat_option;
    }

    public void setRepeat_option(String repeat_option) {
        this.repeat_option = repeat_option;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWayline_uuid() {
        return wayline_uuid;
    }

    public void setWayline_uuid(String wayline_uuid) {
        this.wayline_uuid = wayline_uuid;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getTime_zone() {
        return time_zone;
    }

    public void setTime_zone(String time_zone) {
        this.time_zone = time_zone;
    }

    public Integer getRth_altitude() {
        return rth_altitude;
    }

    public void setRth_altitude(Integer rth_altitude) {
        this.rth_altitude = rth_altitude;
    }

    public String getRth_mode() {
        return rth_mode;
    }

    public void setRth_mode(String rth_mode) {
        this.rth_mode = rth_mode;
    }

    public String getWayline_precision_type() {
        return wayline_precision_type;
    }

    public void setWayline_precision_type(String wayline_precision_type) {
        this.wayline_precision_type = wayline_precision_type;
    }

    public String getOut_of_control_action_in_flight() {
        return out_of_control_action_in_flight;
    }

    public void setOut_of_control_action_in_flight(String out_of_control_action_in_flight) {
        this.out_of_control_action_in_flight = out_of_control_action_in_flight;
    }

    public String getResumable_status() {
        return resumable_status;
    }

    public void setResumable_status(String resumable_status) {
        this.resumable_status = resumable_status;
    }

    public String getTask_type() {
        return task_type;
    }

    public void setTask_type(String task_type) {
        this.task_type = task_type;
    }

    public String getRepeat_type() {
        return repeat_type;
    }

    public void setRepeat_type(String repeat_type) {
        this.repeat_type = repeat_type;
    }

    public Integer getBegin_at() {
        return begin_at;
    }

    public void setBegin_at(Integer begin_at) {
        this.begin_at = begin_at;
    }

    /**
     * Returns 0, not null, when end_at was never set, since the field is a primitive long.
     */
    public long getEnd_at() {
        return end_at;
    }

    public void setEnd_at(long end_at) {
        this.end_at = end_at;
    }

    public Integer getRecurring_task_start_time_list() {
        return recurring_task_start_time_list;
    }

    public void setRecurring_task_start_time_list(Integer recurring_task_start_time_list) {
        this.recurring_task_start_time_list = recurring_task_start_time_list;
    }

    public Integer getContinuous_task_periods() {
        return continuous_task_periods;
    }

    public void setContinuous_task_periods(Integer continuous_task_periods) {
        this.continuous_task_periods = continuous_task_periods;
    }

    public Integer getMin_battery_capacity() {
        return min_battery_capacity;
    }

    public void setMin_battery_capacity(Integer min_battery_capacity) {
        this.min_battery_capacity = min_battery_capacity;
    }
}
