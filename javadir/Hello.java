/*
 * Sample controller whose say method returns the request's name parameter as JSON under the key
 * hello.
 */
import norberix.http.annotation.ExcludeL;
import norberix.http.apps.dynamic.HoContext;

/**
 * 示例控制器: POST /{接口前缀}/Hello/say, actype=10&data={"name":"..."}
 */
public class Hello {
    @ExcludeL
    public String say(HoContext hoContext) {
        return "{\"hello\":\"" + hoContext.httpRequest.getParams().get("name") + "\"}";
    }
}
