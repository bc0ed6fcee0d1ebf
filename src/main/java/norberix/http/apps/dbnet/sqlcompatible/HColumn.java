/*
 * Plain holder for one column's description: name, data type, full name, owning table and a
 * free-form attribute map. Every field starts null.
 */
package norberix.http.apps.dbnet.sqlcompatible;

import java.util.Map;

public class HColumn {
    private String name;
    private String dataType;
    private String fullName;
    private String tableName;
    /**
     * The map is stored and returned as given, so a caller's changes are visible to everyone
     * holding the same map.
     */
    private Map<String, Object> attributes;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }
}
