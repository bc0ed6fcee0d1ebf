/*
 * Netty handler for a client connection that carries strings. It passes each message to a
 * ClientChannelRead callback after a DataActions has been injected into that callback. When the
 * channel goes inactive, it closes the channel and drops the host from SocketClientManager. Unless
 * setIfresc(false) was called, it then opens a new client to the same host and port after the
 * configured delay.
 */
package norberix.http.utills.nettool;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.Map;

import norberix.http.apps.dbnet.DBAdaptation;
import norberix.http.apps.dbnet.DataActions;
import norberix.http.utills.RejectionUtil;

@ChannelHandler.Sharable
public class ClientHandler extends SimpleChannelInboundHandler<String> {

	/**
	 * Reconnect delay in milliseconds, passed to Thread.sleep; the log divides it by 1000, so 5000
	 * prints as 5s.
	 */
	private long reconctfrqs;
	private ClientChannelRead clientChannelRead;
	private boolean ifresc;

	public ClientHandler(long reconctfrqs,ClientChannelRead clientChannelRead) {
		this.clientChannelRead = clientChannelRead;
		this.reconctfrqs  =reconctfrqs;
		this.ifresc = true;
	}


	@Override
	protected void channelRead0(ChannelHandlerContext channelHandlerContext, String msg) throws Exception {
		// Each message gets a fresh DataActions, injected into the callback before tackle runs and
		// closed after it returns or throws.
		DataActions dataActions = DBAdaptation.getDataActions();
		try {
			Class dclass = clientChannelRead.getClass();
			RejectionUtil.rejectionModelMember(dclass,clientChannelRead,dataActions);
			clientChannelRead.tackle(msg);
		} finally {
			dataActions.close();
		}
		dataActions = null;
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) {
		Map<String,Object> remoteInfor = NetComm.getRemoteInfor(ctx.channel());
		// Host and port come from NetComm, whose map has them only when the remote address is an
		// InetSocketAddress.
		String host = remoteInfor.get("ip").toString();
		int port = Integer.parseInt(remoteInfor.get("port").toString());
		Channel channel = ctx.channel();
		try {
			channel.close().sync();
			super.channelInactive(ctx);
		}catch (Exception e){
			System.err.println(e.getMessage());
		}
		SocketClientManager.remove(host);
		// Call setIfresc(false) before closing to suppress this reconnect. It waits on its own
		// thread, so the event loop keeps serving its other channels.
		if(ifresc) {
			new Thread(() -> reConnect(host, port, this)).start();
		}
	}


	/**
	 * Sleeps for the delay on the calling thread, then builds a fresh client with the same delay
	 * and callback; the clientHandler argument only supplies the delay for the log line.
	 */
	public SocketClient reConnect(String host, int port, ClientHandler clientHandler) {
		System.out.println(".......................TCP断线，" + clientHandler.getReconctfrqs() / 1000 + "s后重连.........................");
		try {
			Thread.sleep(reconctfrqs);
		}catch (Exception ex){
			System.err.println(ex);
		}
		return SocketClient.getSocketClient(host, port, reconctfrqs,clientChannelRead);
	}



	public long getReconctfrqs() {
		return reconctfrqs;
	}

	public void setIfresc(boolean ifresc) {
		this.ifresc = ifresc;
	}

}
