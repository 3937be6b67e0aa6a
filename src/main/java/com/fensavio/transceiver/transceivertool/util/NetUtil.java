/*
 * Classifies the device's current connection and probes network paths for a diagnostics tool.
 * getNetworkState labels the active network, and on certain brands it asks is5GConnected before it
 * reads the mobile subtype. getNetworkProtocol tries UDP connects to decide between IPv4, IPv6 and
 * dual stack, and stores the local IPv6 address on the TransceiverManager singleton.
 * getIPByLocalDns resolves a name through the system resolver, and the sendUDPClient and
 * sendTCPClient methods time round trips as millisecond strings. Both senders take either plain
 * text or, after a fixed prefix, hex that generateBytesFromString turns into bytes, and failures
 * are logged and become "0" entries or a NONE label instead of exceptions.
 */
package com.fensavio.transceiver.transceivertool.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.constant.ConfigConsts;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

public class NetUtil {

    private static final String NETWORN_NONE = "NONE";
    private static final String NETWORN_WIFI = "WIFI";
    private static final String NETWORN_2G = "2G";
    private static final String NETWORN_3G = "3G";
    private static final String NETWORN_4G = "4G";
    private static final String NETWORN_5G = "5G";
    private static final String NETWORN_MOBILE = "MOBILE";
    /**
     * Used both as a case in getNetworkState's subtype switch and as the value that is5GConnected
     * compares its reflective result against.
     */
    private static final int NETWORK_TYPE_NR = 20;

    /**
     * Labels returned by getNetworkProtocol; INET46 means both the IPv4 and the IPv6 probe
     * connected.
     */
    private static final String INETNONE = "NONE";
    private static final String INET4 = "INET4";
    private static final String INET6 = "INET6";
    private static final String INET46 = "INET46";

    /**
     * Lower-case brand names for which is5GConnected runs its reflective check; Build.BRAND is
     * lower-cased before the lookup, so entries must stay lower case to match.
     */
    private static HashSet<String> brandList = new HashSet<String>() {{
        add("huawei");
        add("honor");
    }};
    /**
     * 网络类型
     */
    public static String getNetworkState(Context context) {
        // A null context returns NONE, as do a missing ConnectivityManager, no active network, or
        // an active network that is not available.
        if(context == null ) {
            return NETWORN_NONE;
        }

        try {
            // 获取手机所有连接管理对象
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            if(connectivityManager == null) {
                return NETWORN_NONE;
            }

            // 获取NetworkInfo对象
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if(activeNetworkInfo == null || !activeNetworkInfo.isAvailable()) {
                return NETWORN_NONE;
            }

            // Wi-Fi takes priority: if the Wi-Fi entry is connected or still connecting, WIFI is
            // returned even when a mobile network also exists.
            NetworkInfo wi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (wi != null) {
                NetworkInfo.State state = wi.getState();

                if (state != null && (state == NetworkInfo.State.CONNECTED
                        || state == NetworkInfo.State.CONNECTING)) {
                    return NETWORN_WIFI;
                }
            }

            // The brand-specific check runs before the subtype switch, so on the listed brands a
            // positive result gives 5G whatever subtype is reported.
            if (is5GConnected()) {
                return NETWORN_5G;
            }

            NetworkInfo wimax = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (wimax != null) {
                NetworkInfo.State state = wimax.getState();
                String subtypeName = wimax.getSubtypeName();

                if (state != null && (state == NetworkInfo.State.CONNECTED
                        || state == NetworkInfo.State.CONNECTING)) {

                    // The generation comes from the active network's subtype, not from the mobile
                    // entry fetched above; that entry only gates this branch by its state and
                    // supplies the name for the fallback. For example LTE gives 4G, HSPA gives 3G
                    // and EDGE gives 2G.
                    switch (activeNetworkInfo.getSubtype()) {
                        case NETWORK_TYPE_NR:
                            return NETWORN_5G;
                        case TelephonyManager.NETWORK_TYPE_GPRS :
                        case TelephonyManager.NETWORK_TYPE_CDMA :
                        case TelephonyManager.NETWORK_TYPE_EDGE :
                        case TelephonyManager.NETWORK_TYPE_1xRTT :
                        case TelephonyManager.NETWORK_TYPE_IDEN :
                            return NETWORN_2G;
                        case TelephonyManager.NETWORK_TYPE_UMTS :
                        case TelephonyManager.NETWORK_TYPE_EVDO_0 :
                        case TelephonyManager.NETWORK_TYPE_EVDO_A :
                        case TelephonyManager.NETWORK_TYPE_HSDPA :
                        case TelephonyManager.NETWORK_TYPE_HSUPA :
                        case TelephonyManager.NETWORK_TYPE_HSPA :
                        case TelephonyManager.NETWORK_TYPE_EVDO_B :
                        case TelephonyManager.NETWORK_TYPE_EHRPD :
                        case TelephonyManager.NETWORK_TYPE_HSPAP :
                            return NETWORN_3G;
                        case TelephonyManager.NETWORK_TYPE_LTE :
                            return NETWORN_4G;
                        // Unlisted subtypes fall back to the subtype name: the three named
                        // technologies match case-insensitively as 3G, and anything else is
                        // reported as the generic MOBILE label.
                        default:
                            // 按子类型名称判断
                            if (subtypeName.equalsIgnoreCase("TD-SCDMA") ||
                                    subtypeName.equalsIgnoreCase("WCDMA") ||
                                    subtypeName.equalsIgnoreCase("CDMA2000")) {
                                return NETWORN_3G;
                            } else {
                                return NETWORN_MOBILE;
                            }
                    }
                }

            }
        } catch (Exception e) {
            // Any exception is printed and control falls through to NONE, which is also the result
            // when the mobile entry is absent or neither connected nor connecting.
            e.printStackTrace();
        }

        return NETWORN_NONE;
    }

