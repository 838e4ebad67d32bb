package com.pelsavio.homenetworksecurity;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;

/**
 * Stand-in for a phone's NsdManager, for Start's host: Robolectric's own records the listeners and
 * never calls them back. This one answers the calls NsdScanner makes over mDNS, through jmDNS bound
 * to the Wi-Fi address (-Dwifi.ip). Callbacks come on one thread of their own, in order, as Android
 * delivers them.
 */
@Implements(NsdManager.class)
public class ShadowNsdManagerOverJmdns extends ShadowNsdManager {
    /**
     * The DNS-SD meta type; discovering it reports service types rather than service instances.
     */
    private static final String SERVICE_TYPES = "_services._dns-sd._udp.";
    /**
     * How long a resolve waits in getServiceInfo before a missing answer counts as a failure.
     */
    private static final long RESOLVE_TIMEOUT_MS = 3000;
    /**
     * Static, so every shadow in the JVM shares one jmDNS instance; it is never closed here.
     */
    private static JmDNS sJmdns;

    /**
     * One daemon thread: callbacks run one at a time in the order queued, and the thread does not
     * keep the JVM alive.
     */
    private final ExecutorService mCallbacks = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "NsdManager");
        thread.setDaemon(true);
        return thread;
    });
    /** What stopServiceDiscovery does for each discovering listener. */
    private final Map<NsdManager.DiscoveryListener, Runnable> mStops = new ConcurrentHashMap<>();

    /**
     * Synchronized so that concurrent first calls create only one instance; if create throws,
     * sJmdns stays null and the next call tries again.
     */
    private static synchronized JmDNS jmdns() throws IOException {
        if (sJmdns == null) {
            sJmdns = JmDNS.create(InetAddress.getByName(System.getProperty("wifi.ip", "127.0.0.1")));
        }
        return sJmdns;
    }

    @Implementation
    @Override
    protected void discoverServices(String serviceType, int protocolType, NsdManager.DiscoveryListener listener) {
        Runnable remove;
        try {
            JmDNS jmdns = jmdns();
            if (serviceType.equals(SERVICE_TYPES)) {
                // Android names each type as NsdScanner reads it: "_smb._tcp.local." is "_smb" of type "_tcp.local.".
                ServiceTypeListener types = new ServiceTypeListener() {
                    @Override
                    public void serviceTypeAdded(ServiceEvent event) {
                        String type = event.getType();
                        found(listener, type.substring(0, type.indexOf('.')), type.substring(type.indexOf('.') + 1));
                    }

                    @Override
                    public void subTypeForServiceTypeAdded(ServiceEvent event) {
                    }
                };
                jmdns.addServiceTypeListener(types);
                remove = () -> jmdns.removeServiceTypeListener(types);
            } else {
                ServiceListener instances = new ServiceListener() {
                    @Override
                    public void serviceAdded(ServiceEvent event) {
                        // The type is passed back as the caller gave it, so the service can be
                        // resolved later with that same type.
                        found(listener, event.getName(), serviceType);
                    }

                    // Only additions are reported; address and port come from resolveService
                    // instead.
                    @Override
                    public void serviceRemoved(ServiceEvent event) {
                    }

                    @Override
                    public void serviceResolved(ServiceEvent event) {
                    }
                };
                // jmDNS wants the full domain: "_http._tcp." is listened for as
                // "_http._tcp.local.".
                jmdns.addServiceListener(serviceType + "local.", instances);
                remove = () -> jmdns.removeServiceListener(serviceType + "local.", instances);
            }
        } catch (IOException e) {
            // A failed jmDNS start is reported on the callback thread, and no entry goes into
            // mStops, so stopping this listener later throws.
            mCallbacks.execute(() -> listener.onStartDiscoveryFailed(serviceType, NsdManager.FAILURE_INTERNAL_ERROR));
            return;
        }
        mCallbacks.execute(() -> listener.onDiscoveryStarted(serviceType));
        // Keyed by listener: a second discovery with the same listener replaces the earlier entry.
        mStops.put(listener, () -> {
            remove.run();
            // Unregistering happens at once on the caller's thread; only the stopped callback
            // waits for the caller.
            answerOnceWaiting(() -> listener.onDiscoveryStopped(serviceType));
        });
    }

    /**
     * Found services carry only a name and type; host, port and attributes are filled in by
     * resolveService.
     */
    private void found(NsdManager.DiscoveryListener listener, String name, String type) {
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName(name);
        service.setServiceType(type);
        mCallbacks.execute(() -> listener.onServiceFound(service));
    }

    @Implementation
    @Override
    protected void stopServiceDiscovery(NsdManager.DiscoveryListener listener) {
        // A listener that never started discovery, or was already stopped, has no entry and gets
        // IllegalArgumentException.
        Runnable stop = mStops.remove(listener);
        if (stop == null) {
            throw new IllegalArgumentException("listener not registered");
        }
        stop.run();
    }

    @Implementation
    @Override
    protected void resolveService(NsdServiceInfo service, NsdManager.ResolveListener listener) {
        // The whole resolve runs on the callback thread, so a blocking getServiceInfo delays every
        // other queued callback by up to RESOLVE_TIMEOUT_MS.
        answerOnceWaiting(() -> {
            try {
                ServiceInfo info = jmdns().getServiceInfo(service.getServiceType() + "local.",
                        service.getServiceName(), RESOLVE_TIMEOUT_MS);
                // No answer within the timeout, or an answer without addresses, is reported as an
                // internal error.
                if (info == null || info.getInetAddresses().length == 0) {
                    listener.onResolveFailed(service, NsdManager.FAILURE_INTERNAL_ERROR);
                    return;
                }
                NsdServiceInfo resolved = new NsdServiceInfo();
                resolved.setServiceName(service.getServiceName());
                resolved.setServiceType(service.getServiceType());
                // An IPv4 address is preferred when jmDNS knows one; otherwise the first address
                // of any kind is used.
                InetAddress address = info.getInet4Addresses().length > 0
                        ? info.getInet4Addresses()[0] : info.getInetAddresses()[0];
                // The server name loses its trailing dot: "printer.local." becomes
                // "printer.local".
                String host = info.getServer().endsWith(".")
                        ? info.getServer().substring(0, info.getServer().length() - 1) : info.getServer();
                // getByAddress attaches the host name to the raw address without any DNS lookup.
                resolved.setHost(InetAddress.getByAddress(host, address.getAddress()));
                resolved.setPort(info.getPort());
                // Each TXT property is copied as UTF-8 text; a property without a value is kept
                // with a null value.
                for (Enumeration<String> keys = info.getPropertyNames(); keys.hasMoreElements();) {
                    String key = keys.nextElement();
                    byte[] value = info.getPropertyBytes(key);
                    try {
                        resolved.setAttribute(key, value == null ? null : new String(value, StandardCharsets.UTF_8));
                    } catch (IllegalArgumentException e) {
                        // Android leaves out a TXT entry that NsdServiceInfo cannot hold.
                    }
                }
                listener.onServiceResolved(resolved);
            } catch (IOException e) {
                // Reached when jmDNS cannot be created or the address has an invalid length.
                listener.onResolveFailed(service, NsdManager.FAILURE_INTERNAL_ERROR);
            }
        });
    }

    /**
     * On a phone the answer comes over IPC after the caller has gone on to wait for it; here it waits
     * (a few seconds at most) until the calling thread is waiting, so the answer is never missed.
     */
    private void answerOnceWaiting(Runnable answer) {
        // Captured here on the calling thread, since the queued task runs on the callback thread.
        Thread caller = Thread.currentThread();
        mCallbacks.execute(() -> {
            // Polls up to 300 times 10 ms, about 3 seconds, and then answers anyway; an interrupt
            // while waiting drops the answer.
            for (int i = 0; i < 300 && caller.getState() != Thread.State.WAITING; i++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
            answer.run();
        });
    }
}
