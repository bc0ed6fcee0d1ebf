/*
 * Dispatches one websocket text message to a dynamically registered controller. The frame is
 * parsed as a JSON object whose url field reads Class/method and whose optional datas field holds
 * the arguments. The class comes from GlobalData's controller registry, and a new instance is
 * created per message. Each public method with the requested name is invoked with a WsContext
 * carrying the datas, the channel and a fresh DataActions. Errors are written back to the same
 * channel as text frames rather than thrown.
 */
package norberix.http.apps.handler;

import com.alibaba.fastjson.JSON;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.util.CharsetUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import norberix.http.apps.dbnet.DBAdaptation;
import norberix.http.apps.dbnet.DataActions;
import norberix.http.apps.dynamic.WsContext;
import norberix.http.utills.GlobalData;
import norberix.http.utills.ServerResponseInfo;

public class WShandler {


    public static void Make(WebSocketFrame webSocketFrame, Channel channel) {

        String content = webSocketFrame.content().toString(CharsetUtil.UTF_8);
        Map<String, Object> mapContent = (Map) JSON.parse(content);
        String url = (String) mapContent.get("url");
        Map<String, Object> datas = new HashMap<>();

        // datas is used only when present and not an empty string; otherwise the controller
        // receives an empty map.
        if (mapContent.get("datas") != null && !mapContent.get("datas").equals("")) {
            datas = (Map<String, Object>) mapContent.get("datas");
        }

        if (url == null || url.equals("")) {
            channel.writeAndFlush(new TextWebSocketFrame("数据格式错误"));
            return;
        }
        // Only the first two segments are read, so "order/list/extra" calls method list on class
        // order.
        String[] arrurl = url.split("/");
        if (arrurl.length < 2 || arrurl[0] == null || arrurl[1] == null) {
            channel.writeAndFlush(new TextWebSocketFrame("url格式错误"));
            return;
        }

        String className = arrurl[0];
        String funcName = arrurl[1];

        if (!GlobalData.dynamicClassname.contains(className)) {
            channel.writeAndFlush(new TextWebSocketFrame("模块不存在"));
            return;
        }
        Class cls = GlobalData.dynamicControllerClass.get(className);
        Object obj = null;
        try {
            obj = cls.newInstance();
        } catch (InstantiationException e) {
            channel.writeAndFlush(new TextWebSocketFrame(ServerResponseInfo.formalException(e)));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            channel.writeAndFlush(new TextWebSocketFrame(ServerResponseInfo.formalException(e)));
        }
        // Instantiation errors have already been reported to the client, so nothing is invoked.
        if (obj == null) return;

        Method[] methods = cls.getMethods();

        for (Method method : methods) {
            if (method.getName().equals(funcName)) {
                DataActions dataActions = DBAdaptation.getDataActions();
                try {
                    WsContext wsContext = new WsContext(datas, channel, dataActions);
                    method.invoke(obj, wsContext);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    channel.writeAndFlush(new TextWebSocketFrame(ServerResponseInfo.formalException(e)));
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    channel.writeAndFlush(new TextWebSocketFrame(ServerResponseInfo.formalException(e)));
                } finally {
                    // Each invocation gets its own DataActions, closed here whether the call
                    // succeeded or threw.
                    dataActions.close();
                }
            }

        }
    }
}
