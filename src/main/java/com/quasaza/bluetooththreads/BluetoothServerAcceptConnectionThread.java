/*
 * Reports the outcome of an accepted Bluetooth connection to the listener: a failure becomes
 * OnFailConnectToDevice, and a success hands the remote device and its open socket to
 * OnConnectedToDevice.
 */
package com.quasaza.bluetooththreads;

import android.bluetooth.BluetoothSocket;

import com.quasaza.bluetoothnetworking.IBluetoothConnectionEventListener;
import com.quasaza.logging.Logger;

public class BluetoothServerAcceptConnectionThread extends BluetoothServerAcceptThreadBase {

    // ============ Static Variables ==============

    static String LOG_FILTER = "BT_ACCEPT_THREAD";

    // ==================== Public Methods =========================

    /**
     * Creates a new thread accepting incoming connections.
     * @param _listener
     */
    public BluetoothServerAcceptConnectionThread(IBluetoothConnectionEventListener _listener) {
        super(_listener, "BluetoothServerAcceptConnectionThread");

    }


    @Override
    void OnConnectionFailed() {
        listener.OnFailConnectToDevice();
    }

    @Override
    void OnConnectionSuccessful(BluetoothSocket socket) {
        Logger.v(LOG_FILTER, "Accepted a connection from "+socket.getRemoteDevice().getName());

        // Unlike the discovery accept thread, this thread does not close the socket here, because
        // the listener receives it for the connection.
        listener.OnConnectedToDevice(socket.getRemoteDevice(), socket);

    }
}
