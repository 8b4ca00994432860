package com.quasaza.bluetoothnetworking;

import com.quasaza.androidbluetoothplugin.BluetoothManagerActivity;
import com.quasaza.logging.Logger;
import com.quasaza.settings.BluetoothConnectionInfo;
import com.quasaza.settings.BluetoothSettings;
import com.quasaza.unitycommunication.UnityEventsSender;
import com.quasaza.utility.Utility;

/**
 * Wraps both the client and the server being managed by the Plugin.
 *
 */
public class BluetoothConnectionHandler {

    private final String LOG_FILTER = "BT_CONN_HANDLER";

    private BluetoothConnectionMode connectionMode;
    private BluetoothSettings settings;

    private BluetoothClient clientConnectionHandler;
    private BluetoothServer serverConnectionHandler;

    /**
     * Port saved by TryJoin so the auto join can use it later, after discovery has finished
     * asynchronously in OnDiscoveryFinished, and for hosting in OnAutoJoinFinished.
     */
    private int autoConnectUdpPort = 0;
    /**
     * autoConnect is true only while a TryJoin discovery or auto join is pending. Every explicit
     * connect, stop or start call clears it and hostOnFailJoin, so a manual action cancels a
     * pending try-join-then-host.
     */
    private boolean autoConnect = false;
    private boolean hostOnFailJoin = false;


    //--------------------------------------------------------------------
    // CONSTRUCTOR
    //--------------------------------------------------------------------
    public BluetoothConnectionHandler(BluetoothSettings settings){
        this.settings = settings;
        connectionMode = BluetoothConnectionMode.None;
        // The client receives this handler so it can call back into the On... methods below.
        clientConnectionHandler = new BluetoothClient(settings, this);
        serverConnectionHandler = new BluetoothServer(settings);
    }

    /**
     * Start  communication thread with a bluetooth device
     */
    public boolean ConnectToDevice(String address, int sendPort){
        // Clearing the auto-join flags first means a direct connect cancels any pending TryJoin or
        // TryJoinThenHost.
        autoConnect = false;
        hostOnFailJoin = false;
        // A running discovery is stopped first so the mode drops to None and the connect below can
        // go ahead; in Server or Client mode the request is refused.
        if (connectionMode == BluetoothConnectionMode.Discovering){
            StopDiscovery();
        }

        if (connectionMode == BluetoothConnectionMode.None){
            // We are currently not doing anything with Bluetooth, so we can establish a connection to an other device.
            if (clientConnectionHandler.ConnectToDevice(address, sendPort)){
                connectionMode = BluetoothConnectionMode.Client;
                return true;
            }
        }

        return false;
    }

    /**
     * Disconnect a device send by the unity application.
     * Only works if we are running as server.
     */
    public boolean DisconnectClient(String addressToDisconnect){
        if (connectionMode == BluetoothConnectionMode.Server){
            return serverConnectionHandler.DisconnectClient(addressToDisconnect);
        }

        return false;
    }

    /**
     * Set the app state to discoverable so that other devices can join.
     */
    public void MakeGamePublic(){
        if (connectionMode == BluetoothConnectionMode.Server){
            BluetoothManagerActivity.RequestDiscoverability();
        }
    }

    /**
     * Called by the client when the auto join attempt is finished.
     */
    public void OnAutoJoinFinished(boolean connectedToHost){
        Logger.v(LOG_FILTER,"Auto join finished. found host ? " + connectedToHost);
        autoConnect = false;

        // On failure, the mode must be back to None before StartServer, because StartServer only
        // runs from None.
        if(!connectedToHost){
            // We could not connect to any device. If we have the flag, host the game.
            connectionMode = BluetoothConnectionMode.None;
            clientConnectionHandler.StopDiscovery();
            // hostOnFailJoin still holds here because this path has only cleared autoConnect.
            if(hostOnFailJoin) {
                StartServer(autoConnectUdpPort);
            }

            UnityEventsSender.OnAutoJoinEnded(false);
        }
        else {
            connectionMode = BluetoothConnectionMode.Client;
            // We have connected to the host. Let's send that information to Unity.
            UnityEventsSender.OnAutoJoinEnded(true);
        }
    }

    /**
     * Called when the client disconnects from the server.
     */
    public void OnClientDisconnected(){
        StopClient();
    }

