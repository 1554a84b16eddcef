/*
 * Sends numbered commands either to an in-process SEDeviceSoft (mode 0) or through SDSCObj to a
 * device reached by a session handle (mode 1). The constructor fixes the mode and creates only
 * that mode's backend, so connect, disconnect and every mode-1 command need mode 1, while mode-0
 * commands use no session. A caller connects first, which stores sessionHandle. Each mode-1 send
 * then builds a 5-byte header, appends any payload, transmits it on that handle and returns the
 * reply bytes. All send overloads lead into the four-argument form, which switches on mode and
 * then on the command number.
 */
package com.rensabex.tfsoft.device;

import android.content.Context;

import com.TFSC.TFSCSD.SDSCObj;
import com.rensabex.tfsoft.SEDeviceSoft;

import java.util.Vector;

public class DeviceChannel {

    /**
     * Status strings returned by connect (300 or 302) and disconnect (301); they are instance
     * fields, so callers compare against an instance's values.
     */
    public final String CONNECTED_CODE = "300";
    public final String DISCONNECTED_CODE = "301";
    public final String NOT_FOUND_CODE = "302";

    /**
     * Backend for mode 1; it stays null in mode 0.
     */
    private SDSCObj sdscObj;

    /**
     * Backend for mode 0; it stays null in mode 1.
     */
    private SEDeviceSoft seDevice;

    /**
     * Handle from SDSCConnectDev, passed to every transmit; disconnect uses it and then sets it to
     * -1.
     */
    private int sessionHandle;
    /**
     * 0 routes send to seDevice and 1 to sdscObj; any other value leaves both backends null and
     * makes every send return null.
     */
    private int mode = 0;

    public DeviceChannel(int mode) {
        this.mode = mode;
        switch (mode) {
            case 0:
                seDevice = new SEDeviceSoft();
                break;
            case 1:
                sdscObj = new SDSCObj();
                break;
            default:
                break;
        }
    }

//connect DeviceChannel
//Context context TF卡发送需要的是 包名 所以需要传入activity
//handle：获取设备连接的句柄（handle）
    public String connect(Context context) {
        sdscObj.SDSCSetPackageName(context.getPackageName());
        Vector<String> devices = sdscObj.SDSCListDevs();
        // An empty device list returns 302 and leaves sessionHandle as it was.
        if (devices.size() == 0) {
            return NOT_FOUND_CODE;
        }
        // Only the first listed device is used when several are present; its handle is kept for
        // all later transmits, and 300 is returned whatever handle comes back.
        String device = devices.get(0);
        sessionHandle = sdscObj.SDSCConnectDev(device);
        return CONNECTED_CODE;
    }

    public String disconnect() {
        // The handle is released first, then cleared to -1, then SDSCDestroyParams runs; a later
        // mode-1 command would transmit on handle -1 unless connect runs again.
        sdscObj.SDSCDisconnectDev(sessionHandle);
        sessionHandle = -1;
        sdscObj.SDSCDestroyParams();
        return DISCONNECTED_CODE;
    }


    /**
     * Shorthands: a missing data or data2 becomes null and a missing helpval becomes 0, and each
     * reaches the four-argument send.
     */
    public byte[] send(int command) {
        return send(command, null);
    }

    public byte[] send(int command, byte helpval) {
        return send(command, null, helpval);
    }

    public byte[] send(int command, byte[] data) {
        return send(command, data, (byte) 0);
    }

    public byte[] send(int command,
                       byte[] data,
                       byte helpval) {
        return send(command, data, helpval, null);
    }

