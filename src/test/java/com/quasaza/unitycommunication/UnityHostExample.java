package com.quasaza.unitycommunication;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Plays Unity's part once, under Robolectric, with its shadows as the radio and the other phones.
 * The test suite passes it over; the README's command runs it. Each event Unity would receive comes
 * out on the console through the UnityPlayer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void playUnitysPart() throws Exception
    {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(UnityPlayer.currentActivity.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        adapter.setName("Host phone");
        BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(paired).setName("Paired phone");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        BluetoothDevice nearby = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(nearby).setName("Nearby phone");

        System.out.println("InitBluetooth: " + UnityEventReceiver.InitBluetooth("Tanks", "BluetoothReceiver"));
        System.out.println("GetDeviceName: " + UnityEventReceiver.GetDeviceName());
        System.out.println("StartServer: " + UnityEventReceiver.StartServer(5000));
        System.out.println("StopServer: " + UnityEventReceiver.StopServer());

        System.out.println("StartDiscovery: " + UnityEventReceiver.StartDiscovery());
        runMainLooper(1000);
        // The radio's public scan finds the nearby phone.
        UnityPlayer.currentActivity.sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, nearby));
        runMainLooper(5000);

        System.out.println("ConnectToDevice: " + UnityEventReceiver.ConnectToDevice("Nearby phone|66:77:88:99:AA:BB", 5001));
        runMainLooper(1000);
        UnityEventReceiver.StopConnection();
        UnityEventReceiver.CloseBluetoothManager();
    }

    /** Lets the main looper run as Android would, for about that long. */
    private static void runMainLooper(long millis) throws InterruptedException
    {
        for (long waited = 0; waited < millis; waited += 10)
        {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }
}
