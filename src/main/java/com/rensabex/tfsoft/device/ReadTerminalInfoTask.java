/*
 * Runnable that sends slot 5 to the owner's card with command as the byte argument. When the
 * reply's status code is 9000, it passes the reply without its trailing two bytes to the callback;
 * otherwise it reports the code.
 */
package com.rensabex.tfsoft.device;

class ReadTerminalInfoTask implements Runnable {
    final SecureSession owner;
    final byte command;

    ReadTerminalInfoTask(SecureSession owner, byte command) {
        this.owner = owner;
        this.command = command;
    }

    @Override
    public void run() {
        try {
            Logger.logInfo("InfoDES", "readTerminalnfo() 读取SE信息, me send tf:" + command);
            byte[] response = owner.card.send(0x05, command);
            Logger.logInfo("InfoDES", "readTerminalnfo() 读取SE信息, tf send me:" + command);
            String code = owner.getStatusCode(response);
            if (code.equals("9000")) {
                //去掉末尾两字节状态码
                byte[] secdata = new byte[response.length - 2];
                System.arraycopy(response, 0, secdata, 0, secdata.length);
                owner.callback.onData(secdata);
            } else {
                Logger.logError("InfoDES", "readTerminalnfo error: " + code);
                owner.callback.onError("readTerminalnfo error", code);
            }
        } catch (Exception error) {
            Logger.logError("InfoDES", "readTerminalnfo() 读取SE设备, SDSC error" + command + " " + error.getMessage());
            owner.callback.onError("SDSC error", error.getMessage());
        }
    }
}
