/*
 * Pushes plugin events up to Unity. Each method ends in a call to UnityPlayer.UnitySendMessage,
 * with the shared unityObjectName as the target GameObject, one of the constant method names
 * below, and a single string argument. Event data is flattened to that string: through
 * toUnityMessage on a BTDevice or BluetoothConnectionInfo, as a number or flag written as text, or
 * as NO_PARAMS when there is no payload. UnityEventReceiver.InitBluetooth writes the target name,
 * so messages sent before that call go to the initial name rather than the caller's object. Some
 * methods also log a verbose line under LOG_FILTER before sending.
 */
package com.quasaza.unitycommunication;

import com.quasaza.bluetoothnetworking.BTDevice;
import com.quasaza.logging.Logger;
import com.quasaza.settings.BluetoothConnectionInfo;
import com.unity3d.player.UnityPlayer;

public class UnityEventsSender
{
    /**
     * Each constant names the method Unity invokes on the target object, so it must match the
     * method name on the Unity side exactly, including case. Renaming one side without the other
     * stops that event from arriving.
     */
    final static String ADAPTER_DISABLED_FUNCTION = "OnAdapterDisabled";
    final static String ADAPTER_ENABLED_FUNCTION = "OnAdapterEnabled";
    final static String ADAPTER_ENABLE_FAILED_FUNCTION = "OnAdapterEnabledFailed";
    final static String ADAPTER_ENABLE_REFUSED_FUNCTION = "OnAdapterEnabledRefused";
    final static String ALERT_DIALOG_CANCEL = "OnDialogRefused";
    final static String ALERT_DIALOG_OK = "OnDialogAccepted";
    final static String BLUETOOTH_UNSUPPORTED = "OnBluetoothUnsupported";
    final static String BROADCAST_ENDED_FUNCTION = "OnBroadcastEnded";
    final static String BROADCAST_STARTED_FUNCTION = "OnBroadcastStarted";
    final static String CLIENT_CONNECTED_FUNCTION = "Server_OnClientConnected";
    final static String CLIENT_DISCONNECTED_FUNCTION = "Server_OnClientDisconnected";
    final static String CONNECTED_TO_SERVER_FUNCTION = "Client_OnConnectedToServer";
    final static String CONNECT_TO_SERVER_FAILED_FUNCTION = "Client_OnConnectToServerFailed";
    final static String DEVICE_DISCOVERED_FUNCTION = "OnDeviceDiscovered";
    final static String DISCONNECTED_FROM_SERVER_FUNCTION = "Client_OnDisconnectedFromServer";
    final static String DISCOVERY_ENDED = "OnDiscoveryEnded";
    final static String DISCOVERY_STARTED = "OnDiscoveryStarted";
    final static String DISCOVERY_START_FAILED = "OnDiscoveryStartFailed";
    final static String GAME_BECAME_FULL = "OnGameBecameFull";
    final static String GAME_WENT_PRIVATE = "OnGameBecamePrivate";
    final static String GAME_WENT_PUBLIC = "OnGameBecamePublic";
    final static String LOCATION_PERMISSION_ALWAYS_DENIED = "OnLocationPermissionDeniedPermanent";
    final static String LOCATION_PERMISSION_DENIED = "OnLocationPermissionDenied";
    final static String LOCATION_PERMISSION_GRANTED = "OnLocationPermissionGranted";
    /**
     * Tag for this class's Logger calls; unlike the constants around it, it is not a Unity method
     * name.
     */
    final static String LOG_FILTER = "UNITY_EVT_SENDER";
    final static String MAKE_GAME_PUBLIC_FAILED = "OnMakeGamePublicFailed";
    /**
     * Passed as the argument whenever an event carries no data, because UnitySendMessage always
     * takes a string parameter.
     */
    final static String NO_PARAMS = "";
    final static String RECONNECTED_TO_SERVER_FAILED_FUNCTION = "Client_OnReconnectedToServerFailed";
    final static String RECONNECTED_TO_SERVER_FUNCTION = "Client_OnReconnectedToServer";
    static final String SERVER_STARTED = "OnServerStarted";
    static final String SERVER_STOPPED = "OnServerStopped";
    final static String TRY_JOIN_ENDED = "OnTryJoinEnded";
    /**
     * Public and mutable so that UnityEventReceiver.InitBluetooth can set it. Every send reads it
     * at call time, so changing it redirects all later events.
     */
    public static String unityObjectName = "";

