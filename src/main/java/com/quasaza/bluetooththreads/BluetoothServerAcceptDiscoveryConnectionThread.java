package com.quasaza.bluetooththreads;

import android.bluetooth.BluetoothSocket;

import com.quasaza.bluetoothnetworking.IBluetoothConnectionEventListener;
import com.quasaza.logging.Logger;

import java.io.IOException;

/**
 * Accepts discovery probes only. Results are logged, and the listener is never notified.
 */
public class BluetoothServerAcceptDiscoveryConnectionThread extends BluetoothServerAcceptThreadBase {

    // ============ Static Variables ==============

    static String LOG_FILTER = "BT_ACCEPT_THREAD_DISCOVERY";

    // ==================== Public Methods =========================

    /**
     * Creates a new thread accepting incoming discovery requests.
     * @param _listener
     */
    public BluetoothServerAcceptDiscoveryConnectionThread(IBluetoothConnectionEventListener _listener) {
        super(_listener, "BluetoothServerAcceptDiscoveryConnectionThread");

    }


    @Override
    void OnConnectionFailed() {
        Logger.w(LOG_FILTER, "Failed to accept a discovery request.");
    }

    @Override
    void OnConnectionSuccessful(BluetoothSocket socket) {
        Logger.v(LOG_FILTER, "Accepted a discovery connection from "+socket.getRemoteDevice().getName());
        // The probe only needed the answer, so its socket is closed at once.
        try {
            socket.close();
        } catch (IOException e) {
            Logger.e(LOG_FILTER, "Could not close the discovery socket : " + e.getMessage());
        }
    }
}
