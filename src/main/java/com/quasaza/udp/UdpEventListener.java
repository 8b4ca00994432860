/*
 * Callbacks through which UdpConnectionThread reports received datagrams, closure and send
 * failures.
 */
package com.quasaza.udp;

public interface UdpEventListener
{
    void OnReceivedUDPData(byte[] data, int length, int fromPort);
    void OnSocketClosed();
    void OnSocketError();
}
