/*
 * Relays a backend's full HTTP response to the frontend channel given at construction, copying
 * version, status, headers and body. The frontend channel is closed once the write completes and
 * the backend channel right after, so each backend connection carries one response.
 */
package norberix.http.apps.handler.http;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;

public class HttpProxyBackendHandler extends SimpleChannelInboundHandler<FullHttpResponse> {


    private Channel frontendChannel;

    public HttpProxyBackendHandler(Channel frontendChannel) {
        this.frontendChannel = frontendChannel;
    }


    @Override
    protected void channelRead0(ChannelHandlerContext clientCtx, FullHttpResponse response) throws Exception {
        // retainedDuplicate adds a reference, so the body stays readable after
        // SimpleChannelInboundHandler releases the original response when channelRead0 returns.
        FullHttpResponse clientResponse = new DefaultFullHttpResponse(response.protocolVersion(), response.status(), response.content().retainedDuplicate());
        clientResponse.headers().set(response.headers());
        frontendChannel.writeAndFlush(clientResponse).addListener(ChannelFutureListener.CLOSE);
        clientCtx.close();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Only the backend channel is closed on error; the frontend channel is left open.
        ctx.close();
    }
}
