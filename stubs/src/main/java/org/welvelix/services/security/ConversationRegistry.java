// Stand-in for the platform's ConversationRegistry: the conversations of the portal by key.
package org.welvelix.services.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welvelix.services.listener.ListenerService;

/**
 * The open conversations; each registration is broadcast as
 * {@code exo.core.security.ConversationRegistry.register}.
 */
public class ConversationRegistry {

  private final Map<StateKey, ConversationState> states = new ConcurrentHashMap<>();

  private final ListenerService                  listenerService;

  public ConversationRegistry(ListenerService listenerService) {
    this.listenerService = listenerService;
  }

  /**
   * The host's part: a conversation begins when its user signs in.
   */
  public void register(StateKey key, ConversationState state) throws Exception {
    states.put(key, state);
    listenerService.broadcast("exo.core.security.ConversationRegistry.register", this, state);
  }

  /**
   * Ends a conversation. No listener of this stand-in listens to its end, so nothing is broadcast.
   */
  public ConversationState unregister(StateKey key, boolean broadcast) {
    return states.remove(key);
  }

}
