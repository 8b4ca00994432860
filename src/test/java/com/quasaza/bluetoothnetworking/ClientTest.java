/*
 * Checks the plug-in's client side through UnityEventReceiver: discovery, TryJoin and
 * TryJoinThenHost, ConnectToDevice, ReconnectToDevice, and the client connection timeout. The
 * remote phones are Robolectric Bluetooth devices. Tests that need a host to turn down or ignore
 * the game's connection run with ShadowHostPhone, whose static sets are filled before init and
 * cleared before every test. publicScanFinds plays the radio's scan. connectAttemptStarts and
 * connectThreadsEnd link the main looper, which the tests drive, with the plug-in's own connect
 * threads, which they reach through client() by reflection.
 */
package com.quasaza.bluetoothnetworking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;

import com.quasaza.UnityHost;
import com.quasaza.androidbluetoothplugin.BluetoothManager;
import com.quasaza.bluetooththreads.BluetoothClientConnectThread;
import com.quasaza.unitycommunication.UnityEventReceiver;
import com.quasaza.utility.Utility;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.net.DatagramSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClientTest extends UnityHost
{
    /**
     * Three addresses with distinct first bytes, one for each host a test may need.
     */
    static final String A = "0A:00:00:00:00:01";
    static final String B = "0B:00:00:00:00:02";
    static final String C = "0C:00:00:00:00:03";

    /**
     * Robolectric's phone, which answers every connection; one in refusing answers discovery
     * probes but turns the game's connection down, as a phone that hosts no game does, and one in
     * silent never answers the game's connection.
     */
    @Implements(BluetoothDevice.class)
    public static class ShadowHostPhone extends ShadowBluetoothDevice
    {
        /**
         * refusing and silent hold addresses of phones that turn down or ignore the game's
         * connection. refused records each turned-down attempt in order, with repeats kept, so a
         * test can count how often each host was tried.
         */
        static final Set<String> refusing = ConcurrentHashMap.newKeySet();
        static final Set<String> silent = ConcurrentHashMap.newKeySet();
        static final List<String> refused = new CopyOnWriteArrayList<>();
        @RealObject BluetoothDevice device;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException
        {
            // The @Direct reflector call runs BluetoothDevice's own method, so the socket is an
            // ordinary shadowed one before this method alters it.
            BluetoothSocket socket = reflector(PhoneReflector.class, device).createInsecureRfcommSocketToServiceRecord(uuid);
            // Only a connection on the game's UUID, hashed from GAME, is altered; a socket for any
            // other UUID is returned as built.
            if (uuid.equals(Utility.GetUUIDFromAnyString(GAME)))
            {
                if (refusing.contains(device.getAddress()))
                {
                    refused.add(device.getAddress());
                    // Closing the socket before handing it over is how this shadow turns the
                    // connection down.
                    socket.close();
                }
                if (silent.contains(device.getAddress()))
                {
                    // A retry comes from the failed attempt's thread, which cancelled itself, and
                    // blockConnect takes a semaphore that an interrupted thread can't.
                    boolean cancelled = Thread.interrupted();
                    // blockConnect makes the socket's connect wait until a test calls
                    // unblockConnect, the way a phone that doesn't answer would.
                    shadowOf(socket).blockConnect();
                    // The interrupt taken off by Thread.interrupted is put back, so the retrying
                    // thread's cancellation isn't lost.
                    if (cancelled)
                        Thread.currentThread().interrupt();
                }
            }
            return socket;
        }

        @ForType(BluetoothDevice.class)
        interface PhoneReflector
        {
            @Direct
            BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException;
        }
    }

    /**
     * The sets are static and outlive each test, so they are emptied before each one.
     */
    @Before
    public void noPhoneRefuses()
    {
        ShadowHostPhone.refusing.clear();
        ShadowHostPhone.silent.clear();
        ShadowHostPhone.refused.clear();
    }

    /** Waits for the public stage of the discovery, lets the scan find these phones, and ends it. */
    void publicScanFinds(BluetoothDevice... found)
    {
        // The public scan starts on the plug-in's own schedule, so the looper is run with 10 ms
        // sleeps until the adapter reports discovering, for at most 500 rounds.
        for (int i = 0; i < 500 && !adapter.isDiscovering(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        assertTrue("The public scan never started.", adapter.isDiscovering());
        for (BluetoothDevice device : found)
            unity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Moving the main looper's clock on 4 seconds runs what the plug-in posted for that span,
        // which is what ends the scan here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    /** The client that UnityEventReceiver's calls reach. */
    static BluetoothClient client()
    {
        // Reached by reflection through the manager's connectionHandler, so each call returns
        // whatever client instance is current.
        return field(field(BluetoothManager.getInstance(), "connectionHandler"), "clientConnectionHandler");
    }

    /** Runs the main looper until the client's connect attempt has started. */
    static void connectAttemptStarts()
    {
        // connectionThread is the client's current connect thread; the loop stops once that thread
        // is alive or after 500 rounds.
        for (int i = 0; i < 500 && !client().connectionThread.isAlive(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    /** Waits for the connect threads, which report on their own thread, to have done so. */
    static void connectThreadsEnd() throws InterruptedException
    {
        // Each connect thread found by name is joined for up to 5 seconds, so reports they send
        // from their own threads are in before the test asserts.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("BluetoothClientConnectThread"))
                thread.join(5000);
    }

    @Test
    public void aDiscoveryWhosePublicScanFindsNobodyEndsAndRunsAgain()
    {
        BluetoothDevice paired = phone("Paired", A);
        // The bonded phone is reported even though the public scan finds nobody, once per run, so
        // after run 1 the counts are 1 and after run 2 they are 2.
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        init();
        for (int run = 1; run <= 2; run++)
        {
            assertTrue(UnityEventReceiver.StartDiscovery());
            publicScanFinds();
            awaitEvent("OnDiscoveryEnded");
            assertEquals(run, count("Unity.OnDeviceDiscovered(Paired|" + A + ")"));
            assertEquals(run, count("Unity.OnDiscoveryEnded()"));
        }
    }

    @Test
    public void connectToDeviceRefusesAPhoneWithoutName()
    {
        init();
        // No device with that address was given a name, so the plug-in refuses the connection and
        // returns false.
        assertFalse(UnityEventReceiver.ConnectToDevice("Ghost|99:99:99:99:99:99", 5000));
    }

    @Test
    @Config(shadows = ShadowHostPhone.class)
    public void tryJoinGoesOnToTheNextHostWhenTheFirstRefuses() throws Exception
    {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler collects exceptions thrown on any thread, so a crash on a connect
        // thread fails the check below; finally restores the handler that was there before.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        try
        {
            // A turns the game's connection down and B accepts it.
            ShadowHostPhone.refusing.add(A);
            init();
            assertTrue(UnityEventReceiver.TryJoin(5000));
            publicScanFinds(phone("Host A", A), phone("Host B", B));
            // OnTryJoinEnded carries "1" when the join succeeded; refused shows A was tried once
            // before B.
            assertEquals("1", awaitEvent("OnTryJoinEnded"));
            assertTrue(awaitEvent("Client_OnConnectedToServer").startsWith("Host B|" + B + "|5000|"));
            assertEquals(Collections.singletonList(A), ShadowHostPhone.refused);
            connectThreadsEnd();
            assertEquals(Collections.emptyList(), crashes);
        }
        finally
        {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void discoveryReportsEachPhoneOnceUntilStopped()
    {
        BluetoothDevice paired = phone("Paired", A);
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        init();
        // StopDiscovery returns false while no discovery runs.
        assertFalse(UnityEventReceiver.StopDiscovery());
        assertTrue(UnityEventReceiver.StartDiscovery());
        awaitEvent("OnDiscoveryStarted");
        // The paired phone is also found by the scan, yet each phone is reported once.
        publicScanFinds(paired, phone("Nearby", B));
        awaitEvent("OnDiscoveryEnded");
        assertEquals(1, count("Unity.OnDeviceDiscovered(Paired|" + A + ")"));
        assertEquals(1, count("Unity.OnDeviceDiscovered(Nearby|" + B + ")"));

        assertTrue(UnityEventReceiver.StartDiscovery());
        assertTrue(UnityEventReceiver.StopDiscovery());
        // The stop is counted without running the looper: the first run's end plus this one makes
        // 2.
        assertEquals(2, count("Unity.OnDiscoveryEnded()"));
    }

    @Test
    public void connectToDeviceCarriesDatagramsUntilStopClient() throws Exception
    {
        init();
        // "Host|" has an empty address, so the connect fails and the event echoes the whole
        // argument.
        assertFalse(UnityEventReceiver.ConnectToDevice("Host|", 5000));
        assertEquals("Host|", awaitEvent("Client_OnConnectToServerFailed"));

        DatagramSocket unityUdp = unityUdp();
        int unityPort = unityUdp.getLocalPort();
        phone("Host", A);
        assertTrue(UnityEventReceiver.ConnectToDevice("Host|" + A, unityPort));
        String connected = awaitEvent("Client_OnConnectedToServer");
        String[] info = connected.split("\\|");
        // The message is name|address|Unity's UDP port|the plug-in's own UDP port; info[3] is
        // where Unity sends datagrams.
        assertEquals("Host|" + A + "|" + unityPort, info[0] + "|" + info[1] + "|" + info[2]);
        BluetoothSocket link = link(A);
        // 0,1 is a two-byte big-endian length of 1 followed by the payload 6; only the payload
        // reaches Unity's UDP socket.
        write(link, 0, 1, 6);
        assertUdp(unityUdp, 6);
        sendUdp(unityUdp, Integer.parseInt(info[3]), 7);
        // The datagram 7 goes out over Bluetooth behind the header 0,1.
        assertArrayEquals(bytes(0, 1, 7), read(link, 3));

        UnityEventReceiver.StopClient();
        // The disconnect event repeats the message the connect event carried.
        assertEquals(connected, awaitEvent("Client_OnDisconnectedFromServer"));
    }

    @Test
    public void reconnectToDeviceMeetsTheHostOnTheTokensUuid() throws Exception
    {
        init();
        // A server in this same plug-in exposes the UUID its listener for token "42" uses; its
        // thread is keyed by GAME plus the token, and the UUID sits in the socket's inner mSocket.
        UnityEventReceiver.StartServer(5000);
        UnityEventReceiver.StartListeningForReconnection("42");
        BluetoothServerSocket hostSide = field(server().reconnectionThreads.get(GAME + "42"), "socket");
        ParcelUuid hostUuid = field(field(hostSide, "mSocket"), "mUuid");
        UnityEventReceiver.StopServer();

        // An address with no known phone makes ReconnectToDevice return false.
        assertFalse(UnityEventReceiver.ReconnectToDevice("99:99:99:99:99:99", 5000, "42"));
        DatagramSocket unityUdp = unityUdp();
        phone("Host", A);
        assertTrue(UnityEventReceiver.ReconnectToDevice(A, unityUdp.getLocalPort(), "42"));
        assertTrue(awaitEvent("Client_OnReconnectedToServer").startsWith("Host|" + A + "|" + unityUdp.getLocalPort() + "|"));
        BluetoothSocket link = link(A);
        // The client's socket carries the same UUID the host listened on for that token.
        assertEquals(hostUuid, field(link, "mUuid"));
        write(link, 0, 1, 6);
        assertUdp(unityUdp, 6);
    }

    @Test
    @Config(shadows = ShadowHostPhone.class)
    public void tryJoinThenHostTriesEachHostTwiceThenHosts()
    {
        // All three hosts refuse, so TryJoinThenHost ends with "0" and then hosts a game.
        ShadowHostPhone.refusing.addAll(Arrays.asList(A, B, C));
        init();
        assertTrue(UnityEventReceiver.TryJoinThenHost(5000));
        publicScanFinds(phone("Host A", A), phone("Host B", B), phone("Host C", C));
        assertEquals("0", awaitEvent("OnTryJoinEnded"));
        // A was tried once, then B and C twice each, in that order.
        assertEquals(Arrays.asList(A, B, B, C, C), ShadowHostPhone.refused);
        awaitEvent("OnServerStarted");
        // The last refused attempt's timeout leaves the game it hosts alone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        UnityEventReceiver.StopServer();
        awaitEvent("OnServerStopped");
    }

    @Test
    @Config(shadows = ShadowHostPhone.class)
    public void aFailedJoinAttemptsTimeoutLeavesTheNextAttemptAlone() throws Exception
    {
        ShadowHostPhone.silent.addAll(Arrays.asList(A, B));
        init();
        // Timeout 2 with both hosts silent. At 1 s, A's socket is closed and B is tried. At 2.5 s,
        // A's 2 s timeout has passed while B is 1.5 s in. B is then unblocked, and "1" shows that
        // A's timeout left B's attempt alone.
        UnityEventReceiver.SetClientConnectionTimeout(2);
        assertTrue(UnityEventReceiver.TryJoin(5000));
        publicScanFinds(phone("Host A", A), phone("Host B", B));
        connectAttemptStarts();
        BluetoothClientConnectThread first = client().connectionThread;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Host A turns the connection down a second in, and B is tried while A's timeout runs.
        ((BluetoothSocket) field(first, "socket")).close();
        // Waiting for A's thread to end puts the failure and B's start before the clock moves on.
        first.join(5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        shadowOf((BluetoothSocket) field(client().connectionThread, "socket")).unblockConnect();
        assertEquals("1", awaitEvent("OnTryJoinEnded"));
    }

    @Test
    @Config(shadows = ShadowHostPhone.class)
    public void tryJoinGoesOnToTheNextHostWhenTheFirstNeverAnswers()
    {
        ShadowHostPhone.silent.add(A);
        init();
        assertTrue(UnityEventReceiver.TryJoin(5000));
        publicScanFinds(phone("Host A", A), phone("Host B", B));
        connectAttemptStarts();
        // The test expects 5 seconds of looper time to pass the default timeout, after which B is
        // tried and joined.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("1", awaitEvent("OnTryJoinEnded"));
        assertTrue(awaitEvent("Client_OnConnectedToServer").startsWith("Host B|" + B + "|"));
    }

    @Test
    public void tryJoinWithNoHostEndsWithoutHosting()
    {
        init();
        assertTrue(UnityEventReceiver.TryJoin(5000));
        publicScanFinds();
        assertEquals("0", awaitEvent("OnTryJoinEnded"));
        // With no host found, TryJoin, unlike TryJoinThenHost, starts no server.
        assertFalse(events().contains("OnServerStarted"));
    }

    @Test
    @Config(shadows = ShadowHostPhone.class)
    public void aConnectionThatHangsIsGivenUpAfterTheClientTimeout()
    {
        ShadowHostPhone.silent.add(A);
        init();
        UnityEventReceiver.SetClientConnectionTimeout(2);
        assertEquals(2, UnityEventReceiver.GetClientConnectionTimeout());
        phone("Host", A);
        assertTrue(UnityEventReceiver.ConnectToDevice("Host|" + A, 5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A second connect is refused 1 s in, while the first is still under way; by 2 s the
        // 2-second timeout has given the first up, so a new connect to A succeeds once A answers.
        assertFalse(UnityEventReceiver.ConnectToDevice("Host|" + A, 5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        ShadowHostPhone.silent.clear();
        assertTrue(UnityEventReceiver.ConnectToDevice("Host|" + A, 5000));
        awaitEvent("Client_OnConnectedToServer");
    }

    @Test
    @Config(shadows = ShadowHostPhone.class)
    public void stopClientEndsAConnectionStillUnderWay() throws Exception
    {
        ShadowHostPhone.silent.add(A);
        init();
        assertTrue(UnityEventReceiver.ConnectToDevice("Host|" + phone("Host", A).getAddress(), 5000));
        BluetoothSocket underWay = field(client().connectionThread, "socket");
        UnityEventReceiver.StopClient();
        // The attempt is stopped before its connect is let through, so finishing it afterwards
        // sends no connected event.
        shadowOf(underWay).unblockConnect();
        connectThreadsEnd();
        assertEquals(0, count("Unity.Client_OnConnectedToServer("));
        // The given-up attempt's timeout leaves a game hosted meanwhile alone.
        assertTrue(UnityEventReceiver.StartServer(5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        UnityEventReceiver.StopServer();
        awaitEvent("OnServerStopped");
    }

    @Test
    public void stopConnectionAndCloseStopWhateverRuns()
    {
        init();
        Object manager = UnityEventReceiver.GetBluetoothManager();
        assertSame(BluetoothManager.getInstance(), manager);
        UnityEventReceiver.StartServer(5000);
        // StopConnection ends whatever runs: the server first, then the discovery.
        UnityEventReceiver.StopConnection();
        awaitEvent("OnServerStopped");
        UnityEventReceiver.StartDiscovery();
        UnityEventReceiver.StopConnection();
        awaitEvent("OnDiscoveryEnded");
        phone("Host", A);
        UnityEventReceiver.ConnectToDevice("Host|" + A, 5000);
        awaitEvent("Client_OnConnectedToServer");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Four more seconds after the connect bring no second OnDiscoveryEnded from the discovery
        // already stopped.
        assertEquals(1, count("Unity.OnDiscoveryEnded()"));

        UnityEventReceiver.CloseBluetoothManager();
        awaitEvent("Client_OnDisconnectedFromServer");
        // Closing drops the manager instance; the following init builds a new one and reports the
        // adapter a second time.
        assertNotSame(manager, UnityEventReceiver.GetBluetoothManager());
        assertTrue(init());
        assertEquals(2, count("Unity.OnAdapterEnabled()"));
    }

    @Test
    public void aConnectAfterATryJoinIsNotPartOfIt() throws Exception
    {
        init();
        assertTrue(UnityEventReceiver.TryJoin(5000));
        publicScanFinds(phone("Host A", A));
        assertEquals("1", awaitEvent("OnTryJoinEnded"));
        UnityEventReceiver.StopClient();
        awaitEvent("Client_OnDisconnectedFromServer");

        assertTrue(UnityEventReceiver.ConnectToDevice("Host B|" + phone("Host B", B).getAddress(), 5000));
        awaitEvent("Client_OnConnectedToServer(Host B");
        connectThreadsEnd();
        // The plain ConnectToDevice after the stopped TryJoin adds no second OnTryJoinEnded.
        assertEquals(1, count("Unity.OnTryJoinEnded("));
    }
}
