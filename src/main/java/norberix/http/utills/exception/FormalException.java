/*
 * Plain data holder that does not extend Throwable, so it cannot be thrown. It carries three
 * strings, msg, localMSG and cls, each with a getter and setter, and all three are null until set.
 */
package norberix.http.utills.exception;

public class FormalException {



    private String msg;

    private String localMSG;


    private String cls;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getLocalMSG() {
        return localMSG;
    }

    public void setLocalMSG(String localMSG) {
        this.localMSG = localMSG;
    }

    public String getCls() {
        return cls;
    }

    public void setCls(String cls) {
        this.cls = cls;
    }
}
