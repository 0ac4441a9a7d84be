package com.ixberen.hud.util;

import com.blankj.utilcode.util.Utils;
import com.ixberen.hud.R;
import com.orhanobut.logger.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One UDP socket to the relay (address in R.string.udp_relay_host / udp_relay_port). Sends on the
 * calling thread; receiveData() delivers packets for about 2 s.
 */
public class UDPUtil {
    private static UDPUtil instance;
    private DatagramSocket socket;
    private InetAddress host;
    private int port;
    private volatile OnReceiveDataListener listener;

    public interface OnReceiveDataListener {
        /** A JSON text (starts with '{'). */
        void onOnReceiveData(String res);

        void onOnReceiveData(byte[] bytes);
    }

    private UDPUtil() {
        try {
            host = InetAddress.getByName(Utils.getApp().getString(R.string.udp_relay_host));
            port = Integer.parseInt(Utils.getApp().getString(R.string.udp_relay_port));
            socket = new DatagramSocket();
        } catch (Exception e) {
            Logger.e(e, "udp init");
        }
    }

    public static synchronized UDPUtil getInstance() {
        if (instance == null) {
            instance = new UDPUtil();
        }
        return instance;
    }

    public void setOnReceiveDataListener(OnReceiveDataListener listener) {
        this.listener = listener;
    }

    public void sendData(byte[] data) {
        try {
            socket.send(new DatagramPacket(data, data.length, host, port));
        } catch (Exception e) {
            Logger.e(e, "udp send");
        }
    }

    public void receiveData() {
        byte[] buf = new byte[2048];
        try {
            for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                socket.receive(packet);
                byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                OnReceiveDataListener l = listener;
                if (l == null) {
                    continue;
                }
                if (data.length > 0 && data[0] == '{') {
                    l.onOnReceiveData(new String(data, StandardCharsets.UTF_8));
                } else {
                    l.onOnReceiveData(data);
                }
            }
        } catch (SocketTimeoutException e) {
            // 超时：本轮接收结束
        } catch (Exception e) {
            Logger.e(e, "udp receive");
        }
    }
}
