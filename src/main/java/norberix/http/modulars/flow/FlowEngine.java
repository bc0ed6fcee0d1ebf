/*
 * Runs approval workflows whose definition is one wf_flows row, with its node graph stored as JSON
 * in "flsets" and parsed once into nodeList by the constructor. start creates a wf_task row
 * (status 0) and dispatches to the children of the type 1 node. pass and noPass close approvers'
 * rows in wf_task_current (act 0 open, act 1 done), log to wf_opinion, may run a bound
 * FlowHandler, and then advance, end or restart the task. nextNode does the routing: child flows
 * (type 3), conditional branches (type 4), end nodes (type 7) and approval nodes, including joins
 * that wait on parallel branches. endDeal writes the final status, and on a pass it resumes parent
 * flows and writes the task's dataset onto the business record.
 */
package norberix.http.modulars.flow;

import com.alibaba.druid.util.StringUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.stream.Collectors;

import norberix.http.apps.dbnet.ConditionPJ;
import norberix.http.apps.dbnet.DBAdaptation;
import norberix.http.apps.dbnet.DataActions;
import norberix.http.apps.dbnet.Sequence;
import norberix.http.modulars.auto.FlowHandler;
import norberix.http.utills.ArrayUtill;
import norberix.http.utills.GlobalData;
import norberix.http.utills.TimeUtill;

public class FlowEngine {
    /**
     * Each engine gets its own DataActions at construction, and every read and write below goes
     * through it.
     */
    private DataActions dataActions = DBAdaptation.getDataActions();

    /**
     * The wf_flows row for this engine; later code reads its "id", "mark", "datatitlefield" and
     * "flsets" columns.
     */
    private Map<String, Object> wkflow;

    /**
     * Parsed once in the constructor; every lookup by id, type, batchid or pids scans this list.
     */
    private List<Node> nodeList;

    /**
     * Set by unapprovedParallelNodes just before it calls getPnode2Parallel, which reads it during
     * recursion as the batch at which the upward walk stops.
     */
    private int pbatchid;

    /**
     * Rejects a non-positive fid, and a flow row that comes back empty, by throwing
     * java.lang.Error rather than an exception, so a caller's catch (Exception) does not catch
     * either.
     */
    public FlowEngine(int fid){

        if (fid <= 0) {
            throw  new Error("parameter error");
        }

        wkflow = dataActions.gainOneById(fid + "", "wf_flows");

        if (wkflow.isEmpty()) {
            throw  new Error("flow is not existent");
        }

       nodeList = getNodeList(wkflow);

    }

    /**
     * Returns 1002 for a non-positive uid or dataid, 1001 once the task is stored and dispatched,
     * and 1003 if the insert or the dispatch throws. The title lookup runs before the try, so its
     * exceptions reach the caller.
     */
    public int start (int uid, int dataid, String dataset){

        if (uid <= 0 || dataid <= 0){
            return 1002;
        }

        Map<String, Object> wfTask = new HashMap<>();
        wfTask.put("fid", wkflow.get("id"));
        wfTask.put("dataid", dataid);
        wfTask.put("dataset", dataset);

        // The title is the value of the column named by datatitlefield, taken from the record
        // dataid in the table that the flow's mark maps to.
        String datatitle = getDataTitle( wkflow.get("mark").toString(),dataid, wkflow.get("datatitlefield").toString());
        wfTask.put("datatitle", datatitle);

        wfTask.put("ctime", TimeUtill.nowTime());
        // 0 marks an open task. endDeal later writes 1 for passed or 2 for ended without passing.
        wfTask.put("status", 0);
        wfTask.put("uid", uid);

        try {

            // The generated id is put back into wfTask because nextNode and everything it calls
            // read the task id from this map.
            int wfTask_id = dataActions.connActionInsertPr("wf_task", wfTask);

            wfTask.put("id", wfTask_id);

            // The type 1 node is the start node. Dispatch begins with its children, not with the
            // node itself.
            Node node = nodeList.stream().filter(s -> s.getType() == 1).findFirst().orElse(null);
            nextNode(node, wfTask);

            return  1001;
        }catch (Exception e){
            e.printStackTrace();
            return 1003;
        }
    }

    /***
     * 重新启动流程-应用于单次不通过再次启动流程
     * @param wfTask
     */
    public void  reStart(Map<String, Object> wfTask){

        if (wfTask == null){
            new Thread("任务为空");
        }

        // Dispatches again from the start node with the existing task, so the new wf_task_current
        // rows share the old tid.
        Node node = nodeList.stream().filter(s -> s.getType() == 1).findFirst().orElse(null);
        nextNode(node, wfTask);

    }

