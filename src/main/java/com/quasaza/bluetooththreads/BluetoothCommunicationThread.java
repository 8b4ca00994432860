package com.quasaza.bluetooththreads;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.quasaza.bluetoothnetworking.IBluetoothConnectionEventListener;
import com.quasaza.logging.Logger;
import com.quasaza.settings.BluetoothConnectionInfo;
import com.quasaza.settings.BluetoothSettings;
import com.quasaza.udp.UdpConnectionThread;
import com.quasaza.udp.UdpEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bridges a Bluetooth socket and a UDP socket. Each UDP datagram is sent over Bluetooth as a
 * 2-byte big-endian length followed by the payload, and each framed Bluetooth packet is forwarded
 * to UDP without its header.
 */
public class BluetoothCommunicationThread extends Thread implements UdpEventListener {

    // ============ Constants ==============

    private final String LOG_FILTER = "BT_COMM_THREAD";
    /**
     * Largest payload accepted in either direction. The 2-byte header can hold up to 65535, but
     * anything above 65000 is rejected.
     */
    private final int BUFFER_SIZE = 65000;
    private final int INT_SIZE = 4;
    private final int SHORT_SIZE = 2;
    /**
     * A frame header is only the 2-byte length.
     */
    private final int HEADER_SIZE = SHORT_SIZE;

    // ============ Static Methods ==============

    /**
     * Decodes an integer stored on 2 bytes in the buffer.
     * @param buffer
     * @return The integer
     */
    private static int BytesToInt(byte[] buffer) {
        //noinspection PointlessBitwiseExpression
        return ((buffer[0] & 0xff) << 8) | (buffer[1] & 0xff);
    }

    /**
     * Encode an integer to send to the socket on 2 bytes.
     * @param value the integer
     * @param buffer the buffer to store the value.
     */
    private static void IntToBytes(int value, byte[] buffer) {
        // Big-endian: 300 is written as 0x01, 0x2C. Bits above 16 are dropped, so values over
        // 65535 cannot be framed. BytesToInt masks each byte, so 0xFF, 0xFF reads back as 65535,
        // not as a negative number.
        buffer[0] = (byte) (value >>> 8);
        buffer[1] = (byte) value;
    }


    // ============ Instance Based Variables =========

    private BluetoothSocket bluetoothSocket;
    private UdpConnectionThread udpCommunicationThread;
    private BluetoothConnectionInfo connectionInfo;
    private IBluetoothConnectionEventListener listener;
    private BluetoothSettings settings;
    private BluetoothDevice remoteDevice;

    /**
     * One buffer is reused for every outgoing packet: header in bytes 0–1, payload from byte 2.
     */
    private byte[] bluetoothSendBuffer;
    private byte[] bluetoothHeaderBuffer;
    private InputStream inputStream;
    private OutputStream outputStream;


    private AtomicBoolean isRunning = new AtomicBoolean(false);
    private AtomicBoolean isStopping = new AtomicBoolean(false);

    // ==================== Public Methods =========================


    /**
     * Creates and initialize a new Communication Thread with the specified bluetooth socket.
     *
     * @param _listener          Listener of notification sent from this thread.
     * @param _remoteDevice      The remote bluetooth device.
     * @param _btSocket          The currently opened bluetooth socket.
     * @param _udpReceiverPort   The port to receive the udp data on.
     */
    public BluetoothCommunicationThread(IBluetoothConnectionEventListener _listener, BluetoothDevice _remoteDevice, BluetoothSocket _btSocket, int _udpReceiverPort) {
        // _remoteDevice must not be null, since getAddress() is called before any check.
        super("BluetoothCommunicationThread[" + _remoteDevice.getAddress() + "]");

        // set thread daemon so that the threads won't hang the app closing.
        this.setDaemon(true);

        listener = _listener;
        // _listener must not be null here, because getSetting() is called on it before the null
        // check below.
        settings = listener.getSetting();

        // set remote device and bluetooth socket
        remoteDevice = _remoteDevice;
        bluetoothSocket = _btSocket;

        // initialize variables
        if (listener == null) {
            Logger.e(LOG_FILTER, "Cannot start communication thread : listener is null.");
            // Each early return leaves isRunning false, so run() exits at once and cancel() does
            // nothing.
            return;
        }

        if (settings == null) {
            Logger.e(LOG_FILTER, "Cannot start communication thread : setting are null.");
            return;
        }

        // The settings keep the first remote device. A device is stored only when none is set yet.
        if (settings.getRemoteDevice() == null) {
            if (_remoteDevice == null) {
                Logger.e(LOG_FILTER, "Cannot start communication thread : remote device is null.");
                return;
            }

            // update device
            settings.SetRemoteDevice(_remoteDevice);
        }

        // initialize udp thread
        udpCommunicationThread = new UdpConnectionThread(this, settings.remoteUdpHostName, _udpReceiverPort);

        // set udp infos
        connectionInfo = new BluetoothConnectionInfo(_remoteDevice, _udpReceiverPort, udpCommunicationThread.GetReceivePort());

        // initialize udp socket
        if (udpCommunicationThread.InitSocket()) {
            Logger.v(LOG_FILTER, "UdpSocket properly initialised.");
        } else {
            Logger.e(LOG_FILTER, "A problem occured in the udp socket initialisation.");

            // cancel thread
            this.cancel();
            // isRunning is still false, so this instance never runs its read loop.
            return;
        }

        // start udp thread
        if (!udpCommunicationThread.IsDisconnecting())
            udpCommunicationThread.start();

        InputStream tempIn = null;
        OutputStream tempOut = null;

        // Get the input and output streams
        try {
            tempIn = _btSocket.getInputStream();
            tempOut = _btSocket.getOutputStream();
        } catch (IOException e) {
            Logger.e(LOG_FILTER, "Error on acquiring the IO Streams from the bluetooth socket.");
            this.cancel();
            return;
        }

        inputStream = tempIn;
        outputStream = tempOut;

        // 65000 + 2 = 65002 bytes, so the largest allowed datagram fits behind its header.
        bluetoothSendBuffer = new byte[BUFFER_SIZE+HEADER_SIZE];
        bluetoothHeaderBuffer = new byte[HEADER_SIZE];

        // Set last, so only a fully initialized instance runs or can be cancelled.
        isRunning.set(true);
    }

