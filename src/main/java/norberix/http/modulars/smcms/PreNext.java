/*
 * Directive for the previous or next article link within one category: with way equal to pro it
 * finds the nearest sm_archives id below the given id, otherwise the nearest id above, both
 * limited to the same typeid. It exposes a map with title and href to the body as the; typeid and
 * id are required numbers.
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

public class PreNext implements TemplateDirectiveModel {
    DataActions dataActions;

    public PreNext(DataActions dataActions){
        this.dataActions=dataActions;
    }


    public void execute(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) throws TemplateException, IOException {
        TemplateModel temp_way=(TemplateModel) params.get("way");
        TemplateModel temp_typeid=(TemplateModel) params.get("typeid");
        TemplateModel temp_id=(TemplateModel) params.get("id");

        int typeid =((TemplateNumberModel)temp_typeid).getAsNumber().intValue();
        int arcid =((TemplateNumberModel)temp_id).getAsNumber().intValue();

        String way=temp_way==null?null:temp_way.toString();

        String sql="select id,title from sm_archives where typeid=?";
        // way is compared as text, and any value other than pro selects the next article.
        if(way.equals("pro")){
            sql+=" and id<? order by id desc limit 0,1 ";
        }else{
            sql+=" and id>? order by id asc limit 0,1 ";
        }

        // The values are added in the order of the placeholders: typeid first, then the article
        // id.
        List<Object> cdata=new ArrayList<>();
        cdata.add(typeid);
        cdata.add(arcid);

        List<Map<String,Object>> list=dataActions.connActionQuery(sql,cdata);

        Map<String,Object> mp=new HashMap<>();
        // href is the category's typedir without {cmspath}, a slash, then the neighbour's id and
        // .html: typedir {cmspath}/news and id 42 give /news/42.html.
        if(list.size()>0){
            mp.put("title",list.get(0).get("title"));
            Map<String,Object> types=SmGlobalDrctv.obtainTypeByid(typeid,dataActions);
            String typeDir=types.get("typedir").toString().replace("{cmspath}","");
            String href=typeDir+"/"+list.get(0).get("id")+".html";
            mp.put("href",href);
        }else{
            // With no neighbour a fixed placeholder title is shown and href is #, so the template
            // can always read both keys.
            mp.put("title","没有了");
            mp.put("href","#");
        }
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
