/*
 * Serves a file from webRoot for the request path, after stripping the query string and decoding
 * percent-escapes. A path ending in / gets index.html appended. A missing file gets a 404 text
 * reply, and the connection closes once it is sent. A found file is written whole through the
 * response wrapper, which is then ended.
 */
package norberix.http.apps.handler;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.CharsetUtil;

import java.io.File;

import norberix.http.apps.request.HttpRequestWrapper;
import norberix.http.apps.response.HttpResponseWrapper;
import norberix.http.utills.ServerResponseInfo;

/**
 * webRoot 下的静态文件, / 为 index.html, 不存在时 404
 */
public class StaticHandler {
    private String webRoot;

    public StaticHandler(String webRoot) {
        this.webRoot = webRoot;
    }

    public void handle(HttpRequestWrapper request, HttpResponseWrapper response) {
        // For example, /docs/a%20b.html?x=1 becomes /docs/a b.html.
        String path = QueryStringDecoder.decodeComponent(new QueryStringDecoder(request.getUri()).path());
        if (path.endsWith("/")) {
            path += "index.html";
        }
        File file = new File(webRoot, path);
        if (!file.isFile()) {
            FullHttpResponse notFound = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND,
                    Unpooled.copiedBuffer(ServerResponseInfo.RESS_404, CharsetUtil.UTF_8));
            notFound.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8");
            // The content length is set from the encoded body size in bytes, not the string
            // length.
            notFound.headers().set(HttpHeaderNames.CONTENT_LENGTH, notFound.content().readableBytes());
            response.getContext().writeAndFlush(notFound).addListener(ChannelFutureListener.CLOSE);
            return;
        }
        response.write(file, 0, file.length());
        response.end();
    }
}
