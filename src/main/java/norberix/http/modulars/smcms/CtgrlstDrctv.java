/*
 * Lists child categories from sm_category for the body as lstdata, ordered by sortrank ascending
 * and capped at row. pid and sonid are optional numbers defaulting to 0, so with neither the
 * categories with pid 0 are listed, while row is required. Each row gets an href derived from its
 * typedir.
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

/**
 * 类别列表标签
* params:pid,row   pid：父ID
 *lstdata:远层查询的结果集：属性为：columns的title,(可直接使用)
 * 默认查找顶级类别，支持查找任意父ID的下级.
 * 可使用某一类别的sonid,即返回pid和此sonid父ID颗同级类别
* */
public class CtgrlstDrctv implements TemplateDirectiveModel {
    DataActions dataActions;

    public CtgrlstDrctv(DataActions dataActions){
        this.dataActions=dataActions;
    }

    public void execute(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) throws TemplateException, IOException {
        TemplateModel temp_pid=(TemplateModel) params.get("pid");
        TemplateModel temp_row=(TemplateModel) params.get("row");
        TemplateModel temp_sonid=(TemplateModel) params.get("sonid");
        int pid =0;
        if(temp_pid!=null)
            pid=((TemplateNumberModel)temp_pid).getAsNumber().intValue();
        int sonid =0;
        if(temp_sonid!=null)
            sonid=((TemplateNumberModel)temp_sonid).getAsNumber().intValue();

        int row =((TemplateNumberModel)temp_row).getAsNumber().intValue();

        // With sonid the parent is read from that category: a child category yields its siblings,
        // while one whose pid is 0 yields its own children. Example: sonid 8 with pid 3 lists pid
        // 3; sonid 3 with pid 0 also lists pid 3. This replaces any pid passed.
        if(sonid>0){
            Map<String ,Object> sonType=SmGlobalDrctv.obtainTypeByid(sonid,dataActions);
            int itpid=SmGlobalDrctv.strToInt(sonType.get("pid").toString());
            pid=itpid==0?sonid:itpid;
        }

        // Both pid and row are bound, so row fills the limit placeholder; only rows with
        // isdelete=0 are returned.
        List<Object> datas=new ArrayList<>();
        datas.add(pid);
        datas.add(row);
        String sql="select * from sm_category where pid=? and isdelete=0 order by sortrank asc limit 0,?";

        List<Map<String,Object>> list=dataActions.connActionQuery(sql,datas);
        for(Map<String,Object> map:list){
            Object typediritm=map.get("typedir");
            map.put("href", SmGlobalDrctv.obtainHref(typediritm));
        }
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
