package com.pelsavio.diamondring.devicescan.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * A service instance resolved through Android's NsdManager.
 */
class NsdService {
    String serviceIp = "";
    String serviceName = "";
    String serviceType = "";
    String serviceHost = "";
    String servicePort = "";
    List<String> serviceTxt = new ArrayList<>();

    @Override
    public String toString() {
        return "[ip:" + serviceIp + ", name:" + serviceName + ", type:" + serviceType + ", host:"
                + serviceHost + ", port:" + servicePort + ", txt:" + serviceTxt + "]";
    }
}
