// Stand-in for the platform's ConversationState: a user's conversation, bound to the current thread.
package org.welvelix.services.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The state of a conversation with a user, with its attributes.
 */
public class ConversationState {

  private static final ThreadLocal<ConversationState> CURRENT = new ThreadLocal<>();

  private final Identity identity;

  private final Map<String, Object> attributes = new ConcurrentHashMap<>();

  public ConversationState(Identity identity) {
    this.identity = identity;
  }

  public static ConversationState getCurrent() {
    return CURRENT.get();
  }

  public static void setCurrent(ConversationState state) {
    CURRENT.set(state);
  }

  public Identity getIdentity() {
    return identity;
  }

  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  public void setAttribute(String name, Object value) {
    attributes.put(name, value);
  }

}
