package com.quasaza.bluetoothnetworking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothSocket;

import com.quasaza.UnityHost;
import com.quasaza.unitycommunication.UnityEventReceiver;

import org.junit.Test;

import java.net.DatagramSocket;

public class ServerTest extends UnityHost
{
    static final String PHONE = "11:22:33:44:55:66";

    @Test
    public void startServerCarriesAJoinedPhonesDatagramsBothWays() throws Exception
    {
        init();
        DatagramSocket unityUdp = unityUdp();
        int unityPort = unityUdp.getLocalPort();
        assertTrue(UnityEventReceiver.StartServer(unityPort));
        awaitEvent("OnBroadcastStarted");
        awaitEvent("OnServerStarted");

        BluetoothSocket link = join(server().connectThread, phone("Phone", PHONE));
        String[] info = awaitEvent("Server_OnClientConnected").split("\\|");
        assertEquals("Phone|" + PHONE + "|" + unityPort, info[0] + "|" + info[1] + "|" + info[2]);

        write(link, (byte) 0, (byte) 3, (byte) 1, (byte) 2, (byte) 3);
        assertUdp(unityUdp, (byte) 1, (byte) 2, (byte) 3);
        sendUdp(unityUdp, Integer.parseInt(info[3]), (byte) 4, (byte) 5);
        assertArrayEquals(new byte[] {0, 2, 4, 5}, read(link, 4));
    }
}
