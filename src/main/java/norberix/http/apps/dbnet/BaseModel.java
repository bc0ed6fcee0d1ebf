/*
 * Table-level data operations for a model. BaseModelImpl implements each one by passing a fixed
 * table name to DataActions. Conditions come as ConditionPJ lists and ordering as a Sequence.
 */
package norberix.http.apps.dbnet;

import java.util.List;
import java.util.Map;

/**
 * 模型接口: javadir 中的模型接口继承它, 由 DataProxyUtils 生成代理, 表名为接口名小写
 */
public interface BaseModel {
    List<Map<String, Object>> gainAll(List<ConditionPJ> conditionPJs, Sequence sequence);

    /**
     * page is passed unchanged to DataActions.gatAll, which decides how it maps to rows.
     */
    List<Map<String, Object>> gainAllPage(List<ConditionPJ> conditionPJs, int page, Sequence sequence);

    Map<String, Object> gainSum(List<ConditionPJ> conditionPJs, String sumby);

    Map<String, Object> gainCount(List<ConditionPJ> conditionPJs);

    Map<String, Object> gainOne(List<ConditionPJ> conditionPJs);

    String connActionInsert(Map<String, Object> sets);

    String connActionRenew(Map<String, Object> sets, List<ConditionPJ> condition);

    boolean delete(List<ConditionPJ> condition);

    boolean deleteById(Object id);

    Map<String, Object> gainOneById(Object id);

    String updateById(Map<String, Object> sets, Object id);

    boolean updateByIdbo(Map<String, Object> sets, Object id);

    int[] batchInsert(List<Map<String, Object>> list);

    Object selectKYMin(List<ConditionPJ> conditionPJs, String key);

    Object selectKYMax(List<ConditionPJ> conditionPJs, String key);

    /**
     * BaseModelImpl forwards this to DataActions.close.
     */
    void close();
}
