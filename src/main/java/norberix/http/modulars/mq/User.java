/*
 * A mutable bean for one message-queue user record. Its coded int fields carry the meanings given
 * in the class comment, and nothing here checks or defaults them, so an unset int reads 0 and an
 * unset string reads null.
 */
package norberix.http.modulars.mq;

/**
 * 消息队列用户: utype 1 消费者 2 生产者, sbscrbtp 1 为推送到 route
 */
public class User {
    private int id;
    private int utype;
    /**
     * The creation time is kept as text, not as a date type, so its format is whatever the code
     * filling it wrote.
     */
    private String creattime;
    private int sbscrbtp;
    private String route;
    private String token;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUtype() {
        return utype;
    }

    public void setUtype(int utype) {
        this.utype = utype;
    }

    public String getCreattime() {
        return creattime;
    }

    public void setCreattime(String creattime) {
        this.creattime = creattime;
    }

    public int getSbscrbtp() {
        return sbscrbtp;
    }

    public void setSbscrbtp(int sbscrbtp) {
        this.sbscrbtp = sbscrbtp;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
