// Stand-in for the platform's StateKey: the key of a conversation, here its HTTP session's id.
package org.welvelix.services.security;

/**
 * The key of a conversation.
 */
public record StateKey(String sessionId) {
}
