/*
 * Prepares each accepted socket channel. When OpenSSL supports ALPN, it appends an SSL handler
 * built from SSL.initSsl(); otherwise the pipeline is left without handlers.
 */
package norberix.http.apps.handler.http;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.SslProvider;

/**
 * init http2
 */

public class Http2ServerInitialization extends ChannelInitializer<SocketChannel> {


    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        ChannelPipeline cp = ch.pipeline();

        if (SslProvider.isAlpnSupported(SslProvider.OPENSSL)) {
            //添加ssl握手
            cp.addLast(SSL.initSsl().newHandler(ch.alloc()));
        }



    }
}
