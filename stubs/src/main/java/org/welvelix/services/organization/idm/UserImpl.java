// Stand-in for the platform's UserImpl: a user, with its setters.
package org.welvelix.services.organization.idm;

import java.util.Date;

import org.welvelix.services.organization.User;

/**
 * A user of the portal, enabled until it is disabled.
 */
public class UserImpl implements User {

  private final String userName;

  private String firstName;

  private String lastName;

  private String displayName;

  private String email;

  private Date createdDate;

  private Date lastLoginTime;

  private boolean enabled = true;

  public UserImpl(String userName) {
    this.userName = userName;
  }

  public String getUserName() {
    return userName;
  }

  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public Date getCreatedDate() {
    return createdDate;
  }

  public void setCreatedDate(Date createdDate) {
    this.createdDate = createdDate;
  }

  public Date getLastLoginTime() {
    return lastLoginTime;
  }

  public void setLastLoginTime(Date lastLoginTime) {
    this.lastLoginTime = lastLoginTime;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

}
