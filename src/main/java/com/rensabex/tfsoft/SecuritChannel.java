package com.rensabex.tfsoft;

import android.content.Context;

import com.rensabex.tfsoft.device.Logger;
import com.rensabex.tfsoft.device.SecureSession;

/**
 * Description: api接口调用类
 */

public class SecuritChannel {

    /**
     * 获取SE卡状态类型
     */
    public static final byte READ_SE_DEVICE_STATE = 0x00;

    /**
     * 获取SE卡设备信息类型
     */
    public static final byte READ_SE_DEVICE_INFO = 0x01;

    private SecureSession session;
    private static SecuritChannel helper;
    private int type = 0;
    private Context mContext;

    /**
     * Only the first call creates the instance and stores its context. Later calls return it and
     * ignore the context they pass.
     */
    public static synchronized SecuritChannel getInstance(Context context) {
        if (helper == null) {
            helper = new SecuritChannel(context);
        }
        return helper;
    }

    private SecuritChannel(Context context) {
        mContext = context;
    }

    /**
     * @param type
     *            设置使用SE卡或SD卡
     */
    public void setRealizeType(int type) {
        this.type = type;
    }

    /**
     * @param socketIP
     *            服务器IP地址
     * @param socketPort
     *            服务器端口号
     */
    public void initSocketConfig(String socketIP, int socketPort) {
        // The session reads the realize type only here, so setRealizeType must be called before
        // this. Each call replaces any earlier session.
        // The adapter reads the listener at each event, so setOnDESListener may be called before
        // or after this; a bad port or IP is reported at once, to a listener set before.
        session = new SecureSession(mContext, socketIP, socketPort, type, new CallbackAdapter(this));
    }

    /**
     * @param listener
     *            对象回调
     */
    public void setOnDESListener(DESListener listener) {
        this.listener = listener;
    }

    /**
     * 建立安全通道
     */
    public void buildSecuritChannel() {
        // Type 1 runs the channel setup after the card connects. Other types only connect the
        // card.
        session.connect(1);
    }

    /**
     * 关闭安全通道
     */
    public void closeSecuritChannel() {
        session.close();
    }

    /**
     * @param data
     *            需要通道加密的数据
     * @param length
     *            需要加密的数据长度,传1-2000,否则回调“504”
     * @param mEncryptStatus
     *            加密状态,传2明文发送,传1密文发送
     */
    public void sendData(byte[] data, int length, int mEncryptStatus) {
        // An encryption status other than 1 or 2 sends nothing and reports nothing.
        session.sendData(data, length, mEncryptStatus);
    }

    /**
     * <p>
     * 读取设备信息
     * </p>
     *
     * @param typeDevice
     *            读取设备类型( READSECARD 0x00 读取SE卡状态, READSEINFO 0x01 读取SE卡信息)
     */
    public void readTerminalnfo(byte typeDevice) {
        session.readTerminalInfo(typeDevice);
    }

    /**
     * @param enable
     *            设置是否开启调试模式,true/false
     */
    public void debugLog(boolean enable) {
        // This is a static flag, so it switches logging for every session at once.
        Logger.debugEnabled = enable;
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
        session.writeCertificate(typeCert, certDevice);
    }
    /**
     * Package-private so that CallbackAdapter can read it on every event.
     */
    DESListener listener;

}
