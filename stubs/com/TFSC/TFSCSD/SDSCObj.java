/*
 * Stand-in for the TF card SDK's SDSCObj, a device that can't be had here. One card, listed by one
 * name and kept for the whole process as a device is, carries a software secure element. Each APDU
 * goes by its INS byte to the operation that realize type 0 gives the same command number; 0x98,
 * 0x8E and 0x8F go by their names: initialize (a new, empty element), status and chip id. With the
 * system property sdsc.nocard=true no card is inserted.
 */
package com.TFSC.TFSCSD;

import com.rensabex.tfsoft.device.DeviceChannel;

import java.util.Arrays;
import java.util.Vector;

public class SDSCObj {
    private static final String CARD_NAME = "TF card 0";
    /** The INS of each mode-1 command, at the index of its command number. */
    private static final byte[] INS = {(byte) 0x98, (byte) 0x8E, (byte) 0x8F, (byte) 0x90, (byte) 0x91,
            0x10, 0x20, 0x23, 0x25, 0x26, 0x27, 0x28, 0x29, 0x2A, 0x2B, 0x2C};
    private static DeviceChannel card = new DeviceChannel(0);

    public void SDSCSetPackageName(String packageName) {
    }

    public Vector<String> SDSCListDevs() {
        Vector<String> devices = new Vector<String>();
        if (!Boolean.getBoolean("sdsc.nocard")) devices.add(CARD_NAME);
        return devices;
    }

    public int SDSCConnectDev(String device) {
        return 1;
    }

    public int SDSCDisconnectDev(int handle) {
        return 0;
    }

    public void SDSCDestroyParams() {
    }

    /** command holds the 5-byte header (CLA INS P1 P2 P3) and the data; answers the length written. */
    public int SDSCTransmitEx(int handle, byte[] command, int offset, int size, int flags, byte[] output) {
        byte[] data = size > 5 ? Arrays.copyOfRange(command, offset + 5, offset + size) : null;
        byte p1 = command[offset + 2], p2 = command[offset + 3];
        byte[] answer;
        switch (command[offset + 1]) {
            case (byte) 0x98:
                card = new DeviceChannel(0);
                answer = new byte[]{(byte) 0x90, 0x00};
                break;
            case (byte) 0x8E:
                answer = card.send(5, (byte) 0x00);
                break;
            case (byte) 0x8F:
                answer = card.send(5, (byte) 0x01);
                break;
            case (byte) 0x91: // a 32-byte digest, then the signature
                answer = card.send(4, Arrays.copyOf(data, 32), p2, Arrays.copyOfRange(data, 32, data.length));
                break;
            case 0x20:
                answer = card.send(6, data, p1);
                break;
            default:
                int number = 0;
                while (number < INS.length && INS[number] != command[offset + 1]) number++;
                answer = number < INS.length ? card.send(number, data, p2) : new byte[]{0x6D, 0x00};
        }
        System.arraycopy(answer, 0, output, 0, answer.length);
        return answer.length;
    }
}
