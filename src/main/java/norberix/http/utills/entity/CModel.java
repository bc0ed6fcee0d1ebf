/*
 * Holds a table name together with the names of a before handler and an after handler as plain
 * mutable strings. The static initate factory does nothing beyond calling the constructor. All
 * three fields are set at construction and can be changed later through the setters.
 */
package norberix.http.utills.entity;

public class CModel {


    private String tablename;

    private String beforhandler;

    private String afterhandler;

    public CModel(String tablename, String beforhandler, String afterhandler) {
        this.tablename = tablename;
        this.beforhandler = beforhandler;
        this.afterhandler = afterhandler;
    }

    /**
     * Behaves exactly like the constructor and performs no validation, so null arguments are
     * stored as given.
     */
    public static CModel  initate(String tablename, String beforhandler, String afterhandler){

        return new CModel(tablename, beforhandler, afterhandler);
    }

    public String getTablename() {
        return tablename;
    }

    public void setTablename(String tablename) {
        this.tablename = tablename;
    }

    public String getBeforhandler() {
        return beforhandler;
    }

    public void setBeforhandler(String beforhandler) {
        this.beforhandler = beforhandler;
    }

    public String getAfterhandler() {
        return afterhandler;
    }

    public void setAfterhandler(String afterhandler) {
        this.afterhandler = afterhandler;
    }
}