    /**
     * Returns 1002 for bad parameters, 1001 on success and 1007 for any exception. An unknown ndid
     * leaves node null, so that call also ends with 1007.
     */
    public int noPass(int taskid, String content, int uid, String sign, int ndid){

        if (taskid <= 0 || uid <= 0 || content == null|| ndid <= 0) {
            return 1002;
        }

        try{
            Map<String, Object> wfTask = dataActions.gainOneById(taskid, "wf_task");

            Node node = nodeList.stream().filter(s -> s.getId() == ndid).findFirst().orElse(null);
            List<Suids> suidsList = new ArrayList<>();
            // Only the rejecting user's own row is closed. Other approvers' rows on this node are
            // left as they are.
            suidsList.add(Suids.SuidsIni(1,uid));
            passUser(suidsList, ndid, taskid+"");

            // With redeal 1 the task ends with status 2. Otherwise the flow is dispatched again
            // from the start node.
            if (node.getRedeal() == 1) {
                endDeal(wfTask,2);
            }
            else {
                reStart(wfTask);
            }

            // A node with no events JSON gets executeType 0 and an empty class name, so no handler
            // runs. executeType 2 binds a handler to rejection, and pass uses 1 for approval.
            Map<String, Object> events  =  JSON.parseObject(Objects.toString(node.getEvents(), "{\"executeType\":0,\"bindClassName\":\"\"}"), Map.class);
            int executeType = Integer.parseInt(String.valueOf(events.get("executeType")));
            String bindClassName = String.valueOf(events.get("bindClassName"));
            if (!bindClassName.isEmpty() && executeType == 2) {

                flowEvent( bindClassName,  wfTask,  uid);

            }

            // Opinion type 2 records a rejection. pass logs type 1, and nextNode logs type 3 with
            // uid 0 for an unmet branch condition.
            logOpinion(uid, taskid, 2, ndid ,content, sign);

            return 1001;
        }catch (Exception e){
            return 1007;
        }
    }

    /**
     * Returns 1001 on success, 1002 for bad parameters, 10013 for an unknown node, 10014 when uid
     * is not an approver of the node, 10015 when the task has ended or uid has no open row on the
     * node (not its turn yet, or already handled), and 1006 on an exception. The flow advances
     * only when ifPassSingleNodeDeal returns 1. Otherwise only the opinion is logged.
     */
    public int pass(int taskid, String content, int uid, int ndid, String sign){

        if (taskid <= 0 || uid <= 0 || content == null|| ndid <= 0) {
            return 1002;
        }

        // Loaded before the try, so a lookup failure here propagates instead of returning 1006.
        Map<String, Object> wfTask = dataActions.gainOneById(taskid, "wf_task");

        Node node = nodeList.stream().filter(s -> s.getId() == ndid).findFirst().orElse(null);

        if (node == null){
            return 10013;
        }

        // The allowed approvers are resolved again on each call from the initiator's organisation
        // chain and the node's settings, not read from stored rows.
        List<Suids> suidsList = getUidsByOidRid(node, wfTask);
        Suids suids = suidsList.stream().filter(s -> s.getUid() == uid).findFirst().orElse(null);

        if (suids == null){
            return 10014;
        }

        // Only an open task (status 0) in which uid still has an open row (act 0) on the node.
        List<ConditionPJ> openRow = ConditionPJ.inits(1, "uid", "mcb_eq", uid + "");
        openRow.add(ConditionPJ.init(1, "ndid", "mcb_eq", ndid + ""));
        openRow.add(ConditionPJ.init(1, "tid", "mcb_eq", taskid + ""));
        openRow.add(ConditionPJ.init(1, "act", "mcb_eq", "0"));
        // status is compared as text so the check holds whatever numeric type the driver returns.
        // A count of "0" means this user has no open row on this node for this task.
        if (!"0".equals(String.valueOf(wfTask.get("status"))) || "0".equals(dataActions.gainCount("wf_task_current", openRow).get("total").toString())) {
            return 10015;
        }

        try{

            int res = ifPassSingleNodeDeal(node, wfTask, uid);  //是否满足通过该审核节点条件:预期返回值为1
            if (res == 1) {

                // A passing type 5 node closes every resolved approver's rows on the other nodes
                // of its batch, so those sibling branches stop waiting for approval.
                if (node.getType() == 5) {

                    List<Node> nodes = passBrotherNode(node);
                    for (Node itemNode: nodes) {

                        List<Suids> uidsByOidRid = getUidsByOidRid(itemNode, wfTask);

                        passUser(uidsByOidRid, itemNode.getId(), wfTask.get("id").toString());

                    }

                }

                // The handler runs before the opinion is logged and before the flow advances. If
                // it throws, the catch returns 1006 and the task does not advance.
                Map<String, Object> events  =  JSON.parseObject(Objects.toString(node.getEvents(), "{\"executeType\":0,\"bindClassName\":\"\"}"), Map.class);
                int executeType = Integer.parseInt(String.valueOf(events.get("executeType")));
                String bindClassName = String.valueOf(events.get("bindClassName"));
                if (!bindClassName.isEmpty() && executeType == 1) {

                    flowEvent( bindClassName,  wfTask,  uid);

                }

                logOpinion(uid, taskid, 1, ndid ,content, sign);   //写入审核意见
                nextNode(node, wfTask);
            }
            else {

                // The node is not complete yet, for example an appway 2 ratio below its proportion
                // or an appway 3 queue with users left, so only this user's opinion is recorded.
                logOpinion(uid, taskid, 1,  ndid , content, sign);

            }

            return  1001;
        }catch (Exception e){
            e.printStackTrace();
            return 1006;
        }
    }

