/*
 * Builds and runs SQL for one table at a time: paged and sorted queries, sums, counts, min and
 * max, inserts, updates, deletes and a two-table join. Conditions come as JSON or as ConditionPJ
 * lists. traslate turns them into " and "/" or " fragments with "?" placeholders, and each
 * statement runs on the PreparedExecute built around the connection taken in the constructor.
 * Every statement except editTable passes through DmSqlCompatible first. Query results are cached
 * by SQL text and parameters in CacheUtill, and close() gives the connection back and clears that
 * cache. Column names in conditions and in JSON sort strings must match IDENTIFIER, and operator
 * codes must map to a fixed set.
 */
package norberix.http.apps.dbnet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import norberix.http.apps.dbnet.execute.BaseExecute;
import norberix.http.apps.dbnet.execute.PreparedExecute;
import norberix.http.apps.dbnet.persors.BasePersor;
import norberix.http.apps.dbnet.persors.ResultSetPerserDM;
import norberix.http.apps.dbnet.sqlcompatible.DmSqlCompatible;
import norberix.http.utills.GlobalData;
import norberix.http.utills.ServerResponseInfo;
import norberix.http.utills.xmlparser.MtmappingUtil;

/**
 * <p> mircobee http server Framework 服务器框架
 * <br> DataActionsWrapper  达梦数据库 关系型数据库 生命周期操作的封装类
 *
 * @see DataActions
 * @see BaseExecute
 * @see BasePersor
 */
public class DataActionsWrapperDM implements DataActions {
    /**
     * Taken once per instance from DatabasePool. baseExecute and validateTableExist both use it,
     * and it is handed back only by close().
     */
    private Connection connection;
    /**
     * Runs every query, update, delete and batch insert, always on the connection above.
     */
    private BaseExecute baseExecute;
    /**
     * 默认每页条数
     */
    private final static int DISTANCE = 10;
    /**
     * 请求中的列名只允许普通标识符
     */
    private final static String IDENTIFIER = "[A-Za-z_][A-Za-z0-9_]*";

    /**
     * 从连接池获取连接
     */
    public DataActionsWrapperDM() {
        // The connection must exist before the executor is built, because the executor wraps it.
        connection = DatabasePool.getConnection();
        baseExecute = new PreparedExecute(connection);
    }


    /**
     * <p> 基础的分页 单表操作
     *
     * @param tableName 单表名称
     * @param condition 查询条件
     * @param pagestr   页数
     * @param sequence  排序
     * @return
     */
    @Override
    public String gatAll(String tableName, String condition, String pagestr, String sequence) {
        // A non-numeric page string throws NumberFormatException. A page of 0 or less adds no
        // limit, so every matching row is returned.
        int page = Integer.parseInt(pagestr);
        List<ConditionPJ> conditionPJs = JSON.parseArray(condition, ConditionPJ.class);
        FinalCondition finalCondition = traslate(conditionPJs);
        String conditionStr = finalCondition.getConditionStr();
        String orderbon = prsSequence(sequence);
        // prsSequence signals JSON it cannot parse, or a bad column name, with the "formaterr"
        // marker, which becomes an error object here.
        if ("formaterr".equals(orderbon)) return "{\"serverinfo\":\"排序格式错误\"}";
        // With no sort given, rows are ordered by id descending, so the table needs an id column.
        orderbon = (orderbon == null || orderbon.equals("")) ? " order by id desc" : orderbon;
        conditionStr += orderbon;
        int index = 0;
        if (page > 0) {
            // Pages start at 1: page 3 gives index 3*10-10 = 20 and " limit 20 , 10", which is
            // rows 21 to 30.
            index = page * DISTANCE - DISTANCE;
            conditionStr += " limit " + index + " , " + DISTANCE;
        }
        // "where 1=1" lets every condition fragment start with its " and "/" or " connector, even
        // the first one.
        String sql = "select  * from " + tableName + " where 1=1  " + conditionStr;
        return connActionQuery(sql, finalCondition.getConditionData(), true);
    }

