/*
 * Directive that loads a single sm_flink row by a required numeric id through
 * DataActions.gainOneById and exposes it to the body as flink. A missing body stops rendering with
 * a TemplateModelException before any lookup.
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
import java.util.Map;

import norberix.http.apps.dbnet.DataActions;

public class FlinkDrctv implements TemplateDirectiveModel {
    DataActions dataActions;

    public FlinkDrctv(DataActions dataActions){
        this.dataActions=dataActions;
    }

    @Override
    public void execute(Environment environment, Map map, TemplateModel[] templateModels,
                        TemplateDirectiveBody templateDirectiveBody) throws TemplateException, IOException {
        if(templateDirectiveBody==null){
            throw new TemplateModelException("null body");
         }

        TemplateModel temp_id = (TemplateModel) map.get("id");
        // id must be a number; it is truncated to int and then turned into decimal text, so 4.0 is
        // passed as "4".
        int id = ((TemplateNumberModel) temp_id).getAsNumber().intValue();

        Map<String, Object> flink = dataActions.gainOneById("sm_flink",String.valueOf(id));
        // Whatever gainOneById returns is wrapped as it is, and the body reads it as flink.
        environment.setVariable("flink",getModel(flink));
        templateDirectiveBody.render(environment.getOut());
    }


    private TemplateModel getModel(Object o) throws TemplateModelException {
        return getBuilder().wrap(o);
    }
    private DefaultObjectWrapper getBuilder() {
        return new DefaultObjectWrapperBuilder(Configuration.VERSION_2_3_23).build();
    }


}
