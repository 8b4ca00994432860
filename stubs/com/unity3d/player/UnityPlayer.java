/*
 * Stand-in for Unity's UnityPlayer, which the Unity engine hands to a plug-in at run time. It holds
 * only the two members the plug-in uses, and prints each message Unity would receive on a line of
 * its own. It is compiled with the plug-in but left out of its jar.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    /** Unity sets this to its own activity. */
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message)
    {
        System.out.println(gameObject + "." + methodName + "(" + message + ")");
    }
}
