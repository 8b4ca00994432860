/*
 * Checks the plug-in's host side through UnityEventReceiver: StartServer with its accept threads,
 * datagram framing over Bluetooth, the player limit, the listening switches, reconnection by token
 * and MakePublic. A phone joins by connecting to the server socket of one of the server's accept
 * threads through UnityHost.join. Unity's side is a loopback UDP socket. Data crosses Bluetooth
 * behind a two-byte big-endian length and reaches UDP without it.
 */
package com.quasaza.bluetoothnetworking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.quasaza.UnityHost;
import com.quasaza.bluetooththreads.BluetoothServerAcceptThreadBase;
import com.quasaza.unitycommunication.UnityEventReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.net.DatagramSocket;
import java.time.Duration;

public class ServerTest extends UnityHost
{
    static final String PHONE = "11:22:33:44:55:66";
    static final String OTHER = "11:22:33:44:55:77";

    @Test
    public void startServerCarriesAJoinedPhonesDatagramsBothWays() throws Exception
    {
        init();
        DatagramSocket unityUdp = unityUdp();
        int unityPort = unityUdp.getLocalPort();
        // StartServer reports both the broadcast and the server as started.
        assertTrue(UnityEventReceiver.StartServer(unityPort));
        awaitEvent("OnBroadcastStarted");
        awaitEvent("OnServerStarted");

        BluetoothSocket link = join(server().connectThread, phone("Phone", PHONE));
        String[] info = awaitEvent("Server_OnClientConnected").split("\\|");
        // name|address|Unity's UDP port, then the plug-in's own UDP port in info[3].
        assertEquals("Phone|" + PHONE + "|" + unityPort, info[0] + "|" + info[1] + "|" + info[2]);

        // Header 0,3 announces the three bytes 1,2,3 that Unity receives.
        write(link, 0, 3, 1, 2, 3);
        assertUdp(unityUdp, 1, 2, 3);
        sendUdp(unityUdp, Integer.parseInt(info[3]), 4, 5);
        // The two bytes 4,5 leave over Bluetooth behind the header 0,2.
        assertArrayEquals(bytes(0, 2, 4, 5), read(link, 4));

        // A phone that joins through the discovery thread is answered and then closed; the
        // shadow's state is polled by reflection, at most 500 rounds of 10 ms.
        BluetoothSocket probe = join(server().connectDiscoveryThread, phone("Seeker", OTHER));
        for (int i = 0; i < 500 && !"CLOSED".equals(field(shadowOf(probe), "state").toString()); i++)
            sleep(10);
        assertEquals("A discovery probe is hung up once answered.", "CLOSED", field(shadowOf(probe), "state").toString());

        // Closing the feeder ends the plug-in's input stream, which it reports as the phone
        // leaving.
        shadowOf(link).getInputStreamFeeder().close();
        assertTrue(awaitEvent("Server_OnClientDisconnected").startsWith("Phone|" + PHONE + "|"));
    }

    @Test
    public void bluetoothPacketsAreReassembledAndAnOversizedOneDropsThePhone() throws Exception
    {
        init();
        DatagramSocket unityUdp = unityUdp();
        UnityEventReceiver.StartServer(unityUdp.getLocalPort());
        BluetoothSocket link = join(server().connectThread, phone("Phone", PHONE));
        awaitEvent("Server_OnClientConnected");

        // A header split across reads, then the end of that packet and a whole one in one write.
        write(link, 0);
        // The sleeps keep the writes apart as separate reads. 0 and 2 form the header 0,2, and 7
        // plus 8 complete that packet as 7,8. Then 0,1 frames 9.
        sleep(50);
        write(link, 2, 7);
        sleep(50);
        write(link, 8, 0, 1, 9);
        assertUdp(unityUdp, 7, 8);
        assertUdp(unityUdp, 9);

        // 65001 bytes announced: more than a packet may hold.
        write(link, 0xFD, 0xE9);
        assertTrue(awaitEvent("Server_OnClientDisconnected").startsWith("Phone|" + PHONE + "|"));
    }

