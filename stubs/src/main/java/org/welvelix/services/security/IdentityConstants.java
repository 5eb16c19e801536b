// Stand-in for the platform's IdentityConstants: the user id of anonymous identities.
package org.welvelix.services.security;

public final class IdentityConstants {

  public static final String ANONIM = "__anonim";

  private IdentityConstants() {
  }

}
