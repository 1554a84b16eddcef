/*
 * Holds the connect timeout that SocketClient.connect reads.
 */
package com.rensabex.tfsoft.socket;

public class SocketConfig {
    /** Connect timeout in ms. */
    long timeout;

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
