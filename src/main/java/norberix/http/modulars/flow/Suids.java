/*
 * A bean for one approver entry, with a factory that fills both fields at once.
 */
package norberix.http.modulars.flow;

/**
 * 审批人: uid 用户, sort 顺序
 */
public class Suids {
    private int uid;
    private int sort;

    /**
     * Mind the argument order: sort comes first, then uid.
     */
    public static Suids SuidsIni(int sort, int uid) {
        Suids suids = new Suids();
        suids.sort = sort;
        suids.uid = uid;
        return suids;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }
}
