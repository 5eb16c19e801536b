/*
 * Organization user listener that registers itself on the user handler at startup and then removes
 * tokens through the cookie token service. After a user is deleted, all of that user's tokens go.
 * After a user is disabled, the tokens of one fixed type go.
 */
package io.melbetro.web.security.listener;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.UserEventListener;
import org.welvelix.web.security.security.CookieTokenService;

/**
 * Deletes every token of a deleted user, and the remember-me tokens of a disabled one.
 */
public class UserTokenRemovalListener extends UserEventListener {

  @Autowired
  @Qualifier("org.welvelix.web.security.security.CookieTokenService")
  private CookieTokenService  cookieTokenService;

  @Autowired
  private OrganizationService organizationService;

  /**
   * Listens to the user events of the organization.
   */
  @PostConstruct
  public void setup() {
    // Runs after Spring has injected both fields, so the listener receives user events only from
    // this point on.
    organizationService.getUserHandler().addUserEventListener(this);
  }

  @Override
  public void postDelete(User user) {
    cookieTokenService.deleteTokensOfUser(user.getUserName());
  }

  @Override
  public void postSetEnabled(User user) {
    // Acts only when the change left the user disabled. Re-enabling a user leaves the tokens as
    // they are.
    if (!user.isEnabled()) {
      cookieTokenService.deleteTokensByUsernameAndType(user.getUserName(), "");
    }
  }

}
