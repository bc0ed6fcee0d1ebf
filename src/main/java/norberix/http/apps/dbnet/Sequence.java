/*
 * Ordering for structured queries: a column name and a sort flag, set together through init.
 */
package norberix.http.apps.dbnet;

/**
 * 排序: orderby 字段, sort 1 为 desc, 其他为 asc
 */
public class Sequence {
    /**
     * The fields are package-private, so dbnet classes can read them without the getters.
     */
    String orderby;
    int sort;

    public static Sequence init(String orderby, int sort) {
        Sequence sequence = new Sequence();
        sequence.orderby = orderby;
        sequence.sort = sort;
        return sequence;
    }

    public String getOrderby() {
        return orderby;
    }

    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }
}
