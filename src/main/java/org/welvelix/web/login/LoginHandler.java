/*
 * Static helper that deletes a user's forgot-password and onboarding tokens through the cookie
 * token service.
 */
package org.welvelix.web.login;

import org.welvelix.web.login.recovery.PasswordRecoveryServiceImpl;
import org.welvelix.web.security.security.AbstractTokenService;
import org.welvelix.web.security.security.CookieTokenService;

/**
 * Signs users in to the portal.
 */
public final class LoginHandler {

  private LoginHandler() {
  }

  /**
   * Deletes the tokens behind the forgot-password and onboarding links that were emailed to a user
   * who has now signed in.
   */
  public static void deleteEmailLinkTokens(String username) {
    // Both deletes go through this one cookie token service instance, each by the user and one
    // token type.
    CookieTokenService tokenService = AbstractTokenService.getInstance(CookieTokenService.class);
    tokenService.deleteTokensByUsernameAndType(username, PasswordRecoveryServiceImpl.FORGOT_PASSWORD_TOKEN);
    tokenService.deleteTokensByUsernameAndType(username, PasswordRecoveryServiceImpl.ONBOARDING_TOKEN);
  }

}
