/*
 * Runnable that waits 300 ms, resets the owner's receive state so no partial frame from before is
 * joined to new data, and reconnects the socket.
 */
package com.rensabex.tfsoft.device;

class ReconnectTask implements Runnable {
    final SecureSession owner;
    ReconnectTask(SecureSession owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(300);
            owner.ready = true;
            owner.expectedLength = 0;
            owner.pendingBuffer = null;
            owner.recvState = 0;
            Logger.logInfo("InfoDES", "connectRemote() ===>> connect()");
            owner.socket.connect();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
