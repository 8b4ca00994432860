/*
 * Declares the callbacks a device discovery reports to: found devices, settings access, and
 * attempt completion.
 */
package com.quasaza.bluetoothnetworking;

import android.bluetooth.BluetoothDevice;

import com.quasaza.settings.BluetoothSettings;

public interface IBluetoothDiscoveryEventListener {
    void OnDeviceAvailable(BluetoothDevice device);

    BluetoothSettings getSetting();

    /**
     * Signals that a connection attempt ended, without saying whether it succeeded.
     */
    void OnConnectionAttemptFinished();
}