    /***
     * 在传入节点的批次范围内 查找除此节点之外的其他节点
     * @param node_this
     * @return
     */
    public List<Node> passBrotherNode(Node node_this){

        // Batch 0 means the node is in no batch, so such a node has no siblings and gets an empty
        // list. For example, nodes 4, 5 and 6 in batch 2 give [4, 6] for node 5.
        List<Node> nodes = new ArrayList<>();
        int batchid = node_this.getBatchid();

        for ( Node n:
             nodeList) {
            if (n.getBatchid() == batchid && n.getId() != node_this.getId() && n.getBatchid() != 0) {
                nodes.add(n);
            }
        }

        return nodes;
    }

    /**
     * 依据批次号范围 判断子节点是否一致，即前节点都相同的节点为同一批次，相反则为公共子结点 true表示这些节点同属一批次
     * @param batchid
     * @return
     */
    private boolean childSame(int batchid){

        // The raw pids strings are compared, so "3,4" and "4,3" count as different parents. A
        // batch with no nodes gives a count of 0 and returns false.
        List<Node> bNode = new ArrayList<>();

        nodeList.stream().forEach(node -> {
            if (node.getBatchid() == batchid) {
                bNode.add(node);
            }
        });

        long count = bNode.stream().map(Node::getPids).distinct().count();
        if (count == 1) {
            return  true;
        }
        return false;
    }

    /***
     * 依据节点的审批方式判断该节点是否能通过，通过返回1
     * @param node
     * @param wfTask
     * @param uid
     * @return
     */
    private int ifPassSingleNodeDeal(Node node, Map<String, Object> wfTask, int uid){

        // Appway 1: any one approver passing completes the node, and every resolved approver's row
        // is closed with it.
        if (node.getAppway()  == 1) {
            List<Suids> suidsList = getUidsByOidRid(node, wfTask);
            passUser(suidsList, node.getId(),  wfTask.get("id").toString());

            return 1;
        }

        // Appway 2: a vote by proportion. With 4 rows of which this call makes 3 done, the ratio
        // is 3/4 = 0.75. That meets a proportion of 0.6, so the remaining rows are closed and the
        // node passes.
        if (node.getAppway() == 2) {
            List<Suids> suidsList_this = new ArrayList<>();
            suidsList_this.add(Suids.SuidsIni(1,uid));
            passUser(suidsList_this, node.getId(), wfTask.get("id").toString());

            float ratio =  settleAccounts(node.getId(), (Integer)wfTask.get("id"));
            if (ratio >= node.getProportion()) {

                List<Suids> suidsList = getUidsByOidRid(node, wfTask);
                passUser(suidsList, node.getId(),  wfTask.get("id").toString());

                return  1;
            }

        }

        // Appway 3: approval in sequence. After this user's row is closed, an open row is inserted
        // for the next user in sort order, and the last user in the order completes the node.
        if  (node.getAppway() == 3){
            List<Suids> suidsList_this = new ArrayList<>();
            suidsList_this.add(Suids.SuidsIni(1,uid));
            passUser(suidsList_this,node.getId(), wfTask.get("id").toString());

            List<Suids> suidsList = getUidsByOidRid(node, wfTask);
            int nextUid = getNextUid(uid, suidsList);
            if (nextUid <= 0) {
                return 1;
            }

            Map sets = new HashMap();
            sets.put("tid", wfTask.get("id"));
            sets.put("ndid", node.getId());
            sets.put("uid", nextUid);
            sets.put("act", 0);

            dataActions.connActionInsert("wf_task_current", sets);

        }

        // 0 means the node is still waiting. Any appway other than 1, 2 or 3 also ends here.
        return 0;
    }

    /**
     *  获得当前uid的在List<Suids>中的下一个uid  若其为当前List集合中最后一个　则返回0
     * @param uid
     * @param suidsList
     * @return
     */
    private  int getNextUid(int uid, List<Suids> suidsList){

        // With sorted entries (sort 1, uid 7), (sort 2, uid 9) and (sort 3, uid 4), uid 9 gives 4,
        // while uid 4 (the last) and any uid not in the list give 0.
        List<Suids> collect = suidsList.stream().sorted(Comparator.comparing(Suids::getSort)).collect(Collectors.toList());

        if (!collect.stream().anyMatch(c->c.getUid()==uid)){
            System.out.println("List<Suids>中不包含该uid");
            return 0;
        }

        Suids suids = collect.stream().filter(a -> uid == a.getUid()).findAny().orElse(null);
        int indexOfUid = collect.indexOf(suids);

        if (indexOfUid >= collect.size()-1){
            System.out.println("此uid在List<Suids>中为最后一组数据");
            return  0;
        }

        return collect.get(indexOfUid+1).getUid();

    }

