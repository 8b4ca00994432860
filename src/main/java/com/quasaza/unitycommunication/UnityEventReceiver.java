/*
 * Static entry points through which the Unity side drives the Android plugin. Most methods log a
 * verbose line under LOG_FILTER and then forward to the BluetoothManager singleton from
 * getInstance(), or to static helpers on BluetoothManagerActivity for permissions, dialogs and
 * adapter requests. Their results come back unchanged, so a false or a number comes straight from
 * the manager. InitBluetooth also writes shared state: it stores the Unity object name in
 * UnityEventsSender.unityObjectName, which every later callback addresses, so it should run before
 * anything that expects events back. ConnectToDevice is the only method that checks its input, and
 * StopServer the only one that turns an exception into a return value.
 */
package com.quasaza.unitycommunication;

import com.quasaza.androidbluetoothplugin.BluetoothManager;
import com.quasaza.androidbluetoothplugin.BluetoothManagerActivity;
import com.quasaza.logging.Logger;
import com.unity3d.player.UnityPlayer;

public class UnityEventReceiver
{
    /**
     * Tag passed to every Logger call in this class, used to filter its log output.
     */
    final static String LOG_FILTER = "BT_EVENT_RECEIVER";
    /**
     * Holds the value that SetVerboseLogging got back from the manager, which need not be the
     * value that was requested.
     */
    static boolean verboseLogging = false;

