/*
 * Builds SQL text for a table-level data API from condition lists (as JSON strings or ConditionPJ
 * objects) and runs it through a PreparedExecute that shares one pooled connection. Each query
 * method gets a WHERE fragment with ? placeholders and a matching value list from traslate. It
 * then adds ordering from prsSequence (default id desc) and a limit for paging, and passes the sql
 * and values to connActionQuery. That method returns JSON text or a list of maps and checks
 * CacheUtill first. Inserts and updates go through Insert, Update and connActionalterTable, and
 * column names are quoted with quoteIdentifier using the connection's metadata. The connection
 * taken in the constructor must stay usable until close releases it and clears the cache.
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
import norberix.http.apps.dbnet.persors.ResultSetPerser;
import norberix.http.utills.GlobalData;
import norberix.http.utills.ServerResponseInfo;
import norberix.http.utills.xmlparser.MtmappingUtil;

public class DataActionsWrapper implements DataActions {
    /**
     * Taken from DatabasePool at construction and shared by baseExecute and by the metadata
     * lookups in quoteIdentifier and validateTableExist.
     */
    private Connection connection;
    private BaseExecute baseExecute;
    /**
     * Fixed page size for the paging methods that take no size argument; page n maps to offset
     * n*10-10, so page 3 gives " limit 20 , 10".
     */
    private static final int DISTANCE=10;
    public DataActionsWrapper() {
        connection= DatabasePool.getConnection();
        // The executor is built over the same connection, so statements and metadata calls run on
        // one session.
        baseExecute=new PreparedExecute(connection);
    }


    /**
     * 根据条件 返回对应data模型
     * @param tableName 表名
     * @param condition 条件
     * @param pagestr 查询页数
     * @param sequence 查询排序 (用一维拓展高维)
     * @return
     */
    @Override
    public String gatAll(String tableName, String condition,String pagestr,String sequence) {
        // parseInt throws NumberFormatException on non-numeric text; a page of 0 or below adds no
        // limit, so every matching row is returned.
        int page=Integer.parseInt(pagestr);
        List<ConditionPJ> conditionPJs = JSON.parseArray(condition, ConditionPJ.class);
        FinalCondition finalCondition =traslate(conditionPJs);
        String conditionStr = finalCondition.getConditionStr();



        // prsSequence gives null for empty input, the "formaterr" marker when the JSON cannot be
        // read as an object, and otherwise an " order by ..." fragment.
        String orderbon = prsSequence(sequence);
        if ("formaterr".equals(orderbon)){
            return "{\"serverinfo\":\"排序格式错误\"}";
        }else {
            // With no ordering given, rows come back by id descending, so tables read this way
            // need an id column.
            orderbon = orderbon == null || orderbon.equals("")?" order by id desc":orderbon;
        }
        conditionStr += orderbon;


        int index=0;
        if (page>0) {
             // For page=2: index = 2*10-10 = 10, which appends " limit 10 , 10" (offset, row
             // count).
             index=page*DISTANCE-DISTANCE;
            conditionStr+=" limit "+index+" , "+DISTANCE;
        }
        // "where 1=1" lets every condition fragment begin with " and " or " or " without a special
        // first case; tableName is inserted as given, while column names are quoted.
        String sql="select  * from "+tableName+" where 1=1  "+conditionStr;
        // asArray true asks the parser to render the rows as a JSON array.
        return connActionQuery(sql, finalCondition.getConditionData(),true);
    }



    /**
     * 根据条件 去重
     * @param tableName 表名
     * @param condition 查询条件
     * @param pagestr 查询页数
     * @param sequence 排序
     * @param distance 限制条数
     * @param distinctBy 去重字段
     * @return
     */
    @Override
    public String gatAllDistinct(String tableName, String condition,String pagestr,String sequence,int distance,String distinctBy) {
        int page=Integer.parseInt(pagestr);
        List<ConditionPJ> conditionPJs = JSON.parseArray(condition, ConditionPJ.class);
        FinalCondition finalCondition =traslate(conditionPJs);
        String conditionStr = finalCondition.getConditionStr();

        // Copied before group by, order and limit are added, so the count query covers all
        // matching rows, not just one page.
        String conditionStr_count=conditionStr;
        String orderbon = prsSequence(sequence);
        if ("formaterr".equals(orderbon)){
            return "{\"serverinfo\":\"排序格式错误\"}";
        }else {
            orderbon = orderbon == null || orderbon.equals("")?" order by id desc":orderbon;
        }
        String groupBy="";
        if(distinctBy!=null){
            // Grouping by the distinct column keeps one row per value; grouping is added only when
            // distinctBy is non-null.
            groupBy=" group by "+quoteIdentifier(distinctBy);
        }
        conditionStr+=groupBy;
        conditionStr+=orderbon;


        int index=0;
        if (page>0) {
            // The page size comes from the caller here: page 3 with distance 20 gives index 40 and
            // " limit 40 , 20".
            index=page*distance-distance;
            conditionStr+=" limit "+index+" , "+distance;
        }
        String sql="select  * from "+tableName+" where 1=1  "+conditionStr;
        String sqlcont="select  count(DISTINCT "+quoteIdentifier(distinctBy)+") as total  from "+tableName+" where 1=1  "+conditionStr_count;

        // Both statements use the same value list, because the count query has the same
        // placeholders and the order and limit clauses add none.
        String totaljs=connActionQuery(sqlcont,finalCondition.getConditionData(),true);
        String dataset= connActionQuery(sql, finalCondition.getConditionData(),true);
        // The rows go under datasets and the count query's result under attach, each exactly as
        // connActionQuery rendered it.
        return "{\"datasets\":"+dataset+",\"attach\":"+totaljs+"}";
    }


    /**
     * 获取一个根据 id 以及 其他条件
     * @param tableName 表名
     * @param condition 条件
     * @param sequence 排序
     * @return
     */
    @Override
    public String gainOneBySeq(String tableName, String condition, String sequence) {
        List<ConditionPJ> conditionPJs = JSON.parseArray(condition, ConditionPJ.class);

        FinalCondition finalCondition =traslate(conditionPJs);
        String conditionStr = finalCondition.getConditionStr();


        String orderbon = prsSequence(sequence);
        // Unlike the other string variants, bad ordering JSON here is only printed to stderr and
        // an empty string is returned.
        if ("formaterr".equals(orderbon)){
            System.err.println("排序格式错误");
            return "";
        }else {
            orderbon = orderbon == null || orderbon.equals("")?" order by id desc":orderbon;
        }
        conditionStr += orderbon;

        // limit 0,1 after the ordering keeps only the first row; with the default order that is
        // the row with the highest id.
        String sql="select * from "+tableName+" where 1=1 "+conditionStr+" limit 0,1";
        // asArray false asks the parser for the single-row form instead of an array.
        return connActionQuery(sql,finalCondition.getConditionData(),false);
    }

    //分页不支持自定义条数,分页限制十条
    @Override
    public List<Map<String, Object>> gatAll(String tableName, List<ConditionPJ> conditionPJs,int page,Sequence sequence) {
        FinalCondition finalCondition =traslate(conditionPJs);
        String conditionStr = finalCondition.getConditionStr();



        // A null Sequence makes prsSequence return null, which falls through to the id desc
        // default below.
        String orderbon = prsSequence(sequence);
        if ("formaterr".equals(orderbon)){
            System.out.println("排序格式错误"+orderbon);
            return null;
        }else {
            orderbon = orderbon == null || orderbon.equals("")?" order by id desc":orderbon;
        }

        conditionStr += orderbon;


        int index=0;
        if (page>0) {
            // Same fixed ten-row page as the string variant: page 1 gives " limit 0 , 10".
            index=page*DISTANCE-DISTANCE;
            conditionStr+=" limit "+index+" , "+DISTANCE;
        }
        String sql="select  * from "+tableName+" where 1=1  "+conditionStr;
        // The two-argument connActionQuery returns column-to-value maps and uses its own cache
        // entries, separate from the JSON-string variant.
        return connActionQuery(sql, finalCondition.getConditionData());
    }

    @Override
    public List<Map<String, Object>> getAll(String tableName, List<ConditionPJ> conditionPJs, Sequence sequence) {
        FinalCondition finalCondition =traslate(conditionPJs);
        String conditionStr = finalCondition.getConditionStr();

        String orderbon = prsSequence(sequence);
        if ("formaterr".equals(orderbon)){
            System.out.println("排序格式错误"+orderbon);
            return null;
        }else {
            orderbon = orderbon == null || orderbon.equals("")?" order by id desc":orderbon;
        }

        conditionStr += orderbon;
        // No limit is added, so every matching row is loaded into the list.
        String sql="select  * from "+tableName+" where 1=1  "+conditionStr;
        return connActionQuery(sql, finalCondition.getConditionData());
    }

    //处理排序参数
    private String prsSequence(String sequence){

        // Null or empty input returns null, so the caller uses its default order.
        if (sequence==null|| sequence.length()<1) return null;
        Map<String,Integer> sequencemap=new HashMap<>();
        try {
            // The cast is inside the try, so input that parses to something other than an object,
            // such as an array, also returns "formaterr".
            sequencemap= (Map<String, Integer>) JSON.parse(sequence);
        }catch (Exception e){
            return "formaterr";
        }
        String sequenceStr="";
        int i=1;
        // only the first entry is used
        for (Map.Entry<String,Integer> entry : sequencemap.entrySet()){

            // A value of 1 means descending and any other number means ascending; {"created":1}
            // gives " order by <quoted created> desc ". Values must be numbers for the unboxing
            // comparison.
            String da= entry.getValue()==1?" desc ":" asc ";
            sequenceStr+=" order by "+quoteIdentifier(entry.getKey())+da;
            // Because i starts at 1, the loop breaks after its first pass; which key counts as
            // first depends on the parsed map's iteration order.
            if (i>=1) break;
            i++;
        }

        return sequenceStr;
    }
    //处理排序参数
    private String prsSequence(Sequence sequence){
        if (sequence==null) return null;
        String sequenceStr="";
        // getSort() of 1 means descending and anything else means ascending, the same rule as the
        // string variant.
        String da= sequence.getSort()==1?" desc ":" asc ";
        sequenceStr+=" order by "+quoteIdentifier(sequence.orderby)+da;
        return sequenceStr;
    }



    /**
     * 求和
     * @param tableName 表名
     * @param condition 条件
     * @param sumby 求和字段
     * @return
     */
    @Override
    public String gainSum(String tableName, String condition, String sumby) {
        List<ConditionPJ> conditionPJs = JSON.parseArray(condition, ConditionPJ.class);
        FinalCondition finalCondition =traslate(conditionPJs);
        String conditionStr = finalCondition.getConditionStr();

        // The alias is the quoted "sum_" plus the column, so sumby "price" yields a column named
        // sum_price; with no matching rows SQL's sum gives null.
        String sql="select sum("+quoteIdentifier(sumby)+") as "+quoteIdentifier("sum_"+sumby)+" from "+tableName+" where 1=1  "+conditionStr;
        return connActionQuery(sql, finalCondition.getConditionData(),false);
    }

    @Override
    public Map<String, Object> gainSum(String tableName, List<ConditionPJ> conditionPJS, String sumby) {
        FinalCondition finalCondition =traslate(conditionPJS);
        String conditionStr = finalCondition.getConditionStr();

        String sql="select sum("+quoteIdentifier(sumby)+") as "+quoteIdentifier("sum_"+sumby)+" from "+tableName+" where 1=1  "+conditionStr;
        List<Map<String, Object>> list = connActionQuery(sql, finalCondition.getConditionData());
        // An aggregate with no group by always yields exactly one row, so index 0 is present.
        return list.get(0);
    }

    /***
     * 返回一个
     * @param tableName 表名
     * @param condition 条件
     * @return
     */
    @Override
    public String gainOne(String tableName,  String condition) {
        List<ConditionPJ> conditionPJs = JSON.parseArray(condition, ConditionPJ.class);
        FinalCondition finalCondition =traslate(conditionPJs);
        String conditionStr = finalCondition.getConditionStr();

        String sql="select * from "+tableName+" where 1=1  "+conditionStr+" limit 0,1";
        return connActionQuery(sql, finalCondition.getConditionData(),false);
    }

    @Override
    public Map<String, Object> gainOne(String tableName, List<ConditionPJ> conditionPJs) {
        FinalCondition finalCondition =traslate(conditionPJs);
        String conditionStr = finalCondition.getConditionStr();

        String sql="select * from "+tableName+" where 1=1  "+conditionStr+" limit 0,1";
        List<Map<String, Object>> list= connActionQuery(sql, finalCondition.getConditionData());
        // When nothing matches, an empty map is returned rather than null, so callers can call get
        // without a null check.
        if (list.size()==0) return new HashMap<>();
        return list.get(0);
    }


    /***
     * 返回查询条数
     * @param tableName 表名
     * @param condition 条件
     * @return
     */
    @Override
    public String gainCount(String tableName, String condition) {
        List<ConditionPJ> conditionPJs = JSON.parseArray(condition, ConditionPJ.class);
        FinalCondition finalCondition =traslate(conditionPJs);
        String conditionStr = finalCondition.getConditionStr();

        // count(1) under the alias total counts every matching row regardless of nulls in any
        // column.
        String sql="select count(1) as total from "+tableName+" where 1=1  "+conditionStr;
        return connActionQuery(sql, finalCondition.getConditionData(),false);
    }

    @Override
    public Map<String, Object> gainCount(String tableName, List<ConditionPJ> conditionPJs) {
        FinalCondition finalCondition =traslate(conditionPJs);
        String conditionStr = finalCondition.getConditionStr();

        String sql="select count(1) as total from "+tableName+" where 1=1  "+conditionStr;
        List<Map<String, Object>> list = connActionQuery(sql, finalCondition.getConditionData());
        // As with the sum, the count query returns a single row, so get(0) is in range.
        return list.get(0);
    }


    /**
     * 示例sets: {"display_name": "treevuelog", "function_id": "treevuelog_fuid","function_type": "treevuelog_type"}
     * @param tableName 表名
     * @param sets 键值对
     * @return
     */
    @Override
    public String connActionInsert(String tableName,String sets) {
        // The sets JSON object becomes a column-to-value map whose keys are used as column names.
        Map<String, Object> setsmap = (Map<String, Object>) JSON.parse(sets);
        return Insert(tableName,setsmap);
    }

    private String Insert(String tableName,Map<String,Object> setsmap){
        String sql="insert into "+tableName;
        String clom="(";
        String vls="(";
        List<Object> valusedata=new ArrayList<>();

        for (Map.Entry<String,Object> set: setsmap.entrySet()) {
            // Null values are skipped, so those columns take their database defaults instead of an
            // explicit null.
            if (set.getValue()==null){
                continue;
            }
            clom+=quoteIdentifier(set.getKey())+",";
            vls+="?,";
            valusedata.add(set.getValue());
        }
        // Removes the trailing comma left by the loop from both the column list and the
        // placeholder list.
        clom=clom.substring(0,clom.length()-1);
        vls=vls.substring(0,vls.length()-1);
        clom+=")";
        vls+=")";
        // {"name":"a","age":3} gives insert into t(<name>,<age>) values(?,?) with values [a, 3];
        // one loop builds both lists, so columns and values stay in the same order.
        sql+=clom+" values"+vls;
        return connActionalterTable(sql,valusedata);
    }


    //条件转换
    private FinalCondition traslate(List<ConditionPJ> conditionPJs){
        // A null list, for example from parsing a null condition string, is treated as no
        // conditions.
        if (conditionPJs==null) conditionPJs=new ArrayList<>();

        String conditionStr = "";
        List<Object> conditionData=new ArrayList<>();
        FinalCondition finalCondition=new FinalCondition();

        for (ConditionPJ conditionPJ: conditionPJs){
            // traslateOprt throws IllegalArgumentException for any unknown operator code, which
            // aborts the whole statement.
            String oprt = traslateOprt(conditionPJ.getOprt());
            // like operands are wrapped for substring matching: vl "ab" becomes "%ab%".
            String vl=oprt.contains("like")?"%"+conditionPJ.getVl()+"%":conditionPJ.getVl();
            // lgc 1 joins with and, and any other value joins with or; fragments are chained left
            // to right with no parentheses, so SQL's and-before-or precedence applies.
            String lgc=conditionPJ.getLgc()==1?" and ":" or ";
            // A null value or the is operator writes the literal null in place of a placeholder
            // and adds nothing to conditionData, which keeps placeholders and values in step.
            if (vl==null|| oprt.contains( "is")){
                // For lgc 1, ky "deleted", oprt "mcb_is" this appends " and <quoted deleted> is
                // null".
                conditionStr+=lgc+quoteIdentifier(conditionPJ.getKy())+oprt+"null";
            }else {
                conditionStr+=lgc+quoteIdentifier(conditionPJ.getKy())+oprt+"?";
                // Values are added in the same order as their ? placeholders appear in
                // conditionStr.
                conditionData.add(vl);
            }

        }
        finalCondition.setConditionData(conditionData);
        finalCondition.setConditionStr(conditionStr);
        return finalCondition;
    }

    //更改表数据
    @Override
    public String connActionRenew(String tableName, String sets,String condition ) {
        Map<String, Object> setsmap = (Map<String, Object>) JSON.parse(sets);
        List<ConditionPJ> conditionPJs = JSON.parseArray(condition, ConditionPJ.class);
        return Update(tableName,setsmap,conditionPJs);
    }

    //更改数据
    private String Update(String tableName ,Map<String, Object> setsmap, List<ConditionPJ> condition){
        FinalCondition finalCondition =traslate(condition);

        List<Object> valusedata=new ArrayList<>();
        String sql="update "+tableName+" set ";
        for (Map.Entry<String,Object> set: setsmap.entrySet()) {
            // Unlike Insert, a null value here sets the column to SQL null.
            if (set.getValue()==null) {
                sql+=quoteIdentifier(set.getKey())+"=null,";
            }else {
                sql+=quoteIdentifier(set.getKey())+"=?,";
                valusedata.add(set.getValue());
            }

        }
        // Removes the trailing comma after the last SET assignment.
        sql=sql.substring(0,sql.length()-1);
        // An empty condition list leaves only "where 1=1", so every row of the table is updated.
        sql+=" where 1=1 "+finalCondition.getConditionStr();

        // SET values come first and WHERE values after them, matching the order of the
        // placeholders in the sql.
        List<Object> actiondata = Stream.of(valusedata, finalCondition.getConditionData())
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        return connActionalterTable(sql,actiondata);
    }



    //插入数据
    @Override
    public String connActionInsert(String tableName,Map<String, Object> sets ){
        return Insert(tableName,sets);
    }
    //插入数据 返回自增键
    @Override
    public int connActionInsertPr(String tableName,Map<String, Object> sets ){
        String res = Insert(tableName, sets);
        // This needs the insert JSON to contain GENERATED_KEY; if the key is missing (for example
        // the {"res":1} fallback), get returns null and toString throws NullPointerException.
        return Integer.parseInt(JSON.parseObject(res,Map.class).get("GENERATED_KEY").toString());
    }

    //更改数据
    @Override
    public String connActionRenew(String tableName ,Map<String, Object> sets, List<ConditionPJ> condition){
        return  Update(tableName,sets,condition);
    }


    //更改表数据
    @Override
    public String connActionRenew(String tableName ,Map<String, Object> sets, String condition){
        List<ConditionPJ> conditionPJs = JSON.parseArray(condition, ConditionPJ.class);
        return Update(tableName,sets,conditionPJs);
    }


    //断句条件语句 mcb_ 替换为 表达式
    private String traslateOprt(String oprt){
        // The codes are replaced one after another; none of them contains another as a substring,
        // so the replacement order does not affect the result. A null oprt throws
        // NullPointerException here.
        oprt=oprt.replaceAll("mcb_eq"," = ");
        oprt=oprt.replaceAll("mcb_geq"," >= ");
        oprt=oprt.replaceAll("mcb_leq"," <= ");
        oprt=oprt.replaceAll("mcb_vgeq"," like ");
        oprt=oprt.replaceAll("mcb_neq"," <> ");
        oprt=oprt.replaceAll("mcb_is"," is ");
        // Only a string that is exactly one code is accepted; extra text around a code or an
        // unknown code reaches the default branch and throws.
        switch (oprt) {
            case " = ":
            case " >= ":
            case " <= ":
            case " like ":
            case " <> ":
            case " is ":
                return oprt;
            default:
                throw new IllegalArgumentException("unsupported operator: " + oprt);
        }
    }

    //列名按数据库的标识符引号包裹
    private String quoteIdentifier(String name) {
        if (name == null) return null;
        String quote;
        try {
            // The quote string is read from driver metadata on every call, for example a backtick
            // for MySQL and a double quote for many other databases.
            quote = connection.getMetaData().getIdentifierQuoteString();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // Per JDBC, a space means quoting is unsupported; this falls back to a double quote in
        // that case and for null.
        if (quote == null || quote.trim().isEmpty()) {
            quote = "\"";
        }
        // Embedded quote characters are doubled, so with a backtick the name a`b becomes `a``b`.
        return quote + name.replace(quote, quote + quote) + quote;
    }

    /**
     * 按条件删除数据
     * @param tableName 表名
     * @param conditionPJS 条件
     * @return
     */
    @Override
    public boolean Delete(String tableName, List<ConditionPJ> conditionPJS) {
        FinalCondition finalCondition =traslate(conditionPJS);
        String conditionStr = finalCondition.getConditionStr();

        // With no conditions only "where 1=1" remains, so every row is deleted.
        String sql="delete  from "+tableName+" where 1=1  "+conditionStr;
        return DeleteBase(sql, finalCondition.getConditionData());
    }

    @Override
    public boolean deleteById(Object id, String tableName) {
        List<ConditionPJ> condition=new ArrayList<>();
        // Builds the single condition id = ? from id.toString(); a null id throws
        // NullPointerException.
        condition.add(new ConditionPJ(1,"id","mcb_eq",id.toString()));
        return Delete(tableName, condition);
    }

    @Override
    public Map<String, Object> gainOneById(Object id, String tableName) {
        List<ConditionPJ> condition=new ArrayList<>();
        // Same id condition as deleteById; a missing row yields the empty map from gainOne.
        condition.add(new ConditionPJ(1,"id","mcb_eq",id.toString()));
        return gainOne(tableName,condition);
    }

    @Override
    public String updateById(Map<String,Object> sets,Object id,String tableName){
        List<ConditionPJ> condition=new ArrayList<>();
        // Goes through Update, so null values in sets write SQL null.
        condition.add(new ConditionPJ(1,"id","mcb_eq",id.toString()));
        return connActionRenew(tableName,sets,condition);
    }
    @Override
    public int[] batchInsert(List<Map<String, Object>> list, String tableName) {
        // SQLException from the batch is wrapped in RuntimeException here, while batchInserte
        // passes it on to the caller.
        return insertBatch(tableName,list);
    }

    @Override
    public int[] batchInserte(List<Map<String, Object>> list, String tablename) throws SQLException {
        return insertBatche(tablename,list);
    }

    /**
     * @Description 验证表是否存在
     * @param tableName
     * @return boolean
     */
    @Override
    public boolean validateTableExist(String tableName){
        boolean flag=false;
        String ctlg = null;
        try {
            // If reading the catalog fails, ctlg stays null, and JDBC getTables then does not
            // narrow the search by catalog.
            ctlg = connection.getCatalog();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        try {
            DatabaseMetaData meta = connection.getMetaData();
            String[] type = {"TABLE"};
            // getTables treats tableName as a pattern, so _ and % in the name act as wildcards.
            ResultSet rs = meta.getTables(ctlg, null, tableName, type);
            // True when at least one table of type TABLE matched.
            flag = rs.next();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * @Description 按 id 更新数据, 成功返回 true
     * @param sets
     * @param id
     * @param tablename
     * @return boolean
     */
    @Override
    public boolean updateByIdbo(Map<String, Object> sets, Object id, String tablename) {
        List<ConditionPJ> condition=new ArrayList<>();
        condition.add(new ConditionPJ(1,"id","mcb_eq",id.toString()));
        String res = connActionRenew(tablename, sets, condition);
        if (res==null) return false;
        Map<String,Object> map=new HashMap<>();
        try {
            map=JSONObject.parseObject(res,Map.class);
        }catch (Exception e){
            return false;
        }

        // Returns true only when res equals the integer 1, such as the {"res":1} fallback from
        // connActionalterTable; {"res":0} or a failed parse gives false.
        if (map==null||map.get("res")==null) return false;
        if (map.get("res").equals(1)){
            return true;
        }else {
            return false;
        }
    }


    /**
     * @Description 查询最大值
     * @param conditionPJS
     * @param tablename
     * @param key
     * @return java.lang.Object
     */
    @Override
    public Object selectKYMax(List<ConditionPJ> conditionPJS,String tablename,String key){
        FinalCondition finalCondition =traslate(conditionPJS);
        String conditionStr = finalCondition.getConditionStr();

        // The max over matching rows is returned under alias res; with no matching rows SQL gives
        // null.
        String sql="select max("+quoteIdentifier(key)+") as res from "+tablename+" where 1=1  "+conditionStr;
        List<Map<String, Object>> list = connActionQuery(sql, finalCondition.getConditionData());
        return list.get(0).get("res");
    }


    /**
     * @Description 查询最小值
     * @param conditionPJS
     * @param tablename
     * @param key
     * @return java.lang.Object
     */
    @Override
    public Object selectKYMin(List<ConditionPJ> conditionPJS,String tablename,String key){
        FinalCondition finalCondition =traslate(conditionPJS);
        String conditionStr = finalCondition.getConditionStr();

        // The min under alias res; the one-row aggregate result makes list.get(0) safe.
        String sql="select min("+quoteIdentifier(key)+") as res from "+tablename+" where 1=1  "+conditionStr;
        List<Map<String, Object>> list = connActionQuery(sql, finalCondition.getConditionData());
        return list.get(0).get("res");
    }



    /**
     * @param tableName 表名
     * @param condition 条件
     * @return
     */
    @Override
    public String gainCountDistinct(String tableName, String condition, String distinctBy) {
        List<ConditionPJ> conditionPJs = JSON.parseArray(condition, ConditionPJ.class);
        FinalCondition finalCondition =traslate(conditionPJs);
        String conditionStr = finalCondition.getConditionStr();

        // Counts distinct non-null values of the quoted column among the matching rows.
        String sql="select count(DISTINCT "+quoteIdentifier(distinctBy)+") as total from "+tableName+" where 1=1  "+conditionStr;
        return connActionQuery(sql, finalCondition.getConditionData(),false);
    }



    /**
     * 连续查询
     * @param tableName 表名
     * @param condition 条件
     * @param pagestr 查询页数
     * @param sequence 查询排序 (用一维拓展高维)
     * @param joinsets 条件设置
     * @return
     */
    @Override
    public String gatAllJoinMd(String tableName,String condition,String pagestr,String sequence,String joinsets){
        int page=Integer.parseInt(pagestr);
        List<ConditionPJ> conditionPJs = JSON.parseArray(condition, ConditionPJ.class);
        FinalCondition finalCondition =traslate(conditionPJs);
        String conditionStr = finalCondition.getConditionStr();

        String orderbon = prsSequence(sequence);
        if ("formaterr".equals(orderbon)){
            return "{\"serverinfo\":\"排序格式错误\"}";
        }else {
            orderbon = orderbon == null || orderbon.equals("")?" order by id desc":orderbon;
        }
        conditionStr += orderbon;
        int index=0;
        if (page>0) {
            index=page*DISTANCE-DISTANCE;
            conditionStr+=" limit "+index+" , "+DISTANCE;
        }
        String sql="select * from "+tableName+" where 1=1  "+conditionStr;
        String connActionQuery = connActionQuery(sql, finalCondition.getConditionData(), true);
        // The main rows are parsed back into maps so each one can take a child result set.
        List<Map>  connActionQueryLst = JSON.parseArray(connActionQuery, Map.class);
        for (Map map : connActionQueryLst) {
            // joinsets is parsed again for every row and only its first element is used; it needs
            // the keys relevant, condition and adtname.
            List<Map> parseArray = JSON.parseArray(joinsets, Map.class);
            Map<String,Object> joinSetsMap = parseArray.get(0);
            // relevant "id=parent_id" gives relevants[0]="id", read from the main row, and
            // relevants[1]="parent_id", the child column matched to it.
            String[] relevants = String.valueOf(joinSetsMap.get("relevant")).split("=");
            String adt_condition = joinSetsMap.get("condition").toString();
            // condition must parse to a non-null array, because the link condition is appended to
            // it on the next line.
            List<ConditionPJ> adt_conditionPJs = JSON.parseArray(adt_condition, ConditionPJ.class);
            adt_conditionPJs.add(ConditionPJ.init(1, relevants[1], "mcb_eq", String.valueOf(map.get(relevants[0]))));
            FinalCondition adt_finalCondition = traslate(adt_conditionPJs);
            String adt_conditionStr = adt_finalCondition.getConditionStr();
            adt_conditionStr +=" order by id desc";
            // The child table name is resolved through MtmappingUtil against
            // GlobalData.mtmapping_dom4j rather than used as given.
            String adtname = MtmappingUtil.getValueByName(String.valueOf(joinSetsMap.get("adtname")),GlobalData.mtmapping_dom4j);
            String adt_sql="select * from "+adtname+" where 1=1" +adt_conditionStr;
            // One extra query per main row (up to ten per page); each one goes through the query
            // cache.
            String adt_connActionQuery = connActionQuery(adt_sql, adt_finalCondition.getConditionData(), true);

            // The child rows are stored as JSON text, so the final output holds them as a string
            // value, not as a nested array.
            map.put("adtDataSets",adt_connActionQuery);
        }

        return JSON.toJSONString(connActionQueryLst);
    }

    /**缓存
     * 执行查询语句
     * @param sql
     * @return
     */
    @Override
    public String connActionQuery(String sql, List<Object> datas,boolean asArray) {
        // Results are cached by sql text together with the bound values; a hit skips the database
        // entirely.
        String cache = CacheUtill.getCacheByKeyStr(sql, datas);
        if (cache!=null)return cache;

        ResultSet resultSet = baseExecute.doQuery(sql, datas);
        BasePersor basePersor = new ResultSetPerser();
        String reJson = null;
        try {
            reJson = basePersor.toJson(resultSet,asArray);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        closeResultSet(resultSet);


        // The rendered JSON is cached. Within this class the cache is cleared only in close, so
        // results can stay stale after writes until then.
        CacheUtill.setCacheStr(sql, datas, reJson);
        return reJson;
    }

    /**
     * 执行查询语句  返回List
     * @param sql
     * @return
     */
    @Override
    public List<Map<String,Object>> connActionQuery(String sql,List<Object> datas) {
        // Same cache lookup as the JSON variant, but keyed through the list-specific cache
        // methods.
        List<Map<String, Object>> cache = CacheUtill.getCacheByKeyLST(sql, datas);
        if (cache!=null)return cache;

        ResultSet resultSet = baseExecute.doQuery(sql, datas);
        BasePersor basePersor = new ResultSetPerser();
        List<Map<String, Object>> resListMap = new ArrayList<>();
        try {
            resListMap = basePersor.toListMap(resultSet);
        } catch (SQLException e) {
            // On SQLException the trace is printed and the empty list is returned, and that empty
            // list is also cached below.
            e.printStackTrace();
        }
        closeResultSet(resultSet);

        CacheUtill.setCacheLST(sql, datas, resListMap);
        return resListMap;
    }

    /**
     * 执行增删改语句
     * @param sql
     * @return
     */
    @Override
    public Boolean editTable(String sql) {
        return baseExecute.doEditTable(sql);
    }







    /**
     * 为了加载更新数据 或删除之后的返回值
     * @param sql
     * @param datas
     */
    private String connActionalterTable(String sql, List<Object> datas) {
        ResultSet resultSet = baseExecute.doAlter(sql, datas);
        BasePersor basePersor = new ResultSetPerser();
        // A null result set from doAlter is reported as {"res":0}.
        if (resultSet==null) return "{\"res\":0}";
        String reJson = null;
        try {
            reJson = basePersor.resultSetToJson(resultSet,false);
        } catch (SQLException e) {
            e.printStackTrace();
            // On a parse failure, the error text from ServerResponseInfo is returned in place of a
            // result JSON.
            return ServerResponseInfo.SQLExceptionInfo(e);
        }
        // An empty parser result, for example when no generated keys come back, is reported as
        // {"res":1}.
        if (reJson==null|| reJson.equals("")) reJson="{\"res\":1}";
        closeResultSet(resultSet);
        return reJson;
    }


    /**
     * 为了加载更新数据 或删除之后的返回值
     * @param sql
     * @param datas
     */
    @Override
    public boolean DeleteBase(String sql, List<Object> datas){
        // Delegates the parameterised delete to the executor and returns its boolean result
        // directly.
        return baseExecute.doDelete(sql, datas);
    }

    /**批量执行插入sql
     * @Description
     * @param tabelName
     * @param list
     * @return int[]
     */
    @Override
    public int[] insertBatch(String tabelName,List<Map<String,Object>> list){
        try {
            return baseExecute.doBatchInsert(tabelName, list);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }


    /**批量执行插入sql
     * @Description
     * @param tabelName
     * @param list
     * @return int[]
     */
    public int[] insertBatche(String tabelName,List<Map<String,Object>> list) throws SQLException {
            // Same batch call as insertBatch, except that SQLException propagates to the caller.
            return baseExecute.doBatchInsert(tabelName, list);
    }




    /**
     * close the ResultSet
     * @param resultSet
     */
    private void closeResultSet(ResultSet resultSet) {
        try {
            // Closing is required after each query; a close failure is rethrown unchecked.
            resultSet.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() {
        // Releases the pooled connection and then clears the cache; the instance should not be
        // used after this.
        DatabasePool.releaseConnection();
        CacheUtill.clearCache();
    }



}
