/*
 * SocketClient calls onConnected and onDisconnected around a connection, and onResponse once per
 * read chunk from its reader thread.
 */
package com.rensabex.tfsoft.socket;

import com.rensabex.tfsoft.socket.message.Response;

/**
 * Receives a SocketClient's connection events and each chunk of data that it reads.
 */
public interface ClientListener {
    void onConnected(SocketClient client);

    void onDisconnected(SocketClient client);

    void onResponse(SocketClient client, Response response);
}
