/*
 * Tracks the Bluetooth adapter's state and tells Unity when it changes. onReceive reacts only to
 * ACTION_STATE_CHANGED by calling CheckBluetoothState. That method derives the state from the
 * default adapter, compares it with the stored state, and sends an event only when the state
 * changes. IsBluetoothEnabled reads the stored state without querying the adapter, so it reflects
 * only the most recent check.
 */
package com.quasaza.bluetootheventreceiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quasaza.bluetoothnetworking.BluetoothState;
import com.quasaza.logging.Logger;
import com.quasaza.unitycommunication.UnityEventsSender;

public class BluetoothStateChangeReceiver extends BroadcastReceiver
{
	private final String LOG_FILTER = "BT_STATE_LISTENER";
	/**
	 * Starts as Disabled, so a first check that finds the adapter off sends no AdapterDisabled
	 * event.
	 */
	private BluetoothState bluetoothState = BluetoothState.Disabled;

	// *******************************************************************
	// CheckBluetoothState method.
	// Description : Check the state of the bluetooth adapter and execute the corresponding event. 
	// *******************************************************************
	public void CheckBluetoothState ()
	{
		BluetoothAdapter mBluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();
		BluetoothState oldState = bluetoothState;
		
		if (mBluetoothAdapter == null)
			bluetoothState = BluetoothState.Unsupported;
		else if (mBluetoothAdapter.isEnabled())
		{
			// Enabled is split into Discovering and Enabled, depending on whether a scan is
			// running.
			if (mBluetoothAdapter.isDiscovering() == true)
				bluetoothState = BluetoothState.Discovering;
			else
				bluetoothState = BluetoothState.Enabled;
		}
		else
			bluetoothState = BluetoothState.Disabled;
		
		// Moving into Discovering sends nothing through the default case. Moving from Discovering
		// to Enabled counts as a change, so Unity receives AdapterEnabled again.
		if (oldState != bluetoothState)
		{
			switch (bluetoothState)
			{
			case Enabled:
				UnityEventsSender.AdapterEnabled();
				break;
			case Disabled:
				UnityEventsSender.AdapterDisabled ();
				break;
			case Unsupported:
				UnityEventsSender.BluetoothUnsupported();
				break;
			default:
				//No other states for now.
				break;
			}
		}
	}
	// *******************************************************************
	// IsBluetoothEnabled method returns true if bluetooth is enabled or discovering.
	// ******************************************************************* 	
	public boolean IsBluetoothEnabled()
	{
		return bluetoothState == BluetoothState.Enabled || bluetoothState == BluetoothState.Discovering;
	}

	// *******************************************************************
	// OnReceive method.
	// Description : Called to process a broadcast and check the new state. 
	// ******************************************************************* 	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		// Every other broadcast action is ignored without logging.
		if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
		{
			Logger.v(LOG_FILTER, "Received new bluetooth state.");
			CheckBluetoothState ();
		}
	}
}
