package com.fenvabex.libcamera;

/**
 * Gets the path of a photo the camera took.
 */
public interface ICameraToGameCallBack {
    /**
     * Runs on the main thread, only when the photo file is not empty.
     */
    void onSuccess(String path);
}
