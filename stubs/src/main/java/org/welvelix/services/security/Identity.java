// Stand-in for the platform's Identity: who a conversation is with.
package org.welvelix.services.security;

/**
 * The identity of a user.
 */
public class Identity {

  private final String userId;

  public Identity(String userId) {
    this.userId = userId;
  }

  public String getUserId() {
    return userId;
  }

}
