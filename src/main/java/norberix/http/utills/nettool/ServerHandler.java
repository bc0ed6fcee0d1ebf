/*
 * Sharable Netty server handler that tracks connected clients in one map keyed by client IP.
 * channelActive adds the channel, channelInactive removes it, and an exception is printed before
 * the channel is closed. Incoming messages are only printed.
 */
package norberix.http.utills.nettool;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@ChannelHandler.Sharable
public class ServerHandler extends SimpleChannelInboundHandler<String>  {

	/**
	 * Shared by every pipeline this instance is added to; a second connection from the same IP
	 * replaces the first, and getSessions returns this live map itself.
	 */
	private final ConcurrentHashMap<String,Channel> sessions = new ConcurrentHashMap<String,Channel>();

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, String msg) throws Exception {
		System.out.println("tcp客户端发送数据:" + msg);
	}

	@Override
	public void channelActive(ChannelHandlerContext  ctx) throws Exception {
		Channel channel = ctx.channel();
		Map<String,Object> adds = NetComm.getRemoteInfor(channel);
		String sessionid_ip = adds.get("ip").toString();
		sessions.put(sessionid_ip, channel);
		System.out.println("会话创建，sessionId：" + sessionid_ip);
	}

	@Override
	public void channelInactive(ChannelHandlerContext  ctx) throws Exception {
		Channel channel = ctx.channel();
		Map<String,Object> adds = NetComm.getRemoteInfor(channel);
		String sessionid_ip = adds.get("ip").toString();
		// A newer channel from the same IP may have replaced this one; that one stays.
		sessions.remove(sessionid_ip, channel);
		System.out.println("会话断开，sessionId：" + sessionid_ip);
	}


	@Override
	public void exceptionCaught(ChannelHandlerContext  ctx, Throwable cause) throws Exception {
		cause.printStackTrace();
		ctx.close();
	}

	public ConcurrentHashMap<String, Channel> getSessions() {
		return sessions;
	}
}
