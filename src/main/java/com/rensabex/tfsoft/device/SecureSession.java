/*
 * Runs a secure-channel handshake between a server socket and a card device, then moves data
 * through that channel. connect queues a ReconnectTask, and setupChannel sends the client hello
 * from card command 8 as an 0x80 record. Once appendFrame has a whole server frame, the recvState
 * value routes it to parseServerCert, verifyHmac or decryptServerData. Each step sends a card
 * command and checks the trailing 9000 status. On success it calls the next step; otherwise it
 * clears busy and reports onError. The fields busy, recvState, pendingBuffer and the
 * 0x83/0x84/0x85 records carry state from one step to the next.
 */
package com.rensabex.tfsoft.device;

import android.content.Context;

import com.rensabex.tfsoft.socket.ConnectionState;
import com.rensabex.tfsoft.socket.SocketClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecureSession {
    /**
     * Selects the branch in connect, close and disconnect. With 0, setup starts at once. With 1,
     * card.connect runs first, and a not-found result or a thrown error is reported. With any
     * other value, all three methods do nothing.
     */
    private int realizeType = 0x00;
    /**
     * Left null, as are card and executor, when the constructor rejects the port or IP.
     */
    SocketClient socket;

    /** 获取算法类型: RSA */
    private final byte ALGO_RSA = 0x01;
    /** 获取算法类型: ECC */
    private final byte ALGO_ECC = 0x02;
    /** 获取算法类型: 对称算法 */
    private final byte ALGO_SYMMETRIC = 0x04;

    /** 对称算法掩码 */
    private final byte SYM_MASK_32 = 0x32;
    /** 对称算法掩码 */
    private final byte SYM_MASK_64 = 0x64;
    /** 对称算法掩码 */
    private final byte SYM_MASK_28 = 0x28;

    /** 状态码: 正常反馈 */
    private final String STATUS_SUCCESS = "200";
    /** 状态码: 服务器返回的密钥交换算法不是RSA和ECC,请检查服务器 */
    private final String STATUS_RSA_ECC_MISSING = "202";
    /** 状态码: 服务器返回的对称算法不支持 */
    private final String STATUS_SYMMETRIC_MISSING = "203";
    /** 状态码: socket处于已连接状态 */
    private final String STATUS_CONNECTED = "400";
    /** 状态码: 远程连接关闭 */
    private final String STATUS_REMOTE_CLOSED = "401";
    /** 状态码: 远程连接异常 */
    private final String STATUS_REMOTE_EXCEPTION = "402";
    /** 状态码: 连接中状态 */
    private final String STATUS_CONNECTING = "403";
    /** 状态码: 输入的IP非法 */
    private final String STATUS_BAD_IP = "502";
    /** 状态码: 输入的端口号错误 */
    private final String STATUS_BAD_PORT = "503";
    /** 状态码: 发送数据长度有问题 */
    private final String STATUS_BAD_LENGTH = "504";
    private Context context = null;
    /**
     * Runs the numbered card commands; each reply ends in two status bytes that getStatusCode
     * reads.
     */
    DeviceChannel card;
    /**
     * Every result and error is reported here; setCallback can replace it.
     */
    ResultListener callback;
    /**
     * Set when the client hello is written. Cleared when a handshake step fails, when the session
     * key is made, or when a data reply is handled. While it is set, sendClientHello writes
     * nothing.
     */
    boolean busy = false;
    /**
     * Set by close only when the socket is connected or connecting, just before the disconnect
     * task is queued.
     */
    boolean closing = false;
    /**
     * dispatchFrame sets this true again for every complete frame.
     */
    boolean ready = true;
    /**
     * expectedLength and pendingBuffer hold a frame that arrives split over several chunks;
     * appendFrame resets both once the merged bytes match the total length.
     */
    int expectedLength;
    byte[] pendingBuffer;
    /**
     * Chooses the handler for the next complete frame: 1 for server hello and certificates, 2 for
     * the server HMAC, 3 for encrypted data; dispatchFrame resets it to 0.
     */
    int recvState = 0;
    private ExecutorService executor;
    /**
     * Payload of the 0x80 record, from the algorithm byte onward; parseServerCert sets it and
     * sendClientSign later passes it to card command 11.
     */
    private byte[] serverCert;
    /**
     * The 0x83, 0x84 and 0x85 records built by readSeCert, sendClientSign and exportMasterKey;
     * exportMasterKey joins them in that order into one socket write.
     */
    private byte[] seCertRecord;
    private byte[] clientSignRecord;
    private byte[] masterKeyRecord;

    public SecureSession(Context context, String host, int port, int realizeType, ResultListener callback) {
        this.context = context;
        this.realizeType = realizeType;
        // The callback is stored before validation so that a bad port or IP can be reported to it.
        this.callback = callback;

        // Port 0 passes. A port of 70000 or -1 gives error 503, and the constructor returns before
        // the card, socket and executor are created.
        if (port < 0 || port > 65535) {
            callback.onError("input socket port error", STATUS_BAD_PORT);
            return;
        }
        if (!isValidIp(host)) {
            callback.onError("input socket ip error", STATUS_BAD_IP);
            return;
        }

        card = new DeviceChannel(realizeType);
        socket = new SocketClient(host, port);
        // The config timeout and the read timeout are both 30 000 ms.
        socket.getConfig().setTimeout(30 * 1000L);
        socket.setReadTimeout(30 * 1000);
        socket.setListener(new SocketListener(this));
        // Pool size is the processor count plus one, for example 5 threads on a 4-core device, so
        // tasks queued by startSetup, sendData and readTerminalInfo can run at the same time.
        executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 1);
    }

    /**
     * Joins buffered bytes with a new chunk. Only an exact match with totalLength dispatches. For
     * example, 100 buffered plus 50 new with totalLength 150 dispatches; 100 plus 30 stays
     * buffered.
     */
    void appendFrame(byte[] leftover, byte[] chunk, int totalLength) {
        byte[] merged = new byte[leftover.length + chunk.length];
        System.arraycopy(leftover, 0, merged, 0, leftover.length);
        System.arraycopy(chunk, 0, merged, leftover.length, chunk.length);
        if (merged.length == totalLength) {
            // The buffer state is reset before dispatch, so the next chunk starts a new frame.
            pendingBuffer = null;
            expectedLength = 0;
            dispatchFrame(merged);
        } else {
            // A merged length above totalLength is also kept here; nothing is trimmed or split.
            pendingBuffer = merged;
        }
    }

    private void dispatchFrame(byte[] frame) {
        // Set for every complete frame, even when recvState matches no case.
        ready = true;
        // With recvState 0, or any value other than 1, 2 or 3, the frame is dropped.
        switch (recvState) {
            case 1: // wait 80/81/82 data from server
                // Reset before the handler runs, so a later frame is dropped unless recvState is
                // set to a nonzero case again.
                recvState = 0;
                parseServerCert(frame);
                break;
            case 2: // wait HMAC data from server
                recvState = 0;
                verifyHmac(frame);
                break;
            case 3: { // wait data from server and decrypt
                recvState = 0;
                // The frame must hold the tag and two length bytes; a 2-byte frame reports 402
                // instead of creating an array of negative length.
                if (frame.length < 3) {
                    busy = false;
                    Logger.logError("InfoDES", "dispatchFrame() server data length error: " + STATUS_REMOTE_EXCEPTION);
                    callback.onError("server data length error", STATUS_REMOTE_EXCEPTION);
                    break;
                }
                // The bytes after the 3-byte header go to card command 14; a 3-byte frame gives an
                // empty array.
                byte[] trimmed = new byte[frame.length - 3];
                System.arraycopy(frame, 3, trimmed, 0, trimmed.length);
                decryptServerData(trimmed);
                break;
            }
        }
    }

    public void setCallback(ResultListener callback) {
        this.callback = callback;
    }

    /**
     * With realizeType 1, only type 1 starts the handshake after the card connects. Any other type
     * connects the card only, as readTerminalInfo does with 2.
     */
    public void connect(int type) {
        switch (realizeType) {
            case 0:
                // With realizeType 0 the type argument is ignored and setup always starts.
                startSetup();
                break;
            case 1:
                try {
                    String result = card.connect(context);

                    // Results other than CONNECTED_CODE and NOT_FOUND_CODE produce no callback.
                    if (result.equals(card.CONNECTED_CODE)) {

                        Logger.logInfo("InfoDES", "SDConnect() 连接硬件SD卡设备 success");
                        switch (type) {
                            case 1:// 建立安全通道

                                startSetup();

                                break;
                        }

                    } else if (result.equals(card.NOT_FOUND_CODE)) {
                        callback.onError("没有发现TF卡设备",
                                card.NOT_FOUND_CODE);
                        Logger.logInfo("InfoDES", "SDConnect() 没有发现TF卡设备 ");
                    }
                } catch (Exception e) {
                    Logger.logError("InfoDES",
                            "SDConnect() 连接硬件SD卡设备 failed, SDSC error"
                                    + e.getMessage());
                    // The exception message is passed as the error code and may be null.
                    callback.onError("SDSC error", e.getMessage());
                }
                break;
        }
    }

    public void close() {
        switch (realizeType) {
            case 0:
                startDisconnect();
                break;
            case 1:
                String status = getConnectionStatus();
                // == works here because getConnectionStatus returns these same constant fields,
                // not new strings.
                if (status == STATUS_CONNECTED || status == STATUS_CONNECTING) {
                    closing = true;
                    startDisconnect();
                    return;
                }
                // When the socket is disconnected, disconnect runs on the calling thread and
                // reports the card's disconnect result through onStatus.
                disconnect();
                break;
        }
    }

    public void disconnect() {
        switch (realizeType) {
            case 0:
                socket.disconnect();
                break;
            case 1:
                try {
                    socket.disconnect();
                    Logger.logInfo("InfoDES", "disSDConnect() 断开SD卡连接 success");
                    // The result string of card.disconnect is sent as the status.
                    callback.onStatus(card.disconnect());
                } catch (Exception e) {
                    Logger.logError("InfoDES",
                            "disSDConnect() 断开SD卡连接 failed, SDSC error"
                                    + e.getMessage());
                    callback.onError("SDSC error", e.getMessage());
                }
                break;
        }
    }

    /**
     * <p>
     * 异步执行建立安全通道任务
     * </p>
     */
    public void startSetup() {
        // execute returns without waiting, so connect returns before the task runs.
        executor.execute(new ReconnectTask(this));
    }

    /**
     * <p>
     * 异步执行断开连接任务
     * </p>
     */
    public void startDisconnect() {
        executor.execute(new DisconnectTask(this));
    }

    /**
     * <p>
     * 建立安全通道
     * </p>
     */
    public void setupChannel() {
        // Checked first so that no card command runs while the socket is down; otherwise error 401
        // is reported.
        if (socket.getState() != ConnectionState.Connected) {
            Logger.logError("InfoDES", "setupWay() 建立安全通道, 远程连接关闭: "
                    + STATUS_REMOTE_CLOSED);
            callback.onError("setupWay, 远程连接关闭", STATUS_REMOTE_CLOSED);
            return;
        }
        try {
            Logger.logInfo("InfoDES", "setupWay() ===>> getClientHello()");
            getClientHello();
        } catch (Exception e) {
            Logger.logError("InfoDES", "setupWay() 建立安全通道 failed, SDSC error"
                    + e.getMessage());
            callback.onError("SDSC error", e.getMessage());
        }
    }

    private void getClientHello() {
        Logger.logInfo("InfoDES", "getClientHello() get client hello, me send tf: ");
        // Command 8 returns the client hello, followed by a 9000 status on success.
        byte[] clientHello = card.send(8);
        Logger.logInfo("InfoDES", "getClientHello() get client hello, tf send me: ");

        String status = getStatusCode(clientHello);
        if (status.equals("9000")) {
            // get clientHello record
            byte[] record = new byte[clientHello.length - 2];
            System.arraycopy(clientHello, 0, record, 0, clientHello.length - 2);

            if (socket == null
                    || socket.getState() != ConnectionState.Connected) {
                Logger.logError("InfoDES", "getClientHello() 远程连接关闭: " + STATUS_REMOTE_CLOSED);
                callback.onError("getClientHello 远程连接关闭", STATUS_REMOTE_CLOSED);
                return;
            }
            // send clientHello record to server
            sendClientHello(record);

        } else {
            Logger.logError("InfoDES", "getClientHello() GET CLIENT HELLO error: " + status);
            callback.onError("GET CLIENT HELLO error", status);
        }
    }

    private void sendClientHello(byte[] record) {
        // Layout is the tag 0x80, two length bytes from HexUtil.toTwoBytes, then the payload; a
        // 120-byte record becomes 123 bytes.
        byte[] data = new byte[3 + record.length];
        data[0] = (byte) 0x80;

        byte[] length = HexUtil.toTwoBytes(record.length);
        data[1] = length[0];
        data[2] = length[1];

        System.arraycopy(record, 0, data, 3, record.length);

        if (socket == null
                || socket.getState() != ConnectionState.Connected) {
            Logger.logError("InfoDES", "clientHello() 远程连接异常: " + STATUS_REMOTE_EXCEPTION);
            callback.onError("clientHello 远程连接异常", STATUS_REMOTE_EXCEPTION);
            return;
        }

        // While a hello is in flight, a second one is not sent and nothing is reported.
        if (busy)
            return;

        // Set only when the hello is actually written; steps that fail later clear it.
        busy = true;

        Logger.logInfo("InfoDES", "clientHello() socket send server 80: ");
        socket.send(data);
    }

    final void parseServerCert(byte[] response) {
        // The tag and two length bytes must be present before the length can be read.
        if (response.length < 3) {
            busy = false;
            Logger.logError("InfoDES", "parseServerCert() server data length error: " + STATUS_REMOTE_EXCEPTION);
            callback.onError("server data length error", STATUS_REMOTE_EXCEPTION);
            return;
        }
        // 80 汇总长度
        int totalLength = (HexUtil.toUnsigned(response[2]) * 256 + HexUtil.toUnsigned(response[1]));
        // Requiring at least one payload byte guarantees that s80data[3] exists for parseHello.
        if (totalLength < 1 || totalLength + 3 > response.length) {
            // Reached when the declared length is 0 or larger than the frame. The length is byte 2
            // times 256 plus byte 1, so byte 1 = 0x10 and byte 2 = 0x01 give 272, which needs a
            // frame of at least 275 bytes.
            busy = false;
            Logger.logError("InfoDES", "parseServerCert() server data length error: " + STATUS_REMOTE_EXCEPTION);
            callback.onError("server data length error", STATUS_REMOTE_EXCEPTION);
            return;
        }
        // 获取 80 data
        byte[] s80data = new byte[totalLength + 3];
        // With totalLength 272 and a 400-byte frame, 275 bytes go to s80data and the remaining 125
        // bytes go to this array.
        byte[] remaining82data = new byte[response.length - totalLength - 3];

        System.arraycopy(response, 0, s80data, 0, totalLength + 3);
        System.arraycopy(response, totalLength + 3, remaining82data, 0, response.length - totalLength - 3);

        // 获取服务器发送的证书
        serverCert = new byte[s80data.length - 3];
        System.arraycopy(s80data, 3, serverCert, 0, s80data.length - 3);

        Logger.logInfo("InfoDES", "parseServerCert() 81 data: ");
        Logger.logInfo("InfoDES", "parseServerCert() 82 data: ");

        // 继续分析 80 data 服务器返回密钥机密算法

        parseHello(s80data, remaining82data);
    }

    /**
     * <p>
     * 检查服务器返回的密钥交换算法和对称算法
     * </p>
     *
     * @param s80data
     *            关键字:80
     * @param remaining82data
     *            关键字:82
     */
    private void parseHello(byte[] s80data, byte[] remaining82data) {
        // s80data[3] must have bit 0x01 or 0x02 set; the value 0x04 alone fails with 202.
        if ((s80data[3] & ALGO_RSA) != ALGO_RSA && (s80data[3] & ALGO_ECC) != ALGO_ECC) {
            // error
            busy = false;
            Logger.logError("InfoDES", "parseHello() Remote Error not RSA、Ecc error:　" + STATUS_RSA_ECC_MISSING);
            callback.onError("Remote Error not RSA、Ecc error", STATUS_RSA_ECC_MISSING);
            return;
        }

        // Passes on bit 0x04, or when all bits of 0x32, 0x64 or 0x28 are set. For example, 0x06
        // passes through 0x04 and 0x33 through 0x32, while 0x01 fails with 203.
        if ((s80data[3] & ALGO_SYMMETRIC) == ALGO_SYMMETRIC
                || (s80data[3] & SYM_MASK_32) == SYM_MASK_32
                || (s80data[3] & SYM_MASK_64) == SYM_MASK_64
                || (s80data[3] & SYM_MASK_28) == SYM_MASK_28) {
        } else {
            // error
            busy = false;
            Logger.logError("InfoDES", "parseHello() Remote Error not symmetry error:　" + STATUS_SYMMETRIC_MISSING);
            callback.onError("Remote Error not symmetry error", STATUS_SYMMETRIC_MISSING);
            return;
        }

        parseCert(remaining82data);
    }

    private void parseCert(byte[] s82data) {
        // The tag of the total-certificate element is at index 7 and its length at index 8.
        // readLength counts the extra length bytes in, so this value plus 2 covers the whole
        // element.
        int serverTotalCertLen = readLength(s82data, 8);
        // A length of 0x82 0x01 0x2C reads as 302, so the element spans 304 bytes from index 7 and
        // s82data needs at least 311. The long arithmetic stops a huge length from wrapping to a
        // value that passes.
        if (serverTotalCertLen < 0 || 7L + serverTotalCertLen + 2 > s82data.length) {
            busy = false;
            Logger.logError("InfoDES", "parseCert() server certificate length error: " + STATUS_REMOTE_EXCEPTION);
            callback.onError("server certificate length error", STATUS_REMOTE_EXCEPTION);
            return;
        }
        // The card input is 0xC0 0x00 followed by the whole element copied from index 7.
        byte[] serverTotalCert = new byte[serverTotalCertLen + 4];
        serverTotalCert[0] = (byte) 0xC0;
        serverTotalCert[1] = 0x00;
        System.arraycopy(s82data, 7, serverTotalCert, 2,
                serverTotalCert.length - 2);

        Logger.logInfo("InfoDES",
                "parseCert() hash server certificate, me send tf: ");
        // Command 9 hashes the total certificate; only a 9000 status continues.
        byte[] hash = card.send(9,
                serverTotalCert);
        Logger.logInfo("InfoDES",
                "parseCert() hash server certificate, tf send me: ");

        String status = getStatusCode(hash);
        if (status.equals("9000")) {
            // The next element starts at serverTotalCertLen + 9, so its length byte is at + 10.
            // The element after that has its length at + 12 + serverCACertLen.
            int serverCACertLen = readLength(s82data, serverTotalCertLen + 10);
            int serverCertLen = serverCACertLen < 0 ? -1 : readLength(s82data, serverTotalCertLen + 12
                    + serverCACertLen);
            // All elements must fit: the server certificate starts at serverTotalCertLen + 11 +
            // serverCACertLen and spans serverCertLen + 2 bytes.
            if (serverCertLen < 0 || (long) serverTotalCertLen + 11 + serverCACertLen
                    + serverCertLen + 2 > s82data.length) {
                busy = false;
                Logger.logError("InfoDES",
                        "parseCert() server certificate length error: " + STATUS_REMOTE_EXCEPTION);
                callback.onError("server certificate length error", STATUS_REMOTE_EXCEPTION);
                return;
            }
            // This local copy goes only to the verify command. The field set in parseServerCert
            // is unaffected.
            byte[] serverCert = new byte[serverCertLen + 4];
            serverCert[0] = (byte) 0xC0;
            serverCert[1] = 0x00;
            System.arraycopy(s82data, serverTotalCertLen + 11 + serverCACertLen,
                    serverCert, 2, serverCert.length - 2);

            Logger.logInfo("InfoDES",
                    "parseCert() verify server certtificate, me send tf: ");
            // Command 10 receives the server certificate element with the same 0xC0 0x00 prefix.
            byte[] verify = card.send(
                    10, serverCert);
            Logger.logInfo("InfoDES",
                    "parseCert() verify server certtificate, tf send me: ");

            status = getStatusCode(verify);
            if (status.equals("9000")) {
                // read SE Cert
                readSeCert();
            } else {
                busy = false;
                Logger.logError("InfoDES",
                        "VERIFY SERVER CERTIFICATE error: " + status);
                callback.onError("VERIFY SERVER CERTIFICATE error", status);
            }

        } else {
            busy = false;
            Logger.logError("InfoDES",
                    "HASH SERVER CERTIFICATE error；" + status);
            callback.onError("HASH SERVER CERTIFICATE error", status);
        }
    }

    private void readSeCert() {
        Logger.logInfo("InfoDES",
                "readSECert() read SE certificate, me send tf: ");
        // Command 7 with 0x00 reads the device certificate.
        byte[] seCert = card.send(7,
                (byte) 0x00);
        Logger.logInfo("InfoDES",
                "readSECert() read SE certificate, tf send me: ");

        String status = getStatusCode(seCert);
        if (status.equals("9000")) {
            // Size is reply length plus 1: the 2 status bytes are dropped and 3 header bytes are
            // added, so a 502-byte reply makes a 503-byte 0x83 record.
            seCertRecord = new byte[seCert.length + 1];
            seCertRecord[0] = (byte) 0x83;

            byte[] length = HexUtil.toTwoBytes(seCert.length - 2);
            seCertRecord[1] = length[0];
            seCertRecord[2] = length[1];

            System.arraycopy(seCert, 0, seCertRecord, 3, seCert.length - 2);

            // client sign
            sendClientSign(serverCert);

        } else {
            busy = false;
            Logger.logError("InfoDES", "READ SE CERTIFICATE error：" + status);
            callback.onError("READ SE CERTIFICATE error", status);
        }
    }

    /**
     * The argument is the serverCert field filled by parseServerCert. The reply from command 11,
     * without its status, becomes the 0x84 record.
     */
    private void sendClientSign(byte[] serverCert) {
        Logger.logInfo("InfoDES", "clientSign() client sign, me send tf: ");
        byte[] clientDecSign = card.send(11,
                serverCert);
        Logger.logInfo("InfoDES", "clientSign() client sign, tf send me: ");

        String status = getStatusCode(clientDecSign);
        if (status.equals("9000")) {
            clientSignRecord = new byte[clientDecSign.length + 1];
            clientSignRecord[0] = (byte) 0x84;

            byte[] length = HexUtil.toTwoBytes(clientDecSign.length - 2);
            clientSignRecord[1] = length[0];
            clientSignRecord[2] = length[1];

            System.arraycopy(clientDecSign, 0, clientSignRecord, 3,
                    clientDecSign.length - 2);

            // exportMasterKey reads seCertRecord and clientSignRecord, so both must have been
            // built before it runs.
            exportMasterKey();
        } else {
            busy = false;
            Logger.logError("InfoDES", "CLIENT SIGN error：" + status);
            callback.onError("CLIENT SIGN error", status);
        }
    }

    /**
     * A byte below 0x80 is the length itself, so 0x45 gives 69. A byte of 0x80 plus n means n
     * big-endian bytes follow, and the result is their value plus n: 0x82 0x01 0x2C gives 300 + 2
     * = 302. Returns -1 when the index is out of range, when the length bytes run past the array,
     * or when the value exceeds the array length.
     */
    private int readLength(byte[] bytes, int index) {
        if (index < 0 || index >= bytes.length)
            return -1;
        if ((bytes[index] & 0x80) == 0x80) {
            int i = bytes[index] & 0x7F;
            if ((long) index + 1 + i > bytes.length)
                return -1;
            long sum = 0;
            for (int j = 0; j < i; ++j) {
                sum = sum * 256 + HexUtil.toUnsigned(bytes[index + 1 + j]);
                // Returning as soon as the sum passes the array length stops a long run of length
                // bytes from overflowing.
                if (sum > bytes.length)
                    return -1;
            }
            return (int) sum + i;
        } else
            return HexUtil.toUnsigned(bytes[index]);
    }

    /**
     * <p>
     * 导出主密钥并发送给服务器
     * </p>
     */
    private void exportMasterKey() {
        Logger.logInfo("InfoDES", "exportMasterKey() export masterkey, me send tf: ");
        // Command 12 exports the master key that forms the 0x85 record.
        byte[] masterkey = card.send(12);
        Logger.logInfo("InfoDES", "exportMasterKey() export masterkey, tf send me: ");

        String status = getStatusCode(masterkey);
        if (status.equals("9000")) {
            masterKeyRecord = new byte[masterkey.length + 1];
            masterKeyRecord[0] = (byte) 0x85;

            byte[] length = HexUtil.toTwoBytes(masterkey.length - 2);
            masterKeyRecord[1] = length[0];
            masterKeyRecord[2] = length[1];

            System.arraycopy(masterkey, 0, masterKeyRecord, 3,
                    masterkey.length - 2);

            // Records 0x83, 0x84 and 0x85 are joined in that order and sent in a single write.
            byte[] data = new byte[seCertRecord.length + clientSignRecord.length
                    + masterKeyRecord.length];
            System.arraycopy(seCertRecord, 0, data, 0,
                    seCertRecord.length);
            System.arraycopy(clientSignRecord, 0, data, seCertRecord.length,
                    clientSignRecord.length);
            System.arraycopy(masterKeyRecord, 0, data, seCertRecord.length
                    + clientSignRecord.length, masterKeyRecord.length);

            if (socket == null
                    || socket.getState() != ConnectionState.Connected) {
                Logger.logError("InfoDES",
                        "exportMasterKey() 远程连接异常: "
                                + STATUS_REMOTE_EXCEPTION);
                callback.onError("exportMasterKey 远程连接异常",
                        STATUS_REMOTE_EXCEPTION);
                return;
            }

            // send data 838485 to server
            Logger.logInfo("InfoDES", "exportMasterKey() socket send server 838485: ");
            // busy stays true after this write; a later handshake or data step clears it.
            socket.send(data);
        } else {
            busy = false;
            Logger.logError("InfoDES", "EXPORT MASTERKEY error：" + status);
            callback.onError("EXPORT MASTERKEY error", status);
        }
    }

    /**
     * <p>
     * 验证HMAC
     * </p>
     *
     * @param data
     *            服务器返回的HMAC数据
     */
    final void verifyHmac(byte[] data) {
        // The frame needs its 3-byte header; the rest is the HMAC passed to the card.
        if (data.length < 3) {
            busy = false;
            Logger.logError("InfoDES", "verHmac() HMAC data length error: " + STATUS_REMOTE_EXCEPTION);
            callback.onError("HMAC data length error", STATUS_REMOTE_EXCEPTION);
            return;
        }
        byte[] authhdata = new byte[data.length - 3];
        System.arraycopy(data, 3, authhdata, 0, authhdata.length);

        Logger.logInfo("InfoDES", "verHmac() 验证HMAC, me send tf: ");
        // Command 13 serves three steps in order: 0x01 here checks the server HMAC, 0x00 in
        // buildHmac makes the client HMAC, and 0x02 in produceSessionKey makes the session key.
        byte[] verifyResp = card.send(13,
                authhdata, (byte) 0x01);
        Logger.logInfo("InfoDES", "verHmac() 验证HMAC, tf send me: ");

        String status = getStatusCode(verifyResp);
        if (status.equals("9000")) {
            // 验证 HMAC 成功
            buildHmac();
        } else {
            busy = false;
            Logger.logError("InfoDES", "HMAC verify HMAC value error："
                    + status);
            callback.onError("HMAC verify HMAC value error", status);
        }
    }

    private void buildHmac() {
        Logger.logInfo("InfoDES", "buildHmac() 握手完成产生HMAC, me send tf: ");
        byte[] hmacV = card.send(13,
                (byte) 0x00);
        Logger.logInfo("InfoDES", "buildHmac() 握手完成产生HMAC, tf send me: ");

        String status = getStatusCode(hmacV);
        if (status.equals("9000")) {
            // The 0x87 record is the tag, two length bytes, and the HMAC without its status.
            byte[] record = new byte[hmacV.length + 1];
            record[0] = (byte) 0x87;

            byte[] length = HexUtil.toTwoBytes(hmacV.length - 2);
            record[1] = length[0];
            record[2] = length[1];

            System.arraycopy(hmacV, 0, record, 3, hmacV.length - 2);

            if (socket == null
                    || socket.getState() != ConnectionState.Connected) {
                Logger.logError("InfoDES", "buildHmac() 远程连接异常: "
                        + STATUS_REMOTE_EXCEPTION);
                callback.onError("buildHmac 远程连接异常", STATUS_REMOTE_EXCEPTION);
                return;
            }

            // send data 87 to server
            Logger.logInfo("InfoDES", "buildHmac() socket send server 87: ");
            socket.send(record);

            // The session key is made right after the 0x87 write, without waiting for any server
            // frame.
            produceSessionKey();

        } else {
            busy = false;
            Logger.logError("InfoDES", "HMAC generate HMAC value error: " + status);
            callback.onError("HMAC generate HMAC value error", status);
        }
    }

    /**
     * <p>
     * 产生回话密钥
     * </p>
     */
    private void produceSessionKey() {
        Logger.logInfo("InfoDES", "proKey() HMAC算法产生回话秘钥, me send tf: ");
        byte[] sessionKey = card.send(13,
                (byte) 0x02);
        Logger.logInfo("InfoDES", "proKey() HMAC算法产生回话秘钥, tf send me: ");

        String status = getStatusCode(sessionKey);
        if (status.equals("9000")) {

            // Success is the only point where 200 is reported, and busy is cleared so that a new
            // handshake can send its hello.
            busy = false;
            callback.onStatus(STATUS_SUCCESS);
        } else {
            busy = false;
            Logger.logError("InfoDES", "HMAC produce session key error: " + status);
            callback.onError("HMAC produce session key error", status);
        }
    }

    /**
     * <p>
     * 设备已建立安全通道，进可以进行数据交换
     * </p>
     *
     * @param data
     *            待加密/解密数据
     * @param length
     *            加密/解密数据长度
     * @param encryptType
     *            加密/解密方式: 1密文发送给服务器, 2明文加密发送给服务器
     */
    public void sendData(byte[] data, int length, int encryptType) {
        // Lengths from 1 to 2000 pass, while 0 or 2001 give 504. data must hold at least length
        // bytes, or arraycopy throws.
        if (length < 1 || length > 2000) {
            callback.onError("send data length error", STATUS_BAD_LENGTH);
            return;
        }
        // Only the first length bytes are copied into a new array that the queued task receives.
        byte[] temp = new byte[length];
        System.arraycopy(data, 0, temp, 0, length);

        // Type 1 queues CiphertextEncryptTask and type 2 queues PlaintextEncryptTask; any other
        // value sends nothing and reports nothing.
        if (encryptType == 1) {
            // 密文发送
            sendEncryptedAsync(temp);
        } else if (encryptType == 2) {
            // 明文加密发送
            sendDataAsync(temp);
        }
    }

    public void sendDataAsync(byte[] data) {
        executor.execute(new PlaintextEncryptTask(this, data));
    }

    public void sendEncryptedAsync(byte[] data) {
        executor.execute(new CiphertextEncryptTask(this, data));
    }

    /**
     * 解密服务器数据
     *
     * @param data
     */
    final void decryptServerData(byte[] data) {
        Logger.logInfo("InfoDES", "serverDecrypt() 解密服务器数据, me send tf:");
        byte[] response = card.send(14,
                data);
        Logger.logInfo("InfoDES", "serverDecrypt() 解密服务器数据, tf send me:");

        if (getStatusCode(response).equals("9000")) {

            // get response
            byte[] res = new byte[response.length - 2];
            System.arraycopy(response, 0, res, 0, res.length);

            busy = false;
            Logger.logInfo("InfoDES", "serverDecrypt() 解密服务器数据, onResponse: ");
            callback.onData(res);
        } else {
            busy = false;
            Logger.logError("InfoDES",
                    "decrypt server error: " + getStatusCode(response));
            callback.onError("decrypt server error",
                    getStatusCode(response));
        }
    }

    /**
     * @param method
     *            89或A0
     * @param data
     *            待发送数据
     */
    void sendCryptoData(byte method, byte[] data) {

        // The header is the method byte and two length bytes, so 100 data bytes make a 103-byte
        // record.
        byte[] record = new byte[data.length + 3];
        record[0] = method;

        byte[] length = HexUtil.toTwoBytes(data.length);
        // 0xA0 writes the two length bytes from toTwoBytes in the reverse order of 0x89; any other
        // method leaves both bytes at 0.
        switch (method) {
            case (byte) 0x89:
                record[1] = length[0];
                record[2] = length[1];
                break;
            case (byte) 0xA0:
                record[1] = length[1];
                record[2] = length[0];
                break;
        }
        System.arraycopy(data, 0, record, 3, data.length);

        Logger.logInfo("InfoDES", "sendCryptoData() socket send server 89orA0: ");
        socket.send(record);
    }

    /**
     * <p>
     * 状态码解析
     * </p>
     *
     * @param data
     *            9000 正常执行指令
     * @return 状态码
     */
    final String getStatusCode(byte[] data) {
        // Reads the last two bytes of a card reply; a reply shorter than 2 bytes throws
        // ArrayIndexOutOfBoundsException.
        return HexUtil.toHexPair(data[data.length - 2], data[data.length - 1]);
    }

    /**
     * <p>
     * 读取安全设备终端信息
     * </p>
     *
     * @param typeDevice
     *            设备类型: READSECARD 0x00 读取SE卡状态, READSEINFO 0x01 读取SE卡信息
     */
    public void readTerminalInfo(byte typeDevice) {
        // For the card type, connect(2) connects the card without starting a handshake, and then
        // the read task is queued.
        if (realizeType == 1)
            connect(2);
        executor.execute(new ReadTerminalInfoTask(this, typeDevice));
    }

    /**
     * <p>
     * 写入证书
     * </p>
     *
     * @param typeCert
     *            证书类型 （CLIENTCERT 0x01 客户端证书, CLIENTKEY 0x02 客户端密钥对,
     *            CAROOTCERT 0x03 CA根证书, SERVERCERT 0x04 服务器根证书）
     * @param certDevice
     *            写入数据
     */
    public void writeCertificate(int typeCert, byte[] certDevice) {

        // Types 1 to 3 use command 6 with 0x20, 0x40 or 0x80, and type 4 uses command 0. Other
        // types do nothing; card replies are not checked and no callback is made.
        switch (typeCert) {
            case 1:// 客户端证书
                card.send(6, certDevice,
                        (byte) 0x20);

                break;
            case 2:// 客户端密钥对
                card.send(6, certDevice,
                        (byte) 0x40);

                break;
            case 3:// CA根证书
                card.send(6, certDevice,
                        (byte) 0x80);
                break;
            case 4:// 服务器根证书
                card.send(0, certDevice);
                break;
        }
    }

    /**
     * 查询连接状态
     *
     * @return 状态码
     */
    public String getConnectionStatus() {
        ConnectionState state = socket.getState();
        String status;
        switch (state) {
            // default shares the Disconnected branch, so any unlisted state reports 402.
            default:
            case Disconnected:
                status = STATUS_REMOTE_EXCEPTION;
                break;
            case Connecting:
                status = STATUS_CONNECTING;
                break;
            case Connected:
                status = STATUS_CONNECTED;
                break;
        }
        return status;
    }

    /**
     * 校验IP地址格式
     */
    private boolean isValidIp(String ip) {
        if (ip.length() < 7 || ip.length() > 15 || "".equals(ip))
            return false;

        String rule = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]"
                + "\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
        Pattern pattern = Pattern.compile(rule);
        Matcher matcher = pattern.matcher(ip);
        boolean ipAddress = matcher.matches();

        if (ipAddress) {
            // After a match the split yields four parts, and each is parsed and range-checked
            // again.
            String[] ips = ip.split("\\.");
            if (ips.length == 4) {
                try {
                    for (String isip : ips) {
                        if (Integer.parseInt(isip) < 0
                                || Integer.parseInt(isip) > 255) {
                            return false;
                        }
                    }
                    return true;
                } catch (Exception e) {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return ipAddress;
        }
    }
}