    /**
     *
     * @return
     */
    public BluetoothConnectionInfo GetConnectionInfo() {
        return connectionInfo;
    }

    public boolean IsRunning() {
        return isRunning.get();
    }

    /**
     *  Will be called when a full bluetooth packet is received.
     *  The buffer only holds the packet data, without the size header.
     * @param buffer the buffer containing the bluetooth data.
     * @param offset offset of the data in the buffer.
     * @param length
     */
    public void OnReceiveBluetoothData(byte[] buffer, int offset, int length) {

        if (verboseCommunicationLogging)
            Logger.v(LOG_FILTER, "Received bluetooth data !: \n" +
                    " Size = " + length);

        // add data to the thread buffer
        udpCommunicationThread.Send(buffer, offset, length);
    }

    /**
     * Called when UDP data is received.
     * @param udpBuffer
     * @param dataSize
     * @param socketPort
     */
    public void OnReceivedUDPData(final byte[] udpBuffer, final int dataSize, final int socketPort) {

        // A datagram over 65000 bytes makes arraycopy throw. It is then logged and dropped, and
        // nothing is written to Bluetooth.
        try {
            // copy udp buffer to buffer that will be sent through bluetooth
            System.arraycopy(udpBuffer, 0, bluetoothSendBuffer, HEADER_SIZE, dataSize);

            // E.g. dataSize 300 gives header 0x01, 0x2C, and 302 bytes are written.
            IntToBytes(dataSize, bluetoothHeaderBuffer);
            bluetoothSendBuffer[0] = bluetoothHeaderBuffer[0];
            bluetoothSendBuffer[1] = bluetoothHeaderBuffer[1];
        }
        catch (Exception ex)
        {
            Logger.e(LOG_FILTER, "An exception occurred while copying the received udp buffer to the bluetooth buffer.");
            return;
        }

        if (verboseCommunicationLogging)
            Logger.v(LOG_FILTER, "Sending udp data through bluetooth :" +
                    " UDP data Size = " + dataSize + ";" +
                    " from port : "+socketPort);

        SendBluetoothData(bluetoothSendBuffer, 0, dataSize+HEADER_SIZE);
    }

    /**
     * Called when the udp socket is closed (will cancel this)
     */
    @Override
    public void OnSocketClosed() {
        Logger.v(LOG_FILTER, "UdpSocketClosed.");
        this.cancel();
    }

    /**
     * Called when the udp socket fails (will cancel this)
     */
    @Override
    public void OnSocketError() {
        Logger.v(LOG_FILTER, "UdpSocketFailed.");
        this.cancel();
    }

    /**
     *
     * @param buffer
     * @param offset
     * @param length
     * @return
     */
    public boolean SendBluetoothData(byte[] buffer, int offset, int length) {
        // A zero or negative length writes nothing and returns false.
        if (length > 0) {
            try {
                outputStream.write(buffer, offset, length);
                return true;
            } catch (IOException e) {
                Logger.e(LOG_FILTER, "Error while sending bluetooth data.");
                return false;
            }
        }
        return false;
    }

