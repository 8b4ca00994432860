/*
 * Records one connected remote device with its local receive and send ports, and formats them as a
 * pipe-separated message. Each instance takes the next sequential ID from a static counter.
 */
package com.quasaza.settings;

import android.bluetooth.BluetoothDevice;

public class BluetoothConnectionInfo
{
    String remoteDeviceName;
    String remoteDeviceAddress;

    int unityReceivePort;
    int unitySendPort;
    int connectionID = -1;
    static int nextConnectionID = 0;

    public BluetoothConnectionInfo(BluetoothDevice device, int receivePort, int sendPort)
    {
        remoteDeviceName = device.getName();
        remoteDeviceAddress = device.getAddress();
        unitySendPort = sendPort;
        unityReceivePort = receivePort;
        // After a reset, the first three instances get IDs 0, 1 and 2.
        connectionID = nextConnectionID++;
    }

    /**
     * Only later instances restart at 0; existing ones keep their IDs.
     */
    public static void ResetConnectionsInfo()
    {
        nextConnectionID = 0;
    }

    // <remoteDeviceName>|<remoteDeviceAddress>|<unityReceivePort>|<unitySendPort>|<connectionID>
    public String toUnityMessage()
    {
        // With ports 50000 and 50001 and ID 2, the string ends in "|50000|50001|2".
        return remoteDeviceName + "|" + remoteDeviceAddress + "|" + unityReceivePort + "|" + unitySendPort + "|" + connectionID ;
    }
}
