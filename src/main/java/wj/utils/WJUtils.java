package wj.utils;

import android.os.Handler;
import android.os.Looper;

import com.fenvabex.modules.IModule;
import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.utils.GameUtils;

import org.cocos2dx.lib.Cocos2dxEngine;

/**
 * The bridge between the engine and the game modules. The engine sends a message (type, tag,
 * text), which every module gets on the UI thread, or asks a question (type, text), which the
 * first module with an answer answers. Java talks back with sendMessageToCpp.
 */
public final class WJUtils {

    /** The tag of the message being handled; sendMessageToCpp(type, text) answers with it. */
    public static volatile int tag;

    private WJUtils() {
    }

    /** Called by the engine: a message for every module, handled on the UI thread. */
    public static void receiveCppMessage(final int type, final int msgTag, final String text) {
        Runnable dispatch = () -> {
            // The tag is set before the modules run, so a reply sent while this message is handled
            // carries it. The next message overwrites it.
            tag = msgTag;
            for (IModule module : ModuleProvider.get().getGameModules()) {
                // A null text reaches the modules as "", so they never see null.
                module.onReceiveCppMessage(type, text == null ? "" : text);
            }
        };
        // On the UI thread the message is handled before this method returns. From any other
        // thread it is only queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatch.run();
        } else {
            new Handler(Looper.getMainLooper()).post(dispatch);
        }
    }

    /** Called by the engine: the first module's answer that is not null, else "". */
    public static String receiveCppMessageAndReturn(int type, String text) {
        // The order of getGameModules decides which module answers. This runs on the caller's
        // thread, not the UI thread.
        for (IModule module : ModuleProvider.get().getGameModules()) {
            String answer = module.onReceiveCppMessageAndReturn(type, text);
            if (answer != null) {
                return answer;
            }
        }
        return "";
    }

    public static void sendMessageToCpp(int type, int msgTag, String text) {
        Cocos2dxEngine.onJavaMessage(type, msgTag, text);
    }

    /** Sent with the tag of the message being handled. */
    public static void sendMessageToCpp(int type, String text) {
        // The tag is read when this is called, so a reply sent after a later message has been
        // dispatched carries that message's tag.
        sendMessageToCpp(type, tag, text);
    }

    /** Sent only in a Unity game; a Cocos game's engine does not take these. */
    public static void sendMessageToCppOnlyUnity(int type, String text) {
        if (GameUtils.isUnityGame()) {
            sendMessageToCpp(type, text);
        }
    }
}
