package com.pelsavio.diamondring.devicescan.engine;

import com.pelsavio.diamondring.devicescan.model.DeviceInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

class SmbScanner extends ScannerBase {

    private static final String TAG = "SmbScanner";
    private ThreadPoolExecutor mSmbTaskPool;
    private String serverUrl = "";


    SmbScanner(DeviceScanUtil dsUtil) {
        super(dsUtil);
        serverUrl = dsUtil.getDrServer() + "/openports";
    }


    void doSmbScan() {
        final Integer f_batch_limit = 200;
        new Thread(new Runnable() {
            public void run() {
                try {
                    mSmbTaskPool = new ThreadPoolExecutor(1, 2, 8, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(5));
                    mSmbTaskPool.allowCoreThreadTimeOut(true);
                    Logger.i(TAG, "start to do smb scan");
                    List<String> smbHostList = new ArrayList<String>();
                    for (Map.Entry<String, DeviceInfo> item : mDSUtil.mDeviceInfos.entrySet()) {
                        smbHostList.add(item.getValue().getIpAdder());
                    }
                    Integer cycleTimes = smbHostList.size() / f_batch_limit;
                    for (int ii = 0; ii < cycleTimes; ii ++) {
                        Logger.i(TAG, "[smb]scan range:" + (ii * f_batch_limit) + "---" + ((ii + 1) * f_batch_limit));
                        SmbScanner.this.addDeviceListToScan(smbHostList.subList(ii * f_batch_limit, (ii + 1) * f_batch_limit));
                    }
                    if (smbHostList.size() > cycleTimes * f_batch_limit) {
                        Logger.i(TAG, "[smb]scan remained range:" + cycleTimes * f_batch_limit + "---" + smbHostList.size());
                        SmbScanner.this.addDeviceListToScan(smbHostList.subList(cycleTimes * f_batch_limit, smbHostList.size()));
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "Thread error");
                }
            }
        }).start();
    }


    @Override
    public void scan() {
    }


    private void addDeviceListToScan(List<String> devList) {
        try {
            if (devList.size() == 0) {
                Logger.i(TAG, "ip list is empty");
                return;
            }
            mSmbTaskPool.execute(new SmbRunnable(SmbScanner.this, devList));
        } catch (RejectedExecutionException ex) {
            Logger.e(TAG, "can not add task, queue is full.");
        }
    }


    private class SmbRunnable implements Runnable {
        private List<String> mDeviceList;
        private SmbScanner mScanner;
        private List<SocketChannel> mChannelList;
        private Selector mSelector;
        private ConcurrentHashMap<SocketChannel, String> mSocketMap;
        private ConcurrentHashMap<String, Integer> mSetupReqMap;


        SmbRunnable(SmbScanner scanner, List<String> devlist) {
            mScanner = scanner;
            mDeviceList = devlist;
            mSocketMap = new ConcurrentHashMap<SocketChannel, String>();
            mSetupReqMap = new ConcurrentHashMap<String, Integer>();
        }


