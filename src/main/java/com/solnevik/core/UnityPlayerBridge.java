package com.solnevik.core;

import com.unity3d.player.UnityPlayer;

/**
 * Hands every answer of the library on to Unity: the method of the game object gets the message.
 */
public class UnityPlayerBridge {

    public static void sendMsg(String gameObject, String method, String message) {
        UnityPlayer.UnitySendMessage(gameObject, method, message);
    }
}
