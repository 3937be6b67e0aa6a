/*
 * Runs a ping probe against a host and fills a string map with the outcome for upload. The task
 * resolves the host, picks the first IPv4 and IPv6 address, and runs the system ping binary
 * against one of them. It then parses the text output into TTL, round-trip, packet and loss
 * fields. executeTask moves the inherited status field through a small state machine and calls
 * checkParamValid before anything else, because that call fills in the defaults the later steps
 * read. reportResult sends the map only once the task has reached an end state. When the host has
 * both address families, the IPv6 probe is queued as a separate copy of this task.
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

public class PingTask extends TNetCommandTask {
	/**
	 * Set once this task has queued its IPv6 copy, so a later run of the same instance does not
	 * queue a second copy.
	 */
	private boolean hasDevided = false;

	/**
	 * ping 任务
	 */
	public PingTask(String taskName, long taskid, String type, HashMap<String, String> param, String tasksence) {
		this.name = taskName;
		this.taskScene = tasksence;
		this.taskID = taskid;
		this.type = type;
		// The parameters are copied into a fresh map because checkParamValid later rewrites count,
		// duration, size and other keys in place.
		this.data = new HashMap<String, String>();
		this.data.putAll(param);

		// Every report field starts as an empty string, so the uploaded map has the same keys even
		// when no ping runs or parsing finds nothing.
		this.result = new HashMap<String, String>();
		this.result.put("taskScene", tasksence);
		this.result.put("taskid", String.valueOf(taskid));
		// A new event id is made for each instance, so a queued IPv6 copy shares taskid with this
		// task but has its own event_id.
		this.result.put("event_id", CosSigUtil.getUUID());
		this.result.put("event_type", taskName);
		this.result.put("client_type", "");
		this.result.put("client_iptype", "");
		this.result.put("client_addr", "");
		this.result.put("server_addr", "");
		this.result.put("local_dns", "");
		this.result.put("domain", "");
		this.result.put("network_type", "");
		this.result.put("ttl", "");
		this.result.put("send_pkg", "");
		this.result.put("rece_pkg", "");
		this.result.put("min_rtt", "");
		this.result.put("max_rtt", "");
		this.result.put("avg_rtt", "");
		this.result.put("pkg_loss_rate", "");
		this.result.put("dns_resolve_time", "");
		this.result.put("event_code", "");
		this.result.put("event_total_time", "");
	}

	@Override
	public void executeTask() {
		long beignTime = System.currentTimeMillis();

		// A fresh task becomes DOING and a task already DOING becomes REDO. A REDO task runs again
		// unchanged, and any other status is rejected.
		if (status == TaskStatus.TODO.getKey()) { // 新建状态-执行后可能有3种状态:完成/重试/失败
			status = TaskStatus.DOING.getKey();
		} else if (status == TaskStatus.DOING.getKey()) { // 异常状态-执行后可能有3种状态:完成/重试/失败
			status = TaskStatus.REDO.getKey();
		} else if (status == TaskStatus.REDO.getKey()) {

		} else { // 其他状态
			LogUtil.e(TAG, String.format("Taskid=%d current status %d can not execute here,so this task is discarded!",
					taskID, status));
			// 置为失败状态
			status = TaskStatus.FAILED.getKey();
			errorCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
			// This return comes before the try block, so event_code and event_total_time are not
			// written for a rejected status.
			return;
		}

		LogUtil.i(TAG, String.format("Taskid=%d Begin,Current status is %d ", taskID, status));
		LogUtil.i(TAG, String.format("Taskid=%d Detail: taskid=%d\n name=%s\n type=%s\n msg=%s", taskID, taskID, name,
				type, data.toString()));
		try {
			// 次数检查
			executeCount++;
			if (executeCount > ConfigConsts.MAX_EXECUTE_COUNT) {
				LogUtil.e(TAG, String.format("Taskid=%d Discard: it has run %d times", taskID, executeCount));
				status = TaskStatus.DISCARD.getKey();
				errorCode = ErrorCode.ERROR_TASK_OVER_MAXIMUM.getKey();
				return;
			}

			// Besides checking, this call writes defaults for count, duration, size, v4v6 and
			// method into data. The data.get calls below rely on those defaults being present.
			if (!checkParamValid()) {
				LogUtil.e(TAG, String.format("Taskid=%d Fail: checkParamValid false", taskID));
				// 置为参数错误状态
				status = TaskStatus.FAILED.getKey();
				errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
				return;
			} else {
				// 刷新网络信息
				TransceiverManager.getInstance().refreshNetworkInfo();
				// 报告domain字段的值:域名
				String testUrlHost = data.get("host");
				result.put("domain", testUrlHost);
				result.put("send_size", data.get("size"));
				// 获取网络类型字段的值
				result.put("network_type", TransceiverManager.getInstance().netaccesstype);
				// 获取网络协议栈类型字段的值
				result.put("client_type", TransceiverManager.getInstance().netprottype);
				// 获取dns解析时间
				long dnsBeigntime = System.currentTimeMillis();
				// dns_resolve_time measures only this lookup call, in milliseconds.
				ArrayList<String> iplist = NetUtil.getIPByLocalDns(testUrlHost);
				result.put("dns_resolve_time", String.valueOf(System.currentTimeMillis() - dnsBeigntime));

				String ipv4 = null, ipv6 = null;
				// Only the first address of each family is kept. For example, a list of two IPv4
				// and one IPv6 address keeps the first IPv4 entry and the IPv6 entry.
				for (int i = 0; i < iplist.size(); i++) {
					if (InetAddress.getByName(iplist.get(i)) instanceof Inet6Address) {
						if (ipv6 == null)
							ipv6 = iplist.get(i);
					} else if (InetAddress.getByName(iplist.get(i)) instanceof Inet4Address) {
						if (ipv4 == null)
							ipv4 = iplist.get(i);
					}
				}
				LogUtil.i(TAG, String.format("Taskid=%d Parse host: ipv4=%s,ipv6=%s,v4v6=%s", taskID, ipv4, ipv6,
						data.get("v4v6")));
				// 如果没指定解析结果类型:同时返回ipv4和ipv6则ipv4或者ipv6都ping 所以忽略该配置的值
				if (data.get("v4v6").compareToIgnoreCase("all") == 0) {
					if (ipv4 != null) {
						result.put("client_addr", TransceiverManager.getInstance().localIp4);
						result.put("server_addr", ipv4);
						result.put("local_dns", TransceiverManager.getInstance().localDns4);
						result.put("client_iptype", "4");
						errorCode = doPingCmd(ipv4, data.get("duration"), data.get("count"), data.get("size"), "",
								data.get("method"));
					}
					// 针对同时返回ipv6和ipv4的情况上报一份ipv6的ping结果(如果6没ping过)
					if (ipv6 != null && hasDevided == false) {
						// 支持ipv46需要上报ipv6 IP的探测结果
						if (ipv4 != null) {
							// 添加一个新探测任务，将该任务的v4v6字段设置为v6
							HashMap<String, String> paramNew = new HashMap<String, String>();
							// The copy keeps the already-normalized parameters, the same name,
							// taskID and scene, and forces v4v6 to v6. That copy then takes the v6
							// branch and never splits again.
							paramNew.putAll(data);
							paramNew.put("v4v6", "v6");
							TransceiverManager.getInstance().addTaskList(-1,
									new PingTask(name, taskID, "ping", paramNew, taskScene));
							LogUtil.i(TAG,
									String.format("Taskid=%d Host %s has v6 ip,so auto add a new task\nipv4=%s,ipv6=%s,v4v6=%s",
											taskID, testUrlHost, ipv4, ipv6, data.get("v4v6")));
							hasDevided = true;
						} else {
							result.put("client_addr", TransceiverManager.getInstance().localIp6);
							result.put("server_addr", ipv6);
							result.put("local_dns", TransceiverManager.getInstance().localDns6);
							result.put("client_iptype", "6");
							// netprottype comes from refreshNetworkInfo; without a 6 in it, no
							// IPv6 ping is attempted and the stack error is recorded instead.
							if (TransceiverManager.getInstance().netprottype.contains("6")) {
								errorCode = doPingCmd(ipv6, data.get("duration"), data.get("count"), data.get("size"),
										"6", data.get("method"));
							} else {
								errorCode = ErrorCode.ERROR_NETSTACK_UNSUPPORT.getKey();
							}
						}
					}
				} else if (data.get("v4v6").compareToIgnoreCase("v6") == 0) {
					if (ipv6 != null) {
						result.put("client_addr", TransceiverManager.getInstance().localIp6);
						result.put("server_addr", ipv6);
						result.put("local_dns", TransceiverManager.getInstance().localDns6);
						result.put("client_iptype", "6");
						if (TransceiverManager.getInstance().netprottype.contains("6")) {
							errorCode = doPingCmd(ipv6, data.get("duration"), data.get("count"), data.get("size"), "6",
									data.get("method"));
						} else {
							errorCode = ErrorCode.ERROR_NETSTACK_UNSUPPORT.getKey();
						}
					}
				} else if (data.get("v4v6").compareToIgnoreCase("v4") == 0) {
					if (ipv4 != null) {
						result.put("client_addr", TransceiverManager.getInstance().localIp4);
						result.put("server_addr", ipv4);
						result.put("local_dns", TransceiverManager.getInstance().localDns4);
						result.put("client_iptype", "4");
						errorCode = doPingCmd(ipv4, data.get("duration"), data.get("count"), data.get("size"), "",
								data.get("method"));
					}
				}
				// DONE is set even when no address of the wanted family was found or v4v6 matched
				// no branch. In those cases errorCode and the address fields keep their earlier
				// values.
				status = TaskStatus.DONE.getKey();
			}

		} catch (Exception e) {
			status = TaskStatus.FAILED.getKey();
			errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
			LogUtil.e(TAG, String.format("Taskid=%d Fail:\n%s", taskID, e.toString()));
		} finally {
			LogUtil.i(TAG, String.format("Taskid=%d End! ", taskID));
			this.result.put("event_code", String.valueOf(errorCode));
			long endTime = System.currentTimeMillis();
			this.result.put("event_total_time", String.valueOf(endTime - beignTime));
		}
	}

	@Override
	public boolean checkParamValid() {
		// Returns false only when data is missing, has no type key, or has a null or empty host.
		// Any other problem is corrected in place and the task still runs.
		if (data == null)
			return false;
		// 任务类型检查
		if (!data.containsKey("type"))
			return false;
		// 参数检查:请求链接检查
		if (!data.containsKey("host") || data.get("host") == null || data.get("host").length() < 1)
			return false;
		// 参数检查:ping次数检查
		StringBuilder sb = new StringBuilder();
		try {
			// A missing or non-numeric count makes valueOf throw NumberFormatException, which the
			// catch treats the same as out of range. For example, "0", "500" or "abc" are each
			// replaced by DEFAULT_PING_COUNT.
			int c = Integer.valueOf(data.get("count"));
			if (c > 200 || c < 1) {
				data.put("count", String.valueOf(ConfigConsts.DEFAULT_PING_COUNT));
				sb.append("count:3");
			}
		} catch (Exception e) {
			data.put("count", String.valueOf(ConfigConsts.DEFAULT_PING_COUNT));
			sb.append("count:3");
		}
		// 参数检查:等待时延检查
		try {
			int to = Integer.valueOf(data.get("duration"));
			if (to > 40 || to < 1) {
				data.put("duration", String.valueOf(ConfigConsts.DEFAULT_PING_DURATION));
				sb.append("duration:20");
			}
		} catch (Exception e) {
			data.put("duration", String.valueOf(ConfigConsts.DEFAULT_PING_DURATION));
			sb.append("duration:20");
		}
		// 参数检查:包大小检查
		try {
			int s = Integer.valueOf(data.get("size"));
			// The accepted size range is 16 to 1500 inclusive; the same replace-and-record pattern
			// is used for count (1 to 200) and duration (1 to 40).
			if (s > 1500 || s < 16) {
				data.put("size", String.valueOf(ConfigConsts.DEFAULT_PING_SIZE));
				sb.append("size:16");
			}
		} catch (Exception e) {
			data.put("size", String.valueOf(ConfigConsts.DEFAULT_PING_SIZE));
			sb.append("size:16");
		}
		// 参数检查:ipv4和ipv6支持类型
		if (!data.containsKey("v4v6") || data.get("v4v6") == null) {
			data.put("v4v6", "all");
		}
		// 参数检查:敏感信息字段
		if (!data.containsKey("sensitiveInfo") || data.get("sensitiveInfo") == null) {
			data.put("sensitiveInfo", "");
		}
		// 参数检查:运行方式字段
		if (!data.containsKey("method") || data.get("method") == null) {
			data.put("method", "system");
		}
		// fixedParam lists every corrected field with no separator. For example, a bad count and a
		// bad size give "count:3size:16".
		result.put("fixedParam", sb.toString());
		return true;
	}

	@Override
	public void reportResult() {
		LogUtil.i(TAG, "report status=" + status);
		// Only end states such as DONE, FAILED or DISCARD are sent. Switching to UPLOAD afterwards
		// makes a repeated call send nothing.
		if (status != TaskStatus.UPLOAD.getKey() && status != TaskStatus.REDO.getKey()
				&& status != TaskStatus.DOING.getKey() && status != TaskStatus.TODO.getKey()) {
			ReportBase.getInstance().report2Tdm(type, result);
			status = TaskStatus.UPLOAD.getKey();
		}

	}

	/**
	 * Parses lowercased ping text into a map whose seven keys always exist; a field that cannot be
	 * found stays an empty string. A parse exception is logged, and the fields filled before it
	 * are kept.
	 */
	private HashMap<String, String> parseDetailFromPing(String pingresult) {
		HashMap<String, String> r = new HashMap<String, String>();
		r.put("pkg_loss_rate", "");
		r.put("min_rtt", "");
		r.put("avg_rtt", "");
		r.put("max_rtt", "");
		r.put("send_pkg", "");
		r.put("rece_pkg", "");
		r.put("ttl", "");

		if (pingresult == null || pingresult.length() <= 0) {
			return r;
		}
		String presult = pingresult.toLowerCase();
		try {
			// 获取TTL
			if (presult.contains("ttl")) {
				// Takes the number after the first ttl=. For example, "icmp_seq=1 ttl=52 time=40.8
				// ms" gives 52.
				String fs = presult.substring(presult.indexOf("ttl"));
				fs = fs.substring(fs.indexOf("=") + 1);
				String[] part = fs.split(" ");
				int ttlnu = Integer.parseInt(part[0]);
				r.put("ttl", String.valueOf(ttlnu));
			}
			// 获取最大/最小/平均延迟
			if (presult.contains("rtt")) {
				String fs = presult.substring(presult.indexOf("rtt"));
				// Skips "= " after the rtt label. For example, "rtt min/avg/max/mdev =
				// 10.1/20.2/30.3/4.0 ms" splits into min 10.1, avg 20.2 and max 30.3.
				fs = fs.substring(fs.indexOf("=") + 2);
				String[] fs2 = fs.split("/");
				float f_min_rtt = Float.parseFloat(fs2[0]);
				r.put("min_rtt", String.valueOf(f_min_rtt));

				float f_avg_rtt = Float.parseFloat(fs2[1]);
				r.put("avg_rtt", String.valueOf(f_avg_rtt));

				float f_max_rtt = Float.parseFloat(fs2[2]);
				r.put("max_rtt", String.valueOf(f_max_rtt));
			}
			// 统计发送包数 以及接收包数
			float tran = 0, recv = 0, loss_rate = 0, errr = 0;
			if (presult.contains("statistics")) {
				int sti = presult.indexOf("statistics");
				int sti3 = presult.indexOf("\n", sti);
				// Reads the line right after the one containing statistics. For example, "5
				// packets transmitted, 4 received, 20% packet loss" gives tran 5, recv 4 and
				// loss_rate 20; parseFloat tolerates the spaces around each number.
				String statikstr = presult.substring(sti3 + 1, presult.indexOf("\n", sti3 + 1));
				String[] splitstr = statikstr.split(",");
				for (String s : splitstr) {
					if (s.contains("packets transmitted")) {
						tran = Float.parseFloat(s.substring(0, s.indexOf("packets transmitted")));
					} else if (s.contains("received")) {
						recv = Float.parseFloat(s.substring(0, s.indexOf("received")));
					} else if (s.contains("errors")) {
						errr = Float.parseFloat(s.substring(0, s.indexOf("errors")));
					} else if (s.contains("packet loss")) {
						loss_rate = Float.parseFloat(s.substring(0, s.indexOf("%")));
					}
				}

			}
			// Output showing 100% without any exceed message is reported with the loss, sent and
			// received values exactly as parsed, without recomputing.
			if (presult.contains("100%") == true && presult.contains("exceed") == false) {
				// 特殊处理ping不出去的问题
				r.put("pkg_loss_rate", String.valueOf(loss_rate));
				r.put("send_pkg", String.valueOf(tran));
				r.put("rece_pkg", String.valueOf(recv));
				return r;
			} else if (tran != 0) {
				// Here loss is recomputed from the sent and received counts. For example, 5 sent
				// and 4 received gives 20.0, whether or not the line counts errors.
				loss_rate = ((tran - recv) * 100) / tran;
				r.put("pkg_loss_rate", String.valueOf(loss_rate));
				r.put("send_pkg", String.valueOf(tran));
				r.put("rece_pkg", String.valueOf(recv));
			} else if (loss_rate != 0 || recv + errr == 0) {
				r.put("pkg_loss_rate", String.valueOf(loss_rate));
			} else {
				// For example, 3 received and 1 error give a loss of 25.0 with 4 sent.
				loss_rate = (errr * 100) / (recv + errr);
				r.put("pkg_loss_rate", String.valueOf(loss_rate));
				r.put("send_pkg", String.valueOf(recv + errr));
				r.put("rece_pkg", String.valueOf(recv));
			}
		} catch (Exception e) {
			LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
		}
		return r;
	}

	/**
	 * Builds one entry per reply line: the time value in milliseconds as text, -1 for a line with
	 * exceed, or -2 for a line with timeout. Lines without icmp_seq are ignored.
	 */
	private ArrayList<String> parseStepInfoFromPing(String pingresult) {
		ArrayList<String> r = new ArrayList<String>();
		if (pingresult == null || pingresult.length() <= 0) {
			return r;
		}
		String presult = pingresult.toLowerCase();
		try {
			// 获取每个icmp seq的延迟
			String[] clibeans = presult.split("\n");
			for (String cli : clibeans) {
				if (cli.contains("ttl") && cli.contains("icmp_seq") && cli.contains("time=") && cli.contains(" ")) {
					// ttl=52 time=40.8 ms\nttl=52 time=30.5 ms\nttl=52 time=40.1 ms
					r.add(cli.split("time=")[1].split(" ")[0]);
				} else if (cli.contains("icmp_seq") && cli.contains("exceed")) {
					r.add("-1");
				} else if (cli.contains("icmp_seq") && cli.contains("timeout")) {
					r.add("-2");
				}
			}

		} catch (Exception e) {
			LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
		}
		return r;
	}

	/**
	 * The returned code reflects only whether the process could be started and read; an
	 * unreachable host still returns SUCCESS, with the loss shown in the parsed fields.
	 */
	private int doPingCmd(String domain, String duration, String count, String size, String v4v6, String method) {
		int success_code = ErrorCode.SUCCESS.getKey();
		Process mProcess = null;
		InputStreamReader mReader = null;
		LineNumberReader mLineReader = null;
		StringBuilder sb = new StringBuilder();

		ArrayList<String> shellcmd = new ArrayList<String>();
		String ping = "ping";
		// A colon marks an IPv6 literal, so ping6 is used. Count, size and duration go straight
		// into the argument array, so their normalized values from checkParamValid apply here.
		if (domain.contains(":")) {
			ping = "ping6";
		}
		shellcmd.add(ping);
		shellcmd.add("-c");
		shellcmd.add(count);
		shellcmd.add("-s");
		shellcmd.add(size);
		shellcmd.add("-i");
		// -i sets a 0.2 second gap between packets, and -w caps the whole run at duration seconds.
		shellcmd.add("0.2");
		shellcmd.add("-w");
		shellcmd.add(duration);
		shellcmd.add(domain);

		try {
			mProcess = Runtime.getRuntime().exec(shellcmd.toArray(new String[0]));

			String str;
			// Error output is read to its end first and then standard output. Both are collected
			// into one buffer, so messages on either stream reach the parsers.
			mLineReader = new LineNumberReader(new InputStreamReader(mProcess.getErrorStream()));
			while ((str = mLineReader.readLine()) != null) {
				sb.append(str);
				sb.append("\n");
			}

			mReader = new InputStreamReader(mProcess.getInputStream());
			mLineReader = new LineNumberReader(mReader);
			while ((str = mLineReader.readLine()) != null) {
				sb.append(str);
				sb.append("\n");
			}

		} catch (Exception e) {
			success_code = ErrorCode.ERROR_PROCESS_EXECUTE_READ.getKey();
			e.printStackTrace();
			LogUtil.e(ConfigConsts.LOG_TAG, e.toString());

		} finally {
			try {
				if (mReader != null) {
					mReader.close();
				}
				if (mProcess != null) {
					mProcess.destroy();
				}
				if (mLineReader != null) {
					mLineReader.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		LogUtil.v(TAG, String.format("ping result:%s ", sb.toString()));
		HashMap<String, String> m = parseDetailFromPing(sb.toString());
		ArrayList<String> steps = parseStepInfoFromPing(sb.toString());
		// raw_info holds the per-reply list in list form. For example, replies of 40.8 ms and a
		// timeout give "[40.8, -2]".
		result.put("raw_info", steps.toString());
		result.put("ttl", m.get("ttl"));
		result.put("send_pkg", m.get("send_pkg"));
		result.put("rece_pkg", m.get("rece_pkg"));
		result.put("min_rtt", m.get("min_rtt"));
		result.put("max_rtt", m.get("max_rtt"));
		result.put("avg_rtt", m.get("avg_rtt"));
		result.put("pkg_loss_rate", m.get("pkg_loss_rate"));
		return success_code;
	}

}