    /***
     * 结算并行节点的任务
     * @param ndid
     * @param taskid
     * @return
     */
    private float settleAccounts(int ndid, int taskid){
        // The same condition list is reused. The first count covers every row for the node in this
        // task, and the second adds act = 1, so it counts only the closed rows.
        List<ConditionPJ> conditionPJS = ConditionPJ.inits(1, "ndid", "mcb_eq", ndid + "");
        conditionPJS.add(ConditionPJ.init(1,"tid","mcb_eq", taskid+""));

        float all = Float.parseFloat(dataActions.gainCount("wf_task_current", conditionPJS).get("total").toString());

        conditionPJS.add(ConditionPJ.init(1,"act","mcb_eq","1"));
        float completed =  Float.parseFloat(dataActions.gainCount("wf_task_current", conditionPJS).get("total").toString());

        return completed/all;
    }

    /**
     * Each user gets a separate update that sets act 1 on the rows matching all three of uid, ndid
     * and tid.
     */
    private void passUser(List<Suids> suidsList, int ndid, String tid){

        for ( Suids itme : suidsList) {

            List<ConditionPJ> conditionPJS = ConditionPJ.inits(1, "uid", "mcb_eq", itme.getUid()+"");
            conditionPJS.add(ConditionPJ.init(1,"ndid","mcb_eq",ndid+""));
            conditionPJS.add(ConditionPJ.init(1,"tid","mcb_eq",tid));

            Map<String, Object> sets = new HashMap<>();
            sets.put("act", 1);

            dataActions.connActionRenew("wf_task_current", sets, conditionPJS);
        }

    }

    private List<Node> getChildNodes(Node node){

        // A node is a child when its comma-separated pids contain this node's id. For example,
        // pids "2,5" make a node a child of both 2 and 5. Nodes with null pids are skipped.
        return nodeList.stream().filter(s->s.getPids() != null && Arrays.asList(ArrayUtill.convertToIntArray(s.getPids().split(","))).contains(node.getId())).collect(Collectors.toList());
    }

    private List<Node> getNodeList(Map<String, Object> wkflow){

        // Parsing and then printing flsets accepts the column either as a JSON array or as a JSON
        // string that holds one.
        String flsets_str = String.valueOf(JSON.parse(wkflow.get("flsets").toString()));
        return JSONObject.parseArray(flsets_str, Node.class);
    }

    private String getDataTitle(String mark, int dataid, String datatitlefield){

        Map<String, Object> data = dataActions.gainOneById(dataid + "", getTnameByMark(mark));
        // A fixed placeholder title is used when the record has no such column.
        return data.getOrDefault(datatitlefield, "数据标题为空").toString();
    }

    /**
     * Maps a model mark to its business table through the sm_cmodel row with that mark that is not
     * flagged as deleted.
     */
    private String getTnameByMark(String mark){

        List<ConditionPJ> conditionPJS = ConditionPJ.inits(1, "mark", "mcb_eq", mark);
        conditionPJS.add(ConditionPJ.init(1,"isdelete","mcb_eq","0"));

        Map<String, Object> cmodel = dataActions.gainOne("sm_cmodel", conditionPJS);

        return cmodel.get("tablename").toString();
    }

    /***
     * 依据用户节点范围收集当前节点的taskcurrent状态
     * @param node
     * @param tid
     * @param taskCurrent_lst
     */
    private void collectTaskCurrentUser_back(Node node, int tid, List<Map<String, Object>> taskCurrent_lst){

        // Uses only the node's explicit suids, without resolving approvers by organisation or
        // role.
        List<Suids> Suids_list = node.getSuids();

        if (node.getAppway() == 3) {

            // Appway 3 opens only the entry with the lowest sort. The rest are queued by
            // ifPassSingleNodeDeal as each user passes.
            Suids priorityUser = Suids_list.stream().min(Comparator.comparing(Suids :: getSort)).get();
            Map<String, Object> taskCurrent_item = taskCurrentPublicAttribute( tid, node);
            taskCurrent_item.put("uid", priorityUser.getUid());
            taskCurrent_lst.add(taskCurrent_item);

        }else {
            for ( Suids item : Suids_list) {
                Map<String, Object> taskCurrent_item = taskCurrentPublicAttribute( tid, node);
                taskCurrent_item.put("uid", item.getUid());
                taskCurrent_lst.add(taskCurrent_item);
            }
        }
    }

    /**
     * With no approvers resolved, logs a type 2 opinion with uid 0 and ends the task with status
     * 2. A type 5 node is the exception, so other branches can still proceed. For appway 3 only
     * the lowest sort gets a row, and later users get theirs from ifPassSingleNodeDeal.
     */
    private void collectTaskCurrentUser(Node node, int tid, List<Map<String, Object>> taskCurrent_lst){

        // The task is reloaded by id because approver resolution needs the initiator's uid.
        Map<String, Object> wfTask = dataActions.gainOneById(tid, "wf_task");

        List<Suids> suidslst = getUidsByOidRid(node, wfTask);

        if(suidslst.size() == 0){

            logOpinion(0, Integer.parseInt(wfTask.get("id").toString()), 2, node.getId(), "节点"+node.getId()+"无符合要求的审核人，请联系管理员", "");

            //判断为分合流节点则跳过当前流水线
            if (node.getType() != 5) {
                endDeal(wfTask, 2);
            }

            return;
        }

        // Rows are only collected here. nextNode inserts them in one batch insert.
        if (node.getAppway() == 3) {

            Suids priorityUser = suidslst.stream().min(Comparator.comparing(Suids :: getSort)).get();
            Map<String, Object> taskCurrent_item = taskCurrentPublicAttribute( tid, node);
            taskCurrent_item.put("uid", priorityUser.getUid());
            taskCurrent_lst.add(taskCurrent_item);

        }else {
            for ( Iterator<Suids> iterator = suidslst.iterator(); iterator.hasNext();) {
                Suids next = iterator.next();
                Map<String, Object> taskCurrent_item = taskCurrentPublicAttribute( tid, node);
                taskCurrent_item.put("uid", next.getUid());
                taskCurrent_lst.add(taskCurrent_item);
            }
        }

    }


