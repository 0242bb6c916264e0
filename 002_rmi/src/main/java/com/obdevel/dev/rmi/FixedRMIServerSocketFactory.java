/*
 * Gives RMI server sockets that always bind one configured address and port, so every export
 * through this factory listens on the same fixed endpoint.
 */
package com.obdevel.dev.rmi;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

public class FixedRMIServerSocketFactory implements RMIServerSocketFactory, Serializable
{

    private static final long serialVersionUID = -790385610973014328L;
    private String staticIp;
    private int staticPort;

    /**
     * Values are stored unchecked; a port of 0 binds a free ephemeral port on each call.
     */
    public FixedRMIServerSocketFactory(String ip, int port)
    {
        this.staticIp = ip;
        this.staticPort = port;
    }

    // The requested port is ignored; the socket always binds to the configured address and port.
    @Override
    public ServerSocket createServerSocket(int port) throws IOException
    {
        // A backlog of 0 selects the platform's default queue length.
        return new ServerSocket(this.staticPort, 0, InetAddress.getByName(this.staticIp));
    }

}