    /**
     * Called when the device discovery is finished.
     */
    public void OnDiscoveryFinished(){
        Logger.v(LOG_FILTER,"Discovery finished.");

        // Without autoConnect this is a plain discovery ending. The mode is reset only if it is
        // still Discovering, so a Client mode set in the meantime is kept.
        if (!autoConnect){
            if(connectionMode == BluetoothConnectionMode.Discovering){
                // The discovery has ended but the mode was still set to discovering.
                connectionMode = BluetoothConnectionMode.None;
            }
        }
        else{ // Discovery has ended during an auto join attempt.
            // The mode stays Discovering while the auto connect runs; OnAutoJoinFinished later
            // sets it to Client or None.
            boolean success = clientConnectionHandler.StartAutoConnect(autoConnectUdpPort);
            if(!success){
                // An error occurred while trying to connect to a device
                connectionMode = BluetoothConnectionMode.None;
                // With hostOnFailJoin set, this starts hosting on the saved port.
                OnAutoJoinFinished(false);
            }
            // Wait for the connection to be made and the auto join to finish.
        }
    }

    /**
     * Reverts to None without sending any event to Unity.
     */
    public void OnFailToConnect(){
        // Revert back to default state
        connectionMode = BluetoothConnectionMode.None;
    }

    /**
     * A successful reconnect moves to Client and a failed one to None; each outcome is reported to
     * Unity.
     */
    public void OnFinishReconnectAttempt(boolean successfulReconnect, BluetoothConnectionInfo deviceInfo){
        if(successfulReconnect){
            connectionMode = BluetoothConnectionMode.Client;
            UnityEventsSender.ReconnectedToServer(deviceInfo);
        }
        else{
            connectionMode = BluetoothConnectionMode.None;
            UnityEventsSender.ReconnectToServerFailed();
        }
    }

    /**
     * Start  communication thread with a bluetooth device with a reconnection token
     */
    public boolean ReconnectToDevice(String address, int sendPort, String reconnectionToken){
        autoConnect = false;
        hostOnFailJoin = false;
        if (connectionMode == BluetoothConnectionMode.Discovering){
            StopDiscovery();
        }

        if (connectionMode == BluetoothConnectionMode.None){
            // We are currently not doing anything with Bluetooth, so we can establish a connection to an other device.
            if (clientConnectionHandler.ReconnectToDevice(address, sendPort, Utility.GetUUIDFromAnyString(reconnectionToken))){
                connectionMode = BluetoothConnectionMode.Client;
                return true;
            }
        }
        return false;
    }

    /**
     * Start the discovery thread.
     */
    public boolean StartDiscovery(){
        // Discovery can only start from None. If the client throws, the mode stays None and Unity
        // receives DiscoveryStartFailed.
        if (connectionMode == BluetoothConnectionMode.None){
            try{
                clientConnectionHandler.StartDiscovery();
            } catch(Exception e){
                Logger.e(LOG_FILTER, "Start Discovery Failed. " + e.getMessage());
                UnityEventsSender.DiscoveryStartFailed();
                return false;
            }
            connectionMode = BluetoothConnectionMode.Discovering;
            UnityEventsSender.DiscoveryStarted();
            return true;
        }
        else{
            String currentModeStr = "";
            switch (connectionMode){
                case Client:
                    currentModeStr = "Client";
                    break;
                case Server:
                    currentModeStr = "Server";
                    break;
                case Discovering:
                    currentModeStr = "Discovering";
                    break;
            }
            Logger.e(LOG_FILTER, "A bluetooth connection as already been started as " + currentModeStr + ". Stop the connection before attempting to start another one.");
        }
        return false;
    }

    /**
     * Only works in Server mode. This also records broadcasting as wanted, so the server restarts
     * it when a slot frees up.
     */
    public boolean StartListening()
    {
        if (connectionMode == BluetoothConnectionMode.Server){
            if (serverConnectionHandler.SetBroadcasting(true)){
                return true;
            }
            else{
                Logger.e(LOG_FILTER, "Something went wrong while starting the server broadcast.");
            }
        }
        return false;
    }

    /**
     * Start listening for a client reconnecting with the given reconnection token.
     * Only works if we are running as server.
     */
    public boolean StartListeningForReconnection(String reconnectionToken){
        if(connectionMode == BluetoothConnectionMode.Server){
            return this.serverConnectionHandler.StartListeningForReconnection(reconnectionToken);
        }
        else{
            Logger.e(LOG_FILTER, "Cannot start listening for reconnection because we are not a server.");
        }

        return false;
    }

    /**
     * Start the server for the app.
     */
    public boolean StartServer(int sendPort){
        autoConnect = false;
        hostOnFailJoin = false;
        // Hosting can only start from None. On a false result or an exception, StopListening
        // closes any accept threads that already started, and the mode stays None.
        if (connectionMode == BluetoothConnectionMode.None){
            // Re-create the server handler so that no bluetooth thread from a previous server remains referenced.
            serverConnectionHandler = new BluetoothServer(settings);

            try{
                if (serverConnectionHandler.StartServer(sendPort)){
                    connectionMode = BluetoothConnectionMode.Server;
                    return true;
                }
                serverConnectionHandler.StopListening();
            } catch(Exception e){
                Logger.e(LOG_FILTER, "StartServer failed : " + e.getMessage());
                serverConnectionHandler.StopListening();
            }
        }
        else{
            String currentModeStr = "";
            switch (connectionMode){
                case Client:
                    currentModeStr = "Client";
                    break;
                case Server:
                    currentModeStr = "Server";
                    break;
                case Discovering:
                    currentModeStr = "Discovering";
                    break;
            }
            Logger.e(LOG_FILTER, "A bluetooth connection as already been started as " + currentModeStr + ". Stop the connection before attempting to start another one.");
        }

        return false;
    }

