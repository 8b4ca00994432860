package com.quasaza.androidbluetoothplugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.quasaza.bluetootheventreceiver.BluetoothStateChangeReceiver;
import com.quasaza.bluetoothnetworking.BluetoothConnectionHandler;
import com.quasaza.bluetoothnetworking.BluetoothConnectionMode;
import com.quasaza.logging.Logger;
import com.quasaza.settings.BluetoothSettings;
import com.quasaza.unitycommunication.UnityEventsSender;
import com.quasaza.utility.Utility;
import com.unity3d.player.UnityPlayer;

import java.util.UUID;

/* The main class of the plugin. It manages calls from unity and hands them out to the appropriate
	instance/component.
 */
public class BluetoothManager {


	// used for all logging operations.
	private static final String LOG_FILTER = "BLUETOOTH_MANAGER";
	/**
	 * This suffix keeps the secure UUID different from the insecure one built from the same game
	 * name and key.
	 */
	private static final String SECURE_TAG = "SECURE";

	// to ensure that only one instance is running at once and is accessible from any other class.
	private static BluetoothManager instance = null;
	/**
	 * This reports false while no instance exists, even after SetVerboseLogging(true). Close, by
	 * contrast, reads the flag directly.
	 */
	public static boolean IsVerboseLogging(){
		if(instance == null)
			return false;
		return verboseLogging;
	}
	private static boolean verboseLogging = false;

	// sets whether or not this app should output logs into the console.
	public static boolean SetVerboseLogging(boolean verboseEnabled){
		// The flag is static and Close never resets it, so it carries over to the next instance.
		verboseLogging = verboseEnabled;
		return verboseLogging;
	}

	// called when the app is closed or the main activity destroyed. We should free any
	// remaining resources.
	public static void Close(){
		if(instance != null){
			if(verboseLogging) Logger.v(LOG_FILTER, "Closing bluetooth plugin.");

			if(instance.connectionHandler != null)
				instance.connectionHandler.StopConnection();

			// if a receiver is still registered we remove it.
			if(UnityPlayer.currentActivity != null && instance.bluetoothStateListenerRegistered){
				UnityPlayer.currentActivity.unregisterReceiver(instance.bluetoothStateListener);
				instance.bluetoothStateListenerRegistered = false;
			}
		}
		// After this, getInstance builds a fresh manager with an empty key that is not
		// initialized, so Init must run again.
		instance = null;
	}

	// a central method to be able to access any BluetoothManager instance or create one if it is
	// needed
	public static BluetoothManager getInstance(){
		if(instance == null){
			Logger.v(LOG_FILTER, "Creating instance of the BluetoothManager.");
			instance = new BluetoothManager();
		}
		return instance;
	}

	/**
	 * Called from the BluetoothManagerActivity when the adapter activation intent has a response.
	 * @param resultCode The result code.
	 */
	static void OnEnableBluetoothResult(int resultCode){
		// This reads instance.bluetoothStateListener, so it needs an instance on which Init has
		// already registered the listener.
		if(resultCode != 0){
			UnityEventsSender.AdapterEnabledRefused();
		}

		// whatever return we got form the intent, we use it to check the new state of the
		// bluetooth, the BroadcastReceiver will give us the response.
		instance.bluetoothStateListener.CheckBluetoothState();
	}

	private boolean initialized = false;
	// a reference to the state change listener that is also registered with the manager
	private BluetoothStateChangeReceiver bluetoothStateListener;
	private boolean bluetoothStateListenerRegistered = false;

	// Settings to manage the operation of this instance of the plugin.
	private BluetoothSettings settings;

	// a reference to the connection handler used to set up connections.
	private BluetoothConnectionHandler connectionHandler;

	private String appName = "";
	/**
	 * This stays empty until SetPrivateTeamKey succeeds, so the UUIDs then depend on appName
	 * alone.
	 */
	private String privateTeamKey = "";

	// private to force the usage of getInstance
	private BluetoothManager(){
		// this is done only when the java instances gets created. Other initializing operation
		// must be done in the Init method.
		Logger.v(LOG_FILTER, "BluetoothManagerCreated.");
	}

	/**
	 * Ask the device to try connecting to a remote device.
	 * @param remoteDeviceName The friendly name of the device to connect to
	 * @param remoteDeviceAddress The unique identifier of the device to connect to.
	 * @param sendPort		The UDP port the game receives the remote device's data on.
	 * @return The result of the connection attempt.
	 */
	public boolean ConnectToDevice(String remoteDeviceName, String remoteDeviceAddress, int sendPort) {
		// The name is stored for settings only; the handler is given just the address.
		settings.remoteDeviceName = remoteDeviceName;
		settings.remoteDeviceAddress = remoteDeviceAddress;
		return connectionHandler.ConnectToDevice(settings.remoteDeviceAddress, sendPort);
	}

