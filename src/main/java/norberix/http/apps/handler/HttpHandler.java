/*
 * Receives Netty HTTP requests that have already been combined into one message, plus WebSocket
 * frames. Each HTTP request first goes through the configured redirect rules. A type 1 rule
 * answers with a 308 redirect, and a type 2 rule forwards the request to a backend over a new
 * client connection. If no rule matches, the handler parses parameters, screens the URI with
 * Safety.urlSafety, initialises the session, and may log or block the request through
 * LogHandleler. It then dispatches on the second URI segment to ApiHandlerRole, MdlstHandler or
 * StaticHandler. The request wrapper, response wrapper and parser live in instance fields shared
 * by these steps, and queued writes are flushed in channelReadComplete.
 */
package norberix.http.apps.handler;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import norberix.http.apps.handler.http.HttpProxyBackendHandler;
import norberix.http.apps.request.HttpRequestWrapper;
import norberix.http.apps.response.HttpResponseWrapper;
import norberix.http.apps.session.SessionManager;
import norberix.http.utills.GlobalData;
import norberix.http.utills.RequestParser;
import norberix.http.utills.xmlparser.Server_Conf_Dom4j;

import org.jetbrains.annotations.NotNull;

public class HttpHandler extends SimpleChannelInboundHandler<Object> {

    private static final String CLIENT_COOKIE_NAME = "JSESSIONID";

    private HttpRequestWrapper httpRequestWrapper;
    private HttpResponseWrapper httpResponseWrapper;
    /**
     * Assigned in parseParams and kept so that every exit path of channelRead0 can call
     * destroyPostData on it.
     */
    private RequestParser requestParser = null;



