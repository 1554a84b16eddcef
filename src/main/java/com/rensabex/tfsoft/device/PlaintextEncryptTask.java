/*
 * Runnable that hands data to the owner's sendCryptoData with tag 0xa0 when the socket is
 * connected, and reports error 402 otherwise.
 */
package com.rensabex.tfsoft.device;

import com.rensabex.tfsoft.socket.ConnectionState;

class PlaintextEncryptTask implements Runnable {
    final SecureSession owner;
    final byte[] data;

    PlaintextEncryptTask(SecureSession owner, byte[] data) {
        this.owner = owner;
        this.data = data;
    }

    @Override
    public void run() {
        if (owner.socket == null || owner.socket.getState() != ConnectionState.Connected) {
            Logger.logError("InfoDES", "plaintextEncryption() 远程连接异常: 402");
            owner.callback.onError("plaintextEncryption 远程连接异常", "402");
        } else {
            // A request that arrives while busy is dropped without a callback; busy is set before
            // sending, so later tasks are turned away until something clears it, such as the
            // socket listener's connect, disconnect or error paths.
            if (owner.busy) return;
            owner.busy = true;
            owner.sendCryptoData((byte) 0xa0, data);
        }
    }
}
