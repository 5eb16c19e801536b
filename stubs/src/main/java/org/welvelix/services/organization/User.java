// Stand-in for the platform's User: a user of the portal.
package org.welvelix.services.organization;

import java.util.Date;

/**
 * A user of the portal.
 */
public interface User {

  String getUserName();

  String getFirstName();

  String getLastName();

  String getDisplayName();

  String getEmail();

  Date getCreatedDate();

  void setCreatedDate(Date createdDate);

  Date getLastLoginTime();

  void setLastLoginTime(Date lastLoginTime);

  boolean isEnabled();

}
