// Stand-in for the platform's UserEventListener: told of the changes to the users.
package org.welvelix.services.organization;

/**
 * Told of the changes to the users.
 */
public abstract class UserEventListener {

  public void postDelete(User user) {
  }

  public void postSetEnabled(User user) {
  }

}
