/*
 * Exchanges UDP datagrams over the loopback interface and delivers received ones to a
 * UdpEventListener on its own daemon thread. The constructor picks the destination port, falling
 * back to a default for 0, and reserves a free local port number. InitSocket must bind the socket
 * before start(), since run() returns at once on an unbound socket. Send works only while the
 * receive loop runs. CancelConnection closes the socket, which unblocks receive(). The running,
 * disconnecting and disconnected flags are shared by callers and the loop thread.
 */
package com.quasaza.udp;

import com.quasaza.logging.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UdpConnectionThread extends Thread
{
    /**
     * Sizes both packet buffers and the socket buffers; it sits just under the 65507-byte IPv4 UDP
     * payload limit.
     */
    private final int BUFFER_SIZE = 65000;
    private final String LOG_FILTER = "UDP_SOCKET";
    private final int DEFAULT_SEND_PORT = 58767;
    /**
     * Static, so it switches send logging for every instance at once.
     */
    public static boolean verboseCommunicationLogging = false;

    private boolean isRunning;
    private boolean isDisconnecting;
    private boolean isDisconnected;

    private int dstPort = 0;
    private int srcPort = 0;
    private String dstHostName;
    private InetAddress dstAddress;
    private DatagramPacket sendPacket;
    private DatagramSocket socket;

    UdpEventListener listener;
    byte[] udpBuffer;

    public UdpConnectionThread(UdpEventListener listener, String hostName, int sendPortInfo)
    {
        super();

        this.listener = listener;
        this.dstHostName = hostName;

        udpBuffer = new byte[BUFFER_SIZE];
        // This buffer is only the initial backing array, since Send passes the caller's array to
        // setData.
        sendPacket = new DatagramPacket(udpBuffer, udpBuffer.length);

        setDaemon(true);

        setName("UdpCommunicationThread[" + dstHostName + ":" + dstAddress + "]");

        if(sendPortInfo == 0)
        {
            dstPort = DEFAULT_SEND_PORT;
        }
        else
        {
            dstPort = sendPortInfo;
        }

        try
        {
            // If no port is found, srcPort stays 0.
            srcPort = findFreePort();
        }
        catch(IOException e)
        {
            Logger.e(LOG_FILTER,"An error occurred while trying to find a port to set up UDP Communication.");
        }
    }

    //////////////////////////
    //    Socket Part       //
    //////////////////////////

    private int findFreePort() throws IOException
    {
        ServerSocket socket = null;
        try {
            // Port 0 asks the OS for a free ephemeral port; only its number is kept for the later
            // UDP bind.
            socket = new ServerSocket(0);
            return socket.getLocalPort();
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    public void CancelConnection()
    {
        // Acts only while the loop is running and no close is under way, so OnSocketClosed fires
        // once per run; before start() it does nothing.
        if(!isDisconnecting && isRunning)
        {
            isDisconnecting = true;

            if(socket != null && !socket.isClosed())
            {
                socket.close();
            }

            socket = null;
            isDisconnected = true;
            isRunning = false;
            isDisconnecting = false;

            listener.OnSocketClosed();
        }
    }

    /**
     * The port the peer must send to, reserved in the constructor.
     */
    public int GetReceivePort()
    {
        return srcPort;
    }

    public boolean InitSocket()
    {
        // Closes any socket in use by a running loop before a new one is created.
        CancelConnection();

        try
        {
            // A null address leaves the socket unbound, so the reuse option can be set before bind
            // takes effect.
            socket = new DatagramSocket(null);
            socket.setBroadcast(false);
            socket.setReuseAddress(true);
            socket.setReceiveBufferSize(BUFFER_SIZE);
            socket.setSendBufferSize(BUFFER_SIZE);
            InetSocketAddress socketAddress = new InetSocketAddress(Inet4Address.getByName("127.0.0.1"), srcPort);

            socket.bind(socketAddress);

            // The destination is loopback too, so traffic in both directions stays on the device.
            dstAddress = Inet4Address.getByName("127.0.0.1");

            isDisconnected = false;

            return true;
        }
        catch (SocketException e)
        {
            Logger.e(LOG_FILTER, "IOException on the initialisation of the UDP Socket : " + e.getMessage());
            // A socket that could not be set up or bound is released.
            if (socket != null)
                socket.close();
        }
        catch (UnknownHostException e)
        {
            Logger.e(LOG_FILTER, "UnknownHostException on the initialisation of the UDP Socket : " + e.getMessage());
        }

        return false;
    }

    public boolean IsDisconnecting()
    {
        return isDisconnecting;
    }

    public boolean Send(byte[] data, int offset, int length)
    {
        // Sending needs a started loop and an open socket.
        if(!isRunning || isDisconnecting || isDisconnected)
        {
            Logger.e(LOG_FILTER,"Cannot send udp Data. Running ? " + isRunning +
                    " Disconnecting ? " + isDisconnecting +
                    " Disconnected ? " + isDisconnected);
            return false;
        }

        try
        {
            // The single shared packet gets its data, address and port set again on each send.
            sendPacket.setData(data, offset, length);
            sendPacket.setAddress(dstAddress);
            sendPacket.setPort(dstPort);
            if (UdpConnectionThread.verboseCommunicationLogging)
            {
                Logger.v(LOG_FILTER,"Sending data through UDP to address : " + dstAddress + " through port " + dstPort);
            }
            socket.send(sendPacket);

            return true;
        }
        catch (IOException e)
        {
            Logger.w(LOG_FILTER,"Error on sending packet through UdpSocket. " + e.getMessage());
            // The socket is closed, firing OnSocketClosed, before OnSocketError reports the
            // failure.
            CancelConnection();
            listener.OnSocketError();
        }

        return false;
    }


    //////////////////////////
    //    Thread Part       //
    //////////////////////////

    @Override
    public void run()
    {
        // Requires a prior successful InitSocket.
        if(socket == null || !socket.isBound()) return;

        try
        {
            isRunning = true;
            byte[] receiveBuffer = new byte[BUFFER_SIZE];
            DatagramPacket packetIn = new DatagramPacket(receiveBuffer, BUFFER_SIZE);

            while(isRunning && !isDisconnecting && listener != null)
            {
                // receive() shrinks the length to the last datagram, so without this reset a short
                // packet would cap every later one.
                packetIn.setLength(BUFFER_SIZE);
                socket.receive(packetIn);
                // The listener gets the reused receive buffer, so it must consume or copy the data
                // before returning, as the next receive overwrites it.
                listener.OnReceivedUDPData(packetIn.getData(), packetIn.getLength(), packetIn.getPort());
            }
        }
        catch (Exception e)
        {
            Logger.w(LOG_FILTER, "Error on the run loop of the UdpConnectionThread : " + e.getMessage());

            try
            {
                // When CancelConnection closed the socket, isRunning is already false and it is
                // not called again; any other failure closes the socket and notifies the listener.
                if (isRunning && !isDisconnecting)
                {
                    CancelConnection();
                }
            }
            catch (Exception exception)
            {
                Logger.e(LOG_FILTER,"Error on closing the UdpConnectionThread : " + exception.getMessage());
            }
            finally
            {
                isRunning = false;
            }
        }
    }
}
