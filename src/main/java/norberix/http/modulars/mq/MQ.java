/*
 * Runs a small topic-based message queue for one user, backed either by database tables or by the
 * `redisUtil` key-value store. The uid/token constructor calls `verify`, which loads the user's
 * type, delivery mode, push route and subscribed topic ids into fields that `sendMsg` and `getMsg`
 * later read. Sending stores the message and then walks the topic's subscribers. Each subscriber
 * of type 2 is skipped, a delivery-mode-1 subscriber gets an HTTP push, and any other subscriber,
 * or one whose push gets a null response, has the message id appended to a comma-separated pending
 * list. `getMsg` pops the first id from that list, and the config flag `mq_save` must pick the
 * same store on both sides. Read-modify-write of the id counter and the pending lists is
 * serialized on `MQ.class`.
 */
package norberix.http.modulars.mq;

import com.alibaba.druid.util.StringUtils;
import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import norberix.http.apps.dbnet.ConditionPJ;
import norberix.http.apps.dbnet.DBAdaptation;
import norberix.http.apps.dbnet.DataActions;
import norberix.http.apps.dbnet.Sequence;
import norberix.http.utills.ArrayUtill;
import norberix.http.utills.GFunctions;
import norberix.http.utills.GlobalData;
import norberix.http.utills.TimeUtill;
import norberix.http.utills.http.Httpclient;

import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;

public class MQ {
    private int uid;
    private String token;
    /**
     * User type read by `verify`: 1 makes `sendMsg` return 3, and 2 makes `getMsg` return null and
     * is skipped during fan-out.
     */
    private int utype;
    /**
     * Topics this user may send to, filled by `verify` and extended by `subscribe`; `sendMsg`
     * rejects any topic not in it.
     */
    private List<Integer> tpcids=new ArrayList<>();
    /**
     * Delivery mode from `bq_user`; subscribers stored with 1 get their messages pushed to their
     * route.
     */
    private int sbscrbtp;
    private String route;
    private DataActions dataActions;
    /**
     * Formats `creattime` values such as "2024-01-05 09:30:00" for the rows inserted by `register`
     * and `saveDataBase`.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Leaves uid, token and the loaded fields at defaults, so only `register`, which needs no
     * identity, is meaningful on this instance.
     */
    public MQ() {
        dataActions=DBAdaptation.getDataActions();
    }

    /**
     * Throws `RuntimeException` when no `bq_user` row matches both id and token, so a constructed
     * instance always holds a verified user.
     */
    public MQ(int uid ,String token){
        dataActions=DBAdaptation.getDataActions();
        this.uid=uid;
        this.token = token;
        if (!verify()){ throw new RuntimeException("verify identity fail");}
    }


   /**
    * Requires a row matching id and token; on a hit it sets `route` only when non-null and parses
    * `sbscrbtp` and `utype` directly. Subscription rows whose `tpcid` is null are skipped.
    */
   private boolean verify(){
        List<ConditionPJ> conditionPJS = ConditionPJ.inits(1, "id", "mcb_eq", String.valueOf(uid));
        conditionPJS.add(ConditionPJ.init(1,"token","mcb_eq",token));
        Map<String,Object> userMap=dataActions.gainOne("bq_user",conditionPJS);
        if (userMap!=null&&userMap.size()>0){
            if(userMap.get("route")!=null){
                route = userMap.get("route").toString();
            }
            sbscrbtp = Integer.parseInt(userMap.get("sbscrbtp").toString());
            List<ConditionPJ> conditionPJList = new ArrayList<>();
            conditionPJList.add(ConditionPJ.init(1,"uid", "mcb_eq", String.valueOf(uid)));
            List<Map<String, Object>> userSubscrpt =dataActions.getAll( "bq_user_subscrptid", conditionPJList, Sequence.init("id", 0));
            for (Map<String, Object> item : userSubscrpt) {
                if (Objects.nonNull(item.get("tpcid"))) {
                    tpcids.add(Integer.parseInt(item.get("tpcid").toString()));
                }
            }
            utype = Integer.parseInt(userMap.get("utype").toString());
            return true;
        }
        return false;
   }

