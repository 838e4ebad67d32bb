/*
 * Runs a raw SSDP discovery beside the Cling one. It sends a search over a UDP socket and parses
 * each reply's headers into a UPNPDevice. It then fetches the device description over HTTP and
 * takes each service's type, SCPD and control URLs from it. Replies are grouped by sender IP in
 * mUpnpDevices, which scan clears. The constructor throws if socket setup fails. Once it succeeds,
 * queryRawUpnp sends a JSON report to the server for each device that has a fetched description
 * and at least one service.
 */
package com.pelsavio.diamondring.devicescan.engine;

import android.util.Xml;

import com.koushikdutta.async.AsyncDatagramSocket;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

class UpnpServiceUtil {

    private final static String TAG = "UpnpServiceUtil";

    private String serverUrl = "";
    private UpnpScanner mScanner;
    /**
     * Bound to a system-chosen port; it sends the search and also receives every reply through the
     * data callback.
     */
    private AsyncDatagramSocket dgram;

    /**
     * Devices per responder IP; being a Set, a reply equal to a stored UPNPDevice under
     * UPNPDevice's own equality is not added twice.
     */
    private HashMap<String, Set<UPNPDevice>> mUpnpDevices = new HashMap<>();

    UpnpServiceUtil(UpnpScanner parent) {

        try {
            mScanner = parent;
            serverUrl = mScanner.mDSUtil.getDrServer() + "";
            // InetSocketAddress(0) binds any local address with a port picked by the system.
            dgram = AsyncServer.getDefault().openDatagram(new InetSocketAddress(0), true);

            // Reflection reaches DatagramSocket's internal impl field and calls its join method to
            // add the socket to the group given by the byte array; DatagramSocket itself has no
            // such call, so a platform without this field or method ends up in the catch.
            Field f = DatagramSocket.class.getDeclaredField("impl");
            f.setAccessible(true);
            Object o = f.get(dgram.getSocket());
            Method m = o.getClass().getDeclaredMethod("join", InetAddress.class);
            m.setAccessible(true);
            m.invoke(o, InetAddress.getByAddress(new byte[] {
            }));
            DatagramSocket socket = (DatagramSocket)dgram.getSocket();
            socket.setBroadcast(true);
        } catch (Exception e) {
            Logger.e(TAG, "UpnpServiceUtil constructor failed:" + e.toString());
            // On any setup failure the socket is closed and the error rethrown unchecked, which
            // doScan catches and logs.
            if (dgram != null) {
                dgram.close();
            }
            throw new RuntimeException(e);
        }

        // Runs for each datagram received: it records the device, then fetches and parses its
        // description in the background.
        dgram.setDataCallback(new DataCallback() {
            @Override
            public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
                try {

                    String recvIP = dgram.getRemoteAddress().getAddress().getHostAddress();

                    Logger.d(TAG, "recv UPNP response from:" + recvIP);

                    String data = bb.readString();
                    final UPNPDevice device = parse(data, recvIP);

                    // The first reply from an IP creates its set; later replies are added only if
                    // no equal device is stored.
                    if(mUpnpDevices.containsKey(recvIP) == false){
                        Set<UPNPDevice> deviceSet = new HashSet<>();
                        deviceSet.add(device);
                        Logger.d(TAG, "new ip:" + device.toString());
                        mUpnpDevices.put(recvIP, deviceSet);
                    }else{
                        if(mUpnpDevices.get(recvIP).contains(device) == false){
                            Logger.d(TAG, "new UPNP device:" + device.toString());
                            mUpnpDevices.get(recvIP).add(device);
                        }
                    }

                    // The description is fetched only when a LOCATION header was present; replies
                    // whose ST begins with uuid are stored but not fetched.
                    if (device.getDescriptionUrl() != null && !device.getSt().startsWith("uuid")) {

                    AsyncHttpGet asyncHttpGet = new AsyncHttpGet(device.getDescriptionUrl());

                    // The fetch is asynchronous and the device is already in mUpnpDevices, so its
                    // description and services fill in later, and queryRawUpnp sees only what has
                    // arrived by the time it runs.
                    AsyncHttpClient.getDefaultInstance().executeString(asyncHttpGet,
                            new AsyncHttpClient.StringCallback() {
                                @Override
                                public void onCompleted(Exception e, AsyncHttpResponse source, String descXml) {

                                    // A failed fetch is only logged; the device stays stored
                                    // without its description.
                                    if (e != null) {
                                        Logger.e("", "failed to get device desc" + e.getMessage());
                                        return;
                                    }

                                    Logger.d(TAG, "UPNP get upnp device desc length:" + descXml.length());
                                    device.descriptionHeader = source.headers().toString();
                                    device.descriptionXML = descXml;

                                     try {

                                         XmlPullParser parser = Xml.newPullParser();
                                         parser.setFeature("", false);
                                         parser.setInput(new StringReader(descXml));

                                         // text holds the latest TEXT event. A service start tag
                                         // opens a new UPNPServiceInfo, child end tags copy text
                                         // into it, and the service end tag stores it.
                                         boolean done = false;
                                         int eventType = parser.getEventType();
                                         String text = "";
                                         UPNPServiceInfo serviceInfo = null;

                                         // done stops the loop at the end of the first
                                         // serviceList, so any elements after it are not read.
                                         while (eventType != XmlPullParser.END_DOCUMENT && !done) {

                                             String tag = null;
                                             switch (eventType) {
                                                 case XmlPullParser.START_TAG:

                                                     tag = parser.getName();

                                                     if (tag.equals("service")) {
                                                         Logger.d(TAG, "find service");
                                                         serviceInfo = new UPNPServiceInfo();
                                                         serviceInfo.hostIP = recvIP;
                                                     }
                                                     break;

                                                 case XmlPullParser.TEXT:
                                                     // Whitespace between tags is also a TEXT event, so
                                                     // text is the most recent text node, which the next
                                                     // end tag reads.
                                                     text = parser.getText();
                                                     break;

                                                 case XmlPullParser.END_TAG:

                                                     tag = parser.getName();

                                                     if (tag.equals("service")) {

                                                         if (serviceInfo != null) {
                                                             device.serviceList.add(serviceInfo);
                                                             String host = device.getDescriptionUrl().substring(0,device.getDescriptionUrl().indexOf('/', 8));
                                                             serviceInfo.getActionList(host);
                                                         }
                                                     } else if (tag.equals("serviceType")) {

                                                         if (serviceInfo != null) {
                                                             serviceInfo.serviceType = text;
                                                         }
                                                     } else if (tag.equals("")) {

                                                         if (serviceInfo != null) {
                                                             serviceInfo.scpdURL = text;
                                                         }
                                                     } else if (tag.equals("controlURL")) {
                                                         if (serviceInfo != null) {
                                                             serviceInfo.controlURL = text;
                                                         }
                                                     } else if (tag.equals("serviceList")) {
                                                         done = true;
                                                     }

                                                     break;
                                             }

                                             eventType = parser.next();
                                         }

                                     }catch (Exception exception){
                                         Logger.e(TAG, "failed to parse xml: " + exception.getMessage());
                                     }
                                }
                            }
                    );
                    }
                } catch (Exception e) {
                    Logger.e(TAG, e.getMessage());
                }
                // Reached after every outcome, including exceptions caught above, so the buffer is
                // always recycled.
                bb.recycle();
            }
        });
    }

    private UPNPDevice parse(String response, String addr) {
        Map<String, String> result = new HashMap<String, String>();
        for (String line : response.split("\r\n")) {
            String[] kv = line.split(":", 2);
            if (kv.length >= 2) {
                result.put(kv[0].toUpperCase(), kv[1].trim());
            }
        }
        return new UPNPDevice(addr, result.get("LOCATION"), result.get("SERVER"), result.get(""), result.get(""));
    }

    /**
     * The query ends with a blank line, as HTTP-style SSDP messages require, and is sent from a
     * new thread to port 1900, the SSDP port. Send errors are only logged, and replies come back
     * through the data callback.
     */
    private void search(final String type) {
        final String query = ""
                + (type == null ? "" : type)
                + "\r\n\r\n";
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        InetAddress nia = InetAddress.getByAddress(new byte[] {});
                        dgram.send(new InetSocketAddress(nia, 1900), ByteBuffer.wrap(query.getBytes()));
                    } catch (IOException e) {
                        Logger.e(TAG, "[search] error:" + e.toString());
                    }
                }

            }).start();
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
        }
    }

    /**
     * doScan calls this before building a new instance, so the old socket stops receiving.
     */
    void close() {
        dgram.close();
    }

    void scan() {

        Logger.i(TAG, "start raw upnp scan.");

        // Clearing first means queryRawUpnp reports only replies to this search.
        mUpnpDevices.clear();
        search(null);
    }

    /**
     * Sends one server request per stored device that is ready, after looking up the MAC for its
     * IP.
     */
    void queryRawUpnp(){

        for(Map.Entry<String,Set<UPNPDevice>> entry: mUpnpDevices.entrySet()){

            String ip = entry.getKey();
            String mac = mScanner.mDSUtil.getMacAddress(ip);

            // IPs with no known MAC are skipped whole and only logged.
            if(ip.length() > 0 && mac.length() > 0) {
                Set<UPNPDevice> deviceArray = entry.getValue();

                Logger.i(TAG, "" + ip + ", UPNPDevice size:" + deviceArray.size());

                for (UPNPDevice upnpDevice : deviceArray) {

                    try {
                        // Only devices whose description fetch and parse gave at least one service
                        // are sent; the others are logged and left for no retry here.
                        if(upnpDevice.descriptionXML.length() > 0 && upnpDevice.serviceList.size() > 0) {
                            JSONObject jsonInfo = new JSONObject();
                            jsonInfo.put("dev_ip", ip);
                            jsonInfo.put("dev_mac", mac);
                            jsonInfo.put("dev_desc", upnpDevice.descriptionXML);
                            jsonInfo.put("dev_desc_header", upnpDevice.descriptionHeader);

                            // The payload always holds one device object wrapping the service
                            // array.
                            JSONArray jsonDevices = new JSONArray();
                            JSONObject jsonDevice = new JSONObject();
                            JSONArray jsonServices = new JSONArray();

                            for (UPNPServiceInfo serviceInfo : upnpDevice.serviceList) {

                                JSONObject jsonService = new JSONObject();
                                jsonService.put("service_content", serviceInfo.scpdXML);
                                jsonService.put("service_content _header", serviceInfo.scpdHeader);
                                jsonService.put("proto_info", serviceInfo.protocolInfo);
                                jsonService.put("proto_info _header", serviceInfo.protocolHeader);

                                jsonServices.put(jsonService);
                            }

                            jsonDevice.put("services", jsonServices);
                            jsonDevices.put(jsonDevice);
                            jsonInfo.put("devices", jsonDevices);
                            mScanner.mDSUtil.queryServer("queryRawUpnp", serverUrl, jsonInfo, true);
                        }else{
                            Logger.e(TAG, "device descriptionXML or serviceList is 0");
                        }
                    } catch (JSONException e) {
                        Logger.e(TAG, "json error:" + e.toString());
                    }

                }
            }else{
                Logger.e(TAG, "[queryRawUpnp]can not get mac address:" + ip + mac);
            }
        }
    }
}
