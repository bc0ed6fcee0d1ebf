/*
 * Finds the client address in proxy headers, checking them in a fixed order.
 */
package norberix.http.utills;

import io.netty.handler.codec.http.HttpHeaders;

public class IpUtill {
    /**
     * 代理转发头中的客户端 IP, 都没有时为 null
     */
    public static String getRealIp(HttpHeaders headers) {
        String[] names = {"X-Forwarded-For", "Proxy-Client-IP", "WL-Proxy-Client-IP", "X-Real-IP"};
        for (String name : names) {
            String ip = headers.get(name);
            if (ip != null && !ip.isEmpty() && !"unknown".equalsIgnoreCase(ip)) {
                // For a comma-separated chain such as "a, b", the first entry "a" is returned.
                return ip.split(",")[0].trim();
            }
        }
        return null;
    }
}
