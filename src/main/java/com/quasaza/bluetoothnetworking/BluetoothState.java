package com.quasaza.bluetoothnetworking;

/**
 * Represent the state of the bluetooth radio on the device.
 * Disable = The radio is currently off.
 * Enabled = The radio is currently on, but doing nothing.
 * Discovering = The radio is currently on, and discovering devices around it.
 *
 */
public enum BluetoothState
{
    Disabled,
    Enabled,
    /**
     * A separate type from BluetoothConnectionMode.Discovering, despite the shared name.
     */
    Discovering,
    Unsupported
}
