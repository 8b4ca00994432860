package com.quasaza.bluetoothnetworking;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.IntentFilter;
import android.os.Handler;

import com.quasaza.bluetootheventreceiver.BluetoothDiscoveryReceiver;
import com.quasaza.bluetooththreads.BluetoothClientConnectDiscoveryThread;
import com.quasaza.bluetooththreads.BluetoothClientConnectThread;
import com.quasaza.bluetooththreads.BluetoothClientReconnectThread;
import com.quasaza.bluetooththreads.BluetoothCommunicationThread;
import com.quasaza.logging.Logger;
import com.quasaza.settings.BluetoothConnectionInfo;
import com.quasaza.settings.BluetoothSettings;
import com.quasaza.unitycommunication.UnityEventsSender;
import com.quasaza.utility.Utility;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 Bluetooth Client module for UDP over Bluetooth project.
 This class will handle Client discovery and connection over Bluetooth as well as event listening and communication from/to Unity
 Methods :
 - Start the client discovery with a Private then Public discovery
 - Connect to a specified device

 Events :
 - On connected to a server or failed to connect
 - On discovered at least one device
 - On disconnected from the host
 */

public class BluetoothClient  implements IBluetoothConnectionEventListener, IBluetoothDiscoveryEventListener
{
    /**
     * Discovery stage in progress; OnConnectionAttemptFinished reads it to decide whether to start
     * the public stage or end discovery.
     */
    private enum CurrentDiscoveryMode
    {
        Private,
        Public,
        None
    }

    //LOGGING CONSTANT DO NOT MODIFY
    final String LOG_FILTER  = "BT_CLIENT";

    //Fields
    BluetoothSettings settings;
    BluetoothConnectionHandler listener;
    IntentFilter intentFilter;
    BluetoothCommunicationThread communicationThread;
    BluetoothConnectionInfo connectionInfo;
    BluetoothClientConnectThread connectionThread;
    BluetoothClientReconnectThread reconnectThread;
    BluetoothClientConnectDiscoveryThread discoveryConnectionThread;
    BluetoothDiscoveryReceiver discoveryReceiver;

    /**
     * Hosts found during the current discovery, deduplicated through BTDevice.equals.
     * StartDiscovery clears it and auto-join removes entries as it goes.
     */
    ArrayList<BTDevice> potentialHost = new ArrayList<BTDevice>();
    boolean isDiscovering = false;
    boolean receiverRegistered = false;
    boolean clientStarted = false;
    boolean isAutoJoining = false;
    /** Holds the public stage's failsafe, which StopDiscovery drops. */
    Handler discoveryFailsafe;
    CurrentDiscoveryMode discoveryMode = CurrentDiscoveryMode.None;

    int udpSendPort = 0;
    /**
     * Its parity decides whether AttemptAutoConnect removes the head of potentialHost or only
     * peeks at it.
     */
    int connectionAttempt = 0;

    /**
     * Connect callbacks check this so a socket that arrives after the client was stopped is closed
     * instead of used.
     */
    AtomicBoolean isStopping = new AtomicBoolean(false);

    /**
     * Constructor.
     * @param settings BluetoothSettings containing the client settings
     * @param listener BluetoothConnectionHandler to signal the communication
     */
    public BluetoothClient(BluetoothSettings settings, BluetoothConnectionHandler listener)
    {
        this.settings = settings;
        this.listener = listener;
        // Created up front so the isAlive and cancel checks in the connect methods never see null.
        this.connectionThread = new BluetoothClientConnectThread(this);
        this.reconnectThread = new BluetoothClientReconnectThread(this);
        this.discoveryReceiver = new BluetoothDiscoveryReceiver(this);
        // The discovery receiver gets both found-device and discovery-started broadcasts.
        this.intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        this.intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
    }

    private void AttemptAutoConnect()
    {
        if(potentialHost.size() > 0)
        {
            BTDevice tryConnection;
            // With hosts [A, B, C], attempts go A (removed), B, B (removed), C, C (removed), then
            // the empty list ends auto-join.
            if(connectionAttempt % 2 == 0)
            {
                tryConnection = potentialHost.remove(0);
            }
            else
            {
                tryConnection = potentialHost.get(0);
            }
            connectionAttempt++;
            ConnectToDevice(tryConnection.getAddress(), udpSendPort);
        }
        else
        {
            // No candidates left, so auto-join ends as a failure.
            isAutoJoining = false;
            listener.OnAutoJoinFinished(false);
        }
    }