    /**
     * Also reached by the Error thrown when LogHandleler blocks a request, so a blocked request
     * ends with the connection closed and no response.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        cause.printStackTrace();
        ctx.close();
    }


    /**
     * SimpleChannelInboundHandler releases msg when this method returns, which is why proxyPass
     * forwards a retained duplicate of the body.
     */
    @Override
    protected void channelRead0(ChannelHandlerContext channelHandlerContext, Object msg) throws Exception {
            if (msg instanceof FullHttpRequest) {
                FullHttpRequest fullHttpRequest = (FullHttpRequest) msg;
                /////二级域名跳转/////
                if(isRedirect(channelHandlerContext,fullHttpRequest)) return;
                // Only queued with write, not flushed; channelReadComplete sends it together with
                // whatever the handlers below produce.
                if (HttpUtil.is100ContinueExpected(fullHttpRequest)) {  //客户端期望100-Continue时先回复
                    channelHandlerContext.write(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CONTINUE));
                }
                String res=null;
                httpRequestWrapper=new HttpRequestWrapper(fullHttpRequest);
                // Parameters are parsed before the response wrapper exists; a parse failure leaves
                // an empty map.
                httpRequestWrapper.Params=parseParams(fullHttpRequest);
                httpResponseWrapper=new HttpResponseWrapper(channelHandlerContext,fullHttpRequest);
                String uri = fullHttpRequest.getUri();
                // The URI is rejected if it contains a blocklisted substring, a percent-encoded
                // control byte, or a malformed escape; the JSON message is the whole reply.
                if(!Safety.urlSafety(uri)){
                    httpResponseWrapper.printJson("URL非法");
                    if(requestParser!=null) requestParser.destroyPostData();
                    return;
                }
                String[] uriarr=httpRequestWrapper.getUILArray();
    //            验证SEssion
                SessionManager.SessionInit(httpRequestWrapper,httpResponseWrapper);

                //日志处理
                if(GlobalData.server_conf_dom4j.getLog()!=0) {
                    // Skipped entirely when the configured log level is 0. logAction returns true
                    // only for grade 3 parameters.
                    LogHandleler logHandleler = new LogHandleler(httpRequestWrapper);
                    boolean blocked=logHandleler.logAction();
                    if(blocked) {
                        if(requestParser!=null) requestParser.destroyPostData();
                        throw new Error("security error");
                    }
                    logHandleler=null;
                }


                // An empty segment array goes straight to static file serving.
                if(uriarr.length<=0){
                    toStatic(fullHttpRequest,channelHandlerContext);
                    if(requestParser!=null) requestParser.destroyPostData();
                    return;
                }

                // Example: if the second segment equals GlobalData.Horpcitfs, the API role
                // handler's string is sent as JSON; "mdlst" goes to MdlstHandler; anything else is
                // served as a static file.
                if(uriarr[1].equals(GlobalData.Horpcitfs)){
                    res=new ApiHandlerRole().handler(uriarr,httpRequestWrapper,httpResponseWrapper);
                    httpResponseWrapper.printJson(res);
                }
                else if(uriarr[1].equals("mdlst")){
                    res=new MdlstHandler().handler(httpRequestWrapper,httpResponseWrapper);
                    httpResponseWrapper.printJson(res);
                }
                else{
                    toStatic(fullHttpRequest,channelHandlerContext);
                }

                // POST data is released only after the response has been written.
                if(requestParser!=null) {
                    requestParser.destroyPostData();
                }

                // Clearing the fields stops the handler from holding this request's objects until
                // the next read.
                fullHttpRequest=null;
                httpRequestWrapper=null;
                httpResponseWrapper=null;


            } else if (msg instanceof WebSocketFrame) {
                WebSocketFrame webSocketFrame = (WebSocketFrame) msg;
                // WebSocket frames bypass redirects, URL checks, sessions and logging, and go to
                // WShandler with the channel.
                WShandler.Make(webSocketFrame,channelHandlerContext.channel());
            } else {
                // Any other message type only prints a marker and is otherwise dropped.
                System.out.println(1111);
            }
        msg=null;


    }

    /**
     * Reads the wrapper fields rather than its arguments, so it is valid only after channelRead0
     * has assigned them. Files are served from the configured web root.
     */
    private void toStatic(FullHttpRequest fullHttpRequest,ChannelHandlerContext channelHandlerContext) {
        StaticHandler httpStaticResourceHandler = new StaticHandler(GlobalData.server_conf_dom4j.getWebRoot());
        httpStaticResourceHandler.handle(httpRequestWrapper, httpResponseWrapper);
    }

    /**
     * On any exception it prints the error and returns the empty map created first.
     */
    private Map<String,String> parseParams(FullHttpRequest fullHttpRequest){
            Map<String,String> parms=new HashMap<>();
            try {
                requestParser = new RequestParser(fullHttpRequest);
                parms = requestParser.parse();
            } catch (Exception e) {
                System.out.println(e.getMessage());
                e.printStackTrace();
            }
            return parms;

    }




    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        super.handlerAdded(ctx);
    }


    /**
     * Flushes writes queued with ctx.write during the read batch, such as the 100 Continue
     * response.
     */
    public void channelReadComplete(@NotNull ChannelHandlerContext ctx) {
        ctx.flush();
    }

    //返回true 终止后续操作
    private boolean isRedirect(ChannelHandlerContext channelHandlerContext,FullHttpRequest  request){
        boolean isredirect=false;
        String uri=request.uri();
        for(Server_Conf_Dom4j.Redirect redirect:GlobalData.server_conf_dom4j.getRedirectList()){
            // A non-numeric type throws NumberFormatException, which ends in exceptionCaught.
            int type= Integer.parseInt(redirect.getType());
            switch (type){
                case 1:{
                    if(redirect.getPath().equals("*")){
                        String redirectUrl=redirect.getRdct()+uri;
                        isredirect=true;
                       doRedirect(channelHandlerContext,redirectUrl);
                    }
                    else{
                        if(uri.startsWith(redirect.getPath())){
                            String redirectUrl=redirect.getRdct()+uri;
                            isredirect=true;
                            doRedirect(channelHandlerContext,redirectUrl);
                        }
                    }
                    break;
                }
                case 2:{
                    if(uri.startsWith(redirect.getPath())){
                        String hostport = redirect.getRdct();
                        isredirect=true;
                        proxyPass(channelHandlerContext,request,hostport);
                    }
                    break;
                }
            }
        }
        return isredirect;
    }
    /**
     * Sends a 308 with an empty body (content length 0), CORS headers and the Location header,
     * then closes the connection once the write completes.
     */
    private void  doRedirect(ChannelHandlerContext channelHandlerContext,String url){
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.PERMANENT_REDIRECT);
        HttpHeaders headers=response.headers();
        headers.set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_HEADERS, "x-requested-with,content-type");
        headers.set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_METHODS, "POST,GET");
        headers.set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN,"*");
        headers.set(HttpHeaderNames.CONTENT_LENGTH,response.content().readableBytes());
        headers.set(HttpHeaderNames.LOCATION,url);
        channelHandlerContext.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }
    private void proxyPass(ChannelHandlerContext ctx, FullHttpRequest request,String hostport ) {
        URL tourl=null;
        try {
            tourl = new URL(hostport);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
     final  int toPort=tourl.getPort()==-1?tourl.getDefaultPort():tourl.getPort();
      final  String toHost=tourl.getHost();
      final   String toProtocol=tourl.getProtocol();
        // Create the new request
        FullHttpRequest forwardedRequest = new DefaultFullHttpRequest(
                request.protocolVersion(),
                request.method(),
                request.uri(),
                request.content().retainedDuplicate()
        );
        // Copies all client headers, then replaces host with the target host alone, without the
        // port.
        forwardedRequest.headers().set(request.headers());
        forwardedRequest.headers().set("host", toHost);
        // Create the outbound connection
        Bootstrap bootstrap = new Bootstrap();
        // The backend channel reuses the client channel's event loop, so both connections'
        // callbacks run on the same thread.
        bootstrap.group(ctx.channel().eventLoop())
                .channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) throws Exception {
                        // TLS is added only for https. Setting the endpoint identification
                        // algorithm to HTTPS makes the handshake verify the backend's hostname.
                        if(toProtocol.equals("https")) {
                            SslContext sslCtx = SslContextBuilder.forClient().build();
                            SslHandler sslHandler = sslCtx.newHandler(ch.alloc(), toHost, toPort);
                            SSLEngine sslEngine = sslHandler.engine();
                            SSLParameters sslParameters = sslEngine.getSSLParameters();
                            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                            sslEngine.setSSLParameters(sslParameters);
                            ch.pipeline().addLast(sslHandler);
                        }
                        ch.pipeline().addLast(new HttpClientCodec());
                        // Backend responses with bodies larger than 65536 bytes are rejected by
                        // the aggregator.
                        ch.pipeline().addLast(new HttpObjectAggregator(65536));
                        // The backend handler receives the inbound client channel.
                        ch.pipeline().addLast(new HttpProxyBackendHandler(ctx.channel()));
                    }
                });




        // Connect to the target server
        ChannelFuture future = bootstrap.connect(toHost, toPort);
        // On failure the retained request is released and the client connection closed. On success
        // writeAndFlush takes ownership of the request and releases it.
        future.addListener(f -> {
            if (f.isSuccess()) {
                // Send the forwarded request
                future.channel().writeAndFlush(forwardedRequest);
            } else {
                forwardedRequest.release();
                ctx.close();
            }
        });
    }
}
