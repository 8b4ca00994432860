/*
 * Holds Bluetooth configuration: local adapter and name, game and discovery UUIDs, broadcast name,
 * player limit, client timeout and the chosen remote device. The accept thread reads the adapter
 * and broadcast name from it to open its server socket. It is Parcelable, but only the game UUID
 * and player limit travel. The receiving side re-fetches the default adapter, and every other
 * field keeps its initial value, such as a null discovery UUID and "BluetoothServer" as broadcast
 * name.
 */
package com.quasaza.settings;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.quasaza.logging.Logger;

import java.util.UUID;

public class BluetoothSettings implements Parcelable
{
    public static final String LOG_FILTER = "BT_SETTINGS";
    /**
     * Kept as the name when the adapter lookup fails.
     */
    String localBluetoothDeviceName = "UninitializedDevice";
    BluetoothAdapter localBluetoothAdapter;
    public String remoteDeviceAddress;
    public String remoteDeviceName;
    public String remoteUdpHostName;

    UUID gameUUID;
    UUID discoveryUUID;
    String broadCastName = "BluetoothServer";
    int maxPlayer = 4;

    public int clientConnectionTimeout = 5;


    BluetoothDevice remoteDevice;


    public BluetoothSettings(UUID gameUUID, UUID discoveryUUID)
    {
        try
        {
            // Get the BluetoothAdapter
            localBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            localBluetoothDeviceName = localBluetoothAdapter.getName();
        } catch (Exception e) {
            Logger.e(LOG_FILTER, "Could not retrieve the BluetoothAdapter, something went wrong : " + e.getMessage());
        }

        this.gameUUID = gameUUID;
        this.discoveryUUID = discoveryUUID;

        // The adapter name becomes the service name under which the server socket is registered.
        broadCastName = localBluetoothAdapter.getName();
    }

    public BluetoothSettings(Parcel in)
    {
        try
        {
            // Get the BluetoothAdapter
            localBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            localBluetoothDeviceName = localBluetoothAdapter.getName();
            // Reads must follow writeToParcel's order: the UUID string, then the int.
            this.gameUUID = UUID.fromString(in.readString());
            this.maxPlayer = in.readInt();
        } catch (Exception e) {
            Logger.e(LOG_FILTER, "Could not create a BluetoothSetting from Parcel, something went wrong : " + e.getMessage());
        }
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    public static final Parcelable.Creator<BluetoothSettings> CREATOR
            = new Parcelable.Creator<BluetoothSettings>() {
        @Override
        public BluetoothSettings createFromParcel(Parcel in)
        {
            return new BluetoothSettings(in);
        }

        @Override
        public BluetoothSettings[] newArray(int size) {
            return new BluetoothSettings[size];
        }
    };
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only these two fields are written; the Parcel constructor must read them in this order.
        dest.writeString(gameUUID.toString());
        dest.writeInt(maxPlayer);
    }

    /**
     * Refreshes the cached local name but leaves the broadcast name unchanged.
     */
    public void SetLocalDeviceInfo(BluetoothAdapter bluetoothAdapter)
    {
        this.localBluetoothAdapter = bluetoothAdapter;
        localBluetoothDeviceName = localBluetoothAdapter.getName();
    }

    public void SetUUIDs(UUID broadcastUUID, UUID discoveryUUID)
    {
        // The first argument becomes the value returned by getUUID.
        this.gameUUID = broadcastUUID;
        this.discoveryUUID = discoveryUUID;
    }

    public void SetMaxPlayerCount(int playerCount)
    {
        maxPlayer = playerCount;
    }

    /**
     * Returns false when reading the name or address throws, as with a null device; the device
     * field is assigned before either read.
     */
    public boolean SetRemoteDevice(BluetoothDevice remoteDevice)
    {
        try
        {
            this.remoteDevice = remoteDevice;
            remoteDeviceName = remoteDevice.getName();
            remoteDeviceAddress = remoteDevice.getAddress();
        }
        catch (Exception e)
        {
            Logger.e(LOG_FILTER,"An error occured while registering the remote device in the Settings. " + e.getMessage());
            return false;
        }

        return true;
    }

    public BluetoothDevice getRemoteDevice() { return remoteDevice; }
    public BluetoothAdapter getAdapter()
    {
        return localBluetoothAdapter;
    }
    public String getLocalDeviceName() { return localBluetoothDeviceName; }
    public String getBroadCastName()
    {
        return broadCastName;
    }
    public UUID getUUID()
    {
        return gameUUID;
    }
    public int getMaxPlayer() { return maxPlayer; }
    public UUID getDiscoveryUUID()
    {
        return discoveryUUID;
    }
    public String getRemoteDeviceInfo()
    {
        // Without a prior SetRemoteDevice this yields "null|null".
        return remoteDeviceName + "|" + remoteDeviceAddress;
    }
}
