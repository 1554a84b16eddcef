/*
 * Callback for a session: status text, errors with a message and code, and data bytes.
 */
package com.rensabex.tfsoft.device;

public interface ResultListener {
    void onStatus(String status);

    void onError(String msg, String code);

    void onData(byte[] data);
}
