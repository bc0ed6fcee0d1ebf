/*
 * Sends one-shot HTTP GET, POST and PUT requests carrying JSON, XML, multipart files or query
 * parameters, and returns the response body as a string. Each public method builds its own default
 * client, executes a single request, reads the whole body with EntityUtils and passes it through
 * resStr, which re-decodes the text when the server sends no Content-Type. Multipart methods
 * resolve every parameter value through uploadFile against the upload directory in rootPath, the
 * only state shared between calls. Most failures are caught and returned as the exception's text,
 * so an error and a real body arrive as the same type.
 */
package norberix.http.utills.http;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import norberix.http.utills.GlobalData;

import org.apache.commons.lang.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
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
import org.apache.hc.core5.net.URLEncodedUtils;

/**
 * Httpclient 请求:
 * 1.get
 * 2.post
 * 3.put
 */
public class Httpclient2 {

    /**
     * Read once when the class is first initialised, so GlobalData's server configuration must
     * already be loaded by then; if this lookup throws, the class fails to initialise and none of
     * its methods can be used.
     */
    static String rootPath = GlobalData.server_conf_dom4j.getUploaddir();

    /**
     * Although Exception is declared, I/O and parse errors are caught below and returned as text
     * rather than thrown.
     */
    public static String doPostJson(String url, JSONObject json) throws Exception {
        String res = null;
        HttpPost httpPost = new HttpPost(url);

        httpPost.setHeader("content-type", "application/json;charset=utf-8");
        httpPost.setHeader("Content-Encoding", "utf-8");

        // The content type's charset fixes how the JSON text becomes bytes, and the final true
        // asks for a chunked body, so no Content-Length is computed up front.
        StringEntity httpEntity = new StringEntity(json.toString(),
                ContentType.parse("application/json;charset=utf-8"), "UTF-8", true);
        httpPost.setEntity(httpEntity);

        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             CloseableHttpResponse resp = httpClient.execute(httpPost)) {
            HttpEntity respEntity = resp.getEntity();
            res = EntityUtils.toString(respEntity);
            // Returning here skips the catch blocks; the trailing return is reached only after an
            // exception.
            return resStr(resp, res);
        } catch (IOException e) {
            res = ExceptionUtil.toString(e);
        } catch (ParseException e) {
            res = ExceptionUtil.toString(e);
        }
        return res;
    }

    /**
     * 执行指定的post请求，提交xml数据
     * 
     * @param urlString 请求完整url
     * @return
     */
    public static String doPostXMl(String urlString, String paramXml) {
        String res = "";
        HttpPost httpPost = new HttpPost(urlString);
        httpPost.setHeader("Content-type", "application/xml");
        StringEntity entity = new StringEntity(paramXml);
        httpPost.setEntity(entity);
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             CloseableHttpResponse response = httpClient.execute(httpPost)) {
            HttpEntity responseEntity = response.getEntity();
            res = EntityUtils.toString(responseEntity);
            String content = resStr(response, res);
            // toString has already read the body to its end, so this only releases what is left of
            // the stream before try-with-resources closes the response and client.
            EntityUtils.consume(responseEntity);
            return content;
        } catch (IOException e) {
            res = ExceptionUtil.toString(e);
        } catch (ParseException e) {
            res = ExceptionUtil.toString(e);
        }
        return res;
    }

    /**
     * 执行指定的post请求，上传文件
     * 
     * @param urlString 请求完整url
     * @param params    参数名与上传目录下的文件相对路径
     * @return
     */
    public static String doPostFile(String urlString, List<NameValuePair> params) {
        String res = "";
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPost httpPost = new HttpPost(urlString);
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // 动态传入参数名和参数值 其中的参数名要和接口中方法定义的参数名一样
            params.stream().forEach(it -> {
                File file = uploadFile(it.getValue());
                builder.addBinaryBody(it.getName(), file, ContentType.DEFAULT_BINARY, file.getName());
            });
            HttpEntity fileEntity = builder.build();
            httpPost.setEntity(fileEntity);

            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                HttpEntity responseEntity = response.getEntity();
                res = EntityUtils.toString(responseEntity);
                return resStr(response, res);
            }
        } catch (Exception e) {
            res = ExceptionUtil.toString(e);
            return res;
        }
    }

    /**
     * 执行指定的put请求，提交xml数据
     * 
     * @param urlString 请求完整url
     * @return
     */
    public static String doPutXMl(String urlString, String xmlParam) {
        // 设置http连接url
        String res = "";
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpPut httpPut = new HttpPut(urlString);
        httpPut.setHeader("Content-Type", "application/xml");
        StringEntity entity = new StringEntity(xmlParam);
        httpPut.setEntity(entity);
        try {
            CloseableHttpResponse response = httpClient.execute(httpPut);
            res = EntityUtils.toString(response.getEntity());
            String content = resStr(response, res);
            response.close();
            return content;
        } catch (Exception e) {
            res = ExceptionUtil.toString(e);
        } finally {
            try {
                httpClient.close();
            } catch (IOException e) {
                res = ExceptionUtil.toString(e);
            }
        }
        return res;
    }

    /**
     * 执行指定的put请求，并上传文件
     * 
     * @param urlString 请求完整url
     * @param params    参数名与上传目录下的文件相对路径
     * @return
     */
    public static String doPutformdata(String urlString, List<NameValuePair> params) {
        String res = "";
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPut httpPut = new HttpPut(urlString);
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            params.stream().forEach(it -> {
                File file = uploadFile(it.getValue());
                // The part's filename is the file's name after a UTF-8 encode and decode round
                // trip, while the field name comes from the pair's name.
                byte[] utf8name = file.getName().getBytes(StandardCharsets.UTF_8);
                String name = null;
                try {
                    name = new String(utf8name, "utf-8");
                } catch (java.io.UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                builder.addBinaryBody(it.getName(), file, ContentType.DEFAULT_BINARY, name);
            });

            HttpEntity multipartEntity = builder.build();
            httpPut.setEntity(multipartEntity);
            CloseableHttpResponse response = httpClient.execute(httpPut);
            HttpEntity responseEntity = response.getEntity();
            res = EntityUtils.toString(responseEntity);
            String content = resStr(response, res);
            response.close();
            return content;
        } catch (Exception e) {
            res = ExceptionUtil.toString(e);
            return res;
        }
    }



    /**
     * get请求
     */
    public static String sendGet(String url, List<NameValuePair> params, Header... headers) {
        String res = null;
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            // The pairs are form-encoded and read back as a string, so [a=1, b="x y"] gives
            // "a=1&b=x+y", and the URL becomes url?a=1&b=x+y; with an empty list the URL is left
            // without a '?'.
            UrlEncodedFormEntity reqEntity = new UrlEncodedFormEntity(params, StandardCharsets.UTF_8);
            String paramsStr = EntityUtils.toString(reqEntity);
            url = params.size() > 0 ? url + "?" + paramsStr : url;
            HttpGet get = new HttpGet(url);
            // setHeader replaces any earlier header of the same name, so when two passed headers
            // share a name the later one wins.
            for (Header header : headers) {
                get.setHeader(header);
            }
            CloseableHttpResponse resp = httpClient.execute(get);
            HttpEntity respEntity = resp.getEntity();
            res = EntityUtils.toString(respEntity);
            return resStr(resp, res);
        } catch (Exception e) {
            // Unlike the other methods, no exception text is returned: the result is whatever res
            // held, which is null when the failure came before the body was read.
            return res;
        }
    }

    /**
     * 执行指定的put请求，提交json数据
     * 
     * @param urlString  请求完整url
     * @param jsonObject 请求的json数据
     * @return
     */
    public static String doPutJson(String urlString, JSONObject jsonObject) {
        String res = "";
        // The client is created outside the try so the finally block can close it whether the
        // request succeeded or threw.
        CloseableHttpClient httpClient = HttpClients.createDefault();
        try {
            HttpPut httpPut = new HttpPut(urlString);
            StringEntity entity = new StringEntity(jsonObject.toString(), ContentType.parse("application/json"));
            httpPut.setEntity(entity);
            CloseableHttpResponse response = httpClient.execute(httpPut);
            res = EntityUtils.toString(response.getEntity());
            String content = resStr(response, res);
            response.close();
            return content;
        } catch (Exception e) {
            res = ExceptionUtil.toString(e);
        } finally {
            try {
                // As in doPutXMl, a close failure replaces the result only on the path where the
                // try block did not already return.
                httpClient.close();
            } catch (IOException e) {
                res = ExceptionUtil.toString(e);
            }
        }
        return res;
    }

    /**
     * get请求，传递的参数是带中文的，需要将此类参数转码
     *
     * @param urlString ,请求完整url
     * @param params    ,请求参数
     * @param headers   ,请求头
     * @return
     */
    public static String doGetUrlEncode(String urlString, List<NameValuePair> params, Header... headers) {
        String res = "";
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            // Form-style encoding turns spaces into '+' and non-ASCII characters into
            // percent-encoded UTF-8 bytes, e.g. k="a b" becomes k=a+b.
            String query = URLEncodedUtils.format(params, StandardCharsets.UTF_8);
            // The '?' is appended even when params is empty, giving a URL that ends in a bare '?'.
            HttpGet httpGet = new HttpGet(urlString + "?" + query);
            for (Header header : headers) {
                httpGet.setHeader(header);
            }
            CloseableHttpResponse response = httpClient.execute(httpGet);
            res = EntityUtils.toString(response.getEntity());
            return resStr(response, res);

        } catch (Exception e) {
            res = ExceptionUtil.toString(e);
            return res;
        }
    }

    /**
     * get请求 ,传递的参数为xml，需要将参数设置到请求体内
     *
     * @param urlString ,请求完整url
     * @param xmlParam  ,请求体参数xml
     * @return
     */
    public static String doGetXMl(String urlString, String xmlParam) {
        String res = "";
        CloseableHttpClient httpClient = HttpClients.createDefault();
        try {
            HttpGet httpGet = new HttpGet(urlString);
            // The XML is attached as the GET request's body with an application/xml type instead
            // of being put in the query string.
            StringEntity entitys = new StringEntity(xmlParam, ContentType.parse("application/xml"));
            httpGet.setEntity(entitys);
            CloseableHttpResponse response = httpClient.execute(httpGet);
            try {
                HttpEntity entity = response.getEntity();
                // When the response has no entity nothing is returned here, and the method falls
                // through to return the empty string.
                if (entity != null) {
                    res = EntityUtils.toString(entity);
                    return resStr(response, res);
                }
            } finally {
                // Closing the response in its own finally releases it before the client is closed,
                // including on the early return above.
                response.close();
            }
        } catch (Exception e) {
            res = ExceptionUtil.toString(e);
        } finally {
            try {
                httpClient.close();
            } catch (IOException e) {
                res = ExceptionUtil.toString(e);
            }
        }
        return res;
    }

    /**
     * Joins rootPath and the relative path, then compares both after making them absolute and
     * normalising away "." and "..", so "a/../b.txt" resolves to rootPath/b.txt and is accepted.
     */
    private static File uploadFile(String relativePath) {
        String filePath = rootPath + File.separator + relativePath;
        Path base = Paths.get(rootPath + File.separator).toAbsolutePath().normalize();
        Path target = Paths.get(filePath).toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so with rootPath /data/up the path
        // "../etc/x" normalises to /data/etc/x and throws, and a sibling such as /data/upload2 is
        // not treated as inside /data/up.
        if (!target.startsWith(base)) {
            throw new IllegalArgumentException("File path is outside the upload directory: " + relativePath);
        }
        return new File(filePath);
    }

    /**
     * Returns the body unchanged when the response names a non-empty Content-Type; otherwise it
     * tries to recover UTF-8 text from a string whose bytes were each read as one Latin-1
     * character.
     */
    private static String resStr(CloseableHttpResponse response, String res) {
        Header contentTypeHeader = response.getFirstHeader("Content-Type");
        String content = res;
        if (contentTypeHeader == null || StringUtils.isEmpty(contentTypeHeader.getValue())) {
            // Logs the header's value, or null when the header is missing, to standard output
            // before re-decoding.
            System.out.println("Content-Type: " + (contentTypeHeader == null ? null : contentTypeHeader.getValue()));
            String chineseStr = res.replace("\\\\u", "").replace("\\", "");
            try {
                // Each character of res is turned back into one ISO-8859-1 byte and the bytes are
                // read as UTF-8, so three characters holding the bytes E5 8C 97 become the single
                // character 北.
                chineseStr = new String(res.getBytes("ISO-8859-1"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            content = chineseStr;
        }
        return content;
    }
}
