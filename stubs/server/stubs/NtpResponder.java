/*
 * Stand-in for the NTP server pool.ntp.org (the hosts file in stubs/ maps it to 127.0.0.1): answers
 * on UDP port 123 with this machine's clock plus the offset that a test sets, unless a test silences it.
 */
package stubs;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class NtpResponder {
    private static NtpResponder instance;

    public volatile long offsetMs;
    public volatile boolean silent;
    private final DatagramSocket socket;

    private NtpResponder() throws IOException {
        socket = new DatagramSocket(123, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, "ntp-stub");
        thread.setDaemon(true);
        thread.start();
    }

    public static synchronized NtpResponder get() throws IOException {
        if (instance == null) {
            instance = new NtpResponder();
        }
        return instance;
    }

    private void serve() {
        byte[] buffer = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket received = new DatagramPacket(buffer, buffer.length);
                socket.receive(received);
                if (silent) {
                    continue;
                }
                NtpV3Packet request = new NtpV3Impl();
                request.setDatagramPacket(received);
                TimeStamp now = TimeStamp.getNtpTime(System.currentTimeMillis() + offsetMs);
                NtpV3Packet reply = new NtpV3Impl();
                reply.setMode(NtpV3Packet.MODE_SERVER);
                reply.setVersion(NtpV3Packet.VERSION_3);
                reply.setStratum(1);
                reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
                reply.setReceiveTimeStamp(now);
                // Receive and transmit stamps share one instant, where an NTP server stamps
                // arrival and departure apart. The reference timestamp and reference ID are not
                // set.
                reply.setTransmitTime(now);
                DatagramPacket answer = reply.getDatagramPacket();
                answer.setAddress(received.getAddress());
                answer.setPort(received.getPort());
                socket.send(answer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
