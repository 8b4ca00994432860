package com.quasaza.bluetooththreads;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.quasaza.bluetoothnetworking.BTDevice;
import com.quasaza.bluetoothnetworking.IBluetoothDiscoveryEventListener;
import com.quasaza.logging.Logger;
import com.quasaza.settings.BluetoothSettings;

import java.io.IOException;
import java.util.UUID;

/**
 * Holds the socket created by ConnectToDevice for subclasses to connect. Subclasses decide how
 * creation results and cancellation are reported.
 */
public abstract class BluetoothClientConnectThreadBase extends Thread {

    // ============ Static Variables ==============

    private final static String LOG_FILTER = "BT_CONNECT_THREAD_BASE";

    // ============ Instance Based Variables =========

    BluetoothSocket socket;

    IBluetoothDiscoveryEventListener client;
    BluetoothSettings settings;

    // ==============  Abstract methods ===============================

    /**
     *      Called once the RFCOMM socket for the device has been created.
     * @param device
     */
    abstract void OnSocketCreated(BluetoothDevice device);

    /**
     *      Called when the RFCOMM socket for the device could not be created.
     * @param device
     */
    abstract void OnFailToConnect(BTDevice device);

    /**
     * Subclasses must end or abort their blocking connect here.
     */
    abstract void cancel();

    // ==================== Initialization Methods =========================

    public BluetoothClientConnectThreadBase(IBluetoothDiscoveryEventListener _client)
    {
        client = _client;
        settings = client.getSetting();
        // Daemon so a thread blocked in connect() does not keep the process alive.
        this.setDaemon(true);
    }


    // ==================== Public Methods =========================

    /**
     *      Creates the RFCOMM socket for the specified device and stores it in this thread.
     * @param device
     * @param _uuid
     * @return
     *      True if the socket was created.
     */
    public boolean ConnectToDevice(BluetoothDevice device, UUID _uuid)
    {
        // A null device returns false without calling OnFailToConnect.
        if (device == null)
        {
            Logger.e(LOG_FILTER, "Attempting to connect to an invalid bluetooth device.");
            return false;
        }

        BluetoothSocket tempSocket;

        Logger.v(LOG_FILTER, "Attempting to connect to device " + device.getName());

        try
        {
            // A null _uuid throws NullPointerException here, which is not caught.
            Logger.v(LOG_FILTER, "UUID = " + _uuid.toString());
            tempSocket = device.createInsecureRfcommSocketToServiceRecord(_uuid);
        } catch (IOException e) {
            Logger.e(LOG_FILTER, "PairedBluetoothSocket creation failed.");
            // OnFailToConnect is called only for this IOException, not for a null device or a null
            // socket.
            this.OnFailToConnect(new BTDevice(device));
            return false;
        }

        if (tempSocket == null)
        {
            Logger.e(LOG_FILTER, "Received RFCOMM Socket is null.");
            return false;
        }

        Logger.v(LOG_FILTER, "RFCOMM socket created.");

        // The field changes only on success, so after a false return it still holds its earlier
        // value.
        this.socket = tempSocket;
        this.OnSocketCreated(device);

        return true;
    }
}