    /**
     * Returns the backend's reply, or null for an unknown mode or for a command number outside 0
     * to 15. Slots 3 to 7 and 13 call similarly named helpers in both modes, while in mode 1 the
     * other slots map to header commands built below.
     */
    public byte[] send(int command,
                       byte[] data,
                       byte helpval,
                       byte[] data2) {
        switch (mode) {
            case 0:
                switch (command) {
                    case 0:
                        //set TF-public key and TF返回SE公钥
                        return seDevice.setData(data);
                    case 1:
                        //从SE获取公钥
                        return seDevice.getSM2Key();
                    case 2:
                        //read Pub Key from SE
                        return seDevice.readSESM2Key();
                    case 3:
                        //Signature
                        return seDevice.SM2PrivateKeySignature(data, helpval);
                    case 4:
                        return seDevice.SM2PublicKeySignature(data, data2, helpval);
                    case 5:
                        return seDevice.getDeviceStatus(helpval);
                    case 6:
                        return seDevice.addCertificate(helpval, data);
                    case 7:
                        return seDevice.getCertificate(helpval);
                    case 8:
                        return seDevice.getClientHello();
                    case 9:
                        return seDevice.hashServerCertificate(data);
                    case 10:
                        return seDevice.verifyServerCertificate(data);
                    case 11:
                        return seDevice.clientSign(data);
                    case 12:
                        return seDevice.exportMasterKey();
                    case 13:
                        //hmac
                        switch (helpval) {
                            case 1:
                                return seDevice.hMac(helpval, (byte) 32, data);
                            default:
                                return seDevice.hMac(helpval, (byte) 0x00, data);
                        }
                    case 14:
                        return seDevice.ciphertextDecryption(data);
                    case 15:
                        return seDevice.plaintextEncryption(data);
                    default:
                        return null;
                }
            case 1:
                switch (command) {
                    case 0:
                        return _initializeInterface(data);
                    case 1:
                        return _getStatus();
                    case 2:
                        return _getChipId();
                    case 3:
                        return _privateKeySign(data, helpval);
                    case 4:
                        return _publicKeySign(data, data2, helpval);
                    case 5:
                        return _getDeviceStatus(helpval);
                    case 6:
                        return _addCertificate(helpval, data);
                    case 7:
                        return _getCertificate(helpval);
                    case 8:
                        return _resetInterface();
                    case 9:
                        // Commands 9 to 12 share _switchInterface and differ only in the
                        // instruction byte, 0x26 up to 0x29; data may be null here.
                        return _switchInterface((byte) 0x26, data);
                    case 10:
                        return _switchInterface((byte) 0x27, data);
                    case 11:
                        return _switchInterface((byte) 0x28, data);
                    case 12:
                        return _switchInterface((byte) 0x29, data);
                    case 13:
                        // Same split as mode 0: helpval 1 gives 32 (0x20), which _hmac copies into
                        // header byte 4, so the header is 7E 2A 00 01 20; other values give 0.
                        switch (helpval) {
                            case 1:
                                return _hmac(helpval, (byte) 32, data);
                            default:
                                return _hmac(helpval, (byte) 0x00, data);
                        }
                    case 14:
                        // Commands 14 and 15 use _cryptoCommand with instructions 0x2B and 0x2C.
                        return _cryptoCommand((byte) 0x2B, data);
                    case 15:
                        return _cryptoCommand((byte) 0x2C, data);
                    default:
                        return null;
                }
            default:
                return null;
        }
    }

    //Initialize Interface 命令 (7E 98)
    private byte[] _initializeInterface(byte[] data) {
        // Every command uses a 4096-byte zeroed buffer with a 5-byte header; only the first size
        // bytes are transmitted. This one sends the header plus all of data.
        byte[] command = new byte[4096];
        // Byte 1 selects the command, and this one also sets byte 2 to 1; data must not be null,
        // since its length is read.
        command[0] = (byte) 0x7E;//==126
        command[1] = (byte) 0x98;//==152
        command[2] = (byte) 0x01;
        command[3] = (byte) 0x00;
        command[4] = (byte) 0x00;

        //====================make data/data array===========================
        // After concatBytes, the command is exactly header plus data; the rest of the 4096-byte
        // buffer is dropped.
        command = concatBytes(command, data, 5);

        //====================send==================
        return transmit(command, (5 + data.length));
    }

    /**
     * Header-only command 7E 8E 00 00 00; five bytes are sent.
     */
    private byte[] _getStatus() {
        //============set command buffer to all 0x00================
        byte[] command = new byte[4096];
        command[0] = (byte) 0x7E;
        command[1] = (byte) 0x8E;
        command[2] = (byte) 0x00;
        command[3] = (byte) 0x00;
        command[4] = (byte) 0x00;

        //===================send command ====================
        return transmit(command, 5);
    }

