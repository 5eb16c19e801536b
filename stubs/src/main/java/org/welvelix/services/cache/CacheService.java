// Stand-in for the platform's CacheService: one in-memory cache per name.
package org.welvelix.services.cache;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the caches of the portal, one per name.
 */
public class CacheService {

  private final Map<String, ExoCache<?, ?>> caches = new ConcurrentHashMap<>();

  @SuppressWarnings("unchecked")
  public <K extends Serializable, V> ExoCache<K, V> getCacheInstance(String name) {
    return (ExoCache<K, V>) caches.computeIfAbsent(name, cacheName -> new ExoCache<>());
  }

}
