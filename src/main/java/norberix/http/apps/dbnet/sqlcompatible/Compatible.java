/*
 * Declares access to a statement's tables and columns, and a quoted rewrite of it.
 */
package norberix.http.apps.dbnet.sqlcompatible;

import java.util.List;
import java.util.Map;

public interface Compatible {
    public Map<String,String> getTables();
    public List<HColumn> getColumns();
    public String setTablesAndColumnQuo();
}
