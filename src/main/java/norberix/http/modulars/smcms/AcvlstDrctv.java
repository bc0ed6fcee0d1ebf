/*
 * Template directive that lists articles from sm_archives for a category: it reads typeid and row
 * (both required numbers) plus optional orderby, flag and keywords, builds one SQL query, and
 * exposes the rows to the body as lstdata. typeid is expanded through SmGlobalDrctv into the text
 * of an IN list, flag and keywords become bound parameters, and orderby and row are written into
 * the SQL text. Before the body renders, each row gets an href built from its category's typedir
 * and an additionaldata entry looked up by the article id.
 */
package norberix.http.modulars.smcms;

import com.google.common.base.Strings;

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
import java.util.Collections;
import java.util.List;
import java.util.Map;

import norberix.http.apps.dbnet.DataActions;

/**
 * 文章列表标签
 * params:typeid,row,orderby,flag,keywords
 *         row,typeid
 * 支持typeid的下级文章
 */

public class AcvlstDrctv implements TemplateDirectiveModel {
    DataActions dataActions;

    public AcvlstDrctv(DataActions dataActions){
        this.dataActions=dataActions;
    }

    public void execute(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) throws TemplateException, IOException {
        TemplateModel temp_typeid=(TemplateModel) params.get("typeid");
        TemplateModel temp_row=(TemplateModel) params.get("row");
        TemplateModel temp_orderby=(TemplateModel) params.get("orderby");
        TemplateModel temp_flag=(TemplateModel) params.get("flag");
        TemplateModel temp_keywords=(TemplateModel) params.get("keywords");

        // typeid and row must be passed as numbers; a missing or non-numeric value fails this cast
        // before any query runs.
        int typeid =((TemplateNumberModel)temp_typeid).getAsNumber().intValue();
        int row =((TemplateNumberModel)temp_row).getAsNumber().intValue();

        String orderby=temp_orderby==null?"id":temp_orderby.toString();
        // orderby (id when missing) is joined into the ORDER BY clause as text, not bound, so only
        // letters, digits and underscore are accepted; anything else stops rendering with a
        // TemplateModelException.
        if(orderby!=null && !orderby.matches("[A-Za-z0-9_]+")){
            throw new TemplateModelException("orderby");
        }
        String flag=temp_flag==null?null:temp_flag.toString();
        String keywords=temp_keywords==null?null:temp_keywords.toString();

        // typeids starts empty and is filled by obtainBelowTypes for typeid; lstTostr then turns
        // it into the text placed inside in(...).
        List<Integer> typeids=new ArrayList<>();
        SmGlobalDrctv.obtainBelowTypes(typeid,dataActions,typeids);
        String typeidsstr=SmGlobalDrctv.lstTostr(Collections.singletonList(typeids));

        // Only rows with isdelete=0 and recycling=0 are listed; the left join supplies typedir and
        // typename, which stay null for an article whose typeid has no sm_category row.
        String sql="select a.*,b.typedir,b.typename from sm_archives a left join  sm_category b  on a.typeid=b.id where a.isdelete=0 and a.recycling=0 and  a.typeid in("+typeidsstr+") ";

        List<Object> datas=new ArrayList<>();

        // Each optional filter appends its ? and its value together, so the placeholders and datas
        // stay in the same order; null and empty strings both count as absent.
        if(!Strings.isNullOrEmpty(flag)){
            sql+=" and a.flag = ?";
            datas.add(flag);
           
        }
        if(!Strings.isNullOrEmpty(keywords)){
            sql+=" and a.keywords like ?";
            // keywords matches anywhere in the column: news becomes %news%.
            datas.add("%"+keywords+"%");
        }
        // Rows are sorted descending on the chosen column and capped at row, e.g. with orderby
        // missing and row 5 the tail is order by a.id desc limit 0,5.
        sql+=" order by "+"a."+orderby+" desc";
        sql+=" limit 0,"+row;
        List<Map<String,Object>> list=dataActions.connActionQuery(sql,datas);
        for(Map<String,Object> map:list){
            Object typediritm=map.get("typedir");
            map.put("href", SmGlobalDrctv.obtainHref(typediritm));
            // The id column is cast to Integer, so a driver returning ids as another type makes
            // this throw ClassCastException.
            map.put("additionaldata",SmGlobalDrctv.obtainAdditionalByAid((Integer) map.get("id"), dataActions));
        }
        // lstdata is set in the environment before rendering, so the body reads the list under
        // that name.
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