    /**
     * Fields every wf_task_current row shares. act 0 marks it open until passUser sets 1.
     */
    private Map<String, Object>  taskCurrentPublicAttribute(int tid, Node node){

        Map<String, Object> taskCurrent_item = new HashMap<>();
        taskCurrent_item.put("tid", tid);
        taskCurrent_item.put("ndid", node.getId());
        taskCurrent_item.put("act", 0);

        return taskCurrent_item;
    }

    /**
     * One wf_cuids row per comma-separated id in cuids, with the uid kept as the split string. An
     * empty cuids adds nothing.
     */
    private void collectCuidsUser(Node node, int tid, List<Map<String, Object>> cuids_lst){

        if (node.getCuids().isEmpty()) {
            return;
        }

        String[] arrpid = node.getCuids().split(",");

        for (String item : arrpid ){
            Map<String, Object> cuids = new HashMap<>();
            cuids.put("tid", tid);
            cuids.put("uid", item);
            cuids_lst.add(cuids);
        }

    }

    private void nextNode(Node node, Map<String, Object> wfTask){

        // Each child is handled in list order, and a conditional branch that matches stops the
        // loop for any children after it.
        List<Node> childNodes = getChildNodes(node);

        if (childNodes.size() <= 0) {
            new Thread("flow is error ,child node is empty");
        }

        List<Map<String, Object>> taskCurrent_lst = new ArrayList<>();
        List<Map<String, Object>> cuids_lst = new ArrayList<>();

        // Counts down for each child that leads nowhere: a failed conditional branch, or a type 5
        // node with no approvers. Reaching 0 ends the task with status 2.
        int childCount = childNodes.size();

        for ( Node node_itme : childNodes) {

            // A join node, one with pbatchid set, waits while any parallel node upstream still has
            // an open row. It is skipped now and dispatched when the last of those branches
            // passes.
            if (node_itme.getPbatchid()>0){

                List<Map<String, Object>> mapList = unapprovedParallelNodes(node_itme, wfTask);

                if (mapList.size() > 0) {
                    continue;
                }
            }

            // Type 3 starts a child flow and moves on. The parent resumes from this node when the
            // child task ends with status 1 in endDeal.
            if (node_itme.getType() == 3) {

                childFlowNodeDeal(node_itme, wfTask);
                continue;
            }

            if (node_itme.getType() == 4) {

                // A result of 1 means the condition held and the branch's children were already
                // dispatched inside conditionDivideBranchDeal.
                int res = conditionDivideBranchDeal(node_itme, wfTask);
                if (res == 1) {
                    break;
                }

                //所有条件分支均未满足则结束流程
                if (--childCount == 0) {
                    endDeal(wfTask,2);
                }

                // The type 3 opinion is logged for every failed branch, including the last one,
                // after endDeal has closed the task.
                logOpinion(0, Integer.parseInt(wfTask.get("id").toString()), 3, node_itme.getId(), "节点"+node_itme.getId()+"条件未满足", "");

                continue;
            }

            // Type 7 is an end node. Reaching it marks the task as passed.
            if (node_itme.getType() == 7){

                endDeal(wfTask, 1);  //流程通过

                continue;
            }

            // Cleared for each child so that each batch insert holds only this child's rows.
            taskCurrent_lst.clear();
            cuids_lst.clear();
            collectTaskCurrentUser(node_itme, (Integer)wfTask.get("id"), taskCurrent_lst);
            collectCuidsUser(node_itme, (Integer)wfTask.get("id"), cuids_lst);

            //审核人taskcurrent数据批量入库

            if (taskCurrent_lst.size() > 0 ){

                dataActions.batchInsert(taskCurrent_lst, "wf_task_current");

            }else {

                //必须节点并未找到相关审核人的情况下

                if (node_itme.getType() == 5) {
                    // For a type 5 node, collectTaskCurrentUser did not end the task when it found
                    // no approvers, so the task ends here only once every child has been counted
                    // down.
                    --childCount;
                    if (childCount == 0) {
                        endDeal(wfTask,2);
                    }
                }

            }

            //抄送人数据批量入库
            if (cuids_lst.size() > 0) {
                dataActions.batchInsert(cuids_lst, "wf_cuids");

            }

        }
    }

