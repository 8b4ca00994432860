package com.quasaza.bluetoothnetworking;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.quasaza.bluetooththreads.BluetoothCommunicationThread;
import com.quasaza.bluetooththreads.BluetoothServerAcceptConnectionThread;
import com.quasaza.bluetooththreads.BluetoothServerAcceptDiscoveryConnectionThread;
import com.quasaza.bluetooththreads.BluetoothServerAcceptThreadBase;
import com.quasaza.logging.Logger;
import com.quasaza.settings.BluetoothConnectionInfo;
import com.quasaza.settings.BluetoothSettings;
import com.quasaza.unitycommunication.UnityEventsSender;
import com.quasaza.utility.Utility;

import java.util.Hashtable;
import java.util.UUID;

/**
 * Class managing the Server terminal of the plugin.
 *
 */
public class BluetoothServer
        implements IBluetoothConnectionEventListener
{
    //----------------------------------------------------------------------------------------------------------
    // VARIABLES
    //----------------------------------------------------------------------------------------------------------
    final String LOG_FILTER = "BT_SERVER";

    /**
     * connectThread accepts on settings.getUUID() and connectDiscoveryThread on
     * settings.getDiscoveryUUID(). Both are replaced by new instances on each StartListening.
     */
    BluetoothServerAcceptConnectionThread connectThread;
    BluetoothServerAcceptDiscoveryConnectionThread connectDiscoveryThread;
    /**
     * Keyed by device address; holds at most one communication thread per address.
     */
    Hashtable<String, BluetoothCommunicationThread> connectedClients;
    /**
     * Keyed by the reconnection token string, with one accept thread per token.
     */
    Hashtable<String,BluetoothServerAcceptConnectionThread> reconnectionThreads;

    /**
     * isListening means the accept threads are running. shouldListen means broadcasting was
     * requested through SetBroadcasting; it is used to resume after a client leaves a full game.
     */
    boolean isListening = false;
    boolean shouldListen = false;
    boolean serverIsStarted = false;
    /**
     * Set in StartServer before any accept thread starts, and passed to every communication
     * thread.
     */
    int udpSendPort;

    BluetoothSettings settings;



    //----------------------------------------------------------------------------------------------------------
    // CONSTRUCTOR
    //----------------------------------------------------------------------------------------------------------
    public BluetoothServer(BluetoothSettings deviceSetting)
    {
        this.settings = deviceSetting;
        connectedClients = new Hashtable<>();
        reconnectionThreads = new Hashtable<>();
    }


    //----------------------------------------------------------------------------------------------------------
    // BTIMPL
    //----------------------------------------------------------------------------------------------------------
    @Override
    public BluetoothSettings getSetting()
    {
        return this.settings;
    }


    /**
     * Null is accepted for threads never created. The wait is at most 1000 ms and an interrupt is
     * only logged, so the thread may still be alive on return.
     */
    void CloseBluetoothThread(BluetoothServerAcceptThreadBase thread)
    {
        if (thread != null)
        {
            Logger.v(LOG_FILTER,"Stopping bluetooth thread.");
            thread.StopListening();
            try
            {
                thread.join(1000);
            } catch (InterruptedException e)
            {
                Logger.w(LOG_FILTER,thread.getName() + " thread has been interrupted.");
            }
        }
    }

    /**
     * Disconnect the server from it's peer.
     * @param peerAddress : The address of the device we are connected to.
     */
    public boolean DisconnectClient(String peerAddress) 
    {
        // Get the communication thread.
        BluetoothCommunicationThread comThread = connectedClients.get(peerAddress);

        // Returns false for an unknown address. No Unity event is sent here, unlike in
        // OnDisconnectedFromDevice.
        if (comThread != null)
        {
            // Stop the communication thread.
            if (comThread.IsRunning())
                comThread.cancel();

            // Remove thread from the list.
            connectedClients.remove(peerAddress);

            return true;
        }

        return false;
    }

    /**
     * Invoked by the BluetoothServerAcceptConnectionThread when it' own connection succeed.
     * When this is invoked, we create a connection Thread with the just connected devices so
     * they can communicate over the network.
     * @param clientDevice : The device we just connected to.
     * @param clientSocket : The socket used by the connection thread.
     */
    @Override
    public void OnConnectedToDevice(BluetoothDevice clientDevice, BluetoothSocket clientSocket)
    {
        Logger.v(LOG_FILTER,"Client connected ! " + clientDevice.getName());

        // Null means the address was already connected or the thread did not reach the running
        // state; Unity then receives ConnectToServerFailed.
        BluetoothCommunicationThread setupThread = SetupCommunicationThread(clientDevice, clientSocket);
        if(setupThread != null)
            UnityEventsSender.ClientConnected(setupThread.GetConnectionInfo());
        else
            UnityEventsSender.ConnectToServerFailed(new BTDevice(clientDevice));

        // The host counts as a player. With maxPlayer 4, listening stops once 3 clients are
        // connected. shouldListen stays true so that a freed slot can restart listening.
        if(connectedClients.size() >= settings.getMaxPlayer() - 1) {
            // We've reached the max amount of user allowed, so, we are "full" and we are not visible anymore.
            UnityEventsSender.OnGameFull();
            StopListening();
        }

        Logger.v(LOG_FILTER,"Active connections : " + connectedClients.size());
    }

    /**
     * Called by the BluetoothCommunicationThread when the server loose it's peer.
     * @param clientDevice : The client device we just disconnected from.
     */
    @Override
    public void OnDisconnectedFromDevice(BluetoothDevice clientDevice)
    {
        // The clients are keyed by address; a phone's name may be unknown or empty.
        if (clientDevice != null && clientDevice.getAddress() != null)
        {
            //get the communication thread
            String address = clientDevice.getAddress();
            BluetoothCommunicationThread comThread = connectedClients.get(address);

            if (comThread != null)
            {
                UnityEventsSender.ClientDisconnected(comThread.GetConnectionInfo());

                // Stop the communication thread
                if (comThread.IsRunning())
                    comThread.cancel();

                connectedClients.remove(address);

            }else
                Logger.e(LOG_FILTER,"Could not locate the communication thread for the device : " + clientDevice.getName() + "|" + clientDevice.getAddress());

            Logger.v(LOG_FILTER,"Remaining connections : " + connectedClients.size());
            Logger.v(LOG_FILTER,"Max connections : " + settings.getMaxPlayer());
            Logger.v(LOG_FILTER,"IsListening : " + isListening + " | ShouldListen : " + shouldListen);

            // Listening resumes only when below the limit, still wanted, and not already running.
            // For example, with maxPlayer 4 and 2 clients left, it restarts.
            if (connectedClients.size() < settings.getMaxPlayer() - 1 && shouldListen &&!isListening)
            {
                Logger.v(LOG_FILTER,"A new empty spot is available in the server. Restarting the broadcast." + connectedClients.size());
                StartListening();
            }
        }
        else
            Logger.e(LOG_FILTER,"Could not find the device we have been disconnected from in the connected client list.");
    }

    /**
     * Invoked by the BluetoothServerAcceptConnectionThread when a peer failed to connect to it.
     */
    @Override
    public void OnFailConnectToDevice()
    {
        Logger.w(LOG_FILTER,"Server failed to accept a connection request.");
    }

    /**
     * The server takes no action on this event.
     */
    @Override
    public void OnReconnectedToDevice(BluetoothDevice clientDevice, BluetoothSocket clientSocket)
    {
    }

    /**
     * Enable or disable accepting new connections.
     * @param shouldSetBroadcasting : true to start accepting new connections, false to stop.
     * @return true if the enable/disable broadcasting operation went fine.
     */
    public boolean SetBroadcasting(boolean shouldSetBroadcasting)
    {
        // The requested state is stored before acting so OnDisconnectedFromDevice knows whether to
        // resume listening.
        this.shouldListen = shouldSetBroadcasting;

        if (shouldListen)
            return this.StartListening();
        else
            return StopListening();
    }

    /**
     * Initialize and start a new Bluetooth communication thread to exchange data with the connected client
     * @param clientDevice : The device containing the socket to communicate with.
     * @param clientSocket : The BluetoothSocket used as track to communicate with the remote device.
     */
    BluetoothCommunicationThread SetupCommunicationThread(BluetoothDevice clientDevice, BluetoothSocket clientSocket)
    {
        BluetoothCommunicationThread comThread;
        Logger.v(LOG_FILTER,"Client connected ! " + clientDevice.getName());

        // A second connection from an address already in the map is rejected and returns null.
        if (!connectedClients.containsKey(clientDevice.getAddress()))
        {
            comThread = new BluetoothCommunicationThread(this, clientDevice, clientSocket, udpSendPort);

            // If it's running, it means that everything went well (InStream and OutStream found).
            if(comThread.IsRunning()) {
                comThread.start();
                connectedClients.put(clientDevice.getAddress(), comThread);
                Logger.v(LOG_FILTER,"Active connections : " + connectedClients.size());
            }
            else
                comThread = null;
        }
        else
        {
            comThread = null;

            Logger.e(LOG_FILTER,"Cannot set-up communication threads because the connected client was already connected.");
        }

        return comThread;
    }

    boolean StartBluetoothThread(BluetoothServerAcceptThreadBase thread, UUID uuid) {
        boolean startSuccessfull = false;

        // The thread is started only if it is not already broadcasting and StartListening(uuid)
        // succeeded. A Thread can be started only once, which is why StartListening creates new
        // instances.
        if (!thread.IsBroadcasting() && thread.StartListening(uuid))
        {
            Logger.v(LOG_FILTER, "Starting " + thread.getName() + ".");
            thread.start();
            startSuccessfull = true;
        }
        else
            Logger.w(LOG_FILTER, thread.getName() + " was already running.");

        return startSuccessfull;
    }

    public synchronized boolean StartListening()
    {
        boolean success = false;
        // Same full check as OnConnectedToDevice: clients must number fewer than maxPlayer - 1.
        if (connectedClients.size() < settings.getMaxPlayer() - 1)
        {
            // Old accept threads are closed before being replaced so they do not keep accepting on
            // the same UUIDs.
            CloseBluetoothThread(connectThread);
            CloseBluetoothThread(connectDiscoveryThread);

            connectThread = new BluetoothServerAcceptConnectionThread(this);
            connectDiscoveryThread = new BluetoothServerAcceptDiscoveryConnectionThread(this);

            // The discovery thread is tried only if the first thread started; both must start for
            // success, and a first thread that started alone is closed again.
            if (StartBluetoothThread(connectThread, settings.getUUID())
                    && StartBluetoothThread(connectDiscoveryThread, settings.getDiscoveryUUID()))
                    success = true;
            else
                CloseBluetoothThread(connectThread);
        }
        else {
            Logger.w(LOG_FILTER, "Cannot start listening for new connection because the game is full.");
        }

        if(success) {
            isListening = true;
            UnityEventsSender.BroadcastStarted();
        }

        return success;
    }

    public boolean StartListeningForReconnection(String reconnectionToken){
        boolean success = false;

        if(!reconnectionThreads.containsKey(reconnectionToken)){
            // We don't want to allow multiple connection with the same reconnection token.
            BluetoothServerAcceptConnectionThread newReconnectThread = new BluetoothServerAcceptConnectionThread(this);
            // The UUID is derived from the token the same way as in the handler's
            // ReconnectToDevice.
            if(StartBluetoothThread(newReconnectThread, Utility.GetUUIDFromAnyString(reconnectionToken))){
                reconnectionThreads.put(reconnectionToken, newReconnectThread);
                success = true;
            }
        }
        else
            Logger.e(LOG_FILTER,"Cannot start a reconnection thread because a reconnection thread with the same token was already running.");

        return success;
    }

    /**
     * The port is stored before broadcasting starts so connections accepted right away receive it.
     */
    public synchronized boolean StartServer(int sendPort)
    {
        boolean success = false;
        this.udpSendPort = sendPort;

        if (this.SetBroadcasting(true)) {
            UnityEventsSender.ServerStarted();
            serverIsStarted = true;
            success = true;
        }

        return success;
    }

    public synchronized boolean StopListening()
    {
        // Returns false when not listening. shouldListen is left unchanged, so an internal stop on
        // a full game keeps the wish to broadcast.
        if (isListening)
        {
            CloseBluetoothThread(connectThread);
            CloseBluetoothThread(connectDiscoveryThread);
            isListening = false;
            UnityEventsSender.BroadcastEnded();

            return true;
        }
        return false;
    }

    public boolean StopListeningForReconnection(String reconnectionToken){
        if(reconnectionThreads.containsKey(reconnectionToken)) {
            // The entry is removed before the thread is closed.
            BluetoothServerAcceptConnectionThread reconnectThread = reconnectionThreads.remove(reconnectionToken);
            CloseBluetoothThread(reconnectThread);
            return true;
        }
        else
            Logger.e(LOG_FILTER,"Cannot stop the reconnection threads as no thread is associated to this token.");

        return false;
    }

    public synchronized boolean StopServer()
    {
        if (serverIsStarted)
        {
            // This clears shouldListen, so disconnects during shutdown do not restart listening.
            SetBroadcasting(false);
            for (BluetoothServerAcceptConnectionThread reconnectThread : reconnectionThreads.values())
                CloseBluetoothThread(reconnectThread);
            reconnectionThreads.clear();
            try
            {
                // Server is still runnning, so, stop all the threads maintaining connections
                // cannot use the for (name : connectedClients.getKeys) loop to because we remove keys from the dictionary while looping
                // If we do so, a ConcurrentModificationException is thrown.
                String[] keys = new String[connectedClients.size()];
                connectedClients.keySet().toArray(keys);
                for(int i = 0; i < keys.length; i++){
                    // A key may have been removed from the map since the snapshot was taken.
                    BluetoothCommunicationThread comThread = connectedClients.get(keys[i]);
                    if(comThread != null) {
                        comThread.interrupt();
                        comThread.cancel();
                    }
                }
            }
            catch (Exception ex) {
                Logger.e(LOG_FILTER,"An error occurred while closing the server." + ex);
            }
            finally  {
                // In finally so the map is cleared and connection info reset even if stopping a
                // thread throws.
                connectedClients.clear();
                BluetoothConnectionInfo.ResetConnectionsInfo();
            }

            UnityEventsSender.ServerStopped();

            return true;
        }
        return false;
    }
}
