/*
 * Checks that the static deleteEmailLinkTokens on the login handler removes both the
 * forgot-password and onboard tokens of a user through the cookie token service.
 */
package org.welvelix.web.login;

import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;

import org.welvelix.web.security.security.AbstractTokenService;
import org.welvelix.web.security.security.CookieTokenService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * This test asserts that a login deletes the tokens behind the email
 * forgot-password and onboarding links.
 */
@ExtendWith(MockitoExtension.class)
class LoginHandlerEmailLinkTokensTest {

  @Mock
  private CookieTokenService cookieTokenService;

  @Test
  void aSignInEndsTheForgotPasswordAndOnboardingLinks() {
    // The static mock lives only inside this try block and is closed when the block ends, so the
    // stubbed lookup stays out of other tests.
    try (MockedStatic<AbstractTokenService> tokenService = mockStatic(AbstractTokenService.class)) {
      // Any caller that gets the cookie token service through this static lookup receives the
      // mock, which lets the calls be verified.
      tokenService.when(() -> AbstractTokenService.getInstance(CookieTokenService.class)).thenReturn(cookieTokenService);

      LoginHandler.deleteEmailLinkTokens("jdoe");

      verify(cookieTokenService).deleteTokensByUsernameAndType("jdoe", "forgot-password");
      verify(cookieTokenService).deleteTokensByUsernameAndType("jdoe", "onboard");
    }
  }

}
