package com.ixberen.hud.util;

import com.blankj.utilcode.util.Utils;
import com.ixberen.hud.R;
import com.orhanobut.logger.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends raw GNSS frames to the position server (R.string.udp_position_host / udp_position_port).
 */
public class UDPUtil2 {
    private static UDPUtil2 instance;
    private DatagramSocket socket;
    private InetAddress host;
    private int port;

    private UDPUtil2() {
        try {
            host = InetAddress.getByName(Utils.getApp().getString(R.string.udp_position_host));
            port = Integer.parseInt(Utils.getApp().getString(R.string.udp_position_port));
            socket = new DatagramSocket();
        } catch (Exception e) {
            Logger.e(e, "udp2 init");
        }
    }

    public static synchronized UDPUtil2 getInstance() {
        if (instance == null) {
            instance = new UDPUtil2();
        }
        return instance;
    }

    public void sendData(byte[] data) {
        try {
            socket.send(new DatagramPacket(data, data.length, host, port));
        } catch (Exception e) {
            Logger.e(e, "udp2 send");
        }
    }
}
