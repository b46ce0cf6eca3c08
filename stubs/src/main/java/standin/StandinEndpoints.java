// Stand-in for the application's administration and endpoint services (handed in by the component framework,
// not to be had here): an endpoint table whose user events go to the endpoint listeners.
package standin;

import com.hp.mvisor.adm.admin.AdminService;
import com.hp.mvisor.adm.node.EndpointListener;
import com.hp.mvisor.adm.node.EndpointService;
import com.hp.mvisor.misc.endpoint.ClassifierService.TrackUserEventType;
import com.hp.mvisor.misc.endpoint.EndpointDevice;
import com.hp.mvisor.misc.endpoint.EndpointEvent;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The AdminService and EndpointService stand-in.
 */
public class StandinEndpoints implements AdminService, EndpointService {

    /** The endpoint listeners, in registration order. */
    final List<EndpointListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<MacAddress, EndpointDevice> table = new ConcurrentHashMap<>();

    /**
     * Records the owner of an endpoint, or none for null (USER_DEVICE_ADDED, or USER_DEVICE_MODIFIED when known),
     * and tells the listeners.
     */
    public EndpointDevice setOwner(String ip, String mac, int vlan, String owner) {
        EndpointDevice d = new EndpointDevice(IpAddress.valueOf(ip), MacAddress.valueOf(mac), vlan,
                owner == null ? null : new EndpointDevice.Owner(owner));
        EndpointDevice old = table.put(d.mac(), d);
        send(d, old == null ? TrackUserEventType.USER_DEVICE_ADDED : TrackUserEventType.USER_DEVICE_MODIFIED);
        return d;
    }

    /**
     * Drops an endpoint from the table and tells the listeners: USER_DEVICE_REMOVED.
     */
    public void removeOwner(EndpointDevice device) {
        table.remove(device.mac());
        send(device, TrackUserEventType.USER_DEVICE_REMOVED);
    }

    private void send(EndpointDevice d, TrackUserEventType type) {
        for (EndpointListener l : listeners) {
            l.endpointAdded(new EndpointEvent(d, type));
        }
    }

    @Override
    public void addListener(EndpointListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EndpointListener listener) {
        listeners.remove(listener);
    }

    @Override
    public EndpointDevice getEndpointDevice(MacAddress mac) {
        return table.get(mac);
    }

    @Override
    public List<EndpointDevice> get() {
        return new ArrayList<>(table.values());
    }
}
