/*
 * Routes an API request by its actype parameter. The HO type goes to HOHandler, which applies its
 * own checks. Every other type must pass singlePermission before SingleAction runs it. Access
 * depends on the configured auth mode: 0 allows everything, 1 allows an admin session or a model
 * whose excludelpermis contains the operation, and 2 looks up the session rid in sys_role_oper.
 * Modes 1 and 2 also require Safety.filedSafe. Refusals, bad parameters and empty results return
 * fixed serverinfo JSON.
 */
package norberix.http.apps.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import norberix.http.apps.dbnet.ConditionPJ;
import norberix.http.apps.dbnet.DBAdaptation;
import norberix.http.apps.dbnet.DataActions;
import norberix.http.apps.request.HttpRequestWrapper;
import norberix.http.apps.response.HttpResponseWrapper;
import norberix.http.utills.GlobalData;
import norberix.http.utills.entity.Actype;
import norberix.http.utills.xmlparser.Mtmapping_Dom4j;

import org.apache.commons.lang.StringUtils;

public class ApiHandlerRole {

    public String handler(String[] uriarr, HttpRequestWrapper requestWrapper, HttpResponseWrapper httpResponseWrapper) {
        Map<String, String> parms = requestWrapper.Params;
        if (parms == null || parms.get("actype") == null) {
            return "{\"serverinfo\":\"参数错误\"}";
        }
        /*不支持最大值的操作*/
        if (!available(parms.get("actype"))) {
            return "{\"serverinfo\":\"参数错误\"}";
        }
        // Compared with equals, so the actype text must exactly match Actype.HO. HO requests skip
        // singlePermission here.
        if (parms.get("actype").equals(Actype.HO)) {
            HOHandler hoHandler = new HOHandler();
            String res = hoHandler.handler(requestWrapper, httpResponseWrapper);
            // A null or empty result is replaced with the no-return-value message; the other
            // branch does the same.
            return res == null || res.equals("") ? "{\"serverinfo\":\"无返回值\"}" : res;
        } else {

            if (!singlePermission(uriarr, requestWrapper, httpResponseWrapper)) return "{\"serverinfo\":\"无此权限\"}";

            SingleAction singleAction = new SingleAction();
            String res = singleAction.handler(uriarr, requestWrapper);
            return res == null || res.equals("") ? "{\"serverinfo\":\"无返回值\"}" : res;
        }

    }

    /**
     * 构造单表接口权限
     *
     * @param uriarr
     * @param requestWrapper
     * @param httpResponseWrapper
     * @return
     */
    private boolean singlePermission(String[] uriarr, HttpRequestWrapper requestWrapper, HttpResponseWrapper httpResponseWrapper) {
        DataActions dataActions = DBAdaptation.getDataActions();
        // Mode 0 returns before the Safety check, so nothing else is tested.
        if (GlobalData.server_conf_dom4j.getAuth() == 0) {
            return true;
        }
        // In modes 1 and 2 the Safety check comes first, and a failure refuses access whatever the
        // session holds.
        if (!Safety.filedSafe(requestWrapper.getRequest(), httpResponseWrapper.getContext().channel()))
            return false;

        Map<String,Object> admin = (Map<String,Object>)requestWrapper.getSession("admin");

        if (GlobalData.server_conf_dom4j.getAuth() == 1) {
            // In mode 1, any admin session grants every operation.
            if (Objects.nonNull(admin)) return true;

            String actype = Actype.curdByActype(requestWrapper.Params.get("actype"));

            // uriarr[2] is the model name compared with each Md name; no match refuses.
            String modelName = uriarr[2];
            if (actype == null) {
                return false;
            }
            Mtmapping_Dom4j.Md findMd = GlobalData.mtmapping_dom4j.getMdList().stream().filter(md -> md.getName().equals(modelName)).findFirst().orElse(null);
            if (findMd == null) {
                return false;
            }
            String excludelpermis = findMd.getExcludelpermis();
            // contains is a substring test on the raw text, so an operation name found anywhere
            // inside excludelpermis passes. An empty or null excludelpermis refuses.
            boolean actypeMatch = !StringUtils.isEmpty(excludelpermis) && excludelpermis.contains(actype);
            if (actypeMatch) {
                return true;
            }
            return false;
        } else {
            if (GlobalData.server_conf_dom4j.getAuth() == 2) {
                if (Objects.isNull(admin)) return false;

                // rid must be present and numeric, or parsing throws.
                int rid = Integer.parseInt(admin.get("rid").toString());
                // Drops the first two characters of the model segment, so ab42 gives 42; a segment
                // shorter than two characters throws.
                String mdid = uriarr[2].substring(2);
                String actype = Actype.curdByActype(requestWrapper.Params.get("actype"));
                List<ConditionPJ> conditionPJS = new ArrayList<>();
                conditionPJS.add(ConditionPJ.init(1, "mdid", "mcb_eq", mdid));
                conditionPJS.add(ConditionPJ.init(1, "rid", "mcb_eq", rid + ""));
                // The operation condition uses mcb_vgeq while the others use mcb_eq. Access is
                // granted when gainOne finds any row.
                conditionPJS.add(ConditionPJ.init(1, "operation", "mcb_vgeq", actype));
                Map<String, Object> roleOperOne = dataActions.gainOne("sys_role_oper", conditionPJS);
                if (roleOperOne.size() > 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // Any auth value other than 0, 1 or 2 refuses.
                return false;
            }
        }
    }

    /**
     * 检查操作是否支持
     *
     * @param actypeValue
     * @return
     */
    private boolean available(String actypeValue) {
        boolean res = false;
        try {
            // Any integer up to Actype.MAXACTYPE passes, including zero and negatives. Non-numeric
            // or out-of-int-range text such as '3a' or '99999999999' fails.
            int actype = Integer.parseInt(actypeValue);
            if (actype <= Actype.MAXACTYPE) {
                res = true;
            } else {
                res = false;
            }
        } catch (NumberFormatException e) {
            res = false;
        }
        return res;
    }


}
