/*
 * Static helpers that turn strings into maps and integer arrays, and join string arrays with a
 * separator.
 */
package norberix.http.utills;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

public class ArrayUtill {

    /**
     * 字符串转 Map: JSON 对象, 或 Map.toString() 的 {k=v, k2=v2} 形式
     */
    public static Map<String, Object> StringToMap(String str) {
        Map<String, Object> map = new HashMap<>();
        if (str == null) return map;
        str = str.trim();
        try {
            // Any parse exception falls through to the key=value parsing below.
            return JSON.parseObject(str);
        } catch (Exception e) {
            // 不是 JSON, 按 {k=v, k2=v2} 解析
        }
        if (str.startsWith("{") && str.endsWith("}")) {
            str = str.substring(1, str.length() - 1);
        }
        // For example, "{a=1, b=2}" gives a→"1" and b→"2", both as strings. Pieces with no = or a
        // leading = are dropped, and a value containing a comma is cut at that comma.
        for (String item : str.split(",")) {
            int index = item.indexOf("=");
            if (index > 0) {
                map.put(item.substring(0, index).trim(), item.substring(index + 1).trim());
            }
        }
        return map;
    }

    public static Integer[] convertToIntArray(String[] arr) {
        Integer[] res = new Integer[arr.length];
        for (int i = 0; i < arr.length; i++) {
            // Spaces around each entry are allowed, but any non-integer entry throws
            // NumberFormatException.
            res[i] = Integer.parseInt(arr[i].trim());
        }
        return res;
    }

    public static String converArrToStr(String[] arr, String separator) {
        return String.join(separator, arr);
    }
}
