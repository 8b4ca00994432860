/*
 * Runs a daemon thread that accepts incoming RFCOMM connections on a Bluetooth server socket and
 * hands each accepted socket to a subclass. StartListening must run before start(), because run()
 * returns at once while the socket is null. run() then loops on a blocking accept(), calling
 * OnConnectionSuccessful for each connection or OnConnectionFailed on an IOException.
 * StopListening closes the server socket, which makes a blocked accept() throw. The two atomic
 * flags tell the loop whether that failure came from a deliberate close.
 */
package com.quasaza.bluetooththreads;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.quasaza.bluetoothnetworking.IBluetoothConnectionEventListener;
import com.quasaza.logging.Logger;
import com.quasaza.settings.BluetoothSettings;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BluetoothServerAcceptThreadBase extends Thread
{
    static String LOG_FILTER = "BT_ACCEPT_THREAD_BASE";
    BluetoothSettings settings;
    IBluetoothConnectionEventListener listener;

    BluetoothServerSocket socket;

    /**
     * True from a successful StartListening until the next StopListening.
     */
    AtomicBoolean serverIsBroadcasting = new AtomicBoolean(false);
    /**
     * Set when StopListening starts closing, so run() treats the resulting accept failure as a
     * shutdown; StartListening clears it.
     */
    AtomicBoolean socketIsClosing = new AtomicBoolean(false);

    public BluetoothServerAcceptThreadBase(IBluetoothConnectionEventListener listener,String threadType)
    {
        super(threadType);
        this.listener = listener;
        // The adapter and broadcast name used by StartListening are read from these settings.
        settings = this.listener.getSetting();
        this.setDaemon(true);
    }

    public boolean IsBroadcasting()
    {
        return serverIsBroadcasting.get();
    }

    abstract void OnConnectionFailed();

    abstract void OnConnectionSuccessful(BluetoothSocket socket);


    /////////////////////////
    ///    Thread part    ///
    /////////////////////////

    public boolean StartListening(UUID uuid)
    {
        Logger.v(LOG_FILTER,"Starting to listen for connections.");
        // Restarting closes the previous server socket first, so at most one is open.
        if(serverIsBroadcasting.get())
        {
            StopListening();
        }

        socketIsClosing.set(false);

        try
        {
            Logger.v(LOG_FILTER, "UUID = " + uuid.toString());

            // Registers a service record under the broadcast name and UUID; clients connecting
            // with the same UUID reach this socket.
            this.socket = settings.getAdapter().listenUsingInsecureRfcommWithServiceRecord(settings.getBroadCastName(), uuid);
        } catch (IOException connectException)
        {
            Logger.e(LOG_FILTER, "Could not start listening.");
            // The close guard is false here, so this only resets the socket field and broadcasting
            // flag.
            this.StopListening();
            return false;
        }

        if(this.socket == null)
        {
            Logger.e(LOG_FILTER, "Rfcomm socket is null. Something went wrong.");
            return false;
        }

        serverIsBroadcasting.set(true);
        return true;
    }

    /**
     * The guard makes close run at most once per opened socket; the socket field and flag are
     * reset in every case.
     */
    public synchronized void StopListening()
    {
        if(socket != null && serverIsBroadcasting.get() && !socketIsClosing.get())
        {
            socketIsClosing.set(true);

            try
            {
                socket.close();

            } catch (IOException connectException)
            {
                Logger.e(LOG_FILTER,"BluetoothServerSocket was not properly closed.");
            }
        }

        this.socket = null;
        serverIsBroadcasting.set(false);
    }

    @Override
    public void run()
    {
        super.run();
        Logger.v(LOG_FILTER,"Starting Server Connect Thread");

        if(socket == null)
        {
            Logger.e(LOG_FILTER,"Cannot start Bluetooth Accept Threads. Make sure to call StartListening before.");
            return;
        }

        BluetoothSocket connectedSocket = null;

        // accept() blocks, so an interrupt is only noticed after it returns or throws.
        while(!isInterrupted() && !socketIsClosing.get())
        {
            // Listen for socket
            try {
                connectedSocket = socket.accept();
                Logger.v(LOG_FILTER,"Accepted a connection from " + connectedSocket.getRemoteDevice().getName());
            }
            catch (IOException e)
            {
                Logger.w(LOG_FILTER, "An exception occurred while accepting an incoming connection. " + e.getMessage());
                OnConnectionFailed();
                connectedSocket = null;
                // A failure not caused by StopListening tears down the server and ends the thread;
                // after a deliberate close the loop condition ends it.
                if(!socketIsClosing.get())
                {
                    this.StopListening();
                    return;
                }
            }

            if (connectedSocket != null) {
                // Call methods on the socket
                OnConnectionSuccessful(connectedSocket);
            }
        }
    }
}
