/*
 * Keeps one process-wide Druid DataSource, built from the server configuration in GlobalData, and
 * gives each thread its own Connection through a ThreadLocal. getConnection reuses the thread's
 * connection until releaseConnection removes and closes it, so statements on one thread share one
 * connection. get() must run before getConnection, because the static methods read a dataSource
 * that only the constructor creates.
 */
package norberix.http.apps.dbnet;

import com.alibaba.druid.pool.DruidDataSourceFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import norberix.http.utills.GlobalData;

public class DatabasePool {

    private static DataSource dataSource;
    private static DatabasePool databasePool;
    /**
     * A thread's connection is not removed automatically; every thread that calls getConnection
     * needs releaseConnection to hand it back to the pool.
     */
    private static ThreadLocal<Connection> threadLocal = new ThreadLocal<>();
    private DatabasePool() {
        if (dataSource == null) {
            createDataSource();
        }
    }

    public static DatabasePool get(){
        if (databasePool == null) {
            databasePool = new DatabasePool();
        }
        return databasePool;
    }


    /**
     * Pool limits: 20 idle connections minimum, a 60000 ms wait for a free connection, and
     * abandoned connections reclaimed after 600 seconds. If creation fails, the error is printed
     * and dataSource stays null.
     */
    private void createDataSource() {
        Map dbcfg = new HashMap();
        dbcfg.put("driverClassName", GlobalData.server_conf_dom4j.getDbdriver());
        dbcfg.put("url", GlobalData.server_conf_dom4j.getDburl());
        dbcfg.put("username", GlobalData.server_conf_dom4j.getDbuser());
        dbcfg.put("password", GlobalData.server_conf_dom4j.getDbpassword());
        dbcfg.put("initialSize", GlobalData.server_conf_dom4j.getInitialSize());
        dbcfg.put("maxActive", GlobalData.server_conf_dom4j.getMaxActive());
        dbcfg.put("minIdle", "20");
        dbcfg.put("maxWait", "60000");
        dbcfg.put("removeAbandoned", "true");
        dbcfg.put("removeAbandonedTimeout", "600");
        dbcfg.put("poolPreparedStatements","true");
        dbcfg.put("testWhileIdle","true");
        dbcfg.put("autoReconnect","true");
        try {
            dataSource = DruidDataSourceFactory.createDataSource(dbcfg);
            System.out.println("链接数据库成功");
        } catch (Exception e) {
            System.out.println("数据库链接失败");
            e.printStackTrace();
        }

    }

    public static Connection getConnection() {
        try {
            Connection connection = threadLocal.get();
            if (connection == null) {
                // Only the first call on a thread takes a connection from the pool; later calls on
                // that thread get the same one back.
                connection = dataSource.getConnection();
                threadLocal.set(connection);
            }
            return connection;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }


    public static void releaseConnection(){
        try {
            Connection connection = threadLocal.get();
            if (connection != null) {
                // The entry is removed before close, so the thread no longer holds this connection
                // even if close throws.
                threadLocal.remove();
                connection.close();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

}
