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
 * Same single connect as BluetoothClientConnectThread. Success is reported through
 * OnReconnectedToDevice, which takes ownership of the socket.
 */
public class BluetoothClientReconnectThread extends BluetoothClientConnectThreadBase {

    // ============ Static Variables ==============

    private final static String LOG_FILTER = "BT_RECONNECT_THREAD";


    // ============ Instance Based Variables =========

    BluetoothDevice remoteDevice;
    IBluetoothConnectionEventListener connectionListener;

    /**
     * True only during cancel()'s close(). Through isInterrupted(), it lets run() tell a cancelled
     * connect from a failed one.
     */
    private volatile AtomicBoolean socketIsClosing = new AtomicBoolean(false);
    private volatile AtomicBoolean socketIsConnected = new AtomicBoolean(false);



    // ==================== Public Methods =========================

    public BluetoothClientReconnectThread(BluetoothClient _client)
    {
        super(_client);
        connectionListener = _client;

        this.setName("BluetoothClientReconnectThread");
    }

    /**
     *      Cancels the connect attempt.
     */
    @Override
    public void cancel() {
        // Repeated calls, or calls after an interrupt, do nothing.
        if (socketIsClosing.get() || this.isInterrupted())
            return;

        if(socket != null)
        {
            Logger.v(LOG_FILTER, "Closing connect socket.");
            try {
                // Must be set before close(), or run() would report the aborted connect as
                // OnFailConnectToDevice.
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
            // Cancelled: return quietly, since cancel() already closed the socket.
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

            // Only for a genuine failure, after the socket has been closed.
            connectionListener.OnFailConnectToDevice();
            return;
        }

        // Set before the callback so isConnected() is true when the listener runs.
        socketIsConnected.set(true);

        // From here on the listener owns the socket.
        connectionListener.OnReconnectedToDevice(remoteDevice, socket);

        // connection completed
        Logger.v(LOG_FILTER, "Reconnection to BluetoothSocket completed.");

    }

    // ==================== Private Methods ==========================


    @Override
    void OnSocketCreated(BluetoothDevice device) {
        // Remembered for the reconnect callback in run().
        remoteDevice = device;
    }

    @Override
    void OnFailToConnect(BTDevice device) {

        // A socket that could not be created goes straight to Unity, not to connectionListener.
        UnityEventsSender.ConnectToServerFailed(device.toUnityMessage());

    }
}
