/*
 * A single query condition made of logic, field, operator and value. init builds one condition;
 * inits wraps one in a list ready for the List-based DataActions methods.
 */
package norberix.http.apps.dbnet;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询条件: lgc 1 为 and, 其他为 or; ky 字段; oprt 操作符 (mcb_eq ...); vl 值
 */
public class ConditionPJ {
    private int lgc;
    private String ky;
    private String oprt;
    /**
     * The value is held as text whatever the column type.
     */
    private String vl;

    /**
     * This leaves lgc at 0 and every string null.
     */
    public ConditionPJ() {
    }

    public ConditionPJ(int lgc, String ky, String oprt, String vl) {
        this.lgc = lgc;
        this.ky = ky;
        this.oprt = oprt;
        this.vl = vl;
    }

    public static ConditionPJ init(int lgc, String ky, String oprt, String vl) {
        return new ConditionPJ(lgc, ky, oprt, vl);
    }

    /**
     * Returns a new mutable ArrayList, so more conditions can be appended before it is passed on.
     */
    public static List<ConditionPJ> inits(int lgc, String ky, String oprt, String vl) {
        List<ConditionPJ> list = new ArrayList<>();
        list.add(new ConditionPJ(lgc, ky, oprt, vl));
        return list;
    }

    public int getLgc() {
        return lgc;
    }

    public void setLgc(int lgc) {
        this.lgc = lgc;
    }

    public String getKy() {
        return ky;
    }

    public void setKy(String ky) {
        this.ky = ky;
    }

    public String getOprt() {
        return oprt;
    }

    public void setOprt(String oprt) {
        this.oprt = oprt;
    }

    public String getVl() {
        return vl;
    }

    public void setVl(String vl) {
        this.vl = vl;
    }
}
