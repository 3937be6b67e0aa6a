/*
 * Measures UDP round-trip times to a fixed list of "ip:port" targets and pushes the latest values
 * to a callback as a long array in list order. init stores the targets once, and start launches a
 * monitor thread. That thread starts one detectRtt probe per target and every _freq milliseconds
 * copies each target's rtt into the array. Probes write into reportData entries held in
 * dateInfoMap, and a value older than one second reads as -1. stop clears the volatile isRunning
 * flag, which ends the monitor loop and every probe loop.
 */
package com.fensavio.transceiver.transceivertool.local;

import com.fensavio.transceiver.LocalTGPACallback;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;
import com.fensavio.transceiver.transceivertool.util.LogUtil;
import com.fensavio.transceiver.transceivertool.util.NetUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NetLatencyMonitor {
    private String TAG = ConfigConsts.LOG_TAG;

    private static class NetLatencyMonitorInstance {
        private static final NetLatencyMonitor INSTANCE = new NetLatencyMonitor();
    }
    private NetLatencyMonitor () {

    }
    public static NetLatencyMonitor getInstance() {
        return NetLatencyMonitor.NetLatencyMonitorInstance.INSTANCE;
    }

    /**
     * init pairs ipList and contentList by index; entries past the end of the shorter list are
     * dropped.
     */
    private List<String> _ipList = new ArrayList<>();
    private List<String> _contentList = new ArrayList<>();
    /**
     * Milliseconds; used both as the callback period and as the target spacing between probe
     * sends.
     */
    private int _freq;
    private LocalTGPACallback _callback;
    private String _ipListStr;
    private String _contentListStr;
    private boolean hasInit = false;
    private volatile boolean isRunning = false;
    /**
     * Receive timeout in milliseconds for each probe.
     */
    private int timeout = 300;
    private Thread monitorThread;

    /**
     * Keyed by the target string as given in the ip list.
     */
    private HashMap<String, reportData> dateInfoMap = new HashMap<>();

    /**
     * Only the first call takes effect; later calls, even after stop, are logged and ignored.
     */
    public void init(int freq, List<String> ipList, List<String> contentList,LocalTGPACallback callback)
    {
        if(hasInit)
        {
            LogUtil.e(TAG,"repeat init");
            return;
        }
        _freq = freq;
        _callback = callback;
        for(int i =0; i < ipList.size() && i < contentList.size(); i++)
        {
            _ipList.add(ipList.get(i));
            if(i != 0){
                _ipListStr  = String.format("%s;",ipList.get(i));
            }
            else{
                _ipListStr  = ipList.get(i);
            }
            _contentList.add(contentList.get(i));
            if(i != 0){
                _contentListStr  = String.format("%s;",contentList.get(i));
            }
            else{
                _contentListStr  = contentList.get(i);
            }
        }
        hasInit = true;
    }

    private class reportData
    {
        private String _ip;
        private volatile long _rtt;
        private volatile long _dataTime;

        public reportData(String ip)
        {
            _ip = ip;
        }

        public void refreshRttInfo(long rtt)
        {
            _dataTime = System.currentTimeMillis();
            _rtt = rtt;
        }
        // rtt older than one second counts as unavailable
        public long getRtt()
        {
            // Refreshed at 5000 ms and read at 6200 ms gives -1; before the first reply _dataTime
            // is 0, so it is -1 as well.
            if(_dataTime + 1000 < System.currentTimeMillis())
            {
                return -1;
            }
            return _rtt;
        }
    }

    public boolean start()
    {
        if(!hasInit)
        {
            LogUtil.e(TAG,"please init first");
            return false;
        }
        if(isRunning)
        {
            LogUtil.e(TAG,"task is running");
            return false;
        }
        // A new monitor thread is created only when none exists or the previous one has ended, so
        // a thread that an earlier stop() is still ending is waited for first.
        if(monitorThread != null) {
            try {
                monitorThread.join();
            } catch (InterruptedException e) {
                return false;
            }
        }
        if(monitorThread == null || !monitorThread.isAlive()) {
            monitorThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    for(int i =0; i < _ipList.size() && i < _contentList.size(); i++)
                    {
                        String ip = _ipList.get(i).split(":")[0];
                        String port = "";
                        if(_ipList.get(i).split(":").length >1){
                            port = _ipList.get(i).split(":")[1];
                        }
                        dateInfoMap.put(_ipList.get(i),new reportData(ip));

                        new Thread(new detectRtt(ip,port,_contentList.get(i))).start();
                    }

                    // One array is reused and passed to the callback every cycle, one slot per ip
                    // list entry.
                    long[] rttInfo = new long[_ipList.size()];
                    while(isRunning)
                    {
                        try {
                            Thread.sleep(_freq);
                            for(int i =0; i < _ipList.size(); i++)
                            {
                                rttInfo[i] = dateInfoMap.get(_ipList.get(i)).getRtt();
                            }
                            if(_callback != null) _callback.notifyTGPAInfo(rttInfo);
                        } catch (Exception e) {
                            LogUtil.e(ConfigConsts.LOG_TAG, "Exception:" + e.toString());
                        }
                    }
                }
            });

            // Set before the thread starts so its loop and the probes see it as true.
            isRunning = true;
            monitorThread.start();
        }
        return true;
    }

    /**
     * Returns at once; threads end only after their current sleep or receive.
     */
    public boolean stop()
    {
        isRunning = false;
        return true;
    }

    private class detectRtt implements Runnable {
        private String _ip;
        private String _port;
        private String _ctx;
        private String _mapIndex;

        public detectRtt(String ip,String port,String ctx)
        {
            _ip = ip;
            _port = port;
            _ctx = ctx;
            // This key matches the map key when the list entry was written as ip:port.
            _mapIndex = String.format("%s:%s",ip,port);
        }

        @Override
        public void run() {
            try {
                // A missing port ends this probe without sending anything.
                if(_port == null || _port.length() < 1)
                {
                    return;
                }
                InetSocketAddress servAddr = new InetSocketAddress(_ip, Integer.parseInt(_port));
                byte[] contentBytes = _ctx.getBytes();
                // Reply contents are ignored; only the arrival time counts, and up to 1024 bytes
                // are read.
                byte[] buf = new byte[1024];
                // content with the "*#9527#" prefix carries its payload encoded as a byte string
                if(_ctx.startsWith("*#9527#") && _ctx.length() > 7)
                {
                    String contentHex = _ctx.substring(7);
                    contentBytes = NetUtil.generateBytesFromString(contentHex);
                }
                if(contentBytes.length == 0)
                {
                    LogUtil.e(ConfigConsts.LOG_TAG,"contentBytes generate error");
                }
                DatagramPacket sendPacket = new DatagramPacket(contentBytes, contentBytes.length);
                DatagramPacket packet = new DatagramPacket(buf, 1024);
                DatagramSocket mDatagramSocket = new DatagramSocket();
                long sendtm = 0;
                // The rtt spans connect (first round only), send and receive, measured in
                // milliseconds.
                while(isRunning)
                {
                    mDatagramSocket.setSoTimeout(timeout);
                    sendtm = System.currentTimeMillis();
                    long reptm;
                    try {
                        if(!mDatagramSocket.isConnected()) mDatagramSocket.connect(servAddr);
                        mDatagramSocket.send(sendPacket);
                        mDatagramSocket.receive(packet);
                        reptm = System.currentTimeMillis();
                        dateInfoMap.get(_mapIndex).refreshRttInfo(reptm-sendtm);
                    } catch (Exception e) {
                        LogUtil.e(ConfigConsts.LOG_TAG, "Exception:" + e.toString());
                        reptm = System.currentTimeMillis();
                        mDatagramSocket.close();
                        mDatagramSocket = new DatagramSocket();
                    }
                    // Keeps sends about _freq apart: _freq 1000 and a 40 ms reply give a 960 ms
                    // sleep, and a 300 ms timeout gives about 700.
                    long restTime = _freq - (reptm - sendtm);
                    if(restTime > 1) {
                        Thread.sleep(restTime);
                    }
                }
                mDatagramSocket.close();
            } catch (Exception e) {
                LogUtil.e(ConfigConsts.LOG_TAG, "Exception:" + e.toString());
            }
        }
    }

}
