/* Test environment only: stands in for the UPnP stack's SSDP unicast socket so that discovery stays on loopback. */
package org.cybergarage.upnp.ssdp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.cybergarage.util.Debug;

/**
 * Test environment only: takes the place of the UPnP stack's class of this name (test classes come
 * first on the class path), with the same public members. The stack's version binds the unicast
 * SSDP socket to the wildcard address whatever address it is given, so the control point's
 * multicast M-SEARCH leaves through the default route even with HostInterface set to 127.0.0.1.
 * This one binds the address it is given, and the loopback address otherwise, so that the search
 * stays on the loopback interface.
 */
public class HTTPUSocket {

    private DatagramSocket ssdpUniSock = null;
    /**
     * Empty until a successful open or a call to setLocalAddress; while it is empty,
     * getLocalAddress asks the socket for its bound address instead.
     */
    private String localAddr = "";

    public HTTPUSocket() {
        open();
    }

    /**
     * The result of open is dropped, so a failed bind still yields an object with no socket: post
     * then returns false and receive returns null, because the exception from the null socket is
     * caught.
     */
    public HTTPUSocket(String bindAddr, int bindPort) {
        open(bindAddr, bindPort);
    }

    public HTTPUSocket(int bindPort) {
        open(bindPort);
    }

    public DatagramSocket getDatagramSocket() {
        return ssdpUniSock;
    }

    public DatagramSocket getUDPSocket() {
        return ssdpUniSock;
    }

    public void setLocalAddress(String addr) {
        localAddr = addr;
    }

    public String getLocalAddress() {
        if (localAddr.length() > 0) {
            return localAddr;
        }
        return ssdpUniSock.getLocalAddress().getHostAddress();
    }

    public boolean open() {
        // Port 0 lets the system pick a free port, which open(int) binds on loopback.
        return open(0);
    }

    public boolean open(int bindPort) {
        return open(InetAddress.getLoopbackAddress().getHostAddress(), bindPort);
    }

    public boolean open(String bindAddr, int bindPort) {
        // Closing first releases any earlier socket and its port, so open can be called again on
        // the same object.
        close();
        try {
            // The socket is created unbound because setReuseAddress only takes effect before bind.
            ssdpUniSock = new DatagramSocket(null);
            ssdpUniSock.setReuseAddress(true);
            ssdpUniSock.bind(new InetSocketAddress(InetAddress.getByName(bindAddr), bindPort));
        } catch (Exception e) {
            Debug.warning(e);
            return false;
        }
        // This line runs only after a successful bind, so a failed open leaves the earlier address
        // recorded.
        setLocalAddress(bindAddr);
        return true;
    }

    public boolean close() {
        if (ssdpUniSock == null) {
            return true;
        }
        ssdpUniSock.close();
        // Nulling the field makes a second close a no-op that still returns true.
        ssdpUniSock = null;
        return true;
    }

    public boolean post(String addr, int port, String msg) {
        try {
            // The message is encoded in the platform default charset.
            byte[] bytes = msg.getBytes();
            ssdpUniSock.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(addr), port));
        } catch (Exception e) {
            Debug.warning(e);
            return false;
        }
        return true;
    }

    public SSDPPacket receive() {
        // A datagram longer than this buffer is truncated, and the rest is discarded.
        byte[] buffer = new byte[SSDP.RECV_MESSAGE_BUFSIZE];
        SSDPPacket packet = new SSDPPacket(buffer, buffer.length);
        packet.setLocalAddress(getLocalAddress());
        try {
            // This call blocks until a datagram arrives; closing the socket from another thread
            // makes it throw, so receive returns null.
            ssdpUniSock.receive(packet.getDatagramPacket());
            packet.setTimeStamp(System.currentTimeMillis());
        } catch (Exception e) {
            Debug.warning(e);
            return null;
        }
        return packet;
    }
}