	/**
	 * To disconnect a remote client from the server.
	 * @param clientAddress The address of the client to disconnect.
	 * @return True if the server could succesfully disconnect the client.
	 */
	public boolean DisconnectClient(String clientAddress){
		return connectionHandler.DisconnectClient(clientAddress);
	}

	public String GetAdapterName(){
		// The local name is only re-read after Init. Before Init, settings is null and the return
		// line throws.
		if(initialized && (TextUtils.isEmpty(settings.getLocalDeviceName())
				|| settings.getAdapter() == null))
			settings.SetLocalDeviceInfo(BluetoothAdapter.getDefaultAdapter());
		return settings.getLocalDeviceName();
	}

	public int GetMaxPlayerCount(){
		return settings.getMaxPlayer();
	}

	/**
	 * Initializes the AndroidBluetoothPlugin. Must always be called before any other operation
	 * because it creates all the necessary component. It also checks the Bluetooth adapter presence
	 * and its state. Can be called several times, but it won't do anything once initialized.
	 * @param gameName A string that is hashed to create the UUID to identify this game. You may not
	 *                 use your private team key yet as it is not given by the user yet.
	 * @return True if the initialisation worked well and the game name was defined. false if
	 * there were an error like that bluetooth is not supported by this device when calling this
	 * method.
	 */
	public boolean Init(String gameName){
		Logger.v(LOG_FILTER, "Initializing the BluetoothManager.");
		if(initialized) {
			// A repeated call ignores the new gameName, so appName keeps its first value.
			Logger.w(LOG_FILTER, "Instance already initialised.");
			// returning true, but doing nothing as the instance was already initialized.
			return true;
		}

		// This is assigned before any check, so a failed Init still changes appName.
		appName = gameName;

		// without a default adapter the device has no bluetooth support.
		if (BluetoothAdapter.getDefaultAdapter() == null) {
			Logger.e(LOG_FILTER, "Bluetooth is not supported on this device.");
			UnityEventsSender.BluetoothUnsupported();
			return false;
		}
		// The permission request does not block, and Init carries on whether or not it is granted.
		if(!BluetoothManagerActivity.CheckPermission()){
			Logger.w(LOG_FILTER, "ACCESS_COARSE_LOCATION permissions not granted. "
					+ "Requesting now.");
			BluetoothManagerActivity.RequestLocationPermission();
		}
		try {
			// privateTeamKey is whatever this instance holds, which is empty unless a key was set
			// on it earlier.
			String insecureConnectionString = gameName + privateTeamKey;
			String secureConnectionString = gameName + privateTeamKey + SECURE_TAG;
			Logger.v(LOG_FILTER, "secure string for uuid = " + secureConnectionString);
			Logger.v(LOG_FILTER, "insecure string for uuid = " + insecureConnectionString);
			// This repeats the concatenations above, which are only logged. Keep both in step so
			// the logs show the real hashed input. For gameName "Tanks" and key "abc", the inputs
			// are "Tanksabc" and "TanksabcSECURE".
			UUID insecureConnectionUUID = Utility.GetUUIDFromAnyString(gameName + privateTeamKey);
			UUID secureConnectionUUID = Utility.GetUUIDFromAnyString(gameName + privateTeamKey +
					SECURE_TAG);
			settings = new BluetoothSettings(insecureConnectionUUID, secureConnectionUUID);
		}
		catch(Exception e){
			Logger.e(LOG_FILTER, "Could not initialise the Bluetooth setting. Something went wrong : "
					+ e.getMessage());
			// initialized stays false, so Init can be called again.
			return false;
		}

		// if the broadcast receiver for state change is not registered yet, we register it.
		if(!bluetoothStateListenerRegistered) {
			// we need the activity defined by unity so it is done here and not done in the
			// constructor.
			bluetoothStateListener = new BluetoothStateChangeReceiver();
			IntentFilter bluetoothAdapterStateChangeFilter =
					new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			UnityPlayer.currentActivity.registerReceiver(bluetoothStateListener,
					bluetoothAdapterStateChangeFilter);
			bluetoothStateListenerRegistered = true;
		}

		// check the current state of the bluetooth adapter.
		bluetoothStateListener.CheckBluetoothState();

		connectionHandler = new BluetoothConnectionHandler(settings);

		// This is set last, so any early return above leaves the manager uninitialized.
		initialized = true;
		return true;
	}

	public boolean IsBluetoothEnabled(){
		return bluetoothStateListener.IsBluetoothEnabled();
	}

	/**
	 * Ask the server to make the game public.
	 */
	public void MakeGamePublic() {
		connectionHandler.MakeGamePublic();
	}

