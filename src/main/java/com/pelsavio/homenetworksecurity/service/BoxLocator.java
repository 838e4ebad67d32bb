/*
 * Finds devices and hosts on the local Wi-Fi network through a single shared instance.
 * startNetworkDiscovery opens one broadcast UDP socket and starts a thread that repeatedly sends a
 * greeting datagram, then waits up to the loop interval for a reply. Replies that begin with a
 * magic header are read as type-length-value records, one of which holds XOR-masked nested records
 * for LED status, time and model, and each parsed reply goes to the DiscoveryCallback.
 * stopNetworkDiscovery interrupts the threads and closes the socket. discoverHosts separately maps
 * IP addresses to MAC addresses from the kernel ARP table plus the device's own address.
 */
package com.pelsavio.homenetworksecurity.service;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class BoxLocator {
    private static final String UDP_BROADCAST_MESSAGE = "Hello!Diamond";
    private static final String UDP_RECEIVE_HEADER_MAGIC = "DIAD";

    private static final int UDP_SERVICE_PORT = 24313;
    private static final int UDP_SEND_INTERVAL = 2000;

    /**
     * -1 means no port was set, so getTargetPort falls back to UDP_SERVICE_PORT.
     */
    private int mTargetPort = -1;

    /**
     * XOR key whose bytes are cycled over the payload of type-5 records.
     */
    private static final String OGENKI_KEY = "9681784ADFC8A822";
    private static final int OGENKI_HEADER_LENGTH = 4;
    private static final int OGENKI_LED_TYPE_ID = 0x01;
    private static final int OGENKI_TIMESTAMP_TYPE_ID = 0x02;
    private static final int OGENKI_MODEL_TYPE_ID = 0x03;
    private static final int OGENKI_MESSAGE_TYPE_ID = 0x05;
    /**
     * Record type whose value is the sending box's ID text.
     */
    private static final int OHIYO_MESSAGE_TYPE_ID = 1;

    /**
     * Column indexes after splitting an /proc/net/arp line on runs of spaces: the first column is
     * the IP and the fourth is the hardware address.
     */
    private static final int ARP_COLUMN_IP = 0;
    private static final int ARP_COLUMN_MAC = 3;

    private static Context mContext;
    private WifiManager mWifiManager;
    private DiscoveryCallback mCallback;
    public static final String TAG = "BoxLocator";
    /**
     * The single instance handed out by getInstance.
     */
    private static BoxLocator _instance = null;

    DatagramSocket socket;
    /**
     * Threads started by startNetworkDiscovery; stopNetworkDiscovery interrupts them all and
     * empties the list.
     */
    private ArrayList<Thread> mPairingThreads = new ArrayList<>();

    public interface DiscoveryCallback {
        void onResult(String id, String ip, String ledStatus, long boxTime, int model);
    }
    public interface HostsCallback {
        void onResult(Map<String, String> hostMap, String gatewayIP, String localIP);
    }
    private BoxLocator(Context context) {
        mContext = context;
        mWifiManager = (WifiManager )context.getSystemService(context.WIFI_SERVICE);
    }

    /**
     * The first call creates the instance with its context; contexts passed in later calls are
     * ignored.
     */
    public static BoxLocator getInstance(final Context context){
        if (_instance == null)
            _instance = new BoxLocator(context);
        return _instance;
    }

    /**
     * Returns the dotted address for an int in Wi-Fi byte order, or null if conversion fails.
     */
    private static String ipIntToString(int ip) {
        InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getByAddress(ipIntToBytes(ip));
            return inetAddress.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads length bytes as a big-endian unsigned number, e.g. bytes 0x01 0x02 give (1 << 8) | 2 =
     * 258. Beyond eight bytes the leading bytes are shifted out.
     */
    private long byteArrayToLong(byte[] b, int offset, int length) {
        long res = 0;
        for (int i = 0; i < length; i++) {
            res = (res << 8) | byteToLong(b[offset + i]);
        }
        return res;
    }

    private static InetAddress ipIntToNetAddress(int ip) {
        try {
            return InetAddress.getByAddress(ipIntToBytes(ip));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * XORs each data byte with the key byte at i % key length, so a 16-byte key repeats every 16
     * bytes; applying it twice restores the input. Key bytes come from the platform default
     * charset.
     */
    private byte[] decryptByteArrayWithXOR(byte[] data,String key){
        byte[] keyBytes=key.getBytes();
        byte[] result=new byte[data.length];

        for (int i=0; i<data.length; i++){
            result[i]=(byte)(byteToLong(data[i]) ^ byteToLong(keyBytes[i % keyBytes.length]));
        }
        return result;
    }

    /**
     * An out-of-range port selects the default port. The socket is created only if none is open,
     * so repeated calls share it. Each call adds a new broadcast thread, and the loop starts it
     * while skipping threads that are already running.
     */
    public synchronized void startNetworkDiscovery(int port, int loopInterval,String pairID) {
        Log.d(TAG, "prepare to create diamond thread");
        if (mWifiManager == null) {
            Log.e(TAG, "get wifiManager failed");
            return;
        }

        setTargetPort(port);

        // Only logs the addresses; the return value is not used.
        getLocalIPAddress();

        if (socket == null) {
            // Create socket for send broad cast
            try {
                socket = new DatagramSocket();
                socket.setBroadcast(true);
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }

        mPairingThreads.add(new StartBroadCastThread(loopInterval,pairID));

        for (Thread thread : mPairingThreads) {
            if (!thread.isInterrupted() && !thread.isAlive())
                thread.start();
        }
    }

    /**
     * Closing the socket makes a blocked receive in the broadcast thread throw, which lets that
     * thread reach its interrupt check.
     */
    public synchronized void stopNetworkDiscovery() {
        for (Thread thread : mPairingThreads) {
            if (!thread.isInterrupted()) {
                thread.interrupt();
            }
        }
        mPairingThreads.clear();
        if(socket != null) {
        	socket.close();
        	socket = null;
        }
        setTargetPort(-1);
    }

    public void setDiscoveryCallback(DiscoveryCallback callback) {
        mCallback = callback;
    }

    /**
     * Runs on the caller's thread and blocks while reading the ARP file. The device's own IP and
     * MAC go in first, and ARP entries for the same IP replace them. The callback is still called
     * if reading fails, with whatever was gathered.
     */
    public void discoverHosts(HostsCallback callback){
        DhcpInfo d = mWifiManager.getDhcpInfo();

        String gatewayIP=ipIntToString(d.gateway);
        getLocalIPAddress();
        final WifiInfo wifiInfo = mWifiManager.getConnectionInfo();

        //get local IP
        String localIP = ipIntToString(wifiInfo.getIpAddress());

        String localMAC = getLocalMacAddress();
        Map<String, String> hosts = new HashMap<>();

        Log.d(TAG,"discoverHosts local ip:"+localIP+" gateway ip:"+gatewayIP);
        if(localIP!=null && localMAC!=null){
            hosts.put(localIP,localMAC);
        }

        try {
            BufferedReader br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = br.readLine()) != null) {
                Log.d(TAG,"discoverHosts arp line:"+line);
                String[] splitted = line.split(" +");
                if (splitted.length > 3) {
                    String ip = splitted[ARP_COLUMN_IP];
                    String mac = splitted[ARP_COLUMN_MAC];
                    // Skips the ARP file's header row, whose first column starts with "IP".
                    if (ip.equalsIgnoreCase("IP"))
                        continue;
                    // All-zero hardware addresses mark incomplete ARP entries, so those hosts are
                    // left out.
                    if (mac.equals("00:00:00:00:00:00"))
                        continue;
                    hosts.put(ip, mac);
                }
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        callback.onResult(hosts,gatewayIP,localIP);
    }

    /**
     * Values outside 0..65535, including -1 from stopNetworkDiscovery, reset to the default.
     */
    private void setTargetPort(int port) {
        if (port >= 0 && port <= 65535) {
            mTargetPort = port;
        } else {
            mTargetPort = -1;
        }
    }

    private int getTargetPort() {
        return mTargetPort == -1 ? UDP_SERVICE_PORT : mTargetPort;
    }

    /**
     * Logs every non-loopback address of every interface, then returns the Wi-Fi connection's IPv4
     * address, or null when the lookup fails.
     */
    private InetAddress getLocalIPAddress() {
        InetAddress inetAddress=null;
        try {
            Log.d(TAG,"getLocalIPAddress list ip address:");
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for(Enumeration<InetAddress> enumerating = intf.getInetAddresses();
                        enumerating.hasMoreElements();) {
                    InetAddress netAddress = enumerating.nextElement();
                    if (!netAddress.isLoopbackAddress()) {
                        Log.d(TAG,netAddress.getHostAddress());
                    }
                }
            }

            //get local IP
            final WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            inetAddress = ipIntToNetAddress(wifiInfo.getIpAddress());

        } catch (SocketException | NullPointerException e) {
            e.printStackTrace();
        }

        if (inetAddress != null) {
            Log.d(TAG, "getLocalIPAddress local ip:"+inetAddress.getHostAddress());
        } else {
            Log.e(TAG, "getLocalIPAddress get local ip failed");
        }
        return inetAddress;
    }

    /**
     * Takes the hardware address of the interface named wlan0 and falls back to WifiInfo when none
     * is found. The outer label is on the try block, so break outer leaves the whole search.
     */
    private String getLocalMacAddress(){
        String macAddress=null;
        outer:
        try
        {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                if(!intf.getName().equalsIgnoreCase("wlan0"))
                    continue;
                byte[] mac = intf.getHardwareAddress();
                if (mac==null)
                    break outer;
                if(mac.length==0)
                    break outer;

                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    // Each byte becomes two lowercase hex digits; a negative byte such as (byte)
                    // 0xAB prints as "ab", so bytes {0x0a, 0xab} give "0a:ab:".
                    sb.append(String.format("%02x:", b));
                }

                // Drops the trailing colon left by the loop.
                if(sb.length()>0) sb.deleteCharAt(sb.length()-1);
                macAddress= sb.toString();
                Log.d(TAG,"getLocalMacAddress:"+macAddress);
                break outer;
            }
        }
        catch (SocketException ex){
        }

        if (macAddress==null){
            final WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            macAddress=wifiInfo.getMacAddress();
            Log.d(TAG, "getLocalMacAddress use wifiInfo address:"+macAddress);
        }

        return macAddress;
    }
    
    private void setBroadCastResult(String id, String addr, String ledStatus, long boxTime, int model) {
        if (mCallback != null) {
        	mCallback.onResult(id, addr, ledStatus, boxTime, model);
        }
    }

    /**
     * Masks off sign extension, e.g. (byte) 0xF0 is -16 as a byte but 240 here; the first line
     * always yields 0.
     */
    private long byteToLong(byte b) {
        // start from zero
        long value = 0x00 << 8;
        // convert sign byte to unsign integer, then append to value
        value |= (b & 0xFF);
        return value;
    }

    /**
     * Wi-Fi and DHCP ints store the first octet in the lowest byte, e.g. 0x0100A8C0 gives bytes C0
     * A8 00 01, which is 192.168.0.1.
     */
    private static byte[] ipIntToBytes(int quad)
    {
        byte[] addrbytes = new byte[4];
        addrbytes[0] = (byte) (quad & 0xFF);
        addrbytes[1] = (byte) ((quad >> 8) & 0xFF);
        addrbytes[2] = (byte) ((quad >> 16) & 0xFF);
        addrbytes[3] = (byte) ((quad >> 24) & 0xFF);
        return addrbytes;
    }

    /**
     * A zero interval keeps the 2000 ms default, ignores the paired ID and leaves polling off, so
     * receive timeouts are then not reported.
     */
    private class StartBroadCastThread extends Thread {
        private int loopInterval = UDP_SEND_INTERVAL;
        private boolean isPolling = false;
        private String pairedBoxID="";
        private InetAddress broadcastAddress=null;

        public StartBroadCastThread(int interval,String pairedID) {
            if (interval != 0)
            {
                this.loopInterval = interval;
                this.pairedBoxID = pairedID;
                isPolling = true;
            }
        }
        /**
         * Ends only through the interrupt flag, which stopNetworkDiscovery sets directly or
         * receiveBoardCast restores after an interrupted sleep.
         */
        @Override
        public void run() {
            while (!isInterrupted()) {
                // Send broadcast message
                startBoardCast();
                // Wait for receiving broadcast datagram packet
                receiveBoardCast();
            }
            Log.d(TAG, "[BroadCast] sender interrupted");
        }

        /**
         * Sends to the broadcast address, or to the paired box's own address once a matching reply
         * has been seen. A missing or closed socket skips or fails the send without ending the
         * loop.
         */
        private void startBoardCast() {
            try {
                Log.d(TAG, "[BroadCast] start send broadcast!");
                byte[] message = UDP_BROADCAST_MESSAGE.getBytes();
                Log.d(TAG, "[BroadCast] broadcast address = " + getBroadcastAddress() + ":" + getTargetPort());
                DatagramPacket packet = new DatagramPacket(message, message.length, getBroadcastAddress(), getTargetPort());
                // One read of the field: stopNetworkDiscovery may null it meanwhile; a closed socket throws.
                DatagramSocket socket = BoxLocator.this.socket;
                if(socket != null) {
                	socket.send(packet);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Blocks for at most loopInterval, then parses the reply. After the 4-byte magic, each
         * record has a 2-byte big-endian type, a 2-byte big-endian length and then the value. Type
         * 1 carries the box ID, type 5 carries XOR-masked nested records, and any other type stops
         * parsing.
         */
        private void receiveBoardCast() {
            try {
                Log.d(TAG, "[BroadCast] start receive broadcast!");
                byte[] buf = new byte[1024];
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                DatagramSocket socket = BoxLocator.this.socket;
                if(socket != null) {
	                socket.setSoTimeout(loopInterval);
	                socket.receive(packet);
	                final byte[] data = packet.getData();
	                // Decoded text is used only to check the magic header and for logging; the
	                // records are read from the raw bytes.
	                String dataString = new String(data, packet.getOffset(), packet.getLength());
	                String ip = packet.getAddress().getHostAddress();

	                Log.d(TAG, "[BroadCast] receive broadcast!" + packet.getAddress() + ", message = " + dataString);
	                Log.d(TAG, "[BroadCast] receive offset = " + packet.getOffset() + ", length = " + packet.getLength());
	                long boxTime = 0;
	                String ledStatus = "";
	                int model = 1;
	                // Replies without the magic are dropped with no result and no sleep, so the
	                // next send follows at once.
	                if (dataString.length() > 0 && dataString.startsWith(UDP_RECEIVE_HEADER_MAGIC)) {
	                    int offset = UDP_RECEIVE_HEADER_MAGIC.length();
	                    String id = "";
	
	                    while (offset < packet.getLength()) {
	                        // A truncated record header ends parsing, and whatever was read so far
	                        // is still reported.
	                        if (offset + OGENKI_HEADER_LENGTH > packet.getLength())
	                            break;
	                        long type = byteArrayToLong(data, offset, 2);
	                        int length = (int) byteArrayToLong(data, offset + 2, 2);
	
	                        Log.d(TAG, "[BroadCast] receive type:" + type + ", length:" + length);
	
	                        offset += OGENKI_HEADER_LENGTH;
	                        // For example, a header of 00 01 00 06 makes the next 6 bytes the ID.
	                        if (type == OHIYO_MESSAGE_TYPE_ID &&
	                                length > 0 &&
	                                offset + length <= packet.getLength()) {
	                            // get id
	                            id = new String(data, offset, length).trim();
	                            // save ip
	                            Log.d(TAG, "[BroadCast] receive boxID:" + id);
	                            // A reply carrying the paired ID pins later sends to that sender
	                            // instead of the broadcast address.
	                            if (id.equals(this.pairedBoxID))
	                                setBroadcastAddress(packet.getAddress());
	                        } else if (type == OGENKI_MESSAGE_TYPE_ID && offset < packet.getLength()
	                                && offset + length <= packet.getLength()){
	
	                            byte[] sub = Arrays.copyOfRange(data, offset, offset+length);
	                            // The nested records use the same 4-byte header layout, with
	                            // subtypes 1 for LED status, 2 for time and 3 for model.
	                            byte[] rsl = decryptByteArrayWithXOR(sub, OGENKI_KEY);
	                            int k = 0;
	                            while (k < rsl.length) {
	                                if (k + OGENKI_HEADER_LENGTH > rsl.length)
	                                    break;
	                                int subType = (int) byteArrayToLong(rsl, k, 2);
	                                int subTypeLength = (int) byteArrayToLong(rsl, k + 2, 2);
	
	                                Log.d(TAG, "[OGenKi] subType = "+subType+", subTypeLength = "+subTypeLength);
	
	                                k += OGENKI_HEADER_LENGTH;
	                                // Also stops when a header ends exactly at the end of the
	                                // data, even if its length is zero.
	                                if (k >= rsl.length || k + subTypeLength > rsl.length)
	                                    break;
	
	                                switch(subType) {
	                                    case OGENKI_LED_TYPE_ID:
	                                        long ledStatusDec = byteArrayToLong(rsl, k, subTypeLength);
	                                        // Leading zeros are dropped, e.g. 5 becomes "101".
	                                        ledStatus = Long.toBinaryString(ledStatusDec);
	                                        Log.d(TAG, "[OGenKi] ledStatus in DEC = "+ledStatusDec+", ledStatus in BIN = "+ledStatus);
	                                        break;
	                                    case OGENKI_TIMESTAMP_TYPE_ID:
	                                        boxTime = byteArrayToLong(rsl, k, subTypeLength);
	                                        Log.d(TAG, "[OGenKi] box time = "+boxTime);
	                                        break;
	                                    case OGENKI_MODEL_TYPE_ID:
	                                        model = (int)byteArrayToLong(rsl, k, subTypeLength);
	                                        Log.d(TAG, "[OGenKi] box model = "+model);
	                                        break;
	                                    default:
	                                        break;
	                                }
	                                k += subTypeLength;
	                            }
	                        } else
	                            break;
	
	                        offset += length;
	                    } // while (offset < packet.getLength())
	
	                    // The ID stays empty when no type-1 record was present; LED status, time
	                    // and model keep their defaults of "", 0 and 1 when absent.
	                    setBroadCastResult(id, ip, ledStatus, boxTime, model);
	
	                    // Paces the loop after a valid reply; an interrupt during this wait ends
	                    // up in the InterruptedException handler.
	                    sleep(loopInterval);
	                } // if (dataString.length() > 0 && dataString.startsWith(UDP_RECEIVE_HEADER_MAGIC))
                } // if(socket != null)
            } catch (SocketTimeoutException e) {
                Log.e(TAG, "[BroadCast] Socket timeout");
                // While polling, a timeout is reported as an empty result with the default model
                // 1.
                if(isPolling)
                    setBroadCastResult("", "", "", 0, 1);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt flag cleared by sleep so that run's loop ends.
                Thread.currentThread().interrupt();
            } catch (IOException e){
                // Also reached when stopNetworkDiscovery closes the socket during receive.
                e.printStackTrace();
            }
        }

        private InetAddress getBroadcastAddress() throws IOException {
            if(broadcastAddress != null)
            {
                return broadcastAddress;
            }
            DhcpInfo dhcp = mWifiManager.getDhcpInfo();

            int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
            byte[] quads = new byte[4];
            for (int k = 0; k < 4; k++) {
                quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
            }
            return InetAddress.getByAddress(quads);
        }

        private void setBroadcastAddress(InetAddress ip){
            broadcastAddress=ip;
        }
    }
}
