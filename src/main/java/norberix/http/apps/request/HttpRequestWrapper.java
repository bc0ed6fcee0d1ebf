/*
 * Wraps a complete Netty request and exposes its method, headers, URI, body and path segments. It
 * also holds a params map and delegates session access to SessionManager. Each getter reads the
 * wrapped request on every call. Only Params is held here; it starts empty and is public, so
 * callers fill it directly.
 */
package norberix.http.apps.request;

import io.netty.buffer.ByteBufUtil;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.CharsetUtil;

import java.util.HashMap;
import java.util.Map;

import norberix.http.apps.session.SessionManager;

public class HttpRequestWrapper implements HttpRequest {
    public Map<String, String> Params = new HashMap<>();
    private FullHttpRequest request;

    public HttpRequestWrapper(FullHttpRequest request) {
        this.request = request;
    }

    public FullHttpRequest getRequest() {
        return request;
    }

    @Override
    public HttpHeaders getAllHeaders() {
        return request.headers();
    }

    @Override
    public HttpMethod getMethod() {
        return request.method();
    }

    @Override
    public String getUri() {
        return request.uri();
    }

    @Override
    public byte[] getBodyBytes() {
        // Copies the readable bytes without moving the buffer's reader index, so the body can be
        // read again.
        return ByteBufUtil.getBytes(request.content());
    }

    @Override
    public String getBody() {
        // The body is decoded as UTF-8 whatever charset the request declares.
        return request.content().toString(CharsetUtil.UTF_8);
    }

    /**
     * 请求路径按 / 拆分, "/api/md" 为 ["", "api", "md"]
     */
    @Override
    public String[] getUILArray() {
        return new QueryStringDecoder(request.uri()).path().split("/");
    }

    @Override
    public void setSession(String key, Object object) {
        SessionManager.setSession(this, key, object);
    }

    @Override
    public Object getSession(String key) {
        return SessionManager.getSession(this, key);
    }

    @Override
    public Map<String, String> getParams() {
        return Params;
    }
}
