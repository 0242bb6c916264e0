package com.obdevel.dev.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import com.obdevel.dev.util.io.FileUtils;

public class TaskRemoteServerTest {

    /** A server as the project's servers are written: workers registered, then initialize. */
    public static class EchoServer extends TaskRemoteServer {
        private static final long serialVersionUID = 1L;

        /**
         * ServerLauncher falls back to this one-argument constructor because EchoServer has none
         * that takes a Registry.
         */
        public EchoServer(final String configFile) throws RemoteException, IllegalTaskException {
            ServerConfig config = new ServerConfig();
            config.setStartupWorker(new TaskInterface() {
                public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
                    // Failing on a missing config file makes construction itself fail, which the
                    // second test relies on.
                    if (!FileUtils.isExists(configFile)) {
                        throw new TaskException("no config " + configFile);
                    }
                    return null;
                }
            });
            config.setShutdownWorker(new TaskInterface() {
                public Map<String, Object> work(Map<String, Object> parameters) {
                    return null;
                }
            });
            config.register("Echo", new TaskInterface() {
                public Map<String, Object> work(Map<String, Object> parameters) throws TaskException {
                    if (parameters == null) {
                        throw new TaskException("nothing to echo");
                    }
                    return parameters;
                }
            });
            this.initialize(config);
        }
    }

    /**
     * Writes the two keys that RMIUtils and ServerLauncher read, into a temporary file that is
     * deleted when the JVM exits.
     */
    private static String config(int port) throws Exception {
        File file = File.createTempFile("echo", ".conf");
        file.deleteOnExit();
        FileUtils.putContents(file.getPath(), "ManagerHost = 127.0.0.1\nManagerPort = " + port + "\n");
        return file.getPath();
    }

    @Test
    public void tasksRunByExactNameAndFailuresReachTheCaller() throws Exception {
        String configFile = config(21031);
        ServerLauncher.start(EchoServer.class.getName(), configFile);
        ServiceInterface server = RMIUtils.getRemoteServer(configFile, 3);

        Map<String, Object> echo = Collections.singletonMap("q", (Object) "红楼梦");
        // Parameters and result travel by serialisation, so the check compares map contents, not
        // identity.
        assertEquals(echo, server.work("Echo", echo));
        try {
            server.work("Echo", null);
            fail("a TaskException must reach the caller");
        } catch (RemoteException e) {
            // The client receives the RemoteException thrown by work wrapped again by RMI, so the
            // test looks for the TaskException down the cause chain rather than at a fixed depth.
            Throwable cause = e;
            while (cause != null && !(cause instanceof TaskException)) {
                cause = cause.getCause();
            }
            assertEquals("nothing to echo", cause.getMessage());
        }
        try {
            server.work("echo", echo);
            fail("task names are matched exactly");
        } catch (RemoteException e) {
            assertTrue(e.getMessage().contains("Unknown task"));
        }
    }

    @Test
    public void startupFailureAbortsConstructionAndNoServerIsFound() throws Exception {
        try {
            new EchoServer("/nonexistent/echo.conf");
            fail("a failed startup must abort construction");
        } catch (RemoteException e) {
            // initialize gives the startup worker's TaskException as the RemoteException's direct
            // cause.
            assertTrue(e.getCause() instanceof TaskException);
        }
        // No registry runs on port 21032, so the single lookup try fails and gives null.
        assertNull(RMIUtils.getRemoteServer(config(21032), 1));
        assertNull(RMIUtils.getRemoteServer("", 3));
    }
}
