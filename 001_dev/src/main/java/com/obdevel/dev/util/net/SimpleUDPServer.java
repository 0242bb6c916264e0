/*
 * Serves one request per datagram on a single socket: run() receives a datagram, decodes it with
 * PHPSerialize, calls the handler and sends the encoded result back to the sender. A failure
 * inside one request is logged and the loop moves on. Only a failed receive, which close() causes,
 * ends run().
 */
package com.obdevel.dev.util.net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import com.obdevel.dev.util.Me;
import com.obdevel.dev.util.serialize.PHPSerialize;

/**
 * Receives PHP-serialized requests in datagrams on a port of every interface, hands each decoded
 * request to the handler and answers the sender with the PHP-serialized result. run() blocks
 * until close().
 */
public class SimpleUDPServer {

    public interface Handler {
        Object wrok(Object request) throws Exception;
    }

    private final DatagramSocket socket;
    private String exceptionLogFile;
    private Handler handler;

    public SimpleUDPServer(String port) throws SocketException {
        // Binds the trimmed port number on all local addresses; a non-numeric port throws
        // NumberFormatException.
        socket = new DatagramSocket(Integer.parseInt(port.trim()));
    }

    public void setExceptionLogFile(String file) {
        this.exceptionLogFile = file;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void run() {
        // One buffer is reused for every datagram, and each datagram is fully decoded before the
        // next receive overwrites it.
        byte[] buffer = new byte[65507];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                // Blocks until a datagram arrives; after close() this throws, which exits the
                // loop.
                socket.receive(packet);
            } catch (Exception e) {
                break;
            }
            try {
                // Only getLength() bytes are decoded, because the buffer may still hold the tail
                // of a longer earlier datagram.
                Object request = PHPSerialize.unserialize(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
                byte[] answer = PHPSerialize.serialize(handler.wrok(request)).getBytes("UTF-8");
                // The reply goes to the address and port taken from the received packet.
                socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (Exception e) {
                // A bad request or a handler error goes to Me.writeException with
                // exceptionLogFile, and that sender gets no reply.
                Me.writeException(exceptionLogFile, e);
            }
        }
    }

    public void close() {
        socket.close();
    }
}
