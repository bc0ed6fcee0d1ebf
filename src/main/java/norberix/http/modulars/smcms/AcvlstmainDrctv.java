/*
 * Directive for a category's first page of articles: it reads typeid, looks up the category's
 * typedir, loads the first ten sm_archives rows of that category and their total count, and
 * derives the number of ten-row pages. It exposes lstdata, href, count and pageCount to the body,
 * and before rendering writes the list SQL, the page count and the page size into sql.txt under
 * the web root, joined by @@@. getString and getInt are static helpers that read a directive
 * parameter as text or as an Integer.
 */
package norberix.http.modulars.smcms;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import freemarker.core.Environment;
import freemarker.template.ObjectWrapper;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateNumberModel;
import freemarker.template.TemplateScalarModel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import norberix.http.apps.dbnet.DataActions;
import norberix.http.utills.GlobalData;

public class AcvlstmainDrctv implements TemplateDirectiveModel {
    DataActions dataActions;

    public AcvlstmainDrctv(DataActions dataActions){
        this.dataActions=dataActions;
    }


    @Override
    public void execute(Environment environment, Map map, TemplateModel[] templateModels,
                        TemplateDirectiveBody templateDirectiveBody) throws TemplateException, IOException {
        System.out.println("----------------正在访问：dynamic.AcvlstmainDrctv.execute方法----------------");
        // The output comes only from rendering the body, so a call without one stops with a
        // TemplateModelException.
        if (templateDirectiveBody == null) {
            throw new TemplateModelException("null body");
        }


        // typeid may be a string or a number; it is bound as text, and the same one-element datas
        // list serves all three queries.
        String typeid = AcvlstmainDrctv.getString("typeid", map);
        List<Object> datas = new ArrayList<>();
        datas.add(typeid);
        //根据typeid去sm_category表查找到当前的typedir
        String sql_type = "select typedir from sm_category where id=?";
        // The three-argument query returns its rows as JSON array text, which is parsed further
        // down; {cmspath} is removed from that text first.
        String typedir = this.dataActions.connActionQuery(sql_type, datas, true);
        typedir = typedir.replace("{cmspath}", "");


        //根据typeid去sm_archives表查找发布文章并分页
        String sql = "select * from sm_archives where typeid=?"+" limit 0,10";
        String count_sql = "select count(*) as count from sm_archives where typeid=?";

        List<Map<String, Object>> maps = this.dataActions.connActionQuery(sql, datas);//该类别下发布的文章
        // The count query also comes back as JSON text; the count field of the last element
        // holding it wins, and count stays 0 on an empty array.
        String str = this.dataActions.connActionQuery(count_sql, datas, true);
        int count = 0;
        JSONArray jsonArray = JSONArray.parseArray(str);
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            if (jsonObject.containsKey("count")){
                count = Integer.parseInt(jsonObject.getString("count"));
            }

        }
        //查找结束，将查询出来的结果的typedir字段的值赋给href
        JSONArray typedirArray = JSONArray.parseArray(typedir);
        // When a row holds typedir, its value replaces the JSON text kept in typedir so far.
        for (int i = 0; i < typedirArray.size(); i++) {
            JSONObject jsonObject = typedirArray.getJSONObject(i);
            if (jsonObject.containsKey("typedir")){
                typedir = jsonObject.getString("typedir");
            }
        }

        // Ceiling division by the page size of 10: count 25 gives 2 + 1 = 3 pages, count 20 gives
        // 2.
        int pages = count / 10 + (count % 10 == 0 ? 0 : 1);
        // These four variables use ObjectWrapper.DEFAULT_WRAPPER rather than a per-call
        // DefaultObjectWrapper.
        environment.setVariable("lstdata",ObjectWrapper.DEFAULT_WRAPPER.wrap(maps));
        environment.setVariable("href",ObjectWrapper.DEFAULT_WRAPPER.wrap(typedir));
        environment.setVariable("count",ObjectWrapper.DEFAULT_WRAPPER.wrap(count));
        environment.setVariable("pageCount",ObjectWrapper.DEFAULT_WRAPPER.wrap(pages));

        //将sql语句、总页数和每页条数写入文件
        String sqlpath = GlobalData.server_conf_dom4j.getWebRoot()+"\\sql\\sql.txt";
        File file = new File(sqlpath);
        // FileWriter opens the file without append, so each call replaces sql.txt; the record
        // reads like select ... limit 0,10@@@3@@@10 followed by a line break.
        FileWriter fileWriter = new FileWriter(file);
        fileWriter.write("");
        BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
        bufferedWriter.write(sql+"@@@"+pages+"@@@"+10);
        bufferedWriter.newLine();
        bufferedWriter.flush();
        bufferedWriter.close();
        Writer out = environment.getOut();
        templateDirectiveBody.render(out);
    }

    /**
     * Returns null when the parameter is missing or its text form is empty; a scalar yields its
     * string, a number its Number.toString (5 gives "5"), and any other model type raises
     * TemplateModelException named after the parameter.
     */
    public static String getString(String paramName, Map<String, TemplateModel> paramMap) throws TemplateModelException {
        TemplateModel model = paramMap.get(paramName);
        if (model == null || model.toString().length() == 0) {
            return null;
        }
        if (model instanceof TemplateScalarModel) {
            return ((TemplateScalarModel) model).getAsString();
        }
        if (model instanceof TemplateNumberModel) {
            return ((TemplateNumberModel) model).getAsNumber().toString();
        }
        throw new TemplateModelException(paramName);
    }

    /**
     * Same null rule as getString; a scalar is parsed with Integer.valueOf, so "12" gives 12 and
     * "1.5" raises TemplateModelException, while a number is truncated by intValue, 1.5 giving 1.
     */
    public static Integer getInt(String paramName, Map<String, TemplateModel> paramMap) throws TemplateModelException {
        TemplateModel model = paramMap.get(paramName);
        if (model == null || model.toString().length() == 0) {
            return null;
        }
        if (model instanceof TemplateScalarModel) {
            String str = ((TemplateScalarModel) model).getAsString();
            try {
                return Integer.valueOf(str);
            } catch (NumberFormatException e) {
                throw new TemplateModelException(paramName);
            }
        }
        if (model instanceof TemplateNumberModel) {
            return ((TemplateNumberModel) model).getAsNumber().intValue();
        }
        throw new TemplateModelException(paramName);
    }



}
