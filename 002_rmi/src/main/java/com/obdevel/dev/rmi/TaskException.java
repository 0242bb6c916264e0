/*
 * Thrown by a worker's work; TaskRemoteServer passes it to remote callers as a RemoteException's
 * cause.
 */
package com.obdevel.dev.rmi;

public class TaskException extends Exception {

    private static final long serialVersionUID = 1L;

    public TaskException(String message) {
        super(message);
    }

    public TaskException(Throwable cause) {
        super(cause);
    }
}
