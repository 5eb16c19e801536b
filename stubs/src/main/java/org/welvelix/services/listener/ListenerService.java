// Stand-in for the platform's ListenerService: the listeners of each event, and their broadcast.
package org.welvelix.services.listener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the listeners added under an event's name of each of its broadcasts.
 */
public class ListenerService {

  private final Map<String, List<Listener<?, ?>>> listeners = new ConcurrentHashMap<>();

  public void addListener(String eventName, Listener<?, ?> listener) {
    listeners.computeIfAbsent(eventName, name -> new CopyOnWriteArrayList<>()).add(listener);
  }

  @SuppressWarnings("unchecked")
  public <S, D> void broadcast(String eventName, S source, D data) throws Exception {
    for (Listener<?, ?> listener : listeners.getOrDefault(eventName, List.of())) {
      ((Listener<S, D>) listener).onEvent(new Event<>(eventName, source, data));
    }
  }

}
