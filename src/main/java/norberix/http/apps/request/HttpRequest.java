/*
 * Contract for reading a request's headers, method, URI, body and params, and for storing and
 * reading session values.
 */
package norberix.http.apps.request;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;

import java.util.HashMap;
import java.util.Map;

public interface HttpRequest {
    /**
     * Interface fields are implicitly public static final, so Params is one map shared by every
     * implementation.
     */
    Map<String, String> Params = new HashMap<>();
    String[] uriarr = null;
    HttpHeaders getAllHeaders();
    HttpMethod getMethod();
    String getUri();
    byte[] getBodyBytes();
    String getBody() ;
    String[] getUILArray();
    void setSession(String key,Object object);
    Object getSession(String key);
    Map<String, String> getParams();
}
