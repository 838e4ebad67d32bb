/*
 * Holds one resolved service instance's address, name, type, host, port and TXT strings, with
 * value equality over all six fields.
 */
package com.pelsavio.diamondring.devicescan.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A service instance resolved through Android's NsdManager.
 */
class NsdService {
    /**
     * Every field starts empty, not null, so equals and hashCode work on a fresh instance.
     */
    String serviceIp = "";
    String serviceName = "";
    String serviceType = "";
    String serviceHost = "";
    String servicePort = "";
    List<String> serviceTxt = new ArrayList<>();

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof NsdService)) {
            return false;
        }
        NsdService service = (NsdService) other;
        // TXT lists must match in order and content, and hashCode uses the same six fields, so
        // equal services hash alike; two resolutions differing only in port stay distinct.
        return serviceIp.equals(service.serviceIp) && serviceName.equals(service.serviceName)
                && serviceType.equals(service.serviceType) && serviceHost.equals(service.serviceHost)
                && servicePort.equals(service.servicePort) && serviceTxt.equals(service.serviceTxt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serviceIp, serviceName, serviceType, serviceHost, servicePort, serviceTxt);
    }

    @Override
    public String toString() {
        return "[ip:" + serviceIp + ", name:" + serviceName + ", type:" + serviceType + ", host:"
                + serviceHost + ", port:" + servicePort + ", txt:" + serviceTxt + "]";
    }
}
