/*
 * Encrypts app data on the card and sends the result to the server. It checks the owner's
 * connection, takes the owner's busy flag, and sends card command 0x0F with the data. On status
 * 9000 it hands the data without its status bytes to sendCryptoData. Every failure goes to the
 * owner's callback.onError with 402, the card's status or the exception message.
 */
package com.rensabex.tfsoft.device;

import com.rensabex.tfsoft.socket.ConnectionState;

class CiphertextEncryptTask implements Runnable {
    final SecureSession owner;
    final byte[] data;

    CiphertextEncryptTask(SecureSession owner, byte[] data) {
        this.owner = owner;
        this.data = data;
    }

    @Override
    public void run() {
        // A missing or unconnected socket reports 402 without touching busy, so a later task can
        // still run.
        if (owner.socket == null || owner.socket.getState() != ConnectionState.Connected) {
            Logger.logError("InfoDES", "ciphertextDecryption() 远程连接异常: 402");
            owner.callback.onError("ciphertextDecryption 远程连接异常", "402");
        } else {
            // While busy, the call is dropped without any callback.
            if (owner.busy) return;
            // Set before the card call so a second task arriving meanwhile is dropped; this task
            // never clears it on the success path.
            owner.busy = true;
            //使用TF卡进行加密
            Logger.logInfo("InfoDES", "ciphertextDecryption() encryption加密" + ", me send tf:");
            try {
                //0x0F 加密
                byte[] response = owner.card.send(0x0F, data);
                Logger.logInfo("InfoDES", "ciphertextDecryption() encryption加密" + ", tf send me:");

                //收到TF卡回传的信息,解析是否正确
                String code = owner.getStatusCode(response);
                // The last two response bytes are the status word; "9000" is the only status
                // treated as success.
                if (code.equals("9000")) {
                    //截取TLV中的数据,打包发送给远程服务器
                    byte[] secdata = new byte[response.length - 2];
                    // Copies all but the 2-byte status trailer. The result is sent to the server
                    // tagged 0x89.
                    System.arraycopy(response, 0, secdata, 0, secdata.length);

                    //向远程服务器发送
                    owner.sendCryptoData((byte) 0x89, secdata);
                } else {
                    // busy is released on a card failure or an exception so later requests are not
                    // blocked.
                    owner.busy = false;
                    Logger.logError("InfoDES", "encryption error: " + code);
                    owner.callback.onError("encryption error", code);
                }
            } catch (Exception error) {
                // Also reached when sendCryptoData throws.
                owner.busy = false;
                Logger.logError("InfoDES", "ciphertextDecryption() 密文解密 failed, SDSC error" + error.getMessage());
                owner.callback.onError("SDSC error", error.getMessage());
            }
        }
    }
}
