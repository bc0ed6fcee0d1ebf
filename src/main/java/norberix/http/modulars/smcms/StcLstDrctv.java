/*
 * A FreeMarker directive that lists rows of sm_specialtopic whose isdelete is 0, sorted by a
 * column name given in the template, highest first. It is limited to "row" entries. It exposes the
 * rows as "lstdata" and renders the body once.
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
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import norberix.http.apps.dbnet.DataActions;

public class StcLstDrctv implements TemplateDirectiveModel {

	DataActions dataActions;
	public StcLstDrctv(DataActions dataActions) {
		this.dataActions = dataActions;
	}
	
	public void execute(Environment environment, Map map, TemplateModel[] templateModels,
			TemplateDirectiveBody templateDirectiveBody) throws TemplateException, IOException {
		if (templateDirectiveBody == null) {
            throw new TemplateModelException("null body");   
        }
		
		TemplateModel temp_row = (TemplateModel) map.get("row");
		TemplateModel temp_orderby = (TemplateModel) map.get("orderby");
		
		// row is required and must be a number. A missing or string value fails here with a
		// NullPointerException or a ClassCastException rather than a template error.
		int row = ((TemplateNumberModel) temp_row).getAsNumber().intValue();
		// A column name can't be bound, so orderby (id when missing, as in the table API) joins
		// the SQL as text and only letters, digits and underscore pass.
		String orderby = temp_orderby == null ? "id" : temp_orderby.toString();
		if (!orderby.matches("[A-Za-z0-9_]+")) {
			throw new TemplateModelException("orderby");
		}
		
		// Only the column name is joined into the SQL text. The isdelete value 0 and the row limit
		// are bound as parameters, in the same order as the datas list.
		String sql = "select * from sm_specialtopic where isdelete = ? order by " + orderby + " desc limit 0,?";
		List<Object> datas = new ArrayList<>();
		datas.add(0);
		datas.add(row);
		
		List<Map<String, Object>> mapList = dataActions.connActionQuery(sql, datas);
		environment.setVariable("lstdata", getModel(mapList));
		
		 Writer out = environment.getOut();
		 templateDirectiveBody.render(out);
		
	}

	private TemplateModel getModel(Object o) throws TemplateModelException {
        return getBuilder().wrap(o);
    }

    /**
     * A new wrapper is built on every call, with 2.3.23 as the incompatible-improvements level
     * that sets how lists and maps are wrapped.
     */
    private DefaultObjectWrapper getBuilder() {
        return new DefaultObjectWrapperBuilder(Configuration.VERSION_2_3_23).build();
    }
}
