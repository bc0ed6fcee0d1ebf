/*
 * Turns JDBC result sets into row maps and JSON text. toListMap does the core work: it reads each
 * row with columns in order, keyed by label, and turns java.time dates into text. toJson builds on
 * toListMap. resultSetToJson reads only the first column of the first row, as a generated key
 * whose name a subclass sets through keyName.
 */
package norberix.http.apps.dbnet.persors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 结果集转换: 每行为以列标签为键的 Map, 时间格式为 yyyy-MM-dd HH:mm:ss
 */
public class ResultSetPerser implements BasePersor {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * 插入后的自增键 {"GENERATED_KEY":n}, 没有时为 ""
     */
    @Override
    public String resultSetToJson(ResultSet resultSet, boolean asArray) throws SQLException {
        // This calls next, so the cursor must still be before the first row. Only column 1 is
        // read.
        if (resultSet == null || !resultSet.next()) return "";
        Map<String, Object> key = new LinkedHashMap<>();
        key.put(keyName(), resultSet.getObject(1));
        return JSON.toJSONString(key);
    }

    protected String keyName() {
        return "GENERATED_KEY";
    }

    @Override
    public List<Map<String, Object>> toListMap(ResultSet resultSet) throws SQLException {
        List<Map<String, Object>> list = new ArrayList<>();
        if (resultSet == null) return list;
        ResultSetMetaData metaData = resultSet.getMetaData();
        int count = metaData.getColumnCount();
        while (resultSet.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            // JDBC columns are 1-based, so i runs from 1 through count.
            for (int i = 1; i <= count; i++) {
                // Duplicate labels, as in a join, collapse to one key, and the later column's
                // value wins.
                row.put(metaData.getColumnLabel(i), value(resultSet.getObject(i)));
            }
            list.add(row);
        }
        return list;
    }

    /**
     * asArray 为 true 时返回 JSON 数组, 否则返回第一行, 没有时为 ""
     */
    @Override
    public String toJson(ResultSet resultSet, boolean asArray) throws SQLException {
        List<Map<String, Object>> list = toListMap(resultSet);
        if (asArray) {
            // The date format applies to java.util.Date values, and WriteMapNullValue keeps null
            // columns as JSON null instead of dropping them.
            return JSON.toJSONStringWithDateFormat(list, DATE_FORMAT, SerializerFeature.WriteMapNullValue);
        }
        if (list.isEmpty()) return "";
        return JSON.toJSONStringWithDateFormat(list.get(0), DATE_FORMAT, SerializerFeature.WriteMapNullValue);
    }

    private Object value(Object value) {
        if (value instanceof LocalDateTime) {
            // LocalDateTime becomes text in the same pattern; LocalDate uses its ISO
            // year-month-day form.
            return ((LocalDateTime) value).format(DateTimeFormatter.ofPattern(DATE_FORMAT));
        }
        if (value instanceof LocalDate) {
            return value.toString();
        }
        return value;
    }
}
