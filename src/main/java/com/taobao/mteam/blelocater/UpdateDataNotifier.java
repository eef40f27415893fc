package com.taobao.mteam.blelocater;

/**
 * Receives download progress in bytes and the final success flag from
 * BleLocationManager.updateData.
 */
public interface UpdateDataNotifier {
    public void onProgress(long retrievedBytes, long total);
    public void onFinished(boolean success);
}
