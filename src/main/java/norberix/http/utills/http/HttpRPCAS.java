/*
 * Sends HTTP requests with Apache HttpClient 5 and returns the response body as a string, or null
 * when the call fails. Each static method builds a fresh default client, encodes the name/value
 * params as UTF-8 form data and copies the given headers onto the request. GET puts the encoded
 * params into the query string, while POST, PUT and DELETE send them as the request body. GET, PUT
 * and DELETE discard exceptions silently, whereas POST prints stack traces.
 */
package norberix.http.utills.http;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;

public class  HttpRPCAS {


    /**
     * Form encoding joins the pairs with "&" and writes spaces as "+", so the params [a=1, b=x y]
     * turn the url u into u?a=1&b=x+y.
     */
    public static String sendGet(String url, List<NameValuePair> params, Header... headers){
        String res = null;
        // Any exception, whether from encoding, execute or reading the body, is swallowed, leaving
        // res null.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            UrlEncodedFormEntity reqEntity = new UrlEncodedFormEntity(params, StandardCharsets.UTF_8);
            String paramsStr = EntityUtils.toString(reqEntity);
            // An empty params list leaves the url untouched, so no trailing "?" is added.
            url = params.size() > 0 ? url + "?" + paramsStr :  url;
            HttpGet get = new HttpGet(url);
            // setHeader overwrites an earlier header with the same name, so when names repeat, the
            // last header passed wins.
            for(Header header : headers){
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
     * Handles failures in two separate stages: if execute throws, the stack trace is printed and
     * null is returned, and if reading the body fails, the trace is printed and null is returned.
     */
    public static String sendPost(String url, List<NameValuePair> params, Header... headers){
        String res = null;
        CloseableHttpClient httpClient = HttpClients.createDefault();
        UrlEncodedFormEntity reqEntity = new UrlEncodedFormEntity(params, StandardCharsets.UTF_8);
        HttpPost post = new HttpPost(url);
        post.setEntity(reqEntity);
        for(Header header : headers){
            post.setHeader(header);
        }
        CloseableHttpResponse resp = null;
        try {
            resp = httpClient.execute(post);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when execute threw, because there is then no response entity to read.
        if (resp == null) {
            return res;
        }
        HttpEntity respEntity = resp.getEntity();
        try {
            res = EntityUtils.toString(respEntity);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Sends the params as a form-encoded request body rather than in the query string, and, as
     * with GET, any failure is swallowed and yields null.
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
     * Attaches the form-encoded params as the body of the DELETE request, so the server receives
     * them in the entity rather than in the url.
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
