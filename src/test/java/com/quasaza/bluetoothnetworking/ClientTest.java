package com.quasaza.bluetoothnetworking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.quasaza.UnityHost;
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
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClientTest extends UnityHost
{
    static final String A = "0A:00:00:00:00:01";
    static final String B = "0B:00:00:00:00:02";

    /**
     * Robolectric's phone, which answers every connection; one in refusing answers discovery
     * probes but turns the game's connection down, as a phone that hosts no game does.
     */
    @Implements(BluetoothDevice.class)
    public static class ShadowHostPhone extends ShadowBluetoothDevice
    {
        static final Set<String> refusing = ConcurrentHashMap.newKeySet();
        static final List<String> refused = new CopyOnWriteArrayList<>();
        @RealObject BluetoothDevice device;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException
        {
            BluetoothSocket socket = reflector(PhoneReflector.class, device).createInsecureRfcommSocketToServiceRecord(uuid);
            if (uuid.equals(Utility.GetUUIDFromAnyString(GAME)) && refusing.contains(device.getAddress()))
            {
                refused.add(device.getAddress());
                socket.close();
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

    @Before
    public void noPhoneRefuses()
    {
        ShadowHostPhone.refusing.clear();
        ShadowHostPhone.refused.clear();
    }

    /** Waits for the public stage of the discovery, lets the scan find these phones, and ends it. */
    void publicScanFinds(BluetoothDevice... found)
    {
        for (int i = 0; i < 500 && !adapter.isDiscovering(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        assertTrue("The public scan never started.", adapter.isDiscovering());
        for (BluetoothDevice device : found)
            unity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    @Test
    public void aDiscoveryWhosePublicScanFindsNobodyEndsAndRunsAgain()
    {
        BluetoothDevice paired = phone("Paired", A);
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
        assertFalse(UnityEventReceiver.ConnectToDevice("Ghost|99:99:99:99:99:99", 5000));
    }

    @Test
    @Config(shadows = ShadowHostPhone.class)
    public void tryJoinGoesOnToTheNextHostWhenTheFirstRefuses() throws Exception
    {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        try
        {
            ShadowHostPhone.refusing.add(A);
            init();
            assertTrue(UnityEventReceiver.TryJoin(5000));
            publicScanFinds(phone("Host A", A), phone("Host B", B));
            assertEquals("1", awaitEvent("OnTryJoinEnded"));
            assertTrue(awaitEvent("Client_OnConnectedToServer").startsWith("Host B|" + B + "|5000|"));
            assertEquals(Collections.singletonList(A), ShadowHostPhone.refused);
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (thread.getName().equals("BluetoothClientConnectThread"))
                    thread.join(5000);
            assertEquals(Collections.emptyList(), crashes);
        }
        finally
        {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
