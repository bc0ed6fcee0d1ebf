/*
 * Static registries of SocketClient objects keyed by their host field: clients and allclients are
 * filled by separate setters, and getStatusByHost reports only on clients. Both remove and
 * closeClient drop the host from both maps; closeClient first closes the connection held in
 * allclients.
 */
package norberix.http.utills.nettool;

import java.util.HashMap;
import java.util.Map;

public class SocketClientManager {
	private static Map<String,SocketClient> allclients = new HashMap<String,SocketClient>();
	private static Map<String,SocketClient> clients =new HashMap<String,SocketClient>();

	public static void setClient(SocketClient socketClient){
		// A second client for the same host replaces the first.
		clients.put(socketClient.host,socketClient);
	}

	public static SocketClient getClient(String host){
		return clients.get(host);
	}

	public static void remove(String host){
		clients.remove(host);
		allclients.remove(host);
		System.gc();
	}

	public static void closeClient(String host){
		SocketClient socketClient = allclients.get(host);
		if(socketClient != null){
			socketClient.closeConnection();
		}
		clients.remove(host);
		allclients.remove(host);
		System.gc();
	}

	public static void setAllClient(SocketClient socketClient){
		allclients.put(socketClient.host,socketClient);
	}

	public static boolean getStatusByHost(String host){
		SocketClient socketClient = clients.get(host);
		if(socketClient == null)return false;
		return true;
	}
}
