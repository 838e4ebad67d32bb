package com.pelsavio.diamondring.devicescan.engine;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

class WsddScanner extends ScannerBase {
	private String TAG = WsddScanner.class.getSimpleName();

	MulticastSocket	mMulticastSocket;
	InetAddress		mMulticastAddr;
	/**
	 * Volatile so the value stop() writes is seen by other threads without locking.
	 */
	volatile boolean		isStop;
	private Thread	mRecvThread;
	/**
	 * A concurrent map lets the query thread iterate while entries may still be written.
	 */
	ConcurrentHashMap<String, String> mWsddData =
			new ConcurrentHashMap<String, String>();

	private String serverUrl = "";

	WsddScanner(DeviceScanUtil dsUtil) {
		super(dsUtil);
		serverUrl = dsUtil.getDrServer() + "/wsdd";
	}
	
	@Override
	public void scan() {
		isStop = false;
		// Cleared on each scan so results from an earlier run are not sent again.
		mWsddData.clear();

		try {
			mMulticastSocket = new MulticastSocket(3702);
			mMulticastSocket.setSoTimeout(10000);
			mMulticastSocket.setReuseAddress(true);
			mMulticastSocket.setInterface(mDSUtil.mSelfAddr);
			mMulticastAddr = InetAddress.getByName("239.255.255.250");
			mMulticastSocket.joinGroup(mMulticastAddr);
		} catch (IOException e) {
			if (mMulticastSocket != null) {
				mMulticastSocket.close();
			}
			mMulticastSocket = null;
			Logger.e(TAG, "[scan] create multicast socket failed");
			return;
		}

		mRecvThread = new Thread(new WsddRunnable(this));
		mRecvThread.start();
	}

	void stop() {
		isStop = true;
		try {
			if (mRecvThread != null) {
				mRecvThread.join();
				mRecvThread = null;
			}
		} catch (InterruptedException e) {
			Logger.i(TAG, "stop failed:" + e.toString());
		}
	}

	/**
	 * Returns at once. Entries missing an IP, MAC or SOAP text are skipped, and a JSONException
	 * ends the whole pass because the catch sits outside the loop.
	 */
	void doWsddQuery() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					for (Map.Entry<String, String> e : mWsddData.entrySet()) {
						String dev_ip = e.getKey();
						String soap = e.getValue();
						String dev_mac = mDSUtil.getMacAddress(dev_ip);
						if (dev_ip.length() == 0 || dev_mac.length() == 0 || soap.length() == 0) {
							Logger.e(TAG, "[doWsddQuery] can not get ip or mac:" + dev_ip + "---" + dev_mac);
							continue;
						}
						JSONObject req = new JSONObject();
						req.put("dev_ip", dev_ip);
						req.put("dev_mac", dev_mac);
						req.put("soap", soap);
						mDSUtil.queryServer("doWsddQuery", serverUrl, req, true);
					}
				} catch (JSONException e) {
					Logger.e(TAG, "[doWsddQuery] error:" + e.toString());
				}
			}
		}).start();
	}
}
