/*
 * Runs a network probe against one host: it resolves the host through local DNS, keeps the first
 * IPv4 and the first IPv6 address, sends the configured number of packets over UDP or TCP with
 * NetUtil, and turns the returned timings into fields of the result map. The constructor fills
 * result with every report key, and executeTask then moves the status forward, validates and fills
 * in defaults through checkParamValid, runs the probe and sets errorCode and status. When mode
 * "all" finds both address families, it probes IPv4 itself and queues a copy of the task that is
 * forced to "v6". reportResult sends result once the task has finished and marks it as uploaded.
 */
package com.fensavio.transceiver.transceivertool.command.DetectNet;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.command.TNetCommandTask;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.constant.TaskStatus;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.CosSigUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;
import com.fensavio.transceiver.transceivertool.util.NetUtil;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 类描述:对某个域名或IP进行网络探测。
 */
public class BoceTask extends TNetCommandTask {

    //是否已分裂出单独的v6拨测任务
    private boolean hasDevided = false;


    /**
     * Copies data into a map owned by the task, so the defaults that checkParamValid writes do not
     * change the caller's map. Every result key starts as "", so a report made after an early stop
     * still has every field. Each instance gets a new event_id, so a split v6 task has its own
     * event_id but shares taskid with its parent.
     */
    public BoceTask(String name, long taskid,String tasktype,
                    HashMap<String, String> data,
                   String taskScene) {
        this.name = name;
        this.taskScene = taskScene;
        this.taskID = taskid;
        this.type = tasktype;
        this.data = new HashMap<String, String>();
        this.data.putAll(data);
        this.result = new HashMap<String, String>();
        this.result.put("taskScene",  taskScene);
        this.result.put("taskid",String.valueOf(taskid));
        this.result.put("event_id", CosSigUtil.getUUID());
        this.result.put("event_type",this.name);

        //以下是分析时需要用到的数据
        this.result.put("client_type", "");
        this.result.put("client_iptype", "");
        this.result.put("client_addr", "");
        this.result.put("server_addr", "");
        this.result.put("local_dns", "");

        this.result.put("domain", "");
        this.result.put("protocol", "");
        this.result.put("port", "");

        this.result.put("network_type","");
        this.result.put("send_pkg", ""); //发包总数
        this.result.put("rece_pkg", ""); //收包总数
        this.result.put("send_pkg_total_time", ""); //发包花的时间
        this.result.put("rece_pkg_total_time", "");  //收包花的时间
        this.result.put("send_pkg_avg_time", "");
        this.result.put("rece_pkg_avg_time", "");

        this.result.put("dns_resolve_time", "");
        this.result.put("connect_time", "");

        //以下是通用的数据
        this.result.put("event_code", "");
        this.result.put("event_total_time", "");//执行task的总耗时
    }


