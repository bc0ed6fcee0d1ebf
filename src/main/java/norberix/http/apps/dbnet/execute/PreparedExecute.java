/*
 * Implements BaseExecute with PreparedStatements. Each operation first replaces the connection
 * from DatabasePool if it is null or closed. Values are bound by 1-based position in list order.
 * doQuery and doAlter return ResultSets and leave their statements open. doDelete, doEditTable and
 * doBatchInsert close their statements on success. The batch insert runs all rows in one
 * transaction and then turns auto-commit back on.
 */
package norberix.http.apps.dbnet.execute;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import norberix.http.apps.dbnet.DatabasePool;

public class PreparedExecute implements BaseExecute {


    /**
     * This package-private field hides the interface constant; reinitConnection may replace the
     * connection given to the constructor.
     */
    Connection connection = null;

    public PreparedExecute(Connection connection) {
        this.connection = connection;
    }

    @Override
    public void reinitConnection() {
        boolean closed = false;
        try {
            if (this.connection != null) {
                closed = this.connection.isClosed();
            }
        } catch (SQLException e) {
            // A failure while checking isClosed is rethrown unchecked instead of triggering a
            // reconnect.
            throw new RuntimeException(e);
        }
        if(this.connection == null || closed){
            // Takes the current thread's pooled connection, so statements may run on a different
            // connection than the one the constructor received.
            this.connection = DatabasePool.getConnection();
        }
    }

    @Override
    public Boolean doEditTable(String sql) {
        reinitConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = this.connection.prepareStatement(sql);
            // execute returns true only when the first result is a ResultSet, so DDL normally
            // gives false; a SQL error also prints and gives false.
            boolean re = preparedStatement.execute();
            closeStatement(preparedStatement);
            return re;
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return false;
    }


    @Override
    public ResultSet doQuery(String sql, List<Object> datas) {
        reinitConnection();
        PreparedStatement preparedStatement = null;
        try {
            // A scroll-insensitive, read-only result lets the caller move the cursor backwards and
            // forwards, for example to count rows before reading them.
            preparedStatement = this.connection.prepareStatement(sql,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            int i = 1;
            for (Object data : datas) {
                // Strings are bound with setString; every other value, including null, is bound
                // with setObject.
                String typeName = data == null ? null : data.getClass().getName();
                if(typeName==null){
                    preparedStatement.setObject(i, data);
                } else if(typeName.equals("java.lang.String")){
                    preparedStatement.setString(i, data.toString());
                } else {
                    preparedStatement.setObject(i, data);
                }
                i += 1;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        ResultSet resultSet = null;
        try {
            resultSet = preparedStatement.executeQuery();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return resultSet;
    }

    @Override
    public ResultSet doAlter(String sql, List<Object> datas) {
        reinitConnection();
        PreparedStatement preparedStatement = null;
        try {
            // Generated keys are requested so an insert can report the new ids; an error while
            // binding or executing prints and returns null.
            preparedStatement = this.connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            int i = 1;
            for (Object data : datas) {
                String typeName = data == null ? null : data.getClass().getName();
                if(typeName==null){
                    preparedStatement.setObject(i, data);
                } else if(typeName.equals("java.lang.String")){
                    preparedStatement.setString(i, data.toString());
                } else {
                    preparedStatement.setObject(i, data);
                }
                i += 1;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        ResultSet resultSet = null;
        try {
            preparedStatement.executeUpdate();
            try {
                // If the keys cannot be read, the method returns null even though the update has
                // already run.
                resultSet = preparedStatement.getGeneratedKeys();
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }

        return resultSet;
    }

    @Override
    public Boolean doDelete(String sql, List<Object> datas) {
        reinitConnection();
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = connection.prepareStatement(sql);
            int i = 1;
            for (Object data : datas) {
                String typeName = data == null ? null : data.getClass().getName();
                if(typeName==null){
                    preparedStatement.setObject(i, data);
                } else if(typeName.equals("java.lang.String")){
                    preparedStatement.setString(i, data.toString());
                } else {
                    preparedStatement.setObject(i, data);
                }
                i += 1;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        int count = 0;
        try {
            count = preparedStatement.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        closeStatement(preparedStatement);

        // Returns true only when at least one row was deleted; an execute error leaves count at 0
        // and gives false.
        return count > 0;
    }


    @Override
    public int[] doBatchInsert(final String tableName, final List<Map<String, Object>> list) throws SQLException {
        reinitConnection();
        try {
            // Auto-commit is turned off so all rows commit or roll back together.
            connection.setAutoCommit(false);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        String listkeys = "";
        String values = "";
        ArrayList<String> strlist = new ArrayList<>();
        // Columns and their order come from the first row's keys, so an empty list throws
        // IndexOutOfBoundsException. Example: a first row with keys name and age builds "insert
        // into t(name,age) values(?,?)".
        Map map = list.get(0);
        Set<Map.Entry<String, Object>> entries = map.entrySet();
        for (Map.Entry<String, Object> entrie : entries) {
            strlist.add(entrie.getKey());
            listkeys += entrie.getKey() + ",";
            values += "?,";
        }
        // Removes the trailing comma from the column list and from the placeholder list.
        String columns = listkeys.substring(0, listkeys.lastIndexOf(","));
        String placeholders = values.substring(0, values.lastIndexOf(","));
        PreparedStatement statement = null;
        try {
            String sql = "insert into " + tableName + "(" + columns + ") values(" + placeholders + ")";
            statement = connection.prepareStatement(sql);
        } catch (SQLException throwables) {
            connection.setAutoCommit(true);
            throw throwables;
        }

        // For each row, the values are looked up by the first row's column names and bound at each
        // name's position. A key missing from a row binds null, and keys that only later rows have
        // are ignored.
        for (Map newmap : list) {
            Set<Map.Entry<String, Object>> entriess = map.entrySet();
            for (Map.Entry<String, Object> entrie : entriess) {
                int index = strlist.indexOf(entrie.getKey());
                try {
                    statement.setObject(index + 1, newmap.get(entrie.getKey()));
                } catch (SQLException throwables) {
                    throwables.printStackTrace();
                }
            }
            try {
                statement.addBatch();
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
        }
        int[] executeBatch = new int[0];
        try {
            executeBatch = statement.executeBatch();
        } catch (SQLException throwables) {
            // On a batch failure, the transaction is rolled back, auto-commit is turned back on,
            // and the exception is rethrown to the caller.
            connection.rollback();
            connection.setAutoCommit(true);
            throw throwables;
        }
        try {
            connection.commit();
            connection.setAutoCommit(true);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        closeStatement(statement);
        // The result holds one update count per row, in list order.
        return executeBatch;
    }

    @Override
    public void closeStatement(Statement statement) {
        try {
            statement.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
