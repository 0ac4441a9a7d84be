/* Stand-in for the UDP relay (8096) and the position server (8097): logs each datagram in hex. */
package server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpLogger extends Thread {
    private final DatagramSocket socket;

    public UdpLogger(int port) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        byte[] buf = new byte[4096];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                return;
            }
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < p.getLength(); i++) hex.append(String.format("%02x", buf[i]));
            System.out.println("[udp " + socket.getLocalPort() + "] " + p.getSocketAddress() + " " + hex);
        }
    }

    public void close() {
        socket.close();
    }
}
