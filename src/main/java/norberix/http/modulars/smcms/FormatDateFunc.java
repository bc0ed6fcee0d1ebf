/*
 * Template function that formats a timestamp in seconds: the first argument's text is parsed as a
 * long, multiplied by 1000 into milliseconds, and formatted with the second argument as a
 * SimpleDateFormat pattern under the China locale.
 */
package norberix.http.modulars.smcms;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * FormatDate
 * 功能：格式化时间戳（秒）
 */
public class FormatDateFunc implements TemplateMethodModelEx {
    @Override
    public Object exec(List arguments) throws TemplateModelException {
        String timestampString=arguments.get(0).toString();//时间戳

        String formatStr = arguments.get(1).toString();


        // Text that is not a whole number, such as 1.5, makes parseLong throw
        // NumberFormatException.
        Long timestamp = Long.parseLong(timestampString) * 1000;
        return new SimpleDateFormat(formatStr, Locale.CHINA).format(new Date(timestamp));
    }
}
