/*
 * Serves one generic data request per call. The third URI segment names a model, which is resolved
 * to a table through the mtmapping document or, failing that, through the model registry. The
 * actype parameter then picks one operation on that table. Plain queries call a DataActions taken
 * from DBAdaptation directly, while id, condition-list and batch operations go through a
 * BaseModelImpl wrapping the same DataActions. Inserts pass through DealFormHandler's before and
 * after steps, using handler names from the registry entry (null for mtmapping tables), and the
 * DataActions is closed when the try block exits.
 */
package norberix.http.apps.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.List;
import java.util.Map;

import norberix.http.apps.dbnet.BaseModel;
import norberix.http.apps.dbnet.BaseModelImpl;
import norberix.http.apps.dbnet.ConditionPJ;
import norberix.http.apps.dbnet.DBAdaptation;
import norberix.http.apps.dbnet.DataActions;
import norberix.http.apps.request.HttpRequestWrapper;
import norberix.http.modulars.auto.DealFormHandler;
import norberix.http.utills.ArrayUtill;
import norberix.http.utills.GlobalData;
import norberix.http.utills.entity.Actype;
import norberix.http.utills.xmlparser.MtmappingUtil;

/**
 * 直接默认的操作
 */
public class SingleAction {

    /**
     * uriarr needs at least three segments, with the model name at index 2, and the parameters
     * must include actype. Validation failures return a serverinfo JSON message before any
     * DataActions is obtained.
     */
    public String handler(String[] uriarr, HttpRequestWrapper requestWrapper) {
        Map<String, String> parms = requestWrapper.Params;
        if (uriarr.length < 3) {
            return "{\"serverinfo\":\"模型不能为空\"}";
        }
        String modelName = uriarr[2];
        String tableName = MtmappingUtil.getValueByName(modelName, GlobalData.mtmapping_dom4j);
        String beforhandler = null;
        String afterhandler = null;
        boolean isFromModel = false;
        // The registry is consulted only when mtmapping has no entry, so a model present in both
        // resolves to the mapped table and runs without handlers or uid stamping.
        if (tableName == null && GlobalData.mdMapTname.get(modelName) != null) {
            isFromModel = true;
            tableName = GlobalData.mdMapTname.get(modelName).getTablename();
            beforhandler = GlobalData.mdMapTname.get(modelName).getBeforhandler();
            afterhandler = GlobalData.mdMapTname.get(modelName).getAfterhandler();
        }
        if (tableName == null) {
            return "{\"serverinfo\":\"没有对应的数据库表\"}";
        }
        if (parms.get("actype") == null) {
            return "{\"serverinfo\":\"actype不能为空\"}";
        }

        DataActions dataActions = DBAdaptation.getDataActions();
        BaseModel baseModel = new BaseModelImpl(tableName, dataActions);
        String reJson = "";
        try {
            // actype is compared with the Actype constants in order; a value matching none of them
            // leaves reJson empty, so an empty string is returned.
            if (parms.get("actype").equals(Actype.SELECT)) {
                //查询
                reJson = dataActions.gatAll(tableName, parms.get("condition"), parms.get("page"), parms.get("sequence"));
            } else if (parms.get("actype").equals(Actype.INSERT)) {
                //添加
                Map<String, Object> setsmap = JSON.parseObject(parms.get("sets"), Map.class);
                if (isFromModel) {
                    setsmap = userMake(setsmap, requestWrapper);
                }
                //执行前置方法
                Map<String, Object> finalSetsMap = DealFormHandler.dealBFHandler(beforhandler, setsmap, dataActions, requestWrapper);
                // The insert uses the map returned by the before step, which may differ from the
                // parsed sets, and the after step receives that map together with the insert
                // result.
                reJson = baseModel.connActionInsert(finalSetsMap);
                //执行后置方法
                reJson = DealFormHandler.dealAFTHandler(afterhandler, finalSetsMap, reJson, dataActions);
            } else if (parms.get("actype").equals(Actype.UPDATE)) {
                //修改
                reJson = dataActions.connActionRenew(tableName, parms.get("sets"), parms.get("condition"));
            } else if (parms.get("actype").equals(Actype.SUM)) {
                reJson = dataActions.gainSum(tableName, parms.get("condition"), parms.get("sumby"));
            } else if (parms.get("actype").equals(Actype.SELECTONE)) {
                //查询一个
                reJson = dataActions.gainOne(tableName, parms.get("condition"));
            } else if (parms.get("actype").equals(Actype.COUNT)) {
                reJson = dataActions.gainCount(tableName, parms.get("condition"));
            } else if (parms.get("actype").equals(Actype.DELETEBYID)) {
                // The boolean result maps to status 1 for true and 0 for false; the
                // condition-delete branch uses the same convention.
                if (baseModel.deleteById(parms.get("id"))) {
                    reJson = "{\"status\":1}";
                } else {
                    reJson = "{\"status\":0}";
                }
            } else if (parms.get("actype").equals(Actype.SELECTBYID)) {
                Map<String, Object> item = baseModel.gainOneById(parms.get("id"));
                // Date values are written as yyyy-MM-dd HH:mm:ss text instead of fastjson's
                // default numeric timestamps.
                reJson = JSONObject.toJSONStringWithDateFormat(item, "yyyy-MM-dd HH:mm:ss");
            } else if (parms.get("actype").equals(Actype.UPDATEBYID)) {
                Map<String, Object> sets = JSONObject.parseObject(parms.get("sets"), Map.class);
                reJson = baseModel.updateById(sets, parms.get("id"));
            } else if (parms.get("actype").equals(Actype.DELETEBYCONDITON)) {
                //条件删除

                List<ConditionPJ> condition = null;
                try {
                    // condition must be a JSON array of ConditionPJ objects; a parse failure is
                    // reported as status 0 with the exception text in msg.
                    condition = JSON.parseArray(parms.get("condition").toString(), ConditionPJ.class);
                } catch (Exception e) {
                    dataActions.close();
                    return reJson = "{\"status\":0,\"msg\":\"" + e + "\"}";
                }
                if (baseModel.delete(condition)) {
                    reJson = "{\"status\":1}";
                } else {
                    reJson = "{\"status\":0}";
                }
            } else if (parms.get("actype").equals(Actype.INSERTBATCH)) {
                //批量插入
                List<Map<String, Object>> list = null;
                try {
                    list = JSON.parseObject(parms.get("sets").toString(), new TypeReference<List<Map<String, Object>>>() {
                    });
                } catch (Exception e) {
                    dataActions.close();
                    return reJson = "{\"status\":0,\"msg\":\"" + e + "\"}";
                }

                int[] re = baseModel.batchInsert(list);
                // Success only checks that one result entry came back per input row: three parsed
                // maps and a three-element array give status 1, whatever values the entries hold.
                if (re.length == list.size()) {
                    reJson = "{\"status\":1}";
                } else {
                    reJson = "{\"status\":0}";
                }
            } else if (parms.get("actype").equals(Actype.MAXMIN)) {

                //求最大或者最小值
                List<ConditionPJ> condition = null;
                try {
                    condition = JSON.parseArray(parms.get("condition").toString(), ConditionPJ.class);
                } catch (Exception e) {
                    dataActions.close();
                    return reJson = "{\"status\":0,\"msg\":\"" + e + "\"}";
                }
                String key = parms.get("key");
                Object res = null;
                // The minimum is taken only when min is exactly the string 1; an absent or any
                // other value selects the maximum.
                if ("1".equals(parms.get("min"))) {
                    res = baseModel.selectKYMin(condition, key);
                } else {
                    res = baseModel.selectKYMax(condition, key);
                }
                // The result is concatenated inside quotes, so a number such as 42 becomes "42"
                // and a null result becomes "null".
                reJson = "{\"status\":1,\"res\":\"" + res + "\"}";
            } else if (parms.get("actype").equals(Actype.SELECTDISTINCT)) {
                //查询去重
                int distance = 0;
                try {
                    distance = Integer.parseInt(parms.get("distance"));
                } catch (NumberFormatException e) {
                    //缺少或非数字时按 0 处理, 返回分页设置错误
                }

                // Zero, which includes a missing or non-numeric distance, and any value of 30 or
                // more are rejected; for example 20 passes and 30 fails.
                if (distance == 0 || distance >= 30) {
                    reJson = "{\"status\":0,\"msg\":\"分页设置错误，每页得超过30条记录，且不能为0\"}";
                    dataActions.close();
                    return "{\"status\":0,\"msg\":\"分页设置错误，每页得超过30条记录，且不能为0\"}";
                }

                String distinctBy = parms.get("distinctby");
                reJson = dataActions.gatAllDistinct(tableName, parms.get("condition"), parms.get("page"), parms.get("sequence"), distance, distinctBy);
            } else if (parms.get("actype").equals(Actype.COUNTDISTINCT)) {
                String distinctBy = parms.get("distinctby");
                reJson = dataActions.gainCountDistinct(tableName, parms.get("condition"), distinctBy);
            } else if (parms.get("actype").equals(Actype.SELECTONEORDERBY)) {
                //按排序查询一个
                reJson = dataActions.gainOneBySeq(tableName, parms.get("condition"), parms.get("sequence"));
            } else if (parms.get("actype").equals(Actype.SELECTJOIN)) {

                reJson = dataActions.gatAllJoinMd(tableName, parms.get("condition"), parms.get("page"), parms.get("sequence"), parms.get("joinsets"));
            }
            baseModel = null;
            requestWrapper = null;
            return reJson;
        } finally {
            // Closes the DataActions on every exit from the try, including thrown exceptions.
            dataActions.close();
        }
    }


    /**
     * Copies the id from the admin session attribute, parsed from its string form by
     * ArrayUtill.StringToMap, into setsmap as uid. The same map is modified and returned, and
     * without an admin session it comes back unchanged.
     */
    private Map<String, Object> userMake(Map<String, Object> setsmap, HttpRequestWrapper requestWrapper) {
        Object admin = requestWrapper.getSession("admin");
        if (admin != null) {
            Map<String, Object> adminmap = ArrayUtill.StringToMap(admin.toString());
            setsmap.put("uid", adminmap.get("id"));
        }
        return setsmap;
    }
}
