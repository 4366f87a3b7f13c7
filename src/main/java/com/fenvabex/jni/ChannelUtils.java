package com.fenvabex.jni;

/**
 * Screen facts the engine reads from Java: whether the screen has a notch, and the notch's rect
 * as "left,top,right,bottom" ("" until known).
 */
public final class ChannelUtils {

    public static boolean isNotchScreen;
    /**
     * Starts as "" rather than null, so a read before the rect is known gets "".
     */
    public static String notchProperties = "";

    private ChannelUtils() {
    }
}
