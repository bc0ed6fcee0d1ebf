/*
 * Lists friend links from sm_flink where isdelete=0, sorted by sortrank ascending and capped at a
 * required numeric row count, and exposes them to the body as lstdata.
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

import norberix.http.apps.dbnet.DataActions;

public class FlinkLstDrctv implements TemplateDirectiveModel {
    DataActions dataActions;

    public FlinkLstDrctv(DataActions dataActions){
        this.dataActions=dataActions;
    }

    @Override
    public void execute(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) throws TemplateException, IOException {

        TemplateModel temp_row=(TemplateModel) params.get("row");
        // row is truncated to int before it goes into the limit text, so 5.7 gives limit 0,5; a
        // missing or non-numeric row fails this cast.
        int row =((TemplateNumberModel)temp_row).getAsNumber().intValue();

        String sql="select * from sm_flink where isdelete=0 order by sortrank asc limit 0,"+row;
        // The SQL has no placeholders, so an empty parameter list is passed.
        List<Map<String,Object>> list=dataActions.connActionQuery(sql,new ArrayList<>());
        env.setVariable("lstdata",getModel(list));
        body.render(env.getOut());
    }

    private TemplateModel getModel(Object o) throws TemplateModelException {
        return getBuilder().wrap(o);
    }
    private DefaultObjectWrapper getBuilder() {
        return new DefaultObjectWrapperBuilder(Configuration.VERSION_2_3_23).build();
    }
}
