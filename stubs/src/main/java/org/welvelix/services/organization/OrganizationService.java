// Stand-in for the platform's OrganizationService: the users of the portal, in memory.
package org.welvelix.services.organization;

/**
 * The organization of the portal.
 */
public class OrganizationService {

  private final UserHandler userHandler = new UserHandler();

  public UserHandler getUserHandler() {
    return userHandler;
  }

}
