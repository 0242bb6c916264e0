/*
 * Sends one-way UDP messages: the target address is fixed at construction, each send() writes one
 * datagram, and nothing is read back.
 */
package com.obdevel.dev.util.net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Sends text in UTF-8 datagrams to one host and port.
 */
public class SimpleUDPSocket {

    private final DatagramSocket socket;
    private final InetSocketAddress address;

    public SimpleUDPSocket(String host, int port) throws Exception {
        address = new InetSocketAddress(host, port);
        // Binds to any free local port.
        socket = new DatagramSocket();
    }

    public void send(String content) throws Exception {
        byte[] data = content.getBytes("UTF-8");
        socket.send(new DatagramPacket(data, data.length, address));
    }

    public void close() {
        socket.close();
    }
}
