/*
 * Produces an order-independent MD5 fingerprint of a string map.
 */
package norberix.http.utills;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class SystemUtils {
    /**
     * 相同内容的 Map 得到相同的编码 (按键排序后取 MD5)
     */
    public static String convertMapToUniqueCode(Map<String, String> map) {
        // TreeMap sorts by key, so two maps with equal entries give the same text whatever their
        // insertion order.
        String str = new TreeMap<>(map).toString();
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two lowercase hex digits, giving 32 characters. A negative
                // byte prints as its unsigned value, so -1 gives "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
