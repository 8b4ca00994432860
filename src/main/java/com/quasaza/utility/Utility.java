package com.quasaza.utility;

import android.bluetooth.BluetoothAdapter;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class Utility
{
    /**
     * Hashes any string to a name-based UUID, so the same string gives the same UUID on every
     * device. Both ends of a connection build their UUIDs this way.
     */
    public static UUID GetUUIDFromAnyString(String value)
    {
        return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8));
    }

    public static String BluetoothStateToName(int state)
    {
        switch (state)
        {
            case BluetoothAdapter.STATE_OFF:
                return "STATE_OFF";
            case BluetoothAdapter.STATE_TURNING_ON:
                return "STATE_TURNING_ON";
            case BluetoothAdapter.STATE_ON:
                return "STATE_ON";
            case BluetoothAdapter.STATE_TURNING_OFF:
                return "STATE_TURNING_OFF";
            default:
                return "UNKNOWN_STATE(" + state + ")";
        }
    }
}