    @Test
    public void aFullGameStopsListeningUntilAPhoneIsDisconnected()
    {
        init();
        // With the limit at 3, the game reports itself full after the second phone joins and stops
        // broadcasting.
        UnityEventReceiver.SetMaxPlayer(3);
        assertEquals(3, UnityEventReceiver.GetMaxPlayerCount());
        UnityEventReceiver.StartServer(5000);
        join(server().connectThread, phone("One", PHONE));
        awaitEvent("Server_OnClientConnected");
        join(server().connectThread, phone("Two", OTHER));
        awaitEvent("OnGameBecameFull");
        awaitEvent("OnBroadcastEnded");

        // An unknown address returns false; dropping a joined phone reopens listening, hence a
        // second OnBroadcastStarted.
        assertFalse(UnityEventReceiver.DisconnectClient("99:99:99:99:99:99"));
        assertTrue(UnityEventReceiver.DisconnectClient(PHONE));
        assertTrue(awaitEvent("Server_OnClientDisconnected").startsWith("One|" + PHONE + "|"));
        assertEquals(2, count("Unity.OnBroadcastStarted()"));

        assertTrue(UnityEventReceiver.StopServer());
        awaitEvent("OnServerStopped");
        // StopServer disconnects the phone still joined, reported once.
        assertEquals(1, count("Unity.Server_OnClientDisconnected(Two|" + OTHER + "|"));
    }

    @Test
    public void onlyAHostListens()
    {
        init();
        // Both calls return false without a server; while hosting, stopping and starting again
        // give a second OnBroadcastStarted.
        assertFalse(UnityEventReceiver.StartListening());
        assertFalse(UnityEventReceiver.StopListening());
        UnityEventReceiver.StartServer(5000);
        assertTrue(UnityEventReceiver.StopListening());
        awaitEvent("OnBroadcastEnded");
        assertTrue(UnityEventReceiver.StartListening());
        assertEquals(2, count("Unity.OnBroadcastStarted()"));
    }

    @Test
    public void aPhoneThatComesBackWithItsTokenJoins()
    {
        init();
        // Listening for a token needs a running server, and a second listen on the same token
        // returns false.
        assertFalse(UnityEventReceiver.StartListeningForReconnection("42"));
        UnityEventReceiver.StartServer(5000);
        assertTrue(UnityEventReceiver.StartListeningForReconnection("42"));
        assertFalse(UnityEventReceiver.StartListeningForReconnection("42"));

        join(server().reconnectionThreads.get(GAME + "42"), phone("Back", PHONE));
        assertTrue(awaitEvent("Server_OnClientConnected").startsWith("Back|" + PHONE + "|5000|"));
        // The first stop succeeds and a repeated one returns false.
        assertTrue(UnityEventReceiver.StopListeningForReconnection("42"));
        assertFalse(UnityEventReceiver.StopListeningForReconnection("42"));

        UnityEventReceiver.StartListeningForReconnection("43");
        BluetoothServerAcceptThreadBase waiting = server().reconnectionThreads.get(GAME + "43");
        UnityEventReceiver.StopServer();
        // Stopping the server ends token listeners too.
        assertFalse(waiting.IsBroadcasting());
    }

    @Test
    public void makePublicAsksForTheDiscoverableDurationWhileHosting()
    {
        init();
        UnityEventReceiver.MakePublic();
        // Without a server, MakePublic starts no request.
        assertNull(shadowOf(unity).getNextStartedActivityForResult());

        UnityEventReceiver.SetDiscoverabilityDuration(120);
        UnityEventReceiver.StartServer(5000);
        UnityEventReceiver.MakePublic();
        Activity asking = subActivity();
        ShadowActivity.IntentForResult request = shadowOf(asking).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.intent.getAction());
        assertEquals(120, request.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        // The system answers a discoverable request with the duration as its result code, which
        // the plug-in reports as "120".
        shadowOf(asking).receiveResult(request.intent, 120, null);
        assertEquals("120", awaitEvent("OnGameBecamePublic"));

        UnityEventReceiver.MakePublic();
        // While already public, MakePublic reports -1 instead of asking again.
        assertEquals(1, count("Unity.OnGameBecamePublic(-1)"));
        // Once 120 seconds of looper time pass, the game is reported private.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        awaitEvent("OnGameBecamePrivate");

        UnityEventReceiver.MakePublic();
        asking = subActivity();
        request = shadowOf(asking).getNextStartedActivityForResult();
        // A cancelled answer is reported as OnMakeGamePublicFailed.
        shadowOf(asking).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        awaitEvent("OnMakeGamePublicFailed");
    }
}
