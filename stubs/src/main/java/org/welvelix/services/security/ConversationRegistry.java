// Stand-in for the platform's ConversationRegistry: the conversations of the portal by key.
package org.welvelix.services.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The open conversations.
 */
public class ConversationRegistry {

  private final Map<StateKey, ConversationState> states = new ConcurrentHashMap<>();

  /**
   * The host's part: a conversation begins when its user signs in.
   */
  public void register(StateKey key, ConversationState state) {
    states.put(key, state);
  }

  /**
   * Ends a conversation.
   */
  public ConversationState unregister(StateKey key, boolean broadcast) {
    return states.remove(key);
  }

}
