/*
 * Carries channel results to the app: a success status, a failure reason with its code, or
 * received bytes.
 */
package com.rensabex.tfsoft;

/**
 * The app's listener for channel results. The app implements it and hands it to
 * {@link SecuritChannel#setOnDESListener}.
 */
public interface DESListener {
    void onSuccess(String status);

    void onFailed(String reason, String code);

    void onReceiveData(byte[] data);
}
