/*
 * Starts the portal container from the security and identity configurations, and wraps each test
 * in a request that is begun in setUp and ended in tearDown. The first test checks that a token
 * opens only with its exact secret and type, and that deleting with the wrong type keeps the
 * token. The second test creates a user with an onboarding token and a remember-me token. It then
 * checks which token survives her sign-in and which survive her removal.
 */
package org.welvelix.web.security.security;

import java.util.concurrent.TimeUnit;

import org.welvelix.component.test.AbstractKernelTest;
import org.welvelix.component.test.ConfigurationUnit;
import org.welvelix.component.test.ConfiguredBy;
import org.welvelix.component.test.ContainerScope;
import org.welvelix.container.PortalContainer;
import org.welvelix.container.component.RequestLifeCycle;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.UserHandler;
import org.welvelix.services.organization.idm.UserImpl;
import org.welvelix.services.security.ConversationRegistry;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.services.security.StateKey;

/**
 * The token services as the security configuration builds and joins them.
 */
@ConfiguredBy({
  // The token services and the organization components are found by type in the container these
  // files configure.
  @ConfigurationUnit(scope = ContainerScope.PORTAL, path = "conf/exo.portal.component.security-configuration-local.xml"),
  @ConfigurationUnit(scope = ContainerScope.PORTAL, path = "conf/exo.portal.component.identity-configuration-local.xml")
})
public class TokenServicesTest extends AbstractKernelTest {

  private PortalContainer container;

  @Override
  public void setUp() {
    // Every test runs inside a request, so any per-request resources opened during the test are
    // closed in tearDown.
    container = getContainer();
    RequestLifeCycle.begin(container);
  }

  @Override
  public void tearDown() {
    RequestLifeCycle.end();
  }

  public void testATokenOpensOnlyWithItsOwnSecretAndType() {
    CookieTokenService tokenService = AbstractTokenService.getInstance(CookieTokenService.class);
    String token = tokenService.createToken("jdoe", "");

    assertEquals("jdoe", tokenService.getToken(token, "").getUsername());
    // Appending a character changes the secret part, so its hash no longer matches the stored one.
    assertNull(tokenService.getToken(token + "x", ""));
    // The right id and secret are still rejected under another type.
    assertNull(tokenService.getToken(token, "onboard"));
    // This delete goes through the same check, so with the wrong type nothing is removed.
    tokenService.deleteToken(token, "onboard");
    assertNotNull(tokenService.getToken(token, ""));
    // Removes jdoe's tokens of every type, whatever their type.
    tokenService.deleteTokensOfUser("jdoe");
    // the reminder's validity is set in hours, the others' in days
    assertEquals(TimeUnit.HOURS.toMillis(24), AbstractTokenService.getInstance(RemindPasswordTokenService.class).getValidityMillis());
  }

  public void testASignInEndsTheOnboardingLinkAndARemovalEndsEveryToken() throws Exception {
    UserHandler userHandler = container.getComponentInstanceOfType(OrganizationService.class).getUserHandler();
    userHandler.createUser(new UserImpl("mary"));
    OnboardingTokenService onboarding = container.getComponentInstanceOfType(OnboardingTokenService.class);
    String link = onboarding.createToken("mary", "onboard");
    CookieTokenService rememberMe = container.getComponentInstanceOfType(CookieTokenService.class);
    String cookie = rememberMe.createToken("mary", "");

    // Registering a conversation for mary stands for her sign-in. The assertions expect this to
    // end her onboarding token but keep her remember-me token.
    container.getComponentInstanceOfType(ConversationRegistry.class)
             .register(new StateKey("session"), new ConversationState(new Identity("mary")));
    assertNull(onboarding.getToken(link, "onboard"));
    assertNotNull(rememberMe.getToken(cookie, ""));

    // Removing the user is expected to take her remaining remember-me token with it.
    userHandler.removeUser("mary");
    assertNull(rememberMe.getToken(cookie, ""));
  }

}
