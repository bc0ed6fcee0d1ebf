/*
 * Breadcrumb directive: from a required numeric typeid it builds a list of typename/href maps that
 * starts with a home entry linking to /, followed by the category's ancestors and the category
 * itself from sm_category, and exposes it to the body as lstdata. execute resets the shared crumbs
 * list and adds the home entry, then loopTypes appends the rest by walking pid links.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import norberix.http.apps.dbnet.DataActions;

public class CrumbsDrctv implements TemplateDirectiveModel {
    DataActions dataActions;
    /**
     * crumbs belongs to the instance and is shared by every call on it, so each render overwrites
     * the previous trail.
     */
    List<Map<String,String>> crumbs=new ArrayList<>();

    public CrumbsDrctv(DataActions dataActions){
        this.dataActions=dataActions;
    }

    public void execute(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) throws TemplateException, IOException{
        TemplateModel temp_typeid=(TemplateModel) params.get("typeid");
        int typeid =((TemplateNumberModel)temp_typeid).getAsNumber().intValue();
        // Clearing first keeps entries from an earlier render out of this trail; the home entry is
        // added before loopTypes so it stays first.
        crumbs.clear();
        Map<String,String> sy=new HashMap<>();
        sy.put("typename","首页");
        sy.put("href","/");
        crumbs.add(sy);
        loopTypes(typeid);

        env.setVariable("lstdata",getModel(crumbs));
        body.render(env.getOut());

    }

    // 先递归处理上级类别，使面包屑按从顶级到当前类别的顺序排列
    private void loopTypes(int typeid){
        String sql="select * from  sm_category where id =?";
        List<Object> datas=new ArrayList<>();
        datas.add(typeid);
        List<Map<String,Object>> list=dataActions.connActionQuery(sql,datas);
        // An id with no sm_category row adds nothing and stops the climb, so an unknown typeid
        // leaves only the home entry.
        if(list.size()>0){
            // pid is cast to int from the column value; 0 or less ends the recursion. Example:
            // category 7 with pid 3, and 3 with pid 0, gives home, 3, 7.
            int pid= (int) list.get(0).get("pid");
            if(pid>0){
                loopTypes(pid);
            }
            Map<String,String> crumb=new HashMap<>();
            crumb.put("typename",list.get(0).get("typename").toString());
            Object typediritm=list.get(0).get("typedir");

            // typedir goes through toString before obtainHref, so a null typedir throws
            // NullPointerException here.
            crumb.put("href", SmGlobalDrctv.obtainHref(typediritm.toString()));
            crumbs.add(crumb);
        }

    }

    private TemplateModel getModel(Object o) throws TemplateModelException {
        return getBuilder().wrap(o);
    }
    private DefaultObjectWrapper getBuilder() {
        return new DefaultObjectWrapperBuilder(Configuration.VERSION_2_3_23).build();
    }


}
