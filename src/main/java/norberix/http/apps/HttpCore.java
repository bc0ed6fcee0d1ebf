/*
 * Starts the server in a fixed order: the two XML configs into GlobalData, then the database pool
 * and cache, then Redis if a host is set, then model rows, authorization and the javadir compile,
 * and finally the Netty bind. start blocks on the bound channel until it closes, then shuts down
 * both event loop groups. Each accepted connection gets the pipeline from channelInitializer,
 * which ends in HttpHandler.
 */
package norberix.http.apps;

import com.alibaba.fastjson.JSON;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.stream.ChunkedWriteHandler;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import norberix.http.apps.dbnet.ConditionPJ;
import norberix.http.apps.dbnet.DBAdaptation;
import norberix.http.apps.dbnet.DataActions;
import norberix.http.apps.dbnet.DatabasePool;
import norberix.http.apps.dynamic.DynamicCompiler;
import norberix.http.apps.handler.HttpHandler;
import norberix.http.apps.handler.http.SSL;
import norberix.http.utills.GlobalData;
import norberix.http.utills.RedisUtil;
import norberix.http.utills.cach.CachUtil;
import norberix.http.utills.entity.CModel;
import norberix.http.utills.entity.RPCRES;
import norberix.http.utills.http.HttpRPCAS;
import norberix.http.utills.xmlparser.MtmappingUtil;
import norberix.http.utills.xmlparser.Server_ConfUtil;
import norberix.http.utills.xmlparser.Server_Conf_Dom4j;

import org.apache.commons.lang.StringUtils;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;

/**
 * 服务启动: 读取配置, 连接数据库, 接口授权, 编译控制器, 启动 Netty
 */
public class HttpCore {
    /** WebSocket 升级路径 */
    public static final String WS_PATH = "/ws";

    public void start() {
        // This must be assigned first, because DBAdaptation, authorize and SSL.initSsl read the
        // configuration from GlobalData and not from the local conf.
        GlobalData.server_conf_dom4j = Server_ConfUtil.server_conf_dom4j();
        GlobalData.mtmapping_dom4j = MtmappingUtil.mtmappingDom4j_bean();
        Server_Conf_Dom4j conf = GlobalData.server_conf_dom4j;
        GlobalData.databasePool = DatabasePool.get();
        GlobalData.beeCache = CachUtil.getCachUtil();
        // StringUtils.isEmpty treats null and "" alike, so redisUtil stays unset when rd_host is
        // missing or blank.
        if (!StringUtils.isEmpty(conf.getRd_host())) {
            GlobalData.redisUtil = RedisUtil.getRedisUtil();
        }
        // Models and authorization are loaded before the controllers are compiled. compileDir
        // prints source compile errors and skips those files, so startup continues.
        loadModels();
        authorize();
        DynamicCompiler.compileDir(conf.getJavadir());

        // One boss thread accepts connections, and the worker group uses Netty's default thread
        // count.
        EventLoopGroup bossGroup = new NioEventLoopGroup(1);
        EventLoopGroup workerGroup = new NioEventLoopGroup();
        try {
            ServerBootstrap bootstrap = new ServerBootstrap();
            bootstrap.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(channelInitializer(conf));
            // The port is parsed from text, so a non-numeric value throws NumberFormatException.
            // The catch wraps and rethrows it, and the finally block still shuts down both groups.
            Channel channel = bootstrap.bind(Integer.parseInt(conf.getPort())).sync().channel();
            System.out.println("服务已启动, 端口: " + conf.getPort());
            // This blocks the calling thread until the server channel closes, so start does not
            // return while the server is running.
            channel.closeFuture().sync();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
        }
    }

