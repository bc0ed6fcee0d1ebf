/*
 * Directive that loads one sm_category row by a required numeric id parameter through
 * DataActions.gainOne, adds an href built from its typedir, and exposes the map to the body as
 * the. The lookup is passed as a single ConditionPJ filter rather than as SQL text.
 */
package norberix.http.modulars.smcms;

import freemarker.core.Environment;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.DefaultObjectWrapperBuilder;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateNumberModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import norberix.http.apps.dbnet.ConditionPJ;
import norberix.http.apps.dbnet.DataActions;

/**
* 根据ID获取类别详细
 * 仅一个参数：id [ 类别的id ]
 * 使用场景：根据id获取类别详细和url
* */
public class CtgrDrctv implements TemplateDirectiveModel {
    DataActions dataActions;

    public CtgrDrctv(DataActions dataActions) {
        this.dataActions = dataActions;
    }

    public void execute(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) throws TemplateException, IOException {

        TemplateModel temp_id = (TemplateModel) params.get("id");
        int id = ((TemplateNumberModel) temp_id).getAsNumber().intValue();

        // One condition on column id with operator mcb_eq and the id as text, so id 12 is passed
        // as "12".
        List<ConditionPJ> conditionPJList = new ArrayList<>();
        ConditionPJ conditionPJ = new ConditionPJ();
        conditionPJ.setLgc(1);
        conditionPJ.setKy("id");
        conditionPJ.setOprt("mcb_eq");
        conditionPJ.setVl(id+"");
        conditionPJList.add(conditionPJ);

        // The returned map gains an href entry, so the template sees the category's columns plus
        // href under the name the.
        Map<String, Object> mp = dataActions.gainOne("sm_category", conditionPJList);
        String href = SmGlobalDrctv.obtainHref(mp.get("typedir"));
        mp.put("href",href);
        env.setVariable("the", getModel(mp));
        body.render(env.getOut());

    }

    private TemplateModel getModel(Object o) throws TemplateModelException {
        return getBuilder().wrap(o);
    }

    private DefaultObjectWrapper getBuilder() {
        return new DefaultObjectWrapperBuilder(Configuration.VERSION_2_3_23).build();
    }

}
