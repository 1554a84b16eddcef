/*
 * Byte-to-hex and length helpers; hex output uses two uppercase digits per byte.
 */
package com.rensabex.tfsoft.device;

//十六进制转换工具
public class HexUtil {
    public static String toHex(byte[] buf) {
        String ret = "";
        for (int i = 0; i < buf.length; i++) {
            // Negative bytes print as their unsigned value, so {0x0A, (byte)0xFF} gives "0AFF"; an
            // empty array gives an empty string.
            ret += String.format("%02X", buf[i]);
        }
        return ret;
    }

    public static String toHexPair(byte data1, byte data2) {
        String ret = "";
        ret += String.format("%02X", data1);
        ret += String.format("%02X", data2);
        return ret;
    }

    public static byte[] toTwoBytes(int len) {
        byte[] buf = new byte[2];
        // Low byte first: 300 gives {0x2C, 0x01}, and bits above 16 are dropped.
        buf[1] = ((byte) ((len >> 8) & 0xff));
        buf[0] = ((byte) (len & 0xff));
        return buf;
    }

    public static int toUnsigned(byte value){
        // (byte)0xFF gives 255.
        return value & 0xff;
    }
}
