package com.pelsavio.diamondring.devicescan.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.pelsavio.diamondring.devicescan.model.DeviceCategory;
import com.pelsavio.diamondring.devicescan.model.DeviceInfo;
import com.pelsavio.homenetworksecurity.bridge.DiamondRingModule;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The scan job as DiamondRingModule drives it, on a loopback "Wi-Fi" (127.0.0.1/30, gateway
 * 127.0.0.2) with no recognition server listening, and the module's JSON of found devices.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceScanJobTest {

    @After
    public void clearServer() {
        System.clearProperty("drs.server");
    }

    @Test
    public void scanReportsInOrderAndRefusesASecondStart() throws Exception {
        System.setProperty("drs.server", "http://127.0.0.1:1/api/drs/2.0");
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.netmask = 0xFCFFFFFF;
        dhcp.gateway = 0x0200007F;
        shadowOf(wifi).setDhcpInfo(dhcp);

        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final List<DeviceInfo> progress = Collections.synchronizedList(new ArrayList<DeviceInfo>());
        final CountDownLatch done = new CountDownLatch(1);
        DeviceScanUtil util = new DeviceScanUtil();
        util.initScan(context, "DM00+android", "7.03.2042", null, "YOUR_APP_KEY", "YOUR_APP_ID",
                new DeviceScanCallback() {
                    @Override
                    public void onScanStart() {
                        events.add("start");
                    }

                    @Override
                    public void onScanStop(int result) {
                        events.add("stop:" + result);
                        if (result == 0) {
                            done.countDown();
                        }
                    }

                    @Override
                    public void onScanProgress(int percent, DeviceInfo deviceInfo) {
                        events.add("progress");
                        progress.add(deviceInfo);
                    }

                    @Override
                    public void onReloadDevice(List<DeviceInfo> deviceInfoList) {
                        events.add("reload:" + deviceInfoList.size());
                    }

                    @Override
                    public void onRefreshDevice(List<DeviceInfo> deviceInfoList) {
                        events.add("refresh");
                    }
                });

        util.startScan("scan-1");
        util.startScan("scan-2");
        assertTrue(events.remove("stop:-2"));

        assertTrue(done.await(60, TimeUnit.SECONDS));
        assertEquals("[start, progress, reload:1, stop:0]", events.toString());
        DeviceInfo self = progress.get(0);
        assertEquals("127.0.0.1", self.getIpAdder());
        assertEquals(DeviceCategory.DF_SelfPhone, self.getDeviceFlag());
        assertEquals(DeviceCategory.DC_AndroidPhone, self.getCategory());
        assertEquals("C12", self.getDeviceClass());
    }

    @Test
    public void moduleListsFoundDevicesAsJsonWithTheirFields() {
        com.pelsavio.homenetworksecurity.data.DeviceInfo device = new com.pelsavio.homenetworksecurity.data.DeviceInfo();
        device.ip = "192.168.1.20";
        device.macAddr = "a4:5e:60:c2:19:0b";
        assertEquals("[{\"ip\":\"192.168.1.20\",\"category\":0,\"macAddr\":\"a4:5e:60:c2:19:0b\","
                + "\"isScanned\":false,\"deviceFlag\":0}]",
                DiamondRingModule.deviceListToJSONArray(Arrays.asList(device)).toString());
    }
}
