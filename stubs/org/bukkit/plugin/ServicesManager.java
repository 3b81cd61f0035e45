// Stand-in for the server API (org.bukkit), written for the console host in stubs/: not the real server.
package org.bukkit.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the provider of each service; a later registration of a higher or equal priority wins.
 */
public class ServicesManager {
    private final Map<Class<?>, Object> providers = new ConcurrentHashMap<>();
    private final Map<Class<?>, ServicePriority> priorities = new ConcurrentHashMap<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        ServicePriority current = priorities.get(service);
        if (current == null || priority.compareTo(current) >= 0) {
            providers.put(service, provider);
            priorities.put(service, priority);
        }
    }

    public <T> T load(Class<T> service) {
        return service.cast(providers.get(service));
    }
}
