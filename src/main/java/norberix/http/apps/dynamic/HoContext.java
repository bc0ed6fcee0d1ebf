/*
 * Bundles the request, a response wrapper built from the raw response object and a data access
 * handle into the single argument that dynamic controller methods receive.
 */
package norberix.http.apps.dynamic;

import norberix.http.apps.dbnet.DataActions;
import norberix.http.apps.request.HttpRequest;
import norberix.http.apps.response.HttpResponse;
import norberix.http.apps.response.HttpResponseMain;

public class HoContext {
    public HttpRequest httpRequest;
    @Deprecated
    public DataActions dataActions;
    public HttpResponse httpResponse;

    public HoContext(DataActions dataActions, HttpRequest httpRequest,HttpResponseMain httpResponseMain){
        this.dataActions = dataActions;
        this.httpRequest = httpRequest;
        this.httpResponse = new HttpResponse(httpResponseMain);
    }



}