    /**
     * Returns one JSON object: the rows grouped by distinctBy under "datasets", and under "attach"
     * the count of distinct values, with a caller-chosen page size.
     */
    @Override
    public String gatAllDistinct(String tableName, String condition, String pagestr, String sequence, int distance, String distinctBy) {
        int page = Integer.parseInt(pagestr);
        List<ConditionPJ> conditionPJs = JSON.parseArray(condition, ConditionPJ.class);
        FinalCondition finalCondition = traslate(conditionPJs);
        String conditionStr = finalCondition.getConditionStr();
        // Copied before group by, order by and limit are appended, so the count covers all
        // matching rows, not just one page.
        String conditionStr_count = conditionStr;
        String orderbon = prsSequence(sequence);
        if ("formaterr".equals(orderbon)) return "{\"serverinfo\":\"排序格式错误\"}";
        orderbon = (orderbon == null || orderbon.equals("")) ? " order by id desc" : orderbon;
        String groupBy = "";
        if (distinctBy != null) {
            // Grouping by the column leaves one row per distinct value, which matches the
            // count(DISTINCT) total below.
            groupBy = " group by " + distinctBy;
        }
        conditionStr += groupBy;
        conditionStr += orderbon;
        int index = 0;
        if (page > 0) {
            // Same paging as gatAll but with the given size: page 2 with distance 20 gives " limit
            // 20 , 20".
            index = page * distance - distance;
            conditionStr += " limit " + index + " , " + distance;
        }
        String sql = "select  * from " + tableName + " where 1=1  " + conditionStr;
        String sqlcont = "select  count(DISTINCT " + distinctBy + ") as \"total\"  from " + tableName + " where 1=1  " + conditionStr_count;
        // Both queries reuse one parameter list, because their where fragments hold the same
        // placeholders in the same order.
        String totaljs = connActionQuery(sqlcont, finalCondition.getConditionData(), true);
        String dataset = connActionQuery(sql, finalCondition.getConditionData(), true);
        // Both parts are spliced in as the JSON text the query produced, not re-encoded.
        return "{\"datasets\":" + dataset + ",\"attach\":" + totaljs + "}";
    }


    /**
     * <p> 按排序查询单条数据
     *
     * @param tableName 单表名称
     * @param condition 查询条件
     * @param sequence  排序
     * @return
     */
    @Override
    public String gainOneBySeq(String tableName, String condition, String sequence) {
        List<ConditionPJ> conditionPJs = JSON.parseArray(condition, ConditionPJ.class);
        FinalCondition finalCondition = traslate(conditionPJs);
        String conditionStr = finalCondition.getConditionStr();
        String orderbon = prsSequence(sequence);
        // Unlike the paged variants, a bad sort string yields an empty string, and a message goes
        // to stderr.
        if ("formaterr".equals(orderbon)) {
            System.err.println("排序格式错误");
            return "";
        }
        orderbon = (orderbon == null || orderbon.equals("")) ? " order by id desc" : orderbon;
        conditionStr += orderbon;
        // "limit 0,1" keeps only the first row after ordering, e.g. the newest row under the
        // default id desc.
        String sql = "select * from " + tableName + " where 1=1 " + conditionStr + " limit 0,1";
        return connActionQuery(sql, finalCondition.getConditionData(), false);
    }


    /**
     * Typed form of gatAll. It takes a Sequence object and an int page, and returns a list of maps
     * from the list-form query.
     */
    @Override
    public List<Map<String, Object>> gatAll(String tableName, List<ConditionPJ> conditionPJs, int page, Sequence sequence) {
        FinalCondition finalCondition = traslate(conditionPJs);
        String conditionStr = finalCondition.getConditionStr();
        String orderbon = prsSequence(sequence);
        if (orderbon.equals("formaterr")) {
            System.out.println("排序格式错误" + orderbon);
            return null;
        }
        orderbon = (orderbon == null || orderbon.equals("")) ? " order by id desc" : orderbon;
        conditionStr += orderbon;
        int index = 0;
        if (page > 0) {
            index = page * DISTANCE - DISTANCE;
            conditionStr += " limit " + index + " , " + DISTANCE;
        }
        String sql = "select  * from " + tableName + " where 1=1  " + conditionStr;
        return connActionQuery(sql, finalCondition.getConditionData());
    }

    /**
     * Same as the list form of gatAll but with no paging, so all matching rows are returned.
     */
    @Override
    public List<Map<String, Object>> getAll(String tableName, List<ConditionPJ> conditionPJs, Sequence sequence) {
        FinalCondition finalCondition = traslate(conditionPJs);
        String conditionStr = finalCondition.getConditionStr();
        String orderbon = prsSequence(sequence);
        if (orderbon.equals("formaterr")) {
            System.out.println("排序格式错误" + orderbon);
            return null;
        }
        orderbon = (orderbon == null || orderbon.equals("")) ? " order by id desc" : orderbon;
        conditionStr += orderbon;
        String sql = "select  * from " + tableName + " where 1=1  " + conditionStr;
        return connActionQuery(sql, finalCondition.getConditionData());
    }

