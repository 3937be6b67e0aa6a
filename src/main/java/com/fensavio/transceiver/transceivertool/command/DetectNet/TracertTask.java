/*
 * Traces the route to a host by running the system ping or ping6 command with a growing TTL, then
 * pings each hop found to collect its round-trip times, and stores the trace in a result map for
 * reporting. executeTask drives the run: it advances the task status and checks and repairs the
 * parameters through checkParamValid. It then resolves the host by local DNS, picks an IPv4 and/or
 * IPv6 address and calls doTraceCmd, which uses pingCmd, parseIpFromPing and parseDelayFromPing.
 * In "all" mode, when both address families exist, the IPv6 trace goes into a new task queued on
 * the manager. reportResult is meant to follow executeTask; it sends the map only once the task
 * has left its pending states.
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

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

public class TracertTask extends TNetCommandTask {
    /**
     * Set once this instance has queued a separate IPv6 task, so a later run of the same instance
     * in REDO status does not queue a second one.
     */
    private boolean hasDevided = false;
    /**
     * Lowercase substrings searched for in the combined ping output: a reply from an intermediate
     * hop for IPv4 (this line) and IPv6 (next line), and a reply from the target itself (the third
     * marker).
     */
    final String MATCH_TTL_EXCEEDED_4 = "time to live exceeded";
    final String MATCH_TTL_EXCEEDED_6 = "time exceeded: hop limit";
    final String MATCH_TTL_IP = "icmp_seq=1 ttl=";

    final String MATCH_TARGET_PKG_LOSS = "packet loss";
    final String MATCH_TARGET_PKG_TRANS = "packets transmitted";
    final String MATCH_TARGET_PKG_RTT = "min/avg/max";
    /**
     * The parameters are copied into a new map, so the repairs made by checkParamValid do not
     * change the caller's map. Every reported key is pre-filled with an empty string, so a report
     * sent after an early failure still carries all the fields.
     */
    public TracertTask(String name, long taskID, String Type, HashMap<String, String> msg, String taskScene) {
        super();
        this.name = name;
        this.taskScene=taskScene;
        this.taskID = taskID;
        this.type = Type;
        data = new HashMap<String, String>();
        data.putAll(msg);
        result = new HashMap<>();
        result.put("taskScene", taskScene);
        result.put("taskid", String.valueOf(this.taskID));
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", this.name);
        result.put("client_type", "");
        result.put("client_iptype", "");
        result.put("client_addr", "");
        result.put("server_addr", "");
        result.put("local_dns", "");
        result.put("domain", "");
        result.put("network_type", "");
        result.put("size", "");
        result.put("count", "");
        result.put("maxHops", "");
        result.put("method", "");
        result.put("trace_info", "");
        result.put("dns_resolve_time", "");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    @Override
    public void executeTask() {
        // Taken before the status check, so event_total_time covers parameter checks, DNS lookup
        // and every ping.
        long start_time = System.currentTimeMillis();
        if (status == TaskStatus.TODO.getKey()) {
            status = TaskStatus.DOING.getKey();
        } else if (status == TaskStatus.DOING.getKey()) {
            status = TaskStatus.REDO.getKey();
        } else if (status != TaskStatus.REDO.getKey()) {

            LogUtil.e(TAG, String.format("Taskid=%d current status %d can not execute here,so this task is discarded!", this.taskID, this.status));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return;
        }
        LogUtil.i(TAG, String.format("Taskid=%d Begin,Current status is %d ", this.taskID, status));
        LogUtil.i(TAG, String.format("Taskid=%d Detail: taskid=%d\n name=%s\n type=%s\n msg=%s", this.taskID, this.taskID, this.name, this.type, this.data.toString()));


        //执行，如失败，status=TaskStatus.FAILED.getKey();errorCode=ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();否则后续统一上报。
        try {
            // executeCount includes this attempt. Once it passes MAX_EXECUTE_COUNT the task is
            // discarded; this return is inside the try, so finally still records the code and
            // time.
            executeCount += 1;
            if (executeCount > ConfigConsts.MAX_EXECUTE_COUNT) {
                LogUtil.e(TAG, String.format("Taskid=%d Discard: it has run %d times", taskID, executeCount));
                status = TaskStatus.DISCARD.getKey();
                errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
                return;
            }
            if (!checkParamValid()) {
                LogUtil.e(TAG, String.format("Taskid=%d Fail: checkParamValid false", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }
            // Refreshed first because the address, DNS and network type fields read below come
            // from the manager.
            TransceiverManager.getInstance().refreshNetworkInfo();

            // The parse cannot fail on a bad value here, because checkParamValid has already
            // replaced unparsable or out-of-range method and maxHops values with defaults.
            int execute_method = Integer.parseInt(data.get("method"));
            int maxHops = Integer.parseInt(data.get("maxHops"));
            result.put("size", data.get("size"));
            result.put("count", data.get("count"));
            result.put("method", data.get("method"));
            result.put("maxHops", data.get("maxHops"));
            String host = data.get("host");
            result.put("domain", host);
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("client_type", TransceiverManager.getInstance().netprottype);
            long s_time = System.currentTimeMillis();
            ArrayList<String> ip_list = NetUtil.getIPByLocalDns(host);
            // Measures only the local DNS lookup, in milliseconds.
            result.put("dns_resolve_time", String.valueOf((System.currentTimeMillis() - s_time)));
            String ipv4 = null;
            String ipv6 = null;
            // Keeps the first IPv6 and the first IPv4 address in the resolver's order and ignores
            // any later ones. getByName is given address literals, so it only classifies them.
            for (int i = 0; i < ip_list.size(); i++) {
                if (InetAddress.getByName(ip_list.get(i)) instanceof Inet6Address) {
                    if (ipv6 == null)
                        ipv6 = ip_list.get(i);
                } else if (InetAddress.getByName(ip_list.get(i)) instanceof Inet4Address) {
                    if (ipv4 == null)
                        ipv4 = ip_list.get(i);
                }
            }
            LogUtil.i(TAG, String.format("Taskid=%d Parse host: ipv4=%s,ipv6=%s,v4v6=%s", taskID, ipv4, ipv6, data.get("v4v6")));
            String info = "";
            // checkParamValid guarantees v4v6 is non-null. A value other than all, v4 or v6 runs
            // no trace and leaves info empty.
            if (data.get("v4v6").compareToIgnoreCase("all") == 0) {
                //先ipv4后ipv6
                if (ipv4 != null) {
                    result.put("client_addr", TransceiverManager.getInstance().localIp4);
                    result.put("server_addr", ipv4);
                    result.put("local_dns", TransceiverManager.getInstance().localDns4);
                    result.put("client_iptype", "4");
                    info = doTraceCmd(ipv4, data.get("count"), data.get("size"), execute_method, maxHops);
                }
                // In "all" mode, a host with only IPv6 is traced by this task. When both families
                // exist, this task keeps the IPv4 trace and queues a copy of the parameters with
                // v4v6 set to "v6" under the same name and task id.
                if (ipv6 != null && !hasDevided) {
                    if (ipv4 == null) {
                        result.put("client_addr", TransceiverManager.getInstance().localIp6);
                        result.put("server_addr", ipv6);
                        result.put("local_dns", TransceiverManager.getInstance().localDns6);
                        result.put("client_iptype", "6");
                        info = doTraceCmd(ipv6, data.get("count"), data.get("size"), execute_method, maxHops);
                    } else {
                        HashMap<String, String> msg_6 = new HashMap<>();
                        msg_6.putAll(data);
                        msg_6.put("v4v6", "v6");
                        TransceiverManager.getInstance().addTaskList(-1, new TracertTask(this.name, this.taskID, "tracert", msg_6, this.taskScene));
                        LogUtil.i(TAG, String.format("Taskid=%d Host %s has v6 ip,so auto add a new task\nipv4=%s,ipv6=%s,v4v6=%s", taskID, host, ipv4, ipv6, data.get("v4v6")));
                        hasDevided = true;
                    }

                }

            } else if (data.get("v4v6").compareToIgnoreCase("v4") == 0) {
                //只pingipv4
                if (ipv4 != null) {
                    result.put("client_addr", TransceiverManager.getInstance().localIp4);
                    result.put("server_addr", ipv4);
                    result.put("local_dns", TransceiverManager.getInstance().localDns4);
                    result.put("client_iptype", "4");
                    info = doTraceCmd(ipv4, data.get("count"), data.get("size"), execute_method, maxHops);
                }

            } else if (data.get("v4v6").compareToIgnoreCase("v6") == 0) {
                //只pingipv6
                if (ipv6 != null) {
                    result.put("client_addr", TransceiverManager.getInstance().localIp6);
                    result.put("server_addr", ipv6);
                    result.put("local_dns", TransceiverManager.getInstance().localDns6);
                    result.put("client_iptype", "6");
                    info = doTraceCmd(ipv6, data.get("count"), data.get("size"), execute_method, maxHops);
                }

            }
            // When the requested family has no address, trace_info is empty but the task is still
            // marked DONE.
            result.put("trace_info", info);
            status = TaskStatus.DONE.getKey();
        } catch (Exception e) {
            // Any exception, such as a host that cannot be resolved or a number that fails to
            // parse, marks the task failed with an unknown-failure code.
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(TAG, String.format("Taskid=%d Fail:\n%s", taskID, e.toString()));
        } finally {
            LogUtil.i(TAG, String.format("Taskid=%d End! ", taskID));
            // Written whatever the outcome. On success it holds the errorCode value already set,
            // because nothing in this method resets it.
            result.put("event_code", String.valueOf(errorCode));
            long end_time = System.currentTimeMillis();
            result.put("event_total_time", String.valueOf((end_time - start_time)));
        }

    }

    @Override
    public boolean checkParamValid() {
        if (data == null) return false;
        if (!data.containsKey("type"))
            return false;
        if (data.containsKey("host") && data.get("host") != null && data.get("host").length() >= 1) {
            StringBuilder fixed_builder = new StringBuilder();
            try {
                int maxHops = Integer.parseInt(data.get("maxHops"));
                // Accepted ranges: maxHops 1 to 32, method 1 to 9, count 1 to 10 and size 1 to
                // 1500, all inclusive.
                if (maxHops > 32 || maxHops < 1) {
                    data.put("maxHops", String.valueOf(ConfigConsts.DEFAULT_TRACERT_MAX_HOP));
                    fixed_builder.append("maxHops:30");
                }
            } catch (Exception e) {
                data.put("maxHops", String.valueOf(ConfigConsts.DEFAULT_TRACERT_MAX_HOP));
                fixed_builder.append("maxHops:30");

            }
            try {
                int method = Integer.parseInt(data.get("method"));
                if (method > 9 || method < 1) {
                    data.put("method", String.valueOf(ConfigConsts.DEFAULT_TRACERT_METHOD));
                    fixed_builder.append("method:1");
                }
            } catch (Exception e) {
                data.put("method", String.valueOf(ConfigConsts.DEFAULT_TRACERT_METHOD));
                fixed_builder.append("method:1");

            }
            try {
                int count = Integer.parseInt(data.get("count"));
                if (count > 10 || count < 1) {
                    data.put("count", String.valueOf(ConfigConsts.DEFAULT_PING_COUNT));
                    fixed_builder.append("count:3");
                }
            } catch (Exception e) {
                data.put("count", String.valueOf(ConfigConsts.DEFAULT_PING_COUNT));
                fixed_builder.append("count:3");

            }
            try {
                int size = Integer.parseInt(data.get("size"));
                if (size > 1500 || size < 1) {
                    data.put("size", String.valueOf(ConfigConsts.DEFAULT_PING_SIZE));
                    fixed_builder.append("size:16");
                }
            } catch (Exception e) {
                data.put("size", String.valueOf(ConfigConsts.DEFAULT_PING_SIZE));
                fixed_builder.append("size:16");
            }

            // Defaulting to "all" keeps the compareToIgnoreCase calls in executeTask from being
            // made on null.
            if (!data.containsKey("v4v6") || data.get("v4v6")==null) {
                data.put("v4v6", "all");
            }
            if (!data.containsKey("sensitiveInfo") || data.get("sensitiveInfo")==null) {
                data.put("sensitiveInfo", "");
            }
            // Stored even when empty, so the report always carries fixedParam after a successful
            // check.
            result.put("fixedParam", fixed_builder.toString());
            return true;
        }

        // Reached when host is missing, null or empty; data is then left unchanged.
        return false;
    }

    @Override
    public void reportResult() {
        LogUtil.i(TAG, "report status=" + status);
        // Pending and already-uploaded tasks are skipped. Any other status is reported and then
        // set to UPLOAD, so the same result is sent only once.
        if (status == TaskStatus.UPLOAD.getKey() || status == TaskStatus.REDO.getKey() || status == TaskStatus.DOING.getKey()
                || status == TaskStatus.TODO.getKey()) {
            return;
        }
        ReportBase.getInstance().report2Tdm(this.type, result);
        status = TaskStatus.UPLOAD.getKey();
    }

    private String doTraceCmd(String target, String count, String size, int method, int maxHops) {
        StringBuilder builder = new StringBuilder();
        for (int ttl = 1; ttl <= maxHops; ttl++) {
            String res = pingCmd("1", "32", String.valueOf(ttl), target);
            // Output shorter than 3 characters is taken as a failed ping command, and the trace
            // ends with the hops gathered so far.
            if (res == null || res.length() < 3) {
                LogUtil.i(TAG, String.format("调用执行ping命令异常"));
                break;
            }
            String result_str = "";
            String ip = parseIpFromPing(res);

            // With no hop address, the default method ends the trace. Any other method records
            // "***" with "*" and goes on to the next TTL, for example "4 *** *;".
            if (ip == null || ip.length() == 0) {
                if (method == ConfigConsts.DEFAULT_TRACERT_METHOD) {
                    break;
                } else {
                    ip = "***";
                    result_str = "*";
                }

            } else {
                String pingres = pingCmd(count, size, String.valueOf(30), ip);
                result_str = parseDelayFromPing(pingres);//返回"a b c"
            }
            builder.append(String.format("%d %s %s;", ttl, ip, result_str));
            // The trace ends early when the hop address equals the target, ignoring case;
            // otherwise it runs until maxHops.
            if (ip.compareToIgnoreCase(target) == 0) {
                break;
            }
        }
        return builder.toString();
    }

    /**
     * A target containing ':' is sent to ping6. The flags set the count, the payload size, a 0.2 s
     * interval, a 1 s deadline and the TTL. Standard error is read to its end, then standard
     * output, into one string that the parsers search as a whole. If an exception occurs, whatever
     * was collected before it is returned, possibly empty.
     */
    private String pingCmd(String count, String len, String ttl, String target) {
        Process process = null;
        InputStreamReader r = null;
        LineNumberReader input = null;
        StringBuilder builder = new StringBuilder();
        try {
            ArrayList<String> argv = new ArrayList<>();

            if (target.contains(":")) {
                argv.add("ping6");
            } else {
                argv.add("ping");
            }
            argv.add("-c");
            argv.add(count);
            argv.add("-s");
            argv.add(len);
            argv.add("-i");
            argv.add("0.2");
            //屏蔽一直等待
            argv.add("-w");
            argv.add("1");
            argv.add("-t");
            argv.add(ttl);
            argv.add(target);
            process = Runtime.getRuntime().exec(argv.toArray(new String[0]));
            input = null;

            r = new InputStreamReader(process.getErrorStream());
            input = new LineNumberReader(r);
            String line;
            while ((line = input.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
            r = new InputStreamReader(process.getInputStream());
            input = new LineNumberReader(r);
            while ((line = input.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            try {
                // Only the reader last assigned is closed before the process is destroyed.
                if (r != null) r.close();
                if (process != null) process.destroy();
                if (input != null) input.close();
            } catch (Exception et) {
                et.printStackTrace();
            }
        }
        return builder.toString();
    }

    private String parseIpFromPing(String src_log) {
        String ret = "";
        if (src_log == null || src_log.length() <= 0) return ret;
        String log = src_log.toLowerCase();
        try {
            if (log.contains(MATCH_TTL_EXCEEDED_4)) {
                //解析
                String[] before_exceed = log.split(MATCH_TTL_EXCEEDED_4);
                String before = before_exceed[0];
                String[] lines = before.split("\n");
                if (lines.length > 0) {
                    String lastline = lines[lines.length - 1];
                    String[] ip_time = lastline.split(":");
                    ret = ip_time[0].split(" ")[1];
                }
            } else if (log.contains(MATCH_TTL_EXCEEDED_6)) {
                // The IPv6 line is not cut at ':', because the address itself contains colons.
                // Example: "from fe80::1 icmp_seq=1 time exceeded: hop limit" trims to the last
                // line and returns its second token, "fe80::1".
                String[] before_exceed = log.split(MATCH_TTL_EXCEEDED_6);
                String before = before_exceed[0];
                String[] lines = before.split("\n");
                if (lines.length > 0) {
                    String lastline = lines[lines.length - 1].trim();
                    ret = lastline.split(" ")[1];
                }
            } else if (log.contains("time=") && log.contains(MATCH_TTL_IP)) {
                String[] before_exceed = log.split(MATCH_TTL_IP);
                String before = before_exceed[0];
                String[] lines = before.split("\n");
                if (lines.length > 0) {
                    String lastline = lines[lines.length - 1].trim();
                    String[] splits = lastline.split(" ");
                    ret = splits[splits.length - 1];

                    //去除:
                    if (ret.endsWith(":")) {
                        ret = ret.substring(0, ret.length() - 1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Collects the value after "time=", up to the next space, from each line containing icmp_seq=,
     * ttl= and time=. The values are joined by single spaces with the leading space trimmed. Three
     * replies at 12.3, 11.8 and 13.0 give "12.3 11.8 13.0"; lost replies add nothing, and no
     * replies give "".
     */
    private String parseDelayFromPing(String src_log) {
        String sb = "";
        if (src_log == null || src_log.length() <= 0) return sb;
        String log = src_log.toLowerCase();
        String[] split = log.split("\\n");
        try {
            for (String line : split) {
                if (line.contains("icmp_seq=")) {
                    if (line.contains("ttl=")) {
                        if (line.contains("time=")) {
                            String[] sp = line.split("time=");
                            sb = String.format("%s %s", sb, sp[1].split(" ")[0]);
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.trim();
    }
}
