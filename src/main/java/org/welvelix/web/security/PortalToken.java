/*
 * The read view of a stored token that the token services return to callers.
 */
package org.welvelix.web.security;

/**
 * A token of the portal, held for a user until it expires.
 */
public interface PortalToken {

  String getUsername();

  long getExpirationTimeMillis();

  boolean isExpired();

}
