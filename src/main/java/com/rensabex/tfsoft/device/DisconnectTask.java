/*
 * Runnable that logs and then disconnects the owning session's socket, leaving other session state
 * untouched.
 */
package com.rensabex.tfsoft.device;

class DisconnectTask implements Runnable {
    final SecureSession owner;
    DisconnectTask(SecureSession owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Logger.logInfo("InfoDES", "disconnectRemote() ===>> disconnect()");
        owner.socket.disconnect();
    }
}
