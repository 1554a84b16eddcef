/*
 * Parses responses arriving on the owner's socket and keeps the session's busy flag and reassembly
 * state in step with connection events. On connect it clears busy and asks the owner to set up the
 * channel; on disconnect it reports 401 and, if the owner had flagged closing, finishes the close.
 * Each response's first byte picks its kind: 0x88 error, 0x81 server certificate, 0x86 session-key
 * HMAC or 0x89 encrypted data. A frame shorter than its length fields is parked in
 * owner.pendingBuffer with recvState and expectedLength, and later chunks are joined through
 * owner.appendFrame. Lengths are the two bytes after the type, low byte first.
 */
package com.rensabex.tfsoft.device;

import com.rensabex.tfsoft.socket.ClientListener;
import com.rensabex.tfsoft.socket.SocketClient;
import com.rensabex.tfsoft.socket.message.Response;

/**
 * SocketListener是实现了{@link ClientListener}，监听连接状态并解析收到的数据
 */
class SocketListener implements ClientListener {
    final SecureSession owner;

    SocketListener(SecureSession owner) {
        this.owner = owner;
    }

    @Override
    public void onConnected(SocketClient client) {
        Logger.logInfo("InfoDES", "socket connection:　400");
        // Cleared so requests gated on busy can run on the new connection.
        owner.busy = false;
        owner.setupChannel();
    }

    @Override
    public void onDisconnected(SocketClient client) {
        owner.callback.onError("socket disConnection", "401");
        Logger.logError("InfoDES", "socket disConnection:　401");
        owner.busy = false;
        // closing is reset before owner.disconnect, so the follow-up close runs once for each
        // flagged disconnect.
        if (owner.closing) {
            owner.closing = false;
            owner.disconnect();
        }
    }

