// Stand-in for the game engine's bridge class, which cannot be had: it keeps each message sent to
// the game so that tests can read them.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    /** Each message as {obj, method, msg}, in the order sent. */
    public static final List<String[]> MESSAGES = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String obj, String method, String msg) {
        MESSAGES.add(new String[] {obj, method, msg});
    }
}