    /**
     * Call this method to close this communication
     */
    public void cancel() {
        Logger.v(LOG_FILTER, "Cancelling Communication Thread.");

        // Locks on isRunning so that concurrent cancels from run(), UDP callbacks and outside
        // callers tear down only once.
        synchronized (isRunning) {
            if(!isRunning.get()) return;

            isStopping.set(true);
            // Cleared before closing so the read loop and isInterrupted() already see the stop
            // when read() is unblocked.
            isRunning.set(false);

            if (bluetoothSocket != null) {
                try {

                    if (inputStream != null) {
                        Logger.v(LOG_FILTER, "Closing input stream.");
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        Logger.v(LOG_FILTER, "Closing output stream.");
                        outputStream.close();
                    }

                    // Closing the socket makes the blocked read() in run() throw. run() then
                    // exits, because isRunning is already false.
                    bluetoothSocket.close();
                } catch (IOException e) {
                    Logger.e(LOG_FILTER, "Error on closing Communication thread : " + e.getMessage());
                }
            }

            if (udpCommunicationThread != null) {
                udpCommunicationThread.CancelConnection();
            }

            // Reached once per instance that was running.
            listener.OnDisconnectedFromDevice(remoteDevice);

        }
    }

    @Override
    public boolean isInterrupted() {
        // Reports stopped as soon as cancel() has started.
        return !isRunning.get() || super.isInterrupted();
    }

    // ==================== Private Methods ==========================

    /**
     * Will read the bluetooth data and write it in the udp socket.
     * This method will read the bluetooth data by packets. Each packet must be in the following format:
     * [int size (2 bytes)] [n bytes (size)]
     * Where size will indicate the size of the data (n bytes) that follows.
     */
    @Override
    public void run() {
        Logger.v(LOG_FILTER, "Starting Bluetooth communication thread.");

        int bytes = 0;
        int buffersize;
        CommunicationReceiveState currentState = CommunicationReceiveState.ReceivingSize;
        byte[] buffer;

        // Keep listening to the InputStream while connected
        while (isRunning.get()) {
            try {

                // defines current buffer size for this transmission
                buffersize = HEADER_SIZE;

                // init buffer
                buffer = new byte[BUFFER_SIZE];

                // reset current bytes received
                bytes = 0;
                currentState = CommunicationReceiveState.ReceivingSize;

                // reset buffer index
                int bufferIndex = 0;
                int readBytes = 0;

                while (isRunning.get()) {

                    // Read from the input stream
                    readBytes = inputStream.read(buffer, bufferIndex, buffersize-bufferIndex);

                    // End of stream: the other phone has closed the link, which ends it as a
                    // read error would.
                    if (readBytes == -1)
                        throw new IOException("End of stream.");

                    // increment data received
                    bytes += readBytes;
                    bufferIndex += readBytes;

                    if (currentState == CommunicationReceiveState.ReceivingSize) {

                        // Check if we have received an entire size message
                        if (bytes == HEADER_SIZE) {
                            // The header is read into buffer[0..1]. E.g. 0x01, 0x2C gives 300, and
                            // the following reads fill buffer[0..299].
                            buffersize = BytesToInt(buffer);

                            // Received buffer size. Check if it's logical, or if it would overflow to the next packet.
                            if (buffersize > BUFFER_SIZE)
                                throw new Exception("Bad packet size received. Aborting communication thread.");

                            // all the size is received. Now let's receive data.
                            currentState = CommunicationReceiveState.ReceivingData;

                            // start fresh with the new buffer size now.
                            bufferIndex = 0;
                            // The payload is read from index 0, overwriting the header bytes.
                            bytes = 0;
                        }
                    } else if (bytes == buffersize) {

                        // Received a full message. Send the buffer to the UdpConnection thread.
                        OnReceiveBluetoothData(buffer, 0, buffersize);

                        // transmission finished. Reset transmission logic
                        currentState = CommunicationReceiveState.ReceivingSize;
                        // Back to reading a 2-byte header for the next packet.
                        buffersize = HEADER_SIZE;
                        bufferIndex = 0;
                        bytes = 0;
                    }
                }

            } catch (IOException e) {
                Logger.w(LOG_FILTER, "Disconnected from bluetoothThread. " + e);

                // Only cancels if nothing else has stopped the thread, so OnDisconnectedFromDevice
                // is not requested twice.
                if (isRunning.get())
                    this.cancel();

            } catch (Exception ex) {
                Logger.e(LOG_FILTER, "Unexpected exception : " + ex.getMessage());
                ex.printStackTrace();

                // Covers the oversized header: the connection is dropped rather than
                // resynchronized.
                if (isRunning.get())
                    this.cancel();
            }
        }
    }

    // ==================== Public Static Variables ==================


    private enum CommunicationReceiveState {
        ReceivingSize,
        ReceivingData
    }

    /**
     * Static, so it switches per-packet logging for every instance at once.
     */
    public static boolean verboseCommunicationLogging = false;
}