    /**
     * A push subscriber (`sbscrbtp` 1) must supply a non-empty route. The token is a random UUID
     * with its 4 hyphens removed, 32 hex chars, cut to the first 20.
     */
    public User register(int sbscrbtp,String route,int utype){
        if(sbscrbtp==1){
            if(route.isEmpty()){
                throw new RuntimeException("sbscrbtp is 1, but route is empty");
            }
        }
        User user =new User();
        String token = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        String creattime = sdf.format(new Date());
        Map<String, Object> parMap =new HashMap<>();
        parMap.put("utype",utype);
        parMap.put("creattime",creattime);
        parMap.put("sbscrbtp",sbscrbtp);
        parMap.put("route",route);
        parMap.put("token",token);
        int key = dataActions.connActionInsertPr("bq_user",parMap);
        // When the insert yields no key, the returned User is the empty one created above;
        // otherwise the field map plus new id is mapped into a User through a JSON round trip.
        if(key>0){
            parMap.put("id",key);
            user= JSON.parseObject(JSON.toJSONString(parMap), User.class);
        }
        return user;
    }

    /**
     * Inserts one subscription row per topic, printing and skipping any insert that throws.
     * Returns true if at least one insert produced a key, and false for an empty list.
     */
    public boolean subscribe(List<Integer> tpcids){
        boolean flag=false;
        for(Integer tpcid:tpcids){
            Map<String, Object> parMap =new HashMap<>();
            parMap.put("tpcid",tpcid);
            parMap.put("uid",uid);
            try {
                int key=dataActions.connActionInsertPr("bq_user_subscrptid",parMap);
                if(key>0){
                    flag=true;
                    this.tpcids.add(tpcid);
                    continue;
                }
            }catch (Exception e){e.printStackTrace();}
        }

        return flag;
    }

    // 1: stored, 2: not subscribed to the topic, 3: consumers cannot send
    public int sendMsg(String msg,int tpcid){
        if (tpcids==null){
            return 2;
        }
        if(!tpcids.contains(tpcid)){
            return 2;
        }
        if(utype==1){
            return 3;
        }
        // `mq_save` 1 selects the database tables; any other value selects the key-value store
        // read by `getMsgWithMem`.
        if (GlobalData.server_conf_dom4j.getMq_save()==1){
            saveDataBase(msg,tpcid);
        }else {
            saveMem(msg, tpcid);
        }
            return 1;

    }


