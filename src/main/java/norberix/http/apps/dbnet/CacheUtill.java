/*
 * Per-thread cache of query results keyed by SQL text plus bind values. String results get an S
 * prefix and list results an L prefix, so one query can hold both forms.
 */
package norberix.http.apps.dbnet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 当前线程的查询缓存, 以 sql 与参数为键, close() 时清空
 */
public class CacheUtill {
    private static final ThreadLocal<Map<String, Object>> cache = ThreadLocal.withInitial(HashMap::new);

    private static String key(String sql, List<Object> datas) {
        // The key uses List.toString, so sql "select ?" with [1] gives "select ?|[1]". Values that
        // print the same share an entry.
        return sql + "|" + datas;
    }

    public static String getCacheByKeyStr(String sql, List<Object> datas) {
        Object value = cache.get().get("S" + key(sql, datas));
        return (String) value;
    }

    public static void setCacheStr(String sql, List<Object> datas, String value) {
        cache.get().put("S" + key(sql, datas), value);
    }

    public static List<Map<String, Object>> getCacheByKeyLST(String sql, List<Object> datas) {
        return (List<Map<String, Object>>) cache.get().get("L" + key(sql, datas));
    }

    public static void setCacheLST(String sql, List<Object> datas, List<Map<String, Object>> value) {
        cache.get().put("L" + key(sql, datas), value);
    }

    public static void clearCache() {
        // remove drops this thread's map entirely; the next get creates a new empty HashMap.
        cache.remove();
    }
}