    /**
     * Header-only command 7E 8F 00 00 00.
     */
    private byte[] _getChipId() {
        //============set command buffer to all 0x00================
        byte[] command = new byte[4096];
        command[0] = (byte) 0x7E;
        command[1] = (byte) 0x8F;
        command[2] = (byte) 0x00;
        command[3] = (byte) 0x00;
        command[4] = (byte) 0x00;

        return transmit(command, 5);
    }

    /**
     * helpval goes into header byte 3 and data follows the header, so a 32-byte data sends 37
     * bytes; data must not be null.
     */
    private byte[] _privateKeySign(final byte[] data,
                                   final byte helpval) {

        //============set command buffer to all 0x00================
        byte[] command = new byte[4096];

        //===============set header===================
        command[0] = (byte) 0x7E;//==126
        command[1] = (byte) 0x90;//==144
        command[2] = (byte) 0x00;
        command[3] = helpval;
        command[4] = (byte) 0x00;

        command = concatBytes(command, data, 5);

        //===================send command ====================
        return transmit(command, (5 + data.length));
    }

    /**
     * The header 7E 91 00 helpval 00 is followed by data1 and then data2; both must be non-null.
     */
    private byte[] _publicKeySign(final byte[] data1,
                                  final byte[] data2,
                                  final byte helpval) {
        //============set command buffer to all 0x00================
        byte[] command = new byte[4096];

        //===============set header===================
        command[0] = (byte) 0x7E;//==126
        command[1] = (byte) 0x91;//==145
        command[2] = (byte) 0x00;
        command[3] = helpval;
        command[4] = (byte) 0x00;

        //====================make data/data array===========================
        command = concatBytes(command, data1, 5);
        // data2 goes right after data1. With 32 and 64 bytes, the command is 5+32+64 = 101 bytes.
        // The size sent is command.length, because the concatenated array holds exactly header
        // plus both parts.
        command = concatBytes(command, data2, (5 + data1.length));

        //===================send command ====================
        return transmit(command, command.length);
    }

    /**
     * Header-only command with helpval in byte 3; helpval 2 sends 7E 10 00 02 00.
     */
    private byte[] _getDeviceStatus(final byte helpval) {
        //============set command buffer to all 0x00================
        byte[] command = new byte[4096];

        //===============set header===================
        command[0] = (byte) 0x7E;//==126
        command[1] = (byte) 0x10;//==16
        command[2] = (byte) 0x00;
        command[3] = helpval;
        command[4] = (byte) 0x00;

        //===================send command ====================
        return transmit(command, 5);
    }

    /**
     * Unlike the other builders, helpval goes into header byte 2 here, with bytes 3 and 4 zero;
     * data follows the header and must not be null.
     */
    private byte[] _addCertificate(final byte helpval,
                                   final byte[] data) {
        //============set command buffer to all 0x00================
        byte[] command = new byte[4096];

        //===============set header===================
        command[0] = (byte) 0x7E;//==126
        command[1] = (byte) 0x20;//==32
        command[2] = helpval;
        command[3] = (byte) 0x00;
        command[4] = (byte) 0x00;

        //====================make data/data array===========================
        command = concatBytes(command, data, 5);

        //===================send command ====================
        return transmit(command, (5 + data.length));
    }

    /**
     * Header-only request with helpval in byte 3, sent through transmitRaw with helpval as its
     * third argument.
     */
    private byte[] _getCertificate(final byte helpval) {
        //============set command buffer to all 0x00================
        byte[] command = new byte[4096];

        //===============set header===================
        command[0] = (byte) 0x7E;//==126
        command[1] = (byte) 0x23;//==35
        command[2] = (byte) 0x00;
        command[3] = helpval;
        command[4] = (byte) 0x00;

        //===================send command ====================
        return transmitRaw(command, 5, helpval);
    }

    /**
     * Fixed header 7E 25 00 00 21, with last header byte 0x21, sent with no payload.
     */
    private byte[] _resetInterface() {
        //============set command buffer to all 0x00================
        byte[] command = new byte[4096];

        //===============set header===================
        command[0] = (byte) 0x7E;//==126
        command[1] = (byte) 0x25;//==37
        command[2] = (byte) 0x00;
        command[3] = (byte) 0x00;
        command[4] = (byte) 0x21;//==33

        //===================send command ====================
        return transmit(command, 5);
    }