    /**
     * Keeps a global counter under key "msgid". Being static synchronized, it locks `MQ.class`, so
     * increments within this JVM don't interleave. A stored "41" yields 42, which is written back
     * and returned; a missing, empty or "null" value yields 1.
     */
    private static synchronized int getMsgId(){
        String str_id = GlobalData.redisUtil.getByKey("msgid");
        int id=0;
        if (str_id!=null&&str_id.length()>0&&!str_id.equals("null")){
            if (!GFunctions.isNumeric(str_id)) {
                id = 0; // counted again from 1, as when no id is stored
                ++id;
            }else {
                id= Integer.parseInt(str_id)+1;
            }
        }else{
            id=1;
        }
        System.out.println("=====id="+id);
        GlobalData.redisUtil.setKV("msgid",id+"");
        return id;
    }
    /**
     * Stores the whole Msg under "msg_<id>" and then queues the bare id per subscriber. For
     * example, a queue "3,7" plus id 9 becomes "3,7,9".
     */
    private int saveMem(String msgContent,int tpcid){
        int id = getMsgId();
        Msg msg = new Msg();
        msg.setId(id);
        msg.setTpcid(tpcid);
        msg.setCreattime(TimeUtill.nowTime());
        msg.setMsg(msgContent);
        GlobalData.redisUtil.setObject("msg_"+id,msg);

        List<Map<String, Object>> usrs = dataActions.getAll("bq_user_subscrptid", ConditionPJ.inits(1, "tpcid", "mcb_eq", tpcid + ""), Sequence.init("id", 1));
        if (usrs == null) {
            return 1;
        }
        for (Map<String, Object> item : usrs) {
            // Subscriber's uid, shadowing the field, which is the sender's uid.
            int uid = Integer.parseInt(item.get("uid").toString());

            Map<String, Object> bqUser = dataActions.gainOneById(uid, "bq_user");
            if(bqUser.get("utype").toString().equals("2"))
                continue;
            String sbscrbtp = bqUser.get("sbscrbtp").toString();
            if(sbscrbtp.equals("1")){
                String route = bqUser.get("route").toString();
                if(pushMsg(route,msg)){
                    continue;
                }
            }
                // push failed or pull subscriber: append the id to the user's queue
                // one read-modify-write of a queue at a time, as in getMsgWithMem
                synchronized (MQ.class) {
                    String queueItme=GlobalData.redisUtil.getByKey("queue_"+uid);
                    if (queueItme!=null&&queueItme.length()>0){
                        queueItme+=","+id;
                    }else{
                        queueItme=id+"";
                    }
                    GlobalData.redisUtil.setKV("queue_"+uid, queueItme);
                }
        }
        return 1;
    }
    /**
     * Posts only the message text as form field "msg". Any non-null response counts as delivered;
     * a null result makes the caller queue the message instead.
     */
    private boolean pushMsg(String route,Msg msg){
        List<NameValuePair> params=new ArrayList<>();
        params.add(new BasicNameValuePair("msg",msg.getMsg()));
        String res=  Httpclient.sendPost(route,params);

        if(res!=null){
            return true;
        }
        return false;
    }

