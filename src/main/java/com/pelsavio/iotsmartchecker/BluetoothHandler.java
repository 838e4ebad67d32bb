/*
 * Runs one Bluetooth scan request. process reads the scan type and ScanParameter from the Bundle
 * and fills an NDataFeedback. It looks up the ScanCallback registered under the request's callback
 * key and fires onStart, then onScan (scan type 2 only), then onFinish. Scan type 2 runs each
 * local scanner and collects its results and services. The feedback is serialized to JSON, POSTed
 * to the native feedback API when the protocol is "bluetooth", and handed to onFinish.
 */
package com.pelsavio.iotsmartchecker;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

class BluetoothHandler extends ServiceHandler {
    private static final String TAG = BluetoothHandler.class.getSimpleName();

    private ArrayList<IBluetoothScan> localScanner = new ArrayList<>();
    private ArrayList<IBluetoothScan> remoteScanner = new ArrayList<>();

    @Override
    void init() {
        super.init();
        localScanner.add(new BlueBorneLocalScanner());
    }

    @Override
    void process(Bundle bundle, String protocol, String message) {
        int scanType = bundle.getInt("SCAN_TYPE");
        ScanParameter sp = (ScanParameter) bundle.getSerializable("KEY_SCANPARA");

        NDataFeedback data = new NDataFeedback();
        String recvKey = sp.getCallbackKey();

        // The MAC is only reported hashed. When no Bluetooth MAC is present, data.mac is left
        // unset.
        if (!TextUtils.isEmpty(sp.getMac().get("bluetooth"))) {
            data.mac = hashMacAddr(sp.getMac().get("bluetooth"));
        }

        data.device_env = sp.getDeviceEnv();
        data.protocol = "bluetooth";
        data.device_name = Build.MODEL;
        data.status = "unknown";

        HashMap<String, ScanCallback> map = VulnerabilityScannerImpl.getInstance().getCallback();
        // Returning here fires no callback at all for this key, so the caller gets neither onStart
        // nor onFinish.
        if(map == null || map.isEmpty()){
            Logger.LOGW(TAG, "no map info");
            return;
        }

        ScanCallback callback = map.get(recvKey);
        if (callback == null) {
            Logger.LOGW(TAG, "no callback info");
            return;
        }

        Logger.LOGD(TAG, "start: " + recvKey);
        callback.onStart(recvKey);
        boolean vulnFound = false;
        long startTime = System.currentTimeMillis();
        // For any other scan type no scanner runs, so the report has no vulnerabilities and
        // vulnerabilities_found stays false.
        if (scanType == 2) {
            Logger.LOGD(TAG, "go scan: " + recvKey);
            callback.onScan(recvKey);
            for(IBluetoothScan scanner : localScanner) {
                NScanResult result = scanner.scan();

                data.vulnerabilities_details.add(result);
                for (ServiceInfo service : result.services) {
                    OpenService openService = new OpenService();
                    openService.name = service.name;
                    openService.protocol = service.protocol;

                    data.open_services.add(openService);
                }

                if (result.is_vuln) {
                    vulnFound = true;
                }
            }
        }

        data.vulnerabilities_found = vulnFound;
        long endTime = System.currentTimeMillis();
        // Whole seconds, truncated. A 400 ms scan computes 0 and is reported as 1, while 2500 ms
        // is reported as 2.
        int dur = (int)((endTime - startTime) / 1000);
        data.scan_duration = dur != 0 ? dur : 1;

        String result;
        NDataFeedbacks ds = new NDataFeedbacks();
        ds.feedbacks.add(data);
        try {
            result = ds.toJson().toString();
        } catch (JSONException e) {
            Logger.LOGW(TAG, "scan error, key: " + recvKey + ", msg: " + e.getMessage());
            callback.onScanError(recvKey, e.getMessage());
            result = "";
        }

        // Only the "bluetooth" protocol sends the feedback request. An HTTP failure is printed and
        // does not stop onFinish.
        if (sp.getProtocol().equals("bluetooth")) {

            try {
                HashMap<String, String> header = genHeaders(sp);
                header.put("Content-Type", "application/json; charset=UTF-8");
                header.put("Content-Encoding", "gzip");
                feedback("POST", header, "/api/v1/report/feedback/native", result);
            } catch (HttpException e) {
                e.printStackTrace();
            }
        }

        Logger.LOGD(TAG, "scan finish, key: " + recvKey + ", result: " +  result);
        callback.onFinish(recvKey, result);
    }

    @Override
    void deinit() {
        super.deinit();
    }

    static String getHandlerKey() {
        return BluetoothHandler.class.getSimpleName();
    }
}