    /**
     * Adds one wf_andpasshstr row for the node's batch, then counts rows whose batch column equals
     * the batch id. Returns true once that count reaches the number of nodes in the batch.
     */
    private boolean checkAndBatchPass(Node node){

        Map<String, Object> sets = new HashMap<>();
        sets.put("batchid", node.getBatchid());

        dataActions.connActionInsert("wf_andpasshstr", sets);

        int count = (Integer) dataActions.gainCount("wf_andpasshstr", ConditionPJ.inits(1,"batch","mcb_eq",node.getBatchid()+"")).get("total");

        if (count >= getNodeCountByBatchid(node.getBatchid())) {
            return true;
        }

        return  false;
    }

    /***
     * 获得同一批次并行节点的数量
     * @param batchid
     * @return
     */
    private int getNodeCountByBatchid(int batchid){
           // For example, nodes 4, 5 and 6 with batchid 2 give 3.
           return (int) nodeList.stream().filter(node -> node.getBatchid() == batchid).count();
    }

    /**
     * Builds a new record for the child flow by copying fields from the parent's business record,
     * inserts it into the child flow's table, and starts the child flow with the parent task's
     * initiator.
     */
    private void childFlowNodeDeal(Node node, Map<String, Object> wfTask){

        List<ChildfMap> childfMaps = node.getChildfmaps();

        if (childfMaps.isEmpty()) {
            new Thread("ChildfMap  is  empty");
        }

        String tableName = getTnameByMark( wkflow.get("mark").toString());

        Map<String, Object> data = dataActions.gainOneById(wfTask.get("dataid"), tableName);

        // Each mapping copies fromField in the parent record to toField in the new record. If two
        // mappings share a toField, the later one wins.
        Map<String, Object> sets = new HashMap<>();

        for ( ChildfMap item : childfMaps ) {

            sets.put(item.getToField(), data.get(item.getFromField()));

        }

        int childFlowID = node.getChildflowid();

        Map<String, Object> childFlow =  dataActions.gainOneById(childFlowID, "wf_flows");

        String childTableName = getTnameByMark(childFlow.get("mark").toString());
        int dataid = dataActions.connActionInsertPr(childTableName, sets);

        // The RuntimeException propagates to the caller's catch, which is 1006 from pass or 1003
        // from start.
        if (dataid <= 0){
            throw new RuntimeException("childflow inserted  database fail ，may be map that current flow mapped to childflow  is error");
        }

        FlowEngine flowEngine_itme = new FlowEngine(childFlowID);
        // The child task gets a null dataset, so its own completion writes nothing back to its
        // record.
        flowEngine_itme.start((Integer)wfTask.get("uid"),dataid,null);

        return;
    }

    private int conditionDivideBranchDeal(Node node, Map<String, Object> wfTask){

        List<ConditionPJ> conditionPJ = node.getCondition();

        String tableName = getTnameByMark(wkflow.get("mark").toString());

        // Narrows the node's conditions to this task's own record, so the branch is taken only
        // when that record meets them.
        conditionPJ.add(ConditionPJ.init(1,"id","mcb_eq",wfTask.get("dataid").toString()));

        Map<String, Object> res = dataActions.gainOne(tableName, conditionPJ);

        if (!res.isEmpty()){
            nextNode(node,  wfTask);
            return 1;
        }

        return  0;
    }

    /***
     * 结束本次流程
     */
    private void endDeal(Map<String, Object> wfTask,int status){

        // The status is written first. Only a pass (1) resumes parent flows and applies the
        // dataset, and status 2 does neither.
        Map<String, Object> sets = new HashMap<>();
        sets.put("status", status);

        dataActions.updateByIdbo(sets, wfTask.get("id").toString(), "wf_task");

        if (status == 1) {

            // Loads every wf_task row with no conditions, so the parent search below scans all
            // tasks.
            List<Map<String, Object>> allwfTask = dataActions.getAll("wf_task", new ArrayList<>(), new Sequence());

            List<Map<String, Object>> parentFlowsNodes = getParentFlowsNodes(allwfTask, wfTask);

                for (Map<String, Object> item : parentFlowsNodes) {

                    FlowEngine flowEngine_item = new FlowEngine((Integer)item.get("fid"));
                    // Each item is a parent task row with the matching type 3 node added under
                    // "node". A new engine for the parent's flow continues from that node, using
                    // the row as its wfTask.
                    flowEngine_item.nextNode(JSON.parseObject(item.get("node").toString(), Node.class), item);

                }

            // The dataset JSON holds column values that invoke writes onto the business record.
            if (wfTask.get("dataset") != null) {
                invoke(wkflow.get("mark").toString(), wfTask.get("dataset").toString(), (Integer)wfTask.get("dataid"));
            }

        }
    }

