/*
 * Sends one WS-Discovery Probe to the scanner's multicast address on port 3702 and gathers replies
 * for up to 15 seconds. Each reply's SOAP text is stored in the scanner's mWsddData under its
 * XAddrs value. It uses and finally closes the scanner's shared multicast socket, so the scanner
 * must set mMulticastSocket and mMulticastAddr before each run.
 */
package com.pelsavio.diamondring.devicescan.engine;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.UUID;

class WsddRunnable implements Runnable {

    private final static String TAG = "WsddRunnable";
    private WsddScanner mScanner;

    WsddRunnable(WsddScanner parent){
        mScanner = parent;
    }

    @Override
    public void run() {
        // With no socket or address there is nothing to probe, and returning here also skips the
        // cleanup below.
        if (mScanner.mMulticastSocket == null || mScanner.mMulticastAddr == null) {
            return;
        }

        // Each run gets a new random MessageID; empty Types and Scopes let any target service
        // answer.
        String soap =
                "<?xml version='1.0' encoding='utf-8'?>" +
                        "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\" xmlns:wsadis=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\">" +
                        "<soap:Header>" +
                        "<wsadis:MessageID>uuid:" + UUID.randomUUID().toString() + "</wsadis:MessageID>" +
                        "<wsadis:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</wsadis:To>" +
                        "<wsadis:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</wsadis:Action>" +
                        "</soap:Header>" +
                        "<soap:Body>" +
                        "<d:Probe>" +
                        "<d:Types /> " +
                        "<d:Scopes/>" +
                        "</d:Probe>" +
                        "</soap:Body>" +
                        "</soap:Envelope>";

        try {
            byte[] msgBytes = soap.getBytes("UTF-8");
            DatagramPacket probePacket = new DatagramPacket(msgBytes, 0, msgBytes.length, mScanner.mMulticastAddr, 3702);

            mScanner.mMulticastSocket.send(probePacket);
            Logger.i(TAG, "[run] send wsdd probe");

            long startTime = new Date().getTime();

            // The 15-second limit and isStop are checked only after a packet arrives, so on a
            // silent network the loop ends only through a read timeout, caught below.
            do {
                // Each read takes 32 KB, and Java truncates any longer datagram to this buffer.
                byte[] buf = new byte[32 * 1024];

                DatagramPacket recvPacket = new DatagramPacket(buf, buf.length);
                mScanner.mMulticastSocket.receive(recvPacket);
                String recv = new String(recvPacket.getData(), 0, recvPacket.getLength());
                String xaddr = XmlUtil.getXaddrs(recv);

                if (xaddr != null) {
                    Logger.i(TAG, "[run] get xaddr:" + xaddr + ", soap length:" + recv.length());
                    // A reply with the same XAddrs replaces the earlier one; replies without
                    // XAddrs are dropped.
                    mScanner.mWsddData.put(xaddr, recv);
                }

                if (mScanner.isStop) {
                    Logger.i(TAG, "[run] receive stop.");
                    break;
                }

            } while ((new Date().getTime() - startTime) < (long) (15 * 1000)); // 15second

        } catch(SocketTimeoutException se){
            Logger.i(TAG, "SocketTimeoutException");

        }catch (IOException e) {
            Logger.i(TAG, "[run] get error:" + e.toString());

        }finally{

            // Runs on every exit path; the socket leaves the group and is closed, and the field is
            // nulled so a later run returns at the first check.
            if (mScanner.mMulticastSocket != null && mScanner.mMulticastAddr != null) {

                try {
                    Logger.i(TAG, "[run] leave group and close");

                    mScanner.mMulticastSocket.leaveGroup(mScanner.mMulticastAddr);

                } catch (IOException e) {
                    Logger.i(TAG, "[run] leave group error:" + e.toString());
                } finally {
                    mScanner.mMulticastSocket.close();
                    mScanner.mMulticastSocket = null;
                }
            }
        }
    }
}
