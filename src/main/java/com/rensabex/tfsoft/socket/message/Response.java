/*
 * Wraps one read chunk; getData returns the array itself without copying.
 */
package com.rensabex.tfsoft.socket.message;

/**
 * One chunk of bytes as it was read from the socket.
 */
public class Response {
    private final byte[] data;

    public Response(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
