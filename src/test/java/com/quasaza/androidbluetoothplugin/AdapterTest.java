package com.quasaza.androidbluetoothplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quasaza.UnityHost;
import com.quasaza.unitycommunication.UnityEventReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;

public class AdapterTest extends UnityHost
{
    @Test
    public void initBluetoothReportsTheAdapter()
    {
        assertTrue(init());
        assertEquals("", awaitEvent("OnAdapterEnabled"));
        assertEquals("Host", UnityEventReceiver.GetDeviceName());

        UnityEventReceiver.CloseBluetoothManager();
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(init());
        awaitEvent("OnBluetoothUnsupported");
    }
}
