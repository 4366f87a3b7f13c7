/*
 * Forwards native callbacks to a Unity game by reflection, so the library still loads where the
 * Unity player class is absent. The class lookup happens once, when the class loads; if it fails,
 * sendMessage does nothing.
 */
package com.fenvabex.libpromo.utils;

import com.fenvabex.utils.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UnityMessageUtils {

    private static final String TAG = "UnityMessageUtils";

    private static Class<?> sUnityPlayerClass;

    static {
        try {
            sUnityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
        } catch (ClassNotFoundException e) {
            LogUtils.W("Promo Init Unity Message Utils failed.");
            e.printStackTrace();
        }
    }

    public static void sendMessage(int id, int type, String msg){
        try {
            if(sUnityPlayerClass != null){
                Method unitySendMessage = sUnityPlayerClass.getMethod("UnitySendMessage",String.class,String.class,String.class);
                // Packs the fields as type#$#msg#$#id for the receiver to split; id 3, type 1 and
                // msg ok give 1#$#ok#$#3.
                msg = type + "#$#" + msg + "#$#" + id;
                // The receiver is null because UnitySendMessage is static; the call targets the
                // game object and method named here.
                unitySendMessage.invoke(null,"_LBLibraryUnity_","Native_Callback",msg);
                LogUtils.W("Promo Send Unity Message success.");
            }
        } catch (NoSuchMethodException e) {
            LogUtils.W("Promo Send Unity Message failed.");
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            LogUtils.W("Promo Send Unity Message failed.");
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            LogUtils.W("Promo Send Unity Message failed.");
            e.printStackTrace();
        }
    }
}
