// Stand-in for the platform's ExoCache: a cache held in memory.
package org.welvelix.services.cache;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache of values by key.
 */
public class ExoCache<K extends Serializable, V> {

  private final Map<K, V> entries = new ConcurrentHashMap<>();

  public V get(K key) {
    return entries.get(key);
  }

  public void put(K key, V value) {
    entries.put(key, value);
  }

  public V remove(K key) {
    return entries.remove(key);
  }

  public void clear() {
    entries.clear();
  }

}
