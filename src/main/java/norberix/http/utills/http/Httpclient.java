/*
 * Sends HTTP requests through Apache HttpClient 5 and returns the response body as a string, or
 * null when a call fails. The GET, POST, PUT and DELETE helpers encode name/value params as UTF-8
 * form data, and only GET places them in the query string. doPostJson serializes a fastjson object
 * into a chunked UTF-8 JSON body. Each request method builds and closes its own default client.
 * avoidSSL changes only the process-wide HttpsURLConnection default and has no effect on the
 * Apache clients built here.
 */
package norberix.http.utills.http;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;

public class Httpclient {

    // Installs a TLS context using the platform's default trust managers as the HttpsURLConnection default
    public static void avoidSSL(){
        // A failure, for example an unavailable TLS provider, is printed, and the previous default
        // socket factory stays in place.
        try{
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null,null,new SecureRandom());
            // Only HttpsURLConnection uses this factory, because HttpClients.createDefault
            // configures its own TLS and ignores it.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Appends the encoded params after "?", so the params [q=a b] turn the url u into u?q=a+b, and
     * an empty list leaves u unchanged.
     */
    public static String sendGet(String url, List<NameValuePair> params, Header... headers) {
        String res = null;
        // Every exception is swallowed here, so the caller sees null with no indication of what
        // failed.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            UrlEncodedFormEntity reqEntity = new UrlEncodedFormEntity(params, StandardCharsets.UTF_8);
            String paramsStr = EntityUtils.toString(reqEntity);
            url = params.size() > 0 ? url + "?" + paramsStr : url;
            HttpGet get = new HttpGet(url);
            for (Header header : headers) {
                get.setHeader(header);
            }
            CloseableHttpResponse resp = httpClient.execute(get);
            HttpEntity respEntity = resp.getEntity();
            res = EntityUtils.toString(respEntity);
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * A null json throws NullPointerException at toString before any client exists, and that
     * exception propagates to the caller. IOException and ParseException are handled inside the
     * method and make it return null.
     */
    public static String doPostJson(String url, JSONObject json) throws Exception {
        String res = null;
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("content-type", "application/json;charset=utf-8");
        httpPost.setHeader("Content-Encoding","utf-8");
        // Passing true sends the body with chunked transfer encoding instead of a Content-Length,
        // and "UTF-8" becomes the entity's content encoding.
        StringEntity httpEntity = new StringEntity(json.toString(), ContentType.parse("application/json;charset=utf-8"), "UTF-8",true);
        httpPost.setEntity(httpEntity);
        // Client and response are closed on every path.
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             CloseableHttpResponse resp = httpClient.execute(httpPost)) {
            HttpEntity respEntity = resp.getEntity();
            res = EntityUtils.toString(respEntity);
        } catch (IOException e) {
            // Connection and read failures print only their message to stderr, and the method then
            // returns null.
            System.err.println(e.getMessage());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return res;
    }





    /**
     * The request and its form body are built before the client exists, so only execute and the
     * body read sit inside the try.
     */
    public static String sendPost(String url, List<NameValuePair> params, Header... headers){
        String res = null;
        UrlEncodedFormEntity reqEntity = new UrlEncodedFormEntity(params, StandardCharsets.UTF_8);
        HttpPost post = new HttpPost(url);
        post.setEntity(reqEntity);
        for(Header header : headers){
            // When two headers share a name, the later one overwrites the earlier one on the
            // request.
            post.setHeader(header);
        }
        // Client and response are closed on every path; if execute throws, null is returned
        // without reading anything.
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             CloseableHttpResponse resp = httpClient.execute(post)) {
            HttpEntity respEntity = resp.getEntity();
            res = EntityUtils.toString(respEntity);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Sends the params as a form-encoded body, and any exception is swallowed, leaving null as the
     * result.
     */
    public static String sendPut(String url, List<NameValuePair> params, Header... headers){
        String res = null;
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            UrlEncodedFormEntity reqEntity = new UrlEncodedFormEntity(params, StandardCharsets.UTF_8);
            HttpPut put = new HttpPut(url);
            put.setEntity(reqEntity);
            for(Header header : headers){
                put.setHeader(header);
            }
            CloseableHttpResponse resp = httpClient.execute(put);
            HttpEntity respEntity = resp.getEntity();
            res = EntityUtils.toString(respEntity);
        } catch (Exception e) {
        }
        return res;
    }


    /**
     * Attaches the form-encoded params as the body of the DELETE request, and any failure yields
     * null without being reported.
     */
    public static String sendDelete(String url, List<NameValuePair> params, Header... headers){
        String res = null;
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            UrlEncodedFormEntity reqEntity = new UrlEncodedFormEntity(params, StandardCharsets.UTF_8);
            HttpDelete delete = new HttpDelete(url);
            delete.setEntity(reqEntity);
            for(Header header : headers){
                delete.setHeader(header);
            }
            CloseableHttpResponse resp = httpClient.execute(delete);
            HttpEntity respEntity = resp.getEntity();
            res = EntityUtils.toString(respEntity);
        } catch (Exception e) {
        }
        return res;
    }

}
