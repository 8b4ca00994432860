package com.quasaza.bluetoothnetworking;

/**
 * Represents all the different possible connection mode the
 * plugin can be in.
 * Ex : doing nothing, acting as server, as a client, doing device
 * discovery, etc...
 *
 */
public enum BluetoothConnectionMode
{
    /**
     * Idle; the only mode from which discovery, connecting or hosting may start.
     */
    None,
    Server,
    Client,
    Discovering // AKA, we have initiated a discovery but no connection have been made yet.
}
