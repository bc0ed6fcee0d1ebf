/*
 * Holds a websocket message's data map, its channel and a data access handle. resPrint sends text
 * back as a text frame and flushes it at once.
 */
package norberix.http.apps.dynamic;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.Map;

import norberix.http.apps.dbnet.DataActions;

public class WsContext {

    public Map<String, Object> datas;
    private Channel channel;
    public DataActions dataActions;

    public WsContext(Map<String, Object> datas, Channel channel, DataActions dataActions){
        this.channel = channel;
        this.datas = datas;
        this.dataActions = dataActions;
    }

    public void resPrint(String res){
        channel.writeAndFlush(new TextWebSocketFrame(res));
    }
}
