package com.quasaza.bluetoothnetworking;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.quasaza.settings.BluetoothSettings;

/**
 * Implemented by BluetoothServer, which the accept threads call back. getSetting gives the callers
 * the settings to use.
 */
public interface IBluetoothConnectionEventListener
{
    /**
     * Called when a new bluetooth connection has been established.
     */
    void OnConnectedToDevice(BluetoothDevice remoteDevice, BluetoothSocket socket);

    /**
     * Called when an already established bluetooth connection has been closed.
     */
    void OnDisconnectedFromDevice(BluetoothDevice remoteDevice);

    /**
     * Called when the server attempt to accept a connection from a client fail.
     */
    void OnFailConnectToDevice();

    /**
     * Called when a client reestablish the connection after a disconnection.
     */
    void OnReconnectedToDevice(BluetoothDevice remoteDevice, BluetoothSocket socket);

    BluetoothSettings getSetting();
}