    @Override
    public void executeTask() {

        //记录开始时间
        long tmptime = System.currentTimeMillis();

        if (this.status  == TaskStatus.TODO.getKey()) {
            this.status = TaskStatus.DOING.getKey();
        }else if (this.status  == TaskStatus.DOING.getKey()) {
            this.status = TaskStatus.REDO.getKey();
        }else if (this.status  == TaskStatus.REDO.getKey()) {
        }else{
            LogUtil.e(TAG, String.format("Taskid=%d " +
                    "current status %d can not execute here,so this task is discarded!",taskID,status));
            this.status =  TaskStatus.FAILED.getKey();
            this.errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return;
        }

        LogUtil.i(TAG, String.format("Taskid=%d Begin," +
                "Current status is %d ",taskID,status));
        LogUtil.i(TAG, String.format("Taskid=%d Detail: taskid=%d\n name=%s\n type=%s\n msg=%s",
                taskID,taskID,name,type,data.toString()));

        //执行任务逻辑
        try {
            // The count goes up before the check, so if MAX_EXECUTE_COUNT is N, call N+1 is
            // discarded. This return is inside try, so the finally block still records event_code
            // and the elapsed time.
            this.executeCount++;
            if (this.executeCount >  ConfigConsts.MAX_EXECUTE_COUNT) {
                LogUtil.e(TAG, String.format("Taskid=%d " +
                        "Discard: it has run %d times",taskID,executeCount));

                this.status = TaskStatus.DISCARD.getKey();
                this.errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
                return;
            }

            // 参数有效性判断
            if (!checkParamValid()) {
                LogUtil.e(TAG, String.format("Taskid=%d " + "Failed: checkParamValid false",this.taskID ));
                this.status = TaskStatus.FAILED.getKey();
                this.errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }

            //重新刷新一些变量
            TransceiverManager.getInstance().refreshNetworkInfo();

            this.result.put("domain", data.get("host"));
            this.result.put("protocol", data.get("method"));
            this.result.put("port", data.get("port"));
            this.result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            this.result.put("client_type",  TransceiverManager.getInstance().netprottype);

            //目标host的ip
            long dnsStartTime = System.currentTimeMillis();
             ArrayList<String> hosts = NetUtil.getIPByLocalDns(data.get("host"));
            // This time covers the lookup only.
            this.result.put("dns_resolve_time",String.valueOf(System.currentTimeMillis() - dnsStartTime));

            String serverIP4 = null;
            String serverIP6 = null;

            // Only the first address of each family is kept, so the order returned by
            // getIPByLocalDns decides the target. If getByName throws on an entry, the catch below
            // sets FAILED.
            for (int index = 0;index<hosts.size();index++){
                if (InetAddress.getByName(hosts.get(index)) instanceof Inet6Address) {
                    if ((serverIP6 == null)) {
                        serverIP6 = hosts.get(index);
                    }
                }else if (InetAddress.getByName(hosts.get(index)) instanceof Inet4Address){
                    if ((serverIP4 == null)) {
                        serverIP4 = hosts.get(index);
                    }
                }
            }

            //收发包结果
            ArrayList<String> send_result = new ArrayList<String>();

            // The mode is compared without regard to case. A value other than all, v4 or v6 leaves
            // send_result empty, which ends in ERROR_NETSTACK_UNSUPPORT.
            if (data.get("v4v6").compareToIgnoreCase("all") == 0) {
                if (serverIP4 != null) {
                    //有v4地址，则v4优先
                    this.result.put("client_addr", TransceiverManager.getInstance().localIp4);
                    this.result.put("server_addr", serverIP4);
                    this.result.put("local_dns", TransceiverManager.getInstance().localDns4);
                    this.result.put("client_iptype", "4");

                    // Validation only requires a three-character method. Any method other than UDP
                    // or TCP sends nothing and leaves send_result empty.
                    if (data.get("method").compareToIgnoreCase("UDP") == 0) {
                        send_result = NetUtil.sendUDPClient(serverIP4,
                                data.get("port"),  Integer.valueOf(data.get("count")), data.get("content"));
                    }else if(data.get("method").compareToIgnoreCase("TCP") == 0){
                        send_result = NetUtil.sendTCPClient(serverIP4,
                                data.get("port"),  Integer.valueOf(data.get("count")), data.get("content"));
                    }

                }

                // hasDevided stops a second split when this same instance runs again as REDO after
                // it has already queued its v6 copy.
                if (serverIP6 != null && hasDevided == false) {
                    // IPv6 is probed here only when no IPv4 address exists. If both exist, the
                    // else branch hands IPv6 to a new task instead.
                    if(serverIP4 == null) {
                        //如果同时有ipv4，和ipv6,则执行ipv4，v6传到下发到自动分裂的任务中
                        this.result.put("client_addr", TransceiverManager.getInstance().localIp6);
                        this.result.put("server_addr", serverIP6);
                        this.result.put("local_dns", TransceiverManager.getInstance().localDns6);
                        this.result.put("client_iptype", "6");

                        // Packets go out only if the local protocol type contains "6". Otherwise
                        // the v6 addresses are recorded, send_result stays empty, and errorCode
                        // becomes ERROR_NETSTACK_UNSUPPORT.
                        if (TransceiverManager.getInstance().netprottype.contains("6")) {
                            if (data.get("method").compareToIgnoreCase("UDP") == 0) {
                                send_result = NetUtil.sendUDPClient(serverIP6,
                                        data.get("port"), Integer.valueOf(data.get("count")), data.get("content"));
                            }else if (data.get("method").compareToIgnoreCase("TCP") == 0){
                                send_result = NetUtil.sendTCPClient(serverIP6,
                                        data.get("port"),  Integer.valueOf(data.get("count")), data.get("content"));
                            }
                        }
                    }else {
                        // The copy keeps name, taskID and taskScene and forces v4v6 to "v6". The
                        // child therefore takes the v6-only branch and never splits again.
                        HashMap<String, String> newhm = new HashMap<String, String>();
                        newhm.putAll(data);
                        newhm.put("v4v6", "v6");

                        BoceTask ptask_add = new BoceTask(this.name, this.taskID,
                                "boce", newhm, this.taskScene);
                        TransceiverManager.getInstance().addTaskList(-1, ptask_add);

                        LogUtil.i(TAG, String.format("Taskid=%d " +
                                        "Host %s has v6 ip,so auto add a new task\n" +
                                        "ipv4=%s,ipv6=%s,v4v6=%s",
                                taskID, data.get("host"), serverIP4, serverIP6, data.get("v4v6")));
                        hasDevided = true;
                    }
                }
            }else if (data.get("v4v6").compareToIgnoreCase("v4") == 0){
                if (serverIP4 != null ) {
                        this.result.put("client_addr", TransceiverManager.getInstance().localIp4);
                        this.result.put("server_addr", serverIP4);
                        this.result.put("local_dns", TransceiverManager.getInstance().localDns4);
                        this.result.put("client_iptype", "4");

                        if (data.get("method").compareToIgnoreCase("UDP") == 0) {
                            send_result = NetUtil.sendUDPClient(serverIP4,
                                    data.get("port"), Integer.valueOf(data.get("count")), data.get("content"));
                        }else if (data.get("method").compareToIgnoreCase("TCP") == 0){
                            send_result = NetUtil.sendTCPClient(serverIP4,
                                    data.get("port"), Integer.valueOf(data.get("count")), data.get("content"));
                        }
                    }
            }else if (data.get("v4v6").compareToIgnoreCase("v6") == 0){
                if (serverIP6 != null ) {
                        this.result.put("client_addr", TransceiverManager.getInstance().localIp6);
                        this.result.put("server_addr", serverIP6);
                        this.result.put("local_dns", TransceiverManager.getInstance().localDns6);
                        this.result.put("client_iptype", "6");

                        // Same check on local protocol type as in the "all" branch: without a "6"
                        // in netprottype the v6 target is recorded but nothing is sent.
                        if (TransceiverManager.getInstance().netprottype.contains("6")) {
                            if (data.get("method").compareToIgnoreCase("UDP") == 0) {
                                send_result = NetUtil.sendUDPClient(serverIP6,
                                        data.get("port"), Integer.valueOf(data.get("count")), data.get("content"));
                            }else if (data.get("method").compareToIgnoreCase("TCP") == 0){
                                send_result = NetUtil.sendTCPClient(serverIP6,
                                        data.get("port"), Integer.valueOf(data.get("count")), data.get("content"));
                            }
                        }
                    }
            }

            // send_result holds the connect time at index 0, then one "sendTime;receiveTime" entry
            // per packet. For example, ["12","3;40","2;0","4;38"] gives send_pkg 3, rece_pkg 2,
            // send total 7, receive total 78, send average 7/3 and receive average 39.
            float sendsum = 0;
            float recesum = 0;
            if (send_result.size() >= 1){
                //第一个值是连接耗时
                this.result.put("connect_time",String.valueOf(send_result.get(0)));

                //如果返回的send_result个数>1,则证明有收发包情况
                if (send_result.size() > 1){
                    int sendcount = 0;
                    int rececount = 0;
                    for(int x=1;x<send_result.size();x++){
                        //每项格式: 发送耗时;接收耗时
                        String sendt = send_result.get(x).split(";")[0];
                        // An entry with no ';' throws ArrayIndexOutOfBoundsException, which the
                        // catch turns into FAILED.
                        String receivet = send_result.get(x).split(";")[1];
                        sendcount++;
                        // A receive time of "0" counts as a lost packet. It adds to send_pkg but
                        // not to either sum, because both sums only include packets that got a
                        // reply.
                        if(!(receivet.compareToIgnoreCase("0") == 0)){
                            sendsum = sendsum + Float.valueOf(sendt);
                            recesum = recesum + Float.valueOf(receivet);
                            rececount++;
                        }
                    }
                    this.result.put("send_pkg", String.valueOf(sendcount));
                    this.result.put("rece_pkg", String.valueOf(rececount));
                    this.result.put("send_pkg_total_time", String.valueOf(sendsum));
                    this.result.put("rece_pkg_total_time", String.valueOf(recesum));
                    // The zero checks avoid dividing by zero. Float division by zero would give
                    // NaN or Infinity in the report.
                    if (sendcount > 0) {
                        this.result.put("send_pkg_avg_time", String.valueOf( sendsum/sendcount));
                    }else {
                        this.result.put("send_pkg_avg_time", "0");
                    }
                    if (rececount > 0) {
                        this.result.put("rece_pkg_avg_time", String.valueOf( recesum/rececount));
                    }else {
                        this.result.put("rece_pkg_avg_time", "0");
                    }
                }
                // A result that holds only the connect time still counts as SUCCESS. In that case
                // the packet fields keep their empty default.
                this.errorCode = ErrorCode.SUCCESS.getKey();
            }else {
                //表示dns解析失败，或连接失败
                this.errorCode = ErrorCode.ERROR_NETSTACK_UNSUPPORT.getKey();
            }
            // DONE is set both on success and when no result came back. errorCode is what tells
            // the two cases apart.
            this.status = TaskStatus.DONE.getKey();
        } catch (Exception e) {
            this.status = TaskStatus.FAILED.getKey();
            this.errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(TAG, String.format("Taskid=%d Fail:\n%s",taskID,e.toString()));
        }finally {
            LogUtil.i(TAG, String.format("Taskid=%d End! ",taskID));

            // Runs after the returns inside try too (discard and bad parameters), so those
            // outcomes also report their error code and elapsed time.
            this.result.put("event_code",String.valueOf(errorCode));
            long endtime = System.currentTimeMillis();
            this.result.put("event_total_time",String.valueOf(endtime-tmptime));
        }
    }

