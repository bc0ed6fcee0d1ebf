/*
 * Defines how SQL runs over a JDBC Connection: queries, updates that return generated keys,
 * deletes, table edits and batch inserts. reinitConnection gets a usable connection before each
 * call.
 */
package norberix.http.apps.dbnet.execute;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

public interface BaseExecute {

    /**
     * Interface fields are implicitly static and final, so this is always null; implementations
     * declare their own connection field.
     */
    public Connection connection = null;
    public void reinitConnection();
    Boolean doEditTable(String sql);

    ResultSet doQuery(String sql, List<Object> datas);

    ResultSet doAlter(String sql, List<Object> datas);

    Boolean doDelete(String sql, List<Object> datas);

    int[] doBatchInsert(final String tableName, final List<Map<String, Object>> list) throws SQLException;

    void closeStatement(Statement statement);
}
