/*
 * Keeps in-memory sessions keyed by a JSESSIONID cookie. SessionInit must run first for each
 * request: it reuses the id from the Cookie header if that id is known, otherwise it issues a new
 * id, sets the cookie on the response and rewrites the request's Cookie header. setSession and
 * getSession reparse that header and then look up the entry in the shared static map.
 */
package norberix.http.apps.session;

import io.netty.handler.codec.http.Cookie;
import io.netty.handler.codec.http.DefaultCookie;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import norberix.http.apps.request.HttpRequestWrapper;
import norberix.http.apps.response.HttpResponseWrapper;

public class SessionManager {
    //{Sessionid:{key:object}}
    private static Map<String,Map<String,Object>> session = new ConcurrentHashMap<>();
    private static final String CLIENT_COOKIE_NAME = "JSESSIONID";

    public static void SessionInit(HttpRequestWrapper request , HttpResponseWrapper response){
        String cookies = request.getAllHeaders().get("Cookie");
        String Sessionid = null;
        try{
            if(cookies !=null){
                Sessionid = findSessionid(cookies);
            }
            // An id that is absent, or not in the map (for example after a restart emptied the
            // static map), gets a fresh one.
            if(Sessionid ==null || !isHasSession(Sessionid)){
                Sessionid = UUID.randomUUID().toString();
                Cookie cookie = new DefaultCookie(CLIENT_COOKIE_NAME, Sessionid);
                cookie.setPath("/");
                response.setCookie(cookie);
                // This replaces the whole Cookie header with just the new id, so later lookups in
                // this request resolve it.
                request.getAllHeaders().set("Cookie",CLIENT_COOKIE_NAME+"="+Sessionid);
                Map<String,Object> sesionSingle = new HashMap<>();
                // Each new session starts with an inittime entry holding its creation time in
                // milliseconds.
                sesionSingle.put("inittime",System.currentTimeMillis());
                session.put(Sessionid,sesionSingle);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private static boolean isHasSession(String Sessionid) {
        Map<String,Object> sesionSingle = session.get(Sessionid);
        boolean res = (sesionSingle==null?false:true);
        return res;
    }
    //Cookie 头可带多个 cookie, 取 JSESSIONID 的值
    private static String findSessionid(String cookies) {
        for (String item : cookies.split(";")) {
            // Limit 2 keeps any '=' inside the value: "a=1; JSESSIONID=x=y" yields "x=y".
            String[] kv = item.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(CLIENT_COOKIE_NAME)) return kv[1];
        }
        return null;
    }
    public static void setSession(HttpRequestWrapper request,String key,Object object){
        String cookies = request.getAllHeaders().get("Cookie");
        String Sessionid = findSessionid(cookies);
        Map<String,Object> sesionSingle = session.get(Sessionid);
        sesionSingle.put(key,object);
    }
    public static Object getSession(HttpRequestWrapper request,String key){
        String cookies = request.getAllHeaders().get("Cookie");
        String Sessionid = findSessionid(cookies);
        Map<String,Object> sesionSingle = session.get(Sessionid);
        return sesionSingle.get(key);
    }
}
