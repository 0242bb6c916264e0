package com.obdevel.dev.rmi;

/**
 * A task registration that a server cannot take: no name, no worker, or a name taken twice.
 */
public class IllegalTaskException extends Exception {

    private static final long serialVersionUID = 1L;

    public IllegalTaskException(String message) {
        super(message);
    }
}
