// Stand-in for the application's agent service (handed in by the component framework, not to be had here): the
// capture agents by host address; adding or removing one tells the communicator listeners.
package standin;

import com.hp.mvisor.adm.agent.AgentEvent;
import com.hp.mvisor.adm.agent.AgentService;
import com.hp.mvisor.adm.agent.CommunicatorListener;
import com.hp.mvisor.misc.agent.Agent;
import com.hp.util.ip.IpAddress;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The AgentService stand-in.
 */
public class StandinAgents implements AgentService {

    /** The listeners, in registration order. */
    final List<CommunicatorListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<IpAddress, Agent> agents = new ConcurrentHashMap<>();

    /**
     * Starts an agent on the host: ADDED.
     */
    public void addAgent(String ip) {
        Agent a = new Agent(IpAddress.valueOf(ip));
        agents.put(a.ip(), a);
        send(a.ip(), AgentEvent.Status.ADDED);
    }

    /**
     * Stops the agent on the host: DELETED.
     */
    public void removeAgent(String ip) {
        IpAddress addr = IpAddress.valueOf(ip);
        agents.remove(addr);
        send(addr, AgentEvent.Status.DELETED);
    }

    private void send(IpAddress ip, AgentEvent.Status status) {
        for (CommunicatorListener l : listeners) {
            l.agentContext(new AgentEvent(ip, status));
        }
    }

    @Override
    public void addListener(CommunicatorListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(CommunicatorListener listener) {
        listeners.remove(listener);
    }

    @Override
    public Agent getAgent(IpAddress ip) {
        return agents.get(ip);
    }

    @Override
    public Set<Agent> getAllAgents() {
        return new HashSet<>(agents.values());
    }
}
