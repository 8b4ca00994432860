package com.quasaza.bluetooththreads;

import android.bluetooth.BluetoothDevice;

import com.quasaza.bluetoothnetworking.BTDevice;
import com.quasaza.bluetoothnetworking.BluetoothClient;
import com.quasaza.bluetoothnetworking.IBluetoothConnectionEventListener;
import com.quasaza.logging.Logger;
import com.quasaza.unitycommunication.UnityEventsSender;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Makes one connect() on the socket that ConnectToDevice must have created before start(). On
 * success, the socket is handed to the listener and this thread never closes it.
 */
public class BluetoothClientConnectThread extends BluetoothClientConnectThreadBase {

    // ============ Static Variables ==============

    private final static String LOG_FILTER = "BT_CONNECT_THREAD";


    // ============ Instance Based Variables =========

    BluetoothDevice remoteDevice;
    IBluetoothConnectionEventListener connectionListener;

    /**
     * True only while cancel() is closing the socket. isInterrupted() reports it, so run() treats
     * the resulting IOException as a cancel rather than a failure.
     */
    private volatile AtomicBoolean socketIsClosing = new AtomicBoolean(false);
    private volatile AtomicBoolean socketIsConnected = new AtomicBoolean(false);



    // ==================== Public Methods =========================

    public BluetoothClientConnectThread(BluetoothClient _client)
    {
        super(_client);
        connectionListener = _client;

        this.setName("BluetoothClientConnectThread");
    }

    /**
     *      Cancels the connect attempt.
     */
    @Override
    public void cancel() {
        // Ignores repeated or concurrent calls while a close is running or after an interrupt.
        if (socketIsClosing.get() || this.isInterrupted())
            return;

        if(socket != null)
        {
            Logger.v(LOG_FILTER, "Closing connect socket.");
            try {
                // Set before close() so the connect() failure that the close causes is seen as
                // a cancellation in run().
                socketIsClosing.set(true);
                socket.close();
            } catch (IOException e) {
                Logger.e(LOG_FILTER, "An error occurred while trying to close the connect socket : " + e.getMessage());
            }
            finally
            {
                // Interrupted before the flag is reset, so isInterrupted() stays true for the
                // connect() that the close aborts.
                this.interrupt();
                socketIsClosing.set(false);
            }
        }

        // With no socket to close, the interrupt alone marks the attempt as cancelled.
        this.interrupt();
    }

    /**
     *      Returns true if the client is connected to the remote server.
     * @return
     */
    public synchronized boolean isConnected() {
        return socketIsConnected.get();
    }

    /**
     *      Returns true if the connect attempt was cancelled.
     * @return
     */
    @Override
    public boolean isInterrupted() {
        return socketIsClosing.get() || super.isInterrupted();
    }

    /**
     *      Attempts to connect to the specified device.
     */
    @Override
    public void run() {

        // connect to the device
        Logger.v(LOG_FILTER, "Starting connection to listener.");

        try {
            // Connect the device through the socket. This will block
            // until it succeeds or throws an exception
            socket.connect();
        } catch (IOException connectException) {
            // Cancelled: no failure callback is made, and cancel() has already closed the socket.
            if (this.isInterrupted())
            {
                Logger.v(LOG_FILTER, "thread was interrupted at start.");
                return;
            }

            Logger.e(LOG_FILTER, "An error occured while trying to connect to the listener : " + connectException.getMessage());

            // Unable to connect; close the socket and get out
            try {
                socket.close();
            } catch (IOException closeException) {
                Logger.e(LOG_FILTER, "An error occured while trying to close the socket : " + closeException.getMessage());
            }

            // Reached only for a real connect failure, after the socket is closed.
            connectionListener.OnFailConnectToDevice();
            return;
        }

        // Set before the callback so isConnected() is already true while the listener handles the
        // new socket.
        socketIsConnected.set(true);

        // The listener now owns the socket.
        connectionListener.OnConnectedToDevice(remoteDevice, socket);

        // connection completed
        Logger.v(LOG_FILTER, "Connection to BluetoothSocket completed.");

    }

    // ==================== Private Methods ==========================


    @Override
    void OnSocketCreated(BluetoothDevice device) {
        // Stored so that run() can pass the device along with the connected socket.
        remoteDevice = device;
    }

    @Override
    void OnFailToConnect(BTDevice device) {

        // A socket that could not be created is reported straight to Unity, not to
        // connectionListener.
        UnityEventsSender.ConnectToServerFailed(device.toUnityMessage());

    }
}
