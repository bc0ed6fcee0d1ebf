/*
 * A mutable bean carrying the parts of a SQL error report. The strings stay null and the code
 * stays 0 until assigned.
 */
package norberix.http.utills.exception;

public class SqlExen {
    private String state;
    private String msg;
    /**
     * Defaults to 0 when never set.
     */
    private int errcode;
    private String lmsg;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getErrcode() {
        return errcode;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public String getLmsg() {
        return lmsg;
    }

    public void setLmsg(String lmsg) {
        this.lmsg = lmsg;
    }
}