    /***
     * 用于区分是否是华为的5g网络
     */
    static boolean is5GConnected() {
        // Takes the application context from the TransceiverManager singleton rather than a
        // parameter, so the method returns false until that context has been set.
        Context context = TransceiverManager.getInstance().getAppContext();
        if(context == null) {
            LogUtil.i(ConfigConsts.LOG_TAG, "context is null");
            return false;
        }
        // 仅在 api 29 及以上版本做特别检查
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // The lower-cased brand must exactly equal a brandList entry; any other brand
                // returns false without touching telephony.
                String brand = Build.BRAND.toLowerCase();
                if(!brandList.contains(brand)){
                    return false;
                }

                LogUtil.i(ConfigConsts.LOG_TAG, String.format("%s begin to special 5g check", brand));

                TelephonyManager teleManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if(teleManager == null) {
                    return false;
                }

                //获取 ServiceState 对象
                ServiceState Serstate = teleManager.getServiceState();

                // Calls a ServiceState method by name through reflection; if it is missing, the
                // exception is caught below and the method returns false. Only a result equal to
                // NETWORK_TYPE_NR counts as 5G.
                if(brand.contains("huawei") || brand.contains("honor")){
                    Method method = ServiceState.class.getMethod("getHwNetworkType");
                    method.setAccessible(true);
                    int res = (int) method.invoke(Serstate);

                    if(res == NETWORK_TYPE_NR){
                        return true;
                    }else
                    {
                        return false;
                    }

                }
            }catch (Exception e)
            {e.printStackTrace();
                LogUtil.i(ConfigConsts.LOG_TAG, e.toString());
            }
        }

        // Reached below API 29, after a caught exception, or when no branch above returned.
        return false;
    }

    /**
     * 获取网络协议类型（ipv4、ipv6、双栈网络）
     */
    public static String getNetworkProtocol() {
        // support works as a two-digit flag: the IPv4 probe adds 1 and the IPv6 probe adds 10, so
        // the switch below sees 0, 1, 10 or 11, and 0 keeps INETNONE.
        int support = 0;
        DatagramSocket sock = null;
        // test v4
        try {
            sock = new DatagramSocket();
            // Connecting a UDP socket sends no packet; it only picks a route and local address, so
            // success means the system has a route to the IPv4 probe host. A failure is logged and
            // leaves support unchanged.
            sock.connect(new InetSocketAddress(ConfigConsts.PROBE_HOST_V4, ConfigConsts.PROBE_UDP_PORT));

            if (sock != null && sock.isConnected()) {
                support += 1;
            }
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
        } finally {
            // Closing and clearing in finally lets the IPv6 probe start from a fresh socket
            // however the IPv4 probe ended.
            if (sock != null) {
                sock.close();
                sock = null;
            }
        }

        // test v6
        try {
            sock = new DatagramSocket();
            sock.connect(new InetSocketAddress(ConfigConsts.PROBE_HOST_V6, ConfigConsts.PROBE_UDP_PORT));
            if (sock != null && sock.isConnected()) {
                support += 10;
                // The local address string begins with '/' and ends with ':port'; removing the
                // slash and everything from the last colon leaves the bare address, so
                // '/<addr>:40000' becomes '<addr>'.
                String localIp = sock.getLocalSocketAddress().toString();
                localIp = localIp.replace("/", "");
                if (localIp.lastIndexOf(":") > 0) {
                    localIp = localIp.substring(0, localIp.lastIndexOf(":"));
                }
                // Written to the shared TransceiverManager instance as a side effect, and only
                // when the IPv6 probe connects, so otherwise any earlier value stays in place.
                TransceiverManager.getInstance().localIp6 = localIp;
            }
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
        } finally {
            if (sock != null) {
                sock.close();
                sock = null;
            }
        }

        String protocol = INETNONE;
        switch (support) {
            case 1: {
                protocol = INET4;
                break;
            }
            case 10: {
                protocol = INET6;
                break;
            }
            case 11: {
                protocol = INET46;
                break;
            }
        }
        return protocol;
    }

    /**
     * 获取域名的解析结果
     */
    public static ArrayList<String> getIPByLocalDns(String domain) {
        // Collects the textual form of every address the system resolver returns, IPv4 and IPv6
        // alike; a resolution failure is logged and yields an empty list.
        ArrayList<String> ret = new ArrayList<>();
        try {
            InetAddress[] list = InetAddress.getAllByName(domain);
            for (InetAddress address : list) {
                ret.add(address.getHostAddress());
            }
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
        }
        return ret;
    }

    /**
     * 发送UDP报文，并返回收到首个包的时延、每个包的时间差
     */
    public static ArrayList<String> sendUDPClient(String ip, String port, int count, String content) {
        // The list starts with a '0' connection-time entry, and each per-packet time from the
        // five-argument overload gets a '0;' prefix, giving the same two-field shape as
        // sendTCPClient's entries. With count 2 and replies after 12 and 15 ms the result is ['0',
        // '0;12', '0;15'].
        ArrayList<String> rlt = new ArrayList<>();
        rlt.add("0");
        int timeout = ConfigConsts.MAX_SOCKTIME;
        ArrayList<String> lin = sendUDPClient(ip, port, count, content, timeout);
        for (String item : lin) {
            rlt.add(String.format("0;%s", item));
        }
        return rlt;
    }

    /**
     * 发送UDP报文，并返回收到首个包的时延、每个包的时间差
     */
    public static ArrayList<String> sendUDPClient(String ip, String port, int count, String content, int timeout) {
        ArrayList<String> rlt = new ArrayList<>();
        // The port is parsed before any try block, so a non-numeric port throws
        // NumberFormatException to the caller.
        InetSocketAddress socketAddress = new InetSocketAddress(ip, Integer.parseInt(port));
        byte[] contentBytes = content.getBytes();
        byte[] receiverBytes = new byte[1024];

        // Content that begins with the fixed seven-character prefix and has more characters after
        // it is treated as hex: the prefix is stripped and the rest converted by
        // generateBytesFromString. Otherwise the string's bytes in the platform default charset
        // are sent.
        if (content.startsWith("*#9527#") && content.length() > 7) {
            content = content.substring(7);
            contentBytes = generateBytesFromString(content);
        }

        // An empty payload is only logged, and sending goes ahead with zero bytes.
        if (contentBytes.length == 0) {
            LogUtil.e(ConfigConsts.LOG_TAG, "contentBytes generate error");
        }

        DatagramPacket sendPacket = new DatagramPacket(contentBytes, contentBytes.length);
        // The receive buffer holds 1024 bytes; a longer reply datagram is cut to fit, which leaves
        // the timing unchanged.
        DatagramPacket receiverPacket = new DatagramPacket(receiverBytes, receiverBytes.length);

        for (int i = 0; i < count; i++) {
            // A new socket is opened for every packet, so each round trip is timed separately, and
            // it is closed however the round trip ends.
            try (DatagramSocket datagramSocket = new DatagramSocket()) {
                // Timeouts strictly between 10 and 3000 ms are used as given; any other value,
                // including 0 or a negative number, falls back to MAX_SOCKTIME.
                if (timeout > 10 && timeout < 3000) {
                    datagramSocket.setSoTimeout(timeout);
                } else {
                    datagramSocket.setSoTimeout(ConfigConsts.MAX_SOCKTIME);
                }
                if(!datagramSocket.isConnected()){
                    datagramSocket.connect(socketAddress);
                }

                // Timing starts after send returns, so each figure measures only the wait for the
                // first reply datagram.
                datagramSocket.send(sendPacket);
                long timestampStart = System.currentTimeMillis();
                datagramSocket.receive(receiverPacket);
                long timestampEnd = System.currentTimeMillis();

                rlt.add(String.valueOf(timestampEnd - timestampStart));
            } catch (SocketTimeoutException e) {
                // A timeout or I/O error records '0' for that attempt, keeping one entry per
                // packet; any other exception is only printed and adds no entry.
                rlt.add("0");
                LogUtil.e(ConfigConsts.LOG_TAG, "send/receive ERROR:" + e.toString());
            } catch (IOException e) {
                rlt.add("0");
                LogUtil.e(ConfigConsts.LOG_TAG, "send/receive ERROR:" + e.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rlt;
    }

    /**
     * 发送TCP报文，并返回建立连接的时延、每个包的发送和接收耗时
     */
    public static ArrayList<String> sendTCPClient(String ip, String port, int count, String content) {
        ArrayList<String> rlt = new ArrayList<>();
        Socket socket = null;
        try {
            // The first entry is the connect time in ms, measured from before the socket is
            // created to after connect returns; the read timeout and the connect timeout both use
            // MAX_SOCKTIME.
            long timestampStart = System.currentTimeMillis();
            socket = new Socket();
            socket.setSoTimeout(ConfigConsts.MAX_SOCKTIME);
            InetSocketAddress socketAddress = new InetSocketAddress(ip, Integer.parseInt(port));
            if (!socket.isConnected()) {
                socket.connect(socketAddress, ConfigConsts.MAX_SOCKTIME);
            }
            long timestampEnd = System.currentTimeMillis();
            rlt.add(String.valueOf(timestampEnd - timestampStart));
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "connect ERROR:" + e.toString());
            // If connecting fails, the result is just ['0']: the socket is closed and no data is
            // sent.
            rlt.add("0");
            try {
                if (socket != null) socket.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            return rlt;
        }

        byte[] contentBytes = content.getBytes();
        if (content.startsWith("*#9527#") && content.length() > 7) {
            content = content.substring(7);
            contentBytes = generateBytesFromString(content);
        }

        if (contentBytes.length == 0) {
            LogUtil.e(ConfigConsts.LOG_TAG, "contentBytes generate error");
        }

        OutputStream outputStream = null;
        InputStream inputStream = null;
        // Each iteration writes the whole payload on the same connection and waits for one read,
        // adding 'send;receive' milliseconds such as '1;40'. A single read may return only part of
        // a reply, and a timeout or error records '0;0'.
        for (int i = 0; i < count; i++) {
            try {
                long timestampStart = System.currentTimeMillis();
                outputStream = socket.getOutputStream();
                outputStream.write(contentBytes);
                long timeInterval_send = System.currentTimeMillis();

                byte[] buffer = new byte[1024];
                inputStream = socket.getInputStream();
                inputStream.read(buffer);
                long timeInterval_receive = System.currentTimeMillis();

                rlt.add(String.format(Locale.getDefault(), "%d;%d", timeInterval_send - timestampStart, timeInterval_receive - timeInterval_send));
            } catch (Exception e) {
                rlt.add(String.format(Locale.getDefault(), "%d;%d", 0, 0));
                LogUtil.e(ConfigConsts.LOG_TAG, "send/receive ERROR:" + e.toString());
            }
        }

        // Closing a socket's stream also closes the socket; the explicit socket.close covers a
        // count of zero, when no stream was ever obtained.
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rlt;
    }

    /**
     * Converts a string of hex digit pairs into bytes, two characters per byte. Empty,
     * one-character or odd-length input returns an empty array. For example '0aFF' gives {0x0a,
     * (byte)0xFF}: each pair is parsed in base 16 to a value from 0 to 255 and narrowed to a
     * signed byte. A non-hex pair throws inside the loop, is printed, and the empty array is
     * returned, because ret is only replaced after the loop completes.
     */
    public static byte[] generateBytesFromString(String content) {
        byte[] ret = new byte[0];

        if (content.length() < 2 || content.length() % 2 == 1) {
            return ret;
        }

        try {
            ByteBuffer byteBuffer = ByteBuffer.allocate(content.length() / 2);
            for (int i = 0; i < content.length(); i++) {
                String characte = "" + content.charAt(i);
                // The pre-increment consumes the second digit, so together with the loop's own
                // increment i advances two per byte; the even-length check above keeps ++i in
                // range.
                characte += content.charAt(++i);
                byteBuffer.put((byte) Integer.parseInt(characte, 16)); //16进制转化为byte类型
            }
            ret = byteBuffer.array();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
