/*
 * Runs a network probe that fetches one byte range of an HTTP or HTTPS URL with GET or POST, then
 * records timings, addresses, response details and an MD5 of the received bytes. The constructor
 * seeds the shared result map with every report key, and executeTask fills it in. executeTask
 * advances the task status, validates and defaults the inputs through checkParamValid, and sends
 * the request through getPartRange or postPartRange. Those helpers write their own fields into
 * result and set errorCode when the request throws. reportResult should follow executeTask: it
 * sends result only once the status is terminal, then marks it uploaded.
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

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One probe task: the inherited fields status, errorCode, executeCount, data and result carry
 * state between executeTask and reportResult, including across repeated executeTask calls.
 */
public class HttpBoceTask extends TNetCommandTask {

    public HttpBoceTask(String name, long taskId, String type, HashMap<String,String> data,String taskScene){
        this.name = name;
        this.taskScene = taskScene;
        this.taskID = taskId;
        this.type = type;
        // The caller's map is copied, so the defaults that checkParamValid adds later change only
        // this task's copy.
        this.data = new HashMap<>();
        this.data.putAll(data);
        // Every report key starts as an empty string, so a report sent after an early failure
        // still has all its fields, and executeTask can compare dst_httpcode without a null check.
        result =  new HashMap<>();
        result.put("taskScene", this.taskScene);
        result.put("taskid", String.valueOf(this.taskID));
        // A fresh random event id per task instance, shared by all of its executions.
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", this.name);
        result.put("client_addr","");
        result.put("network_type","");
        result.put("server_addr","");
        result.put("local_dns","");
        result.put("domain_url","");
        result.put("file_range","");
        result.put("method","");
        result.put("src_md5","");
        result.put("src_filesize","");
        result.put("src_filetotal","");
        result.put("src_nwsinfo","");
        result.put("dst_md5","");
        result.put("dst_filesize","");
        result.put("dst_location","");
        result.put("dst_filetotal","");
        result.put("dst_nwsinfo","");
        result.put("dns_resolve_time","");
        result.put("connect_time","");
        result.put("download_time","");
        result.put("dst_httpcode","");
        result.put("event_code", "");
        result.put("event_total_time","");
    }