    public static void AdapterDisabled()
    {
        UnityPlayer.UnitySendMessage(unityObjectName, ADAPTER_DISABLED_FUNCTION, NO_PARAMS);
    }
    public static void AdapterEnableFailed(String message)
    {
        // The caller's message is forwarded unchanged as the payload.
        UnityPlayer.UnitySendMessage(unityObjectName, ADAPTER_ENABLE_FAILED_FUNCTION, message);
    }
    public static void AdapterEnabled()
    {
        UnityPlayer.UnitySendMessage(unityObjectName, ADAPTER_ENABLED_FUNCTION, NO_PARAMS);
    }
    public static void AdapterEnabledRefused()
    {
        UnityPlayer.UnitySendMessage(unityObjectName, ADAPTER_ENABLE_REFUSED_FUNCTION, NO_PARAMS);
    }
    public static void BluetoothUnsupported()
    {
        UnityPlayer.UnitySendMessage(unityObjectName, BLUETOOTH_UNSUPPORTED, NO_PARAMS);
    }
    public static void BroadcastEnded()
    {
        Logger.v(LOG_FILTER, "Broadcast stopped.");
        UnityPlayer.UnitySendMessage(unityObjectName, BROADCAST_ENDED_FUNCTION, NO_PARAMS);
    }
    public static void BroadcastStarted()
    {
        Logger.v(LOG_FILTER, "Broadcast started.");
        UnityPlayer.UnitySendMessage(unityObjectName, BROADCAST_STARTED_FUNCTION, NO_PARAMS);
    }
    public static void ClientConnected(BluetoothConnectionInfo connectionInfo)
    {
        // toUnityMessage is called twice, once for the log and once for the payload, so the logged
        // and sent text come from separate calls.
        Logger.v(LOG_FILTER, "Client connected : " + connectionInfo.toUnityMessage());
        UnityPlayer.UnitySendMessage(unityObjectName, CLIENT_CONNECTED_FUNCTION, connectionInfo.toUnityMessage());
    }
    public static void ClientDisconnected(BluetoothConnectionInfo connectionInfo)
    {
        Logger.v(LOG_FILTER, "Client disconnected : " + connectionInfo.toUnityMessage());
        UnityPlayer.UnitySendMessage(unityObjectName, CLIENT_DISCONNECTED_FUNCTION, connectionInfo.toUnityMessage());
    }
    public static void ConnectToServerFailed(BTDevice device)
    {
        // Serializes the device and delegates to the string overload. This path and
        // UnityEventReceiver's rejection of a malformed device string therefore raise the same
        // Unity method.
        ConnectToServerFailed(device.toUnityMessage());
    }
    public static void ConnectToServerFailed(String deviceSerialized)
    {
        UnityPlayer.UnitySendMessage(unityObjectName, CONNECT_TO_SERVER_FAILED_FUNCTION, deviceSerialized);
    }
    public static void ConnectedToServer(BluetoothConnectionInfo connectionInfo)
    {
        UnityPlayer.UnitySendMessage(unityObjectName, CONNECTED_TO_SERVER_FUNCTION, connectionInfo.toUnityMessage());
    }
    public static void DeviceDiscovered(BTDevice device)
    {
        UnityPlayer.UnitySendMessage(unityObjectName, DEVICE_DISCOVERED_FUNCTION, device.toUnityMessage());
    }
    public static void DisconnectedFromServer(BluetoothConnectionInfo connectionInfo)
    {
        UnityPlayer.UnitySendMessage(unityObjectName, DISCONNECTED_FROM_SERVER_FUNCTION, connectionInfo.toUnityMessage());
    }
    public static void DiscoveryEnded()
    {
        UnityPlayer.UnitySendMessage(unityObjectName, DISCOVERY_ENDED, NO_PARAMS);
    }
    public static void DiscoveryStartFailed()
    {
        UnityPlayer.UnitySendMessage(unityObjectName, DISCOVERY_START_FAILED, NO_PARAMS);
    }
    public static void DiscoveryStarted()
    {
        UnityPlayer.UnitySendMessage(unityObjectName, DISCOVERY_STARTED, NO_PARAMS);
    }
    public static void LocationPermissionDenied()
    {
        Logger.v(LOG_FILTER, "Permissions denied.");
        UnityPlayer.UnitySendMessage(unityObjectName, LOCATION_PERMISSION_DENIED, NO_PARAMS);
    }
    public static void LocationPermissionGranted()
    {
        Logger.v(LOG_FILTER, "Permissions granted.");
        UnityPlayer.UnitySendMessage(unityObjectName, LOCATION_PERMISSION_GRANTED, NO_PARAMS);
    }
    public static void LocationPermissionsPermanentlyRefused()
    {
        Logger.v(LOG_FILTER, "Permissions permanently denied.");
        UnityPlayer.UnitySendMessage(unityObjectName, LOCATION_PERMISSION_ALWAYS_DENIED, NO_PARAMS);
    }
    public static void OnAlertDialogCompleted(boolean accepted)
    {
        // Picks one of two Unity methods instead of sending a flag, so the Unity side handles
        // accept and refuse in separate methods.
        if(accepted)
        {
            UnityPlayer.UnitySendMessage(unityObjectName, ALERT_DIALOG_OK, NO_PARAMS);
        }
        else
        {
            UnityPlayer.UnitySendMessage(unityObjectName, ALERT_DIALOG_CANCEL, NO_PARAMS);
        }
    }
    public static void OnAutoJoinEnded(boolean joined)
    {
        // The outcome is sent as text because only a string can be passed: true becomes "1" and
        // false becomes "0", and the Unity side must parse it back.
        String success = joined ? "1" : "0";
        UnityPlayer.UnitySendMessage(unityObjectName, TRY_JOIN_ENDED, success);
    }
    public static void OnGameBecamePrivate()
    {
        Logger.v(LOG_FILTER, "Game became private.");
        UnityPlayer.UnitySendMessage(unityObjectName, GAME_WENT_PRIVATE, NO_PARAMS);
    }
    public static void OnGameBecamePublic(int serverConnectionID)
    {
        Logger.v(LOG_FILTER, "Game became public.");
        // The connection ID goes as its decimal text; for example, 3 becomes "3".
        UnityPlayer.UnitySendMessage(unityObjectName, GAME_WENT_PUBLIC, String.valueOf(serverConnectionID));
    }
    public static void OnGameFull()
    {
        Logger.v(LOG_FILTER, "Game is now full.");
        UnityPlayer.UnitySendMessage(unityObjectName, GAME_BECAME_FULL, NO_PARAMS);
    }
    public static void OnMakeGamePublicFailed(String reason)
    {
        Logger.v(LOG_FILTER, "Game became public failed.");
        UnityPlayer.UnitySendMessage(unityObjectName, MAKE_GAME_PUBLIC_FAILED, reason);
    }
    public static void ReconnectToServerFailed()
    {
        // Carries no connection info, unlike ReconnectedToServer, so the Unity side cannot tell
        // from this message alone which reconnection failed.
        UnityPlayer.UnitySendMessage(unityObjectName, RECONNECTED_TO_SERVER_FAILED_FUNCTION, NO_PARAMS);
    }
    public static void ReconnectedToServer(BluetoothConnectionInfo connectionInfo)
    {
        UnityPlayer.UnitySendMessage(unityObjectName, RECONNECTED_TO_SERVER_FUNCTION, connectionInfo.toUnityMessage());
    }
    public static void ServerStarted()
    {
        Logger.v(LOG_FILTER, "Server started.");
        UnityPlayer.UnitySendMessage(unityObjectName, SERVER_STARTED, NO_PARAMS);
    }
    public static void ServerStopped()
    {
        Logger.v(LOG_FILTER, "Server stopped.");
        UnityPlayer.UnitySendMessage(unityObjectName, SERVER_STOPPED, NO_PARAMS);
    }
}
