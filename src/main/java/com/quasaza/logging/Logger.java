package com.quasaza.logging;

import android.util.Log;

import com.quasaza.androidbluetoothplugin.BluetoothManager;

/**
 * Writes the plugin's logs to android.util.Log. Verbose lines are written only while Unity has
 * turned verbose logging on through UnityEventReceiver.SetVerboseLogging; warnings and errors are
 * always written.
 */
public class Logger
{
    public static void v(String tag, String message)
    {
        if (BluetoothManager.IsVerboseLogging())
            Log.v(tag, message);
    }
    public static void w(String tag, String message)
    {
        Log.w(tag, message);
    }
    public static void e(String tag, String message)
    {
        Log.e(tag, message);
    }
}
