/*
 * Template function that returns whether the text forms of its first two arguments are equal, so a
 * number and a string compare by their toString output.
 */
package norberix.http.modulars.smcms;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

public class IsEqFunc implements TemplateMethodModelEx {

    @Override
    public Object exec(List arguments) throws TemplateModelException {
        String p1=arguments.get(0).toString();
        String p2=arguments.get(1).toString();
        return p1.equals(p2);
    }

}
