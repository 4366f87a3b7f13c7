// Stand-in for the Cocos2d-x engine's native side, the receiving end of wj.utils.WJUtils: not the
// real engine, no native code. It prints each message the engine gets as one line
// ("ENGINE <- type=.. tag=.. text=..") and keeps them in order for a runner or a test to read.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

public final class Cocos2dxEngine {

    /** One message from Java to the engine. */
    public static final class Message {
        public final int type;
        public final int tag;
        public final String text;

        Message(int type, int tag, String text) {
            this.type = type;
            this.tag = tag;
            this.text = text;
        }

        @Override
        public String toString() {
            return "type=" + type + " tag=" + tag + " text=" + text;
        }
    }

    private static final List<Message> RECEIVED = new ArrayList<>();

    private Cocos2dxEngine() {
    }

    /** What the real engine's native receiver gets from WJUtils.sendMessageToCpp. */
    public static synchronized void onJavaMessage(int type, int tag, String text) {
        Message message = new Message(type, tag, text);
        RECEIVED.add(message);
        System.out.println("ENGINE <- " + message);
    }

    /** The messages received since the last clear(), oldest first. */
    public static synchronized List<Message> received() {
        return new ArrayList<>(RECEIVED);
    }

    public static synchronized void clear() {
        RECEIVED.clear();
    }
}
