// Stand-in for the platform's UserHandler: the users, in memory.
package org.welvelix.services.organization;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.welvelix.services.organization.idm.UserImpl;

/**
 * Keeps the users by name.
 */
public class UserHandler {

  private final Map<String, User> users = new ConcurrentHashMap<>();

  private final List<UserEventListener> listeners = new CopyOnWriteArrayList<>();

  public User findUserByName(String userName, UserStatus status) {
    return users.get(userName);
  }

  public void addUserEventListener(UserEventListener listener) {
    listeners.add(listener);
  }

  /**
   * The host's part: a user is created.
   */
  public void createUser(User user) {
    users.put(user.getUserName(), user);
  }

  /**
   * The host's part: a user is removed, and the listeners are told.
   */
  public void removeUser(String userName) {
    User user = users.remove(userName);
    if (user != null) {
      listeners.forEach(listener -> listener.postDelete(user));
    }
  }

  /**
   * The host's part: a user is enabled or disabled, and the listeners are told.
   */
  public void setEnabled(String userName, boolean enabled) {
    UserImpl user = (UserImpl) users.get(userName);
    user.setEnabled(enabled);
    listeners.forEach(listener -> listener.postSetEnabled(user));
  }

}
