/*
 * Request screening built from static helpers. urlSafety rejects a URI containing a blocklisted
 * substring, then rejects percent-encoded control bytes and escapes that cannot be decoded.
 * filedSafe decides by client IP against the shared GlobalData deny and allow sets, unless the
 * security setting is 0. The IP helpers pull dotted-quad addresses out of address and header
 * strings.
 */
package norberix.http.apps.handler;

import com.alibaba.fastjson.JSON;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.FullHttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import norberix.http.utills.GlobalData;

public class Safety {
    /**
     * Case-sensitive substring tests. "/list(1)" fails on "(", "/a.com" fails on ".com", and
     * "/a/Select" passes.
     */
    public static List<String> urlSafData =
            Arrays.asList("..","/%","/2f","/etc","../","///","shell","select","where",
                    "www.",".com","sleep","function","var","return","(",")","while");
    /**
     * Matches %00 through %0F, which includes encoded CR (%0D) and LF (%0A).
     */
    private static final Pattern[] patterns = new Pattern[] {
            // Protect against HTTP Response Splitting
            Pattern.compile("%0[A-Fa-f0-9]")};
    // 定义IP地址的正则表达式
    private static final Pattern IP_PATTERN = Pattern.compile("((25[0-5]|2[0-4]\\d|[01]?\\d\\d?)\\.){3}(25[0-5]|2[0-4]\\d|[01]?\\d\\d?)");

    //URL 安全验证
    public static boolean urlSafety(String url) {
        boolean res=true;
        for(String item:urlSafData){
            if(url.contains(item)){
                res=false;
                return res;
            }
        }
        res=isUrlSafe(url);
        return res;
    }
    private static boolean isUrlSafe(String url) {
        // A null URL is rejected
        if (url == null) {
            return false;

        }
        for (Pattern pattern : patterns) {
            Matcher matcher = pattern.matcher(url);
            if (matcher.find()) {
                // FATAL: User is trying to do HTTP Response Splitting attack
                return false;
            }
        }
        // The decoded text is discarded; decoding only tests validity, and a malformed escape such
        // as "%zz" returns false.
        try {
            URLDecoder.decode(url, "UTF-8");
            return true;
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError("UTF-8 is not supported?", e);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    //拦截文件过滤地址,以及高危IP访问-
    public static boolean filedSafe(FullHttpRequest request,Channel channel) {
        // A security setting of 0 turns off every check below.
        if(GlobalData.server_conf_dom4j.getSecurity()==0){
            return true;
        }
        String referer = request.headers().get("Referer");
        referer=Safety.findIPAddressesFirst(referer);
        String clientIp=getClientIp(request,channel);
        String host=channel.localAddress().toString();//本机被访问的地址
        host=Safety.findIPAddressesFirst(host);
        GlobalData.ALLOWEIP.add(host);

        System.out.println("referer=="+referer+"|ClientIp=="+clientIp+"|host=="+host);
        //判断是是否为高危IP
        if (GlobalData.DENYIP.contains(clientIp) ) {
            return false;
        }
        //判断是否白名单
        if(referer==null){
            // With or without a Referer, the result depends only on whether the client IP is in
            // the allow set; the Referer value is extracted but not compared.
            if(GlobalData.ALLOWEIP.contains(clientIp)) return true;
            return false;
        }
     System.out.println(JSON.toJSONString(GlobalData.ALLOWEIP));

        if(!GlobalData.ALLOWEIP.contains(clientIp)){
            return false;
        }

        return true;

    }
    private static String getClientIp(FullHttpRequest request,Channel channel){
        String clientIP=channel.remoteAddress().toString();
        clientIP=Safety.findIPAddressesFirst(clientIP);//获取客户端IP
        return clientIP;
    }

    public static List<String> findIPAddresses(String input) {
        if(input==null) return new ArrayList<>();
        // 创建匹配器
        Matcher matcher = IP_PATTERN.matcher(input);

        // 创建一个列表来存储找到的IP地址
        List<String> ipList = new ArrayList<>();

        // 查找所有匹配的IP地址
        while (matcher.find()) {
            ipList.add(matcher.group());
        }

        return ipList;
    }
  /**
   * Returns the first address found, or null when there is none or the text is null.
   */
  public static String findIPAddressesFirst(String text){
        List<String> ips=Safety.findIPAddresses(text);
        return  ips.size()>0?ips.get(0):null;
  }



}
