package com.fenvabex.libpromo;

/**
 * Only constants; the private constructor prevents instances.
 */
public final class Constants {

    /**
     * The promote tracker's endpoint: PromoteTracker posts every show, click and install event here.
     */
    public static final String TRACKER_URL = "https://gamepromote.gamestudio.example/tracker";

    private Constants() {
    }
}
