/*
 * Speaks the Gearman binary protocol to a job server over plain sockets, with one socket per
 * submitted job and one per worker connection, and covers only the calls the project makes; where
 * it behaves differently from the Gearman Java library is noted below.
 */
package org.gearman;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN (stubs/) for the Gearman Java API that the search worker and client use, written for
 * this project: it speaks the Gearman binary protocol (SUBMIT_JOB, CAN_DO, GRAB_JOB, PRE_SLEEP,
 * JOB_ASSIGN, WORK_COMPLETE, WORK_FAIL) to a gearmand job server. A client waits for a job's
 * result at most gearman.poll.timeout seconds (system property, 30 by default).
 */
public class Gearman {

    private static final int CAN_DO = 1, PRE_SLEEP = 4, NOOP = 6, SUBMIT_JOB = 7, JOB_CREATED = 8, GRAB_JOB = 9,
            NO_JOB = 10, JOB_ASSIGN = 11, WORK_COMPLETE = 13, WORK_FAIL = 14, WORK_EXCEPTION = 25;
    private static final byte[] REQ = {0, 'R', 'E', 'Q'};

    private final List<Socket> sockets = new ArrayList<Socket>();
    private volatile boolean shutdown = false;

    private Gearman() {
    }

    public static Gearman createGearman() {
        return new Gearman();
    }

    public GearmanServer createGearmanServer(final String host, final int port) {
        return new Server(host, port);
    }

    public GearmanClient createGearmanClient() {
        return new Client();
    }

    public GearmanWorker createGearmanWorker() {
        return new Worker();
    }

    /** Closes every connection and stops the workers; safe to call more than once. */
    public void shutdown() {
        shutdown = true;
        synchronized (sockets) {
            for (Socket socket : sockets) {
                close(socket);
            }
            sockets.clear();
        }
    }