    /**
     * <p>配合参数 sequence 组装 order by 语句
     *
     * @param sequence json 排序参数
     * @return 组装好的 order by 语句
     */
    private String prsSequence(String sequence) {
        // Returns null for an absent or empty sort, and callers then fall back to " order by id
        // desc".
        if (sequence == null || sequence.length() < 1)
            return null;
        Map<String, Integer> sequencemap = new HashMap<>();
        try {
            // Text that fastjson cannot parse is reported as "formaterr" instead of an exception.
            sequencemap = (Map<String, Integer>) JSON.parse(sequence);
        } catch (Exception e) {
            return "formaterr";
        }
        String sequenceStr = "";
        int i = 1;
        // The loop breaks after its first pass, because i starts at 1, so only the first entry the
        // map yields is used. Further keys are ignored.
        for (Map.Entry<String, Integer> entry : sequencemap.entrySet()) {
            if (!entry.getKey().matches(IDENTIFIER)) return "formaterr";
            // A value of 1 means descending and any other value ascending: {"created":1} gives "
            // order by created desc ".
            String da = (entry.getValue() == 1 ? " desc " : " asc ");
            sequenceStr += " order by " + entry.getKey() + da;
            if (i >= 1) break;
            i++;
        }
        return sequenceStr;
    }


    /**
     * A null Sequence or a null orderby gives the id-descending default. Otherwise getSort() of 1
     * sorts descending and anything else ascending.
     */
    private String prsSequence(Sequence sequence) {
        if (sequence == null) return " order by id desc";
        if (sequence.orderby == null) return " order by id desc";
        String sequenceStr = "";
        String da = (sequence.getSort() == 1 ? " desc " : " asc ");
        sequenceStr += " order by " + sequence.orderby + da;
        return sequenceStr;
    }

    /**
     * The result column is aliased "sum_" plus the column, so sumby "price" appears as
     * "sum_price". The double quotes keep that label exactly as written.
     */
    @Override
    public String gainSum(String tableName, String condition, String sumby) {
        List<ConditionPJ> conditionPJs = JSON.parseArray(condition, ConditionPJ.class);
        FinalCondition finalCondition = traslate(conditionPJs);
        String conditionStr = finalCondition.getConditionStr();
        String sql = "select sum(" + sumby + ") as \"sum_" + sumby + "\" from " + tableName + " where 1=1  " + conditionStr;
        return connActionQuery(sql, finalCondition.getConditionData(), false);
    }

    /* (non-Javadoc)
     * @see norberix.http.apps.dbnet.DataActions#gainSum(java.lang.String, java.util.List, java.lang.String)
     */
    @Override
    public Map<String, Object> gainSum(String tableName, List<ConditionPJ> conditionPJS, String sumby) {
        // An aggregate with no group by returns one row, so the first element holds the sum.
        FinalCondition finalCondition = traslate(conditionPJS);
        String conditionStr = finalCondition.getConditionStr();
        String sql = "select sum(" + sumby + ") as \"sum_" + sumby + "\" from " + tableName + " where 1=1  " + conditionStr;
        List<Map<String, Object>> list = connActionQuery(sql, finalCondition.getConditionData());
        return list.get(0);
    }

    /**
     * <p>查询单条记录
     *
     * @param tableName 表格名称
     * @param condition 查询条件 json-format 同gatAll
     * @return
     */
    @Override
    public String gainOne(String tableName, String condition) {
        List<ConditionPJ> conditionPJs = JSON.parseArray(condition, ConditionPJ.class);
        FinalCondition finalCondition = traslate(conditionPJs);
        String conditionStr = finalCondition.getConditionStr();
        // Takes the first matching row in whatever order the database returns it. No order by is
        // added.
        String sql = "select * from " + tableName + " where 1=1  " + conditionStr + " limit 0,1";
        return connActionQuery(sql, finalCondition.getConditionData(), false);
    }

    /* (non-Javadoc)
     * @see norberix.http.apps.dbnet.DataActions#gainOne(java.lang.String, java.util.List)
     */
    @Override
    public Map<String, Object> gainOne(String tableName, List<ConditionPJ> conditionPJs) {
        // Like the string form, but returns an empty map instead of failing when nothing matches.
        FinalCondition finalCondition = traslate(conditionPJs);
        String conditionStr = finalCondition.getConditionStr();
        String sql = "select * from " + tableName + " where 1=1  " + conditionStr + " limit 0,1";
        List<Map<String, Object>> list = connActionQuery(sql, finalCondition.getConditionData());
        if (list.size() == 0) return new HashMap<>();
        return list.get(0);
    }


    /**
     * Quoting "total" keeps the label exactly as written in the returned JSON.
     */
    @Override
    public String gainCount(String tableName, String condition) {
        List<ConditionPJ> conditionPJs = JSON.parseArray(condition, ConditionPJ.class);
        FinalCondition finalCondition = traslate(conditionPJs);
        String conditionStr = finalCondition.getConditionStr();
        String sql = "select count(1) as \"total\" from " + tableName + " where 1=1  " + conditionStr;
        return connActionQuery(sql, finalCondition.getConditionData(), false);
    }