    public static boolean CheckPermissions()
    {
        Logger.v(LOG_FILTER, "Checking permissions.");
        return BluetoothManagerActivity.CheckPermission();
    }
    public static void CloseBluetoothManager()
    {
        Logger.v(LOG_FILTER, "Closing plugin.");
        BluetoothManager.Close();
    }
    public static boolean ConnectToDevice(String serializedDevice, int sendPort)
    {
        // The device arrives as two fields joined by a literal pipe. The pattern is escaped
        // because split takes a regular expression, and a bare | would split between every
        // character.
        String[] parts = serializedDevice.split("\\|");
        // Exactly two fields are accepted. "a|b|c" gives three and "abc|" gives one, because split
        // drops trailing empty strings, so both are rejected. The failure goes to Unity through
        // ConnectToServerFailed with the raw string, so the Unity side gets the same callback as a
        // failed connection, and false is returned.
        if(parts.length != 2)
        {
            Logger.e(LOG_FILTER, "Invalid device info passed on the ConnectToDevice methods : " + serializedDevice);
            UnityEventsSender.ConnectToServerFailed(serializedDevice);
            return false;
        }

        // The first field and then the second are passed to the manager in that order, together
        // with sendPort.
        return BluetoothManager.getInstance().ConnectToDevice(parts[0], parts[1], sendPort);
    }
    public static boolean DisconnectClient(String address)
    {
        Logger.v(LOG_FILTER, "Disconnecting client with address : " + address);
        return BluetoothManager.getInstance().DisconnectClient(address);
    }
    /**
     * Declared as Object, so the singleton is handed out without the signature exposing
     * BluetoothManager; the caller has to cast it to use it as one.
     */
    public static Object GetBluetoothManager()
    {
        return BluetoothManager.getInstance();
    }
    public static int GetClientConnectionTimeout()
    {
        Logger.v(LOG_FILTER, "GetClientConnectionTimeout()");
        return BluetoothManager.getInstance().getConnectionTimeout();
    }
    public static String GetDeviceName()
    {
        Logger.v(LOG_FILTER, "GetDeviceName()");
        return BluetoothManager.getInstance().GetAdapterName();
    }
    public static int GetMaxPlayerCount()
    {
        Logger.v(LOG_FILTER, "GetMaxPlayerCount()");
        return BluetoothManager.getInstance().GetMaxPlayerCount();
    }
    public static boolean InitBluetooth(String privateTeamKey, String unityObjectName)
    {
        Logger.v(LOG_FILTER, "Initializing plugin.");
        // Set before Init runs, so any UnityEventsSender message sent during or after Init targets
        // this object.
        UnityEventsSender.unityObjectName = unityObjectName;
        return BluetoothManager.getInstance().Init(privateTeamKey);
    }
    public static boolean IsBluetoothEnabled()
    {
        Logger.v(LOG_FILTER, "Checking bluetooth adapter state.");
        return BluetoothManager.getInstance().IsBluetoothEnabled();
    }
    public static void MakePublic()
    {
        Logger.v(LOG_FILTER, "Requesting player to make his game public.");
        BluetoothManager.getInstance().MakeGamePublic();
    }
    /**
     * Unlike ConnectToDevice, this takes the bare address, passed on unchecked.
     */
    public static boolean ReconnectToDevice(String address, int sendPort, String token)
    {
        return BluetoothManager.getInstance().ReconnectToDevice(address, sendPort, token);
    }
    public static void RequestEnableBluetooth()
    {
        Logger.v(LOG_FILTER, "Sending enable bluetooth request.");
        // UnityPlayer.currentActivity, the Activity hosting the Unity player, is the Activity the
        // enable request is issued from.
        BluetoothManagerActivity.RequestEnableBluetooth(UnityPlayer.currentActivity);
    }
    public static void RequestPermissions()
    {
        Logger.v(LOG_FILTER, "Requesting permissions.");
        BluetoothManagerActivity.RequestLocationPermission();
    }
    public static void SetClientConnectionTimeout(int timeout)
    {
        Logger.v(LOG_FILTER, "Setting the client connection timeout to " + timeout);
        BluetoothManager.getInstance().SetConnectionTimeout(timeout);
    }
    public static void SetDiscoverabilityDuration(int duration)
    {
        Logger.v(LOG_FILTER, "Setting discoverability duration to " + duration);
        BluetoothManagerActivity.SetDiscoverabilityDuration(duration);
    }
    public static void SetMaxPlayer(int maxPlayerCount)
    {
        Logger.v(LOG_FILTER, "Setting maximum player count to " + maxPlayerCount);
        BluetoothManager.getInstance().SetMaxPlayerCount(maxPlayerCount);
    }
    public static boolean SetPrivateTeamKey(String privateTeamKey)
    {
        Logger.v(LOG_FILTER, "Setting Private team key.");
        return BluetoothManager.getInstance().SetPrivateTeamKey(privateTeamKey);
    }
    public static boolean SetVerboseLogging(boolean enabled)
    {
        Logger.v(LOG_FILTER, "Setting verbose logging to " + enabled + ".");
        // The stored and returned value is what the manager reports back, so a caller can see when
        // the requested setting did not take effect.
        verboseLogging = BluetoothManager.SetVerboseLogging(enabled);
        return verboseLogging;
    }
    public static void ShowAlertMessage(String title, String message)
    {
        Logger.v(LOG_FILTER, "Showing alert message.");
        BluetoothManagerActivity.ShowAlertMessage(title, message);
    }
    public static boolean StartDiscovery()
    {
        Logger.v(LOG_FILTER, "Starting discovery.");
        return BluetoothManager.getInstance().StartDiscovery();
    }
    public static boolean StartListening()
    {
        Logger.v(LOG_FILTER, "Starting Listening. Server will now accept new incoming connections.");
        return BluetoothManager.getInstance().StartListening();
    }
    public static boolean StartListeningForReconnection(String clientToken)
    {
        Logger.v(LOG_FILTER, "Starting to listen for a reconnection. Token : " + clientToken);
        return BluetoothManager.getInstance().StartListeningForReconnection(clientToken);
    }
    public static boolean StartServer(int sendPort)
    {
        Logger.v(LOG_FILTER, "Starting server.");
        return BluetoothManager.getInstance().StartServer(sendPort);
    }
    public static void StopClient()
    {
        Logger.v(LOG_FILTER, "Stopping the bluetooth client.");
        BluetoothManager.getInstance().StopClient();
    }
    public static void StopConnection()
    {
        Logger.v(LOG_FILTER, "Stopping all connections.");
        BluetoothManager.getInstance().StopConnection();
    }
    public static boolean StopDiscovery()
    {
        Logger.v(LOG_FILTER, "Stopping discovery.");
        return BluetoothManager.getInstance().StopDiscovery();
    }
    public static boolean StopListening()
    {
        Logger.v(LOG_FILTER, "Stopping server listening. Server wont accept new incoming connections.");
        return BluetoothManager.getInstance().StopListening();
    }
    public static boolean StopListeningForReconnection(String token)
    {
        Logger.v(LOG_FILTER, "Stopped listening for reconnection. Token : " + token);
        return BluetoothManager.getInstance().StopListeningForReconnection(token);
    }
    public static boolean StopServer()
    {
        Logger.v(LOG_FILTER, "Stopping server.");
        // Any exception from the manager's StopServer is swallowed and reported as false. True
        // means only that the call returned without throwing.
        try
        {
            BluetoothManager.getInstance().StopServer();
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }
    public static boolean TryJoin(int sendPort)
    {
        Logger.v(LOG_FILTER, "TryJoin()");
        return BluetoothManager.getInstance().TryJoin(sendPort);
    }
    public static boolean TryJoinThenHost(int sendPort)
    {
        Logger.v(LOG_FILTER, "TryJoinThenHost()");
        return BluetoothManager.getInstance().TryJoinThenHost(sendPort);
    }
}
