/*
 * Keeps one shared TransceiverManager that holds SDK identity, the backend host, network info and
 * a list of command tasks run on one worker thread. init or initByXid stores the application
 * context, strips the scheme and trailing slash from the base URL, sets the log level, starts
 * ReportBase and queues an AutoInitTask. start() then launches a worker that first calls
 * rebuildTaskList and then runs the first pending task, one at a time, until no task is pending or
 * stop() clears runningFlag. localTaskApi runs a ping, udp or customepipe probe synchronously,
 * reports the call to ReportBase and calls back the caller only on failure. controlConfig decides
 * whether start, stop and localTaskApi do anything.
 */
package com.fensavio.transceiver;

import android.content.Context;
import android.util.Log;

import com.fensavio.transceiver.transceivertool.command.AutoTask.AutoInitTask;
import com.fensavio.transceiver.transceivertool.command.TNetCommandTask;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.constant.SceneID;
import com.fensavio.transceiver.transceivertool.constant.TaskStatus;
import com.fensavio.transceiver.transceivertool.json.ControlConfig;
import com.fensavio.transceiver.transceivertool.json.LocalTaskParam;
import com.fensavio.transceiver.transceivertool.local.CustomPipe;
import com.fensavio.transceiver.transceivertool.local.IcmpDetect;
import com.fensavio.transceiver.transceivertool.local.NetLatencyMonitor;
import com.fensavio.transceiver.transceivertool.local.UdpDetect;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.CosSigUtil;
import com.fensavio.transceiver.transceivertool.util.FileUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;
import com.fensavio.transceiver.transceivertool.util.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class TransceiverManager {

    /**
     * Empty until init; init treats an openid longer than one character as a sign that it has
     * already run.
     */
    public String openid = "";
    public String version = ConfigConsts.VERSION;
    public String appid = "";
    public String xid = "";
    public String netprottype = "";
    public String netaccesstype = "";
    public String BASE_URL = ""; //请求路径（不含协议头）

    public String localDns4 = null;
    public String localDns6 = null;
    public String localIp4 = null;
    public String localIp6 = null;

    private Context _context = null;
    private String TAG = ConfigConsts.LOG_TAG;

    private ArrayList<TNetCommandTask> taskList = new ArrayList<>();     //保存所有的任务
    /**
     * rebuildTaskList refuses to rebuild until this time plus MIN_QUERY_TASKCLOUD_INTERVAL has
     * passed; this class never writes it, so it stays 0 unless set from outside.
     */
    public long lastQueryTaskCloudTime = 0;      //最后拉取任务的时间
    /**
     * Set once by registerCallback; used as the callback by the one-argument localTaskApi.
     */
    public VmpCallback signalPipeCallback = null;   //单独的回调函数
    private Thread mThread = null;      //任务线程，只会启动一个，因为单例模式
    /**
     * Volatile so that the worker loop sees stop() clearing it.
     */
    private volatile boolean runningFlag = false;    //任务的标记，默认任务线程是停止的
    /**
     * Starts as START; init switches it to MAIN_UI and initByXid to START, and each AutoInitTask
     * is built with the value current at that moment.
     */
    public String scene = SceneID.START.getSceneID();
    private ControlConfig controlConfig = new ControlConfig();

    /**
     * Holder class: the JVM creates INSTANCE lazily and only once, on the first getInstance call.
     */
    private static class TaskManagerInstance {
        private static final TransceiverManager INSTANCE = new TransceiverManager();
    }

    public ControlConfig getControlConfig() {
        return controlConfig;
    }

    private TransceiverManager() {
    }

    public static TransceiverManager getInstance() {
        return TaskManagerInstance.INSTANCE;
    }

    /**
     * Returns early if openid is already set or if any argument is null or empty, leaving every
     * field unchanged.
     */
    public void init(String openid, String baseurl, Context context) {
        if (this.openid.length() > 1) {
            Log.e(TAG, "repeat init,so quit");
            return;
        }

        if(context==null||openid==null||baseurl==null||openid.length()==0||baseurl.length()==0){
            Log.e(TAG," invalid params");
            return;
        }

        // The application context is stored so the singleton does not hold on to an Activity
        // passed by the caller.
        this._context = context.getApplicationContext();
        this.openid = openid;
        // Must come after _context is set, because getGamePackageName returns null without a
        // context.
        this.appid = getGamePackageName();
        this.scene = SceneID.MAIN_UI.getSceneID();

        // BASE_URL is derived only when still unset, so a value assigned before init is kept.
        if (BASE_URL == null || BASE_URL.length() < 2) {    //后台地址

            String[] strings = baseurl.split("://");
            this.BASE_URL = strings[strings.length - 1];   //获取 域名为后续使用

            if (BASE_URL.endsWith("/")) {
                BASE_URL = BASE_URL.substring(0, BASE_URL.length() - 1);
            }
        }

        // Depends on _context, because the log file path comes from getExFileDir.
        initLogMode();  //检查是否存在debug的log日志文件

        //初始化 上报管理器
        ReportBase.getInstance().init();

        //自动添加一个 初始化任务
        HashMap<String, String> taskQueryParam = new HashMap<>();
        addTaskList(-1, new AutoInitTask("sdk", 0, "sdk", taskQueryParam,scene));

        LogUtil.i(TAG, String.format("init over:version=%s,url=%s,xid=%s,openid=%s,appid=%s,scene=%s", getVersion(),BASE_URL, xid, openid, appid,scene));

    }


    /**
     * Uses _context, not openid, as its repeat guard, so it returns early after a successful init,
     * while a later init is not blocked by the openid check. baseurl must have at least three
     * characters.
     */
    public void initByXid(String xid, String baseurl, Context context) {

        if (this._context != null) {
            Log.e(TAG, "repeat init,so quit ");
            return;
        }

        if(context==null||xid.length()==0||baseurl==null||baseurl.length()<3){
            Log.e(TAG,"invalid params");
            return;
        }

        this._context = context.getApplicationContext();
        this.xid = xid;
        this.appid = getGamePackageName();
        this.scene = SceneID.START.getSceneID();


        if (BASE_URL == null || BASE_URL.length() < 2) {

            String[] strings = baseurl.split("://");
            this.BASE_URL = strings[strings.length - 1];   //获取 域名为后续使用

            if (BASE_URL.endsWith("/")) {
                BASE_URL = BASE_URL.substring(0, BASE_URL.length() - 1);
            }
        }

        initLogMode();  //检查是否存在debug的log日志文件

        //初始化 上报管理器
        ReportBase.getInstance().init();

        //自动添加一个 初始化任务
        HashMap<String, String> taskQueryParam = new HashMap<>();
        addTaskList(-1, new AutoInitTask("sdk", 0, "sdk", taskQueryParam,scene));

        LogUtil.i(TAG, String.format("init over:version=%s,url=%s,xid=%s,openid=%s,appid=%s,scene=%s", getVersion(), BASE_URL, this.xid, openid, appid,scene));
    }

    /**
     * 顺序执行一个任务
     * <p>
     * status处于未执行，执行中，或者重新执行时，会进行
     */
    private  void executeSingleTask() {

        // Runs only the first pending task and then stops. A task left in DOING or REDO is picked
        // again on the next call, so the worker loop keeps calling until every status leaves those
        // three.
        for (TNetCommandTask item : taskList) {

            if (item.status == TaskStatus.TODO.getKey() || item.status == TaskStatus.DOING.getKey() || item.status == TaskStatus.REDO.getKey()) {
                //执行exectuteOnce
                item.executeTask();
                item.reportResult();
                break;
            }

        }
    }

    /**
     * 判断未执行的任务书
     *
     * @return 待执行的任务数量
     */
    private int getUnExecuteTaskNum() {
        int count = 0;

        for (TNetCommandTask item : taskList) {

            if (item.status == TaskStatus.TODO.getKey() || item.status == TaskStatus.DOING.getKey() || item.status == TaskStatus.REDO.getKey()) {
                count++;
            }

        }
        return count;
    }

    /**
     * The first non-null callback wins; later registrations are logged and ignored.
     */
    public void registerCallback(VmpCallback callback) {

        if (callback != null) {
            if (this.signalPipeCallback == null) {
                this.signalPipeCallback = callback;
                LogUtil.d(TAG, "success");
            } else {
                LogUtil.d(TAG, "failed,repeat registe");
            }
        } else {
            LogUtil.d(TAG, "failed,callback is null");
        }
    }


    /**
     * 重新构建tasklist
     * <p>
     * 只有在唯一的普通线程启动任务后，才会调用这个方法
     */
    private void rebuildTaskList() {
        // Pending tasks block a rebuild, so the AutoInitTask queued by init runs before the list
        // is ever replaced.
        int unexecuteTaskNum = getUnExecuteTaskNum();
        if (unexecuteTaskNum > 0) {
            LogUtil.d(TAG, String.format(Locale.getDefault(), "failed, unexecuteTaskNum(%d) is not 0", unexecuteTaskNum));
            return;
        }


        if (taskList.size() > ConfigConsts.MAX_TASKLIST_SIZE) {
            LogUtil.d(TAG, String.format(Locale.getDefault(), "failed, tasklist size(%d) is too long", taskList.size()));
            return;
        }


        long curTime = System.currentTimeMillis();
        // With lastQueryTaskCloudTime at 0, any real current time passes this check; with last =
        // 1000 and an interval of 500, a rebuild at 1400 is refused and one at 1500 is allowed.
        if ((lastQueryTaskCloudTime + ConfigConsts.MIN_QUERY_TASKCLOUD_INTERVAL) > curTime) {
            LogUtil.d(TAG, String.format(Locale.getDefault(), "failed, query too frequently; last is %d, current is %d, min is %d", lastQueryTaskCloudTime, curTime, ConfigConsts.MIN_QUERY_TASKCLOUD_INTERVAL));
            return;
        }


        //可以触发 刷新队列了
        HashMap<String, String> taskQueryParam = new HashMap<>();
        // The old tasks are dropped and replaced by a single fresh AutoInitTask built with the
        // current scene, which the worker loop then runs.
        taskList.clear();   //清空
        taskList.add(new AutoInitTask("sdk", 0, "sdk", taskQueryParam,scene));
        LogUtil.i(TAG, "success");
    }

    /**
     * 获取自己的包名
     *
     * @return 包名
     */
    public String getGamePackageName() {
        if(_context==null){
            return null;
        }

        return _context.getPackageName();
    }

    /**
     * 获取sd卡路径
     *
     * @return String
     */
    public String getExFileDir() {
        return FileUtil.getExFileDir(_context);
    }

    public String getVersion() {
        return ConfigConsts.VERSION;
    }

    public int getVersionCode() {
        return ConfigConsts.VERSIONCODE;
    }

    /**
     * 启动日志打印
     * 存在debug日志文件时，打开debug级别日志
     */
    private void initLogMode() {
        // Builds a path such as "<exFileDir>/ENQSDK/<DEBUG_LOG_FILE>". When that file exists, the
        // log level is lowered to verbose.
        String logfilepath = String.format("%s/ENQSDK/%s", getExFileDir(), ConfigConsts.DEBUG_LOG_FILE);

        if (LogUtil.checkDebugLogFile(logfilepath)) {
            LogUtil.d(TAG, "found log file. logfile path: " + logfilepath);
            LogUtil.setLevel(Log.VERBOSE);
        }
    }


    /**
     * 可控制主流程停止
     *
     * @return 0：成功，-1：sdk配置未打开  1：其他异常
     */
    public int stop() {
        // When tasks are disabled it returns -1 without touching runningFlag or the thread.
        if(!controlConfig.getTaskAvailable()){
            LogUtil.e(TAG,"sdkValidable is false");
            return -1;  //代表配置文件不加载
        }

        // Cleared before the interrupt so the loop exits after the current task even if the task
        // ignores the interrupt.
        runningFlag = false;

        if (mThread == null) {
            LogUtil.e(TAG, "任务线程并没有被开启");
            return 0;
        }

        try {
            if (mThread.isAlive()) {
                // The interrupt only reaches code that checks or blocks on it; the loop itself
                // tests runningFlag only between tasks.
                mThread.interrupt();
                LogUtil.e(TAG, String.format("任务线程被强制终止,alive:%s,interrupt:%s", mThread.isAlive(), mThread.isInterrupted()));
            } else {
                LogUtil.e(TAG, "任务线程已经自动退出");
            }
            return 0;
        } catch (Exception except) {
            except.printStackTrace();
            LogUtil.e(TAG, String.format("任务线程终止异常:%s", except.toString()));
            return 1;
        }
    }


    /**
     * 顺序执行任务
     * <p>
     * 会判断tasklist是否有数据
     * 然后从tasklist中拉取执行的任务
     * <p>
     * 这里必须是task存在，并且上下文存在
     * <p>
     * *此方法会新建线程
     *
     * *这里会判断是否有新的任务，如果有那么就重新加载这些任务
     *
     * @return 0：成功，-1：配置未打开、未初始化或线程开启异常
     */
    public int start() {
        if(!controlConfig.getTaskAvailable()){
            LogUtil.e(TAG,"sdkValidable is false");
            return -1;
        }

        if (mThread != null) {
            LogUtil.e(TAG, "mThread is not null; mThread.isAlive:" + mThread.isAlive());
        } else {
            LogUtil.e(TAG, "mThread is null");
        }


        // An empty taskList means neither init path has queued its AutoInitTask yet.
        if (taskList.size() == 0 || _context == null || openid == null || appid == null) {
            LogUtil.e(TAG, "please init first!");
            return -1;
        }


        //开启新线程去执行了
        try {

            // A thread that is still alive is left running, and start still returns 0; a thread
            // that has finished is replaced.
            if (mThread == null || !mThread.isAlive()) {

                runningFlag = true;
                mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the worker thread before any task. Right after init it does
                        // nothing because the init task is pending; on later starts with all tasks
                        // done it may refill the list.
                        rebuildTaskList();  //任务加载

                        //任务执行
                        while (runningFlag) {
                            int unexecuteTaskNum =  getUnExecuteTaskNum();
                            // The thread ends once nothing is pending, which is why a later
                            // start() creates a new thread.
                            if (unexecuteTaskNum <= 0) {
                                break;
                            }
                            executeSingleTask();
                        }
                    }
                }, "tranceiverTask");
                mThread.start();
                LogUtil.e(TAG, "任务线程已经被开启"+mThread.getState().toString());
            }
        } catch (Exception except) {
            runningFlag = false;
            LogUtil.e(TAG, String.format("任务线程开启出现异常%s", except.toString()));
            return -1;
        }


        return 0;

    }


    public Context getAppContext() {
        return _context;
    }


    /**
     * @param index -1：在尾部插入数据，>0则按真实的列表位置插入数据，其他值不进行任何数据插入
     */
    public void addTaskList(int index, TNetCommandTask task) {
        // An index of 0 or below -1 is ignored. A positive index beyond the list size makes
        // ArrayList throw IndexOutOfBoundsException.
        if (index == -1) {
            this.taskList.add(task);
        } else if (index > 0) {
            this.taskList.add(index, task);
        }
    }

    public int getTaskListSize() {
        return taskList.size();
    }

    /**
     * 获取网络信息
     */
    public void refreshNetworkInfo() {
        // Both values are read again on every call; nothing here caches them.
        netaccesstype = NetUtil.getNetworkState(_context);
        netprottype = NetUtil.getNetworkProtocol();
    }


    /**
     * 启动网络质量监控
     *
     * @param freq    监听的频率
     * @param ipList  外网IP
     * @param pidList 代表ip的数据，必须和前面一致
     * @param cb      注册回调
     */
    public boolean startNetLatencyMonitor(int freq, List<String> ipList, List<String> pidList, LocalTGPACallback cb) {
        // Rules: freq of at least 100, at most 10 IPs, one pid for each IP and a non-null
        // callback; any failure returns false without touching the monitor.
        if (freq < 100) {
            LogUtil.e(TAG, "freq must more than 100");
            return false;
        }

        if (ipList.size() > 10) {
            LogUtil.e(TAG, "ipList.size must less than 11");
            return false;
        }

        if (ipList.size() != pidList.size()) {
            LogUtil.e(TAG, "ipList.size must be the same as contentList.size ");
            return false;
        }

        if (cb == null) {
            LogUtil.e(TAG, "callback is null ");
            return false;
        }

        // Configures the shared monitor and then starts it; the result of start() is returned to
        // the caller.
        NetLatencyMonitor.getInstance().init(freq, ipList, pidList, cb);
        LogUtil.i(TAG, "begin to start NetLatency monitor");
        return NetLatencyMonitor.getInstance().start();
    }

    /**
     * 关闭网络质量监控
     */
    public boolean stopNetLatencyMonitor() {
        LogUtil.i(TAG, "begin to stop NetLatency monitor");
        return NetLatencyMonitor.getInstance().stop();
    }


    /**
     * 作为一个本地检测task入口，完成相关request服务，
     * <p>
     * 1、单独的方法，不依赖于得到service信息后才会允许启动
     * 2、同步调用，会在方法调用后返回结果给callback
     *
     * @param taskparam 云控下发的请求配置
     * @see com.fensavio.transceiver.VmpCallback 检测完后，此返回会异步告知业务方
     */
    public void localTaskApi(String taskparam){
        localTaskApi(taskparam,  this.signalPipeCallback);
    }


    /**
     * 作为一个本地检测task入口，完成相关request服务，
     * <p>
     * 1、单独的方法，不依赖于得到service信息后才会允许启动
     * 2、同步调用，会在方法调用后返回结果给对外的callback
     *
     * @param taskparam 云控下发的请求配置
     * @param callback  信号回调，检测完后，此返回会异步告知业务方，检测任务没有异步执行（是有任务队列的），无论callback是否注册都可以调用本方法
     * @see com.fensavio.transceiver.VmpCallback
     */
    public void localTaskApi(String taskparam,VmpCallback callback) {

        // The finally block decides from this code whether to notify: anything other than SUCCESS
        // sends an error payload to the callback.
        int errorCode = ErrorCode.SUCCESS.getKey();
        String errorMsg = "";



        try {
            // This return still runs the finally block, so the callback receives
            // ERROR_CONFIG_FUNC_CLOSE.
            if (!controlConfig.getLocalTaskAvailable()) {
                errorMsg = "config func is closed";
                errorCode =ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                LogUtil.i(ConfigConsts.LOG_TAG, "localTaskApi 功能未打开");
                return;   //代表配置文件不加载
            }

            LogUtil.i(ConfigConsts.LOG_TAG, "src param is \n" + taskparam);
            // Malformed JSON throws here and ends in the catch block with
            // ERROR_PARAM_TASK_INVALID.
            JSONObject json = new JSONObject(taskparam);

            LocalTaskParam localTaskParam = new LocalTaskParam();

            if (!localTaskParam.parseJson(json) || _context == null) {
                errorMsg = "parse params failed or has not init";
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                LogUtil.i(ConfigConsts.LOG_TAG, "parse params failed or has not init");
                return;
            }


            // The same uuid goes to the probe and to the report, which links the two records.
            String uuid = CosSigUtil.getUUID(); //该次完全执行流程的唯一uuid
            int exeCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            // type is compared ignoring case, but the cmd switch is case-sensitive, so "Ping"
            // falls to default; a null cmd makes the String switch throw a NullPointerException,
            // which the catch below handles.
            if (localTaskParam.type.compareToIgnoreCase("localTask") == 0) {
                //拉取的是本地任务
                switch (localTaskParam.cmd) {
                    case "ping": {
                        //这里必须要新起一个对象执行任务
                        IcmpDetect cmdtask = new IcmpDetect();
                        // A fresh probe object is made for each call, and the probe reports its
                        // own result through the callback passed in.
                        exeCode = cmdtask.exceuteLocalTask(localTaskParam, uuid, callback);
                    }
                    break;

                    case "udp": {
                        //这里必须要新起一个对象执行任务
                        UdpDetect cmdtask = new UdpDetect();
                        exeCode = cmdtask.exceuteLocalTask(localTaskParam, uuid, callback);
                    }
                    break;

                    case "customepipe": {
                        //这里必须要新起一个对象执行任务
                        CustomPipe cmdtask = new CustomPipe();
                        exeCode = cmdtask.exceuteLocalTask(localTaskParam, uuid, callback);
                    }
                    break;

                    default: {
                        exeCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                    }

                }
            } else {
                exeCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }

            LogUtil.i(ConfigConsts.LOG_TAG, String.format(Locale.getDefault(),"call localTask done:errorCode=%d",exeCode));


            // A failed run copies its code into errorCode, so the caller is notified both by the
            // report and by the finally block.
            if(exeCode!=ErrorCode.SUCCESS.getKey()){
                errorMsg = String.format(Locale.getDefault(),"invokeCode is %d",exeCode);
                errorCode = exeCode;
            }


            //调用localTaskApi API的上报
            HashMap<String, String> map = new HashMap<>();
            map.put("type", localTaskParam.type);
            map.put("cmd", localTaskParam.cmd);
            map.put("name", localTaskParam.name);
            map.put("param", taskparam);    //外部透传的param,和网络性能检测的结果是两回事
            map.put("taskUuid", uuid);
            map.put("invokeCode", String.valueOf(exeCode));
            map.put("executeCode","");
            map.put("executeTime","");
            map.put("executeResult","");

            // Reached only when parsing succeeded; early returns and exceptions skip this report.
            ReportBase.getInstance().report2Tdm("localTaskApi", map);


        }catch (Exception except){
            // The exception text becomes the message that the finally block sends to the callback.
            except.printStackTrace();
            errorMsg = except.toString();
            errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            return;
        }finally {
            //这里返回属于api处理结果的返回
            if (callback != null && errorCode != ErrorCode.SUCCESS.getKey()) {
                try {
                    JSONObject object = new JSONObject();
                    JSONObject data = new JSONObject();
                    data.put("code", errorCode);
                    data.put("msg", errorMsg);
                    data.put("param", taskparam); //这个显示成一样的了
                    data.put("data", ""); //data为空
                    object.put("localTaskApi", data.toString());
                    callback.notifySystemInfo(object.toString());
                } catch (Exception except) {
                    except.printStackTrace();
                }
            }
        }

    }


}