    @Override
    public Map<String, Object> gainCount(String tableName, List<ConditionPJ> conditionPJs) {
        FinalCondition finalCondition = traslate(conditionPJs);
        String conditionStr = finalCondition.getConditionStr();
        String sql = "select count(1) as \"total\" from " + tableName + " where 1=1  " + conditionStr;
        List<Map<String, Object>> list = connActionQuery(sql, finalCondition.getConditionData());
        // A count always returns one row, so index 0 exists even when no rows match.
        return list.get(0);
    }


    /**
     * <p>无连接新增
     *
     */
    @Override
    public String connActionInsert(String tableName, String sets) {
        // sets must be a JSON object of column to value, e.g. {"name":"a","age":3}.
        Map<String, Object> setsmap = (Map<String, Object>) JSON.parse(sets);
        return Insert(tableName, setsmap);
    }


    /**
     * Columns whose value is null are left out, so the table default applies.
     * {"name":"a","age":null} gives "insert into t(name) values(?)" with one parameter.
     */
    private String Insert(String tableName, Map<String, Object> setsmap) {
        String sql = "insert into " + tableName;
        String clom = "(";
        String vls = "(";
        List<Object> valusedata = new ArrayList<Object>();
        for (Map.Entry<String, Object> set : setsmap.entrySet()) {
            if (set.getValue() == null) continue;
            clom += set.getKey() + ",";
            vls += "?,";
            valusedata.add(set.getValue());
        }
        // Drops the trailing comma left by the loop before closing the parentheses.
        clom = clom.substring(0, clom.length() - 1);
        vls = vls.substring(0, vls.length() - 1);
        clom += ")";
        vls += ")";
        sql += clom + " values" + vls;
        // Returns the JSON built by connActionalterTable, e.g. {"GENERATED_KEY":n} when a key was
        // generated.
        return connActionalterTable(sql, valusedata);
    }

    /**
     * <p>将条件对象转化为sql语句
     *
     * @param conditionPJs 条件对象列表
     * @return 组装好的sql语句
     */
    private FinalCondition traslate(List<ConditionPJ> conditionPJs) {
        // A null list is treated as no conditions. The where clause is then only 1=1, which
        // matches every row.
        if (conditionPJs == null) conditionPJs = new ArrayList<ConditionPJ>();
        String conditionStr = "";
        List<Object> conditionData = new ArrayList<Object>();
        FinalCondition finalCondition = new FinalCondition();
        for (ConditionPJ conditionPJ : conditionPJs) {
            // Only plain identifiers are accepted as column names, and anything else throws before
            // any SQL is built.
            if (!String.valueOf(conditionPJ.getKy()).matches(IDENTIFIER)) throw new IllegalArgumentException("unsupported column: " + conditionPJ.getKy());
            String oprt = traslateOprt(conditionPJ.getOprt());
            // For like, the value is wrapped in % on both sides: "ab" becomes "%ab%", a
            // contains-match.
            String vl = (oprt.contains("like")) ? ('%' + conditionPJ.getVl() + '%') : conditionPJ.getVl();
            // lgc 1 joins with and, any other value with or. The connector is written before each
            // fragment, including the first, which follows "1=1".
            String lgc = conditionPJ.getLgc() == 1 ? " and " : " or ";
            // A null value or the is operator writes a literal null with no parameter:
            // {ky:"deleted",oprt:"mcb_is"} gives " and deleted is null".
            if (vl == null || oprt.contains("is")) {
                conditionStr += lgc + conditionPJ.getKy() + oprt + "null";
            } else {
                conditionStr += lgc + conditionPJ.getKy() + oprt + "?";
                // Parameters are added in the same order as their placeholders, which the executor
                // relies on.
                conditionData.add(vl);
            }
        }
        finalCondition.setConditionData(conditionData);
        finalCondition.setConditionStr(conditionStr);
        return finalCondition;
    }

    /**
     * <p>无连接修改
     *
     * @see norberix.http.utills.GlobalData
     */
    @Override
    public String connActionRenew(String tableName, String sets, String condition) {
        Map<String, Object> setsmap = (Map<String, Object>) JSON.parse(sets);
        List<ConditionPJ> conditionPJs = JSON.parseArray(condition, ConditionPJ.class);
        return Update(tableName, setsmap, conditionPJs);
    }