    /**
     * Inserts the `bq_msg` row first and returns 0 without any fan-out if no key comes back. Each
     * pending subscriber's ids live in a single `msgids` column of its `bq_msg_user` row.
     */
    public int saveDataBase(String msgContent,int tpcid){
        Msg msg =new Msg();
        String creattime = sdf.format(new Date());
        Map<String, Object> parMap =new HashMap<>();
        parMap.put("msg",msgContent);
        parMap.put("tpcid",tpcid);
        parMap.put("creattime",creattime);
        int msgKey = dataActions.connActionInsertPr("bq_msg",parMap);
        if(msgKey>0){
            parMap.put("id",msgKey);
            msg= JSON.parseObject(JSON.toJSONString(parMap), Msg.class);
        } else {
            return 0;
        }

        List<ConditionPJ> conditionPJList = new ArrayList<>();
        conditionPJList.add(ConditionPJ.init(1, "tpcid", "mcb_eq", String.valueOf(tpcid)));
        List<Map<String, Object>> userSubscrpt =dataActions.getAll( "bq_user_subscrptid", conditionPJList, Sequence.init("id", 0));

        for (Map map : userSubscrpt) {
            int uid = Integer.parseInt(map.get("uid").toString());

            Map<String, Object> bqUser = dataActions.gainOneById(uid, "bq_user");
            if(bqUser.get("utype").toString().equals("2"))
                continue;
            String sbscrbtp = bqUser.get("sbscrbtp").toString();
            if(sbscrbtp.equals("1")){
                String route = bqUser.get("route").toString();
                if(pushMsg(route,msg)){
                    continue;
                }
            }

            // one read-modify-write of a user's msgids at a time, as in getMsgWithBase
            synchronized (MQ.class) {
                List<ConditionPJ> conditionPJS = ConditionPJ.inits(1, "uid", "mcb_eq", uid + "");
                Map<String, Object> bqMsgUser=dataActions.gainOne("bq_msg_user",conditionPJS);

                Map<String, Object> parMuMap = new HashMap<>();
                try {
                    // With an existing row, "5" plus key 8 becomes "5,8" and an empty column
                    // becomes "8"; without a row, one is inserted holding "8".
                    if (bqMsgUser != null && !bqMsgUser.isEmpty()) {
                        String msgids = "";
                        if(bqMsgUser.get("msgids").toString().equals("")){
                            msgids = msgKey + "";
                        }else{
                            msgids = bqMsgUser.get("msgids") + "," + msgKey;
                        }

                        parMuMap.put("uid",uid );
                        parMuMap.put("msgids", msgids);
                        dataActions.updateByIdbo(parMuMap,bqMsgUser.get("id"),"bq_msg_user");

                    }else {
                        parMuMap.put("uid",uid );
                        parMuMap.put("msgids", msgKey);
                        dataActions.connActionInsertPr("bq_msg_user",parMuMap);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        return 1;
    }

    /**
     * Producers (`utype` 2) get null. Otherwise it returns the oldest pending message, or null
     * when none is pending.
     */
    public Msg getMsg(){

        if(utype==2){
            System.out.println("生产者不能获取消息,用户id="+uid);
            return null;
        }
        Msg msg =null;
        if(GlobalData.server_conf_dom4j.getMq_save()==1){
             msg = getMsgWithBase(uid);
        }else{
            msg =getMsgWithMem(uid);

        }
        return  msg;


    }

    /**
     * Takes the first id in the list, loads that `bq_msg` row and removes the id from the list,
     * all under the class lock.
     */
    private Msg getMsgWithBase(int uid){
        Msg msg;
        synchronized (MQ.class) {
            List<ConditionPJ> conditions = new ArrayList<ConditionPJ>();
            conditions.add(ConditionPJ.init(1, "uid", "mcb_eq", String.valueOf(uid)));
            Map<String, Object> bqMsgUser = dataActions.gainOne( "bq_msg_user", conditions);
            if (bqMsgUser == null || bqMsgUser.isEmpty()) {
                return null;
            }
            String msgids = String.valueOf(bqMsgUser.get("msgids"));
            String[] split_msgids = msgids.split(",");
            List<ConditionPJ> conditionPJS = ConditionPJ.inits(1, "id", "mcb_eq", split_msgids[0]);
            Map<String, Object> msgMap=dataActions.gainOne( "bq_msg",conditionPJS);
            msg = JSON.parseObject(JSON.toJSONString(msgMap), Msg.class);
            // drop the consumed id from the list and tidy the separators
            msgids=msgids.replaceAll("\\b"+split_msgids[0]+"\\b","");
            String newmsgids = msgids.replaceAll(",+", ",").replaceAll("^,|,$", "");
            // An emptied list deletes the row, so the next call finds no row and returns null.
            if (StringUtils.isEmpty(newmsgids)){
                dataActions.deleteById(bqMsgUser.get("id"),"bq_msg_user");
            }else{
                Map<String, Object> parMuMap = new HashMap<>();
                parMuMap.put("msgids", newmsgids);
                dataActions.updateByIdbo(parMuMap,bqMsgUser.get("id"),"bq_msg_user");
            }
            return msg;
        }
    }
// static, so that it locks MQ.class as getMsgId and the queue appends of saveMem do
private static synchronized Msg getMsgWithMem(int uid){
    // With queue "3,7,9" this returns the object under "msg_3" and stores "7,9"; a single-id queue
    // has its key deleted. The "msg_" entry stays, since other subscribers may still hold that id.
    String queue=GlobalData.redisUtil.getByKey("queue_"+uid);
    if (queue!=null&&queue.length()>0){
        String[] queue_array = queue.split(",");
        if (queue_array.length>0){
            String msgid = queue_array[0];
                Msg msg = (Msg) GlobalData.redisUtil.getObject("msg_"+msgid);
                String[] newqueue_array = Arrays.copyOfRange(queue_array, 1, queue_array.length);
                if(newqueue_array.length>0){
                    String newqueue = ArrayUtill.converArrToStr(newqueue_array, ",");
                    GlobalData.redisUtil.setKV("queue_"+uid,newqueue);
                }else{
                    GlobalData.redisUtil.deleteKey("queue_"+uid);
                }
                return msg;
        }
    }
    return null;
}

    @Override
    protected void finalize(){

        // Releases the data-access handle only when the garbage collector finalizes this instance,
        // so the timing of the release is not fixed.
        if(dataActions!=null){
            dataActions.close();
        }
    }
}