    //接收远程数据并进行数据解析
    @Override
    public void onResponse(SocketClient client, Response response) {
        // Every exception below, including an empty array failing at data[0], is caught at the
        // end, where it clears busy and reports SDSC error.
        byte[] data = response.getData();
        Logger.logInfo("InfoDES", "onResponse() revc data: ");
        try {
            //ready为false表示上一帧数据未接收完，需要拼接
            if (owner.ready) {
                // 0x88 reports the whole frame as hex and clears busy so the next request is
                // allowed.
                if (data[0] == (byte) (0x88)) {
                    Logger.logError("InfoDES", "remote error: " + HexUtil.toHex(data));
                    owner.callback.onError("remote error ", HexUtil.toHex(data));
                    owner.busy = false;
                } else {
                    if (data[0] == (byte) 0x81) {
                        if (data.length < 3) {
                            rejectFrame(data);
                            return;
                        }
                        // With data[1]=0x00 and data[2]=0x02 the length is 512, so the first TLV
                        // ends at offset 515.
                        int dataLen = HexUtil.toUnsigned(data[2]) * 256 + HexUtil.toUnsigned(data[1]);
                        //TLV的数据长度
                        int data_len = dataLen + 3;
                        // The second TLV header starts at offset data_len. Its length bytes are at
                        // data_len+1 and data_len+2, so until data_len+3 bytes are present the
                        // chunk is kept and read again with the next one.
                        if (data.length < data_len + 3) {
                            owner.recvState = 4;
                            owner.ready = false;
                            owner.pendingBuffer = data;
                            return;
                        }
                        int dataLen2 = HexUtil.toUnsigned(data[data_len + 2]) * 256 + HexUtil.toUnsigned(data[data_len + 1]);
                        //总数据长度
                        int allData_len = data_len + dataLen2 + 3;
                        // A chunk longer than its declared frame is rejected, not trimmed.
                        if (allData_len < data.length) {
                            rejectFrame(data);
                            return;
                        }
                        //如果收到的数据长度正好等于总长度，则构建ServerCertificate的TLV结构
                        if (allData_len == data.length) {
                            //解析服务器的证书,并完成密钥协商,下发ServerSign（0x87）
                            //结构为    81（一个字节） Len(两个字节) Certificate Signature(RSA签名)(512个字节) 82(一个字节) Len(两个字节) ServerRandom
                            owner.parseServerCert(data);
                        } else {
                            //如果数据没接收完，走下面这步
                            // 设置下次接收数据的类型为拼接数据类型
                            owner.recvState = 1;

                            // 设置标志以确保拼接数据时不会提前调用此代码行
                            owner.ready = false;
                            //总的数据长度
                            owner.expectedLength = allData_len;
                            //已接受到的数据
                            owner.pendingBuffer = data;
                            Logger.logInfo("InfoDES", "数据长度不够" +
                                    " mergeDataType: " + owner.recvState +
                                    " " + "长度不相等：");
                        }
                    } else if (data[0] == (byte) 0x86) {
                        if (data.length < 3) {
                            rejectFrame(data);
                            return;
                        }
                        // One TLV: the declared length plus the 3 header bytes, so data[1]=0x00
                        // and data[2]=0x01 give 256+3 = 259.
                        int dataLen = HexUtil.toUnsigned(data[2]) * 256 + HexUtil.toUnsigned(data[1]) + 3;
                        if (dataLen < data.length) {
                            rejectFrame(data);
                            return;
                        }
                        //如果收到的数据长度正好等于总长度，则构建SessionKeyHmac的TLV结构
                        if (dataLen == data.length) {
                            owner.verifyHmac(data);
                        } else {
                            //如果数据没接收完，走下面这步
                            // 设置下次接收数据的类型为拼接数据类型
                            owner.recvState = 2;
                            // 设置标志以确保拼接数据时不会提前调用此代码行
                            owner.ready = false;
                            //总的数据长度
                            owner.expectedLength = dataLen;
                            //已接受到的数据
                            owner.pendingBuffer = data;
                            Logger.logInfo("InfoDES", "数据长度不够" +
                                    " mergeDataType: " + owner.recvState +
                                    " " + "长度不相等：");
                        }
                    } else if (data[0] == (byte) 0x89) {
                        //服务器传来的加密后的数据
                        if (data.length < 3) {
                            rejectFrame(data);
                            return;
                        }
                        int dataLen = HexUtil.toUnsigned(data[2]) * 256 + HexUtil.toUnsigned(data[1]) + 3;
                        if (dataLen < data.length) {
                            rejectFrame(data);
                            return;
                        }
                        // Only the value part, without the type byte and the two length bytes, is
                        // passed to decryptServerData.
                        if (dataLen == data.length) {
                            //截取TLV中的数据,解密后进行相关通信
                            byte[] secdata = new byte[data.length - 3];
                            System.arraycopy(data, 3, secdata, 0, secdata.length);
                            owner.decryptServerData(secdata);
                        } else {
                            //如果数据没接收完，走下面这步
                            // 设置下次接收数据的类型为拼接数据类型
                            owner.recvState = 3;
                            // 设置标志以确保拼接数据时不会提前调用此代码行
                            owner.ready = false;
                            //总的数据长度
                            owner.expectedLength = dataLen;
                            //已接受到的数据
                            owner.pendingBuffer = data;
                            Logger.logInfo("InfoDES", "数据长度不够" +
                                    " mergeDataType: " + owner.recvState +
                                    " " + "长度不相等：");
                        }
                    } else if (owner.recvState != 0) {
                        //处理拼接数据
                        owner.appendFrame(owner.pendingBuffer, data, owner.expectedLength);
                        Logger.logInfo("InfoDES", "数据长度不够" +
                                " mergeDataType: " + owner.recvState +
                                " " + "意外数据 isMergeData" + "： ");
                    }
                }
            } else {//拼接未接收完的数据
                // Not ready but with no merge state: the chunk is ignored.
                if (owner.recvState == 0) {//未处于拼接状态

                } else if (owner.recvState == 4) {
                    // No length matches, so appendFrame only joins the chunks.
                    owner.appendFrame(owner.pendingBuffer, data, -1);
                    // After joining, ready is restored and the joined buffer goes back through
                    // onResponse, so the 0x81 checks run again on the longer data and may park it
                    // again as state 4 or 1.
                    owner.recvState = 0;
                    owner.ready = true;
                    onResponse(client, new Response(owner.pendingBuffer));
                } else {
                    //处理拼接数据
                    owner.appendFrame(owner.pendingBuffer, data, owner.expectedLength);
                    Logger.logInfo("InfoDES", "数据长度不够 " +
                            " mergeDataType: " + owner.recvState +
                            " " + "isMergeData" + "： ");

                }
            }
        } catch (Exception error) {
            owner.busy = false;
            Logger.logError("InfoDES", "SDSC error: " + error.getMessage());
            owner.callback.onError("SDSC error", error.getMessage());
        }
    }

    //帧长度字段与收到的数据不符
    private void rejectFrame(byte[] data) {
        // Reports the length mismatch and clears busy, but leaves ready, recvState and
        // pendingBuffer as they were.
        Logger.logError("InfoDES", "invalid frame length: " + data.length);
        owner.callback.onError("SDSC error", "invalid frame length");
        owner.busy = false;
    }


}