    /**
     * Null values become a literal "col=null". All other values are bound as parameters, in map
     * order.
     */
    private String Update(String tableName, Map<String, Object> setsmap, List<ConditionPJ> condition) {
        FinalCondition finalCondition = traslate(condition);
        List<Object> valusedata = new ArrayList<Object>();
        String sql = "update " + tableName + " set ";
        for (Map.Entry<String, Object> set : setsmap.entrySet()) {
            if (set.getValue() == null) {
                sql += set.getKey() + "=null,";
                continue;
            }
            sql += set.getKey() + "=?,";
            valusedata.add(set.getValue());
        }
        // Removes the comma after the last assignment before the where clause is appended.
        sql = sql.substring(0, sql.length() - 1);
        sql += " where 1=1 " + finalCondition.getConditionStr();
        // The set values go before the condition values because the set placeholders come first in
        // the SQL. Swapping them would bind values to the wrong columns.
        List<Object> actiondata = Stream.of(valusedata, finalCondition.getConditionData()).flatMap(Collection::stream)
                .collect(Collectors.toList());
        return connActionalterTable(sql, actiondata);
    }

    /* ---------------------------- extends the interface --------------------------- */

    /* (non-Javadoc)
     * @see norberix.http.apps.dbnet.DataActions#connActionInsert(java.lang.String, java.util.Map)
     */
    @Override
    public String connActionInsert(String tableName, Map<String, Object> sets) {
        return Insert(tableName, sets);
    }

    /* (non-Javadoc)
     * @see norberix.http.apps.dbnet.DataActions#connActionInsertPr(java.lang.String, java.util.Map)
     */
    @Override
    public int connActionInsertPr(String tableName, Map<String, Object> sets) {
        String res = Insert(tableName, sets);
        // Depends on the insert result holding GENERATED_KEY, which connActionalterTable writes
        // only for an insert that reports a positive key.
        return Integer.parseInt(JSON.parseObject(res, Map.class).get("GENERATED_KEY").toString());
    }

    /* (non-Javadoc)
     * @see norberix.http.apps.dbnet.DataActions#connActionRenew(java.lang.String, java.util.Map, java.util.List)
     */
    @Override
    public String connActionRenew(String tableName, Map<String, Object> sets, List<ConditionPJ> condition) {
        return Update(tableName, sets, condition);
    }

    /* (non-Javadoc)
     * @see norberix.http.apps.dbnet.DataActions#connActionRenew(java.lang.String, java.util.Map, java.lang.String)
     */
    @Override
    public String connActionRenew(String tableName, Map<String, Object> sets, String condition) {
        List<ConditionPJ> conditionPJs = JSON.parseArray(condition, ConditionPJ.class);
        return Update(tableName, sets, conditionPJs);
    }

    /**
     * 转换运算符
     *
     * @param oprt
     * @return
     */
    private String traslateOprt(String oprt) {
        // Turns operator codes into spaced SQL operators: "mcb_geq" becomes " >= ". None of the
        // codes contains another, so the order of replacement does not change the result.
        oprt = oprt.replaceAll("mcb_eq", " = ");
        oprt = oprt.replaceAll("mcb_geq", " >= ");
        oprt = oprt.replaceAll("mcb_leq", " <= ");
        oprt = oprt.replaceAll("mcb_vgeq", " like ");
        oprt = oprt.replaceAll("mcb_neq", " <> ");
        oprt = oprt.replaceAll("mcb_is", " is ");
        // The result must be exactly one spaced operator. Unknown codes or extra text throw
        // instead of reaching the SQL.
        if (!oprt.matches(" (=|>=|<=|like|<>|is) ")) throw new IllegalArgumentException("unsupported operator: " + oprt);
        return oprt;
    }

    /**
     * <p>无连接删除
     *
     * @see norberix.http.utills.GlobalData
     */
    @Override
    public boolean Delete(String tableName, List<ConditionPJ> conditionPJS) {
        // A null or empty condition list leaves only "where 1=1", so every row in the table is
        // deleted.
        FinalCondition finalCondition = traslate(conditionPJS);
        String conditionStr = finalCondition.getConditionStr();
        String sql = "delete  from " + tableName + " where 1=1  " + conditionStr;
        return DeleteBase(sql, finalCondition.getConditionData());
    }

    @Override
    public boolean deleteById(Object id, String tableName) {
        // The id goes in as its toString() text and is bound as an "id = ?" parameter.
        List<ConditionPJ> condition = new ArrayList<ConditionPJ>();
        condition.add(new ConditionPJ(1, "id", "mcb_eq", id.toString()));
        return Delete(tableName, condition);
    }

    /**
     * Looks up by id through the list form of gainOne, so a missing id gives an empty map.
     */
    @Override
    public Map<String, Object> gainOneById(Object id, String tableName) {
        List<ConditionPJ> condition = new ArrayList<ConditionPJ>();
        condition.add(new ConditionPJ(1, "id", "mcb_eq", id.toString()));
        return gainOne(tableName, condition);
    }

