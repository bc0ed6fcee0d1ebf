/*
 * Hands session reads and writes to the wrapped request, so form hooks get a session handle
 * without the request itself; DealFormHandler passes one in the hook's map.
 */
package norberix.http.apps.session;

import norberix.http.apps.request.HttpRequestWrapper;

public class SessionDeal {
    private  HttpRequestWrapper httpRequestWrapper;
    public SessionDeal(HttpRequestWrapper httpRequestWrapper) {
        this.httpRequestWrapper = httpRequestWrapper;
    }
    public  Object getSession(String key){
        return httpRequestWrapper.getSession(key);
    }
    public  void setSession(String key,Object object){
        httpRequestWrapper.setSession(key,object);
    }
}