    private Socket connect(Server server) throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(server.host, server.port), 5000);
        synchronized (sockets) {
            sockets.add(socket);
        }
        return socket;
    }

    private void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        synchronized (sockets) {
            sockets.remove(socket);
        }
    }

    private static void send(Socket socket, int type, byte[]... args) throws IOException {
        int size = Math.max(0, args.length - 1);
        for (byte[] arg : args) {
            size += arg.length;
        }
        byte[] packet = new byte[12 + size];
        System.arraycopy(REQ, 0, packet, 0, 4);
        int[] header = {type, size};
        for (int i = 0; i < 2; i++) {
            for (int b = 0; b < 4; b++) {
                packet[4 + i * 4 + b] = (byte) (header[i] >>> (24 - 8 * b));
            }
        }
        int pos = 12;
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                packet[pos++] = 0;
            }
            System.arraycopy(args[i], 0, packet, pos, args[i].length);
            pos += args[i].length;
        }
        OutputStream output = socket.getOutputStream();
        synchronized (output) {
            output.write(packet);
            output.flush();
        }
    }

    /** Reads one response packet: its type, then its data split into at most parts arguments. */
    private static Object[] receive(Socket socket, int parts) throws IOException {
        DataInputStream input = new DataInputStream(socket.getInputStream());
        input.readInt();
        int type = input.readInt();
        byte[] data = new byte[input.readInt()];
        input.readFully(data);
        List<byte[]> args = new ArrayList<byte[]>();
        int start = 0;
        for (int i = 0; i < data.length && args.size() < parts - 1; i++) {
            if (data[i] == 0) {
                args.add(Arrays.copyOfRange(data, start, i));
                start = i + 1;
            }
        }
        args.add(Arrays.copyOfRange(data, start, data.length));
        return new Object[] {type, args};
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static final class Server implements GearmanServer {
        final String host;
        final int port;

        Server(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public void shutdown() {
            // connections belong to the clients and workers that opened them
        }
    }

    private static final class Event implements GearmanJobEvent {
        final GearmanJobEventType type;
        final byte[] data;

        Event(GearmanJobEventType type, byte[] data) {
            this.type = type;
            this.data = data;
        }

        public GearmanJobEventType getEventType() {
            return type;
        }

        public byte[] getData() {
            return data;
        }
    }

    private final class Client implements GearmanClient {
        private final List<Server> servers = new ArrayList<Server>();

        public boolean addServer(GearmanServer server) {
            return servers.add((Server) server);
        }

        /** Submits the job to the first server that takes it; the job's events are read by poll. */
        public GearmanJobReturn submitJob(String function, byte[] data) {
            for (Server server : servers) {
                try {
                    final Socket socket = connect(server);
                    send(socket, SUBMIT_JOB, bytes(function), bytes(UUID.randomUUID().toString()), data);
                    if ((Integer) receive(socket, 1)[0] == JOB_CREATED) {
                        return new JobReturn(socket);
                    }
                    close(socket);
                } catch (IOException e) {
                    // try the next server
                }
            }
            JobReturn refused = new JobReturn(null);
            refused.last = new Event(GearmanJobEventType.GEARMAN_SUBMIT_FAIL, new byte[0]);
            return refused;
        }

        public void shutdown() {
            Gearman.this.shutdown();
        }
    }

    private final class JobReturn implements GearmanJobReturn {
        private final Socket socket;
        private volatile boolean eof = false;
        Event last;

        JobReturn(Socket socket) {
            this.socket = socket;
        }

        @SuppressWarnings("unchecked")
        public GearmanJobEvent poll() throws InterruptedException {
            if (eof) {
                return null;
            }
            eof = true;
            if (last != null) {
                return last;
            }
            try {
                // Unlike the Gearman Java library, whose poll() blocks until the job's next event
                // arrives, this poll() waits at most gearman.poll.timeout seconds (30 unless set)
                // and then gives null. It also gives null when the connection breaks. Either way
                // the job counts as ended, so a later poll() gives null too.
                socket.setSoTimeout(Integer.getInteger("gearman.poll.timeout", 30) * 1000);
                while (true) {
                    Object[] packet = receive(socket, 2);
                    int type = (Integer) packet[0];
                    if (type == WORK_COMPLETE) {
                        return new Event(GearmanJobEventType.GEARMAN_JOB_SUCCESS, ((List<byte[]>) packet[1]).get(1));
                    } else if (type == WORK_FAIL || type == WORK_EXCEPTION) {
                        return new Event(GearmanJobEventType.GEARMAN_JOB_FAIL, new byte[0]);
                    }
                }
            } catch (SocketTimeoutException e) {
                return null;
            } catch (IOException e) {
                return null;
            } finally {
                close(socket);
            }
        }

        public boolean isEOF() {
            return eof;
        }
    }

    private final class Worker implements GearmanWorker {
        private final Map<String, GearmanFunction> functions = new ConcurrentHashMap<String, GearmanFunction>();
        private Semaphore slots = new Semaphore(1);
        private long reconnectMillis = 10000;

        public void setMaximumConcurrency(int maxConcurrentJobs) {
            slots = new Semaphore(maxConcurrentJobs);
        }

        public void setReconnectPeriod(long time, TimeUnit unit) {
            reconnectMillis = unit.toMillis(time);
        }

        public GearmanFunction addFunction(String name, GearmanFunction function) {
            return functions.put(name, function);
        }

        /** Serves the server on a thread of its own, which keeps the process alive. */
        public boolean addServer(GearmanServer server) {
            final Server address = (Server) server;
            new Thread(new Runnable() {
                public void run() {
                    while (!shutdown) {
                        try {
                            serve(connect(address));
                        } catch (IOException e) {
                            // lost or refused: reconnect after the period
                        }
                        try {
                            Thread.sleep(reconnectMillis);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }, "gearman-worker-" + address.host + ":" + address.port).start();
            return true;
        }

        @SuppressWarnings("unchecked")
        private void serve(final Socket socket) throws IOException {
            try {
                for (String name : functions.keySet()) {
                    send(socket, CAN_DO, bytes(name));
                }
                while (!shutdown) {
                    slots.acquireUninterruptibly();
                    send(socket, GRAB_JOB);
                    Object[] packet = receive(socket, 3);
                    int type = (Integer) packet[0];
                    if (type != JOB_ASSIGN) {
                        slots.release();
                        if (type == NO_JOB) {
                            send(socket, PRE_SLEEP);
                            while ((Integer) receive(socket, 1)[0] != NOOP) {
                                // wait for the server's wake-up
                            }
                        }
                        continue;
                    }
                    final List<byte[]> args = (List<byte[]>) packet[1];
                    new Thread(new Runnable() {
                        public void run() {
                            String function = new String(args.get(1), StandardCharsets.UTF_8);
                            try {
                                // The callback is always null here, unlike in the Gearman Java
                                // library, which hands each function a callback for sending data
                                // or status during the job. A function that uses it throws a
                                // NullPointerException, and the job is then reported with
                                // WORK_FAIL.
                                byte[] result = functions.get(function).work(function, args.get(2), null);
                                send(socket, WORK_COMPLETE, args.get(0), result == null ? new byte[0] : result);
                            } catch (Exception e) {
                                e.printStackTrace();
                                try {
                                    send(socket, WORK_FAIL, args.get(0));
                                } catch (IOException lost) {
                                    // the server requeues the job of a lost worker
                                }
                            } finally {
                                slots.release();
                            }
                        }
                    }).start();
                }
            } finally {
                close(socket);
            }
        }
    }
}
