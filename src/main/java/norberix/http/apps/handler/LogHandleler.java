/*
 * Records one request in the vun_system_log table and decides whether it must be blocked. The
 * constructor snapshots headers, parameters, URI, URI segments, the admin session value and the
 * configured log level. logAction then grades the parameters' JSON text by substring matching and
 * chooses whether to insert a row. Grade 3 means block, grade 2 means log only, and grade 1 rows
 * depend on the log level.
 */
package norberix.http.apps.handler;

import com.alibaba.fastjson.JSON;

import io.netty.handler.codec.http.HttpHeaders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import norberix.http.apps.dbnet.DBAdaptation;
import norberix.http.apps.dbnet.DataActions;
import norberix.http.apps.request.HttpRequestWrapper;
import norberix.http.utills.GlobalData;
import norberix.http.utills.IpUtill;
import norberix.http.utills.TimeUtill;

public class LogHandleler {
    private String url;
    private Map<String,String> Params;
    private DataActions dataActions;
    private String[] uriarr;
    private Map<String, Object> admin;
    /**
     * Log level 1 stores every request and level 2 stores only requests with an admin uid above 0.
     * Grade 2 and 3 events are stored whatever the level.
     */
    int log;
    HttpHeaders httpHeaders;
    public LogHandleler(HttpRequestWrapper httpRequestWrapper) {
        httpHeaders=httpRequestWrapper.getAllHeaders();
        dataActions= DBAdaptation.getDataActions();
        Params=httpRequestWrapper.getParams();
        url=httpRequestWrapper.getUri();
        uriarr=httpRequestWrapper.getUILArray();
        Object oadmin=httpRequestWrapper.getSession("admin");
        if(oadmin!=null||!"".equals(oadmin)) {
            try {
                // A session value that is not a Map throws ClassCastException here; it is caught
                // and leaves admin null.
                admin= (Map<String, Object>) httpRequestWrapper.getSession("admin");
            } catch (Exception e) {
                System.out.println("日志模块数据转化异常");
            }
        }
        log= GlobalData.server_conf_dom4j.getLog();
    }
    public  boolean logAction(){
        int uid=0;String p=null;
        int secrGrade=1;int type=1;
        String msg=null;
        Map<String,String> secr=null;
        if(admin!=null){
            // The admin map's id is parsed from its string form; a non-numeric id throws
            // NumberFormatException.
            uid=Integer.parseInt(admin.get("id").toString());
        }
        if(uriarr.length<=0){
            type=1;
        }else if(uriarr[1].equals(GlobalData.Horpcitfs)){
            type=2;
        }else{
            type=3;
        }
        if(Params!=null){
            p=JSON.toJSONString(Params);
        }
        // An empty parameter map serialises to "{}" and is not checked. Example: {"q":"select 1"}
        // contains "select", so it gets grade 2 and is logged but not blocked.
        if(p!=null&&!p.equals("{}")) {
            secr = checkSecur(p);
            if (secr != null) {
                secrGrade = Integer.parseInt(secr.get("grade"));
                msg = secr.get("msg");
            }
        }
        //传送包含危险字符URL处理，直接拦截
        if (secrGrade==3) {
            insertLog(url,p,uid,type,secrGrade,msg);
            return true;
        }
        if (secrGrade==2) {
            insertLog(url,p,uid,type,secrGrade,msg);
            return false;
        }

        if(log==1){
            insertLog(url,p,uid,type,secrGrade,msg);
            return false;
        }
        //默认登录日志记录
        if(log==2 && uid>0){
            insertLog(url,p,uid,type,secrGrade,msg);
            return false;
        }
        return false;
    }

    /**
     * Warnings are checked first and dangerous strings second, so a grade 3 match overrides grade
     * 2. Matching is a case-sensitive substring test on the whole JSON text, keys included.
     * Example: {"a":"x or 1=1"} gives grade 3 with msg "1=1", because "1=1" comes earlier in the
     * list than "or 1=1".
     */
    private Map<String,String> checkSecur(String p) {
        Map<String,String>  res=new HashMap<>();
        int grade=1;String msg=null;
        List<String> warn=warnStr();
        List<String> dangerouse=dangerouseStr();
        for(String itme:warn){
            if(p.contains(itme)){
                grade=2;
                msg=itme;
                break;
            }
        }
        for(String itme:dangerouse){
            if(p.contains(itme)){
                grade=3;
                msg=itme;
                break;
            }
        }
        res.put("grade",grade+"");res.put("msg",msg);
        return res;
    }

    private List<String> warnStr(){
        List<String> wstr=new ArrayList<>();
        wstr.add("select");
        wstr.add("alert");
        wstr.add("javascript");
        wstr.add("escapeJavascript");
        wstr.add("evil");
        return wstr;
    }
    private List<String> dangerouseStr(){
        List<String> dangerouse=new ArrayList<>();
        dangerouse.add("update");
        dangerouse.add("1=1");
        dangerouse.add("or 1=1");
        return dangerouse;
    }
    //日志数据存储
    private void insertLog(String url, String pares, int uid,int type,int event,String eventmsg) {
        Map<String,Object> set=new HashMap<>();
        set.put("uip", IpUtill.getRealIp(httpHeaders));
        set.put("url",url);
        set.put("pares",pares);
        set.put("uid",uid);
        set.put("type",type);
        set.put("event",event);
        set.put("eventmsg",eventmsg);
        set.put("sendtime", TimeUtill.nowTime());
        dataActions.connActionInsert("vun_system_log",set);
    }
}
