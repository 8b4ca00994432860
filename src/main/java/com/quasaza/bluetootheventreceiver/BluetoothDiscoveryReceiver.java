package com.quasaza.bluetootheventreceiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quasaza.bluetoothnetworking.BluetoothClient;
import com.quasaza.logging.Logger;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

// *******************************************************************
// BluetoothDiscoveryReceiver class
// Description : Handles Bluetooth device discovery events. 
// ******************************************************************* 
public class BluetoothDiscoveryReceiver extends BroadcastReceiver
{
	final String LOG_FILTER = "DISCOVER_RECEIVER";
	BluetoothClient client;
	/**
	 * Holds only named devices, without duplicates. This same list instance is passed to the
	 * client and emptied by Reset.
	 */
	ArrayList<BluetoothDevice> mDeviceList = new ArrayList<>(); 
	/**
	 * Makes the client callback fire once per discovery, until Reset.
	 */
	public boolean discoveryFinished = false;
	/**
	 * Set by every broadcast and cleared by Reset. It shows whether any discovery broadcast
	 * arrived since the last reset.
	 */
	public AtomicBoolean receivedBroadcast = new AtomicBoolean(false);

	public BluetoothDiscoveryReceiver(BluetoothClient client)
	{
		super();
		this.client = client;
	}

	/**
	*	Adds the newly discovered device to our local list if it is not already there and has a name.
	**/
	private void OnDeviceFound(Intent intent)
	{
		Logger.v(LOG_FILTER, "Device Found!");
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		// Duplicates are checked before the name. A device first seen without a name can still be
		// added when it is found again with one.
		if (!mDeviceList.contains(device))
		{
			if(device!= null && device.getName() != null && !device.getName().isEmpty())
			{
				mDeviceList.add(device);
				Logger.v(LOG_FILTER, "Found Device " + device.getName());
			}
			else
			{
				Logger.e(LOG_FILTER, "Cannot retrieve name of discovered device.");
			}
		}
	}
	
	/**
	*	Proceed to the rest of the discovery process once the bluetooth discovery is finished on the device.
	**/
	public void OnDiscoveryFinished()
	{
		Logger.v(LOG_FILTER, "OnDiscoveryFinished !");
		if(!discoveryFinished)
		{
			discoveryFinished = true;
			client.OnDiscoveryFinished(mDeviceList);
		}
	}
	
	/**
	*	Resets the discovery process.
	**/
	public void Reset()
	{
		mDeviceList.clear();
		discoveryFinished = false;
		receivedBroadcast.set(false);
	}

	/**
	*	Called when we receive a bluetooth related event. 
	**/
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		Logger.v(LOG_FILTER, "Received broadcast : " +  action);
		receivedBroadcast.set(true);
		// ACTION_DISCOVERY_FINISHED is not matched here and falls to the unrecognised warning.
		if (BluetoothDevice.ACTION_FOUND.equals(action) == true)
			OnDeviceFound(intent);
		else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action) == true)
		{
			Logger.v(LOG_FILTER, "Discovery properly started.");
			receivedBroadcast.set(true);
		}
		else
			Logger.w(LOG_FILTER, "Unrecognised action received : " +  action);
	}
}