    @Override
    public String updateById(Map<String, Object> sets, Object id, String tableName) {
        List<ConditionPJ> condition = new ArrayList<ConditionPJ>();
        condition.add(new ConditionPJ(1, "id", "mcb_eq", id.toString()));
        return connActionRenew(tableName, sets, condition);
    }

    /**
     * <p>基于数据库驱动 批量插入
     *
     * @return
     */
    @Override
    public int[] batchInsert(List<Map<String, Object>> list, String tableName) {
        // Any SQLException from the batch is rethrown unchecked through insertBatch. batchInserte
        // below passes it on as checked instead.
        return insertBatch(tableName, list);
    }

    @Override
    public int[] batchInserte(List<Map<String, Object>> list, String tablename) throws SQLException {
        return insertBatche(tablename, list);
    }

    /**
     * <p>判断表是否存在
     *
     * @param tableName
     * @return
     */
    @Override
    public boolean validateTableExist(String tableName) {
        // Any failure, whether in the catalog lookup or the metadata query, is printed and leaves
        // the result false. A failed catalog lookup continues with a null catalog.
        boolean flag = false;
        String ctlg = null;
        try {
            ctlg = connection.getCatalog();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        ResultSet rs;
        try {
            DatabaseMetaData meta = connection.getMetaData();
            String[] type = {"TABLE"};
            // Under JDBC, tableName is a pattern for getTables, so "_" and "%" in it act as
            // wildcards. Any matching table of type TABLE counts as existing.
            rs = meta.getTables(ctlg, null, tableName, type);
            flag = rs.next();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * <p>根据主键修改表记录
     *
     * @param sets
     * @param id
     * @param tablename
     * @return
     */
    @Override
    public boolean updateByIdbo(Map<String, Object> sets, Object id, String tablename) {
        // Returns true only when the update result parses to a "res" of 1. {"res":0}, text that is
        // not JSON, or a null result all give false.
        List<ConditionPJ> condition = new ArrayList<ConditionPJ>();
        condition.add(new ConditionPJ(1, "id", "mcb_eq", id.toString()));
        String res = connActionRenew(tablename, sets, condition);
        if (res == null) return false;
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            map = JSONObject.parseObject(res, Map.class);
        } catch (Exception e) {
            return false;
        }
        if (map != null && map.get("res") != null) {
            // fastjson reads the number 1 as an Integer, so equals(1) matches it.
            if (map.get("res").equals(1)) return true;
            else return false;
        }
        return false;
    }

    /**
     * <p>查询最大值
     *
     * @param conditionPJS
     * @param tablename
     * @param key
     * @return
     */
    @Override
    public Object selectKYMax(List<ConditionPJ> conditionPJS, String tablename, String key) {
        FinalCondition finalCondition = traslate(conditionPJS);
        String conditionStr = finalCondition.getConditionStr();
        // The maximum is aliased "res". With no matching rows it is SQL null, and the method
        // returns null.
        String sql = "select max(" + key + ") as \"res\" from " + tablename + " where 1=1  " + conditionStr;
        List<Map<String, Object>> list = connActionQuery(sql, finalCondition.getConditionData());
        return list.get(0).get("res");
    }

    /**
     * <p>查询最小值
     *
     * @param conditionPJS
     * @param tablename
     * @param key
     * @return
     */
    @Override
    public Object selectKYMin(List<ConditionPJ> conditionPJS, String tablename, String key) {
        FinalCondition finalCondition = traslate(conditionPJS);
        String conditionStr = finalCondition.getConditionStr();
        // Mirrors selectKYMax with min(), and also yields null when no rows match.
        String sql = "select min(" + key + ") as \"res\" from " + tablename + " where 1=1  " + conditionStr;
        List<Map<String, Object>> list = connActionQuery(sql, finalCondition.getConditionData());
        return list.get(0).get("res");
    }

    /**
     * <p> 按去重字段统计记录数
     *
     * @param tableName  单表名称
     * @param condition  查询条件
     * @param distinctBy 去重字段
     * @return
     */
    @Override
    public String gainCountDistinct(String tableName, String condition, String distinctBy) {
        List<ConditionPJ> conditionPJs = JSON.parseArray(condition, ConditionPJ.class);
        FinalCondition finalCondition = traslate(conditionPJs);
        String conditionStr = finalCondition.getConditionStr();
        // Counts distinct values of distinctBy among the rows that match the conditions, labelled
        // "total".
        String sql = "select count(DISTINCT " + distinctBy + ") as \"total\" from " + tableName + " where 1=1  " + conditionStr;
        return connActionQuery(sql, finalCondition.getConditionData(), false);
    }


    /**
     * <p>连接查询
     * {"relevant":"pageoid=podm_oid","condition":[{"vl":"fopm","ky":"t","oprt":"mcb_geq","lgc":1}],"adtname":"ADT_DN_PAGE"}
     *
     * @param tableName 主表名称
     * @param condition 主表查询条件
     * @param pagestr   查询页数
     * @param sequence  查询之后排序
     * @param joinsets  连接配置
     */
    @Override
    public String gatAllJoinMd(String tableName, String condition, String pagestr, String sequence, String joinsets) {
        // Pages the main table like gatAll. Then, for each returned row, it runs one more query on
        // an attached table and stores that result in the row.
        int page = Integer.parseInt(pagestr);
        List<ConditionPJ> conditionPJs = JSON.parseArray(condition, ConditionPJ.class);
        FinalCondition finalCondition = traslate(conditionPJs);
        String conditionStr = finalCondition.getConditionStr();
        String orderbon = prsSequence(sequence);
        if ("formaterr".equals(orderbon)) return "{\"serverinfo\":\"排序格式错误\"}";
        orderbon = (orderbon == null || orderbon.equals("")) ? " order by id desc" : orderbon;
        conditionStr += orderbon;
        int index = 0;
        if (page > 0) {
            index = page * DISTANCE - DISTANCE;
            conditionStr += " limit " + index + " , " + DISTANCE;
        }
        String sql = "select * from " + tableName + " where 1=1  " + conditionStr;
        String connActionQuery = connActionQuery(sql, finalCondition.getConditionData(), true);
        // Depends on the main query producing a JSON array, which asArray true is passed for.
        List<Map> connActionQueryLst = JSON.parseArray(connActionQuery, Map.class);
        for (Map map : connActionQueryLst) {
            // joinsets is parsed again for every row, and only its first element is used.
            List<Map> parseArray = JSON.parseArray(joinsets, Map.class);
            Map<String, Object> joinSetsMap = parseArray.get(0);
            // relevant reads "mainColumn=attachedColumn". For "pageoid=podm_oid" the row's pageoid
            // value becomes the condition podm_oid = ?.
            String[] relevants = String.valueOf(joinSetsMap.get("relevant")).split("=");
            String adt_condition = joinSetsMap.get("condition").toString();
            List<ConditionPJ> adt_conditionPJs = JSON.parseArray(adt_condition, ConditionPJ.class);
            // 追加主表与附表的关联字段条件
            adt_conditionPJs.add(ConditionPJ.init(1, relevants[1], "mcb_eq", String.valueOf(map.get(relevants[0]))));
            FinalCondition adt_finalCondition = traslate(adt_conditionPJs);
            String adt_conditionStr = adt_finalCondition.getConditionStr();
            adt_conditionStr += " order by id desc";
            // The attached table name is looked up through the GlobalData mapping by its adtname
            // key, not used as given.
            String adtname = MtmappingUtil.getValueByName(String.valueOf(joinSetsMap.get("adtname")), GlobalData.mtmapping_dom4j);
            String adt_sql = "select * from " + adtname + " where 1=1" + adt_conditionStr;
            String adt_connActionQuery = connActionQuery(adt_sql, adt_finalCondition.getConditionData(), true);
            // Stored as JSON text, so the final output holds each row's attached rows as an
            // escaped string, not a nested array.
            map.put("adtDataSets", adt_connActionQuery);
        }
        return JSON.toJSONString(connActionQueryLst);
    }


    /**
     * <p>底层复杂sql查询方法
     *
     * @param sql   底层sql语句
     * @param datas sql语句占位符 ？ 的值，按顺序传入
     * @param asArray 传给结果集解析器的转换标志
     * @return 结果集的 json 字符串
     */
    @Override
    public String connActionQuery(String sql, List<Object> datas, boolean asArray) {
        // Rewritten before the cache lookup, so the cache key is the rewritten SQL plus the
        // parameters.
        sql = DmSqlCompatible.init(sql).setTablesAndColumnQuo();
        // On a hit the database is not queried. The same SQL and parameters return the stored text
        // until close() clears the cache.
        String cache = CacheUtill.getCacheByKeyStr(sql, datas);
        if (cache != null) return cache;
        ResultSet resultSet = baseExecute.doQuery(sql, datas);
        BasePersor basePersor = new ResultSetPerserDM();
        String reJson = null;
        try {
            reJson = basePersor.toJson(resultSet, asArray);
        } catch (SQLException throwables) {
            // A failure to convert the rows becomes an unchecked exception, and nothing is cached.
            throw new RuntimeException(throwables);
        }
        closeResultSet(resultSet);
        CacheUtill.setCacheStr(sql, datas, reJson);
        return reJson;
    }

    /**
     * <p>获得结果集的转换方法
     *
     * @param sql   底层sql语句
     * @param datas sql语句占位符 ？ 的值，按顺序传入
     * @return java对象列表
     */
    @Override
    public List<Map<String, Object>> connActionQuery(String sql, List<Object> datas) {
        // Kept in a separate cache from the JSON form. A conversion SQLException is printed, and
        // an empty list is cached and returned.
        sql = DmSqlCompatible.init(sql).setTablesAndColumnQuo();
        List<Map<String, Object>> cache = CacheUtill.getCacheByKeyLST(sql, datas);
        if (cache != null) return cache;
        ResultSet resultSet = baseExecute.doQuery(sql, datas);
        BasePersor basePersor = new ResultSetPerserDM();
        List<Map<String, Object>> resListMap = new ArrayList<>();
        try {
            resListMap = basePersor.toListMap(resultSet);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        closeResultSet(resultSet);
        CacheUtill.setCacheLST(sql, datas, resListMap);
        return resListMap;
    }


    /**
     * <p> 达梦 表操作
     *
     * @param sql
     * @return 正确执行 是true
     */
    @Override
    public Boolean editTable(String sql) {
        // Passes the SQL straight to the executor, with no rewrite, no parameters and no cache.
        return baseExecute.doEditTable(sql);
    }


    /**
     * <p>底层更新方法
     *
     * @param sql
     * @param datas
     * @return
     */
    private String connActionalterTable(String sql, List<Object> datas) {
        sql = DmSqlCompatible.init(sql).setTablesAndColumnQuo();
        // doAlter returns a result set read for AUTO_GEN_KEY below. A null result means nothing
        // was returned and becomes {"res":0}.
        ResultSet resultSet = baseExecute.doAlter(sql, datas);
        BasePersor basePersor = new ResultSetPerserDM();
        if (resultSet == null) return "{\"res\":0}";
        String reJson = null;
        try {
            reJson = basePersor.resultSetToJson(resultSet, false);
        } catch (SQLException e) {
            e.printStackTrace();
            return ServerResponseInfo.SQLExceptionInfo(e);
        }
        if (reJson.equals("") || reJson == null) {
            closeResultSet(resultSet);
            return reJson;
        } else {
            // A positive AUTO_GEN_KEY gives {"res":1}, or for an insert {"GENERATED_KEY":42} when
            // the key is 42. Otherwise the raw row JSON is returned.
            Map<String, Object> map = JSON.parseObject(reJson, Map.class);
            int auto_gen_key = Integer.parseInt(map.get("AUTO_GEN_KEY").toString());
            if (auto_gen_key > 0) {
                reJson = "{\"res\":1}";
                // Tested on the rewritten SQL in lower case, which matches the statement built by
                // Insert.
                if (sql.contains("insert into")) {
                    reJson = "{\"GENERATED_KEY\":" + auto_gen_key + "}";
                }
            }
            closeResultSet(resultSet);
            return reJson;
        }
    }


    /**
     * <p>底层删除方法
     *
     * @param sql   底层sql语句
     * @param datas sql语句占位符 ？ 的值，按顺序传入
     * @return
     */
    @Override
    public boolean DeleteBase(String sql, List<Object> datas) {
        sql = DmSqlCompatible.init(sql).setTablesAndColumnQuo();
        // Returns whatever doDelete reports. No cached query results are touched.
        return baseExecute.doDelete(sql, datas);
    }

    /**
     * <p>基于数据库驱动 批量插入
     *
     * @param tabelName
     * @param list
     */
    @Override
    public int[] insertBatch(String tabelName, List<Map<String, Object>> list) {
        try {
            // Column and value handling of the batch is left entirely to doBatchInsert.
            return baseExecute.doBatchInsert(tabelName, list);
        } catch (SQLException throwables) {
            throw new RuntimeException(throwables);
        }
    }

    /**
     * Same batch as insertBatch, but the SQLException reaches the caller as a checked exception.
     */
    public int[] insertBatche(String tabelName, List<Map<String, Object>> list) throws SQLException {
        return baseExecute.doBatchInsert(tabelName, list);
    }

    /**
     * <p>关闭结果集
     *
     * @param resultSet
     */
    private void closeResultSet(ResultSet resultSet) {
        try {
            // A failure to close is turned into an unchecked exception, which stops the calling
            // query method before it caches its result.
            resultSet.close();
        } catch (SQLException throwables) {
            throw new RuntimeException(throwables);
        }
    }

    /**
     * <p>释放数据库链接
     *
     */
    @Override
    public void close() {
        // Within this class, CacheUtill is cleared only here. Cached query results therefore last
        // until the instance is closed.
        DatabasePool.releaseConnection();
        CacheUtill.clearCache();
    }

}
