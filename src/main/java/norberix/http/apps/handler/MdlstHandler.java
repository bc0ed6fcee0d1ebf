/*
 * Answers with a JSON array of models. Each mtmapping entry comes first, with name, describe and
 * excludelpermis; each sm_cmodel mark follows, with a name only. Both parameters are unused, and
 * the result comes from GlobalData alone.
 */
package norberix.http.apps.handler;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import norberix.http.apps.request.HttpRequestWrapper;
import norberix.http.apps.response.HttpResponseWrapper;
import norberix.http.utills.GlobalData;
import norberix.http.utills.entity.CModel;
import norberix.http.utills.xmlparser.Mtmapping_Dom4j;

/**
 * 单表接口可用的模型: mtmapping.xml 与 sm_cmodel
 */
public class MdlstHandler {
    public String handler(HttpRequestWrapper requestWrapper, HttpResponseWrapper responseWrapper) {
        List<Map<String, Object>> models = new ArrayList<>();
        for (Mtmapping_Dom4j.Md md : GlobalData.mtmapping_dom4j.getMdList()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", md.getName());
            item.put("describe", md.getDescribe());
            item.put("excludelpermis", md.getExcludelpermis());
            models.add(item);
        }
        // These entries are filled by HttpCore.loadModels, so a mark present in both sources
        // appears twice.
        for (Map.Entry<String, CModel> entry : GlobalData.mdMapTname.entrySet()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", entry.getKey());
            models.add(item);
        }
        return JSON.toJSONString(models);
    }
}