    /**
     * Collects, from all other tasks, those whose flow has a node whose childflowid equals this
     * task's fid. Such a task is collected regardless of its own status.
     */
    private List<Map<String, Object>> getParentFlowsNodes(List<Map<String, Object>> allwfTask, Map<String, Object> wfTask){
        List<Map<String, Object>> collect = new ArrayList<>();

        for (Map<String, Object> all_node: allwfTask) {

            Map<String, Object> node_map =  dataActions.gainOneById(all_node.get("fid"),"wf_flows");

            if (node_map.isEmpty() ) {
                continue;
            }

            String node_str = String.valueOf(JSON.parse(node_map.get("flsets").toString()));

            List<Node> node_items = JSONObject.parseArray(node_str, Node.class);

            // The finishing task itself is skipped, even when its own flow has a node pointing to
            // the same flow.
            if (wfTask.get("id").equals(all_node.get("id"))) {
                continue;
            }

            for ( Node node_itme : node_items ) {

                if (node_itme.getChildflowid() == Integer.parseInt(wfTask.get("fid").toString()) ){

                    all_node.put("node", node_itme);
                    collect.add(all_node);

                }
            }
        }

        // The JSON round trip turns the Node values into plain JSON maps, which lets endDeal parse
        // them again with toString(). Turning off circular reference detection writes repeated
        // maps out in full instead of as "$ref" entries.
        String collect_str = JSON.toJSONString(collect, SerializerFeature.DisableCircularReferenceDetect);
        return  JSON.parseObject(collect_str, List.class);
    }

    /**
     * Always returns 1001. A failed insert surfaces only as an exception from dataActions.
     */
    private int logOpinion(int uid, int tid, int type , int ndid, String content, String sign){

        Map<String, Object> sets = new HashMap<>();
        sets.put("uid", uid);
        sets.put("tid", tid);
        sets.put("type", type);
        sets.put("ndid", ndid);
        sets.put("content", content);
        sets.put("ctime", TimeUtill.nowTime());
        sets.put("sign", sign);

        dataActions.connActionInsert("wf_opinion", sets);

        return 1001;

    }

    /**
     * Returns 1001 when the update by dataid succeeds and 1004 when it does not. The dataset's
     * keys are used as column names.
     */
    private int invoke(String mark, String dataset, int dataid){

        Map<String, Object> sets = JSON.parseObject(dataset, Map.class);

        String tableName = getTnameByMark(mark);

        if (dataActions.updateByIdbo(sets, dataid, tableName)) {

            return 1001;
        }else {
            return 1004;
        }
    }


    /**
     * 逐级查询存在关系的父机构id
     * @param dataActions
     * @param id
     * @param restr
     */
    private List<Integer> findParentIds(DataActions dataActions, int id, List<Integer> restr) {
        // Walks up sys_organization through pid until a row is missing, pid is null or pid is 0,
        // adding each ancestor. For example, org 12 with pid 5, and 5 with pid 0, adds [5], and
        // the caller's seed makes the list [12, 5].
        Map<String, Object> mapList = dataActions.gainOneById(id, "sys_organization");

        if (!mapList.isEmpty() && Objects.nonNull(mapList.get("pid"))) {
            Integer pid = (Integer) mapList.get("pid");
            if (pid!=0) {
                restr.add(pid);//取出的id都是父方id
                findParentIds(dataActions, pid, restr);
            }
        }
        return restr;
    }

