/*
 * A FreeMarker directive that loads one row of sm_specialtopic_additional by the stid and
 * blockmark parameters and reads its "aids" field as an @-separated list of archive ids. It
 * fetches each sm_archives row in that list and attaches its model-specific extra data through
 * SmGlobalDrctv.obtainAdditionalByAid. It then exposes the list as "lstdata" and renders the body
 * once. The static getString and getInt helpers turn raw directive parameters into Java values.
 */
package norberix.http.modulars.smcms;

import freemarker.core.Environment;
import freemarker.template.ObjectWrapper;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateNumberModel;
import freemarker.template.TemplateScalarModel;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import norberix.http.apps.dbnet.ConditionPJ;
import norberix.http.apps.dbnet.DataActions;

public class SacvlstDrctv implements TemplateDirectiveModel{

	DataActions dataActions;
	public SacvlstDrctv(DataActions dataActions) {
		this.dataActions = dataActions;
	}
	
	public void execute(Environment environment, Map params, TemplateModel[] templateModels,
            TemplateDirectiveBody templateDirectiveBody) throws TemplateException, IOException {
		
        if (templateDirectiveBody == null) {
            throw new TemplateModelException("null body");   
        }
        // getInt accepts a number or a numeric string, so both stid=3 and stid="3" give 3.
        int stid = getInt("stid", params);
        
        String blockmark = getString("blockmark",params);
        
        // Both conditions are built the same way and differ only in key and value, so the lookup
        // needs stid and blockmark together.
        List<ConditionPJ> blockconditionPJList = new ArrayList<ConditionPJ>();
        ConditionPJ c1 = new ConditionPJ();
        c1.setLgc(1);
        c1.setKy("stid");
        c1.setOprt("mcb_eq");
        c1.setVl(String.valueOf(stid));
        
        ConditionPJ c2 = new ConditionPJ();
        c2.setLgc(1);
        c2.setKy("blockmark");
        c2.setOprt("mcb_eq");
        c2.setVl(blockmark);

        blockconditionPJList.add(c1);
        blockconditionPJList.add(c2);
        Map<String,Object> mp = dataActions.gainOne("sm_specialtopic_additional",blockconditionPJList);
        
        // split drops trailing empty strings but keeps leading and inner ones, so "@12@@15@" gives
        // ["", "12", "", "15"]. The empty check below skips those pieces, leaving 12 and 15 in
        // stored order.
        String[] aids = String.valueOf(mp.get("aids")).split("@");
        List<Map<String,Object>> arclst = new ArrayList<Map<String,Object>>();
        for (String aid : aids) {
			if (aid.isEmpty()) {
				continue;
			}
			List<ConditionPJ> conditions = new ArrayList<ConditionPJ>();
			ConditionPJ conditionPJ = new ConditionPJ();
			conditionPJ.setLgc(1);
			conditionPJ.setKy("id");
			conditionPJ.setOprt("mcb_eq");
			conditionPJ.setVl(aid);
			conditions.add(conditionPJ);
			Map<String,Object> arc_map = dataActions.gainOne("sm_archives", conditions); 
			// Ids with no archive row come back as an empty map and are dropped, so lstdata can be
			// shorter than the id list.
			if (!arc_map.isEmpty()) {
				arc_map.put("additionaldata", SmGlobalDrctv.obtainAdditionalByAid((int)arc_map.get("id"), dataActions));
				arclst.add(arc_map);
			}
		}
        
        // The variable must be set before the body renders, because the body reads lstdata while
        // it runs.
        environment.setVariable("lstdata", ObjectWrapper.DEFAULT_WRAPPER.wrap(arclst));
        
        Writer out = environment.getOut();
        templateDirectiveBody.render(out);  
    }
	
    /**
     * A missing or empty parameter gives null. A number is turned into its text form, and any
     * other model type, such as a boolean or a sequence, throws with the parameter name.
     */
    public static String getString(String paramName,
            Map<String, TemplateModel> paramMap) throws TemplateModelException {
        TemplateModel model = paramMap.get(paramName);
        if(model == null || model.toString().length() == 0) {
            return null;
        } else if(model instanceof TemplateScalarModel) {
            return ((TemplateScalarModel) model).getAsString();
        } else if(model instanceof TemplateNumberModel) {
            return ((TemplateNumberModel) model).getAsNumber().toString();
        } else {
            throw new TemplateModelException(paramName);
        }
    } 
    /**
     * A missing or empty parameter gives null. A string must parse as an integer or it throws, and
     * a number is truncated by intValue, so 3.9 gives 3.
     */
    public static Integer getInt(String paramName,
            Map<String, TemplateModel> paramMap) throws TemplateModelException {
        TemplateModel model = paramMap.get(paramName);
        if (model == null || model.toString().length() == 0)
            return null;
        if (model instanceof TemplateScalarModel) {
            String str = ((TemplateScalarModel) model).getAsString();
            try {
                return Integer.valueOf(str);
            } catch (NumberFormatException e) {
                throw new TemplateModelException(paramName);
            }
        } else if (model instanceof TemplateNumberModel) {
            return ((TemplateNumberModel) model).getAsNumber().intValue();
        } else {
            throw new TemplateModelException(paramName);
        }
    }
}
