/*
 * A process-wide singleton around NsdManager. start and stop toggle a single discovery listener,
 * which is guarded by the discovering flag. Each found service is resolved, stored under its
 * service name and then reported. onServiceLost looks the name up in that map, so a service whose
 * resolve never succeeded is never reported as lost either. The map and the listener are read
 * under the instance lock, but the listener is called outside it.
 */
package nsd;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds boxes that advertise themselves over DNS-SD: NsdManager discovers the service type, and
 * each found service is resolved before the listener hears of it, so it carries host and port. A
 * lost service is reported with its resolved copy. release() drops the instance, so the next
 * getInstance starts afresh.
 */
public class NsdDiscovery {
    /** The DNS-SD type the boxes advertise. */
    public static String serviceType = "_kshare._tcp.";

    private static NsdDiscovery instance;

    private final NsdManager manager;
    private final Map<String, NsdServiceInfo> resolved = new HashMap<>();
    private Listener listener;
    private boolean discovering;

    public interface Listener {
        void onServiceFound(NsdServiceInfo info);

        void onServiceLost(NsdServiceInfo info);
    }

    private NsdDiscovery(Context context) {
        manager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    public static synchronized NsdDiscovery getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding on to an Activity.
            instance = new NsdDiscovery(context.getApplicationContext());
        }
        return instance;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        // The flag keeps the same discoveryListener from being passed to NsdManager twice.
        if (!discovering) {
            discovering = true;
            manager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        }
    }

    public synchronized void stop() {
        if (discovering) {
            discovering = false;
            manager.stopServiceDiscovery(discoveryListener);
        }
    }

    /**
     * Discovery is left running; stop is a separate call.
     */
    public synchronized void release() {
        listener = null;
        resolved.clear();
        if (instance == this) {
            instance = null;
        }
    }

    private final NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {
        @Override
        public void onServiceFound(NsdServiceInfo info) {
            manager.resolveService(info, new NsdManager.ResolveListener() {
                @Override
                public void onServiceResolved(NsdServiceInfo service) {
                    Listener current;
                    synchronized (NsdDiscovery.this) {
                        // A second resolve under the same name replaces the stored copy and is
                        // reported again.
                        resolved.put(service.getServiceName(), service);
                        current = listener;
                    }
                    if (current != null) {
                        current.onServiceFound(service);
                    }
                }

                @Override
                public void onResolveFailed(NsdServiceInfo service, int errorCode) {
                }
            });
        }

        @Override
        public void onServiceLost(NsdServiceInfo info) {
            NsdServiceInfo service;
            Listener current;
            synchronized (NsdDiscovery.this) {
                service = resolved.remove(info.getServiceName());
                current = listener;
            }
            if (service != null && current != null) {
                current.onServiceLost(service);
            }
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            synchronized (NsdDiscovery.this) {
                // Reset so a later start tries again.
                discovering = false;
            }
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
        }
    };
}
