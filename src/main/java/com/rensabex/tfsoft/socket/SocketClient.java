/*
 * Opens a TCP connection on the caller's thread, then reads on a thread of its own and hands every
 * chunk to the listener as a Response. The state goes to Connecting, then to Connected or back to
 * Disconnected. The reader's end and a failed write both close through disconnect, which reports
 * onDisconnected once. The listener must be set before connect, which calls it without a null
 * check.
 */
package com.rensabex.tfsoft.socket;

import com.rensabex.tfsoft.socket.message.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * A TCP client. connect() blocks its caller until the socket is open, then a reader thread hands
 * each chunk it reads to the listener.
 */
public class SocketClient {
    /** Holds the server's first message, the 0x81/0x82 one, in one read. */
    private static final int READ_BUFFER_SIZE = 8192;

    private final String host;
    private final int port;
    private final SocketConfig config = new SocketConfig();
    /**
     * Zero, the default, sets no read timeout, so the reader blocks until data arrives or the
     * socket closes.
     */
    private int readTimeout;
    private ClientListener listener;
    /**
     * Volatile because the reader thread and callers read it while connect and disconnect write
     * it.
     */
    private volatile ConnectionState state = ConnectionState.Disconnected;
    private Socket socket;

    public SocketClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public SocketConfig getConfig() {
        return config;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setListener(ClientListener listener) {
        this.listener = listener;
    }

    public ConnectionState getState() {
        return state;
    }

    /**
     * The state is Connected before onConnected runs. A failed connect ends Disconnected and calls
     * onDisconnected.
     */
    public void connect() {
        state = ConnectionState.Connecting;
        // Made before the try so disconnect finds a socket to close when connecting fails.
        socket = new Socket();
        InputStream in;
        try {
            // A config timeout of zero waits without limit; the long is cast to int.
            socket.connect(new InetSocketAddress(host, port), (int) config.timeout);
            socket.setSoTimeout(readTimeout);
            in = socket.getInputStream();
        } catch (IOException e) {
            disconnect();
            return;
        }
        state = ConnectionState.Connected;
        listener.onConnected(this);
        new Thread(() -> read(in), "SocketClient-read").start();
    }

    private void read(InputStream in) {
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        try {
            for (int n; (n = in.read(buffer)) >= 0; ) {
                // The buffer is reused, so each Response gets its own copy of exactly n bytes; one
                // server message may span several chunks.
                listener.onResponse(this, new Response(Arrays.copyOf(buffer, n)));
            }
        } catch (IOException e) {
            // A read timeout or a closed socket ends the connection like the server's close.
        }
        // Reached on end of stream or any read error, so the listener always hears onDisconnected.
        disconnect();
    }

    /**
     * Closes the socket and calls onDisconnected once; on a client already closed it does nothing.
     */
    public void disconnect() {
        synchronized (this) {
            // A null socket marks a closed client, so when the reader and a caller race only one
            // of them reports onDisconnected.
            if (socket == null) return;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
            state = ConnectionState.Disconnected;
        }
        // Runs outside the lock, after the state is already Disconnected.
        listener.onDisconnected(this);
    }

    /**
     * Writes the bytes as given; a failed write closes the connection.
     */
    public void send(byte[] data) {
        try {
            socket.getOutputStream().write(data);
        } catch (IOException e) {
            disconnect();
        }
    }
}
