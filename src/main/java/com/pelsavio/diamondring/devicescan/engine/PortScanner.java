/*
 * Probes ports 80 and 445 of each known device except this phone on a fixed-size pool. An open 445
 * sets a flag on the device. For an open 80, the root page is fetched, and its status, Server
 * header and body go to the server. scan waits until the probes end or 30 seconds pass, and each
 * probe first checks that the scan is still running.
 */
package com.pelsavio.diamondring.devicescan.engine;

import com.pelsavio.diamondring.devicescan.model.DeviceCategory;
import com.pelsavio.diamondring.devicescan.model.DeviceInfo;
import com.pelsavio.diamondring.devicescan.model.VulnerbilityInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects to port 445 and 80 of every found device but this phone. An open 445 marks the device
 * TCP_445_OPEN; the home page behind an open 80 goes to the server.
 */
class PortScanner extends ScannerBase {
    private static final String TAG = "PortScanner";
    /**
     * Every device gets one task per port, two in all.
     */
    private static final int[] PORTS = {80, 445};
    private static final int TIMEOUT_MS = 1500;
    private static final int PAGE_LIMIT = 16 * 1024;

    PortScanner(DeviceScanUtil dsUtil) {
        super(dsUtil);
    }

    @Override
    public void scan() {
        // The pool size caps concurrent connections at DEVICE_SCAN_LIMIT.
        ExecutorService pool = Executors.newFixedThreadPool(mDSUtil.DEVICE_SCAN_LIMIT);
        for (final DeviceInfo dev : mDSUtil.mDeviceInfos.values()) {
            if (dev.getDeviceFlag() == DeviceCategory.DF_SelfPhone) {
                continue;
            }
            for (final int port : PORTS) {
                pool.execute(() -> probe(dev, port));
            }
        }
        pool.shutdown();
        try {
            // After 30 seconds scan returns even if probes remain; those keep running on the
            // pool's threads.
            pool.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Logger.e(TAG, "[scan] " + e.toString());
        }
    }

    private void probe(DeviceInfo dev, int port) {
        // Tasks still queued when the scan stops return without connecting.
        if (!mDSUtil.getScanRunning()) {
            return;
        }
        try (Socket socket = new Socket()) {
            // A connect within 1500 ms counts as open; a refused or timed-out port ends the probe,
            // and the socket is closed either way.
            socket.connect(new InetSocketAddress(dev.getIpAdder(), port), TIMEOUT_MS);
        } catch (IOException e) {
            return;
        }
        Logger.i(TAG, dev.getIpAdder() + ":" + port + " is open");
        if (port == 445) {
            dev.setVulFlag(VulnerbilityInfo.TCP_445_OPEN);
        } else {
            queryHomePage(dev, port);
        }
    }

    private void queryHomePage(DeviceInfo dev, int port) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL("http://" + dev.getIpAdder() + ":" + port + "/").openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS * 2);
            int code = conn.getResponseCode();
            // A status of 400 or more carries its body in the error stream, which may be null.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                // The limit is checked before each read, so a page can pass 16 KiB by less than
                // one buffer: at 16383 bytes, one more 4096-byte read gives 20479.
                for (int n; page.size() < PAGE_LIMIT && (n = in.read(buf)) > 0; ) {
                    page.write(buf, 0, n);
                }
                in.close();
            }
            JSONObject req = new JSONObject();
            req.put("dev_ip", dev.getIpAdder());
            req.put("dev_mac", dev.getMacAddr());
            req.put("port", port);
            req.put("status", code);
            // A missing Server header is sent as "".
            req.put("server", conn.getHeaderField("Server") == null ? "" : conn.getHeaderField("Server"));
            req.put("page", page.toString("UTF-8"));
            mDSUtil.queryServer("doHomePageQuery", mDSUtil.mHomePageQueryUrl, req, true);
        } catch (IOException | JSONException e) {
            Logger.i(TAG, "[queryHomePage] " + dev.getIpAdder() + ":" + e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
