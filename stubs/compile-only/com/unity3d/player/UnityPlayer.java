// Stand-in for Unity's UnityPlayer: not the real Unity runtime. Compile only: the build deletes its
// class after compiling, so in every run of this Cocos program the class is absent and
// GameUtils.isUnityGame() stays false.
package com.unity3d.player;

public class UnityPlayer {

    /** Unity's message to a scene object: (game object, method, text). Never run here. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Unity's UnitySendMessage delivers the message; this one always throws.
        throw new UnsupportedOperationException("compile-only stand-in");
    }
}
