/*
 * Forwards each session result to the listener field of the channel, read again at every event:
 * status goes to onSuccess, errors to onFailed, and received bytes to onReceiveData.
 */
package com.rensabex.tfsoft;

import com.rensabex.tfsoft.device.ResultListener;

class CallbackAdapter implements ResultListener {
    final SecuritChannel channel;

    CallbackAdapter(SecuritChannel channel) {
        this.channel = channel;
    }

    @Override
    public void onStatus(String status) {
        channel.listener.onSuccess(status);
    }

    @Override
    public void onError(String reason, String code) {
        channel.listener.onFailed(reason,code);
    }

    @Override
    public void onData(byte[] data) {
        channel.listener.onReceiveData(data);
    }
}
