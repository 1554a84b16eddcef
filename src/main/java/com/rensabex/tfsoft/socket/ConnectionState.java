/*
 * SocketClient moves from Disconnected via Connecting to Connected, and back.
 */
package com.rensabex.tfsoft.socket;

public enum ConnectionState {
    Disconnected, Connecting, Connected
}