        public void run() {
            try {
                Logger.i(TAG, "[SmbRunnable] start");
                Charset cs = Charset.forName("UTF-8");
                mChannelList = new ArrayList<SocketChannel>();
                mSelector = Selector.open();

                for(String hostIP : mDeviceList) {
                    try {
                        SocketChannel sc = SocketChannel.open();
                        mChannelList.add(sc);
                        sc.configureBlocking(false);
                        // put mapping of channel <---> ip
                        mSocketMap.put(sc, hostIP);
                        sc.connect(new InetSocketAddress(hostIP, 445));
                        sc.register(mSelector, SelectionKey.OP_CONNECT);
                    } catch (IOException ex) {
                        Logger.i(TAG, "skip, connect get error:" + ex.toString());
                        continue;
                    }
                } // for

                Map<String, String> ip_os_map = new HashMap<String, String>();

                // scan for 3 seconds
                final long t = System.currentTimeMillis();
                while ((System.currentTimeMillis() - t) < 3000) {
                    mSelector.select(500);
                    Set<SelectionKey> selectedKeyList = mSelector.selectedKeys();
                    Iterator it = selectedKeyList.iterator();
                    while(it.hasNext()) {
                        SelectionKey key = (SelectionKey)it.next();
                        it.remove();
                        if (key.isConnectable()) {
                            try {
                                SocketChannel sc = (SocketChannel)key.channel();
                                if(sc.isConnectionPending()) {
                                    sc.finishConnect();
                                }
                                ByteBuffer out = ByteBuffer.wrap(NetworkUtil.hexStringToByteArray("00000085ff534d4272000000001853c00000000000000000000000000000fffe00004000006200025043204e4554574f524b2050524f4752414d20312e3000024c414e4d414e312e30000257696e646f777320666f7220576f726b67726f75707320332e316100024c4d312e325830303200024c414e4d414e322e3100024e54204c4d20302e313200"));
                                sc.write(out);
                                key.interestOps(SelectionKey.OP_READ);

                                String hostIP = mSocketMap.get(sc);
                            } catch(IOException ex) {
                            }
                        } else if (key.isReadable()) {
                            try {
                                SocketChannel sc = (SocketChannel)key.channel();
                                String hostIP = mSocketMap.get(sc);
                                ByteBuffer buff = ByteBuffer.allocate(1024);
                                byte[] response = new byte[1024];
                                int total = 0;
                                int bytesRead = sc.read(buff);
                                while(bytesRead > 0) {
                                    buff.flip();
                                    while(buff.hasRemaining() && total < response.length) {
                                        response[total] = buff.get();
                                        total ++;
                                    }
                                    buff.clear();
                                    bytesRead = sc.read(buff);

                                    // stop reading in case buff is large
                                    if (total >= 1024) {
                                        Logger.e(TAG, "buffer is large than limit, skip");
                                        break;
                                    }
                                }
                                if (total > 0) {
                                    if (total < 36) {
                                        Logger.i(TAG, "do no support:" + hostIP);
                                        sc.close();
                                        continue;
                                    }
                                    // send general request
                                    if (mSetupReqMap.containsKey(hostIP) == false) {
                                        mSetupReqMap.put(hostIP, 1);
                                        ByteBuffer out = ByteBuffer.wrap(NetworkUtil.hexStringToByteArray("00000088ff534d4273000000001807c00000000000000000000000000000fffe000040000dff00880004110a000000000000000100000000000000d40000004b000000000000570069006e0064006f007700730020003200300030003000200032003100390035000000570069006e0064006f007700730020003200300030003000200035002e0030000000"));
                                        sc.write(out);
                                        continue;
                                    }
                                    // parse os info
                                    if (total > 46) {
                                        String osInfo = "";
                                        byte wordCount = response[36];
                                        if (wordCount > 0) {
                                            short byteCount = (short)((int)response[43] & 0xFF);
                                            byteCount += (short)((int)response[44] & 0xFF) * 256;
                                            if (total == 45 + byteCount) {
                                                for (int ii = 46; ii < total - 1; ii ++) {
                                                    if (response[ii] == 0x00 && response[ii + 1] == 0x00) {
                                                        byte[] t_byte = Arrays.copyOfRange(response, 46, ii);
                                                        osInfo = new String(t_byte);
                                                        osInfo = osInfo.replaceAll("\\u0000", "");
                                                        break;
                                                    }
                                                }
                                            } // end of if(total == ...
                                        }
                                        Logger.i(TAG, "Get ip:" + hostIP + ", os:" + osInfo);

                                        // keep the result
                                        ip_os_map.put(hostIP, osInfo);
                                    } else {
                                        Logger.i(TAG, "can not get os:" + hostIP);
                                    }
                                    sc.close();
                                } // end of if (total > 0)
                            } catch (IOException ex) {
                                Logger.i(TAG, "READ error:" + ex.toString());
                            }
                        } // end of if (key is readable)...
                    } // while (event loop)
                } // while (3 seconds)

                Logger.i(TAG, "exit while loop, start to handle gotten os.");
                for(Map.Entry<String, String> entry : ip_os_map.entrySet()) {
                    String tmpIP = entry.getKey();
                    String tmpOS = entry.getValue();
                    String tmpMac = mScanner.mDSUtil.getMacAddress(tmpIP);
                    if (tmpIP.length() > 0 && tmpMac.length() > 0 && tmpOS.length() > 0) {
                        try {
                            JSONObject osJson = new JSONObject();
                            osJson.put("dev_ip", tmpIP);
                            osJson.put("dev_mac", tmpMac);
                            osJson.put("protocol", "SMB");
                            osJson.put("os_version", tmpOS);
                            Logger.i(TAG, "[SmbRunnable] post osJson=" + osJson.toString());
                            mScanner.mDSUtil.queryServer("doHostOSQuery", mScanner.mDSUtil.mHostOSQueryUrl, osJson, true);
                        } catch (JSONException jex) {
                            Logger.i(TAG, "json error:" + jex.toString());
                        }
                    }
                }

            } catch (IOException ex) {
                Logger.i(TAG, "io error 2:" + ex.toString());
            } finally { //close scanner
                try {
                    if (mChannelList != null) {
                        for (SocketChannel sc : mChannelList) {
                            if (sc != null) {
                                sc.close();
                            }
                        }
                    }
                    if (mSelector != null) {
                        mSelector.selectNow();
                        mSelector.close();
                        mSelector = null;
                    }
                } catch (IOException ioe) {
                    Logger.e(TAG, "selector close error:" + ioe.toString());
                }
            }
        }
    }
}
