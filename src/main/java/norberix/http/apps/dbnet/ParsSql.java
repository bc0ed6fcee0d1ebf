/*
 * Turns a SQL template and a map of named values into SQL for a prepared statement. First, each
 * <if 'expr'>…</if> block is kept or dropped by evaluating expr with OGNL. Next, ${name} values
 * are written inline. Last, each #{name} becomes "?" and its value goes into a list. The returned
 * map holds the SQL under "sql" and the value list under "datas". Blocks are resolved first, so
 * placeholders inside dropped blocks never add values.
 */
package norberix.http.apps.dbnet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ognl.Ognl;
import ognl.OgnlContext;
import ognl.OgnlException;

public class ParsSql {

    public static Map<String, Object> pars(String sql,Map<String, Object> dataMap) throws OgnlException {
        List<Map<String, String>> ifres = getTagContent(sql, "if");
        for (Map<String, String> ifre : ifres) {
            // ${} values are substituted into the condition before OGNL evaluates it. Example: <if
            // 'age > 18'> with age=20 keeps the content, and age=10 replaces the whole block with
            // "".
            String condition = repValue(ifre.get("condition"), dataMap);
            String repto = isTrue(condition, dataMap) ? ifre.get("content") : "";
            // String.replace swaps every identical occurrence, so repeated identical blocks are
            // resolved together.
            sql = sql.replace(ifre.get("allelement"), repto);
        }
        sql = repValue(sql, dataMap);
        return toPreparedSql(sql,dataMap);
    }

    private static boolean isTrue(String expression, Map<String, Object> dataMap){
        // The map is both the context and the root, so names in the expression resolve as map
        // keys. Only OgnlException is caught, and it yields false, which drops the block.
        OgnlContext context = (OgnlContext) Ognl.createDefaultContext(dataMap);
        boolean res = false;
        try {
            res = (boolean) Ognl.getValue(Ognl.parseExpression(expression), context, dataMap);
        } catch (OgnlException e) {
            e.printStackTrace();
        }
        return res;
    }

    private static List<Map<String, String>> getTagContent(String source,String element){
        List<Map<String, String>> res = new ArrayList<>();
        // DOTALL lets a block span lines, and the reluctant group stops at the nearest closing
        // tag. The condition is the first single-quoted text anywhere in the match.
        String reg = "<"+element+"[^>+]*>(.+?)</"+element+"[^>-]*>";
        Matcher m = Pattern.compile(reg, Pattern.DOTALL).matcher(source);
        while (m.find()) {
            Map<String, String> item = new HashMap<>();
            item.put("allelement", m.group(0));
            item.put("content", m.group(1));
            String conditionReg = "'(.+?)'";
            Matcher md = Pattern.compile(conditionReg).matcher(m.group(0));
            if (md.find()) {
                item.put("condition", md.group(1));
            }
            res.add(item);
        }
        return res;
    }

    // ${name} is substituted inline; strings are wrapped in single quotes, with quotes and backslashes escaped
    private static String repValue(String str, Map<String, Object> dataMap){
        String reg = "\\$\\{(.+?)\\}";
        Matcher md = Pattern.compile(reg).matcher(str);
        while (md.find()) {
            // A key that is missing or null leaves ${name} in the SQL. Example: name=O'Neil is
            // written as 'O\'Neil'.
            Object repto = dataMap.get(md.group(1)) instanceof String ? quoteString((String) dataMap.get(md.group(1))) : dataMap.get(md.group(1));
            if(repto == null){
                continue;
            }
            str = str.replace(md.group(0),repto.toString());
        }
        return str;
    }

    private static String quoteString(String value){
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    // #{name} becomes a "?" placeholder, its value is collected in order
    private static Map<String, Object> toPreparedSql(String str, Map<String, Object> dataMap){
        Map<String, Object> remap = new HashMap();
        List<Object> list = new ArrayList<>();
        String reg = "\\#\\{(.+?)\\}";
        Matcher md = Pattern.compile(reg).matcher(str);
        while (md.find()) {
            // The matcher keeps scanning the original string, so a name used twice adds its value
            // twice. That matches the two "?" the first replace produced.
            str = str.replace(md.group(0),"?");
            // A missing key adds null, which is later bound as SQL NULL.
            list.add(dataMap.get(md.group(1)));
        }
        remap.put("sql",str);
        remap.put("datas",list);
        return remap;
    }
}