    @Override
    public boolean checkParamValid() {
        // Rejects the task if type is missing, method is not exactly three characters, host is
        // empty, or port is not an integer from 1 to 65535. For count, content, v4v6 and
        // sensitiveInfo it repairs data in place instead, so executeTask reads the corrected
        // values.
        if (data == null) {
            return false;
        }
        if (!data.containsKey("type")) {
            return false;
        }
        if ((!data.containsKey("method")) || data.get("method") == null
                || data.get("method").length() != 3) {
            //method须为3个字符，如TCP、UDP
            return false;
        }
        if ((!data.containsKey("host")) || data.get("host") == null
                || data.get("host").length() < 1) {
            //host
            return false;
        }
        try{
            // A missing port gives Integer.valueOf(null), which throws NumberFormatException. That
            // is caught and returns false.
            int k = Integer.valueOf(data.get("port"));
            if(k > 65535 || k < 1){
                return false;
            }
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }

        StringBuilder sb = new StringBuilder();
        try {
            // An out-of-range value such as "500" and a non-number such as "abc" are both replaced
            // with DEFAULT_PING_COUNT. The note appended is the literal "count:3" whatever that
            // constant holds.
            int k = Integer.valueOf(data.get("count"));
            if (k > 100 || k < 1){
                //默认3次
                data.put("count", String.valueOf(ConfigConsts.DEFAULT_PING_COUNT));
                sb.append("count:3");
            }
        } catch (Exception e) {
            //默认3次
            data.put("count", String.valueOf(ConfigConsts.DEFAULT_PING_COUNT));
            sb.append("count:3");
        }

        // Content must be 1 to 128 characters; anything else, including a missing value, becomes
        // "boce".
        if ((!data.containsKey("content")) || data.get("content") == null
                 || data.get("content").length() > 128 ||  data.get("content").length() < 1) {
            //content
            data.put("content","boce");
            sb.append("content:boce");
        }

        if ((!data.containsKey("v4v6")) || data.get("v4v6") == null) {
            data.put("v4v6","all");
        }

        //getSensitiveInfo
        if ((!data.containsKey("sensitiveInfo")) || data.get("sensitiveInfo") == null) {
            data.put("sensitiveInfo", "");
        }
        // Records which fields were repaired, for example "count:3content:boce", or "" if none
        // were. It is only written when validation passes.
        this.result.put("fixedParam",sb.toString());
        return true;
    }

    @Override
    public void reportResult() {
        LogUtil.i(TAG,"report status="+this.status);

        //完成的任务只上报一次数据
        if(this.status != TaskStatus.UPLOAD.getKey() && this.status != TaskStatus.REDO.getKey() &&
                this.status != TaskStatus.DOING.getKey() && this.status != TaskStatus.TODO.getKey()){
            ReportBase.getInstance().report2Tdm(this.type, this.result);
            this.status = TaskStatus.UPLOAD.getKey();
        }
    }
}
