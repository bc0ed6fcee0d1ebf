/*
 * Answers one Netty HTTP request at most once. Each print method turns its payload into bytes and
 * passes it to print, which builds and flushes a full 200 response. write instead queues a header
 * and a chunked file range, and end flushes them. The answered flag is shared by print and write,
 * so only the first of those calls sends anything, and later ones return silently. headers sets
 * the content, CORS, keep-alive and cookie headers at send time, and the channel is closed after
 * sending unless the request asked for keep-alive.
 */
package norberix.http.apps.response;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.Cookie;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpChunkedInput;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.cookie.ServerCookieEncoder;
import io.netty.handler.stream.ChunkedFile;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * 一个请求只应答一次: 控制器经 HttpResponse 应答后, 之后的 printJson 不再发送
 */
public class HttpResponseWrapper implements HttpResponseMain {
    private ChannelHandlerContext ctx;
    private boolean keepAlive;
    /**
     * Set by the first print or write; every later one returns before building a response.
     */
    private boolean answered = false;
    /**
     * Cookies are copied into headers only when a response is built, so setCookie must come before
     * the first print or write to have any effect.
     */
    private List<Cookie> cookies = new ArrayList<>();

    public HttpResponseWrapper(ChannelHandlerContext ctx, FullHttpRequest request) {
        this.ctx = ctx;
        // Read once from the request, this decides both the Connection header and whether the
        // channel is closed after sending.
        this.keepAlive = HttpUtil.isKeepAlive(request);
    }

    public void setCookie(Cookie cookie) {
        cookies.add(cookie);
    }

    public void printJson(String json) {
        print(json.getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    @Override
    public void printStr(String str) {
        print(str.getBytes(StandardCharsets.UTF_8), "text/html; charset=UTF-8");
    }

    @Override
    public void printBytes(byte[] bytes) {
        print(bytes, "application/octet-stream");
    }

    @Override
    public void printStream(OutputStream outputStream) {
        // Only a ByteArrayOutputStream is accepted; any other OutputStream type makes this cast
        // throw ClassCastException.
        print(((ByteArrayOutputStream) outputStream).toByteArray(), "application/octet-stream");
    }

    @Override
    public void printImage(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The image is always encoded as PNG whatever its source. An encoding IOException is
            // rethrown unchecked, and nothing is sent.
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        print(out.toByteArray(), "image/png");
    }

    /**
     * 发送文件的 start 起 length 字节, 由 end() 结束
     */
    @Override
    public void write(File file, long start, long length) {
        if (answered) return;
        answered = true;
        DefaultHttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        // The type is guessed from the file name's extension; an unknown extension gives null, and
        // that falls back to application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        // Content-Length is the range length, not the file size: start 100 with length 50
        // announces 50 bytes.
        headers(response, type == null ? "application/octet-stream" : type, length);
        try {
            // Header and body are only queued here, not flushed, so nothing reaches the client
            // until end() is called.
            ctx.write(response);
            // ChunkedFile reads the range in 8192-byte pieces, and HttpChunkedInput wraps them as
            // HTTP content ending with a last-content marker.
            ctx.write(new HttpChunkedInput(new ChunkedFile(new RandomAccessFile(file, "r"), start, length, 8192)));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void end() {
        // An empty buffer written with a flush pushes out everything write() queued. For a
        // non-keep-alive request, the listener closes the channel once that completes.
        ChannelFuture future = ctx.writeAndFlush(Unpooled.EMPTY_BUFFER);
        if (!keepAlive) future.addListener(ChannelFutureListener.CLOSE);
    }

    @Override
    public ChannelHandlerContext getContext() {
        return ctx;
    }

    private void print(byte[] bytes, String type) {
        if (answered) return;
        answered = true;
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.wrappedBuffer(bytes));
        headers(response, type, bytes.length);
        // Unlike write(), this sends and flushes in one step, so no end() call follows.
        ChannelFuture future = ctx.writeAndFlush(response);
        if (!keepAlive) future.addListener(ChannelFutureListener.CLOSE);
    }

    private void headers(io.netty.handler.codec.http.HttpResponse response, String type, long length) {
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, type);
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, length);
        // Every response allows cross-origin reads from any origin.
        response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN, "*");
        if (keepAlive) response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
        for (Cookie cookie : cookies) {
            // add rather than set, so each cookie gets its own Set-Cookie header.
            response.headers().add(HttpHeaderNames.SET_COOKIE, ServerCookieEncoder.STRICT.encode(cookie));
        }
    }
}