    /**
     * The instruction byte comes from the caller (0x26 to 0x29 from send), and the other header
     * bytes are zero.
     */
    private byte[] _switchInterface(final byte instruction,
                                    final byte[] data) {

        //============set command buffer to all 0x00================
        byte[] command = new byte[4096];

        //===============set header===================
        command[0] = (byte) 0x7E;//==126
        command[1] = instruction;
        command[2] = (byte) 0x00;
        command[3] = (byte) 0x00;
        command[4] = (byte) 0x00;

        //====================make data/data array===========================
        if (data == null) {
            //===================send command ====================
            return transmit(command, 5);
        }

        //====================make data/data array===========================
        // With data present, header plus data is sent; with null data, the header alone.
        command = concatBytes(command, data, 5);

        //===================send command ====================
        return transmit(command, (5 + data.length));
    }

    /**
     * Byte 4 is 0x20 only when helpval2 is exactly 0x20, and any other helpval2 gives 0; null data
     * sends the bare 5-byte header.
     */
    private byte[] _hmac(final byte helpval,
                         final byte helpval2,
                         final byte[] data) {
        //============set command buffer to all 0x00================
        byte[] command = new byte[4096];

        //===============set header===================
        command[0] = (byte) 0x7E;//==126
        command[1] = (byte) 0x2A;//==42
        command[2] = (byte) 0x00;
        command[3] = helpval;

        if (helpval2 == (byte) 0x20) {
            command[4] = helpval2;
        } else {
            command[4] = (byte) 0x00;
        }

        //====================make data/data array===========================
        if (data == null) {
            //===================send command ====================
            return transmit(command, 5);
        }

        //====================make data/data array===========================
        command = concatBytes(command, data, 5);

        //===================send command ====================
        return transmit(command, (5 + data.length));
    }

    /**
     * The only builder whose first byte is 0x7F instead of 0x7E; data is required and is appended
     * after the header.
     */
    private byte[] _cryptoCommand(final byte instruction,
                                  final byte[] data) {

        //============set command buffer to all 0x00================
        byte[] command = new byte[4096];

        //===============set header===================
        command[0] = (byte) 0x7f;//==127
        command[1] = instruction;
        command[2] = (byte) 0x00;
        command[3] = (byte) 0x00;
        command[4] = (byte) 0x00;

        command = concatBytes(command, data, 5);

        //===================send command ====================
        return transmit(command, (5 + data.length));
    }

    /**
     * Sends the first size bytes of command over the current session; every builder except
     * _getCertificate uses it.
     */
    private byte[] transmit(byte[] command, int size) {
        return transmitRaw(command, size, (byte) 121);
    }

    /**
     * SDSCTransmitEx writes the reply into a 4096-byte buffer and returns its length, and the
     * reply is cut to that length, so a 20-byte answer returns a 20-byte array. A negative length
     * makes the array allocation throw NegativeArraySizeException.
     */
    private byte[] transmitRaw(byte[] command, int size, byte command2) {

        //===============data output===================
        byte[] output = new byte[4096];

        //===============send to TF===================
        int length = sdscObj.SDSCTransmitEx(sessionHandle, command, 0,
                size, 0, output);

        //===============byte output===================
        byte[] response = new byte[length];
        System.arraycopy(output, 0, response, 0, response.length);
        return response;
    }

    /**
     * Copies the first iLen bytes of pbtPrefix and then all of pbtSurfix into a new array; a
     * 4096-byte prefix with iLen 5 and a 10-byte suffix gives 15 bytes. A second call with iLen
     * equal to the current length appends another part, and a null suffix throws
     * NullPointerException.
     */
    private byte[] concatBytes(byte[] pbtPrefix, byte[] pbtSurfix, int iLen) {
        byte[] res = new byte[iLen + pbtSurfix.length];
        System.arraycopy(pbtPrefix, 0, res, 0, iLen);
        System.arraycopy(pbtSurfix, 0, res, iLen, pbtSurfix.length);
        return res;
    }
}