    private void DebugBluetoothDiscovery()
    {
        int scanMode = BluetoothAdapter.getDefaultAdapter().getScanMode();
        String debugScanMode = "";
        // Scan modes not listed here leave the text empty.
        switch (scanMode)
        {
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
                debugScanMode = "Connectable/Discoverable";
                break;

            case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
                debugScanMode = "Connectable";
                break;

            case BluetoothAdapter.SCAN_MODE_NONE:
                debugScanMode = "None";
                break;
        }
        Logger.w(LOG_FILTER, "Current ScanMode : " + debugScanMode);
        Logger.w(LOG_FILTER, "Current bluetooth state : " + Utility.BluetoothStateToName(BluetoothAdapter.getDefaultAdapter().getState()));
    }

    /**
     * Attempt a connection to a Bluetooth server with the address provided.
     * @param address Bluetooth Address of the server to connect to
     * @param port Udp port the client will use to send Udp packet to the server
     * @return Return true if the connection thread was successfully started, false otherwise
     */
    public boolean ConnectToDevice(String address, int port)
    {
        isStopping.set(false);
        if (connectionThread != null && connectionThread.isAlive())
        {
            connectionThread.cancel();
        }
        // A fresh thread object is made for every attempt because start() is called on it below.
        this.connectionThread = new BluetoothClientConnectThread(this);

        BluetoothDevice target = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // Stored before the early returns, so a rejected call still overwrites the port used by
        // later connections.
        this.udpSendPort = port;
        // Discovery is stopped before connecting. This also unregisters the receiver and sends
        // DiscoveryEnded to Unity.
        if (isDiscovering)
        {
            StopDiscovery();
        }
        // Devices with no name are refused, including ones the adapter has never resolved.
        if (target == null || target.getName() == null || target.getName().isEmpty())
        {
            return false;
        }
        if (this.settings.SetRemoteDevice(target))
        {
            if (clientStarted)
            {
                connectionThread.cancel();
            }
            if (connectionThread.ConnectToDevice(target, settings.getUUID()))
            {
                Logger.v(LOG_FILTER, "Starting connection thread.");
                connectionThread.start();
                final BluetoothClientConnectThread attempt = connectionThread;
                // The timeout setting is in seconds, e.g. 10 gives 10000 ms. The Handler is bound
                // to the main looper, since an auto-join retry calls this from a connect thread.
                new Handler(UnityPlayer.currentActivity.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (this)
                        {
                            // Only this attempt's own thread, while still current, under way and
                            // not stopped, times out. A later attempt has its own timer, and a
                            // failed one has reported itself.
                            if (connectionThread == attempt && attempt.isAlive() && !isStopping.get() && !connectionThread.isConnected())
                            {
                                Logger.e(LOG_FILTER, "Connection attempt timed out.");
                                connectionThread.cancel();
                                listener.OnFailToConnect();
                                // A cancelled attempt reports nothing, so auto-join goes on here.
                                if (isAutoJoining)
                                    AttemptAutoConnect();
                            }
                        }
                    };
                }, settings.clientConnectionTimeout * 1000);
                // True only means the attempt started; the result arrives through
                // OnConnectedToDevice, OnFailConnectToDevice or the timeout.
                return true;
            }
            else
            {
                connectionThread.cancel();
            }
        }
        return false;
    }

    /**
     * First Stage discovery run instantly at the discovery start.
     * Test all the paired devices in order to join possible private games.
     */
    public void DiscoverPrivateGame()
    {
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        if (pairedDevices != null && pairedDevices.size() > 0)
        {
            Logger.v(LOG_FILTER, "Testing paired Connections.");
            // An ongoing adapter discovery slows down connection attempts, so it is cancelled
            // before probing paired devices.
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            ArrayList<BluetoothDevice> connectionTest = new ArrayList<BluetoothDevice>(pairedDevices);
            this.discoveryMode = CurrentDiscoveryMode.Private;
            discoveryConnectionThread = new BluetoothClientConnectDiscoveryThread(this);
            discoveryConnectionThread.ConnectToDevices(connectionTest);
            discoveryConnectionThread.start();
        }
        else
        {
            Logger.v(LOG_FILTER, "No paired device to check.");
            // With no paired devices, the private stage is skipped entirely.
            this.DiscoverPublicGame();
        }
    }

    /**
     * Second stage of remote device discovery.
     * Triggered after a private discovery.
     * Does a Classic Android Bluetooth Discovery.
     */
    public void DiscoverPublicGame()
    {
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        // The flag keeps the receiver from being registered twice; StopDiscovery unregisters it
        // and clears the flag.
        if (!receiverRegistered)
        {
            UnityPlayer.currentActivity.registerReceiver(discoveryReceiver, intentFilter);
            receiverRegistered = true;
        }
        this.discoveryMode = CurrentDiscoveryMode.Public;
        Logger.v(LOG_FILTER, "Starting public game discovery.");
        //initate discovery and verify if success
        if (!BluetoothAdapter.getDefaultAdapter().startDiscovery())
        {
            Logger.w(LOG_FILTER, "Start public game discovery failed.");
            DebugBluetoothDiscovery();
            // If startDiscovery is refused, discovery ends at once and Unity is told.
            UnityEventsSender.DiscoveryEnded();
            StopDiscovery();
            return;
        }
        //Setup a failsafe if no broadcast are received.
        discoveryFailsafe = new Handler(UnityPlayer.currentActivity.getMainLooper());
        discoveryFailsafe.postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                if (!discoveryReceiver.receivedBroadcast.get())
                {
                    Logger.w(LOG_FILTER, "DiscoveryReceiver haven't receive anything after 12 seconds. Stopping discovery manually.");
                    OnDiscoveryFinished(null);
                }
                else
                {
                    discoveryReceiver.OnDiscoveryFinished();
                }
            }
        }, 4000L);
    }

    //BluetoothConnectionEventListener
    /**
     * Callback from the ConnectionThread, called after a successful socket connection.
     * @param target BluetoothDevice connected to.
     * @param connection BluetoothSocket containing the connection to the server.
     */
    @Override
    public void OnConnectedToDevice(BluetoothDevice target, BluetoothSocket connection)
    {
        Logger.v(LOG_FILTER, "Device connected to server !");
        //If the client was stopped before the connection was fully instated, close the socket, signal and return;
        if (isStopping.get())
        {
            Logger.v(LOG_FILTER, "Client was stopped. Closing socket.");
            try
            {
                connection.close();
            }
            catch (IOException e)
            {
                Logger.e(LOG_FILTER, "Socket close() failed : " + e.getMessage());
            }
            Logger.v(LOG_FILTER, "Closing connection to server.");
            return;
        }
        // The thread starts only if its constructor left it running. Either way, the client is
        // marked started and Unity is notified.
        communicationThread = new BluetoothCommunicationThread(this, target, connection, udpSendPort);
        if (communicationThread.IsRunning())
        {
            communicationThread.start();
        }
        clientStarted = true;
        connectionInfo = communicationThread.GetConnectionInfo();
        UnityEventsSender.ConnectedToServer(connectionInfo);
        if (isAutoJoining)
        {
            // Auto-join succeeds on the first host that connects, and ends there.
            isAutoJoining = false;
            listener.OnAutoJoinFinished(true);
        }
    }

    /**
     * Callback from the ConnectionDiscoveryThread.
     * Either start a public discovery or signal the end of a discovery.
     * This callback is triggered after trying to connect to all the private connection.
     */
    @Override
    public void OnConnectionAttemptFinished()
    {
        Logger.v(LOG_FILTER, "Paired connection check finished.");
        // Results that arrive after discovery was stopped are ignored.
        if (isDiscovering)
        {
            if (discoveryMode == CurrentDiscoveryMode.Private)
            {
                // The private stage's probes are done, so the public stage follows.
                DiscoverPublicGame();
            }
            else if (discoveryMode == CurrentDiscoveryMode.Public)
            {
                // The public stage's probes are done, which ends the whole discovery.
                StopDiscovery();
                listener.OnDiscoveryFinished();
            }
        }
        else
        {
            Logger.w(LOG_FILTER, "Cannot start public game discovery, isDiscovering is false.");
        }
    }

    /**
     * Callback from the ConnectionDiscoveryThread.
     * Handles the available device as a discovered device.
     * @param target BluetoothDevice found to be available for private Connection.
     */
    @Override
    public void OnDeviceAvailable(BluetoothDevice target)
    {
        // Paired devices that answer are treated the same as devices found by broadcast.
        this.OnDeviceDiscovered(target);
    }

    //BluetoothDiscoveryEventListener
    /**
     * Callback from the BluetoothDiscoveryReceiver or from OnDeviceAvailable.
     * Trigger a callback to Unity when a device is found.
     * @param target BluetoothDevice Found during discovery.
     */
    public void OnDeviceDiscovered(BluetoothDevice target)
    {
        Logger.v(LOG_FILTER, "Discovered device : [" + target.getName() + " : " + target.getAddress() + "]");
        BTDevice newEntry = new BTDevice(target);
        //Only signal unique server
        if (potentialHost.contains(newEntry))
        {
            return;
        }
        potentialHost.add(newEntry);
        UnityEventsSender.DeviceDiscovered(newEntry);
    }

    //End of device to device connection
    /**
     Method called when the server or the current client stopped the connection.
     */
    @Override
    public void OnDisconnectedFromDevice(BluetoothDevice target)
    {
        // The client is stopped before the listener and Unity are told, so they see a stopped
        // client.
        StopClient();
        listener.OnClientDisconnected();
        UnityEventsSender.DisconnectedFromServer(connectionInfo);
    }

    /**
     * Called when the public discovery ends.
     * Tries to connect to the discovered devices, or signals the end of discovery if there are none.
     * @param potentialHost List of all discovered devices
     */
    public void OnDiscoveryFinished(ArrayList<BluetoothDevice> potentialHost)
    {
        // Discovered devices are probed with the same discovery thread. discoveryMode is still
        // Public, so its completion ends discovery.
        if (potentialHost != null && potentialHost.size() >= 1)
        {
            discoveryConnectionThread = new BluetoothClientConnectDiscoveryThread(this);
            discoveryConnectionThread.ConnectToDevices(potentialHost);
            discoveryConnectionThread.start();
            return;
        }
        // Nothing to probe, so the discovery ends here, as in OnConnectionAttemptFinished.
        StopDiscovery();
        listener.OnDiscoveryFinished();
    }

    /**
     * Callback from the ConnectionThread, trigger On Failed to Connect Unity event.
     * Called when the attempt to connect to a server by BluetoothDevice failed to create a socket.
     */
    @Override
    public void OnFailConnectToDevice()
    {
        // A manual connect reports the failure to Unity. During auto-join, the next candidate is
        // tried instead.
        if (!isAutoJoining)
        {
            UnityEventsSender.ConnectToServerFailed(this.settings.getRemoteDeviceInfo());
            listener.OnFailToConnect();
        }
        else
        {
            AttemptAutoConnect();
        }
    }

    /**
     * Same flow as OnConnectedToDevice, but the result goes only to the listener, with no Unity
     * event and no auto-join handling.
     */
    @Override
    public void OnReconnectedToDevice(BluetoothDevice target, BluetoothSocket connection)
    {
        Logger.v(LOG_FILTER, "Device connected to server !");
        //If the client was stopped before the connection was fully instated, close the socket, signal and return;
        if (isStopping.get())
        {
            Logger.v(LOG_FILTER, "Client was stopped. Closing socket.");
            try
            {
                connection.close();
            }
            catch (IOException e)
            {
                Logger.e(LOG_FILTER, "Socket close() failed : " + e.getMessage());
            }
            Logger.v(LOG_FILTER, "Closing connection to server.");
            return;
        }
        communicationThread = new BluetoothCommunicationThread(this, target, connection, udpSendPort);
        if (communicationThread.IsRunning())
        {
            communicationThread.start();
        }
        clientStarted = true;
        connectionInfo = communicationThread.GetConnectionInfo();
        listener.OnFinishReconnectAttempt(true, connectionInfo);
    }

    /**
     * Same flow as ConnectToDevice, but it uses the caller's UUID instead of the one in settings
     * and reports through OnFinishReconnectAttempt.
     */
    public boolean ReconnectToDevice(String address, int udpSendPort, UUID streamUUID)
    {
        isStopping.set(false);
        if (reconnectThread != null && reconnectThread.isAlive())
        {
            reconnectThread.cancel();
        }
        this.reconnectThread = new BluetoothClientReconnectThread(this);

        BluetoothDevice target = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.udpSendPort = udpSendPort;
        if (isDiscovering)
        {
            StopDiscovery();
        }
        if (target == null || target.getName() == null || target.getName().isEmpty())
        {
            return false;
        }
        if (this.settings.SetRemoteDevice(target))
        {
            if (clientStarted)
            {
                reconnectThread.cancel();
            }
            if (reconnectThread.ConnectToDevice(target, streamUUID))
            {
                Logger.v(LOG_FILTER, "Starting connection thread.");
                reconnectThread.start();
                final BluetoothClientReconnectThread attempt = reconnectThread;
                new Handler(UnityPlayer.currentActivity.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (this)
                        {
                            if (reconnectThread == attempt && !isStopping.get() && !reconnectThread.isConnected())
                            {
                                Logger.e(LOG_FILTER, "Connection attempt timed out.");
                                reconnectThread.cancel();
                                listener.OnFinishReconnectAttempt(false, null);
                            }
                        }
                    };
                }, settings.clientConnectionTimeout * 1000);
                return true;
            }
            else
            {
                reconnectThread.cancel();
            }
        }
        return false;
    }

    /**
     * Returns false without changing state when discovery found no hosts. The attempt counter
     * restarts at 0 so the removal pattern begins with a remove.
     */
    public boolean StartAutoConnect(int udpSendPort)
    {
        connectionAttempt = 0;
        if (potentialHost.size() > 0)
        {
            isAutoJoining = true;
            this.udpSendPort = udpSendPort;
            AttemptAutoConnect();
            return true;
        }
        return false;
    }
    /**
     * Calls made while discovery runs are ignored. A new discovery drops the hosts from the
     * previous one.
     */
    public void StartDiscovery()
    {
        if (!isDiscovering)
        {
            isDiscovering = true;
            potentialHost.clear();
            discoveryReceiver.Reset();
            DiscoverPrivateGame();
        }
        else
        {
            Logger.v(LOG_FILTER, "Discovery was already started.");
        }
    }

    public void StopClient()
    {
        isStopping.set(true);
        if (isDiscovering)
        {
            StopDiscovery();
        }
        // An attempt still under way is given up; a socket it brings later is closed.
        if (connectionThread.isAlive())
            connectionThread.cancel();
        if (reconnectThread.isAlive())
            reconnectThread.cancel();
        // communicationThread is set whenever clientStarted is true, so it is never null here.
        if (clientStarted)
        {
            communicationThread.cancel();
            clientStarted = false;
        }
    }

    /**
     * Can be called when nothing is running, since each step is guarded. It always sends
     * DiscoveryEnded to Unity.
     */
    public void StopDiscovery()
    {
        Logger.v(LOG_FILTER, "Stopping discovery");
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        this.discoveryMode = CurrentDiscoveryMode.None;
        if (discoveryFailsafe != null)
            discoveryFailsafe.removeCallbacksAndMessages(null);
        // Unregistering a receiver that is not registered throws, hence the flag.
        if (receiverRegistered)
        {
            UnityPlayer.currentActivity.unregisterReceiver(discoveryReceiver);
            receiverRegistered = false;
        }
        if (discoveryConnectionThread != null && discoveryConnectionThread.isAlive())
        {
            Logger.v(LOG_FILTER, "Interrupting discovery connection thread.");
            discoveryConnectionThread.cancel();
        }
        isDiscovering = false;
        UnityEventsSender.DiscoveryEnded();
    }

    //Getter
    @Override
    public BluetoothSettings getSetting() { return settings; }
}
