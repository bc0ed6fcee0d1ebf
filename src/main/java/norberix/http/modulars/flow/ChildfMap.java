/*
 * Holds one parent-to-child field mapping as two mutable string properties. Both stay null until
 * set, and nothing here validates them.
 */
package norberix.http.modulars.flow;

/**
 * 子流程字段映射: fromField 父数据字段, toField 子数据字段
 */
public class ChildfMap {
    private String fromField;
    private String toField;

    public String getFromField() {
        return fromField;
    }

    public void setFromField(String fromField) {
        this.fromField = fromField;
    }

    public String getToField() {
        return toField;
    }

    public void setToField(String toField) {
        this.toField = toField;
    }
}