	/**
	 * Ask the device to try reconnecting to a remote device.
	 * @param remoteDeviceAddress The unique identifier of the device to connect to.
	 * @param sendPort		The UDP port the game receives the remote device's data on.
	 * @param clientToken   The token of the local client.
	 * @return The result of the try, false if the remote device could not be found.
	 */
	public boolean ReconnectToDevice(String remoteDeviceAddress,
									   int sendPort, String clientToken) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The device name is fetched for settings and logging, while the handler only receives the
		// address.
		BluetoothDevice remoteDevice = adapter.getRemoteDevice(remoteDeviceAddress);
		if(remoteDevice != null) {
			settings.remoteDeviceName = remoteDevice.getName();
			settings.remoteDeviceAddress = remoteDeviceAddress;
			Logger.v(LOG_FILTER, "Attempting reconnection to device : " + remoteDevice.getName() +
					"|" + remoteDeviceAddress);
			Logger.v(LOG_FILTER, "Local client token : " + clientToken);
			// The token sent is appName + privateTeamKey + clientToken, the same form that
			// StartListeningForReconnection and StopListeningForReconnection build. For "Tanks",
			// "abc" and "42" this gives "Tanksabc42", so both ends must build it the same way.
			return connectionHandler.ReconnectToDevice(remoteDeviceAddress, sendPort,
					appName + privateTeamKey + clientToken);
		}
		else {
			return false;
		}
	}

	public void SetConnectionTimeout(int timeout){
		settings.clientConnectionTimeout = timeout;
	}

	/**
	 * Sets the game max player count to the inputed value.
	 * @param newMax the new MaxPlayer to set the game with.
	 */
	public void SetMaxPlayerCount(int newMax){
		settings.SetMaxPlayerCount(newMax);
	}

	/**
	 * Sets the private unique id. It will be hashed with the appName to determine the UUID.
	 * This is done so that different instances of this plugin are transparent between games.
	 * Only possible while no connection is set up.
	 * @param key The new key to use.
	 * @return true is the key was valid and set, else return false.
	 */
	public boolean SetPrivateTeamKey(String key){
		// This needs Init to have run, because connectionHandler is null before then. The key may
		// only change while no connection mode is active.
		if(connectionHandler.getCurrentConnectionMode() == BluetoothConnectionMode.None){
			try {
				UUID insecureConnectionUUID = Utility.GetUUIDFromAnyString(appName + key);
				UUID secureConnectionUUID = Utility.GetUUIDFromAnyString(appName + key +
						SECURE_TAG);
				settings.SetUUIDs(insecureConnectionUUID, secureConnectionUUID);
			}
			catch(Exception e){
				Logger.e(LOG_FILTER, "Cannot set the private team key : " + e.getMessage());
				return false;
			}
			// The key is stored only after both UUIDs were built and set. A failure keeps the old
			// key, although it may leave the UUIDs half updated.
			privateTeamKey = key;
			return true;
		}
		else{
			Logger.e(LOG_FILTER, "Cannot change the private team key while a connection is set " +
					"up. Please close the client and/or server before changing the team key.");
			return false;
		}
	}

	public boolean StartDiscovery() {
		return connectionHandler.StartDiscovery();
	}

	public boolean StartListening() {
		return connectionHandler.StartListening();
	}

	public boolean StartListeningForReconnection(String clientToken){
		// This uses the same composite token as ReconnectToDevice and
		// StopListeningForReconnection, so a change here must be mirrored there.
		return connectionHandler.StartListeningForReconnection(appName + privateTeamKey + clientToken);
	}

	/**
	 * Starts a server and listen for incoming connections.
	 * @param sendPort The UDP port the game receives its clients' data on.
	 * @return True if the server could be started.
	 */
	public boolean StartServer(int sendPort) {
		return connectionHandler.StartServer(sendPort);
	}

	public void StopClient(){
		connectionHandler.StopClient();
	}

	public void StopConnection() {
		connectionHandler.StopConnection();
	}

	public boolean StopDiscovery() {
		return connectionHandler.StopDiscovery();
	}

	public boolean StopListening() {
		return connectionHandler.StopListening();
	}

	public boolean StopListeningForReconnection(String clientToken){
		return connectionHandler.StopListeningForReconnection(appName + privateTeamKey + clientToken);
	}

	public void StopServer(){
		connectionHandler.StopServer();
	}

	/**
	 * Use this if you just want to be a client (Not creating a server) and join an existing
	 * group of players.
	 * @param sendPort the UDP port the game receives the host's data on.
	 * @return true if the client could be initiated, else return false.
	 */
	public boolean TryJoin(int sendPort){
		return connectionHandler.TryJoin(sendPort);
	}

	/**
	 * Tries to join an existing game first, then hosts one.
	 * @param sendPort the UDP port the game receives the other phones' data on.
	 * @return true if the client could be initiated, else return false.
	 */
	public boolean TryJoinThenHost(int sendPort) {
		return connectionHandler.TryJoinThenHost(sendPort);
	}


	@SuppressWarnings("unused")
	public int getConnectionTimeout(){
		return settings.clientConnectionTimeout;
	}
}
