/*
 * Binds one table name to one DataActions instance and forwards every BaseModel call to it,
 * placing the table name where each DataActions method expects it. querySelect goes beyond the
 * interface: ParsSql turns a parameterised SQL text into plain SQL plus bind values, which run on
 * the same DataActions.
 */
package norberix.http.apps.dbnet;

import java.util.List;
import java.util.Map;

import ognl.OgnlException;

/**
 * Holds no state beyond the two fields. Each result is exactly what DataActions returns, including
 * its null or empty cases.
 */
public class BaseModelImpl implements BaseModel {
    private String tableName;
    /**
     * The same DataActions serves every call on this model until close forwards close to it.
     */
    private DataActions dataActions;

    public BaseModelImpl(String tableName, DataActions dataActions) {
        this.tableName = tableName;
        this.dataActions = dataActions;
    }

    @Override
    public List<Map<String, Object>> gainAll(List<ConditionPJ> conditionPJs, Sequence sequence) {
        return dataActions.getAll(tableName, conditionPJs, sequence);
    }

    @Override
    public List<Map<String, Object>> gainAllPage(List<ConditionPJ> conditionPJs, int page, Sequence sequence) {
        // This routes to the page-taking overload named gatAll, not getAll.
        return dataActions.gatAll(tableName, conditionPJs, page, sequence);
    }

    @Override
    public Map<String, Object> gainSum(List<ConditionPJ> conditionPJs, String sumby) {
        return dataActions.gainSum(tableName, conditionPJs, sumby);
    }

    @Override
    public Map<String, Object> gainCount(List<ConditionPJ> conditionPJs) {
        return dataActions.gainCount(tableName, conditionPJs);
    }

    @Override
    public Map<String, Object> gainOne(List<ConditionPJ> conditionPJs) {
        return dataActions.gainOne(tableName, conditionPJs);
    }

    @Override
    public String connActionInsert(Map<String, Object> sets) {
        return dataActions.connActionInsert(tableName, sets);
    }

    @Override
    public String connActionRenew(Map<String, Object> sets, List<ConditionPJ> condition) {
        return dataActions.connActionRenew(tableName, sets, condition);
    }

    @Override
    public boolean delete(List<ConditionPJ> condition) {
        return dataActions.Delete(tableName, condition);
    }

    @Override
    public boolean deleteById(Object id) {
        // Unlike the condition-based methods, the id-based DataActions methods take the table name
        // last.
        return dataActions.deleteById(id, tableName);
    }

    @Override
    public Map<String, Object> gainOneById(Object id) {
        return dataActions.gainOneById(id, tableName);
    }

    @Override
    public String updateById(Map<String, Object> sets, Object id) {
        return dataActions.updateById(sets, id, tableName);
    }

    @Override
    public boolean updateByIdbo(Map<String, Object> sets, Object id) {
        return dataActions.updateByIdbo(sets, id, tableName);
    }

    @Override
    public int[] batchInsert(List<Map<String, Object>> list) {
        return dataActions.batchInsert(list, tableName);
    }

    @Override
    public Object selectKYMin(List<ConditionPJ> conditionPJs, String key) {
        return dataActions.selectKYMin(conditionPJs, tableName, key);
    }

    @Override
    public Object selectKYMax(List<ConditionPJ> conditionPJs, String key) {
        return dataActions.selectKYMax(conditionPJs, tableName, key);
    }

    @Override
    public void close() {
        dataActions.close();
    }

    /**
     * 执行 @Select 的 sql, 参数按 ParsSql 解析
     */
    public List<Map<String, Object>> querySelect(String presql, Map<String, Object> parameter) throws OgnlException {
        // pars must return the final SQL under sql and its ordered bind values under datas;
        // otherwise the casts below fail. An OgnlException from pars propagates to the caller.
        Map<String, Object> parsed = ParsSql.pars(presql, parameter);
        return dataActions.connActionQuery((String) parsed.get("sql"), (List<Object>) parsed.get("datas"));
    }
}
