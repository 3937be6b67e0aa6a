/*
 * Captures Android logcat output for one task into per-buffer files, then zips the files, uploads
 * the archive and reports the result. executeTask validates the parameters and builds one
 * LogcatThread per requested buffer type in threadMap. It then starts executeThread, which runs
 * startLogCatThread, uploadFiles and reportResult in that order. Meanwhile executeTask waits up to
 * 5 seconds for every capture thread to begin. Two latches link the threads:
 * countDownLatchAfterCreateThread is counted down as each thread starts, and countDownLatch as
 * each one finishes. The capture threads append their outcomes to the shared resultBuffer.
 */
package com.fensavio.transceiver.transceivertool.command.SysLog;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.command.TNetCommandTask;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.constant.TaskStatus;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.CosSigUtil;
import com.fensavio.transceiver.transceivertool.util.DateUtil;
import com.fensavio.transceiver.transceivertool.util.FileUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SysLogTask extends TNetCommandTask {

	/**
	 * Relative to the app's external files dir; executeTask appends the task id to get
	 * logCatDirPath.
	 */
	private static final String logCatDir = "/ENQSDK/logcat/";
	
	/**
	 * Default and upper bound for max_size, in megabytes, because LogcatThread multiplies it by
	 * 1024 * 1024.
	 */
	private static final long maxFileSize = 1024;
	
	//线程管理
	private Map<String, LogcatThread> threadMap;
	
	/**
	 * Sized to threadMap in startLogCatThread; each LogcatThread counts it down on exit, so await
	 * returns early once all captures end.
	 */
	private CountDownLatch countDownLatch = null;
	/**
	 * Each LogcatThread counts this down as run() begins; the finally block of executeTask waits
	 * on it to confirm every thread started.
	 */
	private CountDownLatch countDownLatchAfterCreateThread = null;

	private String logCatDirPath = "";
	private String logCatZipPath = "";
	
	private Thread executeThread = null;
	
	/**
	 * StringBuffer because several capture threads append "type:done;" or "type:failed;" to it at
	 * once; it becomes threads_result.
	 */
	private StringBuffer resultBuffer = new StringBuffer();
	private String zipFilePath = "";
	/**
	 * Read in uploadFiles before the upload call and reported as filesize.
	 */
	private long zipFileSize = 0;

	// 采集类型
	private enum LogCatType {
		/* Base Buffer = Main + System + crash　log */
		base("base"),
		/**
		 * Each constant's value equals its name, so valueOf(typeStr) in initLogCatThread and
		 * getValue() agree on the same strings.
		 */
		radio("radio"),
		system("system"),
		events("events"),
		main("main");
		
		private String value;

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		LogCatType(String name) {
			value = name;
		}
	}

	/**
	 * Runs one logcat process for one buffer type and streams its lines into logcat_<type>.log
	 * under logCatDirPath until it is interrupted or the size cap is reached.
	 */
	private class LogcatThread extends Thread{

		private LogCatType type;
		private String filter;

		List<String> logCmdList = new ArrayList<>();
		List<String> logClearCmdList = new ArrayList<>();
		
		String logcatPath = "";

		private final Object lockObject = new Object();
		
		/**
		 * Builds the command "/system/bin/logcat [-b type] [-s filter]", for example "-b radio -s
		 * RIL" for type radio with filter "RIL".
		 */
		LogcatThread(String filter, LogCatType type) {

			this.type = type;
			this.filter = filter;

			logCmdList.add("/system/bin/logcat");

			// base passes no -b, so logcat reads its default buffers.
			if (type != LogCatType.base) {
				logCmdList.add("-b");
				logCmdList.add(type.getValue());
			}

			if (filter != null && !filter.isEmpty()) {
				logCmdList.add("-s");
				logCmdList.add(filter);
			}
			
			//日志清理命令
			logClearCmdList.add("/system/bin/logcat");
			logClearCmdList.add("-c");

			// logCatDirPath is set by executeTask before initLogCatThread runs; if it were empty,
			// logcatPath would stay "" and file creation would fail.
			if (logCatDirPath.length() > 0) {
				logcatPath = String.format("%s/logcat_%s.log", logCatDirPath, type.getValue());
			}

		}
		
		@Override
		public void run() {
			super.run();
			
			// Counted first, before any file or process work, so the 5-second start check depends
			// only on the thread being scheduled.
			if (null != countDownLatchAfterCreateThread) {
				countDownLatchAfterCreateThread.countDown();
			}
			
			LogUtil.i(TAG, String.format("日志线程[%s]开始执行[type=%s][filter=%s]", getName(), type.getValue(), filter));

			if (!FileUtil.deleteFile(logcatPath)) {
				LogUtil.e(TAG, String.format("删除文件[%s]失败", logcatPath));
			}

			ProcessBuilder builder = new ProcessBuilder();
			Process process = null;
			InputStream fin = null;
			FileOutputStream fwriter = null;
			File file = new File(logcatPath);

			try {
				// do-while(false) lets a failed createNewFile leave with break and still reach the
				// finally cleanup.
				do {
					if (file.exists()) {
						if (!file.delete()) {
							LogUtil.e(TAG, String.format("删除文件[%s]失败", logcatPath));
						}
					}
					if (!file.createNewFile()) {
						LogUtil.e(TAG, String.format("创建文件[%s]失败", logcatPath));
						resultBuffer.append(String.format("%s:failed;", type.getValue()));
						break;
					}
					
					//创建文件成功
					LogUtil.i(TAG, String.format("创建文件[%s]成功", logcatPath));
								
					LogUtil.i(TAG,String.format("开始采集[%s]日志", type.getValue()));
					fwriter = new FileOutputStream(file, true);

					// Runs "logcat -c" to completion before the capture starts, so the file holds
					// only entries logged after this point.
					Process pClear = builder.command(this.logClearCmdList).start();
					pClear.waitFor();
					pClear.destroy();
					
					process = builder.command(logCmdList).start();

					fin = process.getInputStream();
					InputStreamReader in = new InputStreamReader(fin);
					BufferedReader reader = new BufferedReader(in);

					// max_size is in megabytes; "1024" gives 1024*1024*1024 = 1073741824 bytes,
					// and "10" gives 10485760. A non-numeric value lands in the
					// NumberFormatException handler and records "failed".
					long sum = Long.parseLong(data.get("max_size")) * 1024 * 1024;
					long size = 0;

					// Stays true while under the size cap; set false once written bytes reach sum,
					// which ends both loops.
					boolean isOverZise = true;

					do {

						// Checking ready() first avoids blocking in readLine when no output is
						// pending, so the interrupt check runs regularly.
						while (!isInterrupted() && reader.ready()) {
							String ln = reader.readLine();
							if (ln == null) {
								break;
							}

							byte[] buf = String.format("%s\n", ln).getBytes();
							fwriter.write(buf);
							size += buf.length;

							// Compared after each write, so the file can exceed sum by at most one
							// line.
							if (size >= sum) {
								isOverZise = false;
								break;
							}
						}
						// 暂无新日志时短暂等待
						if (isOverZise && !reader.ready()) {
							// The 300 ms wait is interruptible; stop()'s interrupt raises
							// InterruptedException here, handled below as a normal end.
							synchronized (lockObject) {
								lockObject.wait(300);
							}
						}
					} while (!isInterrupted() && isOverZise);

					LogUtil.i(TAG,String.format("停止采集[%s]日志", type.getValue()));

					resultBuffer.append(String.format("%s:done;", type.getValue()));
					
				} while (false);
				
			}catch (IOException e) {
				LogUtil.e(TAG, String.format("创建文件[%s]失败",logcatPath));
				resultBuffer.append(String.format("%s:failed;", type.getValue()));
			}catch(InterruptedException e) {
				// Only stop() interrupts the thread, so this ends the capture as the loop's own
				// interrupt check does.
				LogUtil.e(TAG, String.format("线程[%s]被中断",getName()));
				resultBuffer.append(String.format("%s:done;", type.getValue()));
			}catch (NumberFormatException e) {
				LogUtil.e(TAG, String.format("线程[%s]获取最大值失败",getName()));
				resultBuffer.append(String.format("%s:failed;", type.getValue()));
			}
			finally {

				// Closing the stream and destroying the process end the logcat child, which would
				// otherwise keep running after the thread exits.
				if (fin != null) {
					try {
						fin.close();
					} catch (IOException e) {

					}
				}
				if (process != null) {
					process.destroy();
				}
				if (fwriter != null) {
					try {
						fwriter.close();
					} catch (IOException e) {

					}
				}
			}
			
			LogUtil.i(TAG, String.format("日志线程[%s]结束执行[type=%s][filter=%s]", getName(), type.getValue(), filter));
						
			// Counted down on every path, success or failure, so startLogCatThread's await only
			// times out if a capture is still running.
			if (countDownLatch != null) {
				countDownLatch.countDown();
			}
		}
	}

	/**
	 * data is a copy of map, so the defaults written by checkParamValid stay on this task. Every
	 * result key is pre-filled with "" so a report always carries the full field set.
	 */
	public SysLogTask(String name, long taskid, String type, Map<String, String> map, String taskScene) {
		this.taskScene = taskScene;
		this.name = name;
		this.taskID = taskid;
		this.type = type;
		result = new HashMap<>();
		data = new HashMap<>();
		data.putAll(map);
		threadMap = new HashMap<>();

		result.put("taskid", String.valueOf(taskID));
		// Fresh UUID per task instance identifies this event in the report.
		result.put("event_id", CosSigUtil.getUUID());
		result.put("event_type", name);
		result.put("network_type", "");
		result.put("client_addr", "");
		result.put("type_filter", "");
		result.put("duration", "");
		result.put("threads_result", "");
		result.put("threads_status", "");
		result.put("exec_time", "");
		result.put("filename", "");//记录任务参数文件名称
		result.put("filesize", "");
		result.put("client_path", "");
		result.put("server_path", "");
		result.put("upload_time", "");//上传时间
		result.put("event_code", "");
		result.put("event_total_time", "");
	}

	@Override
	public void executeTask() {
		
		long timeStart = System.currentTimeMillis();
		
		// TaskStatus 判断
		if (TaskStatus.TODO.getKey() == this.status) {
			this.status = TaskStatus.DOING.getKey();
		} else if (TaskStatus.DOING.getKey() == this.status || TaskStatus.REDO.getKey() == this.status) {
			this.status = TaskStatus.REDO.getKey();
		} else {
			LogUtil.e(TAG,String.format("Taskid=%d current status %d can not execute here," + "so this task is discarded!",this.taskID, this.status));
			this.status = TaskStatus.FAILED.getKey();
			this.errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
			return;
		}

		LogUtil.i(TAG, String.format("Taskid=%d Begin,Current status is %d ", this.taskID, this.status));
		LogUtil.i(TAG, String.format("Taskid=%d Detail: \ntaskid=%d\n name=%s\n type=%s\n msg=%s", this.taskID,this.taskID, this.name, this.type, this.data.toString()));

		try {
			this.executeCount++;
			// Counted before validation, so failed attempts also use up the MAX_EXECUTE_COUNT
			// budget.
			if (this.executeCount > ConfigConsts.MAX_EXECUTE_COUNT) {
				LogUtil.e(TAG, String.format("Taskid=%d Discard: it has run %d times", this.taskID,this.executeCount));
				this.status = TaskStatus.DISCARD.getKey();
				this.errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
				return;
			}

			// 参数判断
			if (!this.checkParamValid()) {
				LogUtil.e(TAG, String.format("Taskid=%d Failed: CheckParamValid fail", this.taskID));
				this.status = TaskStatus.FAILED.getKey();
				this.errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
				return;
			}

			//update networkinfo
			TransceiverManager.getInstance().refreshNetworkInfo();
			
			// Read after checkParamValid, so these report the clamped or defaulted values, for
			// example "3600" and "base:".
			result.put("duration", this.data.get("duration"));
			result.put("type_filter", this.data.get("type_filter"));
			result.put("network_type", TransceiverManager.getInstance().netaccesstype);
			result.put("client_addr", TransceiverManager.getInstance().localIp4);

			String baseDir = FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext());

			// For example, task id 42 gives <extdir>/ENQSDK/logcat/42, which is the folder later
			// compressed as a whole.
			logCatDirPath = baseDir + logCatDir + taskID;
			
			if (!FileUtil.createDirs(logCatDirPath)) {
				LogUtil.e(TAG, "创建任务日志文件夹失败: " + logCatDirPath);
				this.status = TaskStatus.FAILED.getKey();
				this.errorCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
				return;
			}

			// Shared by all tasks; unlike the per-task folder it has a trailing slash, so
			// zipFilePath is a plain concatenation.
			logCatZipPath = baseDir + logCatDir + "zipFiles/";
			if (!FileUtil.createDirs(logCatZipPath)) {
				LogUtil.e(TAG, "创建任务日志压缩包文件夹失败: " + logCatZipPath);
				this.status = TaskStatus.FAILED.getKey();
				this.errorCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
				return;
			}
			
			// 任务执行
			this.errorCode = initLogCatThread();
			// Threads are only built here; they start inside executeThread, so executeTask itself
			// returns without waiting for the capture.
			if (this.errorCode == ErrorCode.SUCCESS.getKey()) {
				
				// Both null checks stop a REDO call from creating a second latch or background
				// thread.
				if (null == countDownLatchAfterCreateThread) {
					countDownLatchAfterCreateThread = new CountDownLatch(threadMap.size());
				}
				
				if (null == executeThread) {
					executeThread = new Thread() {
						@Override
						public void run() {
							super.run();
							
							// startLogCatThread blocks for up to duration seconds, then
							// uploadFiles zips and uploads; the status from the first step is
							// overwritten by the upload outcome.
							errorCode = startLogCatThread();
							if (errorCode == ErrorCode.SUCCESS.getKey()) {
								status = TaskStatus.DONE.getKey();
								LogUtil.i(TAG, "logcat线程执行完成");
							}else {
								status = TaskStatus.FAILED.getKey();
								LogUtil.i(TAG, "logcat线程执行失败");
							}
							
							// 上传
							errorCode = uploadFiles();
							if (errorCode == ErrorCode.SUCCESS.getKey()) {
								status = TaskStatus.DONE.getKey();
								LogUtil.i(TAG, "logcat上传日志完成");
								
								//填充信息
								result.put("filename", data.get("logPath"));
								// zipFilePath and zipFileSize are set during uploadFiles(), before the
								// upload deletes the archive.
								result.put("filesize", String.valueOf(zipFileSize));
								result.put("client_path", zipFilePath);
								result.put("server_path", data.get("destName"));
								result.put("upload_time", DateUtil.getCurrentTime(DateUtil.DatePattern.PATTERN2.getFormat()));
							}else {
								status = TaskStatus.FAILED.getKey();
								LogUtil.i(TAG, "logcat上传日志失败");
							}
							
							// Written after the upload, replacing the "created" or "failed" value
							// set in executeTask's finally block.
							result.put("threads_status", "done");
							result.put("threads_result", resultBuffer.toString());
							
							// 统一结果上报
							reportResult();
							
						}
					};
					
					// Started before the finally block waits on countDownLatchAfterCreateThread,
					// so that wait sees the capture threads starting.
					executeThread.start();
				}
				
			}else {
				status = TaskStatus.FAILED.getKey();
				LogUtil.i(TAG, "执行失败");
			}

		} catch (Exception e) {
			this.status = TaskStatus.FAILED.getKey();
			this.errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
			LogUtil.i(TAG, String.format("Taskid=%d Fail:\n%s", this.taskID, e.toString()));
		} finally {

			try {
				if (null != countDownLatchAfterCreateThread) {
					// Skipped when the latch was never created, for example after a failed
					// parameter check on the first call.
					if (countDownLatchAfterCreateThread.await(5, TimeUnit.SECONDS)) {
						LogUtil.i(TAG, "所有子线程已创建");	
						// Marks success as soon as every thread has started; the background thread
						// later rewrites status and errorCode with the capture and upload
						// outcomes.
						status = TaskStatus.DONE.getKey();
						this.errorCode = ErrorCode.SUCCESS.getKey();
						result.put("threads_status", "created");
					}else {
						LogUtil.w(TAG, "达到等待超时时间，可能创建子线程失败");
						status = TaskStatus.FAILED.getKey();
						this.errorCode = ErrorCode.ERROR_PROCESS_EXECUTE_TIMEOUT.getKey();
						result.put("threads_status", "failed");
					}
				}
			} catch (InterruptedException e) {
				LogUtil.i(TAG, "收到中断信号");
				stop();
			}
			
			LogUtil.i(TAG, String.format("Taskid=%d End ", this.taskID));

			// 结果统计
			result.put("event_code", String.valueOf(this.errorCode));
			
			// event_code records errorCode as it stands here, and event_total_time covers only
			// this method in milliseconds, not the capture on executeThread.
			long timeEnd = System.currentTimeMillis();
			result.put("event_total_time", String.valueOf(timeEnd-timeStart));
			
		}
	}

	/**
	 * 初始化线程
	 * 
	 * @return 错误码
	 */
	private int initLogCatThread() {    

		// "main:ActivityManager;radio" yields main with filter "ActivityManager" and radio with
		// filter "", while the default "base:" yields base with no filter.
		String itemArr[] = data.get("type_filter").split(";");
		String fModleArr[] = null;

		for (String s : itemArr) {
			fModleArr = s.split(":");
			String typeStr = fModleArr[0].trim();
			String filterStr = fModleArr.length > 1 ? fModleArr[1].trim() : "";

			LogCatType type = null;
			try {
				// Unknown names throw from valueOf and that entry is skipped; the other entries
				// still produce threads.
				type = LogCatType.valueOf(typeStr);
			} catch (Exception e) {
				LogUtil.e(TAG, String.format("日志类型[%s]不存在", s));
				continue;
			}
			
			// One thread per buffer type; for a repeated type only the first filter is kept.
			if (threadMap.containsKey(type.getValue())) {
				LogUtil.i(TAG, String.format("type[%s]已存在", type.getValue()));
				continue;
			}
			
			LogcatThread loopThread = new LogcatThread(filterStr, type);
			// Daemon threads do not keep the process alive if the app shuts down mid-capture.
			loopThread.setDaemon(true);
			loopThread.setName(String.format("enq_log_%s_thread", type.getValue()));
			
			threadMap.put(type.getValue(), loopThread);
		}

		// Fails only when no entry named a valid type.
		if (threadMap.size() < 1) {
			return ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
		}

		return ErrorCode.SUCCESS.getKey();
	}

	/**
	 * 启动线程
	 * 
	 * @return 错误码
	 */
	private int startLogCatThread() {
		
		if (null != countDownLatch) {
			countDownLatch = null;
		}
		
		// Recreated per run and sized to the current threadMap, since each started thread counts
		// it down once on exit.
		countDownLatch = new CountDownLatch(threadMap.size());
		
		long start = System.currentTimeMillis();
		try {

			for (LogcatThread th : threadMap.values()) {
				LogUtil.i(TAG, String.format("线程[%s]启动", th.getName()));
				th.start();
			}

			// duration is in seconds, clamped to 1–3600 by checkParamValid, and bounds the whole
			// capture.
			long time = Integer.parseInt(data.get("duration"));
			long waitTimeout = time;
			
			boolean isThreadFinished = false;
			
			// true means every thread hit its size cap or failed before the deadline; false means
			// the deadline passed with captures still running.
			if (countDownLatch.await(waitTimeout, TimeUnit.SECONDS)) {
				isThreadFinished = true;
				LogUtil.w(TAG, "所有子线程已停止");
			}else {
				LogUtil.i(TAG, "达到执行超时时间，主动停止子线程");
				isThreadFinished = false;
			}
			
			// stop() interrupts the remaining threads and clears threadMap.
			if (!isThreadFinished) {
				stop();
			}
			
		} catch (InterruptedException e) {
			LogUtil.i(TAG, "收到中断信号");
			stop();
		}

		// 结果统计
		long end = System.currentTimeMillis();
		long execTime = end - start;
		// Milliseconds from starting the threads until the wait ended; this method returns SUCCESS
		// on every path, including an interrupt.
		result.put("exec_time", String.valueOf(execTime));

		return ErrorCode.SUCCESS.getKey();
	}

	// 日志上传
	public int uploadFiles() {
		
		// zipFiles also sets zipFilePath, which the size lookup and upload below depend on.
		if (!zipFiles()) {
			LogUtil.e(TAG, "生成压缩文件失败");
			return ErrorCode.ERROR_SYSTEM_IO.getKey();
		}
		
		String destName = data.get("destName");
		String token = data.get("authCode");
		String url = data.get("url");
		String method = data.get("method");
		// Measured before upload2Tdm so the size is known even after the archive is gone.
		zipFileSize = FileUtil.getFileSize(zipFilePath);
		
		return ReportBase.getInstance().upload2Tdm(zipFilePath, destName, url, token, method);
	}

	private boolean zipFiles() {
		File zipFile = new File(logCatDirPath);
		File zipDirs = new File(logCatZipPath);

		// Both folders are created by executeTask; if either is missing, no archive is made.
		if (!zipFile.exists() || !zipDirs.exists()) {
			return false;
		}

		String zipName = data.get("destName");

		try {
			// Resolves destName against the zip folder; a name such as "../x.zip" resolves outside
			// it and is refused. The trailing separator stops a sibling folder with a matching
			// prefix from passing.
			String zipDirCanonical = zipDirs.getCanonicalPath() + File.separator;
			String targetCanonical = new File(logCatZipPath, zipName).getCanonicalPath();
			if (!targetCanonical.startsWith(zipDirCanonical)) {
				LogUtil.e(TAG, String.format("压缩文件路径[%s]不在目录[%s]内", zipName, logCatZipPath));
				return false;
			}
		} catch (IOException e) {
			return false;
		}
		
		// Only assigned after the path check passes, so a refused name leaves zipFilePath
		// unchanged.
		zipFilePath = logCatZipPath + zipName;

		// Compresses the whole per-task folder, so every logcat_<type>.log goes into one archive.
		return FileUtil.compress(logCatDirPath, zipFilePath);
	}

	public void stop() {
		// An empty map means nothing is running, or stop() has already cleared it.
		if (threadMap.size() < 1) {
			return;
		}

		for (LogcatThread th : threadMap.values()) {
			if (th != null) {
				th.interrupt();
			}
		}
		
		// Clearing makes a second stop() a no-op; the interrupted threads still count down
		// countDownLatch as they exit.
		threadMap.clear();
	}

	@Override
	public boolean checkParamValid() {

		if (null == data) {
			return false;
		}

		// authCode, url and destName are required and have no default; a missing or empty value
		// fails the whole task.
		if (!data.containsKey("authCode") || null == data.get("authCode") || data.get("authCode").length() < 1) {
			return false;
		}

		if (!data.containsKey("url") || null == data.get("url") || data.get("url").length() < 1) {
			return false;
		}

		if (!data.containsKey("destName") || null == data.get("destName") || data.get("destName").length() < 1) {
			return false;
		}

		// Optional fields get defaults instead of failing: method "tdm-binary", type_filter
		// "base:", duration "3600" and max_size 1024.
		if (!data.containsKey("method") || null == data.get("method") || data.get("method").length() < 1) {
			data.put("method", "tdm-binary");
		}

		if (!data.containsKey("type_filter") || null == data.get("type_filter")
				|| data.get("type_filter").length() < 1) {
			data.put("type_filter", "base:");
		}

		if (!data.containsKey("duration") || null == data.get("duration") || data.get("duration").length() < 1) {
			data.put("duration", "3600");
		}
		
		if (!data.containsKey("max_size") || null == data.get("max_size") || data.get("max_size").length() < 1) {
			data.put("max_size", String.valueOf(maxFileSize));
		}
		
		// Out-of-range values are clamped to the maximum, so "0" or "5000" becomes 1024; a
		// non-numeric value throws, and executeTask's catch marks the task failed.
		long max_size = Long.parseLong(data.get("max_size"));
		if (max_size < 1 || max_size > maxFileSize) {
			data.put("max_size", String.valueOf(maxFileSize));
		}
		
		// Same rule for seconds, so "0" or "7200" becomes 3600.
		int duration = Integer.parseInt(data.get("duration"));
		if (duration > 3600 || duration < 1) {
			data.put("duration", String.valueOf(3600));
		}
		
		//敏感信息过滤
		if (!data.containsKey("sensitiveInfo") || null == data.get("sensitiveInfo")) {
			// Only a missing or null sensitiveInfo becomes ""; an existing value is left as it is.
			data.put("sensitiveInfo", "");
		}

		return true;
	}

	@Override
	public void reportResult() {
		LogUtil.i(TAG,"report status="+status);
		// Statuses that mean still running or already reported send nothing.
		if (status == TaskStatus.UPLOAD.getKey() || status == TaskStatus.REDO.getKey()
				|| status == TaskStatus.DOING.getKey() || status == TaskStatus.TODO.getKey()) {

		} else {
			ReportBase.getInstance().report2Tdm(type, result);
			// Setting UPLOAD after sending means a second reportResult call does not report again.
			status = TaskStatus.UPLOAD.getKey();
		}
	}
}
