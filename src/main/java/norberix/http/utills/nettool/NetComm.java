/*
 * Copies a Netty channel's remote endpoint into a map under "ip" (textual address), "port"
 * (Integer) and "hostName". When the remote address is null or not an InetSocketAddress, the map
 * comes back empty.
 */
package norberix.http.utills.nettool;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

public class NetComm{

	public static Map<String,Object> getRemoteInfor(Channel channel) {
		SocketAddress remoteAddress = channel.remoteAddress();
		Map<String,Object> res = new HashMap<String,Object>();
		if (remoteAddress instanceof InetSocketAddress) {
			InetSocketAddress address = (InetSocketAddress) remoteAddress;
			String ip = address.getAddress().getHostAddress();
			int port = address.getPort();
			String hostName = address.getHostName();
			res.put("ip",ip);
			res.put("port",port);
			res.put("hostName",hostName);
		}
		return res;
	}

}