    /**
     * Stop the client, or the discovery if one is running.
     */
    public void StopClient(){
        autoConnect = false;
        hostOnFailJoin = false;
        // Discovering is also ended here, through the client's StopClient rather than
        // StopDiscovery.
        if (connectionMode == BluetoothConnectionMode.Client || connectionMode == BluetoothConnectionMode.Discovering)
        {
            // If we were a connection to a server, we can now disconnect and become available again.
            Logger.v(LOG_FILTER,"Stopping client");
            clientConnectionHandler.StopClient();
            connectionMode = BluetoothConnectionMode.None;
        }
    }

    /**
     * Stop the current connection, whether we are a server, a client or discovering.
     */
    public void StopConnection(){
        // Does nothing beyond clearing the flags when the mode is None.
        autoConnect = false;
        hostOnFailJoin = false;
        if (connectionMode == BluetoothConnectionMode.Server){
            // If we were hosting a game, stop hosting.
            Logger.v(LOG_FILTER,"Stopping server connection.");
            StopServer();
        }
        else if (connectionMode == BluetoothConnectionMode.Client){
            // If we were a connection to a server, we can now disconnect and become available again.
            Logger.v(LOG_FILTER,"Stopping client connection.");
            StopClient();
        }
        else if (connectionMode == BluetoothConnectionMode.Discovering){
            // If we were in the middle of a discovery attempt, stop it.
            Logger.v(LOG_FILTER,"Stopping discovery.");
            StopDiscovery();
        }
    }

    /**
     * Stop the discovery thread, whether a connection to a server has been established or not.
     */
    public boolean StopDiscovery(){
        autoConnect = false;
        hostOnFailJoin = false;
        if (connectionMode == BluetoothConnectionMode.Discovering){
            // If we were in the middle of a discovery attempt, stop it.
            clientConnectionHandler.StopDiscovery();
            connectionMode = BluetoothConnectionMode.None;
            return true;
        }
        Logger.w(LOG_FILTER, "Cannot stop discovery because it is not started.");
        return false;
    }

    public boolean StopListening()
    {
        if (connectionMode == BluetoothConnectionMode.Server){
            if (serverConnectionHandler.SetBroadcasting(false)){
                return true;
            }

            Logger.e(LOG_FILTER, "Something went wrong while stopping the server broadcast.");
        }
        else{
            Logger.e(LOG_FILTER, "Cannot stop listening for incoming connection because the server was not started.");
        }
        return false;
    }

    /**
     * Stop listening for a client reconnecting with the given reconnection token.
     * Only works if we are running as server.
     */
    public boolean StopListeningForReconnection(String reconnectionToken){
        if(connectionMode == BluetoothConnectionMode.Server){
            return this.serverConnectionHandler.StopListeningForReconnection(reconnectionToken);
        }
        else{
            Logger.e(LOG_FILTER, "Cannot stop listening for reconnection because we are not a server.");
        }

        return false;
    }

    /**
     * Completely stop the server.
     */
    public void StopServer(){
        autoConnect = false;
        hostOnFailJoin = false;
        if (connectionMode == BluetoothConnectionMode.Server){
            // If we were hosting a game, stop hosting.
            serverConnectionHandler.StopServer();
            connectionMode = BluetoothConnectionMode.None;
        }
        else{
            Logger.e(LOG_FILTER, "Cannot stop server because it is not started.");
        }
    }

    /**
     * Refuses unless idle. autoConnect mirrors whether discovery started, so a failed start leaves
     * no pending auto join. OnDiscoveryFinished continues the join once discovery ends.
     */
    public boolean TryJoin(int sendPort) {
        if (connectionMode != BluetoothConnectionMode.None) {
            Logger.e(LOG_FILTER, "A connection has already be as " + connectionMode.name() + ". Please stop the current connection before attempting to TryJoinThenHost.");
            return false;
        }

        autoConnectUdpPort = sendPort;
        autoConnect = StartDiscovery();

        return autoConnect;
    }

    public boolean TryJoinThenHost(int sendPort){
        // Set before TryJoin because OnAutoJoinFinished reads it after the join fails.
        hostOnFailJoin = true;
        return TryJoin(sendPort);
    }

    public BluetoothConnectionMode getCurrentConnectionMode() {
        return connectionMode;
    }
}
