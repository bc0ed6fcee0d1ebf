package norberix.http.apps.session;

import io.netty.handler.codec.http.Cookie;
import io.netty.handler.codec.http.DefaultCookie;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import norberix.http.apps.request.HttpRequestWrapper;
import norberix.http.apps.response.HttpResponseWrapper;

public class SessionManager {
    //{Sessionid:{key:object}}
    private static Map<String,Map<String,Object>> session = new HashMap<>();
    private static final String CLIENT_COOKIE_NAME = "JSESSIONID";

    public static void SessionInit(HttpRequestWrapper request , HttpResponseWrapper response){
        String cookies = request.getAllHeaders().get("Cookie");
        String Sessionid = null;
        try{
            if(cookies !=null){
                Sessionid = cookies.split("=")[1];
            }
            if(Sessionid ==null || !isHasSession(Sessionid)){
                Sessionid = UUID.randomUUID().toString();
                Cookie cookie = new DefaultCookie(CLIENT_COOKIE_NAME, Sessionid);
                cookie.setPath("/");
                response.setCookie(cookie);
                request.getAllHeaders().set("Cookie",CLIENT_COOKIE_NAME+"="+Sessionid);
                Map<String,Object> sesionSingle = new HashMap<>();
                long localDateTime = System.currentTimeMillis();
                sesionSingle.put("inittime",localDateTime);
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
    public static void setSession(HttpRequestWrapper request,String key,Object object){
        String cookies = request.getAllHeaders().get("Cookie");
        String Sessionid = cookies.split("=")[1];
        Map<String,Object> sesionSingle = session.get(Sessionid);
        sesionSingle.put(key,object);
    }
    public static Object getSession(HttpRequestWrapper request,String key){
        String cookies = request.getAllHeaders().get("Cookie");
        String Sessionid = cookies.split("=")[1];
        Map<String,Object> sesionSingle = session.get(Sessionid);
        return sesionSingle.get(key);
    }
}