    /**
     * 查询相应的rid与oid下的uid
     * @param node
     * @return
     */
    private List<Suids> getUidsByOidRid(Node node, Map<String, Object> wfTask){

        //根据申请人id获得其oid
        Map<String, Object> sysAdmins = dataActions.gainOneById( wfTask.get("uid"), "sys_admins");
        // The initiator's own organisation is the starting point of the chain. Roles and listed
        // organisations are matched against that chain.
        int sys_apply_oid = Integer.parseInt(sysAdmins.get("oid").toString());

        List<Integer> findParentIds = new ArrayList<>() ;
        findParentIds.add(sys_apply_oid);
        findParentIds = findParentIds(dataActions,sys_apply_oid,findParentIds);

        List<Suids> Suids_list = Objects.isNull(node.getSuids())?new ArrayList<>():node.getSuids();
        List<Suids> suidslst = new ArrayList<>() ;
        List<Map<String,Object>> uidsMap = new ArrayList<>() ;
        //只要包含父级机构,父级机构与本机构都有权限

        String[] oids = (!StringUtils.isEmpty(node.getOids())?node.getOids().split(","):new String[0]);
        String[] rids = (!StringUtils.isEmpty(node.getRids())?node.getRids().split(","):new String[0]);
                        //前者表示应当可见的oids   后者表示应允许的角色
        for (String oid: oids) {
            if(findParentIds.contains(Integer.parseInt(oid))){
                String sql = "select id from sys_admins where oid=?";
                List<Object> datas =  new ArrayList<>();
                datas.add(oid);
                List<Map<String,Object>> mapList = dataActions.connActionQuery(sql, datas);
                //将父子对象放入
                uidsMap.addAll(mapList);
            }
        }
        //只用查询存在的父机构id,然后与对应角色id查询
        String placeholders = String.join(",", Collections.nCopies(findParentIds.size(), "?"));
        for (String rid: rids) {
            String sql = "select id from sys_admins where rid=? and oid in (" + placeholders + ")";
            List<Object> datas =  new ArrayList<>();
            datas.add(rid);
            datas.addAll(findParentIds);
            List<Map<String,Object>> mapList = dataActions.connActionQuery(sql, datas);
            //将父子对象放入
            uidsMap.addAll(mapList);
        }
        //将bean中的用户顺序放入

        for (int i=0;i<uidsMap.size();i++){
            Suids suids = new Suids();
            suids.setSort(i+1);
            suids.setUid((int)uidsMap.get(i).get("id"));
            suidslst.add(suids);
        }

        // Explicit suids are sorted after the query results. Entries with uid 0 are removed, and
        // y-- keeps the index in step with the shrinking list.
        for(int y=0;y<Suids_list.size();y++){
            if (Suids_list!=null&&Objects.nonNull(Suids_list.get(y))){
                if (Suids_list.get(y).getUid()!=0){
                    Suids_list.get(y).setSort(uidsMap.size()+(y+1));
                }else {
                    Suids_list.remove(y--);
                }
            }
        }
        suidslst.addAll(Suids_list);
        suidslst.removeAll(Collections.singleton(null));
        // Duplicates by uid are dropped, keeping the first occurrence, and the result is ordered
        // by uid. For example, queried 9 (sort 1) and 4 (sort 2) plus explicit 4 give [4 sort 2, 9
        // sort 1].
        if(suidslst.size()>1){
            suidslst = suidslst.stream().collect(
                    Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(Suids::getUid))), ArrayList::new));
        }
        return suidslst;
    }

    /***
     * 查询同一批次的并行节点中尚未通过的任务
     * @param node_itme
     * @param wfTask
     * @return
     */
    private List<Map<String, Object>> unapprovedParallelNodes(Node node_itme, Map<String, Object> wfTask){

         // Must be set before the recursive walk, which reads this field to know where to stop.
         pbatchid = node_itme.getPbatchid();
         List<Integer> ndids_lst = getPnode2Parallel(node_itme, new ArrayList<>());
         String join = String.join(",", ndids_lst.stream().map(Object::toString).collect(Collectors.toList()));
         // Open rows (act 0) for this task on any of the collected parallel nodes. An empty result
         // lets the join node proceed.
         String sql = "select * from wf_task_current where tid = " + wfTask.get("id") + " and ndid in ("+join+") and act = 0";
         List<Object> datas = new ArrayList<>();

         return dataActions.connActionQuery(sql,datas);
    }

    /***
     * 查找当前节点的多层父潜在并行节点，不包括当前节点
     * @param node
     * @return
     */
    private List<Integer> getPnode2Parallel(Node node, List<Integer> ndids){

        // Finds the nodes listed in this node's pids, then walks upward, recording each id once. A
        // node in batch pbatchid is recorded but not climbed past. For example, a join with pids
        // "6,7", pbatchid 2, node 6 in batch 2, and node 7 in batch 0 with pid 5 in batch 2, gives
        // [6, 7, 5].
        List<Node> collect =  nodeList.stream().
                filter(nd-> Objects.nonNull(nd.getPids()) && !nd.getPids().isEmpty() && Arrays.asList(ArrayUtill.convertToIntArray(node.getPids().split(","))).contains(nd.getId()))
                .collect(Collectors.toList());

        for ( Node n: collect){

            if (ndids.contains(n.getId())){
                continue;
            }

            ndids.add(n.getId());

            if (n.getBatchid() == pbatchid) {
                continue;
            }

            getPnode2Parallel(n, ndids);
        }

        return ndids;

    }

    /**
     * The handler class is looked up by name in GlobalData.dynamicClass and a new instance is
     * created on each call. The submitter row comes from the task's uid, its initiator.
     * Instantiation failures are printed and do not stop the caller.
     */
    private void flowEvent(String bindClassName, Map<String, Object> wfTask, int uid){
        // uid is the approver acting now, and apply_uid is the task's initiator.
        Object apply_uid = wfTask.get("uid");//发起者id
        Map<String, Object> examine_map = dataActions.gainOneById(uid, "sys_admins");
        Map<String, Object> apply_map = dataActions.gainOneById(apply_uid, "sys_admins");

        String mark = String.valueOf(wkflow.get("mark"));
        List<ConditionPJ> conditions =new ArrayList<>();
        conditions.add(ConditionPJ.init(1, "mark", "mcb_eq", mark));
        conditions.add(ConditionPJ.init(1, "isdelete", "mcb_eq", "0"));

        Map<String, Object> cmodel_map = dataActions.gainOne("sm_cmodel", conditions);
        Object dataid = wfTask.get("dataid");
        Map<String, Object> formData_map = dataActions.gainOneById(dataid, String.valueOf(cmodel_map.get("tablename")));


        // String.valueOf turns a null dataset into the text "null" before it reaches the handler.
        String dataset = String.valueOf(wfTask.get("dataset"));
        //用户集合 需要一个map封装用户还有更改数据
        Map<String, Object> user_map =new HashMap<>();
        user_map.put("sbmtuser", apply_map);
        user_map.put("aprvuser", examine_map);
        // Only the two checked reflection exceptions are caught. Other failures, such as an
        // unregistered name or a class that is not a FlowHandler, propagate to the caller's catch.
        Class bindClass = GlobalData.dynamicClass.get(bindClassName);
        FlowHandler flowHandler = null;
        try {
            flowHandler = (FlowHandler) bindClass.newInstance();
            flowHandler.run(user_map,formData_map,dataset,wkflow);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }


}
