package com.quasaza.bluetooththreads;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.quasaza.bluetoothnetworking.BTDevice;
import com.quasaza.bluetoothnetworking.IBluetoothDiscoveryEventListener;
import com.quasaza.logging.Logger;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Probes each device in order by opening a throwaway RFCOMM socket on the discovery UUID. A device
 * that accepts is reported through OnDeviceAvailable, and its socket is closed at once.
 */
public class BluetoothClientConnectDiscoveryThread extends BluetoothClientConnectThreadBase {

    // ============ Static Variables ==============

    private final static String LOG_FILTER = "BT_DISCOVERY_THREAD";

    // ============ Instance Based Variables =========

    private ArrayList<BluetoothDevice> devicesToConnect;
    /**
     * Makes cancel() call OnConnectionAttemptFinished at most once, and only while the thread is
     * alive.
     */
    private boolean isCanceled;


    // ==================== Public Methods =========================

    public BluetoothClientConnectDiscoveryThread(IBluetoothDiscoveryEventListener _client) {
        super(_client);

        this.isCanceled = false;
        this.setName("BluetoothClientConnectDiscoveryThread");
    }

    /**
     *      Attempts to connect to potential hosts.
     */
    @Override
    public void run() {

        // Each device gets at most two connect attempts. The flag is cleared after the second
        // failure so the next device also gets one retry.
        boolean hasRetry = false;

        for (int i = 0; i < devicesToConnect.size(); ++i)
        {
            // check if canceled
            if (this.isInterrupted())
                break;

            BluetoothDevice device = devicesToConnect.get(i);

            // ConnectToDevice only assigns the field on success, so clearing it first keeps a
            // previous device's socket from being reused.
            this.socket = null;

            // attempt to connect to a potential host.
            boolean connectSuccessful = this.ConnectToDevice(device, client.getSetting().getDiscoveryUUID());

            // socket not available
            if (!connectSuccessful || this.socket == null)
            {
                continue;
            }

            // if we are here, the socket is not null.

            Logger.v(LOG_FILTER, "Starting connection to a potential host.");

            // launch a timer, as the connecting process may hang on bad phones.
            TimerTask timerCloseSocketTask = new TimerTask() {
                @Override
                public void run() {
                    // Reads the field when the timer fires, not when the task is created. Closing
                    // the socket makes the blocked connect() throw, which sends the loop into the
                    // failure and retry path.
                    CloseSocket(socket);
                }
            };
            Timer threadInterruptTimer = new Timer();
            // Deadline for each attempt: 1500 ms after scheduling, the socket is closed whether or
            // not connect() is still running.
            threadInterruptTimer.schedule(timerCloseSocketTask, 1500);

            // flag used to check if the connect attempt was successful
            boolean deviceConnected = false;

            try {
                // Attempt to connect to devices. This method is a blocking call.
                Logger.v(LOG_FILTER, "Attempting connection.");
                socket.connect();

                // Device is available.
                client.OnDeviceAvailable(device);

                // disable timer
                threadInterruptTimer.cancel();

                deviceConnected = true;
                // A retry that succeeded leaves the next device its own retry.
                hasRetry = false;
                Logger.v(LOG_FILTER, "Connected to a device.");
                Logger.v(LOG_FILTER, "Device is available : " + device.getName());

                // close socket now that the work is done
                CloseSocket(socket);
            }
            catch (IOException connectException) {

                // An interrupt ends the whole probe without retrying; cancel() has already
                // called OnConnectionAttemptFinished.
                if (this.isInterrupted())
                {
                    break;
                }

                if (!deviceConnected)
                {
                    Logger.e(LOG_FILTER, "An error occurred while trying to connect to the potential host device : " + connectException.getMessage());
                    // disable timer
                    threadInterruptTimer.cancel();

                    CloseSocket(socket);

                    // step back once to retry the same device.
                    if (!hasRetry)
                    {
                        hasRetry = true;
                        // Combined with the loop's ++i, this runs the same index again, e.g. i = 2
                        // becomes 1 and then 2 again.
                        --i;
                    }
                    else
                    {
                        // Reset so that the next device starts with its own single retry.
                        hasRetry = false;
                    }
                }
            }
        }

        // A cancelled probe has already reported from cancel().
        if (isCanceled)
            return;

        // back on the main activity
        new Handler(UnityPlayer.currentActivity.getMainLooper()).post(new Runnable() {
            public void run() {
                // Runs on the main looper of the Unity activity once the list is exhausted.
                client.OnConnectionAttemptFinished();
            }
        });
    }

    /**
     * Closes the RFCOMM socket used for the discovery process, and aborts the connect attempt.
     */
    @Override
    public void cancel()
    {
        // Once interrupted, later calls do nothing.
        if (isInterrupted())
            return;

        if (this.isAlive() && !isCanceled)
        {
            isCanceled = true;
            // Called on the caller's thread, not posted to the main looper as run() does.
            client.OnConnectionAttemptFinished();
        }

        // Only stops the loop at its next check. A connect() already in progress ends on its own
        // or when the 1500 ms timer closes the socket.
        this.interrupt();
    }

    /**
     *      Sets the devices to try when the thread runs.
     * @param _devicesToConnectTo
     */
    public void ConnectToDevices(ArrayList<BluetoothDevice> _devicesToConnectTo)
    {
        // Must be set before start(), since run() reads the list without a null check. The list is
        // kept by reference and not copied.
        this.devicesToConnect = _devicesToConnectTo;
    }

    // ==================== Private Methods ==========================

    /**
     *      Closes the specified socket if it is not null.
     * @param _socket
     */
    private void CloseSocket(BluetoothSocket _socket)
    {
        Logger.v(LOG_FILTER, "Closing Discovery socket.");

        if (_socket != null) {
            try {
                //Close a temporary socket which is used to check if the remote device is available.
                _socket.close();
            } catch (IOException e) {
                Logger.e(LOG_FILTER, "An error occurred while trying to close the discovery socket : " + e.getMessage());
            }
        }
    }

    /**
     *      Required method. Not currently used.
     * @param device
     */
    @Override
    void OnSocketCreated(BluetoothDevice device) {

    }

    /**
     *      Required method. Not currently used.
     * @param device
     */
    @Override
    void OnFailToConnect(BTDevice device) {

    }
}
