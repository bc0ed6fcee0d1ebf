/*
 * Database access contract offered in two styles. One style takes ready-made condition, paging and
 * ordering strings and returns String results. The other takes ConditionPJ lists and a Sequence
 * and returns Maps or Lists. BaseModelImpl uses the structured style, and HttpCore.loadModels
 * calls getAll directly. DBAdaptation chooses the implementation, and each instance is released
 * through close.
 */
package norberix.http.apps.dbnet;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface DataActions {
    /**
     * gatAll and getAll differ by one letter: the gatAll overloads take paging, while getAll takes
     * no page.
     */
    String gatAll(String tableName, String condition,String pagestr,String sequence);
    String gatAllDistinct(String tableName, String condition,String pagestr,String sequence,int distance,String distinctBy);
    String gainOneBySeq(String tableName, String condition, String sequence);
    List<Map<String, Object>> gatAll(String tableName, List<ConditionPJ> conditionPJs,int page,Sequence sequence);
    List<Map<String, Object>> getAll(String tableName, List<ConditionPJ> conditionPJs, Sequence sequence);
    String gainSum(String tableName, String condition, String sumby);
    Map<String, Object> gainSum(String tableName, List<ConditionPJ> conditionPJS, String sumby);
    String gainOne(String tableName,  String condition);
    Map<String, Object> gainOne(String tableName, List<ConditionPJ> conditionPJs);
    String gainCount(String tableName, String condition);
    Map<String, Object> gainCount(String tableName, List<ConditionPJ> conditionPJs);
    String connActionInsert(String tableName,String sets);
    String connActionRenew(String tableName, String sets,String condition );
    String connActionInsert(String tableName,Map<String, Object> sets );
    int connActionInsertPr(String tableName,Map<String, Object> sets );
    String connActionRenew(String tableName ,Map<String, Object> sets, List<ConditionPJ> condition);
    String connActionRenew(String tableName ,Map<String, Object> sets, String condition);
    boolean Delete(String tableName, List<ConditionPJ> conditionPJS);
    /**
     * The id-based methods take the table name after the id and values, unlike the condition-based
     * ones.
     */
    boolean deleteById(Object id, String tableName);
    Map<String, Object> gainOneById(Object id, String tableName);
    String updateById(Map<String,Object> sets,Object id,String tableName);
    int[] batchInsert(List<Map<String, Object>> list, String tableName);
    int[] batchInserte(List<Map<String, Object>> list, String tablename) throws SQLException;
    boolean validateTableExist(String tableName);
    boolean updateByIdbo(Map<String, Object> sets, Object id, String tablename);
    Object selectKYMax(List<ConditionPJ> conditionPJS,String tablename,String key);
    Object selectKYMin(List<ConditionPJ> conditionPJS,String tablename,String key);
    String gainCountDistinct(String tableName, String condition, String distinctBy);
    String gatAllJoinMd(String tableName,String condition,String pagestr,String sequence,String joinsets);
    String connActionQuery(String sql, List<Object> datas,boolean asArray);
    List<Map<String,Object>> connActionQuery(String sql,List<Object> datas);
    Boolean editTable(String sql);
    boolean DeleteBase(String sql, List<Object> datas);
    int[] insertBatch(String tabelName,List<Map<String,Object>> list);
    /**
     * Called by BaseModelImpl.close and at the end of HttpCore.loadModels.
     */
    void close();
}