    /**
     * 每个连接的处理链: TLS (certPath/keyPath 已设置时), 读写超时 (大于 0 时), HTTP, WebSocket, HttpHandler
     */
    public static ChannelInitializer<Channel> channelInitializer(Server_Conf_Dom4j conf) throws SSLException {
        // The context is built once here and shared by every channel. SSL.initSsl reads the paths
        // from GlobalData, which in start is the same object as conf.
        SslContext sslContext = StringUtils.isEmpty(conf.getCertPath()) || StringUtils.isEmpty(conf.getKeyPath()) ? null : SSL.initSsl();
        // A csize of 0 or less falls back to 10 * 1024 * 1024 = 10485760 bytes. That value is both
        // the aggregated HTTP body limit and the WebSocket frame limit.
        int maxContent = conf.getCsize() > 0 ? conf.getCsize() : 10 * 1024 * 1024;
        return new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel ch) {
                ChannelPipeline pipeline = ch.pipeline();
                if (sslContext != null) {
                    // The TLS handler goes first so that every later handler sees decrypted bytes.
                    pipeline.addLast(sslContext.newHandler(ch.alloc()));
                }
                if (conf.getReadtimeout() > 0) {
                    pipeline.addLast(new ReadTimeoutHandler(conf.getReadtimeout()));
                }
                if (conf.getWritetimeout() > 0) {
                    pipeline.addLast(new WriteTimeoutHandler(conf.getWritetimeout()));
                }
                pipeline.addLast(new HttpServerCodec());
                // Later handlers receive one whole FullHttpRequest, which is the type
                // HttpRequestWrapper wraps.
                pipeline.addLast(new HttpObjectAggregator(maxContent));
                pipeline.addLast(new ChunkedWriteHandler());
                // null means no subprotocols and true allows extensions. Requests on other paths
                // pass through to HttpHandler.
                pipeline.addLast(new WebSocketServerProtocolHandler(WS_PATH, null, true, maxContent));
                pipeline.addLast(new HttpHandler());
            }
        };
    }

    /**
     * sm_cmodel 中的模型: mark -> 表名与前后置处理类
     */
    private void loadModels() {
        DataActions dataActions = DBAdaptation.getDataActions();
        // Only rows whose isdelete equals 0 are loaded; lgc 1 marks the single condition as an
        // and.
        List<Map<String, Object>> cmodels = dataActions.getAll("sm_cmodel", ConditionPJ.inits(1, "isdelete", "mcb_eq", "0"), null);
        for (Map<String, Object> cmodel : cmodels) {
            // Entries are keyed by mark as text, so a null mark becomes the key "null" and a later
            // row with the same mark replaces the earlier one.
            GlobalData.mdMapTname.put(String.valueOf(cmodel.get("mark")), CModel.initate((String) cmodel.get("tablename"),
                    (String) cmodel.get("beforhandler"), (String) cmodel.get("afterhandler")));
        }
        dataActions.close();
    }

    /**
     * 向接口授权服务请求接口前缀, 仅在 status 为 1 时开放单表与控制器接口
     */
    private void authorize() {
        List<NameValuePair> params = new ArrayList<>();
        // The configured authorize value is sent as a name-value pair to GlobalData.RPCPATH.
        params.add(new BasicNameValuePair("authorize", GlobalData.server_conf_dom4j.getAuthorize()));
        RPCRES rpcres = null;
        try {
            // If the request fails or the reply cannot be parsed, rpcres stays null, which the
            // check below treats as not authorized.
            rpcres = JSON.parseObject(HttpRPCAS.sendPost(GlobalData.RPCPATH, params), RPCRES.class);
        } catch (Exception e) {
            System.err.println("接口授权服务返回格式错误");
        }
        // Only status 1 assigns HorpcService and Horpcitfs. Any other result leaves both as they
        // were, and startup carries on.
        if (rpcres != null && rpcres.getStatus() == 1) {
            GlobalData.HorpcService = rpcres.getHadservice();
            GlobalData.Horpcitfs = rpcres.getItfs();
        } else {
            System.out.println("接口授权未通过, 接口服务关闭, 静态资源照常访问");
        }
    }
}
