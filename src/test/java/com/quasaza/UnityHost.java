package com.quasaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.quasaza.androidbluetoothplugin.BluetoothManager;
import com.quasaza.androidbluetoothplugin.BluetoothManagerActivity;
import com.quasaza.bluetoothnetworking.BluetoothServer;
import com.quasaza.bluetooththreads.BluetoothCommunicationThread;
import com.quasaza.bluetooththreads.BluetoothServerAcceptThreadBase;
import com.quasaza.unitycommunication.UnityEventReceiver;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Plays Unity's part for the tests: an activity in UnityPlayer.currentActivity, a radio that is on
 * with a name, and the messages UnityPlayer prints, read back as the events Unity receives. The
 * other phones are Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityHost
{
    protected static final String GAME = "Tanks";
    protected Activity unity;
    protected BluetoothAdapter adapter;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream console;

    @Before
    public void startUnity()
    {
        console = System.out;
        System.setOut(new PrintStream(printed, true));
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;
        shadowOf(unity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        adapter.setName("Host");
    }

    @After
    public void closeUnity()
    {
        UnityEventReceiver.CloseBluetoothManager();
        System.setOut(console);
    }

    /** The events Unity received so far, one "object.method(message)" a line. */
    protected String events()
    {
        return printed.toString();
    }

    protected int count(String event)
    {
        return events().split(java.util.regex.Pattern.quote(event), -1).length - 1;
    }

    /**
     * Runs the main looper until Unity has received the event, and returns the line's message. The
     * method may carry the start of the message too, as in "OnDeviceDiscovered(Phone".
     */
    protected String awaitEvent(String method)
    {
        String start = "Unity." + (method.contains("(") ? method : method + "(");
        for (int i = 0; i < 1000; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            for (String line : events().split("\n"))
                if (line.startsWith(start))
                    return line.substring(line.indexOf('(') + 1, line.lastIndexOf(')'));
            sleep(10);
        }
        fail("Unity never received " + method + ". It received:\n" + events());
        return null;
    }

    protected boolean init()
    {
        return UnityEventReceiver.InitBluetooth(GAME, "Unity");
    }

    /** A named phone within the radio's reach. */
    protected BluetoothDevice phone(String name, String address)
    {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name)
    {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass())
        {
            try
            {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            }
            catch (NoSuchFieldException e)
            {
                // declared higher up
            }
            catch (IllegalAccessException e)
            {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("No field " + name + " in " + owner.getClass());
    }

    /** The server that UnityEventReceiver's calls reach. */
    protected BluetoothServer server()
    {
        return field(field(BluetoothManager.getInstance(), "connectionHandler"), "serverConnectionHandler");
    }

    /** The phone connects to the socket that the accept thread listens on. */
    protected BluetoothSocket join(BluetoothServerAcceptThreadBase accept, BluetoothDevice phone)
    {
        BluetoothServerSocket listening = field(accept, "socket");
        return shadowOf(listening).deviceConnected(phone);
    }

    /** The Bluetooth socket that the plug-in's running communication thread with that phone carries. */
    protected BluetoothSocket link(String address)
    {
        for (int i = 0; i < 500; i++)
        {
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (thread.getName().equals("BluetoothCommunicationThread[" + address + "]")
                        && ((BluetoothCommunicationThread) thread).IsRunning())
                    return field(thread, "bluetoothSocket");
            sleep(10);
        }
        throw new AssertionError("No communication thread for " + address);
    }

    /** The other phone writes these bytes to the plug-in over the Bluetooth link. */
    protected static void write(BluetoothSocket link, int... bytes) throws Exception
    {
        shadowOf(link).getInputStreamFeeder().write(bytes(bytes));
        shadowOf(link).getInputStreamFeeder().flush();
    }

    /** The next n bytes that the plug-in wrote to the other phone over the Bluetooth link. */
    protected static byte[] read(BluetoothSocket link, int n) throws Exception
    {
        InputStream sink = shadowOf(link).getOutputStreamSink();
        for (int i = 0; i < 500 && sink.available() < n; i++)
            sleep(10);
        if (sink.available() < n)
            fail("Only " + sink.available() + " of " + n + " bytes came over Bluetooth.");
        byte[] bytes = new byte[n];
        new DataInputStream(sink).readFully(bytes);
        return bytes;
    }

    /** Unity's UDP socket on this machine, where the plug-in forwards what the phones send. */
    protected static DatagramSocket unityUdp() throws Exception
    {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        socket.setSoTimeout(5000);
        return socket;
    }

    protected static void sendUdp(DatagramSocket from, int port, int... bytes) throws Exception
    {
        from.send(new DatagramPacket(bytes(bytes), bytes.length, InetAddress.getLoopbackAddress(), port));
    }

    protected static void assertUdp(DatagramSocket socket, int... expected) throws Exception
    {
        DatagramPacket packet = new DatagramPacket(new byte[65000], 65000);
        socket.receive(packet);
        assertEquals(Arrays.toString(bytes(expected)),
                Arrays.toString(Arrays.copyOf(packet.getData(), packet.getLength())));
    }

    protected static byte[] bytes(int... values)
    {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            bytes[i] = (byte) values[i];
        return bytes;
    }

    /** The BluetoothManagerActivity that the plug-in started from Unity's activity, created. */
    protected Activity subActivity()
    {
        Intent started = shadowOf(unity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(BluetoothManagerActivity.class, started).setup().get();
    }

    protected static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
