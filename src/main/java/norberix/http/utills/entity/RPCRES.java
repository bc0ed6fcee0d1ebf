/*
 * Mutable holder for an integer status and two strings, hadservice and itfs, each exposed through
 * a getter and a setter. The status reads 0 until it is set.
 */
package norberix.http.utills.entity;

public class RPCRES {

    private int  status;

    private String hadservice;

    private String itfs;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getHadservice() {
        return hadservice;
    }

    public void setHadservice(String hadservice) {
        this.hadservice = hadservice;
    }

    public String getItfs() {
        return itfs;
    }

    public void setItfs(String itfs) {
        this.itfs = itfs;
    }
}
