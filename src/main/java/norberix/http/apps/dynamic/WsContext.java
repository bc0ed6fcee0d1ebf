package norberix.http.apps.dynamic;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.Map;

import norberix.http.apps.dbnet.DataActions;

public class WsContext {

    public Map<String, Object> datas;
    private Channel clients;
    public DataActions dataActions;

    public WsContext(Map<String, Object> datas, Channel clients, DataActions dataActions){
        this.clients = clients;
        this.datas = datas;
        this.dataActions = dataActions;
    }

    public void resPrint(String res){
        clients.writeAndFlush(new TextWebSocketFrame(res));
    }
}
