package com.quasaza.bluetoothnetworking;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

/*
 An object containing the Addres/Name of a specific Bluetooth enabled Android device.

 */
public class BTDevice
{
    //Fields
    private String address;
    /**
     * The name can be null when the remote device has not reported one; equals compares it with
     * TextUtils.equals, so two null names count as equal.
     */
    private String adapterName;

    //Constructor
    public BTDevice(BluetoothDevice target)
    {
        this.address = target.getAddress();
        this.adapterName = target.getName();
    }

    /**
     * Check if two BTDevice are equal.
     * @param obj BTDevice object to check against
     * @return true is all the fields are equal, false otherwise.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        BTDevice target = (BTDevice) obj;
        // Both address and name must match, so the same address seen with a different name is a
        // separate entry in lists deduplicated with contains().
        return (TextUtils.equals(this.address, target.address) && TextUtils.equals(this.adapterName, target.adapterName));
    }

    //Getter
    public String getAdapterName() { return this.adapterName; }
    public String getAddress() { return this.address; }

    /**
     * Return the full BluetoothDevice associated with the address
     * @return BluetoothDevice for this address
     */
    public BluetoothDevice getDevice() { return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(this.address); }

    /**
     * Return a string containing the device name and address ready for unity
     * @return string containing "Name|Address"
     */
    public String toUnityMessage() {  return this.getAdapterName() + "|" + this.getAddress(); }
}
