/*
 * Tests the plug-in's settings and helper types, driving them through UnityEventReceiver's static
 * entry points and the test helpers inherited from UnityHost, under Robolectric's shadows. The
 * first two tests call init() before touching the receiver. The others build settings, connection
 * info and devices directly. Log output is checked through ShadowLog, and device names through
 * shadowOf.
 */
package com.quasaza.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.util.Log;

import com.quasaza.UnityHost;
import com.quasaza.androidbluetoothplugin.BluetoothManager;
import com.quasaza.bluetoothnetworking.BTDevice;
import com.quasaza.unitycommunication.UnityEventReceiver;
import com.quasaza.utility.Utility;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.UUID;

public class SettingsTest extends UnityHost
{
    /**
     * Address given to the fake phone that the connection and device tests build with phone().
     */
    static final String PHONE = "22:33:44:55:66:77";

    @Test
    public void thePrivateTeamKeyMakesTheGamesUuidsWhileNothingRuns()
    {
        init();
        assertTrue(UnityEventReceiver.SetPrivateTeamKey("abc"));
        BluetoothSettings settings = field(BluetoothManager.getInstance(), "settings");
        // The game's UUID comes from "Tanks" plus the key, and the discovery UUID from the same
        // string plus "SECURE".
        assertEquals(Utility.GetUUIDFromAnyString("Tanksabc"), settings.getUUID());
        assertEquals(Utility.GetUUIDFromAnyString("TanksabcSECURE"), settings.getDiscoveryUUID());

        // Once a server has run, the key is refused while it runs; after StopServer, connecting to
        // a device also makes it refuse. The UUID stays the one made from "abc".
        UnityEventReceiver.StartServer(5000);
        assertFalse(UnityEventReceiver.SetPrivateTeamKey("xyz"));
        UnityEventReceiver.StopServer();
        phone("Host", PHONE);
        UnityEventReceiver.ConnectToDevice("Host|" + PHONE, 5000);
        assertFalse(UnityEventReceiver.SetPrivateTeamKey("xyz"));
        assertEquals(Utility.GetUUIDFromAnyString("Tanksabc"), settings.getUUID());
    }

    @Test
    public void verboseLinesAreWrittenOnlyWhileSwitchedOn()
    {
        init();
        // Each call returns the state just set, so false here and true below.
        assertFalse(UnityEventReceiver.SetVerboseLogging(false));
        ShadowLog.clear();
        UnityEventReceiver.IsBluetoothEnabled();
        UnityEventReceiver.StopDiscovery();
        assertTrue(ShadowLog.getLogsForTag("BT_EVENT_RECEIVER").isEmpty());
        // With verbose off, StopDiscovery still writes a warning under the connection handler's
        // tag.
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("BT_CONN_HANDLER").get(0).type);

        assertTrue(UnityEventReceiver.SetVerboseLogging(true));
        UnityEventReceiver.IsBluetoothEnabled();
        // Verbose is switched off again before the log is read; the first line under that tag is
        // the verbose check.
        UnityEventReceiver.SetVerboseLogging(false);
        ShadowLog.LogItem checking = ShadowLog.getLogsForTag("BT_EVENT_RECEIVER").get(0);
        assertEquals(Log.VERBOSE, checking.type);
        assertEquals("Checking bluetooth adapter state.", checking.msg);
    }

    @Test
    public void settingsCrossAParcelWithTheirGameUuidAndMaxPlayers()
    {
        UUID game = UUID.randomUUID();
        BluetoothSettings settings = new BluetoothSettings(game, UUID.randomUUID());
        settings.SetMaxPlayerCount(6);
        Parcel parcel = Parcel.obtain();
        settings.writeToParcel(parcel, 0);
        // The read must start at the beginning of the parcel, or createFromParcel would read past
        // the written data.
        parcel.setDataPosition(0);
        BluetoothSettings copy = BluetoothSettings.CREATOR.createFromParcel(parcel);
        assertEquals(game, copy.getUUID());
        assertEquals(6, copy.getMaxPlayer());
        // Only the game UUID and player count are written, so the discovery UUID comes back null.
        assertNull(copy.getDiscoveryUUID());
    }

    @Test
    public void connectionIdsCountFromZeroAgainAfterAReset()
    {
        BluetoothDevice phone = phone("Phone", PHONE);
        BluetoothConnectionInfo.ResetConnectionsInfo();
        // The message is name|address|port|port|id, and the id counts up per instance: 0 here,
        // then 1.
        assertEquals("Phone|" + PHONE + "|5000|5001|0", new BluetoothConnectionInfo(phone, 5000, 5001).toUnityMessage());
        assertTrue(new BluetoothConnectionInfo(phone, 5000, 5001).toUnityMessage().endsWith("|1"));
        BluetoothConnectionInfo.ResetConnectionsInfo();
        assertTrue(new BluetoothConnectionInfo(phone, 5000, 5001).toUnityMessage().endsWith("|0"));
    }

    @Test
    public void devicesAreTheSameOnlyWithTheSameAddressAndName()
    {
        BluetoothDevice phone = phone("Phone", PHONE);
        BTDevice seen = new BTDevice(phone);
        assertEquals(seen, new BTDevice(phone));
        assertNotEquals(seen, new BTDevice(phone("Phone", "22:33:44:55:66:88")));
        // Renaming the shadowed device changes a new BTDevice's name, so equality checks both name
        // and address.
        shadowOf(phone).setName("Renamed");
        assertNotEquals(seen, new BTDevice(phone));
    }
}