    @Override
    public void executeTask() {
        long taskBeginTime = System.currentTimeMillis();
        //update status
        if (status == TaskStatus.TODO.getKey()) {
            status = TaskStatus.DOING.getKey();
        } else if (status == TaskStatus.DOING.getKey()) {
            status = TaskStatus.REDO.getKey();
        } else if (status == TaskStatus.REDO.getKey()) {
            //nothing to do
        } else {
            LogUtil.e(TAG, String.format("Taskid=%d current status %d can not execute here,so this task is discarded!", taskID, status));
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
            return;
        }
        LogUtil.i(TAG, String.format("Taskid=%d Begin,Current status is %d ", taskID, status));
        LogUtil.i(TAG, String.format("Taskid=%d Detail: taskid=%d\n name=%s\n type=%s\n msg=%s", taskID, taskID, name, type, data.toString()));
        try {
            // The count rises before the check, so with a limit of 3 the fourth call is the first
            // one discarded.
            executeCount++;
            if (executeCount > ConfigConsts.MAX_EXECUTE_COUNT) {
                LogUtil.e(TAG, String.format("Taskid=%d Discard: it has run %d times", taskID, executeCount));
                status = TaskStatus.DISCARD.getKey();
                errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
                return;
            }
            // Validation must run before the data reads below, because it also stores empty-string
            // defaults for the optional keys.
            if (!checkParamValid()) {
                LogUtil.e(TAG, String.format("Taskid=%d Failed: checkParamValid false", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }
            //refresh network info
            TransceiverManager.getInstance().refreshNetworkInfo();
            //execute task
            int rangeStart = Integer.valueOf(data.get("rangeStart"));
            // These parses cannot throw here, because checkParamValid has already parsed both
            // values.
            int rangeEnd = Integer.valueOf(data.get("rangeEnd"));
            String domainUrl = data.get("url");
            String method = data.get("method");
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("server_addr", "");
            result.put("local_dns", TransceiverManager.getInstance().localDns4);
            result.put("domain_url",domainUrl);
            result.put("file_range",String.format("%d-%d",rangeStart,rangeEnd));
            result.put("method",method);
            result.put("src_md5", data.get("md5"));
            // The requested byte count is inclusive of both ends, so range 0-1023 gives 1024.
            result.put("src_filesize", String.valueOf(rangeEnd - rangeStart+1));
            result.put("src_filetotal", data.get("srcFileTotal"));
            result.put("src_nwsinfo", data.get("srcNwsInfo"));

            // Destination fields are cleared again so a repeated run does not report values from
            // an earlier attempt; dst_httpcode is not among them.
            result.put("dst_md5", "");
            result.put("dst_filesize", "");
            result.put("dst_location", "");
            result.put("dst_filetotal", "");
            result.put("dst_nwsinfo", "");
            result.put("dns_resolve_time", "");
            result.put("connect_time", "");
            result.put("download_time", "");
            // This is the IPv4 address by default; getPartRange replaces it with the IPv6 address
            // when the server resolves to one.
            result.put("client_addr",TransceiverManager.getInstance().localIp4);

            //check requested range size
            int downsize = rangeEnd - rangeStart;
            // Rejects an end before the start, or a byte count end-start+1 above MAX_RANGE_SIZE;
            // e.g. with a limit of 1024, 0-1023 passes and 0-1024 fails.
            if (downsize < 0 || downsize > ConfigConsts.MAX_RANGE_SIZE - 1) {
                //response range
                LogUtil.e(TAG, String.format("Taskid=%d Failed: response range error", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }
            // Headers come from a JSON object string; bad JSON yields a partial or empty map
            // rather than an error.
            HashMap<String, String> headInfoMap = generateHeaderMap(data.get("headInfo"));
            // Stays "-1" unless the server answers 206 Partial Content, so a 200 full-body reply
            // or a failure reports no hash.
            String uploadMD5 = "-1";
            if (method.compareToIgnoreCase("get") == 0) {
                byte[] downBuffer = getPartRange(domainUrl, rangeStart, rangeEnd, headInfoMap);
                // The hash covers the whole buffer, so bytes the server did not send remain zero
                // and are included.
                if(result.get("dst_httpcode").compareToIgnoreCase("206") == 0){
                    uploadMD5 = CosSigUtil.md5(downBuffer);
                }
            }else if(method.compareToIgnoreCase("post") == 0){
                String postBody = data.get("extraInfo");
                // The POST body is the extraInfo value, which checkParamValid defaults to an empty
                // string when the key is absent.
                byte[] downBuffer = postPartRange(domainUrl, rangeStart, rangeEnd, headInfoMap,postBody);
                if(result.get("dst_httpcode").compareToIgnoreCase("206") == 0){
                    uploadMD5 = CosSigUtil.md5(downBuffer);
                }
            }else{
                //unsupport method
                LogUtil.e(TAG, String.format("Taskid=%d Failed: unsupport method", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }

            //md5
            result.put("dst_md5",uploadMD5);
            // Stored again after the request, in case the access type changed while the request
            // ran.
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            // A failed request has already set its error code, and the task then fails.
            if (errorCode == ErrorCode.ERROR_HTTP_RESP_NULL.getKey()) {
                status = TaskStatus.FAILED.getKey();
                return;
            }
            // Reaching here means the request did not throw, whatever the HTTP status code was.
            status = TaskStatus.DONE.getKey();
            errorCode = ErrorCode.SUCCESS.getKey();
        } catch (Exception e) {
            // Catches failures not handled inside the helpers, such as a method value of null.
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(TAG, String.format("Taskid=%d Fail:\n%s", taskID, e.toString()));
        }finally {
            LogUtil.i(TAG, String.format("Taskid=%d End! ", taskID));
            // Runs on every exit from the try block, including the discard, invalid-parameter and
            // range returns, so event_code matches the final errorCode.
            result.put("event_code", String.valueOf(errorCode));
            long taskEndTime = System.currentTimeMillis();
            result.put("event_total_time", String.valueOf(taskEndTime - taskBeginTime));
        }
    }

    @Override
    public boolean checkParamValid() {

        if (data == null) {
            return false;
        }
        //1.check type key
        if (!data.containsKey("type")) {
            return false;
        }
        //2.check detail key
        if (!(data.containsKey("method") && data.get("method") != null && data.get("method").length() >= 2) ||
                !(data.containsKey("md5") && data.get("md5") != null && data.get("md5").length() == 32) ||
                !(data.containsKey("url") && data.get("url") != null && data.get("url").length() >= 1 && (data.get("url").toLowerCase().startsWith("http://")||data.get("url").toLowerCase().startsWith("https://")))
        )
        {
            return false;
        }
        int rangeStart;
        try {
            // A missing key gives null, which Integer.valueOf rejects with an exception, so the
            // method returns false.
            rangeStart = Integer.valueOf(data.get("rangeStart"));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Each end must lie in 0..MAX_RANGE_SIZE on its own; executeTask checks their order and
        // span later.
        if (rangeStart > ConfigConsts.MAX_RANGE_SIZE || rangeStart < 0) {
            return false;
        }
        int rangeEnd;
        try {
            rangeEnd = Integer.valueOf(data.get("rangeEnd"));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (rangeEnd > ConfigConsts.MAX_RANGE_SIZE || rangeEnd < 0) {
            return false;
        }
        // Only the key must be present; its value is parsed later by generateHeaderMap.
        if (!data.containsKey("headInfo")) {
            return false;
        }
        // Optional keys get empty-string defaults only when absent; a key present with a null
        // value keeps it.
        if (!data.containsKey("extraInfo")) {
            data.put("extraInfo", "");
        }
        if (!data.containsKey("srcFileTotal")) {
            data.put("srcFileTotal", "");
        }
        if (!data.containsKey("srcNwsInfo")) {
            data.put("srcNwsInfo", "");
        }
        if (!data.containsKey("sensitiveInfo") || data.get("sensitiveInfo") == null ) {
            data.put("sensitiveInfo", "");
        }

        return true;
    }

    /**
     * Reports only from a terminal status such as DONE, FAILED or DISCARD, and then sets UPLOAD,
     * so a second call after the same run sends nothing.
     */
    @Override
    public void reportResult() {
        LogUtil.i(TAG, "report status=" + status);
        if (status != TaskStatus.UPLOAD.getKey() &&
                status != TaskStatus.REDO.getKey() &&
                status != TaskStatus.DOING.getKey() &&
                status != TaskStatus.TODO.getKey()) {
            ReportBase.getInstance().report2Tdm(type, result);
            status = TaskStatus.UPLOAD.getKey();
        }
    }

    /**
     * Builds request headers from a JSON object, copying each non-null value as a string.
     */
    private HashMap<String, String> generateHeaderMap(String jsonMsg) {
        HashMap<String, String> header = new HashMap<String, String>();
        try {
            JSONObject headerObject = new JSONObject(jsonMsg);
            Iterator<String> it = headerObject.keys();
            while (it.hasNext()) {
                String key = it.next();
                if (!headerObject.isNull(key))
                    header.put(key, headerObject.getString(key));
            }
        } catch (JSONException e) {
            // On a parse error the headers collected so far are still returned, so the request
            // goes out with fewer or no custom headers.
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
        }
        return header;
    }

    /*
     * 使用http下载文件指定位置的内容
     * */
    private byte[] getPartRange(String downloadUrl, int rangeStart, int rangeEnd, HashMap<String, String> headInfo) {
        URL getUrl;
        HttpURLConnection connection = null;
        int downsize = 0;
        // The buffer size is the inclusive range length, capped at MAX_RANGE_SIZE; e.g. range
        // 100-199 allocates 100 bytes.
        if ((rangeEnd - rangeStart + 1) <= ConfigConsts.MAX_RANGE_SIZE) {
            downsize = rangeEnd - rangeStart + 1;
        } else {
            downsize = ConfigConsts.MAX_RANGE_SIZE;
        }
        byte[] serverDataCache = new byte[downsize];
        BufferedInputStream inputStream = null;
        try {
            getUrl = new URL(downloadUrl);
            // This lookup only times DNS resolution; the connection does its own resolution when
            // it connects.
            long dnsStarTime = System.currentTimeMillis();
            InetAddress serverAddr = InetAddress.getByName(getUrl.getHost());
            long dnsEndTime = System.currentTimeMillis();
            result.put("dns_resolve_time",String.valueOf(dnsEndTime-dnsStarTime));
            connection = (HttpURLConnection) getUrl.openConnection();
            // The connect and read timeouts come from two different constants here, while
            // postPartRange uses MAX_HTTPTIME for both.
            connection.setConnectTimeout(ConfigConsts.MAX_HTTPTIME);
            connection.setReadTimeout(ConfigConsts.MAX_HTTPSTIME);
            Iterator<String> keys = headInfo.keySet().iterator();
            String key = null;
            while (keys.hasNext()) {
                key = keys.next();
                connection.setRequestProperty(key, headInfo.get(key));
            }
            // Range is set after the custom headers, so it replaces any Range value that headInfo
            // supplied; e.g. 100-199 becomes "bytes=100-199".
            String requestRange = String.format("bytes=%d-%d", rangeStart, rangeEnd);
            connection.setRequestProperty("Range", requestRange);
            // The host is looked up again to record the server address, and a colon in the result
            // marks it as IPv6 for choosing client_addr.
            serverAddr = InetAddress.getByName(connection.getURL().getHost());
            result.put("server_addr",serverAddr.getHostAddress());
            if(serverAddr.getHostAddress().contains(":")){
                result.put("client_addr",TransceiverManager.getInstance().localIp6);
            }else{
                result.put("client_addr",TransceiverManager.getInstance().localIp4);
            }
            // connect() here covers only the connection setup.
            long connectStartTime = System.currentTimeMillis();
            connection.connect();
            long connectEndTime = System.currentTimeMillis();
            result.put("connect_time",String.valueOf(connectEndTime-connectStartTime));

            long downStarTime =System.currentTimeMillis();
            // This call sends the request and waits for the response headers, so download_time
            // includes the server's time to first byte. It returns -1 when the length is unknown.
            int filesize = connection.getContentLength();
            result.put("dst_filesize",String.valueOf(filesize));
            result.put("dst_location",connection.getURL().toExternalForm());
            // The response code decides in executeTask whether the MD5 is computed.
            result.put("dst_httpcode",String.valueOf(connection.getResponseCode()));
            //need http resp header
            if(connection.getHeaderFields().containsKey("content-range"))
                result.put("dst_filetotal",String.valueOf(connection.getHeaderField("content-range")));
            // These two response headers are copied only for GET; postPartRange does not record
            // them.
            if(connection.getHeaderFields().containsKey("x-nws-log-uuid"))
                result.put("dst_nwsinfo",String.valueOf(connection.getHeaderField("x-nws-log-uuid")));

            inputStream = new BufferedInputStream(connection.getInputStream());
            //read until the buffer is full or the stream ends
            int readTotal = 0;
            int readCount;
            // A single read may return fewer bytes than asked, so the loop continues until the
            // buffer is full or the stream ends; extra bytes beyond the buffer are never read.
            while (readTotal < serverDataCache.length
                    && (readCount = inputStream.read(serverDataCache, readTotal, serverDataCache.length - readTotal)) != -1) {
                readTotal += readCount;
            }
            long downEndTime =System.currentTimeMillis();
            result.put("download_time",String.valueOf(downEndTime-downStarTime));
            inputStream.close();
        } catch (Exception e) {
            // Any failure, including DNS, a timeout or an error status making getInputStream
            // throw, sets ERROR_HTTP_RESP_NULL, which executeTask turns into FAILED.
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
            errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
        } finally {
            // The stream may already be closed on the success path; closing it again here covers
            // the exception path.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) connection.disconnect();
        }
        // The buffer is returned even after a failure, zero-filled or partly filled.
        return serverDataCache;
    }


    /*
     * 使用http下载文件指定位置的内容
     * */
    private byte[] postPartRange(String downloadUrl, int rangeStart, int rangeEnd, HashMap<String, String> headInfo,String extraBody) {
        URL getUrl;
        HttpURLConnection connection = null;
        int downsize = 0;
        // Same buffer sizing as getPartRange: the inclusive length, capped at MAX_RANGE_SIZE.
        if ((rangeEnd - rangeStart + 1) <= ConfigConsts.MAX_RANGE_SIZE) {
            downsize = rangeEnd - rangeStart + 1;
        } else {
            downsize = ConfigConsts.MAX_RANGE_SIZE;
        }
        byte[] serverDataCache = new byte[downsize];
        BufferedInputStream inputStream = null;
        try {
            getUrl = new URL(downloadUrl);
            long dnsStarTime = System.currentTimeMillis();
            InetAddress serverAddr = InetAddress.getByName(getUrl.getHost());
            long dnsEndTime = System.currentTimeMillis();
            result.put("dns_resolve_time",String.valueOf(dnsEndTime-dnsStarTime));
            connection = (HttpURLConnection) getUrl.openConnection();
            connection.setConnectTimeout(ConfigConsts.MAX_HTTPTIME);
            connection.setReadTimeout(ConfigConsts.MAX_HTTPTIME);
            Iterator<String> keys = headInfo.keySet().iterator();
            String key = null;
            while (keys.hasNext()) {
                key = keys.next();
                connection.setRequestProperty(key, headInfo.get(key));
            }
            String requestRange = String.format("bytes=%d-%d",rangeStart,rangeEnd);
            // The Range header is sent with the POST as well, after the custom headers so it takes
            // precedence.
            connection.setRequestProperty("Range", requestRange);

            connection.setRequestMethod("POST");
            // Output must be enabled before getOutputStream is called, or that call throws.
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            long connectStartTime = System.currentTimeMillis();
            connection.connect();
            long connectEndTime = System.currentTimeMillis();
            result.put("connect_time",String.valueOf(connectEndTime-connectStartTime));

            //post body
            long downStarTime =System.currentTimeMillis();
            // The timing starts before the body is written, so download_time includes uploading
            // the body.
            DataOutputStream outStream = new DataOutputStream(connection.getOutputStream());
            // The body is encoded with the platform default charset.
            outStream.write(extraBody.getBytes());
            outStream.flush();
            outStream.close();

            //read
            int filesize = connection.getContentLength();

            // No Content-Range or x-nws-log-uuid values are recorded for POST, so those report
            // fields stay empty.
            result.put("dst_filesize",String.valueOf(filesize));
            result.put("dst_location",connection.getURL().toExternalForm());
            result.put("dst_httpcode",String.valueOf(connection.getResponseCode()));
            inputStream = new BufferedInputStream(connection.getInputStream());
            //read until the buffer is full or the stream ends
            int readTotal = 0;
            int readCount;
            while (readTotal < serverDataCache.length
                    && (readCount = inputStream.read(serverDataCache, readTotal, serverDataCache.length - readTotal)) != -1) {
                readTotal += readCount;
            }
            inputStream.close();
            long downEndTime =System.currentTimeMillis();
            result.put("download_time",String.valueOf(downEndTime-downStarTime));

            // The server address is resolved only after the download, and client_addr stays the
            // IPv4 value set in executeTask even for an IPv6 server.
            serverAddr = InetAddress.getByName(connection.getURL().getHost());
            result.put("server_addr",serverAddr.getHostAddress());
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
            // Any failure here is reported the same way as in getPartRange, and executeTask then
            // marks the task FAILED.
            errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) connection.disconnect();
        }
        // As with GET, the caller gets the buffer whether or not the request succeeded, and the
        // MD5 is taken only for a 206 response.
        return serverDataCache;
    }

}
