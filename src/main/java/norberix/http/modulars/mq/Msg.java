/*
 * Holds one message: its id, topic id, text, creation time and a `failsbscrbids` string. `MQ`
 * fills it through setters when storing in memory and through a fastjson round trip of a column
 * map when using the database.
 */
package norberix.http.modulars.mq;

import java.io.Serializable;

public class Msg implements Serializable {
    private int id;
    private int tpcid;
    private String msg;
    private String failsbscrbids;
    private String creattime;


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTpcid() {
        return tpcid;
    }

    public void setTpcid(int tpcid) {
        this.tpcid = tpcid;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getFailsbscrbids() {
        return failsbscrbids;
    }

    public void setFailsbscrbids(String failsbscrbids) {
        this.failsbscrbids = failsbscrbids;
    }

    public String getCreattime() {
        return creattime;
    }

    public void setCreattime(String creattime) {
        this.creattime = creattime;
    }
    @Override
    public String toString() {
        // Lists all five fields under the label "BqMsg".
        return "BqMsg{" +
                "id=" + id +
                ", tpcid=" + tpcid +
                ", msg='" + msg + '\'' +
                ", failsbscrbids='" + failsbscrbids + '\'' +
                ", creattime='" + creattime + '\'' +
                '}';
    }
}
