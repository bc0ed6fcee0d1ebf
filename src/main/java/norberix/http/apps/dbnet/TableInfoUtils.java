/*
 * Reads column and table-comment metadata from INFORMATION_SCHEMA for one table. The schema name
 * comes from the configured JDBC URL, and both queries go through DataActions with bound
 * parameters.
 */
package norberix.http.apps.dbnet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import norberix.http.utills.GlobalData;

public class TableInfoUtils {

    public static List<Map<String, Object>> getTableInfo(String tablename, DataActions dataActions){
        String dbname = gainDbNameByUrl();
        System.out.println("数据库名称为："+dbname);
        List<Object> datas = new ArrayList<>();
        datas.add(dbname);
        datas.add(tablename);
        String sql = "SELECT COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH,COLUMN_DEFAULT, IS_NULLABLE, COLUMN_COMMENT FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? and TABLE_NAME = ?;";
        return dataActions.connActionQuery(sql, datas);
    }

    private static String gainDbNameByUrl(){
        String dburl = GlobalData.server_conf_dom4j.getDburl();
        int end = dburl.indexOf("?");
        if (end < 0) {
            end = dburl.length();
        }
        return dburl.substring(dburl.lastIndexOf("/") + 1, end);
    }

    public static String getTableComment(String tablename, DataActions dataActions){
        String dbname = gainDbNameByUrl();

        List<Object> datas = new ArrayList<>();
        datas.add(dbname);
        datas.add(tablename);
        String sql = "SELECT TABLE_COMMENT FROM information_schema.`TABLES` WHERE TABLE_SCHEMA = ? and TABLE_NAME = ?;";
        List<Map<String, Object>> query = dataActions.connActionQuery(sql, datas);
        // A table that is not found gives an empty string rather than an exception.
        if(query.size() == 0){
            return "";
        }
        return query.get(0).get("TABLE_COMMENT").toString();
    }

}
